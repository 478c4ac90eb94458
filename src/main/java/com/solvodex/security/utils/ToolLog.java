/*
 * Error-level logging over android.util.Log; String.valueOf turns a null message into the text
 * "null".
 */
package com.solvodex.security.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class ToolLog {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
