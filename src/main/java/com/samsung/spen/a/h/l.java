/*
 * Converts each MotionEvent to a StylusEvent and returns the result of controller.i's i(), g() or
 * h() for down, move or up. Any other action, or a null controller.i, returns false, so this
 * listener does not consume the event.
 */
package com.samsung.spen.a.h;

import android.view.MotionEvent;
import android.view.View;

import unnamed.StylusEvent;

final class l implements View.OnTouchListener {
    private f controller;
    private boolean dragging;

    l(f controller) {
        super();
        this.controller = controller;
        this.dragging = false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        if (this.controller.i != null) {
            StylusEvent stylusEvent = StylusEvent.from(event);
            // Down is tested first, so at most one of the three calls runs per event.
            if (stylusEvent.isDown()) {
                handled = this.controller.i.i();
            } else if (stylusEvent.isMove()) {
                handled = this.controller.i.g();
            } else if (stylusEvent.isUp()) {
                handled = this.controller.i.h();
            }

            this.dragging = stylusEvent.isDragging();
        }

        return handled;
    }
}
