/*
 * Serializes any object to a JSON string through fastjson's JSON.toJSONString.
 */
package com.solvodex.security.utils;

import com.alibaba.fastjson.JSON;

/**
 * fastjson工具
 */
public class FastJsonUtil {

    public static String objectToString(Object object) {
        return JSON.toJSONString(object);
    }
}
