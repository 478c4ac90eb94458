/*
 * Base screen that places each subclass's content under a built-in title bar. onCreate registers a
 * weak reference with the application and creates the Operation helper. It then calls the hooks in
 * order: config, initParms, bindView or bindLayout, initView, doBusiness. The bar, a grey
 * underline and the content form one vertical layout that becomes the content view, and onResume
 * and onDestroy forward to the resume and destroy hooks.
 */
package com.solvodex.security.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvodex.security.MyApplication;

import java.lang.ref.WeakReference;

/**
 * description:Activity基类，内容放在自带的标题栏下方
 */
public abstract class BaseActivity extends Activity implements IBaseActivity {
    /**
     * The application gets only a weak reference, and this same object is passed to pushTask in
     * onCreate and to removeTask in onDestroy.
     */
    private final WeakReference<Activity> task = new WeakReference<Activity>(this);
    private Operation operation;
    private RelativeLayout titleBar;
    private TextView titleView;
    private View buttomLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MyApplication) getApplication()).pushTask(task);
        // Created before any hook runs, so config and the later hooks can already use
        // getOperation().
        operation = new Operation(this);
        config(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Subclasses always receive a non-null Bundle, which is empty when the intent has no
        // extras.
        initParms(extras == null ? new Bundle() : extras);
        // A view from bindView wins, and only a null result (the default) makes bindLayout() get
        // inflated. With no parent, the inflated root's layout params are replaced by the weighted
        // params added below.
        View content = bindView();
        if (content == null) {
            content = getLayoutInflater().inflate(bindLayout(), null);
        }
        // Bar sizes are dp turned into pixels; for example, 48 dp at density 3.0 gives 144 px.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new RelativeLayout(this);
        TextView back = new TextView(this);
        back.setText("<");
        back.setTextSize(20);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.addView(back, new RelativeLayout.LayoutParams((int) (48 * density), ViewGroup.LayoutParams.MATCH_PARENT));
        titleView = new TextView(this);
        titleView.setTextSize(18);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleBar.addView(titleView, titleParams);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        buttomLine = new View(this);
        buttomLine.setBackgroundColor(Color.LTGRAY);
        root.addView(buttomLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Height 0 with weight 1 lets the content take all the height left under the bar and its 1
        // px line.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Runs after setContentView, so the content is already attached when the subclass looks up
        // its views.
        initView(content);
        doBusiness(this);
    }

    @Override
    public View bindView() {
        return null;
    }

    @Override
    public void config(Bundle bundle) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroy();
        ((MyApplication) getApplication()).removeTask(task);
    }

    public Operation getOperation() {
        return operation;
    }

    public Activity getContext() {
        return this;
    }

    /**
     * 隐藏标题栏及其下划线
     */
    public void hiddeTitleBar() {
        // The bar fields are set only in onCreate, so the title-bar methods must be called from
        // initView, doBusiness or later.
        titleBar.setVisibility(View.GONE);
        buttomLine.setVisibility(View.GONE);
    }

    /**
     * 带返回键的标题栏
     */
    public void initBackTitleBar(String title, int color) {
        // Shows the bar again after hiddeTitleBar, but leaves the underline's visibility
        // unchanged.
        titleBar.setVisibility(View.VISIBLE);
        titleView.setText(title);
        titleView.setTextColor(color);
    }

    /**
     * 标题栏下划线的可见性
     */
    public void setButtomLine(int visibility) {
        buttomLine.setVisibility(visibility);
    }
}
