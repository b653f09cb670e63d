/*
 * Converts each MotionEvent to a StylusEvent and returns the result of controller.penSettings's i(), g() or
 * h() for down, move or up. Any other action, or a null controller.penSettings, returns false, so this
 * listener does not consume the event.
 */
package com.samsung.spen.a.h;

import com.samsung.spen.hover.DefaultPenHoverController;

import android.view.MotionEvent;
import android.view.View;

import unnamed.StylusEvent;

public final class l implements View.OnTouchListener {
    private DefaultPenHoverController controller;
    private boolean dragging;

    public l(DefaultPenHoverController controller) {
        super();
        this.controller = controller;
        this.dragging = false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        if (this.controller.penSettings != null) {
            StylusEvent stylusEvent = StylusEvent.from(event);
            // Down is tested first, so at most one of the three calls runs per event.
            if (stylusEvent.isDown()) {
                handled = this.controller.penSettings.i();
            } else if (stylusEvent.isMove()) {
                handled = this.controller.penSettings.g();
            } else if (stylusEvent.isUp()) {
                handled = this.controller.penSettings.h();
            }

            this.dragging = stylusEvent.isDragging();
        }

        return handled;
    }
}
