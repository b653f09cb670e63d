package unnamed;

import android.graphics.Matrix;

/** The view matrix (pan and zoom) of the S Pen canvas changed or was reset. */
public interface CanvasMatrixListener
{
    void onMatrixChanged(Matrix matrix);

    void onMatrixReset();
}
