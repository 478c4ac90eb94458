/*
 * Abstract service that reports connectivity changes to subclasses. A receiver for the
 * connectivity broadcast is registered in onCreate and unregistered in onDestroy, so callbacks
 * arrive only while the service exists. It does not support binding, since onBind returns null.
 */
package com.solvodex.security.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

/**
 * description:网络状态监听Service，网络变化时回调onNetworkChange(网络类型名)或onNoNetwork()
 */
public abstract class NetworkStateService extends Service {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's own extras are ignored and the current active network is queried
            // instead. A connected network gives onNetworkChange with its type name; no active
            // network, or one not connected, gives onNoNetwork.
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                onNetworkChange(info.getTypeName());
            } else {
                onNoNetwork();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 网络已连接或类型改变
     */
    public abstract void onNetworkChange(String netWorkState);

    /**
     * 无网络
     */
    public abstract void onNoNetwork();
}
