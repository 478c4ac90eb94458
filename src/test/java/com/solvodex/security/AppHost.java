package com.solvodex.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solvodex.backend.BackendServer;
import com.solvodex.security.common.Constant;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start command: starts the server stand-in (stubs/backend), then the app under
 * Robolectric as Android would. Robolectric creates the application from the manifest; this host
 * launches the LAUNCHER activity and runs the main looper, and does the host's part as the app asks:
 * it launches the activities the app starts and closes the ones it finishes, creates the services it
 * starts, binds the ones it binds with their own binders (robolectric.bindRealServices) and loads the
 * page the web view is given. It prints each screen, the texts shown and the URL the web view loads.
 */
public class AppHost {

    /* The run ends 20 ticks after the page loaded with nothing changing, or at the limit. */
    private static final int QUIET_TICKS = 20, MAX_TICKS = 600, TICK_MS = 50;

    public static void main(String[] args) {
        int code = 1;
        try {
            BackendServer backend = BackendServer.start();
            System.out.println("server stand-in on 127.0.0.1:" + backend.port() + " (proxy for " + Constant.BASE_URL + ")");
            System.setProperty("robolectric.bindRealServices", "true");
            Result result = JUnitCore.runClasses(Run.class);
            for (Failure failure : result.getFailures()) {
                System.out.println(failure.getTrace());
            }
            backend.stop();
            code = result.wasSuccessful() ? 0 : 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.exit(code);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private final Map<ActivityController<?>, Boolean> resumed = new HashMap<>();
        private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
        private final List<Object> bound = new ArrayList<>();
        private String shown;
        private WebView web;
        private String url;
        private int toasts;

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch(launcher);
            int quiet = 0;
            for (int tick = 0; tick < MAX_TICKS && quiet < QUIET_TICKS && !stack.isEmpty(); tick++) {
                Thread.sleep(TICK_MS);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
                quiet = step() || url == null ? 0 : quiet + 1;
            }
            System.out.println(stack.isEmpty() ? "the app closed" : "(the start run ends here)");
        }

        /** One round of the host's part; true when something came up or changed. */
        private boolean step() throws Exception {
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            boolean changed = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                startService(intent);
            }
            for (Object name : boundServices().keySet()) {
                if (!bound.contains(name)) {
                    bound.add(name);
                    System.out.println("service bound: " + ((ComponentName) name).getClassName());
                }
            }
            while ((intent = app.getNextStoppedService()) != null) {
                ServiceController<?> service = services.remove(intent.getComponent());
                if (service != null) {
                    service.destroy();
                }
            }
            while ((intent = app.getNextStartedActivity()) != null) {
                changed |= launch(intent);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<?> screen = stack.get(i);
                if (screen.get().isFinishing()) {
                    stack.remove(i);
                    if (resumed.remove(screen)) {
                        screen.pause();
                    }
                    screen.stop().destroy();
                    System.out.println("closed: " + screen.get().getClass().getName());
                    changed = true;
                }
            }
            if (!stack.isEmpty() && !resumed.get(top())) {
                top().restart().resume();
                resumed.put(top(), true);
                System.out.println("screen: " + top().get().getClass().getName());
                shown = null;
            }
            return printTexts() | loadPage() | changed;
        }

        private ActivityController<? extends Activity> top() {
            return stack.get(stack.size() - 1);
        }

        private boolean launch(Intent intent) throws ClassNotFoundException {
            Application app = RuntimeEnvironment.getApplication();
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                System.out.println("for another app: " + intent);
                return false;
            }
            ActivityInfo activity = info.activityInfo;
            Class<? extends Activity> type = Class.forName(activity.name, true, app.getClassLoader()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : top();
            if (below != null && resumed.put(below, false)) {
                below.pause();
            }
            System.out.println("screen: " + activity.name);
            shown = null;
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            stack.add(screen);
            resumed.put(screen, true);
            if (below != null && !below.get().isFinishing()) {
                below.stop();
            }
            return true;
        }

        /** Robolectric lists bound services among the started ones: only the others are created here. */
        private void startService(Intent intent) throws ReflectiveOperationException {
            Application app = RuntimeEnvironment.getApplication();
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            ComponentName name = info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            if (name == null || boundServices().containsKey(name)) {
                return;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                Class<? extends Service> type = Class.forName(name.getClassName(), true, app.getClassLoader()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create();
                services.put(name, service);
                System.out.println("service started: " + name.getClassName());
            }
            service.withIntent(intent).startCommand(0, services.size());
        }

        private static Map<?, ?> boundServices() throws ReflectiveOperationException {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            return (Map<?, ?>) field(field(instrumentation, "realBoundServices"), "records");
        }

        private static Object field(Object owner, String name) throws ReflectiveOperationException {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }

        /** Prints the texts of the top screen (and of a dialog over it) when they change, and new toasts. */
        private boolean printTexts() {
            boolean changed = false;
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                changed = true;
            }
            if (stack.isEmpty()) {
                return changed;
            }
            List<String> texts = new ArrayList<>();
            collect(top().get().getWindow().getDecorView(), texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                texts.add("dialog:");
                collect(dialog.getWindow().getDecorView(), texts);
            }
            String now = String.join(" | ", texts);
            if (!now.equals(shown)) {
                shown = now;
                System.out.println("  texts: " + (now.isEmpty() ? "(none)" : now));
                changed = true;
            }
            return changed;
        }

        /** Adds the texts shown under view; returns the web view among them, if any. */
        private static WebView collect(View view, List<String> texts) {
            WebView web = view instanceof WebView ? (WebView) view : null;
            if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = collect(((ViewGroup) view).getChildAt(i), texts);
                web = web != null ? web : found;
            }
            return web;
        }

        /**
         * The web engine's part, which Robolectric's WebView leaves out: a URL given to the web view
         * is fetched (through the proxy, so from the server stand-in) and the page's client callbacks
         * follow; a failed fetch reports an error to the web view's client.
         */
        private boolean loadPage() {
            WebView view = stack.isEmpty() ? null : collect(top().get().getWindow().getDecorView(), new ArrayList<>());
            if (view == null) {
                return false;
            }
            ShadowWebView shadow = shadowOf(view);
            String last = shadow.getLastLoadedUrl();
            if (last == null || (view == web && last.equals(url))) {
                return false;
            }
            web = view;
            url = last;
            System.out.println("  web view loads: " + url);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != 200) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                List<String> texts = new ArrayList<>();
                for (String text : html.replaceAll("(?s)<head>.*?</head>|<!--.*?-->|<[^>]*>", "\n").split("\n")) {
                    if (!text.trim().isEmpty()) {
                        texts.add(text.trim());
                    }
                }
                System.out.println("  page: " + String.join(" | ", texts));
                System.out.println("  page script interface \"android\": " + shadow.getJavascriptInterface("android"));
                shadow.performSuccessfulPageLoadClientCallbacks();
            } catch (IOException e) {
                System.out.println("  page failed: " + e);
                if (shadow.getWebViewClient() != null) {
                    shadow.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
                }
            }
            return true;
        }
    }
}
