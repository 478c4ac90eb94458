/*
 * Swaps a host view's content for another layout and can put the original back; inflate builds the
 * layouts that showLayout then displays.
 */
package com.solvodex.security.widget.loadingview;

import android.content.Context;
import android.view.View;

public interface IBaseLoadViewHelper {

	/**
	 * 显示在一个具体的View
	 */
	public void showLayout(View view);
	
	/**
	 * 显示在一个具体的view
	 */
	public void showLayout(int resId);
	
	/**
	 * 获取当前具体的View
	 */
	public View getView();
	
	public Context getContext();
	
	/**
	 * 加载资源view
	 */
	public View inflate(int resId);
	
	/**
	 * 还原原来的View
	 */
	public void restoreView();
	
	/**
	 * 获取当前的LoadView
	 */
	public View getCurrentLayout();
	
	
}
