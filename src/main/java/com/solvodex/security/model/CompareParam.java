/*
 * Request bean for a comparison. It holds a system number, a batch id and a list of CompareData
 * entries. Each entry gives a bio type, a model type, a device type, one picture string and a list
 * of picture strings. All fields are plain getters and setters. Lists are stored by reference, so
 * changes made later to a list passed in show up in the bean.
 */
package com.solvodex.security.model;

import java.util.List;

public class CompareParam {

    private int sysNo;
    /**
     * A long, so batch ids beyond the int range fit here, unlike sysNo.
     */
    private long batchId;
    /**
     * Null until setCompareData is called, so getCompareData can return null.
     */
    private List<CompareData> compareData;

    public int getSysNo() {
        return sysNo;
    }

    public long getBatchId() {
        return batchId;
    }

    public List<CompareData> getCompareData() {
        return compareData;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public void setCompareData(List<CompareData> compareData) {
        this.compareData = compareData;
    }

    public void setSysNo(int sysNo) {
        this.sysNo = sysNo;
    }

    /**
     * A non-static inner class, so each entry needs an enclosing instance to be created, for
     * example param.new CompareData().
     */
    public class CompareData {
        private int bioType;
        private int modelType;
        private String deviceType;
        private String picImage;
        /**
         * Kept apart from picImage, so one entry can carry a single picture string, a list of
         * them, or both.
         */
        private List<String> pics;

        public int getBioType() {
            return bioType;
        }

        public List<String> getPics() {
            return pics;
        }

        public String getPicImage() {
            return picImage;
        }

        public void setPicImage(String picImage) {
            this.picImage = picImage;
        }

        public String getDeviceType() {
            return deviceType;
        }


        public void setModelType(int modelType) {
            this.modelType = modelType;
        }

        public int getModelType() {
            return modelType;
        }

        public void setBioType(int bioType) {
            this.bioType = bioType;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public void setPics(List<String> pics) {
            this.pics = pics;
        }
    }
}
