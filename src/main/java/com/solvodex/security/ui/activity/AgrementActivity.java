/*
 * Shows a fixed text screen: bindLayout supplies the layout, initView calls initBackTitleBar with
 * a fixed title and black color, then shows one string resource tinted in the logo color, and the
 * other hooks do nothing.
 */
package com.solvodex.security.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.solvodex.security.R;
import com.solvodex.security.base.BaseActivity;

public class AgrementActivity extends BaseActivity {
	@Override
	public int bindLayout() {
		return R.layout.activity_agrement;
	}

	@Override
	public void initParms(Bundle parms) {

	}

	@Override
	public void initView(View view) {
		initBackTitleBar("操作手册", getResources().getColor(R.color.black));
		setButtomLine(0);
		TextView tvAgrement = findViewById(R.id.tv_agrement);
		// The span runs from 0 to the full length, so the exclusive flags only matter if text is
		// later inserted at the ends, which this screen never does.
		SpannableString spanString = new SpannableString(getResources().getString(R.string.str));
		ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.logo_color));
		// 整段文字使用主题色
		spanString.setSpan(span, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvAgrement.setText(spanString);
	}

	@Override
	public void doBusiness(Context mContext) {
	}
}
