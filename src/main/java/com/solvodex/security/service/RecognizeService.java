/*
 * Bound service that runs face recognition in the background and opens RecognitionResultActivity
 * with the outcome. A client binds, passes a Bundle through setBundle, then calls startRecoginze.
 * startRecog copies the current settings into a parameter Bundle and starts AEFacePack with this
 * service as the listener. onFinish keeps the result string on the application object, adds the
 * result value to the client Bundle and opens the result screen. The "again" and "clear"
 * broadcasts restart recognition or reset the retry counter, and after more than ten retries an
 * overlay dialog is shown instead.
 */
package com.solvodex.security.service;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import com.syrirex.face.AEFaceInterface;
import com.syrirex.face.AEFacePack;
import com.solvodex.security.IAIDLRecognizeService;
import com.solvodex.security.MyApplication;
import com.solvodex.security.base.BaseService;
import com.solvodex.security.ui.activity.RecognitionResultActivity;
import com.solvodex.security.utils.data.SettingData;
import com.solvodex.security.widget.dialog.ShowDialog;

/**
 * 识别的Service
 * 用于后台启动 识别Activity
 **/
public class RecognizeService extends BaseService implements AEFaceInterface {

    /**
     * Supplied by the client and later written to by onFinish. onFinish uses it with no null
     * check, so setBundle must be called before recognition finishes.
     */
    private Bundle mBundle;
    /**
     * Counts "again" restarts. It is reset to 0 by "clear", by onDestroy and when it passes 10.
     */
    private int aginCount = 0;
    /**
     * Binder handed out by onBind. Calls from another process arrive on a binder thread, not on
     * the main thread.
     */
    private IAIDLRecognizeService.Stub mService = new IAIDLRecognizeService.Stub() {
        @Override
        public void setBundle(Bundle bundle) throws RemoteException {
            setmBundle(bundle);
        }

        @Override
        public void startRecoginze() throws RemoteException {
            startRecog();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registBroadcast();
        // Makes this service the target of the recognition callbacks. onDestroy clears it again so
        // the engine holds no reference to a dead service.
        AEFacePack.getInstance().AEYE_SetListener(this);
    }

    public void setmBundle(Bundle mBundle) {
        this.mBundle = mBundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    @Override
    public void onStart(int value, String data) {

    }

    @Override
    public void onPrompt(int value, String data) {

    }

    @Override
    public void onProcess(int value, String data) {

    }

    @Override
    public void onFinish(int value, String data) {

        if (data != null) {
            // Integer division by 1024 rounds down, so 3000 bytes logs 2. getBytes uses the
            // platform default charset.
            int kb = data.getBytes().length / 1024;
            Log.d("RecognizeService", kb + "字节");
        }
        MyApplication application = (MyApplication) getApplication();
        // The result string goes through the application object, and only the Bundle is put into
        // the Intent.
        application.setSnapData(data);
        Intent intent = new Intent(this, RecognitionResultActivity.class);
        mBundle.putInt("VALUE", value);
        intent.putExtra("bundle", mBundle);
        // Needed because a Service context has no task of its own to start an activity in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /*
    * 销毁*/
    @Override
    public void onDestroy() {
        super.onDestroy();
        mBundle = null;
        aginCount = 0;
        // Matches the registration in onCreate. Without it the receiver would leak when the
        // service stops.
        unregisterReceiver(receiver);
        AEFacePack.getInstance().AEYE_SetListener(null);
        Intent intent = new Intent();
        intent.setAction("com.solvodex.security.recognize.destroy");
        // Tells other components that the service has stopped.
        sendBroadcast(intent);
    }

    /*
   * IBinder是远程对象的基本接口 是为高性能而设计的轻量级远程调用机制的核心部分
   * 但它不仅用于远程调用 也用于进行进程内调用 这个接口定义了与远程对象交互的协议 不要直接实现这个接口
   * 而应该从Binder派生*/
    @Override
    public IBinder onBind(Intent intent) {
        //返回实现了IAIDLRecognizeService接口的Binder类
        return mService;
    }

    /*
    *设置识别参数并开始识别*/
    private void startRecog() {
        SettingData settingData = SettingData.getInstance();
        // Settings are reloaded before each attempt, so changes made between retries take effect.
        settingData.updateData(this);
        Bundle bundle = new Bundle();
        bundle.putInt("ModelOverTime", settingData.getTimeout());
        bundle.putInt("AliveMotionNum", settingData.getPoseNum());
        bundle.putInt("AliveFirstMotion", settingData.getAliveFirstMotion());
        bundle.putInt("AliveSwitch", settingData.isAlive() ? 1 : 0);
        bundle.putInt("VoiceSwitch", settingData.isVoice() ? 1 : 0);
        bundle.putInt("AliveLevel", settingData.getAliveLevel());
        //后续处理要不要改成设置里？
        bundle.putInt("FetchImageNum", 2);
        bundle.putInt("ContinueSuccessDetectNum", 3);
        bundle.putInt("QualitySwitch", settingData.isQuality() ? 1 : 0);
        bundle.putInt("SingleAliveMotionTime", settingData.getSideTimeout());
        bundle.putInt("ModelMutiAngleSwitch", settingData.isSideMotion() ? 1 : 0);
        bundle.putInt("ContinueFailDetectNum", settingData.getLostFace());
        bundle.putInt("TrackSwitch", settingData.isTrack() ? 1 : 0);
        bundle.putInt("ColorBottomBarBg", 0);
        bundle.putInt("ColorTopBarBg", 0xEE222222);
        bundle.putInt("ShowBackButton", 1);
        // The parameters must be set before BeginRecog so the new attempt uses them.
        AEFacePack.getInstance().AEYE_SetParameter(bundle);
        AEFacePack.getInstance().AEYE_BeginRecog(this);
    }

    /*
    * 注册广播
    * */
    public void registBroadcast() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("again");
        filter.addAction("clear");
        // From API 33 the flagged form is used. RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //重新调取识别
            if ("again".equals(intent.getAction())) {

                aginCount++;
                // The first ten "again" broadcasts restart recognition. The eleventh makes the
                // count 11, which resets it to 0 and shows the dialog.
                if (aginCount > 10) {
                    aginCount = 0;
                    showDialog("失败次数过多请重新登陆");
                } else {
                    // The close broadcasts go out before the restart so the earlier result and
                    // error screens close first.
                    sendReceiver();
                    startRecog();
                }
            }
            if ("clear".equals(intent.getAction())) {
                Log.d("RecognizeService", "初始化之前：" + aginCount);
                aginCount = 0;
                Log.d("RecognizeService", "初始化之后：" + aginCount);
            }
        }
    };

    public void showDialog(String content) {

        // Built on the application context, so the window type below must be a system overlay type
        // or show() fails.
        Dialog dialog = new ShowDialog(getApplicationContext())
                .setContentText(content)
                .showCancelButton(true)
                .setCancelClickListener(new ShowDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(ShowDialog sDialog) {
                        sDialog.dismiss();
                        sendReceiver();
                    }
                });
        // TYPE_APPLICATION_OVERLAY on API 26 and later, TYPE_SYSTEM_ALERT before that. Either one
        // needs the overlay permission.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    /**
     * Sends two broadcasts with no target package, one for each screen that should close.
     */
    private void sendReceiver() {
        Intent intent = new Intent();
        intent.setAction("com.solvodex.security.recognition.activity.close");
        sendBroadcast(intent);
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.solvodex.security.autherror.activity.close");
        sendBroadcast(errorIntent);
    }

}
