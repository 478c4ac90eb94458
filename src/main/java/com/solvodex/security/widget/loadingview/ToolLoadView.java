/*
 * Shows error, empty and loading screens in place of a host view: each show method inflates a
 * fresh layout, fills in its message and button, then passes it to the helper's showLayout.
 * restore asks the helper to bring back the original content.
 */
package com.solvodex.security.widget.loadingview;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvodex.security.R;

public class ToolLoadView {
	private IBaseLoadViewHelper baseHelper;

	/**
	 * Wraps the view in a ReplaceViewHelper, which provides the inflate, show and restore steps.
	 */
	public ToolLoadView(View view) {
		this(new ReplaceViewHelper(view));
	}
	
	public ToolLoadView(IBaseLoadViewHelper helper) {
		baseHelper = helper;
	}
	
	public void showError(String message, String buttonMessage,
			View.OnClickListener listener) {
		View errorView = baseHelper.inflate(R.layout.load_error);
		TextView tvHint = errorView.findViewById(R.id.textView1);
		tvHint.setText(message);
		Button btn = errorView.findViewById(R.id.retryButton);
		btn.setText(buttonMessage);
		btn.setOnClickListener(listener);
		baseHelper.showLayout(errorView);
	}

	/**
	 * 错误页，额外显示一个退出程序的关闭按钮
	 */
	public void showQdError(String message, String buttonMessage,
			View.OnClickListener listener) {
		View errorView = baseHelper.inflate(R.layout.load_error);
		TextView tvHint = errorView.findViewById(R.id.textView1);
		tvHint.setText(message);
		Button btn = errorView.findViewById(R.id.retryButton);
		btn.setText(buttonMessage);
		btn.setOnClickListener(listener);
		
		// Only this method makes the load_error layout's closeButton visible; showError leaves it
		// in the layout's default state.
		Button close = errorView.findViewById(R.id.closeButton);
		close.setVisibility(View.VISIBLE);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ends the whole process with status 0, not just the current screen.
				System.exit(0);
			}
		});
		baseHelper.showLayout(errorView);

	}
	
	public void showEmpty(String message, String buttonMessage,
			View.OnClickListener listener) {
		View errorView = baseHelper.inflate(R.layout.load_empty);
		TextView tvHint = errorView.findViewById(R.id.textView1);
		tvHint.setText(message);
		Button btn = errorView.findViewById(R.id.retryButton);
		btn.setText(buttonMessage);
		btn.setOnClickListener(listener);
		baseHelper.showLayout(errorView);
    }
	
	public void showLoading(String message) {
		// The loading layout gets no button or listener here, so only its message is set.
		View loadingView = baseHelper.inflate(R.layout.loading);
		TextView tvMessage = loadingView.findViewById(R.id.textView1);
		tvMessage.setText(message);
		baseHelper.showLayout(loadingView);
	}
	
	public void restore() {
		baseHelper.restoreView();
	}
}
