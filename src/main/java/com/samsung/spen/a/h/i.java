/*
 * Passes each ColorListener pen-setting callback on to controller.eventListener, then calls
 * refreshIcon(false) on controller.hoverManager. Both targets are read from the shared controller on every
 * call, so a value set or cleared later takes effect at once. A null target is skipped, and the
 * other step still runs. Only the controller reference is stored.
 */
package com.samsung.spen.a.h;

import com.samsung.spen.hover.DefaultPenHoverController;

import unnamed.ColorListener;

public final class i implements ColorListener {
    private DefaultPenHoverController controller;

    public i(DefaultPenHoverController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onColorChanged(int value) {
        if (this.controller.eventListener != null) {
            this.controller.eventListener.onColorChanged(value);
        }

        if (this.controller.hoverManager != null) {
            this.controller.hoverManager.refreshIcon(false);
        }
    }

    @Override
    public final void onStyleFlagsChanged(int value) {
        if (this.controller.eventListener != null) {
            this.controller.eventListener.onStyleFlagsChanged(value);
        }

        if (this.controller.hoverManager != null) {
            this.controller.hoverManager.refreshIcon(false);
        }
    }

    @Override
    public final void onAlphaChanged(int value) {
        if (this.controller.eventListener != null) {
            this.controller.eventListener.onAlphaChanged(value);
        }

        if (this.controller.hoverManager != null) {
            this.controller.hoverManager.refreshIcon(false);
        }
    }

    @Override
    public final void onTextStyleChanged(int value) {
        if (this.controller.eventListener != null) {
            this.controller.eventListener.onTextStyleChanged(value);
        }

        if (this.controller.hoverManager != null) {
            this.controller.hoverManager.refreshIcon(false);
        }
    }

    @Override
    public final void onFontSizeChanged(int value) {
        if (this.controller.eventListener != null) {
            this.controller.eventListener.onFontSizeChanged(value);
        }

        if (this.controller.hoverManager != null) {
            this.controller.hoverManager.refreshIcon(false);
        }
    }

    /**
     * Visibility changes are passed only to controller.eventListener; unlike the other callbacks, it does not call
     * refreshIcon on controller.hoverManager.
     */
    @Override
    public final void onVisibilityChanged(boolean enabled) {
        if (this.controller.eventListener != null) {
            this.controller.eventListener.onVisibilityChanged(enabled);
        }
    }
}
