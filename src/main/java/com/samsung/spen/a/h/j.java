/*
 * Passes each OnModeListener text-setting callback on to controller.modeListener, then calls
 * refreshBitmapIcon(false) on controller.hoverManager. Both targets are read from the shared controller on
 * every call, and each null target is skipped on its own.
 */
package com.samsung.spen.a.h;

import com.samsung.spen.hover.DefaultPenHoverController;

import unnamed.OnModeListener;

public final class j implements OnModeListener {
    private DefaultPenHoverController controller;

    public j(DefaultPenHoverController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onPenSizeChanged(int value) {
        if (this.controller.modeListener != null) {
            this.controller.modeListener.onPenSizeChanged(value);
        }

        if (this.controller.hoverManager != null) {
            this.controller.hoverManager.refreshBitmapIcon(false);
        }
    }

    @Override
    public final void onPenNameChanged(String font) {
        if (this.controller.modeListener != null) {
            this.controller.modeListener.onPenNameChanged(font);
        }

        if (this.controller.hoverManager != null) {
            this.controller.hoverManager.refreshBitmapIcon(false);
        }
    }

    @Override
    public final void onPenAlphaChanged(int value) {
        if (this.controller.modeListener != null) {
            this.controller.modeListener.onPenAlphaChanged(value);
        }

        if (this.controller.hoverManager != null) {
            this.controller.hoverManager.refreshBitmapIcon(false);
        }
    }

    @Override
    public final void onPenColorChanged(int value) {
        if (this.controller.modeListener != null) {
            this.controller.modeListener.onPenColorChanged(value);
        }

        if (this.controller.hoverManager != null) {
            this.controller.hoverManager.refreshBitmapIcon(false);
        }
    }

    /**
     * Style changes reach controller.modeListener only; unlike the other callbacks, this one never calls
     * refreshBitmapIcon.
     */
    @Override
    public final void onPenStyleChanged(int value) {
        if (this.controller.modeListener != null) {
            this.controller.modeListener.onPenStyleChanged(value);
        }
    }
}
