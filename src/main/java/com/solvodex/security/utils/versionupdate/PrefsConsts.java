/*
 * Preference key under which downloadApk stores the latest download id.
 */
package com.solvodex.security.utils.versionupdate;

public class PrefsConsts {
    public static final String DOWNLOAD_APK_ID_PREFS = "prefs_consts.download_apk_id_prefs";
}
