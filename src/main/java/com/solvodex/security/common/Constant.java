/*
 * Holds the service base URL, a key for passing objects between activities, and fixed request
 * header values. getRequestHead builds a fresh JSON head from those values, a fixed terminal id
 * and the current time on each call. The head is meant to be put at the front of request parameter
 * objects. Because each call returns a new object, a caller can change its copy without touching
 * any other.
 */
package com.solvodex.security.common;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常量类
 **/
public class Constant {

    public static final String BASE_URL = "https://app.gdsi.gov.cn/";

    /**
     * Key string used both to store and to read a value, so the writer and the reader must use
     * this same constant.
     */
    public static final String ACTIVITY_DTO_KEY = "ACTIVITY_DTO_KEY";


    /*静态头部*/
    public static final String SESSIONID = "";
    public static final String TERMINALTYPE = "10010";
    public static final String TERMINALVERSION = "20160928";
    public static final String SYSTYPE = "windows";
    public static final String SYSVERSION = "windows8";
    public static final String USERID = "005";
    public static final String PORTALVERSION = "1.0";
    public static final String AUTHCODE = "YOUR_AUTH_CODE";

    public static JSONObject getRequestHead() {

        JSONObject headJson = new JSONObject();
        try {
            headJson.put("sessionId", SESSIONID);
            // A fixed literal, so every request carries the same terminal id.
            headJson.put("terminalId", "00-01-6C-06-A6-29");//可以获取
            headJson.put("terminalType", TERMINALTYPE);
            headJson.put("terminalVersion", TERMINALVERSION);
            headJson.put("sysType", SYSTYPE);
            headJson.put("sysVersion", SYSVERSION);
            headJson.put("userId", USERID);
            headJson.put("portalVersion", PORTALVERSION);
            // Set once per call, in milliseconds since the epoch, so a head kept and reused keeps
            // its old time.
            headJson.put("invokeTime", new Date().getTime());
            headJson.put("authCode", AUTHCODE);
        } catch (JSONException e) {
            // The error is only printed, and the object built up to that point is still returned.
            e.printStackTrace();
        }
        return headJson;
    }
}
