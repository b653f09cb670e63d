/*
 * Implements StatusProvider with fixed answers: isActive and isReady always false, getMode always
 * 0; the controller argument is ignored.
 */
package com.samsung.spen.a.h;

import com.samsung.spen.hover.DefaultPenHoverController;

import unnamed.StatusProvider;

public final class h implements StatusProvider {

    public h(DefaultPenHoverController controller) {
        super();
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final int getMode() {
        return 0;
    }
}
