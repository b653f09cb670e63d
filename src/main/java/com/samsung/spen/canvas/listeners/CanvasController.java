/*
 * Declares canvas operations beyond the basic view. They cover resetting and reading the current
 * pen, text and object settings as hover info objects. They also install listeners for settings,
 * history, text, pen, touch and hover, and build or adopt a setting view with its mode visibility,
 * size options and text box size. createSettingView builds a view from two maps, while
 * attachSettingView takes a given group. Touch and hover listeners are typed as plain Object, so
 * an implementation has to cast them to the platform listener types.
 */
package com.samsung.spen.canvas.listeners;

import android.content.Context;
import android.view.ViewGroup;

import com.samsung.sdraw.SettingViewShowListener;

import java.util.HashMap;

import unnamed.ColorListener;
import unnamed.HistoryListener;
import unnamed.HoverBitmapInfo;
import unnamed.HoverPenInfo;
import unnamed.HoverTextInfo;
import unnamed.OnModeListener;

public abstract interface CanvasController
{
  public abstract void reset2();

  public abstract HoverPenInfo getPenSettings();

  public abstract HoverBitmapInfo getTextSettings();

  public abstract HoverTextInfo getObjectSettings();

  public abstract void setSettingListener(SettingViewShowListener paramSettingViewShowListener);

  public abstract void setHistoryListener(HistoryListener paramHistoryListener);

  public abstract void setTextListener(ColorListener paramColorListener);

  public abstract void setPenListener(OnModeListener paramOnModeListener);

  public abstract void setTouchListener(Object paramObject);

  public abstract void setHoverListeners(Object paramObject1, Object paramObject2);

  public abstract boolean setModeEnabled(int paramInt, boolean paramBoolean);

  public abstract boolean createSettingView(Context paramContext, HashMap paramHashMap1, HashMap paramHashMap2);

  public abstract boolean attachSettingView(ViewGroup paramViewGroup);

  public abstract ViewGroup getSettingView();

  public abstract void clearHoverListener(Object paramObject);

  public abstract boolean setSizeOption(int paramInt1, int paramInt2);

  public abstract void setTextBoxSize(int paramInt1, int paramInt2);
}
