/*
 * Vertical scroll view that lets touches reach itself and its children but never reports them as
 * handled.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PCalScrollView extends ScrollView {

    public PCalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PCalScrollView(Context context, AttributeSet attrs) {
       this(context, attrs, 0);
    }
        
    public PCalScrollView(Context context) {
       this(context, null);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
    	
    	super.dispatchTouchEvent(ev);
    	
    	// Returning false on the down event means the parent stops delivering the rest of that
    	// gesture to this view.
    	return false;
    }    
     
    @Override
    public boolean onTouchEvent(MotionEvent event){	
    	// Returning false also bypasses ScrollView's own drag scrolling.
    	return false;
    }
    
    
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) 
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    
}
