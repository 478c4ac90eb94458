/*
 * Collects a name, an ID number and a chosen area, then sends two requests in order before handing
 * off to a recognition service. getAuthInfo checks the form and sends the person lookup. A code of
 * 100 leads to isCanAuth, which sends the second check with the launch type as busiType and the
 * sysNo from the first reply. When that check also returns 100, the values go in a Bundle to the
 * service held by MyApplication, and recognition starts. The progress indicator shown before the
 * first request is hidden on every outcome: by showError on failure, or just before the service
 * call.
 */
package com.solvodex.security.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvodex.security.IAIDLRecognizeService;
import com.solvodex.security.MyApplication;
import com.solvodex.security.R;
import com.solvodex.security.base.BaseActivity;
import com.solvodex.security.common.Constant;
import com.solvodex.security.model.AreaInfo;
import com.solvodex.security.model.AuthInfoBean;
import com.solvodex.security.model.BaseInfoParam;
import com.solvodex.security.model.CanAuthBean;
import com.solvodex.security.model.CanAuthParam;
import com.solvodex.security.utils.ToolLog;
import com.solvodex.security.utils.ToolProgressBar;
import com.solvodex.security.utils.converter.DataEngine;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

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
    /**
     * 0 or 1, as set by the screen that opened this one. It is sent as busiType.
     */
    private int type;
    /**
     * Null until an area is picked; getAuthInfo refuses to send while it is null.
     */
    private AreaInfo areaInfo;

    @Override
    public int bindLayout() {
        return R.layout.activity_write_auth_info;
    }

    @Override
    public void initParms(Bundle parms) {
        // The launching screen must add "type" before forwarding here, because the value is cast
        // straight to int.
        type = (int) getOperation().getParameter("type");
    }

    @Override
    public void initView(View view) {
        initBackTitleBar("填写认证信息",getResources().getColor(R.color.black));
        setButtomLine(0);
        activityAuthInfo = findViewById(R.id.activity_auth_info);
        tvName = findViewById(R.id.tv_name);
        etName = findViewById(R.id.et_name);
        tvCard = findViewById(R.id.tv_card);
        etCard = findViewById(R.id.et_card);
        tvCode = findViewById(R.id.tv_code);
        etCode = findViewById(R.id.et_code);
        tvBtnCode = findViewById(R.id.tv_btn_code);
        confirmButton = findViewById(R.id.confirm_button);
        // tvBtnCode opens the area list; the confirm button sends the form.
        tvBtnCode.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_btn_code) {
            // Request code 1 opens the area list. onActivityResult does not check the code, so any
            // OK result with data counts as an area pick.
            startActivityForResult(new Intent(this, AuthInfoAreaListActivity.class), 1);
        } else if (v.getId() == R.id.confirm_button) {
            getAuthInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // etCode only shows the address name, and the area's code is what is sent later as
            // aaa027.
            areaInfo = (AreaInfo) data.getSerializableExtra(AuthInfoAreaListActivity.AreaSelectResult);
            etCode.setText(areaInfo.addressName);
        }
    }

    /**
     * 获取人员信息，成功后判断能否认证
     */
    private void getAuthInfo() {
        final String name = etName.getText().toString().trim();
        final String idCard = etCard.getText().toString().trim();
        // Fields are trimmed first, so input made only of spaces counts as empty and no request is
        // sent.
        if (name.isEmpty() || idCard.isEmpty() || areaInfo == null) {
            Toast.makeText(this, "请填写姓名、身份证号并选择参保地区", Toast.LENGTH_SHORT).show();
            return;
        }
        BaseInfoParam param = new BaseInfoParam();
        param.setHead(Constant.getRequestHead());
        param.setName(name);
        param.setIdCard(idCard);
        param.setAaa027(areaInfo.code);
        // JSON.toJSON turns the bean's properties into a fastjson JSONObject that is used as the
        // request body.
        JSONObject map = (JSONObject) JSON.toJSON(param);
        // fastjson can't write org.json's JSONObject, so the head goes as its JSON text parsed again
        map.put("head", JSON.parseObject(param.getHead().toString()));
        ToolProgressBar.show(this);
        DataEngine.getApiService().getAuthInfo(map).enqueue(new Callback<AuthInfoBean>() {
            @Override
            public void onResponse(Call<AuthInfoBean> call, Response<AuthInfoBean> response) {
                AuthInfoBean authInfoBean = response.body();
                // 100 is the success code. A null body, which Retrofit gives for a reply that is
                // not successful, falls through to the generic message.
                if (authInfoBean != null && authInfoBean.getCode() == 100) {
                    isCanAuth(name, idCard, authInfoBean.getData());
                } else {
                    showError(authInfoBean == null ? null : authInfoBean.getMessage());
                }
            }

            @Override
            public void onFailure(Call<AuthInfoBean> call, Throwable t) {
                // Network failures log the cause and show the default message.
                ToolLog.e("返回人员信息错误:", t.getMessage());
                showError(null);
            }
        });
    }

    /**
     * 判断能否认证，可以则把认证信息交给识别服务并开始识别
     */
    private void isCanAuth(final String name, final String idCard, final AuthInfoBean.AuthInfo authInfo) {
        CanAuthParam param = new CanAuthParam();
        param.setIdCard(idCard);
        param.setName(name);
        // busiType carries the type as text, so type 0 is sent as "0".
        param.setBusiType(String.valueOf(type));
        param.setSysNo(authInfo.getSysNo());
        DataEngine.getApiService().isCanAuth((JSONObject) JSON.toJSON(param)).enqueue(new Callback<CanAuthBean>() {
            @Override
            public void onResponse(Call<CanAuthBean> call, Response<CanAuthBean> response) {
                CanAuthBean canAuthBean = response.body();
                // A missing body or any code other than 100 stops the flow here with the server's
                // message, or with the default one.
                if (canAuthBean == null || canAuthBean.getCode() != 100) {
                    showError(canAuthBean == null ? null : canAuthBean.getMessage());
                    return;
                }
                // Progress is hidden before the hand-off, because the service call below does not
                // report back to this screen.
                ToolProgressBar.hide();
                Bundle bundle = new Bundle();
                bundle.putInt("sysNo", authInfo.getSysNo());
                bundle.putLong("batchId", canAuthBean.getData().getBatchId());
                bundle.putString("aac001", authInfo.getAac001());
                bundle.putString("userName", name);
                bundle.putString("idCard", idCard);
                // The service is null until it binds, so it is checked first.
                IAIDLRecognizeService service = ((MyApplication) getApplication()).getmService();
                if (service == null) {
                    showError("识别服务未启动，请稍后重试");
                    return;
                }
                try {
                    // The Bundle must be set before startRecoginze so the service has the data
                    // when recognition begins. A RemoteException is only printed, and the user
                    // sees no message.
                    service.setBundle(bundle);
                    service.startRecoginze();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<CanAuthBean> call, Throwable t) {
                ToolLog.e("返回认证次数错误:", t.getMessage());
                showError(null);
            }
        });
    }

    /**
     * Hides progress first. A null message falls back to the default network text.
     */
    private void showError(String message) {
        ToolProgressBar.hide();
        Toast.makeText(this, message == null ? "网络异常，请稍后重试" : message, Toast.LENGTH_SHORT).show();
    }
}
