/*
 * Adapts the parent drawing canvas to a different API. Most public methods call one parent method,
 * translate codes through ObjectConverter and report success as a boolean. Each constructor
 * registers a fixed set of adapter listeners with the parent. Adapters such as CanvasMatrixAdapter
 * and ModeChangeAdapter forward events to replaceable listener fields, which start as default
 * objects and are swapped by the setters. The setting-view methods use the stored settingView, so
 * attachSettingView or createSettingView must run first. syncObjects matches the parent's objects
 * against historyManager, assigning ids or refreshing items.
 */
package com.samsung.spen.canvas.listeners;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.sdraw.CanvasMatrixChangeListener;
import com.samsung.sdraw.CanvasObject;
import com.samsung.sdraw.CanvasView;
import com.samsung.sdraw.DropperColorChangeListener;
import com.samsung.sdraw.HistoryChangeListener;
import com.samsung.sdraw.LongPressListener;
import com.samsung.sdraw.ModeChangedListener;
import com.samsung.sdraw.ObjectListener;
import com.samsung.sdraw.ObjectSettingInfo;
import com.samsung.sdraw.PenSettingInfo;
import com.samsung.sdraw.SettingChangedListener;
import com.samsung.sdraw.SettingView;
import com.samsung.sdraw.SettingViewShowListener;
import com.samsung.sdraw.SettingsHolder;
import com.samsung.sdraw.TextSettingInfo;

import com.samsung.spen.canvas.settings.SettingTypes;
import com.samsung.spen.lib.input.core.InputCore;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;

import unnamed.ActionListener;
import unnamed.CanvasMatrixListener;
import unnamed.ColorListener;
import unnamed.HistoryListener;
import unnamed.HoverBitmapInfo;
import unnamed.HoverPenInfo;
import unnamed.HoverTextInfo;
import unnamed.IntListener;
import unnamed.ItemEventListener;
import unnamed.ItemList;
import unnamed.LibraryItem;
import unnamed.LibraryItemListener;
import unnamed.ObjectChangeListener;
import unnamed.OnModeListener;
import unnamed.ResourceIds;
import unnamed.SelectionListener;

public class SpenCanvasView extends CanvasView
    implements CanvasListenerRegistry
{
  boolean historyEnabled = true;
  boolean pointerEnabled = true;
  private SettingView settingView = null;
  /**
   * CanvasMatrixAdapter and ModeChangeAdapter read penListener and modeSink at each event, so
   * replacing those fields later redirects events without registering anything again.
   */
  private CanvasMatrixChangeListener matrixListener = new CanvasMatrixAdapter(this);
  private ModeChangedListener modeListener = new ModeChangeAdapter(this);
  private SettingViewShowListener settingShowListener = new SettingViewForwarder(this);
  private LongPressListener longPressListener = new ChangeForwarder(this);
  private DropperColorChangeListener dropperColorListener = new AddForwarder(this);
  private HistoryChangeListener historyChangeListener = new ListForwarder(this);
  private ObjectListener objectListener = new ObjectSyncListener(this);
  private SettingChangedListener settingChangeListener = new TextSettingForwarder(this);
  /**
   * Every replaceable listener starts as a default object rather than null, and the setters below
   * swap it in place; EmptySettingListener, EmptyObjectListener and EmptyHistoryListener ignore
   * every call.
   */
  CanvasMatrixListener penListener = new CalendarViewSelectListener(this);
  ModeChangedListener modeSink = new EmptyCanvasListener(this);
  LibraryItemListener settingsListener = new ShowWeeksCheckListener(this);
  ItemEventListener selectListener = new ViewScalingSeekListener(this);
  IntListener addListener = new SaveClickListener(this);
  ActionListener listListener = new TasksRemoteViewsFactory(this);
  ObjectChangeListener changeListener = new EmptyObjectChangeListener(this);
  SettingViewShowListener settingViewListener = new EmptyViewSettingListener(this);
  ColorListener textListener = new EmptyColorListener(this);
  OnModeListener penSettingsListener = new EmptySettingListener(this);
  HistoryListener historyListener = new EmptyObjectListener(this);
  /**
   * Item list that syncObjects reads and updates; the default answers every lookup with no match.
   */
  ItemList historyManager = new EmptyHistoryListener(this);
  private SettingsHolder settingsHolder = null;

  public SpenCanvasView(Context paramContext)
  {
    super(paramContext);
    // Runs after super returns, when the field initializers have created the adapters; calling it
    // earlier would hand the parent null listeners.
    setParentCanvasListener();
  }

  public SpenCanvasView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    setParentCanvasListener();
  }

  public SpenCanvasView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    setParentCanvasListener();
  }

  /**
   * Calling this again registers the same adapter objects once more; listeners set through the
   * setters sit behind the adapters and need no new registration.
   */
  public void setParentCanvasListener()
  {
    super.setOnCanvasMatrixChangeListener(this.matrixListener);
    super.setOnModeChangedListener(this.modeListener);
    super.setOnObjectListener(this.objectListener);
    super.setOnSettingViewShowListener(this.settingShowListener);
    super.setOnDropperColorChangeListener(this.dropperColorListener);
    super.setOnHistoryChangeListener(this.historyChangeListener);
    super.setOnLongPressListener(this.longPressListener);
  }

  // Registers canvas objects without an id in the item list and refreshes the ones already known; stops at the first failure
  @Override
  public final void syncObjects()
  {
    LinkedList localLinkedList = super.getObjects();
    // A null list from the parent means there is nothing to sync.
    if (localLinkedList != null)
    {
      for (CanvasObject localCanvasObject : (LinkedList<CanvasObject>)localLinkedList)
      {
        int i = localCanvasObject.getObjectId();
        // A negative id marks an object not yet matched to the list. The converted item's position
        // in the list becomes its id. If the object cannot be converted or the list has no match,
        // the whole pass ends.
        if (i < 0)
        {
          LibraryItem localNewItem = ObjectConverter.convertObject(localCanvasObject);
          if (localNewItem != null)
          {
            int j = this.historyManager.indexOf(localNewItem);
            if (j >= 0)
            {
              localCanvasObject.setObjectId(j);
              continue;
            }
          }
          return;
        }
        // A known id is looked up directly; a missing item or a failed copy also ends the pass and
        // leaves later objects unsynced. With the default EmptyHistoryListener, getItem gives null
        // and indexOf gives -1, so the pass ends at the first object.
        LibraryItem localLibraryItem = this.historyManager.getItem(i);
        if ((localLibraryItem == null) || (!ObjectConverter.copyObject(localCanvasObject, localLibraryItem)))
          return;
      }
    }
  }

  @Override
  public final boolean resizeCanvas(int paramInt1, int paramInt2)
  {
    // Always reports success, as moveCanvas and cancelMultiTouch also do.
    super.setCanvasSize(paramInt1, paramInt2);
    return true;
  }

  @Override
  public final void enableHistoricalEvents(boolean paramBoolean)
  {
    super.setUsingHistoricalEventForStroke(paramBoolean);
  }

  @Override
  public final void showEraserCursor(boolean paramBoolean)
  {
    super.setEraserCursorVisible(paramBoolean);
  }

  @Override
  public final void enableZoom(boolean paramBoolean)
  {
    super.setZoomEnable(paramBoolean);
  }

  @Override
  public final void setFingerDrawingEnabled(boolean paramBoolean)
  {
    super.setFingerDrawing(paramBoolean);
  }

  @Override
  public final boolean enablePanning(boolean paramBoolean)
  {
    super.setPanningMode(paramBoolean);
    return true;
  }

  @Override
  public final boolean isPanningEnabled()
  {
    return super.isPanningMode();
  }

  @Override
  public final void enableDropper(boolean paramBoolean)
  {
    super.setDropperMode(paramBoolean);
  }

  @Override
  public final boolean isDropperEnabled()
  {
    return super.isDropperMode();
  }

  @Override
  public final void setAntiAliasingEnabled(boolean paramBoolean)
  {
    super.setAntiAliasing(paramBoolean);
  }

  @Override
  public final void enableTouchEventDispatch(boolean paramBoolean)
  {
    super.setTouchEventDispatchMode(paramBoolean);
  }

  @Override
  public final void enableHistoricalOperation(boolean paramBoolean)
  {
    super.setHistoricalOperationSupport(paramBoolean);
  }

  @Override
  public final void enableTextLongClickSelect(boolean paramBoolean)
  {
    super.setTextLongClickSelectOption(paramBoolean);
  }

  @Override
  public final void enableLongPressStrokeRemoval(boolean paramBoolean)
  {
    super.setRemoveLongPressStroke(paramBoolean);
  }

  @Override
  public final void enableSelection(boolean paramBoolean)
  {
    super.setSelectionEnabled(paramBoolean);
  }

  @Override
  public final void enableCustomClearAll(boolean paramBoolean)
  {
    // Needs a setting view from attachSettingView or createSettingView first; otherwise
    // settingView is null and this throws NullPointerException.
    this.settingView.setCustomClearAll(paramBoolean);
  }

  @Override
  public final boolean moveCanvas(float paramFloat1, float paramFloat2, boolean paramBoolean)
  {
    super.setPan(paramFloat1, paramFloat2, paramBoolean);
    return true;
  }

  @Override
  public final int getMode()
  {
    // Maps the parent's mode through fontSize: parent mode 1 reads as 10, 2 as 11, 4 as 12, 5 as
    // 14 and any other as 0.
    return ObjectConverter.fontSize(super.getCanvasMode());
  }

  @Override
  public final boolean changeMode(int paramInt)
  {
    boolean bool = true;
    // Only 1, 2 and 10 to 14 are accepted; others return false and leave the mode unchanged.
    // Accepted codes go through toolType: 11 sets parent mode 2, 12 sets 4, 14 sets 5 and the rest
    // set 1. After changeMode(12), getMode returns 12, but after changeMode(1) it returns 10.
    if ((paramInt != 1) && (paramInt != 2) && (paramInt != 10) && (paramInt != 11) && (paramInt != 12) && (paramInt != 13) && (paramInt != 14))
      bool = false;
    else
      super.setCanvasMode(ObjectConverter.toolType(paramInt));
    return bool;
  }

  @Override
  public final boolean performUndo()
  {
    return super.undo();
  }

  @Override
  public final boolean performRedo()
  {
    return super.redo();
  }

  @Override
  public final boolean cancelMultiTouch(boolean paramBoolean)
  {
    super.setMultiTouchCancel(paramBoolean);
    return true;
  }

  @Override
  public final boolean attachSettingView(ViewGroup paramViewGroup)
  {
    boolean bool;
    // Only a SettingView is accepted; any other group, or null, returns false and keeps the
    // current setting view.
    if ((paramViewGroup instanceof SettingView))
    {
      this.settingView = ((SettingView)paramViewGroup);
      // The parent is given the view before this view's listeners are added to it.
      super.setSettingView(this.settingView);
      registerSettingViewListeners();
      bool = true;
    }
    else
    {
      bool = false;
    }
    return bool;
  }

  @Override
  public final boolean createSettingView(Context paramContext, HashMap paramHashMap1, HashMap paramHashMap2)
  {
    // The new view replaces any earlier one and gets the same listeners as an attached view, but
    // it is not passed to the parent's setSettingView; the two maps go straight to the SettingView
    // constructor.
    this.settingView = new SettingView(paramContext, paramHashMap1, paramHashMap2);
    registerSettingViewListeners();
    return true;
  }

  @Override
  public final ViewGroup getSettingView()
  {
    return this.settingView;
  }

  @Override
  public final boolean setModeEnabled(int paramInt, boolean paramBoolean)
  {
    boolean bool = true;
    // SettingTypes.isValidType decides validity; an invalid type returns false without touching
    // the setting view.
    if (!SettingTypes.isValidType(paramInt))
    {
      bool = false;
    }
    else if (paramBoolean)
    {
      // The type goes through brushStyle, which keeps 1 to 4 and turns anything else into 0.
      // Hiding does not use the type. Both branches need a setting view to exist.
      int i = ObjectConverter.brushStyle(paramInt);
      this.settingView.showSettingView(i);
    }
    else
    {
      this.settingView.hideSettingView();
    }
    return bool;
  }

  @Override
  public final boolean setSizeOption(int paramInt1, int paramInt2)
  {
    boolean bool = false;
    if (SettingTypes.isValidType(paramInt1))
    {
      // Size options 0 to 2 pass through lineStyle, others become 0. Type 1 targets the pen, 2 the
      // eraser, 3 text and 4 fill. A type that passes isValidType but is none of these returns
      // false with nothing changed.
      int i = ObjectConverter.lineStyle(paramInt2);
      if (paramInt1 == 1)
      {
        this.settingView.setPenSizeOption(i);
      }
      else if (paramInt1 == 2)
      {
        this.settingView.setEraserSizeOption(i);
      }
      else if (paramInt1 == 3)
      {
        this.settingView.setTextSizeOption(i);
      }
      else
      {
        if (paramInt1 != 4)
          return bool;
        this.settingView.setFillSizeOption(i);
      }
      bool = true;
    }
    return bool;
  }

  @Override
  public final void reset2()
  {
    super.reset();
  }

  @Override
  public final void setTextBoxSize(int paramInt1, int paramInt2)
  {
    super.setTextBoxDefaultSize(paramInt1, paramInt2);
  }

  /**
   * attachSettingView and createSettingView both call this after storing the view. The hover
   * listener is added only when ResourceIds.isSupported accepts the context, and each call creates
   * a new SettingHoverListener.
   */
  private void registerSettingViewListeners()
  {
    if (this.settingView != null)
    {
      this.settingView.setOnSettingChangedListener(this.settingChangeListener);
      if (ResourceIds.isSupported(getContext()))
        this.settingView.setOnHoverListener(new SettingHoverListener(this));
    }
  }

  /**
   * Switches the input core to hover mode 1 and returns true. Any of the five caught exceptions is
   * printed and makes the result false. Other runtime exceptions propagate to the caller.
   */
  static boolean checkPenSupport()
  {
    boolean bool = true;
    try
    {
      InputCore.getInstance().setHoverMode(1);
    }
    catch (IllegalArgumentException localIllegalArgumentException)
    {
      localIllegalArgumentException.printStackTrace();
      bool = false;
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      localClassNotFoundException.printStackTrace();
      bool = false;
    }
    catch (NoSuchMethodException localNoSuchMethodException)
    {
      localNoSuchMethodException.printStackTrace();
      bool = false;
    }
    catch (IllegalAccessException localIllegalAccessException)
    {
      localIllegalAccessException.printStackTrace();
      bool = false;
    }
    catch (InvocationTargetException localInvocationTargetException)
    {
      localInvocationTargetException.printStackTrace();
      bool = false;
    }
    return bool;
  }

  @Override
  public final HoverPenInfo getPenSettings()
  {
    PenSettingInfo localPenSettingInfo = super.getPenSettingInfo();
    HoverPenInfo localHoverPenInfo;
    // A null info from the parent gives a null result.
    if (localPenSettingInfo == null)
    {
      localHoverPenInfo = null;
    }
    else
    {
      int i = localPenSettingInfo.getPenType();
      // The top byte of getColor is dropped and replaced by getAlpha, so color 0xFF112233 with
      // alpha 0x80 gives 0x80112233.
      int j = localPenSettingInfo.getColor() & 0xffffff | localPenSettingInfo.getAlpha() << 24;
      // Pen type 4 reports the eraser size instead of the pen size; the raw type is then mapped
      // through textStyle, which keeps 4 as 4.
      int k = i == 4 ? localPenSettingInfo.getEraserSize() : localPenSettingInfo.getPenSize();
      int m = ObjectConverter.textStyle(i);
      localHoverPenInfo = new HoverPenInfo();
      localHoverPenInfo.setType(m);
      localHoverPenInfo.setColor(j);
      localHoverPenInfo.setSize((float)k);
    }
    return localHoverPenInfo;
  }

  @Override
  public final HoverBitmapInfo getTextSettings()
  {
    TextSettingInfo localTextSettingInfo = getTextSettingInfo();
    // Null text settings from the parent give a null result.
    HoverBitmapInfo localHoverBitmapInfo;
    if (localTextSettingInfo == null)
    {
      localHoverBitmapInfo = null;
    }
    else
    {
      localHoverBitmapInfo = new HoverBitmapInfo();
      int i = ObjectConverter.styleFlags(localTextSettingInfo.getTextStyle());
      if ((i != 0) && ((i & ~7) != 0))
        new StringBuilder("Undefined Text Style : ").append(i);
      localTextSettingInfo.getTextSize();
      localTextSettingInfo.getTextColor();
      String str = localTextSettingInfo.getFontName();
      if (str != null)
        TextSettingInfo.resolveFont(str);
    }
    return localHoverBitmapInfo;
  }

  @Override
  public final HoverTextInfo getObjectSettings()
  {
    ObjectSettingInfo localObjectSettingInfo = getObjectSettingInfo();
    // Only the color is copied into the returned info; null settings give null.
    HoverTextInfo localHoverTextInfo;
    if (localObjectSettingInfo == null)
    {
      localHoverTextInfo = null;
    }
    else
    {
      localHoverTextInfo = new HoverTextInfo();
      localHoverTextInfo.setColor(localObjectSettingInfo.getColor());
    }
    return localHoverTextInfo;
  }

  @Override
  public final void setTouchListener(Object paramObject)
  {
    // The argument must be a View.OnTouchListener or the cast throws ClassCastException. The same
    // listener serves both this view and the selected text view, and null clears both.
    if (paramObject != null)
    {
      View.OnTouchListener localOnTouchListener = (View.OnTouchListener)paramObject;
      setOnTouchListener(localOnTouchListener);
      super.setOnSelectedTextViewTouchListener(localOnTouchListener);
    }
    else
    {
      setOnTouchListener(null);
      super.setOnSelectedTextViewTouchListener(null);
    }
  }

  @Override
  public final void clearHoverListener(Object paramObject)
  {
    // Clears both hover listeners whatever the argument is.
    setOnHoverListener(null);
    super.setOnSelectedTextViewHoverListener(null);
  }

  @Override
  public final void setHoverListeners(Object paramObject1, Object paramObject2)
  {
    // The first listener is for this view and the second for the selected text view; each must be
    // a View.OnHoverListener or null.
    setOnHoverListener((View.OnHoverListener)paramObject1);
    super.setOnSelectedTextViewHoverListener((View.OnHoverListener)paramObject2);
  }

  @Override
  public final void setMatrixListener(CanvasMatrixListener paramCanvasMatrixListener)
  {
    // CanvasMatrixAdapter checks this field for null on every event, so a new listener takes
    // effect on the next event and null silences matrix events.
    this.penListener = paramCanvasMatrixListener;
  }

  @Override
  public final void setModeListener(ModeChangedListener paramModeChangedListener)
  {
    // ModeChangeAdapter skips the event when this is null and otherwise converts the mode through
    // fontSize first.
    this.modeSink = paramModeChangedListener;
  }

  @Override
  public final void setLibraryItemListener(LibraryItemListener paramLibraryItemListener)
  {
    this.settingsListener = paramLibraryItemListener;
  }

  @Override
  public final void setItemEventListener(ItemEventListener paramItemEventListener)
  {
    this.selectListener = paramItemEventListener;
  }

  @Override
  public final void setAddListener(IntListener paramIntListener)
  {
    this.addListener = paramIntListener;
  }

  @Override
  public final void setListListener(ActionListener paramActionListener)
  {
    this.listListener = paramActionListener;
  }

  @Override
  public final void setChangeListener(ObjectChangeListener paramObjectChangeListener)
  {
    this.changeListener = paramObjectChangeListener;
  }

  @Override
  public final void setSettingListener(SettingViewShowListener paramSettingViewShowListener)
  {
    this.settingViewListener = paramSettingViewShowListener;
  }

  @Override
  public final void setTextListener(ColorListener paramColorListener)
  {
    this.textListener = paramColorListener;
  }

  @Override
  public final void setPenListener(OnModeListener paramOnModeListener)
  {
    this.penSettingsListener = paramOnModeListener;
  }

  @Override
  public final void setHistoryListener(HistoryListener paramHistoryListener)
  {
    this.historyListener = paramHistoryListener;
  }

  @Override
  public final void setItemList(SelectionListener paramObjectItemList)
  {
    // Replaces the list that syncObjects uses for lookups and refreshes.
    this.historyManager = paramObjectItemList;
  }
}
