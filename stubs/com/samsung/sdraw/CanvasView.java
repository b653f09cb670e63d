/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The drawing canvas. Canvas modes: 1 pen, 2 eraser (the pen settings then carry pen type 4), 4 text, 5 fill.
 * Keeps the objects, an undo/redo history, the view matrix (pan and pinch zoom) and the pen, text and fill
 * settings, and reports every change to the registered listeners. A long press picks an object up to move it
 * (or removes a stroke); the dropper picks up the colour of the object under the pen.
 */
public class CanvasView extends RelativeLayout {
    private int canvasMode = 1;
    private int penTypeBeforeEraser;
    private final LinkedList<CanvasObject> objects = new LinkedList<CanvasObject>();
    private final ArrayDeque<Runnable[]> undoStack = new ArrayDeque<Runnable[]>();
    private final ArrayDeque<Runnable[]> redoStack = new ArrayDeque<Runnable[]>();
    private final Matrix matrix = new Matrix();
    private float zoom = 1;
    private float transX;
    private float transY;
    private int canvasWidth;
    private int canvasHeight;
    private int textBoxWidth = 200;
    private int textBoxHeight = 100;
    private boolean historicalEvents;
    private boolean eraserCursorVisible;
    private boolean zoomEnable = true;
    private boolean fingerDrawing = true;
    private boolean panningMode;
    private boolean dropperMode;
    private boolean antiAliasing = true;
    private boolean touchEventDispatch;
    private boolean historicalOperation = true;
    private boolean textLongClickSelect = true;
    private boolean removeLongPressStroke;
    private boolean selectionEnabled = true;
    private boolean multiTouchCancel;
    private PenSettingInfo penSettingInfo = new PenSettingInfo((byte) 0);
    private final TextSettingInfo textSettingInfo = new TextSettingInfo();
    private final ObjectSettingInfo objectSettingInfo = new ObjectSettingInfo();
    private SettingView settingView;
    private StrokeData currentStroke;
    private CanvasObject selected;
    private ExEditText textBox;
    private float textBoxX;
    private float textBoxY;
    private View.OnTouchListener textViewTouchListener;
    private View.OnHoverListener textViewHoverListener;
    private float downX, downY, lastX, lastY, lastSpan;
    private CanvasMatrixChangeListener matrixListener;
    private ModeChangedListener modeListener;
    private ObjectListener objectListener;
    SettingViewShowListener settingViewShowListener;
    private DropperColorChangeListener dropperListener;
    private HistoryChangeListener historyListener;
    private LongPressListener longPressListener;
    private final Runnable longPress = new Runnable() {
        public void run() {
            pickUp();
        }
    };

    public CanvasView(Context context) {
        this(context, null);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public LinkedList getObjects() {
        return objects;
    }

    public void setCanvasSize(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
        invalidate();
    }

    public void setUsingHistoricalEventForStroke(boolean use) {
        historicalEvents = use;
    }

    public void setEraserCursorVisible(boolean visible) {
        eraserCursorVisible = visible;
    }

    public void setZoomEnable(boolean enable) {
        zoomEnable = enable;
    }

    public void setFingerDrawing(boolean enable) {
        fingerDrawing = enable;
    }

    public void setPanningMode(boolean panning) {
        panningMode = panning;
    }

    public boolean isPanningMode() {
        return panningMode;
    }

    public void setDropperMode(boolean dropper) {
        dropperMode = dropper;
    }

    public boolean isDropperMode() {
        return dropperMode;
    }

    public void setAntiAliasing(boolean antiAlias) {
        antiAliasing = antiAlias;
        invalidate();
    }

    public void setTouchEventDispatchMode(boolean dispatch) {
        touchEventDispatch = dispatch;
    }

    public void setHistoricalOperationSupport(boolean support) {
        historicalOperation = support;
    }

    public void setTextLongClickSelectOption(boolean select) {
        textLongClickSelect = select;
    }

    public void setRemoveLongPressStroke(boolean remove) {
        removeLongPressStroke = remove;
    }

    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
    }

    public void setMultiTouchCancel(boolean cancel) {
        multiTouchCancel = cancel;
    }

    public void setTextBoxDefaultSize(int width, int height) {
        textBoxWidth = width;
        textBoxHeight = height;
    }

    public int getCanvasMode() {
        return canvasMode;
    }

    public void setCanvasMode(int mode) {
        if (mode == canvasMode)
            return;
        if (canvasMode == 4)
            commitText();
        if (mode == 2) {
            penTypeBeforeEraser = penSettingInfo.getPenType();
            penSettingInfo.setType(PenSettingInfo.ERASER);
        } else if (canvasMode == 2) {
            penSettingInfo.setType(penTypeBeforeEraser);
        }
        canvasMode = mode;
        if (modeListener != null)
            modeListener.onModeChanged(mode);
    }

    public PenSettingInfo getPenSettingInfo() {
        return penSettingInfo;
    }

    public void setPenSettingInfo(PenSettingInfo info) {
        penSettingInfo = info;
        if (settingView != null)
            settingView.penSettingsChanged(info);
    }

    public TextSettingInfo getTextSettingInfo() {
        return textSettingInfo;
    }

    public ObjectSettingInfo getObjectSettingInfo() {
        return objectSettingInfo;
    }

    public void setSettingView(SettingView view) {
        settingView = view;
        view.canvas = this;
    }

    /** The stroke being drawn, or null. */
    public StrokeData getStrokeHandler() {
        return currentStroke;
    }

    // ---- view matrix

    public void setPan(float x, float y, boolean redraw) {
        transX = -x * zoom;
        transY = -y * zoom;
        matrixChanged(redraw);
    }

    public void reset() {
        zoom = 1;
        transX = 0;
        transY = 0;
        matrix.reset();
        if (matrixListener != null)
            matrixListener.onMatrixReset();
        invalidate();
    }

    private void matrixChanged(boolean redraw) {
        matrix.setScale(zoom, zoom);
        matrix.postTranslate(transX, transY);
        if (matrixListener != null)
            matrixListener.onMatrixChanged(new Matrix(matrix));
        if (redraw)
            invalidate();
    }

    // ---- history

    public boolean undo() {
        return step(undoStack, redoStack, 0);
    }

    public boolean redo() {
        return step(redoStack, undoStack, 1);
    }

    private boolean step(ArrayDeque<Runnable[]> from, ArrayDeque<Runnable[]> to, int which) {
        if (from.isEmpty())
            return false;
        Runnable[] edit = from.pop();
        edit[which].run();
        to.push(edit);
        historyChanged();
        invalidate();
        return true;
    }

    private void record(Runnable undo, Runnable redo) {
        if (!historicalOperation)
            return;
        undoStack.push(new Runnable[] {undo, redo});
        redoStack.clear();
        historyChanged();
    }

    private void historyChanged() {
        if (historyListener != null)
            historyListener.a(!undoStack.isEmpty(), !redoStack.isEmpty());
    }

    // ---- objects

    private void add(CanvasObject object, int index) {
        objects.add(index, object);
        if (objectListener != null)
            objectListener.a(object, true, false);
        invalidate();
    }

    private int remove(CanvasObject object) {
        int index = objects.indexOf(object);
        objects.remove(index);
        if (objectListener != null)
            objectListener.a(object, false, false, true);
        invalidate();
        return index;
    }

    private void addNew(final CanvasObject object) {
        add(object, objects.size());
        record(() -> remove(object), () -> add(object, objects.size()));
    }

    private void removeOld(final CanvasObject object) {
        final int index = remove(object);
        record(() -> add(object, index), () -> remove(object));
    }

    private void changed(CanvasObject object) {
        if (objectListener != null)
            objectListener.b(object, false, false);
        invalidate();
    }

    public void clear(boolean withHistory) {
        final ArrayList<CanvasObject> old = new ArrayList<CanvasObject>(objects);
        objects.clear();
        if (objectListener != null)
            objectListener.a(true);
        invalidate();
        if (withHistory)
            record(() -> {
                objects.addAll(old);
                if (objectListener != null)
                    objectListener.a(false);
            }, () -> {
                objects.clear();
                if (objectListener != null)
                    objectListener.a(true);
            });
    }

    private CanvasObject objectAt(float x, float y, float radius) {
        for (int i = objects.size() - 1; i >= 0; i--) {
            RectF r = new RectF(objects.get(i).bounds());
            r.inset(-radius, -radius);
            if (r.contains(x, y))
                return objects.get(i);
        }
        return null;
    }

    // ---- touch

    public boolean injectTouchEvent(int action, float x, float y, float pressure, int toolType, long downTime, long eventTime) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = pressure;
        coords.size = 1;
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, 0, 0);
        boolean handled = onTouchEvent(event);
        event.recycle();
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!fingerDrawing && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER)
            return !touchEventDispatch;
        int action = event.getActionMasked();
        if (event.getPointerCount() > 1) {
            removeCallbacks(longPress);
            if (multiTouchCancel)
                currentStroke = null;
            if (zoomEnable)
                pinch(event, action);
            return true;
        }
        float x = (event.getX() - transX) / zoom;
        float y = (event.getY() - transY) / zoom;
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            lastX = event.getX();
            lastY = event.getY();
            postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        } else if (action != MotionEvent.ACTION_MOVE
                || Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            removeCallbacks(longPress);
        }
        if (selected != null)
            moveSelected(action, x - (lastX - transX) / zoom, y - (lastY - transY) / zoom);
        else if (panningMode) {
            transX += event.getX() - lastX;
            transY += event.getY() - lastY;
            matrixChanged(true);
        } else if (dropperMode) {
            if (action == MotionEvent.ACTION_UP)
                pickColor(x, y);
        } else if (canvasMode == 1)
            drawStroke(event, action, x, y);
        else if (canvasMode == 2) {
            CanvasObject hit = objectAt(x, y, penSettingInfo.getEraserSize() / 2f);
            if (hit instanceof StrokeData)
                removeOld(hit);
        } else if (canvasMode == 4 && action == MotionEvent.ACTION_UP)
            tapText(event, x, y);
        else if (canvasMode == 5 && action == MotionEvent.ACTION_UP)
            fill(objectAt(x, y, 0));
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private void pinch(MotionEvent event, int action) {
        float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (action == MotionEvent.ACTION_MOVE && lastSpan > 0) {
            float factor = span / lastSpan;
            float midX = (event.getX(0) + event.getX(1)) / 2;
            float midY = (event.getY(0) + event.getY(1)) / 2;
            zoom *= factor;
            transX = midX - (midX - transX) * factor;
            transY = midY - (midY - transY) * factor;
            matrixChanged(true);
        }
        lastSpan = action == MotionEvent.ACTION_POINTER_UP ? 0 : span;
    }

    private void drawStroke(MotionEvent event, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            currentStroke = new StrokeData();
            currentStroke.penType = penSettingInfo.getPenType();
            currentStroke.color = penSettingInfo.getColor();
            currentStroke.alpha = penSettingInfo.getAlpha();
            currentStroke.size = penSettingInfo.getPenSize();
        }
        if (currentStroke == null)
            return;
        if (historicalEvents)
            for (int i = 0; i < event.getHistorySize(); i++)
                currentStroke.add((event.getHistoricalX(i) - transX) / zoom, (event.getHistoricalY(i) - transY) / zoom,
                        event.getHistoricalPressure(i));
        currentStroke.add(x, y, event.getPressure());
        invalidate();
        if (action == MotionEvent.ACTION_UP) {
            StrokeData stroke = currentStroke;
            currentStroke = null;
            addNew(stroke);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            currentStroke = null;
        }
    }

    private void pickUp() {
        CanvasObject hit = objectAt(downX, downY, 0);
        currentStroke = null;
        if (hit instanceof StrokeData && removeLongPressStroke) {
            removeOld(hit);
        } else if (hit != null && selectionEnabled && (textLongClickSelect || !(hit instanceof TextData))) {
            selected = hit;
            if (objectListener != null)
                objectListener.a(hit, false, true);
            if (longPressListener != null)
                longPressListener.a();
        }
    }

    private void moveSelected(int action, float dx, float dy) {
        final CanvasObject object = selected;
        if (action == MotionEvent.ACTION_MOVE) {
            object.offset(dx, dy);
            if (longPressListener != null)
                longPressListener.a(dx, dy);
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            selected = null;
            final float totalX = (lastX - transX) / zoom - downX;
            final float totalY = (lastY - transY) / zoom - downY;
            changed(object);
            record(() -> {
                object.offset(-totalX, -totalY);
                changed(object);
            }, () -> {
                object.offset(totalX, totalY);
                changed(object);
            });
        }
    }

    private void pickColor(float x, float y) {
        CanvasObject hit = objectAt(x, y, 0);
        if (hit == null)
            return;
        int color = hit.color();
        penSettingInfo.setColor(color);
        penSettingInfo.setAlpha(color >>> 24);
        if (dropperListener != null)
            dropperListener.a(color);
    }

    private void fill(final CanvasObject hit) {
        final int color = objectSettingInfo.getColor();
        final int old;
        if (hit instanceof StrokeData) {
            if (objectListener != null && !objectListener.a((StrokeData) hit))
                return;
            old = hit.color();
            ((StrokeData) hit).setFill(color);
        } else if (hit instanceof ShapeData) {
            old = hit.color();
            ((ShapeData) hit).setFill(color);
        } else {
            return;
        }
        changed(hit);
        record(() -> {
            fillWith(hit, old);
        }, () -> {
            fillWith(hit, color);
        });
    }

    private void fillWith(CanvasObject object, int color) {
        if (object instanceof StrokeData)
            ((StrokeData) object).setFill(color);
        else
            ((ShapeData) object).setFill(color);
        changed(object);
    }

    // ---- text boxes

    private void tapText(MotionEvent event, float x, float y) {
        if (textBox != null) {
            commitText();
            return;
        }
        textBox = new ExEditText(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textBoxWidth, textBoxHeight);
        params.leftMargin = (int) event.getX();
        params.topMargin = (int) event.getY();
        textBox.setTextSize(textSettingInfo.getTextSize());
        textBox.setTextColor(textSettingInfo.getTextColor());
        textBox.setOnTouchListener(textViewTouchListener);
        textBox.setOnHoverListener(textViewHoverListener);
        textBoxX = x;
        textBoxY = y;
        addView(textBox, params);
        textBox.requestFocus();
    }

    private void commitText() {
        if (textBox == null)
            return;
        String text = textBox.getText().toString();
        removeView(textBox);
        textBox = null;
        if (text.length() == 0)
            return;
        TextData data = new TextData();
        data.text = text;
        data.textSize = textSettingInfo.getTextSize();
        data.color = textSettingInfo.getTextColor();
        data.style = textSettingInfo.getTextStyle();
        data.fontName = textSettingInfo.getFontName();
        data.alignment = Layout.Alignment.ALIGN_NORMAL;
        data.rect = new RectF(textBoxX, textBoxY, textBoxX + textBoxWidth / zoom, textBoxY + textBoxHeight / zoom);
        addNew(data);
    }

    public void setOnSelectedTextViewTouchListener(View.OnTouchListener listener) {
        textViewTouchListener = listener;
        if (textBox != null)
            textBox.setOnTouchListener(listener);
    }

    public void setOnSelectedTextViewHoverListener(View.OnHoverListener listener) {
        textViewHoverListener = listener;
        if (textBox != null)
            textBox.setOnHoverListener(listener);
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.concat(matrix);
        if (canvasWidth > 0 && canvasHeight > 0)
            canvas.clipRect(0, 0, canvasWidth, canvasHeight);
        Paint paint = drawObjects(canvas);
        if (eraserCursorVisible && canvasMode == 2) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xFF000000);
            canvas.drawCircle((lastX - transX) / zoom, (lastY - transY) / zoom, penSettingInfo.getEraserHoverWidth() / 2f, paint);
        }
        canvas.restore();
    }

    private Paint drawObjects(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(antiAliasing);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (CanvasObject object : objects)
            object.draw(canvas, paint);
        if (currentStroke != null)
            currentStroke.draw(canvas, paint);
        return paint;
    }

    /** Draws the objects, without the view matrix, into the bitmap. */
    public void drawInto(Bitmap bitmap) {
        drawObjects(new Canvas(bitmap));
    }

    /** A wave drawn across a bitmap with the given pen settings. */
    public Bitmap createPenPreview(PenSettingInfo info, int width, int height) {
        StrokeData stroke = new StrokeData();
        stroke.penType = info.getPenType();
        stroke.color = info.getColor();
        stroke.alpha = info.getAlpha();
        stroke.size = info.getPenType() == PenSettingInfo.ERASER ? info.getEraserSize() : info.getPenSize();
        for (int i = 0; i <= 10; i++)
            stroke.add(width * (0.1f + 0.08f * i), height / 2f + height / 4f * (float) Math.sin(i * Math.PI / 5), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(antiAliasing);
        paint.setStrokeCap(Paint.Cap.ROUND);
        stroke.draw(new Canvas(bitmap), paint);
        return bitmap;
    }

    // ---- listeners

    public void setOnCanvasMatrixChangeListener(CanvasMatrixChangeListener listener) {
        matrixListener = listener;
    }

    public void setOnModeChangedListener(ModeChangedListener listener) {
        modeListener = listener;
    }

    public void setOnObjectListener(ObjectListener listener) {
        objectListener = listener;
    }

    public void setOnSettingViewShowListener(SettingViewShowListener listener) {
        settingViewShowListener = listener;
    }

    public void setOnDropperColorChangeListener(DropperColorChangeListener listener) {
        dropperListener = listener;
    }

    public void setOnHistoryChangeListener(HistoryChangeListener listener) {
        historyListener = listener;
    }

    public void setOnLongPressListener(LongPressListener listener) {
        longPressListener = listener;
    }
}
