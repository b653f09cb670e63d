/*
 * Contract between the canvas and a hover pointer implementation: initialize binds the container
 * and setting view, setHandler and setStateSource supply the collaborators, and the remaining
 * setters pass listeners, mode and icon state through. DefaultPenHoverController implements it in
 * this package.
 */
package com.samsung.spen.hover;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.samsung.sdraw.HoverListener;
import com.samsung.sdraw.SettingViewShowListener;
import com.samsung.spen.canvas.listeners.CanvasController;

import java.util.HashMap;

import unnamed.ColorListener;
import unnamed.HistoryListener;
import unnamed.HoverBitmapInfo;
import unnamed.HoverPenInfo;
import unnamed.HoverTextInfo;
import unnamed.OnModeListener;
import unnamed.StatusProvider;

public abstract interface PenHoverController {

	/**
	 * The default implementation always returns true, even when no setting view could be created.
	 */
	public abstract boolean initialize(ViewGroup container,
			ViewGroup settingView, HashMap attributes,
			HashMap globalValues);

	public abstract void setHandler(CanvasController handler);

	public abstract boolean checkIcon(int tab, boolean show);

	public abstract HoverPenInfo getPenInfo();

	public abstract HoverBitmapInfo getBitmapInfo();

	public abstract HoverTextInfo getTextInfo();

	public abstract void refresh(boolean updatePosition);

	public abstract void refreshWithSize(boolean updatePosition, int penSize);

	public abstract void release();

	public abstract void setSize(int width, int height);

	public abstract void setCanvasListener(SettingViewShowListener settingListener);

	public abstract void setEventListener(ColorListener eventListener);

	public abstract void setPointerListener(HistoryListener settingListener);

	public abstract void setModeListener(OnModeListener modeListener);

	public abstract void setPenListener(HoverListener penListener);

	public abstract void setPenSettings(HoverListener penSettings);

	public abstract void setFallbackPen(HoverListener fallbackPen);

	public abstract void setStateSource(StatusProvider stateSource);

	/**
	 * In the default manager, mode 1 shows a caller-supplied icon, modes 2 and 3 show computed
	 * icons, and 0 shows none.
	 */
	public abstract void setMode(int mode);

	/**
	 * Replaces all hover state in one call; the default manager stores it without the support
	 * checks the single setters make and does not refresh the computed icon.
	 */
	public abstract void setState(HoverListener penSettings, int mode,
			int iconId, Drawable iconDrawable,
			HoverListener fallbackPen);
}
