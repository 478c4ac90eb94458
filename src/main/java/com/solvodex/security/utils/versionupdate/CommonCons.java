/*
 * Constants for naming and placing the downloaded update APK. SAVE_APK_FILE_NAME joins "/sdcard",
 * SAVE_APK_LOCATION, the separator and STORE_APK_NAME, giving "/sdcard/download/Security.apk" on
 * Android. DOWNLOAD_APK_ID_PREFS holds the same text as PrefsConsts's key.
 */
package com.solvodex.security.utils.versionupdate;

import java.io.File;

public class CommonCons {
    /**
     * 应用程序名称
     */
    public static final String APP_NAME = "广东社保";
    /**
     * 保存apk文件夹的位置
     */
    public static final String SAVE_APK_LOCATION = "/download";
    /**
     * 保存apk名称
     */
    public static final String STORE_APK_NAME = "Security.apk";
    /**
     * 保存apk完整的名称
     */
    public static final String SAVE_APK_FILE_NAME = "/sdcard" + SAVE_APK_LOCATION + File.separator + STORE_APK_NAME;
    /**
     * 文件下载后存储的key
     */
    public static final String DOWNLOAD_APK_ID_PREFS = "prefs_consts.download_apk_id_prefs";

}
