package com.solvodex.security.model;

/**
 * 获取免证结果(api/rzThrough)的返回
 */
public class AuthThrough {
}
