/*
 * Response of the can-identify check: a code, a message and a nested CanAuth holding a batchId.
 * All of these are plain properties with getters and setters.
 */
package com.solvodex.security.model;

/**
 * 判断能否认证(api/ifCanIdentify)的返回
 */
public class CanAuthBean {
    private int code;
    private String message;
    private CanAuth data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CanAuth getData() {
        return data;
    }

    public void setData(CanAuth data) {
        this.data = data;
    }

    public static class CanAuth {
        /**
         * Kept as a long, so ids beyond the int range still fit.
         */
        private long batchId;

        public long getBatchId() {
            return batchId;
        }

        public void setBatchId(long batchId) {
            this.batchId = batchId;
        }
    }
}
