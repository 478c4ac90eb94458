/*
 * Phone helpers: read this app's version name from PackageManager, and open the system settings
 * screen.
 */
package com.solvodex.security.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * 手机工具
 */
public class ToolPhone {

    /**
     * 本应用的版本名
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup yields an empty string instead of passing the checked exception to
            // the caller.
            return "";
        }
    }

    /**
     * 打开系统设置
     */
    public static void toSettingActivity(Context context) {
        context.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}
