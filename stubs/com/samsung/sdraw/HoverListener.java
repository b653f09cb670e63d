/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

import android.graphics.drawable.Drawable;

/** Pen hover and touch callbacks, and the pointers to show for each tool. i, g, h: pen down, move, up. */
public interface HoverListener {
    boolean onHover();

    Drawable getPickerPointer();

    Drawable getPenPointer();

    Drawable getDefaultPointer();

    Drawable getBitmapPointer();

    Drawable getTextPointer();

    boolean i();

    boolean g();

    boolean h();
}
