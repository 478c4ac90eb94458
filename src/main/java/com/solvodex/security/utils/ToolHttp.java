/*
 * Answers network availability by delegating to MyApplication.isNetworkReady(), with no check of
 * its own.
 */
package com.solvodex.security.utils;

import com.solvodex.security.MyApplication;

/**
 * Http工具
 */
public class ToolHttp {

    /**
     * 网络是否可用
     */
    public static boolean checkNetwork() {
        return MyApplication.isNetworkReady();
    }
}
