package com.solvodex.security.widget.loadingview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a status layout in the place of one view in its parent; restoreView puts the view back.
 */
public class ReplaceViewHelper implements IBaseLoadViewHelper {

	private View view;
	private View currentView;
	private ViewGroup parentView;
	private ViewGroup.LayoutParams params;
	private int viewIndex;

	public ReplaceViewHelper(View view) {
		this.view = view;
		this.currentView = view;
	}

	/**
	 * The parent is looked up on first use, so the view may be attached after this helper is made.
	 */
	private boolean init() {
		if (parentView == null) {
			parentView = (ViewGroup) view.getParent();
			if (parentView == null) {
				return false;
			}
			params = view.getLayoutParams();
			viewIndex = parentView.indexOfChild(view);
		}
		return true;
	}

	@Override
	public void showLayout(View layout) {
		if (currentView == layout || !init()) {
			return;
		}
		parentView.removeViewAt(viewIndex);
		parentView.addView(layout, viewIndex, params);
		currentView = layout;
	}

	@Override
	public void showLayout(int resId) {
		showLayout(inflate(resId));
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public Context getContext() {
		return view.getContext();
	}

	@Override
	public View inflate(int resId) {
		return LayoutInflater.from(view.getContext()).inflate(resId, null);
	}

	@Override
	public void restoreView() {
		showLayout(view);
	}

	@Override
	public View getCurrentLayout() {
		return currentView;
	}
}
