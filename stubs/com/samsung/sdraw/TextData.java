/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;

/** A text box: text, size, colour, style flags (1 bold, 2 italic, 4 underline), font and alignment. */
public class TextData extends CanvasObject {
    public int textSize;
    public String text;
    public int color;
    public RectF rect;
    public Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    public int style;
    public String fontName;

    @Override
    RectF bounds() {
        return rect;
    }

    @Override
    int color() {
        return color;
    }


    @Override
    void offset(float dx, float dy) {
        rect.offset(dx, dy);
    }

    @Override
    void draw(Canvas canvas, Paint paint) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTypeface(TextSettingInfo.resolveFont(fontName, style));
        canvas.drawText(text, rect.left, rect.top + textSize, paint);
    }
}
