package com.solvodex.security.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvodex.security.R;
import com.solvodex.security.base.BaseActivity;

/**
 * 填写认证
 */

public class WriteAuthInfoActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout activityAuthInfo;
    private TextView tvName;
    private EditText etName;
    private TextView tvCard;
    private EditText etCard;
    private TextView tvCode;
    private EditText etCode;
    private TextView tvBtnCode;
    private Button confirmButton;

    @Override
    public int bindLayout() {
        return R.layout.activity_write_auth_info;
    }

    @Override
    public void initParms(Bundle parms) {

    }

    @Override
    public void initView(View view) {
        // Back-title bar with black title text over a form of name, card and code inputs, a code
        // button and a confirm button.
        initBackTitleBar("填写认证信息",getResources().getColor(R.color.black));
        setButtomLine(0);
        activityAuthInfo = (RelativeLayout) findViewById(R.id.activity_auth_info);
        tvName = (TextView) findViewById(R.id.tv_name);
        etName = (EditText) findViewById(R.id.et_name);
        tvCard = (TextView) findViewById(R.id.tv_card);
        etCard = (EditText) findViewById(R.id.et_card);
        tvCode = (TextView) findViewById(R.id.tv_code);
        etCode = (EditText) findViewById(R.id.et_code);
        tvBtnCode = (TextView) findViewById(R.id.tv_btn_code);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        // Only the confirm button routes clicks to onClick; tvBtnCode gets no listener here.
        confirmButton.setOnClickListener(this);

    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
