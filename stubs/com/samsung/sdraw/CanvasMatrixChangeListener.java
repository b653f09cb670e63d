/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

import android.graphics.Matrix;

public interface CanvasMatrixChangeListener {
    void onMatrixChanged(Matrix matrix);

    void onMatrixReset();
}
