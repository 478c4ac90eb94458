/*
 * Declares the hooks a base fragment implements: a layout id or a ready View, parameters read from
 * a Bundle, a title string, setup of the root View, data work with a Context, and a load meant to
 * happen once.
 */
package com.solvodex.security.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public interface IBaseFragment extends IBaseConstant {

    /**
     * 获取当前Fragment的Layout文件
     */
    int bindLayout();

    /**
     * 初始化一些和Activity相关的参数，Activity可以通过setArguments(Bundle bundle)方法传递数据
     * 通过这个方法获取
     */
    void initParams(Bundle bundle);

    /**
     * 初始化标题
     */
    String initTitle();

    /**
     * 绑定View
     */
    View bindView();

    /**
     * 初始化数据
     */
    void initView(View rootView);

    /**
     * 数据处理
     */
    void doBusiness(Context context);

    /**
     * 只加载一次数据
     */
    void loadDataOnce();
}
