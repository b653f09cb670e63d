/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** An image placed at (x, y), drawn into rect when one is set; a fill image keeps its file path. */
public class ImageData extends CanvasObject {
    public Bitmap image;
    public float x;
    public float y;
    public RectF rect;
    public String fillImagePath;

    @Override
    RectF bounds() {
        return rect != null ? rect : new RectF(x, y, x + image.getWidth(), y + image.getHeight());
    }

    @Override
    int color() {
        return image.getPixel(0, 0);
    }


    @Override
    void offset(float dx, float dy) {
        x += dx;
        y += dy;
        if (rect != null)
            rect.offset(dx, dy);
    }

    @Override
    void draw(Canvas canvas, Paint paint) {
        canvas.drawBitmap(image, null, bounds(), paint);
    }
}
