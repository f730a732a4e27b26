/*
 * Paints a drawable from the insetForeground attribute over the parts of this LinearLayout covered
 * by system window insets, on top of the children. fitSystemWindows stores a copy of the insets
 * and turns drawing on when a drawable exists, and draw fills the four edge bands from those
 * stored values. Nothing is painted until insets have been delivered at least once.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Custom LinearLayout that draws a scrim drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

	/**
	 * Has no methods; setOnInsetsCallback only keeps a reference to it.
	 */
	public interface OnInsetsCallback {
	}

	private Drawable scrimDrawable;

	private OnInsetsCallback insetsCallback;

	/**
	 * Single Rect reused for every band to avoid allocating during draw.
	 */
	private Rect scrimBounds;

	private Rect insetsRect;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scrimBounds = new Rect();

		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scrimBounds = new Rect();

		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Uses the ScrimInsetsFrameLayout styleable, so this layout reads the same insetForeground
		// attribute as the frame variant.
		final TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributes == null) return;

		scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

		attributes.recycle();
		// Drawing starts off and is enabled by fitSystemWindows once there are insets to cover.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final int w = getWidth();
		final int h = getHeight();
		// insetsRect is non-null once the insets have been set
		if (insetsRect != null && scrimDrawable != null) {
			final int sc = canvas.save();
			// Shifting by the scroll offset pins the bands to the visible edges while the content
			// scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// top
			scrimBounds.set(0, 0, w, insetsRect.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// bottom
			scrimBounds.set(0, h - insetsRect.bottom, w, h);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// left
			scrimBounds.set(0, insetsRect.top, insetsRect.left, h - insetsRect.bottom);
			// Left and right bands stop at the top and bottom bands to avoid painting corners
			// twice; for w = 1080 and a right inset of 42, the right band starts at x 1038.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// right
			scrimBounds.set(w - insetsRect.right, insetsRect.top, w, h - insetsRect.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// keep a copy of the insets from the parent
		insetsRect = new Rect(insets);
		// With no drawable, draw would paint nothing, so drawing stays disabled.
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		// Returning true consumes the insets, and with super not called, the layout gets no
		// padding for them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering the view as callback lets the drawable request redraws; unregistering on
		// detach drops that reference.
		if (scrimDrawable != null)
			scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null)
			scrimDrawable.setCallback(null);
	}

	public void setOnInsetsCallback(OnInsetsCallback callback) {
		insetsCallback = callback;
	}

}
