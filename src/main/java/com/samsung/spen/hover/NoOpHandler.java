/*
 * CanvasController that does nothing: each boolean query returns false, each getter returns null,
 * each setter ignores its argument, and the controller passed to the constructor is not kept.
 * DefaultPenHoverController starts with it so its handler calls work before setHandler is called.
 * With it in place, initialize builds no setting view, and the manager's notifyHoverChanged
 * installs or clears listeners to no effect.
 */
package com.samsung.spen.hover;

import android.content.Context;
import android.view.ViewGroup;

import com.samsung.sdraw.SettingViewShowListener;
import com.samsung.spen.canvas.listeners.CanvasController;

import java.util.HashMap;

import unnamed.ColorListener;
import unnamed.HistoryListener;
import unnamed.HoverBitmapInfo;
import unnamed.HoverPenInfo;
import unnamed.HoverTextInfo;
import unnamed.OnModeListener;

final class NoOpHandler implements CanvasController {
	NoOpHandler(DefaultPenHoverController controller) {
	}

	@Override
	public final boolean attachSettingView(ViewGroup settingView) {
		return false;
	}

	@Override
	public final boolean createSettingView(Context context,
			HashMap attributes,
			HashMap globalValues) {
		// Returning false makes initialize skip getSettingView, so hoverView stays null when none
		// was supplied.
		return false;
	}

	@Override
	public final ViewGroup getSettingView() {
		return null;
	}

	@Override
	public final boolean setModeEnabled(int mode, boolean enabled) {
		return false;
	}

	@Override
	public final boolean setSizeOption(int mode, int option) {
		return false;
	}

	@Override
	public final HoverPenInfo getPenSettings() {
		// Null info makes HoverPointerView produce no pen icon.
		return null;
	}

	@Override
	public final HoverBitmapInfo getTextSettings() {
		return null;
	}

	@Override
	public final HoverTextInfo getObjectSettings() {
		return null;
	}

	@Override
	public final void clearHoverListener(Object listener) {
	}

	@Override
	public final void setHoverListeners(Object activeListener,
			Object passiveListener) {
	}

	@Override
	public final void reset2() {
	}

	@Override
	public final void setTextBoxSize(int width, int height) {
	}

	@Override
	public final void setSettingListener(SettingViewShowListener settingListener) {
	}

	@Override
	public final void setTextListener(ColorListener textListener) {
	}

	@Override
	public final void setPenListener(OnModeListener penListener) {
	}

	@Override
	public final void setHistoryListener(HistoryListener historyListener) {
	}

	@Override
	public final void setTouchListener(Object touchListener) {
	}
}
