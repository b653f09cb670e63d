/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

public interface ModeChangedListener {
    void onModeChanged(int mode);
}
