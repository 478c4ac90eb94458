package com.solvodex.security.model;

/**
 * 获取退休信息(api/individualRetirement_2)的返回
 */
public class RetirementInfo {
}
