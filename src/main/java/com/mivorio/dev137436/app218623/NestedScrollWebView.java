/*
 * Makes a WebView act as a nested-scrolling child for vertical drags. Touch moves become
 * pre-scroll and scroll dispatches sent through a NestedScrollingChildHelper, and every
 * NestedScrollingChild method here delegates to that helper. The touch handler keeps the last
 * touch Y and a running offset. As the parent shifts the view on screen, these keep the
 * coordinates handed to the WebView consistent.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	@SuppressWarnings("unused")
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Y of the previous touch, corrected for any parent shift, from which each move's delta is
	 * taken.
	 */
	private int					lastMotionY;
	/**
	 * Reused output arrays filled by the helper; only index 1, the vertical value, is read.
	 */
	private final int[]			scrollOffset	= new int[2];
	private final int[]			scrollConsumed	= new int[2];
	/**
	 * Total on-screen vertical shift caused by the parent during the current gesture, added to
	 * every incoming event's location.
	 */
	private int					nestedOffsetY;

	private NestedScrollingChildHelper	childHelper;

	public NestedScrollWebView (Context context) {
		super(context);
		init();
	}

	public NestedScrollWebView (Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NestedScrollWebView (Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init () {
		// The helper must exist before setNestedScrollingEnabled runs, because that override
		// delegates to it; every constructor calls init for this reason.
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling (
			float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling (float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll (
			int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll (
			int dxConsumed,
			int dyConsumed,
			int dxUnconsumed,
			int dyUnconsumed,
			int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(
				dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent () {
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled () {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		boolean result = false;

		final int actionMasked = MotionEventCompat.getActionMasked(event);

		if (actionMasked == MotionEvent.ACTION_DOWN) {
			// A new gesture starts with no accumulated parent shift.
			nestedOffsetY = 0;
		}

		// Read before offsetLocation, so delta math uses the raw coordinate while the forwarded
		// event carries the shifted one.
		int y = (int)event.getY();
		event.offsetLocation(0, nestedOffsetY);
		// Copy taken after the running offset is applied. ACTION_MOVE forwards this copy instead
		// of event.
		MotionEvent trackedEvent = MotionEvent.obtain(event);
		switch (actionMasked) {
			case MotionEvent.ACTION_DOWN:
				lastMotionY = y;
				startNestedScroll(SCROLL_AXIS_VERTICAL);
				result = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up: lastMotionY 500 and y 480 give deltaY 20.
				int deltaY = lastMotionY - y;

				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					// The parent took part of the delta, so only the rest remains: 20 minus a
					// consumed 15 leaves 5.
					deltaY -= scrollConsumed[1];
					trackedEvent.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				int oldY = getScrollY();
				lastMotionY = y - scrollOffset[1];
				// Clamped at zero, so a drag past the top becomes unconsumed: oldY 3 and deltaY
				// -10 give newScrollY 0, consumed -3 and dyUnconsumed -7, which go to the parent.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyUnconsumed = deltaY - (newScrollY - oldY);

				if (dispatchNestedScroll(
						0, newScrollY - oldY, 0, dyUnconsumed, scrollOffset)) {
					lastMotionY -= scrollOffset[1];
					trackedEvent.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				result = super.onTouchEvent(trackedEvent);

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// A second finger going down or up also ends the nested scroll.
				stopNestedScroll();
				result = super.onTouchEvent(event);
				break;
		}
		// The copy from obtain is recycled on every path, including unhandled actions.
		trackedEvent.recycle();

		return result;
	}

	@Override
	public void setNestedScrollingEnabled (boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll (int axes) {
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll () {
		childHelper.stopNestedScroll();
	}
}
