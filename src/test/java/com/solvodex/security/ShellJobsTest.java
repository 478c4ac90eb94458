/*
 * Exercises the app shell outside the authentication flow: splash timing, the result pages'
 * buttons and broadcasts, the manual's styled text, the network listener and service binding set
 * up at application start, APK download queuing, saved settings, the screens' task stack with DTO
 * parameters, and the global data limit. Each test builds its components with Robolectric against
 * the one MyApplication instance. The main looper is driven by hand with idle or idleFor, so
 * broadcasts and posted work run only at the points a test chooses. withParameters packs screen
 * parameters into a DTO extra, the form the screens read.
 */
package com.solvodex.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.solvodex.security.common.Constant;
import com.solvodex.security.model.UpdateVersionBean;
import com.solvodex.security.service.MyNetworkListener;
import com.solvodex.security.service.RecognizeService;
import com.solvodex.security.ui.activity.AgrementActivity;
import com.solvodex.security.ui.activity.AuthErrorActivity;
import com.solvodex.security.ui.activity.AuthSuccessActivity;
import com.solvodex.security.ui.activity.WebViewActivity;
import com.solvodex.security.utils.data.DTO;
import com.solvodex.security.utils.data.SettingData;
import com.solvodex.security.utils.versionupdate.PrefsConsts;
import com.solvodex.security.utils.versionupdate.UpdateAppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/** Splash, result pages, manual, network listener, service binding, download, settings, global data. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Arguments alternate key and value; keys must be Strings, and an odd count throws when i+1
     * runs past the end.
     */
    private static Intent withParameters(Class<? extends Activity> screen, Object... keysAndValues) {
        DTO<String, Object> dto = new DTO<>();
        for (int i = 0; i < keysAndValues.length; i += 2) dto.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(Constant.ACTIVITY_DTO_KEY, dto);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void splashOpensWebScreenAfterTwoSeconds() {
        // The launcher intent must resolve to the splash screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppStartActivity.class.getName(), launch.getComponent().getClassName());
        AppStartActivity splash = Robolectric.buildActivity(AppStartActivity.class, launch).setup().get();
        // Nothing is started at 1900 ms, but something is by 2000 ms, which pins the splash delay
        // inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(WebViewActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void successPageShowsMessageAndClearsServiceBundleOnClose() {
        RecognizeService service = Host.bindRecognizeService();
        // A non-null Bundle is set first so the close button's clearing of it can be seen.
        service.setmBundle(new Bundle());
        AuthSuccessActivity page = Robolectric.buildActivity(AuthSuccessActivity.class,
                withParameters(AuthSuccessActivity.class, "errorMessage", "下次认证日期：2027-12-16")).setup().get();
        assertEquals("下次认证日期：2027-12-16", text(page, R.id.nextAuthTime));
        page.findViewById(R.id.btn_userInfo).performClick();
        assertNull(service.getBundle());
        assertTrue(page.isFinishing());
    }

    @Test
    public void errorPageRetriesClosesOnBroadcastAndReturnsHome() {
        RecognizeService service = Host.bindRecognizeService();
        Intent intent = withParameters(AuthErrorActivity.class, "errorMessage", "人脸比对不通过", "isChecked", false);
        AuthErrorActivity page = Robolectric.buildActivity(AuthErrorActivity.class, intent).setup().get();
        assertEquals("人脸比对不通过", text(page, R.id.nextAuthTime));
        // Retry sends an "again" broadcast and leaves the page open; only the close broadcast
        // below finishes it.
        page.findViewById(R.id.btn_userInfo).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("again", sent.get(sent.size() - 1).getAction());
        assertFalse(page.isFinishing());
        app.sendBroadcast(new Intent("com.solvodex.security.autherror.activity.close"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());

        // A fresh Bundle again, so the home button's clearing can be seen on a second page.
        service.setmBundle(new Bundle());
        AuthErrorActivity again = Robolectric.buildActivity(AuthErrorActivity.class, intent).setup().get();
        again.findViewById(R.id.btn_returnHome).performClick();
        assertNull(service.getBundle());
        assertTrue(again.isFinishing());
    }

    @Test
    public void manualShowsItsTextInTheThemeColour() {
        Intent intent = new Intent(app, AgrementActivity.class);
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        AgrementActivity page = Robolectric.buildActivity(AgrementActivity.class, intent).setup().get();
        Spanned manual = (Spanned) ((TextView) page.findViewById(R.id.tv_agrement)).getText();
        assertEquals(page.getString(R.string.str), manual.toString());
        // Only the first span is checked: it must carry the theme colour and run to the end of the
        // text.
        ForegroundColorSpan[] spans = manual.getSpans(0, manual.length(), ForegroundColorSpan.class);
        assertEquals(page.getResources().getColor(R.color.logo_color), spans[0].getForegroundColor());
        assertEquals(manual.length(), manual.getSpanEnd(spans[0]));
    }

    /** MyNetworkListener with its two hooks recorded. */
    public static class RecordingListener extends MyNetworkListener {
        /**
         * Records calls in order; "none" marks onNoNetwork.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public void onNetworkChange(String netWorkState) {
            seen.add(netWorkState);
        }

        @Override
        public void onNoNetwork() {
            seen.add("none");
        }
    }

    @Test
    public void appStartsNetworkListenerWhichFollowsConnectivity() {
        // Application start has already started the listener service.
        assertEquals(MyNetworkListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceController<RecordingListener> controller = Robolectric.buildService(RecordingListener.class).create();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first broadcast should record this type name; a null network should record "none";
        // after destroy a broadcast should add nothing. So the list is exactly these two entries,
        // which shows the receiver is gone.
        String type = cm.getActiveNetworkInfo().getTypeName();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(type, "none"), controller.get().seen);
    }

    @Test
    public void appBindsRecognizeServiceAndRebindsOnItsDestroy() throws Exception {
        // Application start leaves one bound connection, but no binder is registered yet, so the
        // service reference is still null.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNull(app.getmService());
        ServiceController<RecognizeService> controller = Robolectric.buildService(RecognizeService.class).create();
        RecognizeService service = controller.get();
        // Registers this service's binder for the component; destroying the service then makes the
        // application bind again and receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecognizeService.class), service.onBind(new Intent()));
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle bundle = new Bundle();
        app.getmService().setBundle(bundle);
        // The Bundle passed through the application's reference reaches the same service object.
        assertSame(bundle, service.getBundle());
    }

    @Test
    public void downloadApkQueuesTheFileWithDownloadManager() {
        // External storage must read as mounted for this test's download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UpdateVersionBean.UploadVersion info = new UpdateVersionBean.UploadVersion();
        info.setAppUrl(" app.gdsi.gov.cn/download/security.apk ");
        info.setMessage("新版本");
        UpdateAppUtils.downloadApk(app, info, "社保认证");
        // The queued id is read from default preferences; -1 is returned only when nothing was
        // stored.
        long id = PreferenceManager.getDefaultSharedPreferences(app).getLong(PrefsConsts.DOWNLOAD_APK_ID_PREFS, -1);
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        assertEquals("http://app.gdsi.gov.cn/download/security.apk", shadowOf(request).getUri().toString());
        assertEquals("社保认证", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Security.apk"));
    }

    @Test
    public void settingDataSavesAndReadsBack() {
        SettingData saved = new SettingData();
        saved.updateData(app);
        // 30 is the timeout read when nothing has been saved.
        assertEquals(30, saved.getTimeout());
        saved.setTimeout(45);
        saved.setPoseNum(2);
        saved.setFirstMotion(5);
        saved.setAlive(false);
        saved.setThreshold(0.7f);
        saved.setServerAddr("http://localhost/");
        // A second instance reads the values back, so they must come from storage, not from the
        // first object; note setFirstMotion is read through getAliveFirstMotion.
        assertTrue(saved.saveData(app));
        SettingData read = new SettingData();
        read.updateData(app);
        assertEquals(45, read.getTimeout());
        assertEquals(2, read.getPoseNum());
        assertEquals(5, read.getAliveFirstMotion());
        assertFalse(read.isAlive());
        // A delta of 0 requires the float to come back exactly.
        assertEquals(0.7f, read.getThreshold(), 0f);
        assertEquals("http://localhost/", read.getServerAddr());
    }

    @Test
    public void screensJoinTheTaskStackAndPassParametersInADto() throws Exception {
        // Private stack of live screens on the application; each screen set up here is pushed and
        // popped on destroy.
        Stack<?> tasks = (Stack<?>) Host.get(app, "activitys");
        ActivityController<AgrementActivity> first = Robolectric.buildActivity(AgrementActivity.class).setup();
        first.get().getOperation().addParameter("errorMessage", "ok");
        // Forwarding carries the added parameter in the next screen's DTO and plays the slide-in
        // enter animation.
        first.get().getOperation().forward(AuthSuccessActivity.class, 1);
        assertEquals(R.anim.base_slide_right_in, shadowOf(first.get()).getPendingTransitionEnterAnimationResourceId());
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        ActivityController<AuthSuccessActivity> second = Robolectric.buildActivity(AuthSuccessActivity.class, next).setup();
        assertEquals("ok", second.get().getOperation().getParameter("errorMessage"));
        // Both screens are on the stack; destroying the second leaves one, and removeAll finishes
        // what remains.
        assertEquals(2, tasks.size());
        second.destroy();
        assertEquals(1, tasks.size());
        app.removeAll();
        assertTrue(first.get().isFinishing());
    }

    @Test
    public void globalDataHoldsSixEntriesAtMost() {
        try {
            // Keys k0 to k5 fill all six places.
            for (int i = 0; i < 6; i++) MyApplication.assignData("k" + i, i);
            assertEquals(3, MyApplication.getData("k3"));
            try {
                // A seventh assignment is refused even for an existing key, and that key keeps its
                // old value 0.
                MyApplication.assignData("k0", "again");
                fail("a seventh assignment is refused");
            } catch (RuntimeException expected) {
                assertEquals(0, MyApplication.getData("k0"));
            }
            // Removing one entry frees a place, so k6 fits.
            MyApplication.removeData("k5");
            MyApplication.assignData("k6", 6);
            assertNull(MyApplication.getData("k5"));
        } finally {
            // The data is static and would otherwise carry into other tests, so k0 to k6 are
            // removed whatever the outcome.
            for (int i = 0; i < 7; i++) MyApplication.removeData("k" + i);
        }
    }
}
