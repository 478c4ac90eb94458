package com.syrirex.android.facerecog.countdown;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Shows the remaining whole seconds in the view and keeps it unclickable until the end.
 */
public class TimeCountDown extends CountDownTimer {

	private TextView view;
	public TimeCountDown(long millisInFuture, long countDownInterval,TextView view) {
		super(millisInFuture, countDownInterval);
		this.view = view;
	}

	@Override
	public void onFinish() {
		view.setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05a4");
		view.setClickable(true);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		view.setClickable(false);
		// Integer division truncates, so 2999 ms shows as 2.
		view.setText(millisUntilFinished/1000+"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00bb\ufffd\u0221");
		
	}

}
