package com.solvodex.security.utils.converter;

import com.solvodex.security.model.AuthInfoBean;
import com.solvodex.security.model.AuthThrough;
import com.solvodex.security.model.CanAuthBean;
import com.solvodex.security.model.CompareBean;
import com.solvodex.security.model.RetirementInfo;
import com.solvodex.security.model.UpdateVersionBean;
import com.solvodex.security.model.UploadAuthResult;
import com.solvodex.security.model.UploadAuthResultBean;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * 接口类，配置请求方式，返回对象，接口地址以及参数
 */
public interface NetWorkService {

    //判断认证次数
    @Headers("Content-type:application/json;charset=UTF-8")
    @POST("api/ifCanIdentify")
    Call<CanAuthBean> isCanAuth(@Body Map<String, Object> map);

    //获取人员信息
    @POST("api/getBaseInfo")
    Call<AuthInfoBean> getAuthInfo(@Body Map<String, Object> map);

    //1比1比对
    @POST("api/backendRecognize")
    Call<CompareBean> compare(@Body Map<String, Object> map);

    //上传认证结果
    @POST("api/completeIdentify")
    Call<UploadAuthResultBean> uploadResult(@Body JSONObject jo);

    //获取上传认证结果
    @GET("api/rzResult")
    Call<UploadAuthResult> getUploadAuthResult(@QueryMap Map<String, Object> map);

    //获取免证结果
    @GET("api/rzThrough")
    Call<AuthThrough> getAuthThrough(@QueryMap Map<String, Object> map);

    //获取退休信息
    @GET("api/individualRetirement_2")
    Call<RetirementInfo> getRetirementInfo(@QueryMap Map<String, Object> map);

    //检测更新版本
    @GET("api/check")
    Call<UpdateVersionBean> updateVersion();
}
