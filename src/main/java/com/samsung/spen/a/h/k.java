/*
 * Passes progress changes on to controller.c, then calls refreshTextIcon(false) on controller.j,
 * and skips either target when it is null.
 */
package com.samsung.spen.a.h;

import unnamed.HistoryListener;

final class k implements HistoryListener {
    private f controller;

    k(f controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onProgressChanged(int value) {
        if (this.controller.c != null) {
            this.controller.c.onProgressChanged(value);
        }

        if (this.controller.j != null) {
            this.controller.j.refreshTextIcon(false);
        }
    }
}
