/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

/** Settings of the fill tool: the fill colour. */
public class ObjectSettingInfo {
    private int color = 0xFF000000;

    public int getColor() {
        return color;
    }
}
