/*
 * Pen listener whose alpha, color, name, size and style callbacks all do nothing. SpenCanvasView
 * uses it as the default penSettingsListener, and the view argument is ignored.
 */
package com.samsung.spen.canvas.listeners;

import unnamed.OnModeListener;

final class EmptySettingListener
  implements OnModeListener
{
  EmptySettingListener(SpenCanvasView paramSpenCanvasView)
  {
  }

  @Override
  public final void onPenAlphaChanged(int paramInt)
  {
  }

  @Override
  public final void onPenColorChanged(int paramInt)
  {
  }

  @Override
  public final void onPenNameChanged(String paramString)
  {
  }

  @Override
  public final void onPenSizeChanged(int paramInt)
  {
  }

  @Override
  public final void onPenStyleChanged(int paramInt)
  {
  }
}
