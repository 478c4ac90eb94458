/*
 * Declares the hooks a base activity implements: a layout id or a ready View to show, a Bundle for
 * parameters and configuration, a root View to set up, a Context for data work, and resume and
 * destroy hooks. Constants come in through IBaseConstant.
 */
package com.solvodex.security.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * description:activity基类接口
 */
public interface IBaseActivity extends IBaseConstant {

    /**
     * 获取当前Activity的Layout
     */
    int bindLayout();

    /**
     * 绑定View
     */
    View bindView();

    /**
     * 补充:
     * 在对应的onCreate()方法中调用
     * <p>
     * 在BaseActivity中的onCreate方法的一些配置(例如:是否全屏显示,设置标题等)
     */
    void config(Bundle bundle);

    /**
     * 对绑定的View进行初始化
     * 补充：
     * 例如重要的数据（对应每一个控件的初始化数据）,可以提到initParms,
     * 次要的数据，可以直接写initView中
     */
    void initView(View rootView);

    /**
     * 在绑定布局setContentView之前,进行参数的初始化,Bundle的获得
     */
    void initParms(Bundle bundle);


    /**
     * 对业务数据的处理
     * 例如进行网络请求等
     * 在该方法中，对业务数据进行操作
     */
    void doBusiness(Context context);

    /**
     * Takes and returns nothing, so any state it needs must already be held by the implementing
     * class.
     */
    void resume();

    /**
     * Also takes no arguments, so implementations release what they hold in their own fields.
     */
    void destroy();


}
