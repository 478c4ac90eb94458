package com.solvodex.security.base;

/**
 * description:基类常量接口
 */
public interface IBaseConstant {
}
