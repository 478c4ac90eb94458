/*
 * Shows an authentication failure page and its message. initParms reads the message and a flag
 * from getOperation, initView wires the three clickable views, and doBusiness registers a close
 * receiver and shows the message. A broadcast with the close action finishes the page, and the
 * retry button broadcasts the "again" action. Back and home go through onFinish, which clears the
 * application service's bundle before closing.
 */
package com.solvodex.security.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvodex.security.MyApplication;
import com.solvodex.security.R;
import com.solvodex.security.base.BaseActivity;

/**
 * 认证失败页面
 */

public class AuthErrorActivity extends BaseActivity implements View.OnClickListener {
	private Context mContext;

	private String errorMessage;
	private boolean isChecked;

	private TextView backButton;
	private Button btn_returnHome, btn_userInfo;
	private TextView nextAuthTime;//下次认证时间

	@Override
	public int bindLayout() {
		return R.layout.activity_auth_error;
	}

	@Override
	public void initParms(Bundle parms) {
		// A missing message leaves errorMessage null, so the TextView shows empty text.
		Object errorMessageValue = getOperation().getParameter("errorMessage");
		// Callers must supply isChecked, because unboxing a null parameter throws.
		isChecked = (boolean) getOperation().getParameter("isChecked");
		if (null != errorMessageValue) {
			errorMessage = errorMessageValue.toString();
		}
	}

	@Override
	public void initView(View view) {
		hiddeTitleBar();
		backButton = this.findViewById(R.id.iv_back_button);
		backButton.setOnClickListener(this);
		btn_returnHome = this.findViewById(R.id.btn_returnHome);
		btn_returnHome.setOnClickListener(this);
		btn_userInfo = this.findViewById(R.id.btn_userInfo);
		btn_userInfo.setOnClickListener(this);
		nextAuthTime = findViewById(R.id.nextAuthTime);

	}

	@Override
	public void doBusiness(Context mContext) {
		// Registered here and unregistered in onDestroy, so these two calls must stay paired.
		registBroadcast();
		this.mContext = mContext;
		nextAuthTime.setText(errorMessage);
	}

	public void registBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solvodex.security.autherror.activity.close");// 认证错误返回首页
		registerReceiver(receiver, intentFilter);
	}

	// 收到广播后关闭页面
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AuthErrorActivity.this.finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.receiver);
	}

	// 点击事件
	@Override
	public void onClick(View v) {

		// 权限二次认证
		if (v.getId() == R.id.btn_userInfo) {
			Intent intent = new Intent();
			// The retry itself is left to whatever receiver listens for this action.
			intent.setAction("again");// 二次认证
			AuthErrorActivity.this.sendBroadcast(intent);
		} else if (v.getId() == R.id.iv_back_button) {
			this.onFinish();
		} else if (v.getId() == R.id.btn_returnHome) {
			this.onFinish();
		}
	}

	@Override
	public void onBackPressed() {
		// The super call already finishes the page, and onFinish still runs so the bundle is
		// cleared and the slide animation applied.
		super.onBackPressed();
		this.onFinish();
	}

	private void onFinish() {
		try {
			((MyApplication) this.getApplication()).getmService().setBundle(null);
		} catch (RemoteException e) {
			// A failed remote call is only logged, so the page still closes.
			e.printStackTrace();
		}
		finish();
		this.overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
	}
}
