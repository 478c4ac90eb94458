/*
 * Reports whether external storage is mounted by comparing its state string with MEDIA_MOUNTED.
 */
package com.solvodex.security.utils;

import android.os.Environment;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * SD卡是否已挂载
     */
    public static boolean isMountedSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
