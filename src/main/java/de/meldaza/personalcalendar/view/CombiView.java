/*
 * Hosts a flipper of month pages together with a day view and a date view, all inflated from one
 * layout and looked up by tag rather than by id. In widget mode the constructor switches every
 * month page and both other views into widget mode before first display. Instance state is wrapped
 * in a Bundle that also carries the scroll position of the enclosing ScrollView, which is
 * reapplied after restore.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import unnamed.ResourceIds;
import unnamed.ViewIds;

/**
 * Class for drawing the Month/Day view.
 */
public class CombiView extends LinearLayout {

    private static final String TAG = CombiView.class.getSimpleName();

    public CombiView(Context c) {
        this(c, null, false);
    }

    public CombiView(Context c, boolean inWidget) {
        this(c, null, inWidget);
    }

    public CombiView(Context c, AttributeSet as) {
        this(c, as, false);
    }

    public CombiView(Context c, AttributeSet as, boolean inWidget) {
        super(c, as);
        LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        if (layoutInflater != null) {
            layoutInflater.inflate(ResourceIds.combiLayout, this);
        }
        if (inWidget) {
	        ViewFlipper flipper = (ViewFlipper)findViewWithTag("ViewFlipper");
	        // Every flipper child is switched, not only the current one, because any page can be
	        // flipped into view later.
	        for(int i = 0; i < flipper.getChildCount(); i++) {
	            MonthView monthView = (MonthView)flipper.getChildAt(i).findViewWithTag("MonthView");
                monthView.setWidgetMode(true);
	            monthView.resetDayCalendar();
	        }
	        dayView().widgetMode = true;
	        dateView().widgetMode = true;
        }
    }

    public final MonthView currentMonthView() {
        return (MonthView)((ViewFlipper)findViewWithTag("ViewFlipper")).getCurrentView().findViewWithTag("MonthView");
    }

    public final DateView dateView() {
        return (DateView)findViewWithTag("DateView");
    }

    public final DayView dayView() {
        return (DayView)findViewWithTag("DayView");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The flag is set before measuring so that a size change also repaints the visible month.
        currentMonthView().needsRedraw = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state other than a Bundle goes straight to the superclass unchanged.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
        } else {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("cv_super_state");
            int pos = bundle.getInt("scrollpos");
            ScrollView scrollView = (ScrollView)findViewById(ViewIds.combiScrollView);
            // Posting defers the scroll to the view's message queue, so it runs after the restored
            // layout instead of during restore.
            scrollView.post(new ScrollViewRunnable(this, scrollView, pos));
            super.onRestoreInstanceState(superState);
        }
    }
 
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("cv_super_state", super.onSaveInstanceState());
        // These keys have to match the ones onRestoreInstanceState reads.
        bundle.putInt("scrollpos", ((ScrollView)findViewById(ViewIds.combiScrollView)).getScrollY());
        return bundle;
    }
}
