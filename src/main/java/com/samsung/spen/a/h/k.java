/*
 * Passes fill-colour changes on to controller.pointerListener, then calls refreshTextIcon(false) on controller.hoverManager,
 * and skips either target when it is null.
 */
package com.samsung.spen.a.h;

import com.samsung.spen.hover.DefaultPenHoverController;

import unnamed.HistoryListener;

public final class k implements HistoryListener {
    private DefaultPenHoverController controller;

    public k(DefaultPenHoverController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onValueChanged(int value) {
        if (this.controller.pointerListener != null) {
            this.controller.pointerListener.onValueChanged(value);
        }

        if (this.controller.hoverManager != null) {
            this.controller.hoverManager.refreshTextIcon(false);
        }
    }
}
