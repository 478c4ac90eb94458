/*
 * Response of the version check: a code plus an UploadVersion with the server version, usable
 * flag, page address, installer address and a message. Every field is stored as received with no
 * parsing or validation here, so callers compare the version strings and test usable themselves.
 */
package com.solvodex.security.model;

/**
 * 版本检测(api/check)的返回
 */
public class UpdateVersionBean {
    private int code;
    private UploadVersion data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public UploadVersion getData() {
        return data;
    }

    public void setData(UploadVersion data) {
        this.data = data;
    }

    public static class UploadVersion {
        // 服务器版本号
        private String version;
        // 是否可用: "1"可用, "0"不可用
        private String usable;
        // 网页地址
        private String appAddress;
        // 安装包地址
        private String appUrl;
        private String message;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * Returns the raw text. Compare it with "1", because no other value, null included, is
         * mapped to anything here.
         */
        public String getUsable() {
            return usable;
        }

        public void setUsable(String usable) {
            this.usable = usable;
        }

        public String getAppAddress() {
            return appAddress;
        }

        public void setAppAddress(String appAddress) {
            this.appAddress = appAddress;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public void setAppUrl(String appUrl) {
            this.appUrl = appUrl;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
