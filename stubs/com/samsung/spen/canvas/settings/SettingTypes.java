/* Stand-in for the Samsung S Pen SDK (canvas settings types): no registry serves it; only what this project calls. */
package com.samsung.spen.canvas.settings;

/** The setting panels: 1 pen, 2 eraser, 3 text, 4 fill. */
public final class SettingTypes {
    public static final int PEN = 1;
    public static final int FILL = 4;

    private SettingTypes() {
    }

    public static boolean isValidType(int type) {
        return type >= PEN && type <= FILL;
    }
}
