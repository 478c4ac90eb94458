/*
 * Message dialog built in code: a white, padded vertical layout holding a centred black text view
 * and a cancel button that starts hidden. The setters return the dialog, so calls chain, as in new
 * ShowDialog(ctx).setContentText(text).showCancelButton(true).show(). Clicking cancel passes the
 * dialog to the listener when one is set; otherwise the dialog dismisses itself.
 */
package com.solvodex.security.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvodex.security.R;

/**
 * 提示框：一段文字和一个可选的取消按钮
 */
public class ShowDialog extends Dialog {

    private TextView contentText;
    private Button cancelButton;
    private OnSweetClickListener cancelClickListener;

    public interface OnSweetClickListener {
        void onClick(ShowDialog sDialog);
    }

    public ShowDialog(Context context) {
        super(context, R.style.loading_dialog);
        // 16 dp in pixels; at density 2.0 this is 32 px of padding on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(padding, padding, padding, padding);
        contentText = new TextView(context);
        contentText.setTextColor(Color.BLACK);
        contentText.setGravity(Gravity.CENTER);
        layout.addView(contentText);
        cancelButton = new Button(context);
        cancelButton.setText("取消");
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, dismiss() is not called here, so closing the dialog becomes
                // the listener's job.
                if (cancelClickListener != null) {
                    cancelClickListener.onClick(ShowDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        layout.addView(cancelButton);
        setContentView(layout);
    }

    public ShowDialog setContentText(String text) {
        contentText.setText(text);
        return this;
    }

    public ShowDialog showCancelButton(boolean show) {
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Passing null restores the default of dismissing on cancel.
     */
    public ShowDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }
}
