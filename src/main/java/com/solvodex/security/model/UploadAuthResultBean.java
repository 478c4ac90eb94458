package com.solvodex.security.model;

/**
 * 上传认证结果(api/completeIdentify)的返回
 */
public class UploadAuthResultBean {
}
