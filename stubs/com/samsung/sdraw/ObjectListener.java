/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

/** Canvas objects added or selected, removed, changed, moved in z-order, cleared; a stroke about to be filled. */
public interface ObjectListener {
    void a(CanvasObject object, boolean created, boolean selected);

    void a(CanvasObject object, boolean created, boolean selected, boolean removed);

    void b(CanvasObject object, boolean created, boolean selected);

    void a(CanvasObject object, boolean toBack);

    void a(boolean cleared);

    boolean a(StrokeData stroke);
}
