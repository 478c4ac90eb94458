/*
 * Shows at most one blocking spinner dialog, kept in a static field. show always dismisses any
 * earlier dialog first, and hide clears the field so a second hide does nothing.
 */
package com.solvodex.security.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.solvodex.security.R;

/**
 * 等待框
 */
public class ToolProgressBar {

    private static Dialog dialog;

    public static void show(Context context) {
        hide();
        dialog = new Dialog(context, R.style.loading_dialog);
        // Back presses cannot close it; only hide() does.
        dialog.setCancelable(false);
        dialog.setContentView(new ProgressBar(context));
        dialog.show();
    }

    public static void hide() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
