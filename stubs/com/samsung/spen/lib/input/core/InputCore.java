/*
 * Stand-in for the Samsung S Pen SDK (spen input core): no registry serves it. The SDK reaches the
 * device's hover framework by reflection, hence the checked reflection exceptions; this stand-in keeps the mode.
 */
package com.samsung.spen.lib.input.core;

import java.lang.reflect.InvocationTargetException;

public final class InputCore {
    private static final InputCore INSTANCE = new InputCore();
    private int hoverMode;

    private InputCore() {
    }

    public static InputCore getInstance() {
        return INSTANCE;
    }

    /** Sets the pen hover mode (0 off, 1 on). */
    public void setHoverMode(int mode)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (mode < 0 || mode > 1)
            throw new IllegalArgumentException("hover mode " + mode);
        hoverMode = mode;
    }

    public int getHoverMode() {
        return hoverMode;
    }
}
