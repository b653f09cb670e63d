/*
 * Routes every hover event on the view through the manager: enter and exit events adjust the
 * pointer icon, pen-button changes are tracked, and the manager's pen settings, when present,
 * decide the return value, otherwise the view's own hover handling does.
 */
package com.samsung.spen.hover;

import android.view.MotionEvent;
import android.view.View;

final class ActiveHoverListener implements View.OnHoverListener {
	private PenHoverManager manager = null;
	private int lastbuttonState = 0;

	ActiveHoverListener(PenHoverManager manager) {
		this.manager = manager;
		this.lastbuttonState = 0;
	}

	@Override
	public final boolean onHover(View v, MotionEvent event) {
		PenHoverManager.handleHoverEvent(this.manager, event);
		this.lastbuttonState = PenHoverManager.trackButtonState(this.manager,
				v, event, this.lastbuttonState, true);
		boolean result;
		if (this.manager.penSettings != null) {
			result = this.manager.penSettings.onHover();
		} else {
			result = v.onHoverEvent(event);
		}
		return result;
	}
}
