/*
 * Serializable holder pairing an area code with its address name.
 */
package com.solvodex.security.model;

import java.io.Serializable;

/**
 * 查询分区域档案用户上报的bean类
 **/
public class AreaInfo implements Serializable {
    public int code;
    public String addressName;
}
