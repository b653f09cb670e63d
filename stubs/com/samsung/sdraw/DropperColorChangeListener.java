/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

/** The colour picked up by the dropper. */
public interface DropperColorChangeListener {
    void a(int color);
}
