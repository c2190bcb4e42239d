/*
 * A progress bar that only spins: both constructors, the one for code and the one for layout
 * inflation, switch it to indeterminate, so it never shows a fraction.
 */
package com.torvario.customprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning circle shown while a list loads.
 */
public class CircleProgressBar extends ProgressBar {

	public CircleProgressBar(Context context) {
		super(context);
		setIndeterminate(true);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}
}
