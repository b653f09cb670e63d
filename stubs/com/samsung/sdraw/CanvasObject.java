/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** An object on the canvas; its id is -1 until the owner of the canvas gives it one. */
public abstract class CanvasObject {
    private int objectId = -1;

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int id) {
        objectId = id;
    }

    abstract RectF bounds();

    abstract int color();

    abstract void offset(float dx, float dy);

    abstract void draw(Canvas canvas, Paint paint);
}
