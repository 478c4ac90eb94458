/*
 * Drives the authentication flow end to end against a BackendServer started for each test, with a
 * RecognizeService bound through Host before every test. form() reaches the form the way the web
 * page does and fills it, so tests can press confirm and check the Bundle the service receives.
 * Capture results are then fed in through service.onFinish, and each activity that gets started is
 * followed with open(). Network answers arrive on other threads, so the tests use Host.waitFor,
 * which idles the main looper until a condition holds, instead of asserting right away.
 */
package com.solvodex.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvodex.backend.BackendServer;
import com.solvodex.security.service.RecognizeService;
import com.solvodex.security.ui.activity.AuthErrorActivity;
import com.solvodex.security.ui.activity.AuthInfoAreaListActivity;
import com.solvodex.security.ui.activity.AuthSuccessActivity;
import com.solvodex.security.ui.activity.RecognitionResultActivity;
import com.solvodex.security.ui.activity.WebViewActivity;
import com.solvodex.security.ui.activity.WriteAuthInfoActivity;
import com.sun.net.httpserver.HttpsServer;
import com.syrirex.android.uitls.BitmapUtils;
import com.syrirex.face.view.RecognizeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Page call, form, area list, server look-ups, capture start, result, success and error pages. */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so one test's handler changes cannot reach
     * the next test.
     */
    private BackendServer server;
    private RecognizeService service;

    @Before
    public void setUp() {
        // A start failure is rethrown as an AssertionError, so setUp needs no checked exception
        // and the test fails at once.
        try {
            server = BackendServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Bound after the server is up; this service instance receives the form's Bundle and
        // reports capture results.
        service = Host.bindRecognizeService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes the next started intent off the application's queue, which removes it, then checks its
     * component and builds the activity from that intent; a screen that was not the next one
     * started fails here.
     */
    private static <T extends Activity> T open(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " was not started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The form as the page opens it, filled in, with the area taken from the area list. */
    private WriteAuthInfoActivity form(String name, String idCard, int area) throws Exception {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // "android" is the name the page's script object is looked up under; calling its authInfo
        // method here does what the page's script would do.
        Object js = shadowOf((android.webkit.WebView) Host.get(web, "mWebView")).getJavascriptInterface("android");
        java.lang.reflect.Method authInfo = js.getClass().getMethod("authInfo");
        authInfo.setAccessible(true);
        authInfo.invoke(js);
        // Peeks without consuming, so the open call below can still take the same intent.
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        WriteAuthInfoActivity form = open(WriteAuthInfoActivity.class);
        ((EditText) form.findViewById(R.id.et_name)).setText(name);
        ((EditText) form.findViewById(R.id.et_card)).setText(idCard);
        form.findViewById(R.id.tv_btn_code).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).getNextStartedActivity();
        AuthInfoAreaListActivity list = Robolectric.buildActivity(AuthInfoAreaListActivity.class, pick).setup().get();
        ListView lv = list.findViewById(R.id.authinfo_area_list_lv);
        // The ListView creates no rows until populated; the area argument is the clicked position,
        // and position 1 yields the city text asserted in the first test.
        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(area);
        // Hands the list's result code and intent back to the form, keyed to the request intent,
        // as onActivityResult would.
        shadowOf(form).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return form;
    }

    /** A capture result as the face SDK reports it: a bright face box on a dark frame. */
    private static String capture() {
        // The frame is 120 pixels wide and 160 tall, 19,200 ARGB ints, all set to a dark grey.
        int[] pixels = new int[120 * 160];
        Arrays.fill(pixels, 0xFF303030);
        // Row y starts at index y*120, so rows 40 to 119 and columns 30 to 89 form a 60 by 80
        // light box; for row 40 that is indices 4830 to 4889.
        for (int y = 40; y < 120; y++) {
            Arrays.fill(pixels, y * 120 + 30, y * 120 + 90, 0xFFE0C0A0);
        }
        String jpeg = BitmapUtils.AEYE_Base64Encode(Bitmap.createBitmap(pixels, 120, 160, Bitmap.Config.ARGB_8888));
        // The same encoded image goes under key "0" of both "images" and "http".
        return "{\"images\":{\"0\":\"" + jpeg + "\"},\"http\":{\"0\":\"" + jpeg + "\"}}";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pageToFormToCaptureToSuccessPage() throws Exception {
        WriteAuthInfoActivity form = form("张三", "440106199001010011", 1);
        assertEquals("广州市", text(form, R.id.et_code));
        form.findViewById(R.id.confirm_button).performClick();
        // The Bundle is set only after the server answers on another thread.
        Host.waitFor(() -> service.getBundle() != null);
        Bundle bundle = service.getBundle();
        assertEquals(1, bundle.getInt("sysNo"));
        // The batch id is issued by the server, so only its sign is checked.
        assertTrue(bundle.getLong("batchId") > 0);
        assertEquals("1000000001", bundle.getString("aac001"));
        assertEquals("张三", bundle.getString("userName"));
        assertEquals("440106199001010011", bundle.getString("idCard"));
        open(RecognizeActivity.class);

        // Status 0 with image data is the success path of the capture callback.
        service.onFinish(0, capture());
        RecognitionResultActivity result = open(RecognitionResultActivity.class);
        assertEquals("人脸检测成功", text(result, R.id.msgAlive));
        // After showing the message, the result page compares with the server and starts the next
        // screen when the answer arrives.
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AuthSuccessActivity success = open(AuthSuccessActivity.class);
        assertTrue(text(success, R.id.nextAuthTime).startsWith("认证成功，下次认证日期："));
        assertTrue(result.isFinishing());
    }

    @Test
    public void formStaysWithTheReasonWhenAFieldIsEmptyOrTheServerRefuses() throws Exception {
        // The empty-name check runs before any request, so the toast is read without waiting.
        WriteAuthInfoActivity form = form("", "440106199001010011", 1);
        form.findViewById(R.id.confirm_button).performClick();
        assertEquals("请填写姓名、身份证号并选择参保地区", ShadowToast.getTextOfLatestToast());

        // Each row holds a name, an id number, an area position and the toast the server's refusal
        // should produce.
        String[][] refused = {
                {"张三", "440106199001019999", "1", "未查询到该身份证号码的参保信息"},
                {"王五", "440000195002020033", "0", "本期认证次数已达上限(3次)，请到经办机构办理"}};
        for (String[] person : refused) {
            // Each row gets a new form through the web page, so no field carries over from the
            // previous one.
            form = form(person[0], person[1], Integer.parseInt(person[2]));
            form.findViewById(R.id.confirm_button).performClick();
            Host.waitFor(() -> person[3].equals(ShadowToast.getTextOfLatestToast()));
            // A refusal leaves the service without a Bundle and starts no screen.
            assertNull(service.getBundle());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    /** A successful capture of 张三 under a batch the server never issued. */
    private RecognitionResultActivity captured() {
        // The Bundle is built by hand to skip the form; batch 999 was never issued, so the compare
        // is refused.
        Bundle bundle = new Bundle();
        bundle.putInt("sysNo", 1);
        bundle.putLong("batchId", 999);
        bundle.putString("aac001", "1000000001");
        bundle.putString("userName", "张三");
        bundle.putString("idCard", "440106199001010011");
        service.setmBundle(bundle);
        service.onFinish(0, capture());
        return open(RecognitionResultActivity.class);
    }

    @Test
    public void refusedCompareOpensTheErrorPageWhoseRetryRunsTheCaptureAgain() throws Exception {
        captured();
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AuthErrorActivity error = open(AuthErrorActivity.class);
        assertEquals("认证批次无效，请重新提交认证信息", text(error, R.id.nextAuthTime));

        // On the error page this button is the retry; idling runs the posted work that finishes
        // the page and starts capture again.
        error.findViewById(R.id.btn_userInfo).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(error.isFinishing());
        open(RecognizeActivity.class);
    }

    @Test
    public void compareAnsweredWithAnErrorStatusOffersTheRetry() throws Exception {
        // Replacing the root context makes every request answer 503 with no body, since -1 means
        // no response body.
        HttpsServer https = (HttpsServer) Host.get(server, "server");
        https.removeContext("/");
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        RecognitionResultActivity result = captured();
        // The retry button becomes visible only once the failed compare has been handled.
        Host.waitFor(() -> result.findViewById(R.id.btReturn).isShown());
        assertEquals("网络异常，请稍后重试", text(result, R.id.msgAlive));
        assertEquals("重新人脸检测", text(result, R.id.btReturn));
        assertFalse(result.isFinishing());
    }

    @Test
    public void failedCaptureShowsTheReasonAndRetriesUntilTheLimit() throws Exception {
        Bundle bundle = new Bundle();
        service.setmBundle(bundle);
        // A failing status with no result data; the page must show the matching reason and a retry
        // button.
        service.onFinish(-4, null);
        RecognitionResultActivity result = open(RecognitionResultActivity.class);
        assertEquals("单个人脸动作超时", text(result, R.id.msgAlive));
        assertEquals("重新人脸检测", text(result, R.id.btReturn));

        result.findViewById(R.id.btReturn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(result.isFinishing());
        open(RecognizeActivity.class);

        // Nine retry broadcasts still show no dialog.
        for (int i = 2; i <= 10; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("again"));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // One more broadcast is over the limit and brings up the dialog.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("again"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("失败次数过多请重新登陆",
                ((TextView) Host.get(ShadowDialog.getLatestDialog(), "contentText")).getText().toString());
        // The dialog uses the overlay window type, which lets it show above other apps' windows.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ShadowDialog.getLatestDialog().getWindow().getAttributes().type);
    }
}
