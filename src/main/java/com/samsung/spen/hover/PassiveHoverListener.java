/*
 * Tracks pen-button changes without re-applying the icon on release, and always returns true, so
 * the hover event counts as handled.
 */
package com.samsung.spen.hover;

import android.view.MotionEvent;
import android.view.View;

final class PassiveHoverListener implements View.OnHoverListener {
	private PenHoverManager manager;
	private int lastbuttonState = 0;

	PassiveHoverListener(PenHoverManager manager) {
		this.manager = manager;
		this.lastbuttonState = 0;
	}

	@Override
	public final boolean onHover(View v, MotionEvent event) {
		this.lastbuttonState = PenHoverManager.trackButtonState(this.manager,
				v, event, this.lastbuttonState, false);
		return true;
	}
}
