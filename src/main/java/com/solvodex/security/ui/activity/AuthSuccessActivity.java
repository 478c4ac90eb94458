/*
 * Confirmation page after a successful check; it shows the message the previous page passed under
 * "errorMessage". initParms reads that parameter and doBusiness writes it into the nextAuthTime
 * view. The back arrow, the user-info button and system back all go through onFinish. onFinish
 * clears the bundle held by the application's service and closes the page with a slide animation.
 */
package com.solvodex.security.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvodex.security.MyApplication;
import com.solvodex.security.R;
import com.solvodex.security.base.BaseActivity;

public class AuthSuccessActivity extends BaseActivity implements View.OnClickListener {

    private TextView backButton;
    private Button btn_userInfo;
    private TextView nextAuthTime;
    private String errorMessage;

    @Override
    public int bindLayout() {
        return R.layout.activity_auth_success;
    }

    @Override
    public void initParms(Bundle parms) {

        // If the parameter is absent, errorMessage stays null, and setText(null) then shows empty
        // text.
        Object message = getOperation().getParameter("errorMessage");
        if (message != null) {
            errorMessage = message.toString();
        }

    }

    @Override
    public void initView(View view) {
        hiddeTitleBar();
        //返回
        backButton = findViewById(R.id.iv_back_button);
        backButton.setOnClickListener(this);
        //查看用户信息
        btn_userInfo = findViewById(R.id.btn_userInfo);
        btn_userInfo.setOnClickListener(this);
        //下次验证
        nextAuthTime = findViewById(R.id.nextAuthTime);
    }

    @Override
    public void doBusiness(Context mContext) {
        nextAuthTime.setText(errorMessage);
    }

    @Override
    public void onClick(View v) {
        // Both buttons do the same thing: they close the page through onFinish.
        if (v.getId() == R.id.btn_userInfo || v.getId() == R.id.iv_back_button) {
            onFinish();
        }
    }

    @Override
    public void onBackPressed() {
        // The super call already finishes the activity. onFinish still runs so the service bundle
        // is cleared and the exit animation is set.
        super.onBackPressed();
        onFinish();
    }

    private void onFinish() {
        // A RemoteException from the service call is only logged, so the page still closes when
        // clearing fails.
        try {
            ((MyApplication) getApplication()).getmService().setBundle(null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // overridePendingTransition is called after finish so the slide animation applies to this
        // exit.
        finish();
        //手动设置结束动画
        overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);

    }
}
