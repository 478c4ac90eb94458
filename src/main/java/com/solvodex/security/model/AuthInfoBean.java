/*
 * Response of the personnel-info request: a result code, a message and a nested AuthInfo holding
 * aac001 and sysNo. All of these are plain getter and setter properties with no checks.
 */
package com.solvodex.security.model;

/**
 * 人员信息查询(api/getBaseInfo)的返回
 */
public class AuthInfoBean {
    private int code;
    private String message;
    private AuthInfo data;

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

    public AuthInfo getData() {
        return data;
    }

    public void setData(AuthInfo data) {
        this.data = data;
    }

    public static class AuthInfo {
        private String aac001;
        private int sysNo;

        public String getAac001() {
            return aac001;
        }

        public void setAac001(String aac001) {
            this.aac001 = aac001;
        }

        public int getSysNo() {
            return sysNo;
        }

        public void setSysNo(int sysNo) {
            this.sysNo = sysNo;
        }
    }
}
