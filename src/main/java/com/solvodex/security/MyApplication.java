/*
 * Process-wide application object. On creation it stores the application context, starts the
 * network listener service, initializes Fresco, creates a shared handler, binds to the recognition
 * service and keeps its binder proxy in mService. A receiver for the recognize.destroy action
 * binds that service again with the same connection. The class also holds a small static key-value
 * store, a stack of weak activity references used to finish screens, and plain string fields
 * shared between screens. exit shuts down the face SDK and the network service, finishes the
 * tracked activities, then ends the process.
 */
package com.solvodex.security;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.syrirex.face.AEFacePack;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.solvodex.security.service.MyNetworkListener;
import com.solvodex.security.service.RecognizeService;
import com.solvodex.security.utils.ToolNetwork;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MyApplication extends Application {
    /**
     * Weak references keep a tracked screen from being held alive; an entry whose activity was
     * collected yields null and is skipped when finishing.
     */
    private final Stack<WeakReference<Activity>> activitys = new Stack<>();
    protected final String TAG = getClass().getSimpleName();
    private static Context mContext;
    private static Handler appHandler;
    private static Map<String, Object> gloableData = new HashMap<>();
    public static String channelId = "Ajava";
    public static String version = "error";
    public static String deviceId = "error";
    private String deviceId2;
    private String snapData;
    private String model;
    private String compare;
    public static Context getContext() {
        return mContext;
    }

    private IAIDLRecognizeService mService;

    public IAIDLRecognizeService getmService() {
        return mService;
    }

    /**
     * Sets mService when the bind completes and clears it on disconnect, so getmService returns
     * null until binding finishes and after the service connection drops.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IAIDLRecognizeService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };
    /**
     * On the destroy broadcast it binds again; BIND_AUTO_CREATE creates the service if needed, and
     * onServiceConnected then stores a fresh proxy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent service = new Intent(mContext,RecognizeService.class);
            bindService(service,connection,BIND_AUTO_CREATE);
        }
    };
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        init();
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkReady() {
        // Uses the stored context, so it depends on onCreate having run first.
        return ToolNetwork.getInstance().init(mContext).isConnected();
    }

    public static boolean isNetworkReady(Context context) {
        return ToolNetwork.getInstance().init(context).isConnected();
    }

    private void init() {
        mContext = getApplicationContext();
        Intent mIntent = new Intent(this, MyNetworkListener.class);
        startService(mIntent);
        Fresco.initialize(this);
        appHandler = new Handler();
        Intent intent = new Intent(mContext, RecognizeService.class);
        bindService(intent, connection, BIND_AUTO_CREATE);
        // Registered here and unregistered in onTerminate.
        registerReceiver(receiver,new IntentFilter("com.solvodex.security.recognize.destroy"));
    }

    public static Handler getAppHandler() {
        return appHandler;
    }

    /**
     * 分配全局数据。已有超过5个数据时抛出异常
     *
     * @param strKey   key值
     * @param strValue value值
     */
    public static void assignData(String strKey, Object strValue) {
        // The check runs before the put, so it counts entries already stored: with 5 stored a
        // sixth is added, with 6 stored it throws, even when the key already exists.
        if (gloableData.size() > 5) {
            throw new RuntimeException("超过允许最大数");
        }
        gloableData.put(strKey, strValue);
    }

    /**
     * 根据上面的key，获取value
     *
     * @param strKey key值
     * @return key对应的value值
     */
    public static Object getData(String strKey) {
        return gloableData.get(strKey);
    }

    /**
     * 根据key移除相应的value。
     */
    public static void removeData(String key) {
        if (gloableData.containsKey(key)) {
            gloableData.remove(key);
        }
    }

    /**
     * 根据页面持有数组,压入页面
     */
    public void pushTask(WeakReference<Activity> task) {
        activitys.push(task);
    }

    /**
     * 根据页面对象移除数组中的页面
     */
    public void removeTask(WeakReference<Activity> task) {
        // Stack.remove(Object) matches by equals, and WeakReference keeps identity equality, so
        // the same reference object that was pushed must be passed.
        activitys.remove(task);
    }

    /**
     * Index 0 is the first pushed entry; an index at or past the size is ignored.
     */
    public void removeTask(int taskIndex) {
        if (activitys.size() > taskIndex)
            activitys.remove(taskIndex);
    }

    /**
     * 从栈顶往下执行finish
     */
    public void removeToTop() {

        int end = activitys.size();
        // The loop stops at index 1, so the first pushed screen stays open; with 3 entries only
        // indices 2 and 1 are finished. Entries stay on the stack.
        for (int i = end - 1; i >= 1; i--) {
            Activity mActivity = activitys.get(i).get();
            if (mActivity != null && !mActivity.isFinishing()) {
                mActivity.finish();
            }
        }
    }

    /**
     * 移除所有页面
     */
    public void removeAll() {
        // Finishes every tracked activity that is still alive and not already finishing; the stack
        // itself is not emptied.
        for (WeakReference<Activity> task : activitys) {
            Activity mActivity = task.get();
            if (mActivity != null && !mActivity.isFinishing()) {
                mActivity.finish();
            }
        }

    }

    /**
     * 退出程序
     */
    public void exit() {
        try {
            // If any step throws, the exception is printed and System.exit is not reached, so the
            // process keeps running.
            AEFacePack.getInstance().AEYE_Destory(this);
            Intent mIntent =new Intent(this, MyNetworkListener.class);
            stopService(mIntent);
            removeAll();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public String getDeviceId2() {
        return deviceId2;
    }

    public void setDeviceId2(String deviceId2) {
        this.deviceId2 = deviceId2;
    }

    public String getSnapData() {
        return snapData;
    }

    public void setSnapData(String snapData) {
        this.snapData = snapData;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCompare(){
        return compare;
    }

    public void setCompare(String compare){
        this.compare = compare;
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(receiver);
    }

}
