/*
 * WebView that registers a script bridge when it is built, so pages can call the two bridge
 * methods from JavaScript. The bridge never calls the listener directly. Each call is posted to
 * the main looper, and the listener field is read only when that post runs.
 */
package com.solvodex.security.widget.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * WebView，网页脚本通过名为"android"的接口调用authInfo()/inmateAuthInfo()，在UI线程回调JstoAndroidListener
 */
public class XWebView extends WebView {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private JstoAndroidListener jstoAndroidListener;

    public interface JstoAndroidListener {
        void authInfo();

        void inmateAuthInfo();
    }

    public XWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered in the constructor, before any page can be loaded into this view.
        addJavascriptInterface(new JsInterface(), "android");
    }

    public void setJstoAndroidListener(JstoAndroidListener listener) {
        jstoAndroidListener = listener;
    }

    /**
     * 脚本的调用来自WebView的线程，转到UI线程
     */
    class JsInterface {
        @JavascriptInterface
        public void authInfo() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A call that arrives with no listener set is dropped, and setting a listener
                    // later does not replay it.
                    if (jstoAndroidListener != null) {
                        jstoAndroidListener.authInfo();
                    }
                }
            });
        }

        @JavascriptInterface
        public void inmateAuthInfo() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (jstoAndroidListener != null) {
                        jstoAndroidListener.inmateAuthInfo();
                    }
                }
            });
        }
    }
}
