package com.solvodex.security;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solvodex.security.service.RecognizeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.concurrent.Callable;

/** Test helpers: the host's part (service binding, main looper, exit trap). */
class Host {
    /** Idles the main looper until the condition holds (the network runs on its own threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Registers RecognizeService's binder as Android would, then has the app bind it again (destroy broadcast). */
    static RecognizeService bindRecognizeService() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        RecognizeService service = Robolectric.buildService(RecognizeService.class).create().get();
        ComponentName name = new ComponentName(app, RecognizeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        app.sendBroadcast(new Intent("com.solvodex.security.recognize.destroy"));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Reads a private field (the activity's own state). */
    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Moves a time stamp the code took with System.currentTimeMillis (which the host does not shift) back by ms. */
    static void age(Object target, String name, long ms) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(target, field.getLong(target) - ms);
    }

    /** Runs the action with System.exit trapped; returns the exit status asked for, or null. */
    static Integer trapExit(Runnable action) {
        final Integer[] status = {null};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit " + s);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the exit, trapped
        } finally {
            System.setSecurityManager(old);
        }
        return status[0];
    }
}
