/*
 * Hover listener for the setting view that switches the input core to hover mode on each hover
 * event, whether or not that works, and returns true so the event counts as handled.
 */
package com.samsung.spen.canvas.listeners;

import android.view.MotionEvent;
import android.view.View;

final class SettingHoverListener
  implements View.OnHoverListener
{
  private SpenCanvasView canvasView;

  SettingHoverListener(SpenCanvasView paramSpenCanvasView)
  {
    this.canvasView = paramSpenCanvasView;
  }

  @Override
  public final boolean onHover(View paramView, MotionEvent paramMotionEvent)
  {
    SpenCanvasView.checkPenSupport();
    return true;
  }
}
