/*
 * Passes each ColorListener tool-selection callback on to controller.a, then calls
 * refreshIcon(false) on controller.j. Both targets are read from the shared f instance on every
 * call, so a value set or cleared later takes effect at once. A null target is skipped, and the
 * other step still runs. Only the controller reference is stored.
 */
package com.samsung.spen.a.h;

import unnamed.ColorListener;

final class i implements ColorListener {
    private f controller;

    i(f controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onPenSelected(int value) {
        if (this.controller.a != null) {
            this.controller.a.onPenSelected(value);
        }

        if (this.controller.j != null) {
            this.controller.j.refreshIcon(false);
        }
    }

    @Override
    public final void onEraserSelected(int value) {
        if (this.controller.a != null) {
            this.controller.a.onEraserSelected(value);
        }

        if (this.controller.j != null) {
            this.controller.j.refreshIcon(false);
        }
    }

    @Override
    public final void onHighlighterSelected(int value) {
        if (this.controller.a != null) {
            this.controller.a.onHighlighterSelected(value);
        }

        if (this.controller.j != null) {
            this.controller.j.refreshIcon(false);
        }
    }

    @Override
    public final void onShapeSelected(int value) {
        if (this.controller.a != null) {
            this.controller.a.onShapeSelected(value);
        }

        if (this.controller.j != null) {
            this.controller.j.refreshIcon(false);
        }
    }

    @Override
    public final void onTextSelected(int value) {
        if (this.controller.a != null) {
            this.controller.a.onTextSelected(value);
        }

        if (this.controller.j != null) {
            this.controller.j.refreshIcon(false);
        }
    }

    /**
     * Toggling is passed only to controller.a; unlike the selection callbacks, it does not call
     * refreshIcon on controller.j.
     */
    @Override
    public final void onToggled(boolean enabled) {
        if (this.controller.a != null) {
            this.controller.a.onToggled(enabled);
        }
    }
}
