/*
 * Asks the server for the newest app version, decides whether to block the app, offer an upgrade
 * or report no update, and can download the APK through the system DownloadManager.
 * checkUpdateVersion sends the request asynchronously and reports through UpdateCallback, using
 * compareVersion to compare dotted version strings segment by segment. downloadApk queues the
 * download and stores the returned id in the default SharedPreferences under
 * PrefsConsts.DOWNLOAD_APK_ID_PREFS.
 */
package com.solvodex.security.utils.versionupdate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solvodex.security.model.UpdateVersionBean;
import com.solvodex.security.utils.FileUtil;
import com.solvodex.security.utils.ToolLog;
import com.solvodex.security.utils.ToolPhone;
import com.solvodex.security.utils.converter.DataEngine;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateAppUtils {
    private static final String TAG = "DEBUG-WCL: " + UpdateAppUtils.class.getSimpleName();
    /**
     * Set on each checkUpdateVersion call; inside the Retrofit callback the name mContext refers
     * to the final parameter, which shadows this field.
     */
    private Context mContext;

    /**
     * Returns at once; the result arrives later. The callback gets onStopAndExit when usable is
     * "0", onSuccess when usable is "1" and the server version is newer, and onError otherwise.
     */
    public void checkUpdateVersion(final Context mContext, final UpdateCallback updateCallback) {
        this.mContext = mContext;
        Call<UpdateVersionBean> call = DataEngine.getApiService().updateVersion();
        call.enqueue(new Callback<UpdateVersionBean>() {
            @Override
            public void onResponse(Call<UpdateVersionBean> call, Response<UpdateVersionBean> response) {
                // Retrofit gives a null body for a non-2xx response, which ends in the last
                // onError(null).
                UpdateVersionBean result = response.body();
                if (result != null) {
                    // Only code 100 counts as a valid version reply; any other code reports
                    // onError(null).
                    if (result.getCode() == 100) {
                        UpdateVersionBean.UploadVersion version = result.getData();// 版本更新信息
                        // 获取当前本地的软件版本号
                        String localVersion = ToolPhone.getVersionName(mContext);
                        // 获取服务器版本号
                        String serverVersion = version.getVersion();
                        // 判断当前版本是否可安装使用.0为不可使用，1为可使用
                        if ("0".equals(version.getUsable())) {
                            // Checked before any version comparison, so a usable flag of "0" wins
                            // even when the local version is current.
                            updateCallback.onStopAndExit(version);
                        } else if ("1".equals(version.getUsable())) {
                            //判断本地版本号和服务器版本号，升级或更新
                            if (compareVersion(localVersion, serverVersion) < 0) {
                                // Example: local 1.9.0 and server 1.10.0 make compareVersion
                                // return -1, so an upgrade is offered.
                                updateCallback.onSuccess(version);
                            } else {
                                // Equal or newer local version: onError still gets the version,
                                // unlike the failure paths, which pass null.
                                updateCallback.onError(version);
                            }

                        } else {
                            // Any usable value other than "0" or "1", including null, is treated
                            // as an error.
                            updateCallback.onError(null);
                        }
                    } else {
                        updateCallback.onError(null);
                    }
                } else {
                    updateCallback.onError(null);
                }
            }

            @Override
            public void onFailure(Call<UpdateVersionBean> call, Throwable t) {
                // Network and conversion failures end here; the message is logged and the caller
                // gets onError(null).
                ToolLog.e("返回版本更新错误:", t.getMessage());
                updateCallback.onError(null);
            }
        });
    }

    /**
     * 下载APK
     */
    public static void downloadApk(Context context, UpdateVersionBean.UploadVersion updateInfo, String appName) {
        // Below API level 9 the method returns without a log or callback.
        if (isDownloadManagerAvailable()) {
            String description = updateInfo.getMessage();
            String appUrl = updateInfo.getAppUrl();// 下载链接是通过接口获取到的
            if (appUrl != null && !appUrl.isEmpty()) {
                appUrl = appUrl.trim();
                if (!appUrl.startsWith("http")) {
                    appUrl = "http://" + appUrl;
                }
                Log.e(TAG, "APK下载地址appUrl: " + appUrl);
                DownloadManager.Request request;
                try {
                    // DownloadManager.Request throws for URIs that are not http or https; that
                    // case is printed and the download is skipped.
                    request = new DownloadManager.Request(Uri.parse(appUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                request.setTitle(appName);
                request.setDescription(description);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    //允许媒体扫描器扫描下载的文件
                    request.allowScanningByMediaScanner();
                    //Notify client once download is completed!
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                boolean isSdCardMounted = FileUtil.isMountedSDCard();
                // Without mounted external storage no destination is set on the request, so
                // DownloadManager picks its default location.
                if (isSdCardMounted) {
                    //下载到外部存储的下载目录
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, CommonCons.STORE_APK_NAME);
                } else {
                    // SAVE_APK_LOCATION is the absolute path "/download", at the filesystem root.
                    File file = new File(CommonCons.SAVE_APK_LOCATION);
                    if (!file.exists()) {
                        //第一次下载的时候,假如不存在文件夹，就创建它
                        file.mkdirs();
                    }
                }
                Context appContext = context.getApplicationContext();
                DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
                // enqueue returns the download id at once; storing it overwrites any earlier id
                // under the same key, so only the latest download is kept.
                long lastDownloadId = downloadManager.enqueue(request);
                sp.edit().putLong(PrefsConsts.DOWNLOAD_APK_ID_PREFS, lastDownloadId).apply();
            } else {
                Log.e(TAG, "请填写\"App下载地址\"");
            }
        }
    }


    /**
     * 按点分段比较版本号，各段按数值比较：1.10.0 比 1.9.0 新
     */
    private static int compareVersion(String local, String server) {
        // The regex needs the escaped dot, because a bare "." would match every character.
        String[] a = local.split("\\.");
        String[] b = server.split("\\.");
        // Missing segments count as "0", so 1.2 and 1.2.0 compare equal.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            // A longer digit string is larger, otherwise character order decides, which matches
            // numeric order for equal lengths: "10" beats "9" by length. Only the sign of the
            // result matters.
            int diff = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    //验证下载管理服务是否可用
    private static boolean isDownloadManagerAvailable() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
    }

    /**
     * Receives the outcome of checkUpdateVersion; onError gets null on failed or unrecognized
     * replies and the version when no upgrade is needed.
     */
    public interface UpdateCallback {
        void onSuccess(UpdateVersionBean.UploadVersion version);

        void onError(UpdateVersionBean.UploadVersion version);

        void onStopAndExit(UpdateVersionBean.UploadVersion version);
    }
}
