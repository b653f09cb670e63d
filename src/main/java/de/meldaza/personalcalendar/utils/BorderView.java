/*
 * Draws a one-pixel dark gray outline just inside its bounds, over any background set on the view.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

final class BorderView extends View {
  private static Paint borderPaint;
  
  public BorderView (Context c) {
    super(c);
    // intialize
    borderPaint = new Paint();
    borderPaint.setColor(Color.DKGRAY);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(0f);
  }
  
  @Override
  protected final void onDraw(Canvas canvas) {
     // Subtracting 1 keeps the right and bottom strokes inside the view; a zero stroke width draws
     // hairlines.
     canvas.drawRect(0, 0, this.getWidth()-1, this.getHeight()-1, borderPaint);
     super.onDraw(canvas);
  }
  
}
