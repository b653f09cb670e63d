/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** A filled shape: 0 rectangle, 1 oval. */
public class ShapeData extends CanvasObject {
    public RectF bounds = new RectF();
    public int color;
    public int shapeType;

    @Override
    RectF bounds() {
        return bounds;
    }

    @Override
    int color() {
        return color;
    }

    void setFill(int argb) {
        color = argb;
    }

    @Override
    void offset(float dx, float dy) {
        bounds.offset(dx, dy);
    }

    @Override
    void draw(Canvas canvas, Paint paint) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        if (shapeType == 1)
            canvas.drawOval(bounds, paint);
        else
            canvas.drawRect(bounds, paint);
    }
}
