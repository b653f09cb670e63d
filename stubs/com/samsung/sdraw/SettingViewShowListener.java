/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

/** A panel of the setting view shown or hidden: a text, b pen, c eraser, d fill. */
public interface SettingViewShowListener {
    void a(boolean show);

    void b(boolean show);

    void c(boolean show);

    void d(boolean show);
}
