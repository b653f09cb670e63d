/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

/** A long-pressed object: moved by (dx, dy) while held, or picked up. */
public interface LongPressListener {
    void a(float dx, float dy);

    void a();
}
