/*
 * Progress bar for XML layouts, created through the two-argument inflation constructor.
 */
package com.solvodex.security.widget.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 水平下载进度条(0..100)
 */
public class MyProgressBar extends ProgressBar {

    public MyProgressBar(Context context, AttributeSet attrs) {
        // Using progressBarStyleHorizontal as the default style gives the horizontal look with no
        // style set in XML.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }
}
