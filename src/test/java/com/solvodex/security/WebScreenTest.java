/*
 * Drives WebViewActivity under Robolectric against BackendServer, whose version entry a test may
 * edit before start() so that the startup check finds the app current, outdated or unusable, or
 * cannot reach the server at all. setUp starts a fresh server for each test, and tearDown stops
 * it, which also clears the proxy settings it set. start() builds and resumes the screen and
 * fetches its WebView, and startLoaded() then waits until that WebView has loaded the appAddress
 * from the check. Timed behaviour, such as the load watchdog and the double back press, is driven
 * by ageing the activity's stored timestamps with Host.age and advancing the main looper, and
 * exits are caught with Host.trapExit. versionDecision calls UpdateAppUtils directly, without the
 * screen.
 */
package com.solvodex.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solvodex.backend.BackendServer;
import com.solvodex.security.common.Constant;
import com.solvodex.security.model.UpdateVersionBean;
import com.solvodex.security.ui.activity.WebViewActivity;
import com.solvodex.security.ui.activity.WriteAuthInfoActivity;
import com.solvodex.security.utils.data.DTO;
import com.solvodex.security.utils.versionupdate.UpdateAppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;

/** Version check (five outcomes), back key, page script, the watchdog: server stand-in over loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    private BackendServer server;
    /**
     * The same object the server answers GET /api/check from, so a put on it before start()
     * changes what the app receives.
     */
    private JSONObject version;
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // Started on a free port, it points the JVM's HTTPS proxy and trust store at itself, so
        // the app's requests reach it over loopback.
        server = BackendServer.start();
        version = server.data().getJSONObject("version");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        activity = controller.get();
        // The WebView is read from the activity's private field by name, so that the tests can
        // reach its shadow and clients.
        web = (WebView) Host.get(activity, "mWebView");
    }

    private WebViewActivity startLoaded() throws Exception {
        start();
        // This holds only once the version check has passed and the page load has been requested,
        // so the tests that use it begin after a successful check.
        Host.waitFor(() -> version.getString("appAddress").equals(shadowOf(web).getLastLoadedUrl()));
        return activity;
    }

    private String shown(int id) {
        TextView view = activity.findViewById(id);
        // A view that is absent or not shown gives null rather than its text, so an assertion also
        // fails when the right text sits in a hidden view.
        return view == null || !view.isShown() ? null : view.getText().toString();
    }

    private static void idle(long ms) {
        // This advances the main looper's clock by ms and runs every task that falls due, which is
        // what lets the watchdog's periodic check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void currentVersionLoadsThePageWithLoadingViewAndWatchdog() throws Exception {
        startLoaded();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Page start is fired by hand on the client, as Robolectric's WebView does not load pages.
        client.onPageStarted(web, version.getString("appAddress"), null);
        assertEquals("请稍候...", shown(R.id.textView1));
        // These steps pin the watchdog limit: 28000 ms plus a second of idle still shows the
        // loading text, while 30000 ms plus a second shows the startup error.
        Host.age(activity, "startTime", 28000);
        idle(1000);
        assertEquals("请稍候...", shown(R.id.textView1));
        Host.age(activity, "startTime", 2000);
        idle(1000);
        assertEquals("启动异常请重新启动", shown(R.id.textView1));
        assertEquals("重启", shown(R.id.retryButton));
        // trapExit yields 0 here, which means the close button ends the process with status 0.
        assertEquals(Integer.valueOf(0), Host.trapExit(() -> activity.findViewById(R.id.closeButton).performClick()));
        // Retry on the startup error finishes this screen and starts a new WebViewActivity, rather
        // than reloading the page.
        activity.findViewById(R.id.retryButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishedPageStopsWatchdogAndPageErrorOffersRefresh() throws Exception {
        startLoaded();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, version.getString("appAddress"), null);
        client.onPageFinished(web, version.getString("appAddress"));
        // startTime is aged past the 30000 ms that set off the watchdog in the test above, so a
        // view that is still shown proves onPageFinished stopped it.
        Host.age(activity, "startTime", 30000);
        idle(5000);
        assertTrue(web.isShown());
        // Error -2 is reported and then progress reaches 100, and only after both is the
        // load-failure text checked.
        client.onReceivedError(web, -2, "net", version.getString("appAddress"));
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals("加载网页失败", shown(R.id.textView1));
        activity.findViewById(R.id.retryButton).performClick();
        // Retry after a page error reloads the same WebView once, unlike retry after the watchdog,
        // which restarts the screen.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void newerVersionShowsUpdateDialogAndRejectsForeignDownload() throws Exception {
        // Any version above the installed 1.0.0 asks for an update, and the dialog shows both
        // version strings.
        version.put("version", "9.9.9");
        start();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("9.9.9", ((TextView) dialog.findViewById(R.id.update_new_version)).getText().toString());
        assertEquals("1.0.0", ((TextView) dialog.findViewById(R.id.update_current_version)).getText().toString());
        // The dialog shows the message trimmed, so any whitespace around it in data.json does not
        // count.
        assertEquals(version.getString("message").trim(), ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());
        dialog.findViewById(R.id.update_btn).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_progress).getVisibility());
        // the file from appUrl is no package signed like this app: deleted, dialog closed, toast
        Host.waitFor(() -> !dialog.isShowing());
        assertEquals("提示\n对不起，网络异常或数据暂时不可用！", ShadowToast.getTextOfLatestToast());
        String url = version.getString("appUrl");
        // The download's file name is the last path segment of appUrl, so for an appUrl ending in
        // /files/app.apk this checks security_down/app.apk under external storage.
        assertFalse(new java.io.File(android.os.Environment.getExternalStorageDirectory() + "/security_down/"
                + url.substring(url.lastIndexOf('/') + 1)).exists());
    }

    @Test
    public void unusableVersionShowsExitDialogWhoseButtonExits() throws Exception {
        // usable "0" means the app may not be used, whatever the version, as the exit row of
        // versionDecision also shows.
        version.put("usable", "0");
        start();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The exit dialog puts the fixed reason prefix before the server's message, untrimmed.
        assertEquals("原因:" + version.getString("message"),
                ((TextView) dialog.findViewById(R.id.update_content_dialog)).getText().toString());
        assertEquals(Integer.valueOf(0), Host.trapExit(() -> dialog.findViewById(R.id.btn_confirm_dialog).performClick()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCheckOffersRefreshWhichRepeatsIt() throws Exception {
        String port = System.getProperty("https.proxyPort");
        // A socket bound to a free port and closed on leaving the try leaves a port with no
        // listener, so the check's proxied connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        start();
        // waitFor is needed because the failed check shows its result only after the connection
        // attempt has failed.
        Host.waitFor(() -> "加载网页失败".equals(shown(R.id.textView1)));
        assertEquals("刷新", shown(R.id.retryButton));
        // port is never null here, because setUp's BackendServer.start set it, and putting it back
        // lets the repeated check reach the server.
        System.setProperty("https.proxyPort", port);
        activity.findViewById(R.id.retryButton).performClick();
        Host.waitFor(() -> version.getString("appAddress").equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void offlineStartOffersSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No active network makes the screen report being offline at once, without calling the
        // server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals("网络异常，请检查网络设置", shown(R.id.textView1));
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Offline, no page load is requested at all.
        assertNull(shadowOf(web).getLastLoadedUrl());
        // The offline message comes back after recreation, so it is worked out again in the new
        // instance rather than lost.
        activity = controller.recreate().get();
        assertEquals("网络异常，请检查网络设置", shown(R.id.textView1));
    }

    @Test
    public void versionDecision() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The columns are the installed versionName, the server's version, usable, and the
        // expected outcome. Row 4 expects an update for 1.9.0 against 1.10.0, so the versions are
        // compared part by part as numbers (9 < 10), not as text, where "1.9.0" would sort after
        // "1.10.0". Row 6, usable "2", must end in onError with no bean.
        String[][] cases = {{"1.0.0", "0.9.0", "1", "load"}, {"1.0.0", "1.0.0", "1", "load"}, {"1.0.0", "1.0.1", "1", "update"},
                {"1.9.0", "1.10.0", "1", "update"}, {"1.0.0", "0.9.0", "0", "exit"}, {"1.0.0", "1.0.0", "2", "fail"}};
        for (String[] c : cases) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = c[0];
            version.put("version", c[1]);
            version.put("usable", c[2]);
            // A one-element array, because the anonymous callback can only write through an
            // effectively final reference.
            final String[] got = {null};
            new UpdateAppUtils().checkUpdateVersion(app, new UpdateAppUtils.UpdateCallback() {
                public void onSuccess(UpdateVersionBean.UploadVersion v) { got[0] = "update"; }
                // onError serves two outcomes: with a bean it means load the page, and with null
                // it means the check failed.
                public void onError(UpdateVersionBean.UploadVersion v) { got[0] = v == null ? "fail" : "load"; }
                public void onStopAndExit(UpdateVersionBean.UploadVersion v) { got[0] = "exit"; }
            });
            // The callback may come on another thread after checkUpdateVersion returns, so the
            // result is waited for rather than read at once.
            Host.waitFor(() -> got[0] != null);
            // The message joins the row, such as 1.9.0/1.10.0/1/update, so a failure names the
            // case.
            assertEquals(String.join("/", c), c[3], got[0]);
        }
    }

    @Test
    public void backWalksHistoryThenExitsOnSecondPressWithinTwoSeconds() throws Exception {
        startLoaded();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(web).setCanGoBack(true);
        // With history, back is consumed and only moves the WebView back once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // With no history, the first press only shows the exit hint, and trapExit gives null
        // because no exit took place.
        assertNull(Host.trapExit(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        Host.age(activity, "exitTime", 2001);
        // 2001 ms after the previous press counts as outside the two-second window, so this press
        // starts a new window instead of exiting.
        assertNull(Host.trapExit(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        Host.age(activity, "exitTime", 1900);
        // 1900 ms after the previous press is inside the window, so the app exits with status 0
        // and the screen finishes.
        assertEquals(Integer.valueOf(0), Host.trapExit(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageScriptOpensAuthFormOnUiThread() throws Exception {
        startLoaded();
        Object js = shadowOf(web).getJavascriptInterface("android");
        // The call's index is the type the form receives: authInfo gives 0 and inmateAuthInfo
        // gives 1.
        String[] calls = {"authInfo", "inmateAuthInfo"};
        for (int type = 0; type < 2; type++) {
            Method m = js.getClass().getMethod(calls[type]);
            assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
            // setAccessible lets invoke work even when the interface object's class is not public.
            m.setAccessible(true);
            // The call comes from a thread of its own, as calls from page script do, instead of
            // the main thread.
            Thread script = new Thread(() -> {
                try {
                    m.invoke(js);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            script.start();
            script.join();
            // Nothing has started yet once the script thread ends, so the call only queued its
            // work on the main looper, and the idle below runs it.
            assertNull(shadowOf(activity).peekNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(WriteAuthInfoActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(type, ((DTO<?, ?>) next.getSerializableExtra(Constant.ACTIVITY_DTO_KEY)).get("type"));
        }
    }
}
