/*
 * Animates a view's layout height every frame and requests layout each time. expand measures the
 * view's natural height, then grows the height from 1 pixel to that value. collapse shrinks the
 * height from the measured height to 0, then hides the view. Both restore the saved layout height
 * at the end.
 */
package com.torvario.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view open (from height 0 to its own height) or shut (to height 0, then GONE).
 */
public class MyAnim {

	public static void expand(final View v, int duration) {
		// The saved value is often a mode such as WRAP_CONTENT; restoring it at the end lets the
		// view resize later with its content.
		final int layoutHeight = v.getLayoutParams().height;
		int parentWidth = ((View) v.getParent()).getWidth();
		// Measured at the parent's exact width with no height limit, which gives the height the
		// content needs.
		v.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Example: with a target of 200 at time 0.25, the height is 50. It never falls
				// below 1, and on the last frame the saved height returns.
				v.getLayoutParams().height = interpolatedTime == 1 ? layoutHeight
						: Math.max(1, (int) (targetHeight * interpolatedTime));
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(duration);
		v.startAnimation(a);
	}

	public static void collapse(final View v, int duration) {
		final int layoutHeight = v.getLayoutParams().height;
		// Relies on the view having been laid out already, since the measured height is the start
		// value.
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
					v.getLayoutParams().height = layoutHeight;
				} else {
					// Example: with an initial height of 200 at time 0.75, the height is 200 - 150
					// = 50.
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
				}
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(duration);
		v.startAnimation(a);
	}
}
