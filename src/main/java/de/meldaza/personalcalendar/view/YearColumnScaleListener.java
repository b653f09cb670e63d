/*
 * Zooms the year column view with a pinch. onScaleBegin hides events and records the starting
 * spans. Each onScale adds the span change since then to the committed scaleX and scaleY and
 * passes the result to setZoom. onScaleEnd commits the new scale, never below 1, then resizes and
 * relays out the view. Before API 11 only the overall span is read, so only the vertical scale
 * changes.
 */
package de.meldaza.personalcalendar.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class YearColumnScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	private YearColumnView yearColumnView;

	private float startSpanX;
	private float startSpanY;
	/**
	 * Horizontal span changes are measured against this fixed width, while vertical ones use the
	 * screen height.
	 */
	private int baseWidth = 2400;
	private int displayHeight;
	private float scaleX = 1f;
	private float scaleY = 1f;

	public YearColumnScaleListener(final YearColumnView yearColumnView) {
		super();
		this.yearColumnView = yearColumnView;
		displayHeight = this.yearColumnView.getResources().getDisplayMetrics().heightPixels;
	}

	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.SimpleOnScaleGestureListener#onScale(android.view.ScaleGestureDetector) */
	@SuppressLint("NewApi")
	@Override
	public final boolean onScale(final ScaleGestureDetector detector) {
		float factoryX = 0f;
		float factoryY = 0.0f;
		if (Build.VERSION.SDK_INT >= 11) {
			// baseWidth / 4 is integer 600: a span growing from 300 to 900 px adds 1, so a
			// committed scaleX of 1 previews at 2.
			factoryX = (Math.abs(detector.getCurrentSpanX()) - startSpanX) / (baseWidth / 4);
			factoryY = (Math.abs(detector.getCurrentSpanY()) - startSpanY) / (displayHeight / 4);
		}
		else {
			factoryY = (Math.abs(detector.getCurrentSpan()) - startSpanY) / (displayHeight / 4);
		}
		final float scaleXtemp = scaleX + factoryX;
		final float scaleYtemp = scaleY + factoryY;

		final YearColumnView child = (YearColumnView) yearColumnView.findViewWithTag("CalendarView");

		// The preview scale is not clamped here; only the committed value in onScaleEnd is held at
		// 1 or more.
		return child.setZoom(scaleXtemp, scaleYtemp);
	}

	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.SimpleOnScaleGestureListener#onScaleBegin(android.view.ScaleGestureDetector) */
	@SuppressLint("NewApi")
	@Override
	public final boolean onScaleBegin(final ScaleGestureDetector detector) {
		yearColumnView.eventsHidden = true;
		if (Build.VERSION.SDK_INT < 11) {
			startSpanY = Math.abs(detector.getCurrentSpan());
		}
		else {
			startSpanX = Math.abs(detector.getCurrentSpanX());
			startSpanY = Math.abs(detector.getCurrentSpanY());
		}
		yearColumnView.expandCells = false;
		// The superclass returns true, so the gesture goes on.
		return super.onScaleBegin(detector);
	}

	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.SimpleOnScaleGestureListener#onScaleEnd(android.view.ScaleGestureDetector) */
	@SuppressLint("NewApi")
	@Override
	public final void onScaleEnd(final ScaleGestureDetector detector) {
		yearColumnView.eventsHidden = false;
		if (Build.VERSION.SDK_INT < 11) {
			final float factoryY = (Math.abs(detector.getCurrentSpan()) - startSpanY) / (displayHeight / 4);
			// Example: a scaleY of 1 plus a factor of -0.5 gives 0.5, which is raised to 1.
			scaleY = Math.max(factoryY + scaleY, 1f);
		}
		else {
			final float factoryX = (Math.abs(detector.getCurrentSpanX()) - startSpanX) / (baseWidth / 4);
			final float factoryY = (Math.abs(detector.getCurrentSpanY()) - startSpanY) / (displayHeight / 4);

			scaleX = Math.max(factoryX + scaleX, 1f);
			scaleY = Math.max(factoryY + scaleY, 1f);

			final ScrollView scrollView = (ScrollView) yearColumnView.getParent().getParent();
			// The enclosing ScrollView takes the view's content width and keeps its current
			// height.
			LinearLayout.LayoutParams scrollViewLayoutParams = new LinearLayout.LayoutParams(
					yearColumnView.contentWidth, scrollView.getHeight());
			scrollView.setLayoutParams(scrollViewLayoutParams);

		}
		if (yearColumnView.selectionView != null) {
			yearColumnView.selectionView.setVisibility(View.INVISIBLE);
		}
		yearColumnView.needsRedraw = true;

		// remeasure: requestLayout measures the view to the new content size
		yearColumnView.contentHeight = (int) (yearColumnView.rowHeight * 31f);
		yearColumnView.requestLayout();

		yearColumnView.invalidate();

		super.onScaleEnd(detector);
	}

}
