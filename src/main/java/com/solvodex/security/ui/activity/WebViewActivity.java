/*
 * Shows the app's main web page in an XWebView once a version check has passed, and offers an
 * in-app update of the installed package. On a fresh start with network, onCreate calls
 * checkVersion. Its callback then does one of four things: opens the update dialog, loads the
 * address from the version info, shows a dialog that can only exit, or shows a retry error. A
 * saved "url" skips the check and loads that address straight away. The two client classes drive
 * the loading overlay in helper, while a Handler polls once a second to catch a page that takes 30
 * seconds or more to finish. The update dialog downloads the package on a background thread and
 * installs it only when its package name and signatures match the running app.
 */
package com.solvodex.security.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodex.security.MyApplication;
import com.solvodex.security.R;
import com.solvodex.security.base.BaseActivity;
import com.solvodex.security.model.UpdateVersionBean;
import com.solvodex.security.utils.ToolHttp;
import com.solvodex.security.utils.ToolLog;
import com.solvodex.security.utils.ToolNetwork;
import com.solvodex.security.utils.ToolPhone;
import com.solvodex.security.utils.versionupdate.UpdateAppUtils;
import com.solvodex.security.widget.dialog.VersionUploadDialog;
import com.solvodex.security.widget.loadingview.ToolLoadView;
import com.solvodex.security.widget.progressbar.MyProgressBar;
import com.solvodex.security.widget.webview.XWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/**
 * WebViewActivity
 */

public class WebViewActivity extends BaseActivity implements View.OnClickListener, XWebView.JstoAndroidListener {

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private long exitTime = 0;
    private XWebView mWebView;
    private boolean isCanZoom = true;
    private boolean isError = false;                        //加载webview是否发生错误
    /**
     * Address last loaded or followed, or null until the version check or a saved state supplies
     * one. The refresh button in checkVersion uses null to choose between checking the version
     * again and reloading.
     */
    protected String linkURL;
    protected String mCurrentTitle = ""; //当前web标题
    private ToolLoadView helper;
    private Context mContext;
    private ToolNetwork network;                            //网络监听
    private boolean isFirstLoad = true;                     //是否第一个Activity
    /**
     * startTime is set in onPageStarted, and endTime is refreshed by each watchdog check.
     */
    private long startTime;
    private long endTime;
    /**
     * Each message compares now with startTime. Under 30000 ms it posts itself again after 1000
     * ms, so the check repeats every second until onPageFinished clears the queue. At 30000 ms or
     * more it shows a restart error and stops posting. Example: a page started at t=0 that never
     * finishes fails the check that runs at about t=30000.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            endTime = System.currentTimeMillis();
            if (endTime - startTime >= 1000 * 30) {
                helper.showQdError("启动异常请重新启动", "重启", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finishing first and then starting a new WebViewActivity runs onCreate
                        // from scratch, including the version check.
                        getContext().finish();
                        getContext().startActivity(new Intent(getContext(), WebViewActivity.class));
                    }
                });
            } else {
                sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    @Override
    public int bindLayout() {
        isFirstLoad = false;
        return R.layout.activity_webview;
    }

    @Override
    public void initParms(Bundle parms) {
    }

    @Override
    public void initView(View view) {
        // onCreate uses helper and image right after super.onCreate, so both must be set by then.
        hiddeTitleBar();
        mWebView = findViewById(R.id.webview);
        mWebView.setJstoAndroidListener(this);
        isError = false;
        // helper places its loading and error views over the web view.
        helper = new ToolLoadView(mWebView);
        image = findViewById(R.id.image);
    }

    /**
     * Called from onCreate with a saved address and from checkVersion when no update is needed. It
     * reapplies the settings and clients each time before loading.
     */
    public void loadWeb(String webViewUrl) {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);//支持Javascript脚本
        settings.setSupportZoom(isCanZoom);
        //优先加载
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setUseWideViewPort(true);//设置加载进来的页面自适应手机屏幕
        settings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        settings.setDefaultTextEncodingName("UTF-8");//设置编码格式

        // The clients are installed before loadUrl, so the first page's callbacks already go
        // through them.
        mWebView.setWebChromeClient(new UIWebChromeClient());
        mWebView.setWebViewClient(new UIWebViewClient());
        // Downloads are not saved by the web view. The address is handed to whatever app handles
        // ACTION_VIEW for it.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });

        mWebView.loadUrl(webViewUrl);

    }

    @Override
    public void doBusiness(Context mContext) {
        this.mContext = mContext;
        network = ToolNetwork.getInstance().init(mContext);
    }

    /**
     *  第一步
     *  检查版本信息
     */
    private void checkVersion() {
        // The callback has three outcomes: onSuccess offers an update, onError covers both a
        // failed request and an up-to-date app, and onStopAndExit blocks use of the app.
        UpdateAppUtils updateAppUtil = new UpdateAppUtils();
        updateAppUtil.checkUpdateVersion(mContext, new UpdateAppUtils.UpdateCallback() {
            @Override
            public void onSuccess(UpdateVersionBean.UploadVersion updateInfo) {
                showUpdateDialog(updateInfo);
            }

            @Override
            public void onError(UpdateVersionBean.UploadVersion updateInfo) {
                // A null info means the request itself failed. Refresh runs the check again while
                // no address is known, and otherwise reloads the page.
                if (updateInfo == null) { //请求出错
                    image.setVisibility(View.GONE);
                    helper.showError("加载网页失败", "刷新", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (linkURL == null) {
                                checkVersion();
                            } else {
                                mWebView.reload();
                            }
                        }
                    });
                } else {  //版本已经是最新版
                    // A non-null info on this path means the app is current, so the page from the
                    // version info is loaded.
                    linkURL = updateInfo.getAppAddress();
                    loadWeb(linkURL);
                }
            }

            @Override
            public void onStopAndExit(UpdateVersionBean.UploadVersion updateInfo) {
                // The address is stored here but nothing is loaded; the dialog's only button exits
                // the app.
                linkURL = updateInfo.getAppAddress();
                showExitDialog(updateInfo);
            }
        });

    }

    /**
     * The dialog cannot be cancelled with back, so its confirm button, which exits through
     * MyApplication, is the only way out.
     */
    private void showExitDialog(final UpdateVersionBean.UploadVersion updateInfo) {
        final Dialog dialog = new Dialog(mContext, R.style.loading_dialog);// 创建自定义样式dialog
        dialog.setCancelable(false); // 不可用“返回键”取消
        View view = LayoutInflater.from(mContext).inflate(R.layout.update_version_dialog, null);// 得到加载view
        TextView title = view.findViewById(R.id.update_title_dialog);
        title.setText("提示信息");
        TextView content = view.findViewById(R.id.update_content_dialog);
        content.setText("原因:" + updateInfo.getMessage());
        final Button confirm = view.findViewById(R.id.btn_confirm_dialog);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ((MyApplication) getApplication()).exit();
            }
        });
        dialog.setContentView(view);// 设置布局
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager wm = WebViewActivity.this.getWindowManager();
        Display display = wm.getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        // Example: a display 1080 px wide gives a dialog width of (int)(1080 × 0.8) = 864 px.
        params.width = (int) (display.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        dialogWindow.setAttributes(params);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the web history. With no history, a press more than 2000 ms after the
        // last toast shows the toast again, and a press within 2000 ms exits. Example: toast at
        // t=5000, then a press at t=6500 (gap 1500) exits, but a press at t=7600 (gap 2600) shows
        // the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //如果可以返回上一个WebView页面
            if (mWebView.canGoBack()) {
                //回退到上一个WebView页面
                mWebView.goBack();
            } else if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, getResources().getString(R.string.exit), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                ((MyApplication) getApplication()).exit();
            }

            // Back key-downs are always consumed here; other keys fall through to the superclass.
            return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping, detaching child views and then destroying releases the web view after the
        // activity is gone.
        mWebView.stopLoading();
        mWebView.removeAllViews();
        mWebView.destroy();
    }


    class UIWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            linkURL = url;
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start shows the overlay, restarts the watchdog clock and queues its first
            // check one second later.
            helper.showLoading("请稍候...");
            startTime = System.currentTimeMillis();
            handler.sendEmptyMessageDelayed(1, 1000);
            image.setVisibility(View.GONE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (view.getTitle() != null) {
                mCurrentTitle = view.getTitle();
            }
            // Passing null removes every pending message, which ends the watchdog chain for this
            // page.
            handler.removeCallbacksAndMessages(null);
            helper.restore();
            hiddeTitleBar();
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load. isError then makes the chrome client show
            // the refresh error once progress reaches 100.
            handler.cancel();
            super.onReceivedSslError(view, handler, error);
            isError = true;
            helper.restore();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The overlay is removed here, and the error view is left to onProgressChanged.
            isError = true;
            helper.restore();
        }
    }

    class UIWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The error view appears only when progress reaches 100 after an error callback has
            // set isError.
            if (newProgress == 100) {
                if (isError) {
                    helper.showError("加载网页失败", "刷新", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mWebView.reload();
                        }
                    });
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            mCurrentTitle = title;
        }
    }

    @Override
    public void authInfo() {
        // type 0 and type 1 select the two WriteAuthInfoActivity flows, both opened with request code
        // 1. These calls arrive from page script through JstoAndroidListener.
        getOperation().addParameter("type", 0);
        getOperation().forward(WriteAuthInfoActivity.class, 1);
    }

    @Override
    public void inmateAuthInfo() {
        getOperation().addParameter("type", 1);
        getOperation().forward(WriteAuthInfoActivity.class, 1);
    }

    /**
     * Set true when the update dialog is built. The download loop checks it after each write and
     * stops when it is false.
     */
    private boolean downloadFlag;
    /**
     * Written by the download thread. Each posted runnable reads the value current when it runs,
     * not the value from when it was posted.
     */
    private int progressCurrent;
    private TextView update_current_version;
    private TextView update_new_version;
    private String updateUrl;
    private String updatePath;
    private TextView update_content;
    private Button update_btn;
    private MyProgressBar update_progress;
    /**
     * Download folder ending in "/", set in onCreate on the fresh-start path; the package file
     * name is appended to it.
     */
    private String apkAdress;
    /**
     * Built on the first call to showUpdateDialog and reused on later calls.
     */
    private VersionUploadDialog dialog_update;

    private ImageView image;

    /**
     *  第二步
     *  升级弹窗
     */
    @SuppressWarnings("deprecation")
    public void showUpdateDialog(UpdateVersionBean.UploadVersion updateInfo) {
        // The first call builds and wires the dialog. Later calls only refresh the address, reset
        // the button and progress bar, and show the dialog again.
        if (dialog_update == null) {
            dialog_update = new VersionUploadDialog(mContext);
            dialog_update.setCanceledOnTouchOutside(true);
            dialog_update.setCancelable(false);
            // The dialog is shown before its window gets the dialog_update layout, and the
            // findViewById calls below search that layout.
            dialog_update.show();
            Window window = dialog_update.getWindow();
            window.setWindowAnimations(R.style.version_upload_dialog_anim_style);
            window.setContentView(R.layout.dialog_update);
            window.setGravity(Gravity.CENTER);
            // A BitmapDrawable with no bitmap draws nothing, so the window background becomes
            // transparent.
            window.setBackgroundDrawable(new BitmapDrawable());
            // Clearing these flags lets the dialog window take focus and bring up the soft
            // keyboard.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            update_new_version = window.findViewById(R.id.update_new_version);
            update_new_version.setText(updateInfo.getVersion());
            update_current_version = window.findViewById(R.id.update_current_version);
            update_current_version.setText(ToolPhone.getVersionName(mContext));
            update_content = window.findViewById(R.id.update_content);
            update_content.setText(updateInfo.getMessage().trim());
            update_btn = window.findViewById(R.id.update_btn);
            update_progress = window.findViewById(R.id.update_progress);

            //        获取安装包文件的Url
            updateUrl = updateInfo.getAppUrl();
            // The file name is the last path segment of the address, so an address ending in
            // /dl/app.apk saves app.apk under apkAdress. With no "/", the index is -1 + 1 = 0 and
            // the whole string is used.
            updatePath = apkAdress + updateUrl.substring((updateUrl.lastIndexOf("/") + 1));
            final File file = new File(updatePath);
            update_progress.setVisibility(View.GONE);
            update_btn.setText("立即更新");
            downloadFlag = true;
            update_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //                    下载apk安装包
                    if (ToolHttp.checkNetwork()) {
                        // The download starts only on a Wi-Fi or mobile connection. On any other
                        // type the button stays and nothing happens.
                        int netState = ToolNetwork.getConnectedType(mContext);
                        if (netState == ConnectivityManager.TYPE_WIFI) {
                            update_btn.setVisibility(View.GONE);
                            update_progress.setVisibility(View.VISIBLE);
                            downloadApk(file, updateUrl);
                        } else if (netState == ConnectivityManager.TYPE_MOBILE) {
                            update_btn.setVisibility(View.GONE);
                            update_progress.setVisibility(View.VISIBLE);
                            downloadApk(file, updateUrl);
                        }
                    }
                }
            });
        } else {
            //        获取安装包文件的Url
            updateUrl = updateInfo.getAppUrl();
            updatePath = apkAdress + updateUrl.substring((updateUrl.lastIndexOf("/") + 1));
            update_progress.setVisibility(View.GONE);
            update_btn.setVisibility(View.VISIBLE);
            update_btn.setText("立即更新");
            dialog_update.show();
        }
    }


    /**
     * 安装程序
     */
    public static void install(Context context, String filePath) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. The file
        // URI with the package-archive MIME type is handed to the system installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + filePath),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 校验安装包与当前应用包名及签名一致
     */
    private static boolean hasSameSigner(Context context, String apkPath) {
        // Returns true only when the archive parses, carries at least one signature, has this
        // app's package name, and has the same signature set as the installed app. As sets, order
        // and duplicates are ignored: {A,B} matches {B,A}, but {A} does not match {A,B}. A missing
        // installed package returns false.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Runs on a new thread. Progress, the install check and errors reach the UI through
     * MyApplication's handler.
     */
    private void downloadApk(final File apkfile, final String updateUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(updateUrl);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(30000);//超时时间
                    // Any response other than 200 ends in downLoadError without creating the file.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (FileOutputStream fileOutputStream = new FileOutputStream(apkfile);
                             InputStream in = conn.getInputStream()) {
                        // The length declared by the server is the denominator for progress.
                        int length = conn.getContentLength();
                        int numread;
                        byte[] buf = new byte[1024];
                         int count = 0;
                        while (true) {
                            numread = in.read(buf);
                             count += numread;
                            //    计算进度条的比例
                            progressCurrent = (int) (((double) count / length)*100);
                            //更新进度
                            MyApplication.getAppHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    ToolLog.e("当前下载进度==========",progressCurrent+"");
                                    update_progress.setProgress(progressCurrent);
                                }
                            });
                            //下载完毕
                            if (numread <= 0) {
                                //    下载完成通知安装
                                MyApplication.getAppHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (apkfile.exists()) {
                                            if (hasSameSigner(mContext, apkfile.getAbsolutePath())) {
                                                //    安装应用
                                                install(mContext, apkfile.getAbsolutePath());
                                            } else {
                                                apkfile.delete();
                                                downLoadError();
                                            }
                                        }
                                    }
                                });
                                break;
                            }
                            //写入文件
                            fileOutputStream.write(buf, 0, numread);
                            // Cancellation is checked only after a chunk has been written, so at
                            // most one more 1024-byte chunk lands in the file.
                            if (!downloadFlag) {
                                //取消下载，退出下载
                                break;
                            }
                        }
                        }
                    } else
                        downLoadError();
                } catch (MalformedURLException e) {
                    // Each failure is printed and then reported through downLoadError.
                    e.printStackTrace();
                    downLoadError();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    downLoadError();
                } catch (IOException e) {
                    e.printStackTrace();
                    downLoadError();
                }
            }
        }).start();
    }

    /**
     * Posting to the app handler lets the download thread call this. It dismisses the update
     * dialog if one has been built and shows a long toast.
     */
    private void downLoadError() {
        MyApplication.getAppHandler().post(new Runnable() {
            @Override
            public void run() {
                if (dialog_update != null) {
                    dialog_update.dismiss();
                }
                Toast.makeText(mContext, "提示\n对不起，网络异常或数据暂时不可用！", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity reloads the last page instead of repeating the version
        // check; with no address yet it starts over.
        outState.putString("url", linkURL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved address skips the version check and the download folder setup.
        if (savedInstanceState != null && savedInstanceState.getString("url") != null) {
            linkURL = savedInstanceState.getString("url");
            loadWeb(linkURL);
        } else {
            // With network, the version check is sent and the download folder is created,
            // including any missing parent folders.
            if (ToolHttp.checkNetwork()) {
                checkVersion();
                apkAdress = Environment.getExternalStorageDirectory() + "/security_down/";
                File file = new File(apkAdress);
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else {
                // Without network, the placeholder image is hidden and the error offers a button
                // that opens system settings.
                image.setVisibility(View.GONE);
                helper.showError("网络异常，请检查网络设置", "设置", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToolPhone.toSettingActivity(WebViewActivity.this);
                    }
                });
            }

        }
    }
}
