/*
 * Shows the outcome of a face capture and, on success, sends the captured image to the server for
 * comparison, then moves on to the success or error page. parseDisplayData reads the snapshot JSON
 * kept by MyApplication and has displayImage show it and store a cropped base64 face back via
 * setCompare. faceScanSuccess then decodes that stored face and runs face detection on it, so
 * displayImage must run first. A capture code of 0 with a detected face calls compare, which
 * builds the request from the intent bundle fields. Other codes show a message and a retry button
 * that broadcasts "again". A receiver for the close action finishes the page from outside.
 */
package com.solvodex.security.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrirex.android.uitls.BitmapUtils;
import com.syrirex.sdk.AEFaceTools;
import com.alibaba.fastjson.JSONObject;
import com.solvodex.security.MyApplication;
import com.solvodex.security.R;
import com.solvodex.security.base.BaseActivity;
import com.solvodex.security.model.CompareBean;
import com.solvodex.security.model.CompareParam;
import com.solvodex.security.utils.FastJsonUtil;
import com.solvodex.security.utils.ToolLog;
import com.solvodex.security.utils.ToolProgressBar;
import com.solvodex.security.utils.converter.DataEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 检查结果页
 */
public class RecognitionResultActivity extends BaseActivity implements View.OnClickListener {
    private ImageView imgAlive;
    private TextView msgAlive;
    private Button btReturn;

    boolean hasFace = false;
    /**
     * Taken from key "0" of the "images" object in the snapshot JSON, and decoded into the bitmap
     * shown on screen.
     */
    private String strImage;
    /**
     * Taken from key "0" of the "http" object. compare sends this value to the server as the
     * picture.
     */
    private String strHttp;
    private int sysNo;
    private long batchId;
    private String aac001;
    private String userName;
    private String idCard;
    /**
     * Set to 1 when capture and detection succeed, and 0 on every other path.
     */
    private int result;
    private Context mContext;
    private MyApplication app;
    private boolean isChecked;
    private String phoneValue;

    /**
     * Finishes this page when the close action arrives. It is registered in registBroadcast and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    private TextView backButton;

    private void parseDisplayData(Intent intent) {
        app = (MyApplication) getApplication();
        String str = app.getSnapData();//对比的数据
        displayImage(str);

        // The intent must carry a "bundle" extra. Without it, the getInt below throws a
        // NullPointerException.
        Bundle bundle = intent.getBundleExtra("bundle");
        sysNo = bundle.getInt("sysNo", 0);
        batchId = bundle.getLong("batchId", 0);
        aac001 = bundle.getString("aac001");
        userName = bundle.getString("userName");
        idCard = bundle.getString("idCard");
        phoneValue = bundle.getString("phoneValue");
        isChecked = bundle.getBoolean("isChecked", false);

        // A missing VALUE defaults to -1, so it shows the same message as capture-failure code -1.
        int value = bundle.getInt("VALUE", -1);
        // faceScanSuccess is reached only when the code is 0 and snapshot data exists. It reads
        // the face that displayImage, called just above, stored.
        if (value == 0 && str != null && faceScanSuccess()) {
            msgAlive.setText("人脸检测成功");
            result = 1;
            btReturn.setVisibility(View.GONE);
            compare();

        } else {
            // Any failure code not listed below keeps this generic failure text.
            String msg = "人脸检测失败";
            if (value == -1) {
                msg = "采集失败";
            } else if (value == -4) {
                msg = "单个人脸动作超时";
            } else if (value == -9) {
                msg = "用户取消";
            } else if (value == -10) {
                msg = "摄像头打开失败";
            }
            msgAlive.setText(msg);
            result = 0;
            // onClick compares the button's label with this exact text to decide whether to
            // broadcast a retry, so the two strings must stay identical.
            btReturn.setText("重新人脸检测");
            btReturn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 算法解析数据
     */
    private boolean faceScanSuccess() {
        String base64Pic = ((MyApplication) getApplication()).getCompare();
        if (base64Pic == null) {
            return false;
        }
        //将base64图片转换成bitmap
        Bitmap faceBitmap = BitmapUtils.AEYE_Base64Decode(base64Pic);

        // Only a null result counts as no face. Any non-null array, even an empty one, counts as
        // success.
        Rect[] facesRect = AEFaceTools.getInstance().AEYE_FaceDetect(faceBitmap);
        if (facesRect == null) {
            return false;
        } else {
            return true;
        }


    }

    /**
     * 显示图片
     *
     * @param str 算法返回的str
     */
    private void displayImage(String str) {
        try {
            if (str != null) {

                ToolLog.e("检查结果哦返回的str=====", str);
                // Expects "images" and "http" objects, each with key "0". If either object is
                // missing, fastjson returns null, and the next getString throws. That exception is
                // caught below, which shows the no-face message.
                JSONObject jo = JSONObject.parseObject(str);
                JSONObject imageObj = jo.getJSONObject("images");
                JSONObject httpObj = jo.getJSONObject("http");
                strHttp = httpObj.getString("0");
                strImage = imageObj.getString("0");
                ToolLog.e("检查结果返回的图片路径=====", strImage);
                Bitmap bitmap = BitmapUtils.convertStringToBitmap(strImage);

                //去库中对比图片的标准，大小为240*240
                Bitmap cutBitmap= AEFaceTools.getInstance().AEYE_CutPic(bitmap,240,240);
                // This base64 of the cropped face, not the full image, is what faceScanSuccess
                // later decodes.
                String base64=BitmapUtils.AEYE_Base64Encode(cutBitmap);
                //全局变量保存对比数据
                ((MyApplication) getApplication()).setCompare(base64);
                // The full, uncropped bitmap is the one displayed.
                imgAlive.setImageBitmap(bitmap);
            } else {
                msgAlive.setText(R.string.result_no_face_detected);
            }
        } catch (Exception e) {
            msgAlive.setText(R.string.result_no_face_detected);
            e.printStackTrace();
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_recognition_result;
    }

    @Override
    public void initParms(Bundle parms) {

    }

    @Override
    public void initView(View view) {
        hiddeTitleBar();
        imgAlive = findViewById(R.id.imgAlive);
        msgAlive = findViewById(R.id.msgAlive);
        btReturn = findViewById(R.id.btReturn);
        btReturn.setOnClickListener(this);
        backButton = findViewById(R.id.iv_back_button);
        backButton.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        // Kept so compare can show the progress bar against this context.
        this.mContext = mContext;
        parseDisplayData(getIntent());
        registBroadcast();
    }

    /**
     * 网管接口
     */
    public void compare() {
        // Request fields: "data" holds the serialized CompareParam, and name, idCard and aac001
        // come from the intent bundle.
        Map<String, Object> map = new HashMap<>();

        List<CompareParam.CompareData> dataList = new ArrayList<>();
        List<String> list = new ArrayList<>();
        CompareParam bean = new CompareParam();
        bean.setSysNo(sysNo);
        bean.setBatchId(batchId);


        CompareParam.CompareData data = bean.new CompareData();
        data.setBioType(11);
        data.setModelType(111);
        data.setDeviceType("");
        data.setPicImage(strHttp);
        // strHttp is used both as the single picture and as the only element of pics.
        list.add(strHttp);
        data.setPics(list);
        dataList.add(data);
        bean.setCompareData(dataList);
        String json = FastJsonUtil.objectToString(bean);
        map.put("data", json);
        map.put("name", userName);
        map.put("idCard", idCard);
        map.put("aac001", aac001);
        // The mobile number is sent only when the bundle's isChecked flag was set.
        if (isChecked){//用户点击了手机号参保
            map.put("mobile",phoneValue);
        }

        // Each path in the callback below hides this progress bar again.
        ToolProgressBar.show(mContext);
        Call<CompareBean> compare = DataEngine.getApiService().compare(map);
        compare.enqueue(new Callback<CompareBean>() {
            @Override
            public void onResponse(Call<CompareBean> call, Response<CompareBean> response) {
                // Retrofit gives a null body for an unsuccessful response, so that case is sent to
                // onFailure with the HTTP code and the page shows the retry button.
                CompareBean compareBean = response.body();
                if (compareBean == null) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // Code 100 counts as success. Any other code, with the server's message, goes to
                // the error page.
                if (compareBean.getCode() == 100) {
                    ToolProgressBar.hide();
                    //参保成功
                    getOperation().addParameter("errorMessage", compareBean.getMessage());
                    getOperation().forward(AuthSuccessActivity.class, 1);
                } else {
                    //参保失败
                    ToolProgressBar.hide();
                    getOperation().addParameter("errorMessage", compareBean.getMessage());
                    // Reads isChecked from the intent's top-level extras, not from the bundle
                    // where parseDisplayData found it.
                    getOperation().addParameter("isChecked",getIntent().getBooleanExtra("isChecked",false));
                    getOperation().forward(AuthErrorActivity.class, 1);
                }
                // The page closes after forwarding on either result; on a network failure it stays
                // open with the progress bar hidden and offers the retry.
                finish();
            }

            @Override
            public void onFailure(Call<CompareBean> call, Throwable t) {
                ToolProgressBar.hide();
                ToolLog.e("返回比对错误:", t.getMessage());
                // The page stays open here, and the retry label lets onClick broadcast "again".
                msgAlive.setText("网络异常，请稍后重试");
                btReturn.setText("重新人脸检测");
                btReturn.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btReturn:
                // The action depends on the label: only the retry text sends the broadcast, and
                // any other label does nothing.
                String name = btReturn.getText().toString().trim();
                if ("重新人脸检测".equals(name)) {
                    Intent intent=new Intent();
                    intent.setAction("again");
                    sendBroadcast(intent);
                }
                break;
            case R.id.iv_back_button:
                onFinish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The super call already finishes the page. onFinish still clears the service bundle and
        // sets the exit animation.
        super.onBackPressed();
        onFinish();
    }

    /**
     * 注册广播
     */
    public void registBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        // Any broadcast with this action closes the page through the receiver.
        intentFilter.addAction("com.solvodex.security.recognition.activity.close");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Assumes registBroadcast ran in doBusiness. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    private void onFinish() {
        // A RemoteException is only logged, so the page closes even if the bundle could not be
        // cleared.
        try {
            ((MyApplication) getApplication()).getmService().setBundle(null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        finish();
        //手动设置结束动画
        overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);

    }
}
