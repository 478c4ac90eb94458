package com.solvodex.security.utils.converter;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.solvodex.security.common.Constant;

import retrofit2.Retrofit;

/**
 * 网络请求入口
 */
public class DataEngine {

    private static NetWorkService apiService;

    public static NetWorkService getApiService() {
        if (apiService == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Constant.BASE_URL)
                    .addConverterFactory(new Retrofit2ConverterFactory())
                    .build();
            apiService = retrofit.create(NetWorkService.class);
        }
        return apiService;
    }
}
