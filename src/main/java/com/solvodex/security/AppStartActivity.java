/*
 * Splash screen: it hides the title bar, then posts a delayed callback that forwards to the web
 * view screen through the base activity's operation helper. The callback sits on a handler owned
 * by this activity, and onDestroy clears that handler's queue so the forward cannot run once the
 * screen is gone.
 */
package com.solvodex.security;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.solvodex.security.base.BaseActivity;
import com.solvodex.security.ui.activity.WebViewActivity;

/**
 * 类描述：闪屏页
 */
public class AppStartActivity extends BaseActivity {
    //设置延迟时间
    private static final int DELAY_TIME = 2000;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity, normally the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    public int bindLayout() {
        return R.layout.activity_app_start;
    }

    @Override
    public void initParms(Bundle parms) {
    }

    @Override
    public void initView(View view) {
        hiddeTitleBar();
    }

    @Override
    public void doBusiness(Context mContext) {
        hiddeTitleBar();
        // After DELAY_TIME (2000 ms) the splash moves on to WebViewActivity, unless the screen is
        // destroyed sooner.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getOperation().forward(WebViewActivity.class,1);
            }
        }, DELAY_TIME);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on this handler, including the
        // delayed forward.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
