/*
 * Decides which pointer icon a hovering pen shows and pushes it to HoveringIconManager. In mode 1
 * the caller's iconDrawable or iconId is used; in modes 2 and 3 the refresh methods compute a
 * drawable from the StatusProvider's state and the controller's pen, bitmap or text info, and a
 * fallback pen's pointer replaces the generated one. Setters store state and call
 * notifyHoverChanged, which installs a new Active and Passive listener pair through the
 * CanvasController or clears them. Refresh methods with a false flag only compute
 * selectedDrawable; updateIcon applies it, on hover enter, on button release, or when the flag is
 * true. The controller, state source and handler start null and work is skipped until attach
 * supplies them.
 */
package com.samsung.spen.hover;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.sdraw.HoverListener;
import com.samsung.spen.canvas.listeners.CanvasController;

import java.lang.reflect.InvocationTargetException;

import unnamed.HoverBitmapInfo;
import unnamed.HoverPenInfo;
import unnamed.HoverTextInfo;
import unnamed.ResourceIds;
import unnamed.StatusProvider;

public final class PenHoverManager {
	// Attributes
	private Context context = null;
	private PenHoverController hoverController = null;
	private StatusProvider stateSource = null;
	private CanvasController handler = null;

	// Pen Option
	HoverListener penSettings = null;
	private HoverListener fallbackPen = null;
	private HoverPointerView pointerView = null;

	/**
	 * Id returned by the last drawable registration; hover exit re-applies it as the custom icon.
	 * It is -1 until a registration and after a failed one.
	 */
	int currentIconId = -1;
	/**
	 * Caller-supplied icon id for mode 1; -1 means none. setFallbackPen resets it.
	 */
	int iconId = -1;
	/**
	 * Fallback icon id for modes 2 and 3 when no drawable was computed; set to 5 while the state
	 * source is active.
	 */
	private int selectedIconId = -1;
	/**
	 * Caller-supplied drawable for mode 1; it takes precedence over iconId.
	 */
	Drawable iconDrawable = null;
	/**
	 * Computed for modes 2 and 3 by the refresh methods; null when no info or asset was available.
	 */
	Drawable selectedDrawable = null;
	/**
	 * Mode 3 passes true as the refresh flag to HoverPointerView, mode 2 passes false.
	 */
	int mode = 0;

	public PenHoverManager(Context context) {
		this.context = context;
		// The view is used only to render icons and is not added to any layout here.
		this.pointerView = new HoverPointerView(this.context);
	}

	public final void attach(PenHoverController hoverController,
			StatusProvider stateSource, CanvasController handler) {
		this.hoverController = hoverController;
		this.stateSource = stateSource;
		this.handler = handler;
	}

	/**
	 * Checks in order: active state, ready state, then the StatusProvider's mode (10 or 11 pen, 12
	 * bitmap, 14 text, anything else a default circle). Each branch acts only in modes 2 and 3,
	 * and nothing happens without a state source.
	 */
	public final void refreshIcon(boolean refresh) {
		boolean isMode3 = true;
		if (this.stateSource != null) {
			if (this.stateSource.isActive()) {
				if ((this.mode == 2) || (this.mode == 3)) {
					// Clearing the drawable makes updateIcon apply icon id 5 instead.
					this.selectedDrawable = null;
					this.selectedIconId = 5;
					if (refresh) {
						this.updateIcon();
					}
				}
			} else if (this.stateSource.isReady()) {
				if ((this.mode == 2) || (this.mode == 3)) {
					if (this.mode == 3) {
						isMode3 = true;
					} else {
						isMode3 = false;
					}
					// default picker
					if (this.fallbackPen != null) {
						// A fallback pen's picker pointer replaces the loaded icon; without one
						// the picker asset is used, which is null when no asset loads.
						this.loadPickerIcon(isMode3);
						this.selectedDrawable = fallbackPen.getPickerPointer();
					} else {
						this.selectedDrawable = this.loadPickerIcon(isMode3);
					}
					if (refresh) {
						this.updateIcon();
					}
				}
			} else {
				switch (this.stateSource.getMode()) {
				case 10:
				case 11: {
					if ((this.mode == 2)
							|| (this.mode == 3)) {
						if (this.mode == 3) {
							isMode3 = true;
						} else {
							isMode3 = false;
						}
						// Without a controller the drawable keeps its previous value; a null pen
						// info yields a null drawable.
						if (this.hoverController != null) {
							HoverPenInfo penInfo = this.hoverController
									.getPenInfo();
							if (this.fallbackPen != null) {
								this.loadPenIcon(penInfo, isMode3);
								this.selectedDrawable = this.fallbackPen.getPenPointer();
							} else {
								this.selectedDrawable = this.loadPenIcon(
										penInfo, isMode3);
							}
							if (refresh) {
								this.updateIcon();
							}
						}
					}
					break;
				}
				case 12: {
					this.refreshBitmapIcon(refresh);
					break;
				}
				case 14: {
					this.refreshTextIcon(refresh);
					break;
				}
				default: {
					if ((this.mode == 2) || (this.mode == 3)) {
						if (this.mode == 3) {
							isMode3 = true;
						} else {
							isMode3 = false;
						}

						if (this.fallbackPen != null) {
							// Mode 2 gets a 100x100 outline circle, mode 3 gets null, unless a
							// fallback pen supplies its default pointer.
							this.createDefaultIcon(isMode3);
							this.selectedDrawable = this.fallbackPen.getDefaultPointer();
						} else {
							this.selectedDrawable = this
									.createDefaultIcon(isMode3);
						}
						if (refresh) {
							this.updateIcon();
						}
					}
					break;
				}
				}
			}
		}
	}

	/**
	 * Same pattern as the pen branch, using the controller's bitmap info and the fallback pen's
	 * bitmap pointer.
	 */
	public final void refreshBitmapIcon(boolean refresh) {
		if ((this.mode == 2) || (this.mode == 3)) {
			boolean isMode3;
			if (this.mode == 3) {
				isMode3 = true;
			} else {
				isMode3 = false;
			}
			if (this.hoverController != null) {
				HoverBitmapInfo bitmapInfo = this.hoverController
						.getBitmapInfo();
				if (this.fallbackPen != null) {
					this.loadBitmapIcon(bitmapInfo, isMode3);
					this.selectedDrawable = fallbackPen.getBitmapPointer();
				} else {
					this.selectedDrawable = this.loadBitmapIcon(bitmapInfo,
							isMode3);
				}
				if (refresh) {
					this.updateIcon();
				}
			}
		}
	}

	/**
	 * Same pattern, using the controller's text info and the fallback pen's text pointer.
	 */
	public final void refreshTextIcon(boolean refresh) {
		if ((this.mode == 2) || (this.mode == 3)) {
			boolean isMode3;
			if (this.mode == 3) {
				isMode3 = true;
			} else {
				isMode3 = false;
			}
			if (this.hoverController != null) {
				HoverTextInfo textInfo = this.hoverController.getTextInfo();
				if (this.fallbackPen != null) {
					this.loadTextIcon(textInfo, isMode3);
					this.selectedDrawable = fallbackPen.getTextPointer();
				} else {
					this.selectedDrawable = this
							.loadTextIcon(textInfo, isMode3);
				}
				if (refresh) {
					this.updateIcon();
				}
			}
		}
	}

	/**
	 * Uses the picker asset recoloured through penSize; a fallback pen's picker pointer replaces
	 * it. It needs no controller.
	 */
	final void refreshSizedIcon(boolean refresh, int penSize) {
		if ((this.mode == 2) || (this.mode == 3)) {
			boolean isMode3;
			if (this.mode == 3) {
				isMode3 = true;
			} else {
				isMode3 = false;
			}
			if (this.fallbackPen != null) {
				this.loadSizedIcon(penSize, isMode3);
				this.selectedDrawable = fallbackPen.getPickerPointer();
			} else {
				this.selectedDrawable = this.loadSizedIcon(penSize, isMode3);
			}
			if (refresh) {
				this.updateIcon();
			}
		}
	}

	/**
	 * pointerView is set in the constructor, so the null guard only matters if that assignment
	 * changes.
	 */
	private Drawable loadPenIcon(HoverPenInfo penInfo, boolean refresh) {
		return (this.pointerView == null) ? null : pointerView.renderPenIcon(penInfo, refresh);
	}

	private Drawable loadBitmapIcon(HoverBitmapInfo bitmapInfo, boolean refresh) {
		return (this.pointerView == null) ? null : pointerView.copyBitmapIcon(bitmapInfo, refresh);
	}

	private Drawable loadTextIcon(HoverTextInfo textInfo, boolean refresh) {
		return (this.pointerView == null) ? null : pointerView.tintTextIcon(textInfo, refresh);
	}

	private Drawable loadPickerIcon(boolean refresh) {
		return (this.pointerView == null) ? null : pointerView.getPickerIcon(refresh);
	}

	private Drawable loadSizedIcon(int penSize, boolean refresh) {
		return (this.pointerView == null) ? null : pointerView.getSizedIcon(penSize, refresh);
	}

	/**
	 * For a false flag, draws a circle of radius 25 (50/2 in integer arithmetic) centred in a
	 * 100x100 bitmap; the paint keeps its default stroke width, which draws a hairline. A true
	 * flag returns null.
	 */
	private Drawable createDefaultIcon(boolean refresh) {
		Drawable defaultIcon = null;
		if (this.pointerView != null) {
			HoverPointerView gra = pointerView;
			if ( refresh != true ) {
				final int i = 100;
				final Bitmap testBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
				final Canvas testCanvas = new Canvas();
				final Paint paint2 = new Paint();
				testCanvas.setBitmap(testBitmap);
				paint2.setColor(Color.BLACK);
				paint2.setAntiAlias(true);
				paint2.setStyle(Paint.Style.STROKE);
				final float a = 50.0F;
				final float b = 50.0F;
				testCanvas.drawCircle(a, b, 50/2, paint2);
				defaultIcon = new BitmapDrawable(gra.getResources(), testBitmap);
			}
		}
		return defaultIcon;
	}

	/**
	 * Needs only the global support check; notifyHoverChanged makes the context check itself.
	 */
	public final void setPenSettings(HoverListener penSettings) {
		if (ResourceIds.isSupported() == true) {
			this.penSettings = penSettings;
			this.notifyHoverChanged();
		}
	}

	/**
	 * The icon is recomputed but not applied; switching to mode 0 skips notifyHoverChanged, so
	 * listeners installed earlier stay.
	 */
	public final void setMode(int mode) {
		if (ResourceIds.isSupported() == true) {
			if (ResourceIds.isSupported(context) == true) {
				this.mode = mode;
				this.refreshIcon(false);
				if (this.mode != 0) {
					this.notifyHoverChanged();
				}
			}
		}
	}

	public final void setFallbackPen(HoverListener fallbackPen) {
		if (ResourceIds.isSupported() == true) {
			if (ResourceIds.isSupported(this.context) == true) {
				// Clearing the caller's icon ends mode 1's icon, and notifyHoverChanged then
				// resets the custom icon to -1 because iconDrawable is null.
				this.iconId = -1;
				this.iconDrawable = null;
				this.fallbackPen = fallbackPen;
				this.notifyHoverChanged();
				// Refreshing after the assignment lets the new fallback pen's pointers take
				// effect.
				this.refreshIcon(false);
			}
		}
	}

	public final void setState(HoverListener penSettings, int mode,
			int iconId, Drawable iconDrawable,
			HoverListener fallbackPen) {
		// No support checks here; notifyHoverChanged still performs them before touching icons or
		// listeners.
		this.penSettings = penSettings;
		this.fallbackPen = fallbackPen;
		this.iconId = iconId;
		this.iconDrawable = iconDrawable;
		this.mode = mode;
		this.notifyHoverChanged();
	}

	// Installs the hover listeners while any hover icon is configured, removes them otherwise.
	private void notifyHoverChanged() {
		// Nothing happens without global support. The custom-icon reset needs context support as
		// well, but the listener decision does not.
		if (ResourceIds.isSupported() == true) {
			if ((ResourceIds.isSupported(this.context) == true)) {
				// With no caller drawable the icon resets to id 1 with custom icon -1, even in
				// modes 2 and 3.
				if (this.iconDrawable == null) {
					this.applyCustomIcon(-1);
				}
			}
			// Listeners are cleared only when all hover sources are off; for example mode 0 with
			// iconId 3 but no drawable still clears them.
			if ((this.mode == 0)
					&& ((this.iconId == -1) || (this.iconDrawable == null))
					&& (this.penSettings == null) && (this.fallbackPen == null)) {
				if (this.handler != null) {
					this.handler.clearHoverListener(null);
				}
			} else {
				// New instances on every call, so each listener's button-state memory starts at 0.
				ActiveHoverListener activeListener = new ActiveHoverListener(this);
				PassiveHoverListener passiveListener = new PassiveHoverListener(this);
				if (this.handler != null) {
					this.handler.setHoverListeners(activeListener, passiveListener);
				}
			}
		}
	}

	// Applies the icon on hover enter and re-applies the registered custom icon on hover exit.
	static boolean handleHoverEvent(PenHoverManager manager, MotionEvent event) {
		// Returns false only for a null event. On exit, currentIconId is re-applied as the custom
		// icon when the mode has something to show; in mode 1 either a drawable or an id
		// qualifies.
		boolean handled = true;
		if (event != null) {
			if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
				manager.updateIcon();
			} else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
				if (manager.mode == 1) {
					if (manager.iconDrawable != null) {
						manager.applyCustomIcon(manager.currentIconId);
					} else if (manager.iconId != -1) {
						manager.applyCustomIcon(manager.currentIconId);
					}
				} else if ((manager.mode == 2 || manager.mode == 3)
						&& manager.selectedDrawable != null) {
					manager.applyCustomIcon(manager.currentIconId);
				}
			}
		} else {
			handled = false;
		}
		return handled;
	}

	// Tracks the pen button state; returns the new state to remember for the next event.
	static int trackButtonState(PenHoverManager manager, View view,
			MotionEvent event, int lastButtonState, boolean updateOnRelease) {
		// Button state 2 is MotionEvent.BUTTON_SECONDARY. A press (0 to 2) changes nothing here; a
		// release (2 to 0) re-applies the icon only for the active listener. Other transitions are
		// just recorded, and a null event returns the previous state unchanged.
		if (event != null) {
			int buttonState = event.getButtonState();
			new StringBuilder("Test Hover Cur=").append(buttonState)
					.append("Pre=").append(lastButtonState);
			if (lastButtonState == 0 && buttonState == 2) {
				if (manager.penSettings != null) {
				}
			} else if (lastButtonState == 2 && buttonState == 0 && updateOnRelease) {
				manager.updateIcon();
			}
			lastButtonState = buttonState;
		}
		return lastButtonState;
	}

	/**
	 * Drawables are registered to obtain an id, stored in currentIconId (-1 on failure); plain ids
	 * are applied directly and leave currentIconId unchanged.
	 */
	final void updateIcon() {
		if (this.mode == 1) {
			if (this.iconDrawable != null) {
				this.currentIconId = this.resolveIconId(this.iconDrawable);
			} else if (this.iconId != -1) {
				this.applyIcon(this.iconId);
			}
		} else if ((this.mode == 2) || (this.mode == 3)) {
			if (this.selectedDrawable != null) {
				this.currentIconId = this.resolveIconId(this.selectedDrawable);
			} else if (this.selectedIconId != -1) {
				this.applyIcon(this.selectedIconId);
			}
		}
	}

	/**
	 * @return the id registered for the drawable, or -1 on failure.
	 */
	private int resolveIconId(Drawable drawable) {
		// An unsupported context, a null drawable or any of the caught exceptions yields -1; the
		// exceptions are printed and not rethrown.
		int returnIconId = -1;
		if (ResourceIds.isSupported(context) == true) {
			if (drawable != null) {
				try {
					returnIconId = com.samsung.spen.lib.input.core.HoveringIconManager.getInstance()
							.registerIcon(0, drawable);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return returnIconId;
	}

	// Sets the hovering icon by id.
	private boolean applyIcon(int iconId) {
		// True only when setHoveringIcon returned normally; an unsupported context or a caught
		// exception gives false.
		boolean result = false;
		if (ResourceIds.isSupported(this.context) == true) {
			try {
				com.samsung.spen.lib.input.core.HoveringIconManager.getInstance().setHoveringIcon(iconId);
				result = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// Sets hovering icon 1 and selects the given custom icon id.
	private boolean applyCustomIcon(int iconId) {
		// Hovering icon 1 is set before the custom id is selected. Resources.NotFoundException is
		// not caught here and reaches the caller.
		boolean result = false;
		if (ResourceIds.isSupported(this.context) == true) {
			try {
				com.samsung.spen.lib.input.core.HoveringIconManager.getInstance().setHoveringIcon(1);
				com.samsung.spen.lib.input.core.HoveringIconManager.getInstance().setCustomHoveringIcon(iconId);
				result = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
