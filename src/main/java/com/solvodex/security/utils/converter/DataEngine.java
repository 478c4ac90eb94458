/*
 * Builds the Retrofit client for NetWorkService on the first getApiService call and returns that
 * same instance on every later call.
 */
package com.solvodex.security.utils.converter;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.solvodex.security.common.Constant;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;

/**
 * 网络请求入口
 */
public class DataEngine {

    private static NetWorkService apiService;

    public static NetWorkService getApiService() {
        if (apiService == null) {
            // Requests are resolved against Constant.BASE_URL, and bodies are converted by
            // fastjson's Retrofit converter.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Constant.BASE_URL)
                    .addConverterFactory(new Retrofit2ConverterFactory())
                    // 回调在主线程执行：调用方在回调里更新界面
                    .callbackExecutor(new Executor() {
                        private final Handler handler = new Handler(Looper.getMainLooper());

                        @Override
                        public void execute(Runnable command) {
                            // handler.post queues each callback on the main looper, so it runs
                            // after the main thread's current work rather than inline.
                            handler.post(command);
                        }
                    })
                    .build();
            apiService = retrofit.create(NetWorkService.class);
        }
        return apiService;
    }
}
