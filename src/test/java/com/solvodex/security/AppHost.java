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
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvodex.backend.BackendServer;
import com.solvodex.security.common.Constant;
import com.syrirex.face.CameraFrames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start command: starts the server stand-in (stubs/backend), then the app under
 * Robolectric as Android would. Robolectric creates the application from the manifest; this host
 * launches the LAUNCHER activity and runs the main looper, and does the host's part as the app asks:
 * it launches the activities the app starts and closes the ones it finishes, creates the services it
 * starts, binds the ones it binds with their own binders (robolectric.bindRealServices) and loads the
 * page the web view is given, running the web view's clients as a WebView would. It prints each
 * screen, the texts shown (a progress bar as its percentage) and the URL the web view loads. Once the
 * start has got somewhere the user acts (a page loaded, or a button shown on the screen or a dialog),
 * it reads the user's commands from standard input (see HELP), one a line, and runs the host after each
 * until things are quiet; the end of input or quit ends the run. It is also the device: a front camera
 * whose frames show what the last camera command set (CameraFrames).
 */
public class AppHost {

    /* The host settles 10 ticks after the start with nothing changing (less than the capture's 1 s countdown), or at the limit. */
    private static final int QUIET_TICKS = 10, MAX_TICKS = 600, TICK_MS = 50;
    private static final String HELP = "commands: tap <text> | type <field> <text> | back"
            + " | camera face|left|right|up|down|mouth|blink|none | wait <seconds> | quit";
    /* What the camera sees: a pose of CameraFrames.pose (none: -1). */
    private static final List<String> POSES = Arrays.asList("face", "left", "right", "up", "down", "mouth", "blink");

    public static void main(String[] args) {
        int code = 1;
        try {
            BackendServer backend = BackendServer.start();
            System.out.println("server stand-in on 127.0.0.1:" + backend.port() + " (proxy for " + Constant.BASE_URL + ")");
            System.setProperty("robolectric.bindRealServices", "true");
            Thread exit = new Thread(() -> System.out.println("the app ended the process (System.exit)"));
            Runtime.getRuntime().addShutdownHook(exit);
            Result result = JUnitCore.runClasses(Run.class);
            Runtime.getRuntime().removeShutdownHook(exit);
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
        private final List<View> surfaces = new ArrayList<>();
        /* A screen started for a result: the screen that asked and its request. */
        private final Map<ActivityController<?>, Object[]> callers = new HashMap<>();
        private final Map<String, String> pageButtons = new HashMap<>();
        private String seen = "none";
        private String shown;
        /* The web view whose page the host loads, its URL and reloads, and whether the fetch is still to come. */
        private WebView web;
        private String url;
        private int reloads;
        private boolean fetching;
        /* Set once a page loaded or a button showed: the host then settles when quiet and reads commands. */
        private boolean started;
        private int toasts;

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CameraFrames.addFrontCamera();
            launch(launcher);
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            System.out.println(started ? HELP : "");
            while (started && !stack.isEmpty() && (line = readLine(in)) != null && !line.trim().equals("quit")) {
                System.out.println("> " + line.trim());
                String[] words = line.trim().split("\\s+", 2);
                try {
                    String failed = command(words[0], words.length > 1 ? words[1] : "");
                    if (failed != null) {
                        System.out.println("  (can't: " + failed + ")");
                    }
                } catch (RuntimeException e) {
                    System.out.println("  (can't: " + e + ")");
                }
                if (!words[0].matches("wait|camera")) {
                    printTexts();
                    settle();
                }
            }
            settle();
            System.out.println(stack.isEmpty() ? "the app closed" : "(the start run ends here)");
        }

        /**
         * The next line of input, or null at its end. Maven's exec passes its input on but not its end, so
         * input that does not come from a terminal ends when no line comes for 3 s.
         */
        private static String readLine(BufferedReader in) throws Exception {
            Path input = Paths.get("/proc/" + ProcessHandle.current().parent().map(ProcessHandle::pid).orElse(0L) + "/fd/0");
            boolean terminal = Files.exists(input) && Files.readSymbolicLink(input).toString().matches("/dev/(pts/|tty).*");
            for (int i = 0; i < 60 && !terminal && !in.ready(); i++) {
                Thread.sleep(TICK_MS);
            }
            return terminal || in.ready() ? in.readLine() : null;
        }

        /** Runs the host until nothing changed for QUIET_TICKS ticks after the start, or at the limit. */
        private void settle() throws Exception {
            int quiet = 0;
            for (int tick = 0; tick < MAX_TICKS && quiet < QUIET_TICKS && !stack.isEmpty(); tick++) {
                quiet = tick() || !started() ? 0 : quiet + 1;
            }
        }

        /** Whether the start has got somewhere the user acts: a page loaded, or a button shown. */
        private boolean started() {
            for (View view : shownViews()) {
                started |= view instanceof TextView && view.isClickable();
            }
            return started |= url != null;
        }

        /** One tick of the host's clock: a camera frame to a pending preview callback, the loopers, the host's part. */
        private boolean tick() throws Exception {
            Thread.sleep(TICK_MS);
            CameraFrames.pose(POSES.indexOf(seen));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            return step();
        }

        /** Runs one user command (camera and wait: no settling after); returns why it can't be done, or null. */
        private String command(String name, String arg) throws Exception {
            switch (name) {
                case "tap":
                    return tap(arg);
                case "type":
                    String[] words = arg.split("\\s+", 2);
                    View field = find(words[0]);
                    if (!(field instanceof EditText)) {
                        return "no field " + words[0];
                    }
                    ((EditText) field).setText(words.length > 1 ? words[1] : "");
                    return null;
                case "back":
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    Window.Callback target = dialog != null && dialog.isShowing() ? dialog : top().get();
                    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    return null;
                case "camera":
                    if (!POSES.contains(arg) && !arg.equals("none")) {
                        return "the camera sees face, left, right, up, down, mouth, blink or none";
                    }
                    seen = arg;
                    return null;
                case "wait":
                    for (double end = SystemClock.uptimeMillis() + Double.parseDouble(arg) * 1000; SystemClock.uptimeMillis() < end; ) {
                        tick();
                    }
                    return null;
                default:
                    return "no command " + name + "; " + HELP;
            }
        }

        /** A click on the shown view with the text (a list row's item click), or the page button's call to the app. */
        private String tap(String text) throws Exception {
            String method = pageButtons.get(text);
            if (method != null && web != null && screenViews().contains(web)) {
                Object android = shadowOf(web).getJavascriptInterface("android");
                java.lang.reflect.Method call = android.getClass().getMethod(method);
                call.setAccessible(true);
                call.invoke(android);
                return null;
            }
            for (View view = find(text); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    return null;
                } else if (view.isClickable()) {
                    view.performClick();
                    return null;
                }
            }
            return "nothing shown to tap with " + text;
        }

        /** The shown view (of a showing dialog, else of the top screen) whose text, hint or id name is name. */
        private View find(String name) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            Window window = dialog != null && dialog.isShowing() ? dialog.getWindow() : top().get().getWindow();
            for (View view : views(window.getDecorView(), new ArrayList<>())) {
                String id = view.getId() > 0xffffff ? view.getResources().getResourceEntryName(view.getId()) : "";
                if (name.equals(id) || view instanceof TextView && (name.equals(((TextView) view).getText().toString())
                        || name.equals(String.valueOf(((TextView) view).getHint())))) {
                    return view;
                }
            }
            return null;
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
                    Object[] caller = callers.remove(screen);
                    if (caller != null) {
                        ShadowActivity result = shadowOf(screen.get());
                        shadowOf(((ActivityController<?>) caller[0]).get()).receiveResult(
                                ((ShadowActivity.IntentForResult) caller[1]).intent, result.getResultCode(), result.getResultIntent());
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
            for (View view : screenViews()) {
                if (view instanceof SurfaceView && !surfaces.contains(view)) {
                    surfaces.add(view);
                    for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                        callback.surfaceCreated(((SurfaceView) view).getHolder());
                    }
                }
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
            ShadowActivity.IntentForResult request = below == null ? null : shadowOf(below.get()).peekNextStartedActivityForResult();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            stack.add(screen);
            if (request != null && request.intent.filterEquals(intent)) {
                callers.put(screen, new Object[] {below, shadowOf(below.get()).getNextStartedActivityForResult()});
            }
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
            for (View view : shownViews()) {
                if (view == null) {
                    texts.add("dialog:");
                } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    texts.add(((TextView) view).getText().toString());
                } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
                    texts.add(((ProgressBar) view).getProgress() + "%");
                }
            }
            String now = String.join(" | ", texts);
            if (!now.equals(shown)) {
                shown = now;
                System.out.println("  texts: " + (now.isEmpty() ? "(none)" : now));
                changed = true;
            }
            return changed;
        }

        /** The shown views of the top screen and, after a null, of a dialog showing over it. */
        private List<View> shownViews() {
            List<View> views = screenViews();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                views.add(null);
                views(dialog.getWindow().getDecorView(), views);
            }
            return views;
        }

        private List<View> screenViews() {
            return stack.isEmpty() ? new ArrayList<>() : views(top().get().getWindow().getDecorView(), new ArrayList<>());
        }

        /** Adds view and the views under it that are shown, in order. */
        private static List<View> views(View view, List<View> views) {
            if (view.getVisibility() == View.VISIBLE) {
                views.add(view);
                for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                    views(((ViewGroup) view).getChildAt(i), views);
                }
            }
            return views;
        }

        /**
         * The web engine's part, which Robolectric's WebView leaves out, as a WebView does it: a URL
         * given to the top screen's web view, or a reload, starts the page (the client's onPageStarted);
         * the next round fetches it (through the proxy, so from the server stand-in), then the page's
         * progress reaches 100 and the page finishes; a failed fetch reports an error to the client
         * before the progress reaches 100. The web view may be out of the screen meanwhile (a loading
         * or error view in its place).
         */
        private boolean loadPage() {
            WebView view = web;
            for (View shown : screenViews()) {
                view = shown instanceof WebView ? (WebView) shown : view;
            }
            if (view == null || stack.isEmpty() || view.getContext() != top().get()) {
                return false;
            }
            ShadowWebView shadow = shadowOf(view);
            String last = shadow.getLastLoadedUrl();
            WebViewClient client = shadow.getWebViewClient();
            WebChromeClient chrome = shadow.getWebChromeClient();
            if (last != null && (view != web || !last.equals(url) || shadow.getReloadInvocations() != reloads)) {
                web = view;
                url = last;
                reloads = shadow.getReloadInvocations();
                fetching = true;
                System.out.println("  web view loads: " + url);
                client.onPageStarted(view, url, null);
                return true;
            } else if (!fetching) {
                return false;
            }
            fetching = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != 200) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                Matcher button = Pattern.compile("onclick=\"window\\.android\\.(\\w+)\\(\\)\"[^>]*>([^<]*)<").matcher(html);
                while (button.find()) {
                    pageButtons.put(button.group(2).trim(), button.group(1));
                }
                List<String> texts = new ArrayList<>();
                for (String text : html.replaceAll("(?s)<head>.*?</head>|<!--.*?-->|<[^>]*>", "\n").split("\n")) {
                    if (!text.trim().isEmpty()) {
                        texts.add(text.trim());
                    }
                }
                System.out.println("  page: " + String.join(" | ", texts));
                System.out.println("  page script interface \"android\": " + shadow.getJavascriptInterface("android"));
                chrome.onProgressChanged(view, 100);
                client.onPageFinished(view, url);
            } catch (IOException e) {
                System.out.println("  page failed: " + e);
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
                chrome.onProgressChanged(view, 100);
            }
            return true;
        }
    }
}
