/*
 * Response of the 1:1 comparison, holding only a result code and a message as plain properties.
 */
package com.solvodex.security.model;

/**
 * 1比1比对(api/backendRecognize)的返回
 */
public class CompareBean {
    private int code;
    private String message;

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
}
