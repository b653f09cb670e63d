/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Arrays;

/** A pen stroke: colour (RGB) and alpha apart, pen type and mode, width, points and their pressures. */
public class StrokeData extends CanvasObject {
    public int alpha;
    public int color;
    public int penType;
    public int penMode;
    public float size;
    public PointF[] points = new PointF[0];
    public float[] pressures = new float[0];

    void add(float x, float y, float pressure) {
        points = Arrays.copyOf(points, points.length + 1);
        points[points.length - 1] = new PointF(x, y);
        pressures = Arrays.copyOf(pressures, pressures.length + 1);
        pressures[pressures.length - 1] = pressure;
    }

    @Override
    RectF bounds() {
        RectF r = new RectF(points[0].x, points[0].y, points[0].x, points[0].y);
        for (PointF p : points)
            r.union(p.x, p.y);
        r.inset(-size / 2, -size / 2);
        return r;
    }

    @Override
    int color() {
        return alpha << 24 | color;
    }

    void setFill(int argb) {
        alpha = argb >>> 24;
        color = argb & 0xFFFFFF;
    }

    @Override
    void offset(float dx, float dy) {
        for (PointF p : points)
            p.offset(dx, dy);
    }

    @Override
    void draw(Canvas canvas, Paint paint) {
        paint.setColor(color());
        paint.setStrokeWidth(size);
        paint.setStyle(points.length == 1 ? Paint.Style.FILL : Paint.Style.STROKE);
        if (points.length == 1) {
            canvas.drawCircle(points[0].x, points[0].y, size / 2, paint);
            return;
        }
        Path path = new Path();
        path.moveTo(points[0].x, points[0].y);
        for (PointF p : points)
            path.lineTo(p.x, p.y);
        canvas.drawPath(path, paint);
    }
}
