/*
 * Only applies the loading_dialog style; it adds no views or behaviour beyond Dialog.
 */
package com.solvodex.security.widget.dialog;

import android.app.Dialog;
import android.content.Context;

import com.solvodex.security.R;

/**
 * 版本升级弹窗，内容由调用方通过Window设置
 */
public class VersionUploadDialog extends Dialog {

    public VersionUploadDialog(Context context) {
        super(context, R.style.loading_dialog);
    }
}
