/*
 * Implements PenHoverController by wiring a PenHoverManager to a CanvasController and a
 * StatusProvider. The constructor starts with a NoOpHandler, so until setHandler supplies another
 * handler every handler call answers false or null, or does nothing. initialize stores the views
 * and maps, re-attaches the manager, puts the hover view into the container and hands it to the
 * handler. The listener setters keep the listener in a public field and give the handler a wrapper
 * only for a non-null listener, null otherwise. The remaining setters forward to the manager.
 */
package com.samsung.spen.hover;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.sdraw.HoverListener;
import com.samsung.sdraw.SettingViewShowListener;
import com.samsung.spen.a.h.h;
import com.samsung.spen.a.h.i;
import com.samsung.spen.a.h.j;
import com.samsung.spen.a.h.k;
import com.samsung.spen.a.h.l;
import com.samsung.spen.canvas.listeners.CanvasController;

import java.util.HashMap;

import unnamed.ColorListener;
import unnamed.HistoryListener;
import unnamed.HoverBitmapInfo;
import unnamed.HoverPenInfo;
import unnamed.HoverTextInfo;
import unnamed.OnModeListener;
import unnamed.StatusProvider;

public final class DefaultPenHoverController implements PenHoverController {
	private Context context = null;
	private ViewGroup container = null;
	/**
	 * Passed to the handler only when it has to build the setting view; initialize replaces it
	 * with the caller's map.
	 */
	private HashMap attributes = new HashMap<String, Object>();
	/**
	 * initialize reads the resource path key from this map for HoverPointerView.
	 */
	private HashMap resources = new HashMap<String, Object>();
	/**
	 * Fixed at construction; initialize turns it into size option 0 (true) or 1 (false) for mode
	 * 2.
	 */
	private boolean hoverEnabled = true;
	// Pen Option
	public HoverListener penSettings = null;
	/**
	 * Re-attached whenever the handler or state source changes, so the manager always holds the
	 * current pair.
	 */
	public PenHoverManager hoverManager = null;
	private ViewGroup hoverView = null;
	public ColorListener eventListener = null;
	public OnModeListener modeListener = null;
	public HistoryListener pointerListener = null;
	/**
	 * Starts as a NoOpHandler that answers false or null to everything.
	 */
	private CanvasController handler = null;
	private StatusProvider stateSource = null;

	public DefaultPenHoverController(Context context, boolean hoverEnabled) {
		this.context = context;
		this.handler = new NoOpHandler(this);
		this.stateSource = new h(this);
		this.hoverEnabled = hoverEnabled;
		this.hoverManager = new PenHoverManager(this.context);
	}
	
	/**
	 * @return always true
	 */
	@Override
	public final boolean initialize(ViewGroup container, ViewGroup hoverView,
			HashMap attributes,
			HashMap globalValues) {
		this.attributes = attributes;
		this.resources = globalValues;
		this.container = container;
		this.hoverView = hoverView;
		// dependency injection for pen hover state manager
		if (this.hoverManager != null) {
			// Attaches the handler and state source current at this moment; later setHandler or
			// setStateSource calls attach again.
			this.hoverManager.attach(this, this.stateSource, this.handler);
		}
		if (this.resources != null) {
			// The setter is static, so every HoverPointerView shares this path; a missing key
			// stores null and icon loading then uses only the class-loader assets.
			HoverPointerView.setResourcePath((String) this.resources
					.get("R.string.sdk_resource_path"));
		}
		if (this.container != null) {
			if (this.hoverView == null) {
				// Without a supplied hover view the handler is asked to build one; the NoOpHandler
				// returns false, leaving hoverView null.
				if (this.handler.createSettingView(this.context,
						this.attributes, this.resources)) {
					this.hoverView = this.handler.getSettingView();
				}
			} else {
				this.handler.attachSettingView(this.hoverView);
			}
			// set icon range based on pen hover state
			if (this.hoverEnabled) {
				this.setIconRange(2, 0);
			} else {
				this.setIconRange(2, 1);
			}

			ViewGroup parent = container;
			ViewGroup child = this.hoverView;
			// add the hover view only if the container does not hold it yet
			int count = parent.getChildCount();
			boolean flag = false;
			for (int i = 0; i < count; i++) {
				View temp = parent.getChildAt(i);
				if (temp != null && temp.equals(child)) {
					flag = true;
					break;
				}
			}
			if (!flag && child != null) {
				this.container.addView(this.hoverView);
			}
		}
		// Runs even without a container, so a supplied hover view still reaches the handler.
		if (this.hoverView != null) {
			this.handler.attachSettingView(this.hoverView);
		}
		return true;
	}

	@Override
	public final boolean checkIcon(int position, boolean isFirstMEssage) {
		boolean valid = false;
		// isValidMode(2) is true, so the result is always what the handler reports for disabling
		// mode 2.
		if (isValidMode(2) == false) {
			return valid;
		} else {
			valid = this.handler.setModeEnabled(2, false);
		}
		return valid;
	}

	/**
	 * Returns the handler's result for applying size option regionNumber to mode 2; the
	 * NoOpHandler gives false.
	 */
	private boolean setIconRange(int currentSize, int regionNumber) {
		boolean valid = false;
		if (isValidMode(2) == false) {
			return valid;
		} else {
			valid = this.handler.setSizeOption(2, regionNumber);
		}
		return valid;
	}

	@Override
	public final HoverPenInfo getPenInfo() {
		// The info comes straight from the handler; the NoOpHandler gives null, and
		// HoverPointerView turns a null info into no icon.
		return this.handler.getPenSettings();
	}

	@Override
	public final HoverBitmapInfo getBitmapInfo() {
		// The bitmap info is taken from the handler's getTextSettings.
		return this.handler.getTextSettings();
	}

	@Override
	public final HoverTextInfo getTextInfo() {
		// The text info is taken from the handler's getObjectSettings.
		return this.handler.getObjectSettings();
	}

	@Override
	public final void refresh(boolean updatePosition) {
		// Passes false, so the manager only recomputes its selected drawable; it is applied on the
		// next hover enter or button release.
		if (this.hoverManager != null) {
			this.hoverManager.refreshIcon(false);
		}
	}

	@Override
	public final void refreshWithSize(boolean updatePosition, int penSize) {
		if (this.hoverManager != null) {
			// Same deferral as refresh, with the pen size forwarded to the sized icon.
			this.hoverManager.refreshSizedIcon(false, penSize);
		}
	}

	@Override
	public final void release() {
		this.handler.reset2();
	}

	@Override
	public final void setSize(int maxTextSizeLimit, int stylusIndex) {
		this.handler.setTextBoxSize(maxTextSizeLimit, stylusIndex);
	}

	@Override
	public final void setCanvasListener(SettingViewShowListener settingListener) {
		this.handler.setSettingListener(settingListener);
	}

	@Override
	public final void setEventListener(ColorListener eventListener2) {
			this.eventListener = eventListener2;
			if (this.eventListener != null) {
				// A wrapper is registered only for a non-null listener; passing null clears the
				// handler's text listener.
				this.handler.setTextListener(new i(this));
			} else {
				this.handler.setTextListener(null);
			}
	}

	@Override
	public final void setModeListener(OnModeListener modeListener2) {
			this.modeListener = modeListener2;
			if (this.modeListener != null) {
				// The null branch also passes null, since the field was just set to the null
				// argument.
				this.handler.setPenListener(new j(this));
			} else {
				this.handler
						.setPenListener(this.modeListener);
			}
	}

	@Override
	public final void setPointerListener(HistoryListener historyListener2) {
			this.pointerListener = historyListener2;
			if (this.pointerListener != null) {
				// As with the mode listener, a null listener reaches the handler as null.
				this.handler.setHistoryListener(new k(this));
			} else {
				this.handler
						.setHistoryListener(this.pointerListener);
			}
	}

	@Override
	public final void setPenListener(HoverListener penSettings2) {
			// This field is separate from the manager's penSettings, which only setPenSettings and
			// setState change.
			this.penSettings = penSettings2;
			if (this.penSettings != null) {
				this.handler.setTouchListener(new l(this));
			} else {
				this.handler.setTouchListener(null);
			}
	}

	@Override
	public final void setPenSettings(HoverListener penSettings2) {
		if (this.hoverManager != null) {
			this.hoverManager.setPenSettings(penSettings2);
		}
	}

	@Override
	public final void setFallbackPen(HoverListener fallbackPen2) {
		if (this.hoverManager != null) {
			this.hoverManager.setFallbackPen(fallbackPen2);
		}
	}

	@Override
	public final void setMode(int mode) {
		if (this.hoverManager != null) {
			this.hoverManager.setMode(mode);
		}
	}

	@Override
	public final void setState(HoverListener penSettings2,
			int mode2, int iconId2,
			Drawable iconDrawable2, HoverListener fallbackPen2) {
		if (this.hoverManager != null) {
			this.hoverManager.setState(penSettings2, mode2,
					iconId2, iconDrawable2, fallbackPen2);
		}
	}

	@Override
	public final void setHandler(CanvasController handler2) {
			// Re-attaching lets notifyHoverChanged install or clear the hover listeners on the new
			// handler.
			this.handler = handler2;
			if (this.hoverManager != null) {
				this.hoverManager.attach(this, this.stateSource, this.handler);
			}
	}

	@Override
	public final void setStateSource(StatusProvider stateSource2) {
		this.stateSource = stateSource2;
		if (this.hoverManager != null)
			this.hoverManager.attach(this, this.stateSource, this.handler);
	}
	
	/**
	 * Accepts exactly modes 1 to 4; 0 and every other value are rejected.
	 */
	public static boolean isValidMode(int mode) {
		if (mode == 1
				|| mode == 2
				|| mode == 3
				|| mode == 4) {
			return true;
		} else {
			return false;
		}
	}
}
