// Stand-in for de.hdodenhof.circleimageview.CircleImageView as the app used it (a modified copy with
// editable(boolean), which the served library lacks): an ImageView drawn as a circle that shows an
// "edit" badge while editable.
package de.hdodenhof.circleimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

	private static final int BADGE_COLOR = 0xFF1E88E5;

	private final Path circle = new Path();
	private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean editable;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		badgePaint.setColor(BADGE_COLOR);
	}

	/** Shows or hides the badge that tells the picture can be changed. */
	public void editable(boolean editable) {
		this.editable = editable;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		circle.reset();
		circle.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restore();
		if (editable)
			canvas.drawCircle(cx + r * 0.7f, cy + r * 0.7f, r / 4, badgePaint);
	}
}
