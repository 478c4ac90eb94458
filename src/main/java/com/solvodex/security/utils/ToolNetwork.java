/*
 * Offers network queries in two forms. A lazily created singleton stores a ConnectivityManager in
 * init for isConnected to use. The static getConnectedType looks the manager up from the given
 * Context on every call.
 */
package com.solvodex.security.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具
 */
public class ToolNetwork {

    private static ToolNetwork mInstance;
    private ConnectivityManager connectivityManager;

    public static ToolNetwork getInstance() {
        if (mInstance == null) {
            mInstance = new ToolNetwork();
        }
        return mInstance;
    }

    /**
     * Must run before isConnected, which uses the manager stored here; returning this lets calls
     * chain, as in getInstance().init(context).isConnected().
     */
    public ToolNetwork init(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return this;
    }

    /**
     * 网络是否已连接
     */
    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 当前连接的网络类型(ConnectivityManager.TYPE_*)，无网络时为-1
     */
    public static int getConnectedType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return info.getType();
        }
        return -1;
    }
}
