/*
 * Feeds gestures from a GestureDetector back into the agenda view. A long press clears the view's
 * tap count. Double taps and flings are left unhandled, so the detector reports them as not
 * consumed.
 */
package de.meldaza.personalcalendar.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class AgendaGestureListener extends GestureDetector.SimpleOnGestureListener {

	private AgendaView agendaView;

	private AgendaGestureListener(final AgendaView agendaView) {
		super();
		this.agendaView = agendaView;
	}

	AgendaGestureListener(final AgendaView agendaView, final byte b) {
		this(agendaView);
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.SimpleOnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public final void onLongPress(final MotionEvent e) {
		// The view's tap count is cleared before the default handling runs, so a long press leaves
		// no taps counted on the view.
		agendaView.resetTapCount();
		super.onLongPress(e);
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.SimpleOnGestureListener#onDoubleTap(android.view.MotionEvent)
	 */
	@Override
	public final boolean onDoubleTap(final MotionEvent e) {
		return super.onDoubleTap(e);
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float,
	 * float) */
	@Override
	public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
			final float velocityY) {
		// Returning false reports the fling as not handled.
		return false;
	}

}
