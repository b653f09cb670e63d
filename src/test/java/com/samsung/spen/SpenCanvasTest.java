/*
 * Robolectric tests that drive a SpenCanvasView inside a real Activity by dispatching synthetic
 * MotionEvents, then read back its mode, objects, matrix and listener callbacks. setUp gives every
 * test a fresh canvas wired to the Items list and the Events listener. Both write into per-test
 * fields that the assertions read. The stroke, pinch and hoverIcon helpers build the gestures. The
 * hover tests also make the canvas the DefaultPenHoverController's handler before calling setMode
 * or refresh.
 */
package com.samsung.spen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.samsung.sdraw.PenSettingInfo;
import com.samsung.sdraw.SettingViewShowListener;
import com.samsung.sdraw.TextData;
import com.samsung.spen.canvas.listeners.ObjectConverter;
import com.samsung.spen.canvas.listeners.SpenCanvasView;
import com.samsung.spen.canvas.listeners.ViewEventHandler;
import com.samsung.spen.hover.DefaultPenHoverController;
import com.samsung.spen.lib.input.core.HoveringIconManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.CanvasMatrixListener;
import unnamed.CanvasSettingsWrapper;
import unnamed.ColorListener;
import unnamed.HoverPenInfo;
import unnamed.ImageLibraryItem;
import unnamed.ItemInfo;
import unnamed.LibraryItem;
import unnamed.LibraryItemListener;
import unnamed.ObjectChangeListener;
import unnamed.SelectionListener;
import unnamed.TextObject;

@RunWith(RobolectricTestRunner.class)
public class SpenCanvasTest {
    private Activity activity;
    private SpenCanvasView canvas;
    /**
     * Shared log written by the inner Events listener as "kind created selected" strings, so tests
     * can compare the exact order of item callbacks.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Handed to the canvas in setUp. Tests read its list to see which item type a gesture created,
     * and set fillable to choose the answer of canFillWithImage.
     */
    private final Items items = new Items();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the canvas joins a live
        // window once setContentView runs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        canvas = new SpenCanvasView(activity);
        activity.setContentView(canvas);
        // The item list and library listener are set before any gesture, so the first stroke of a
        // test can already land in items.list and events.
        canvas.setItemList(items);
        canvas.setLibraryItemListener(new Events());
    }

    /**
     * Mode 10 is the starting mode. Modes 11, 12, 10 and 14 are accepted, while 3 is refused and
     * leaves 14 in place. The mode listener hears only accepted changes and not the initial mode,
     * hence the four-element list.
     */
    @Test
    public void modesSwitchBetweenPenEraserTextAndFill() {
        List<Integer> modes = new ArrayList<>();
        canvas.setModeListener(modes::add);
        assertEquals(10, canvas.getMode());
        stroke(10, 10, 50);
        assertTrue(canvas.changeMode(11));
        // This stroke crosses the first one (x 10 to 50 at y 10), and the assertion below expects
        // no object to remain.
        stroke(30, 10, 30);
        assertEquals(0, canvas.getObjects().size());
        assertTrue(canvas.changeMode(12));
        stroke(100, 100, 100);
        ((EditText) canvas.getChildAt(0)).setText("hi");
        assertTrue(canvas.changeMode(10));
        assertEquals("hi", ((TextData) canvas.getObjects().get(0)).text);
        assertTrue(items.list.get(0) instanceof TextObject);
        assertTrue(canvas.changeMode(14));
        assertFalse(canvas.changeMode(3));
        assertEquals(14, canvas.getMode());
        assertEquals(List.of(11, 12, 10, 14), modes);
    }

    /**
     * historyChanges counts list-listener calls. The stroke, the undo and the successful redo give
     * 3. The second redo returns false and adds none.
     */
    @Test
    public void undoAndRedoAStroke() {
        int[] historyChanges = {0};
        canvas.setListListener(() -> historyChanges[0]++);
        stroke(10, 10, 50);
        assertTrue(canvas.performUndo());
        assertEquals(0, canvas.getObjects().size());
        assertTrue(canvas.performRedo());
        assertEquals(1, canvas.getObjects().size());
        assertFalse(canvas.performRedo());
        assertEquals(3, historyChanges[0]);
    }

    /**
     * moveCanvas(10, 20) is expected to translate the matrix by -10 and -20. A pinch from a 100 to
     * a 200 pixel span gives scale 200 / 100 = 2. reset2 must call onMatrixReset exactly once.
     */
    @Test
    public void panAndPinchZoomReachTheMatrixListener() {
        Matrix[] last = {null};
        int[] resets = {0};
        canvas.setMatrixListener(new CanvasMatrixListener() {
            public void onMatrixChanged(Matrix matrix) {
                last[0] = matrix;
            }

            public void onMatrixReset() {
                resets[0]++;
            }
        });
        canvas.moveCanvas(10, 20, true);
        float[] v = new float[9];
        last[0].getValues(v);
        assertEquals(-10, v[Matrix.MTRANS_X], 0.01);
        assertEquals(-20, v[Matrix.MTRANS_Y], 0.01);
        pinch(100, 200);
        last[0].getValues(v);
        assertEquals(2, v[Matrix.MSCALE_X], 0.01);
        canvas.reset2();
        assertEquals(1, resets[0]);
    }

    /**
     * A plain stroke creates an ImageLibraryItem with object id 0. A long press on it followed by
     * a 5 pixel drag (x 30 to 35) yields onObjectChanged, then onObjectMoved with dx 5.0.
     */
    @Test
    public void objectsAddedAndChangedReachTheListeners() {
        List<String> changes = new ArrayList<>();
        canvas.setChangeListener(new ObjectChangeListener() {
            public void onObjectMoved(float dx, float dy) {
                changes.add("moved " + dx);
            }

            public void onObjectChanged() {
                changes.add("picked");
            }
        });
        stroke(10, 10, 50);
        assertTrue(items.list.get(0) instanceof ImageLibraryItem);
        assertEquals(0, ((com.samsung.sdraw.CanvasObject) canvas.getObjects().get(0)).getObjectId());
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 10, 0));
        // Advancing the main looper past the long-press timeout lets the pending long-press
        // callback fire before the move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, 35, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 35, 10, 0));
        assertEquals(List.of("picked", "moved 5.0"), changes);
        // The first entry matches what a plain stroke logs in
        // fillAsksTheListenerBeforeFillingAStroke. The other two follow the press and the drag, in
        // that order.
        assertEquals(List.of("updated true false", "updated false true", "changed false false"), events);
    }

    /**
     * The anonymous listener tags its four callbacks text, pen, eraser and fill. Enabling mode 1
     * logs "pen true". Enabling 3 logs "pen false" then "text true". Disabling 3 logs "text false"
     * and leaves the panel GONE. Mode 5 returns false and logs nothing.
     */
    @Test
    public void settingsPanelShownAndHidden() {
        List<String> shown = new ArrayList<>();
        canvas.setSettingListener(new SettingViewShowListener() {
            public void a(boolean show) {
                shown.add("text " + show);
            }

            public void b(boolean show) {
                shown.add("pen " + show);
            }

            public void c(boolean show) {
                shown.add("eraser " + show);
            }

            public void d(boolean show) {
                shown.add("fill " + show);
            }
        });
        // The settings view is created, then attached to the canvas, before any setModeEnabled
        // call, and the test reads it back through getSettingView.
        assertTrue(canvas.createSettingView(activity, new HashMap<>(), new HashMap<>()));
        assertTrue(canvas.attachSettingView(canvas.getSettingView()));
        assertTrue(canvas.setModeEnabled(1, true));
        assertEquals(View.VISIBLE, canvas.getSettingView().getVisibility());
        assertTrue(canvas.setModeEnabled(3, true));
        assertTrue(canvas.setModeEnabled(3, false));
        assertEquals(View.GONE, canvas.getSettingView().getVisibility());
        assertFalse(canvas.setModeEnabled(5, true));
        assertEquals(List.of("pen true", "pen false", "text true", "text false"), shown);
    }

    /**
     * With the hovering feature flag switched on, the test expects a 100 pixel wide hover icon
     * after setMode(2). It expects a 24 pixel one once the canvas is in mode 12 and refresh(true)
     * runs, and no icon at all after setState with null arguments.
     */
    @Test
    public void hoverPointerFollowsTheTool() {
        shadowOf(activity.getPackageManager()).setSystemFeature("com.sec.feature.hovering_ui", true);
        DefaultPenHoverController hover = new DefaultPenHoverController(activity, true);
        hover.setHandler(canvas);
        // The state source is wired to the canvas through setDelegate before initialize runs.
        CanvasSettingsWrapper state = new CanvasSettingsWrapper(activity, 0, 0, true);
        state.setDelegate(canvas);
        hover.setStateSource(state);
        hover.initialize(new FrameLayout(activity), null, new HashMap<>(), new HashMap<>());
        hover.setMode(2);
        assertEquals(100, ((BitmapDrawable) hoverIcon()).getBitmap().getWidth());
        canvas.changeMode(12);
        hover.refresh(true);
        assertEquals(24, ((BitmapDrawable) hoverIcon()).getBitmap().getWidth());
        hover.setState(null, 0, -1, null, null);
        assertNull(HoveringIconManager.getInstance().getHoveringIcon());
    }

    /**
     * The canvas add listener and the hover controller's colour listener both append to seen. The
     * expected list therefore holds two equal entries, without fixing which listener wrote which.
     * The 0x3366CC set on the pen arrives as 0xFF3366CC, with the alpha byte filled in.
     */
    @Test
    public void dropperColourAndPenSettingsReachTheirListeners() {
        List<Integer> seen = new ArrayList<>();
        canvas.setAddListener(seen::add);
        DefaultPenHoverController hover = new DefaultPenHoverController(activity, true);
        hover.setHandler(canvas);
        hover.initialize(new FrameLayout(activity), null, null, null);
        // Extending EmptyPenListener lets the anonymous class override only onColorChanged.
        hover.setEventListener(new EmptyPenListener() {
            public void onColorChanged(int color) {
                seen.add(color);
            }
        });
        PenSettingInfo pen = new PenSettingInfo((byte) 0);
        pen.setColor(0x3366CC);
        canvas.setPenSettingInfo(pen);
        stroke(10, 10, 50);
        canvas.enableDropper(true);
        stroke(30, 10, 30);
        assertEquals(List.of(0xFF3366CC, 0xFF3366CC), seen);
    }

    /**
     * In mode 11, getPenSettings reports type 4 and the eraser size from getPenSettingInfo. Back
     * in mode 10, the type is 0.
     */
    @Test
    public void penSettingsForTheHoverIconFollowTheEraser() {
        canvas.changeMode(11);
        HoverPenInfo pen = canvas.getPenSettings();
        assertEquals(4, pen.getType());
        assertEquals(canvas.getPenSettingInfo().getEraserSize(), pen.getSize(), 0);
        canvas.changeMode(10);
        assertEquals(0, canvas.getPenSettings().getType());
    }

    /**
     * Each listed mode and pen type must survive a round trip through the paired ObjectConverter
     * methods. A value that maps to another one on the way back fails the assertion.
     */
    @Test
    public void publicModesAndCanvasModesMapBothWays() {
        for (int mode : new int[] {10, 11, 12, 14})
            assertEquals(mode, ObjectConverter.fontSize(ObjectConverter.toolType(mode)));
        for (int penType : new int[] {0, 1, 2, 4, 6, 7})
            assertEquals(penType, ObjectConverter.textStyle(ObjectConverter.fillType(penType)));
    }

    /**
     * The plain stroke logs "updated true false". The first fill stroke, with fillable false, adds
     * nothing. The second, with fillable true, adds "changed false false", so the answer of
     * canFillWithImage decides whether a fill is logged.
     */
    @Test
    public void fillAsksTheListenerBeforeFillingAStroke() {
        stroke(10, 10, 50);
        canvas.changeMode(14);
        stroke(30, 10, 30);
        items.fillable = true;
        stroke(30, 10, 30);
        assertEquals(List.of("updated true false", "changed false false"), events);
    }

    /**
     * Sends a stylus-sourced hover enter at (5, 5) to the canvas, then reads the icon back from
     * the HoveringIconManager singleton.
     */
    private Drawable hoverIcon() {
        long t = SystemClock.uptimeMillis();
        MotionEvent enter = MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_ENTER, 5, 5, 0);
        enter.setSource(InputDevice.SOURCE_STYLUS);
        canvas.dispatchGenericMotionEvent(enter);
        return HoveringIconManager.getInstance().getHoveringIcon();
    }

    /**
     * One horizontal stroke at height y: down at x1, one move at the midpoint and up at x2, 10 ms
     * apart. For stroke(10, 10, 50) the points are 10, 30 and 50.
     */
    private void stroke(float x1, float y, float x2) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y, 0));
    }

    /**
     * The first finger goes down at the origin and the second is added at x = startSpan, then
     * moved to endSpan, so the span between them goes from startSpan to endSpan. No up events
     * follow, so the gesture stays open.
     */
    private void pinch(float startSpan, float endSpan) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Shifting 1 into the pointer-index bits marks the second pointer (index 1) as the one
        // going down.
        canvas.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, startSpan));
        canvas.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, endSpan));
    }

    /**
     * Two pointers with ids 0 and 1. Only the second gets an x, so the first stays at (0, 0). The
     * remaining arguments give pointer count 2, no meta or button state, precision 1, and zero
     * device, edge flags, source and flags.
     */
    private static MotionEvent twoFingers(long t, int action, float span) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = span;
        return MotionEvent.obtain(t, t + 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The list of items an app keeps for the canvas objects: indexOf adds and returns the new index. */
    private static final class Items implements SelectionListener {
        /**
         * Only indexOf appends to this list. clear and removeItem shrink it, and insertItem never
         * stores into it.
         */
        final List<LibraryItem> list = new ArrayList<>();
        /**
         * The answer returned by Events.canFillWithImage; it stays false until a test sets it.
         */
        boolean fillable;

        public int indexOf(LibraryItem item) {
            list.add(item);
            return list.size() - 1;
        }

        public LibraryItem getItem(int index) {
            // Indices at or past the end give null instead of throwing.
            return index < list.size() ? list.get(index) : null;
        }

        /**
         * Returns the item unchanged without adding it to list.
         */
        public LibraryItem insertItem(LibraryItem item, boolean toBack) {
            return item;
        }

        public void clear() {
            list.clear();
        }

        public void refresh() {
        }

        public void updateItem(LibraryItem item, boolean changed) {
        }

        public boolean removeItem(LibraryItem item) {
            // Removes the first equal item and reports whether one was found.
            return list.remove(item);
        }

        public void setInfoSource(ItemInfo info) {
        }

        public void setSettingsCallback(ViewEventHandler callback) {
        }
    }

    /**
     * No-op ColorListener, so anonymous subclasses override only the callbacks a test cares about.
     */
    private static class EmptyPenListener implements ColorListener {
        public void onColorChanged(int color) {
        }

        public void onStyleFlagsChanged(int styleFlags) {
        }

        public void onAlphaChanged(int alpha) {
        }

        public void onTextStyleChanged(int penType) {
        }

        public void onFontSizeChanged(int size) {
        }

        public void onVisibilityChanged(boolean visible) {
        }
    }

    /**
     * Non-static, so its callbacks can append to the test's events list and read items.fillable.
     * The added and updated callbacks log their two flags as words, for example "updated true
     * false". onItemAddedChecked logs only "removed".
     */
    private final class Events implements LibraryItemListener {
        public void onItemAdded(LibraryItem item, boolean created, boolean selected) {
            events.add("changed " + created + " " + selected);
        }

        public void onItemAddedChecked(LibraryItem item, boolean created, boolean selected, boolean removed) {
            events.add("removed");
        }

        public void onItemUpdated(LibraryItem item, boolean created, boolean selected) {
            events.add("updated " + created + " " + selected);
        }

        public void onItemInserted(LibraryItem item, boolean toBack) {
        }

        public boolean canFillWithImage(ImageLibraryItem item) {
            return items.fillable;
        }

        public void onLibraryToggled(boolean cleared) {
        }
    }
}
