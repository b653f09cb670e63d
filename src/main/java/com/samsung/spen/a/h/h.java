/*
 * Implements StatusProvider with fixed answers: isActive and isReady always false, getMode always
 * 0; the f argument is ignored.
 */
package com.samsung.spen.a.h;

import unnamed.StatusProvider;

final class h implements StatusProvider {

    h(f controller) {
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
