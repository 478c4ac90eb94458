package com.solvodex.security.model;

/**
 * 获取上传认证结果(api/rzResult)的返回
 */
public class UploadAuthResult {
}
