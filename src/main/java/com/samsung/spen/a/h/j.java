/*
 * Passes each OnModeListener text-style callback on to controller.b_2, then calls
 * refreshBitmapIcon(false) on controller.j. Both targets are read from the shared f instance on
 * every call, and each null target is skipped on its own.
 */
package com.samsung.spen.a.h;

import unnamed.OnModeListener;

final class j implements OnModeListener {
    private f controller;

    j(f controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onFontSizeChanged(int value) {
        if (this.controller.b_2 != null) {
            this.controller.b_2.onFontSizeChanged(value);
        }

        if (this.controller.j != null) {
            this.controller.j.refreshBitmapIcon(false);
        }
    }

    @Override
    public final void onFontChanged(String font) {
        if (this.controller.b_2 != null) {
            this.controller.b_2.onFontChanged(font);
        }

        if (this.controller.j != null) {
            this.controller.j.refreshBitmapIcon(false);
        }
    }

    @Override
    public final void onAlignmentChanged(int value) {
        if (this.controller.b_2 != null) {
            this.controller.b_2.onAlignmentChanged(value);
        }

        if (this.controller.j != null) {
            this.controller.j.refreshBitmapIcon(false);
        }
    }

    @Override
    public final void onColorChanged(int value) {
        if (this.controller.b_2 != null) {
            this.controller.b_2.onColorChanged(value);
        }

        if (this.controller.j != null) {
            this.controller.j.refreshBitmapIcon(false);
        }
    }

    /**
     * Opacity changes reach controller.b_2 only; unlike the other callbacks, this one never calls
     * refreshBitmapIcon.
     */
    @Override
    public final void onOpacityChanged(int value) {
        if (this.controller.b_2 != null) {
            this.controller.b_2.onOpacityChanged(value);
        }
    }
}
