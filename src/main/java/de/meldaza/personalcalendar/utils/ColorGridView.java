/*
 * A GridView that, once its column count is known, sizes its height to show every row instead of
 * scrolling, using a row height of 85 plus 10 above and below. On API 11 and later the column
 * count comes from getNumColumns; on older versions it is estimated from the current width, which
 * is 0 before the first layout, so that first pass uses the standard measurement.
 */
package de.meldaza.personalcalendar.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

public class ColorGridView extends GridView {
    public ColorGridView(Context context) {
        super(context);
    }

    public ColorGridView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {      
    	int numColumns = 0;
    
 	   if (Build.VERSION.SDK_INT >= 11){ 		
    	   numColumns = getNumColumns();    
 	   } else {
 		   int gridWidth = getWidth();  
 		   if (gridWidth > 0){ 			  
 			   gridWidth = gridWidth - 20; 
 			   // 20 is taken off the width before dividing by the 85 column width; example: width
 			   // 360 gives 340 / 85 = 4 columns.
 			   numColumns = gridWidth / 85;
 		   }
       } 
 	   
 	  if (numColumns > 0){    
 	   int itemHeight = 85;
     
 	   int totalHeight = 0;
       ListAdapter adapter = getAdapter();

 	   int numItems = adapter!=null?adapter.getCount():0;
 	   // Rounds up so a partial last row still gets space; example: 10 items in 4 columns give 2 +
 	   // 1 = 3 rows and a height of 3 * 85 + 20 = 275.
 	   int rows = numItems / numColumns + ((numItems % numColumns > 0) ? 1 : 0);
       totalHeight = (rows * itemHeight) + (10 * 2);
       
 	   setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), totalHeight);    
       requestLayout();  
       
 	  } else    	
 		  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
     
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public int getNumColumns(){    
 	   return super.getNumColumns();  
 	}
     

}
