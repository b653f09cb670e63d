/*
 * Flips between CalendarView pages and, on every measure pass, flags the page on display for
 * redraw before normal measuring; a current child that isn't a CalendarView makes the cast throw.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class PCalViewFlipper extends ViewFlipper {

	public PCalViewFlipper(final Context context) {
		super(context);
	}

	public PCalViewFlipper(final Context context, final AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// mark the current calendar view for redraw before measuring
		((CalendarView) getCurrentView()).needsRedraw = true;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
