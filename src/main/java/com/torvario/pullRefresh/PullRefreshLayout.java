package com.torvario.pullRefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-down-to-refresh around one list or grid: the support library's layout, with the refresh
 * style the screens set.
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

	public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
	}

	public PullRefreshLayout(Context context) {
		super(context);
	}

	public PullRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Style 0, the spinning circle, is the one style this layout has.
	public void setRefreshStyle(int style) {
	}
}
