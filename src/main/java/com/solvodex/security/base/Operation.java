/*
 * Carries parameters between screens. Values added with addParameter collect in one DTO, which
 * forward attaches to the next screen's Intent under Constant.ACTIVITY_DTO_KEY. getParameter reads
 * that key from the Intent that started the current activity.
 */
package com.solvodex.security.base;

import android.app.Activity;
import android.content.Intent;

import com.solvodex.security.R;
import com.solvodex.security.common.Constant;
import com.solvodex.security.utils.data.DTO;

/**
 * description:页面跳转与参数传递，参数以DTO放在Intent的ACTIVITY_DTO_KEY下
 */
public class Operation {
    private final Activity mActivity;
    private DTO<String, Object> parameters = new DTO<>();

    public Operation(Activity activity) {
        mActivity = activity;
    }

    /**
     * 添加下一个页面的参数
     */
    public void addParameter(String key, Object value) {
        parameters.put(key, value);
    }

    /**
     * 获取上一个页面传来的参数
     */
    public Object getParameter(String key) {
        DTO<?, ?> dto = (DTO<?, ?>) mActivity.getIntent().getSerializableExtra(Constant.ACTIVITY_DTO_KEY);
        // Gives null when the activity was started without a DTO under that key.
        return dto == null ? null : dto.get(key);
    }

    /**
     * 跳转页面，animation为1时使用滑动动画
     */
    public void forward(Class<? extends Activity> activity, int animation) {
        Intent intent = new Intent(mActivity, activity);
        intent.putExtra(Constant.ACTIVITY_DTO_KEY, parameters);
        // A fresh DTO after each forward keeps parameters meant for one screen from reaching the
        // next.
        parameters = new DTO<>();
        mActivity.startActivity(intent);
        // Any other value keeps the system's default transition.
        if (animation == 1) {
            mActivity.overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
        }
    }
}
