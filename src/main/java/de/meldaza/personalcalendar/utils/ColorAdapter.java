/*
 * Feeds color swatches to a grid or list from an Integer array picked by the constructor: a
 * built-in palette, the shared defaultColors array, or a copy of the caller's array. getView
 * either inflates the colorSwatchItem layout and keeps its swatch view in a SwatchHolder tag, or
 * builds a bordered BorderView square; both paint colors[position] as the background. getItem and
 * getItemId carry no data, so callers read colors by position.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import unnamed.ResourceIds;
import unnamed.ViewIds;

public final class ColorAdapter extends BaseAdapter {
  private Context context;
  /**
   * Set only by the constructor that takes an array and a boolean; it picks the inflated-layout
   * branch in getView.
   */
  private boolean useLayoutResource = false;
  public static Integer[] defaultColors = {
	Color.parseColor("#7ebbc7"), Color.parseColor("#9ec6d8"), Color.parseColor("#01b2ca"),
	Color.parseColor("#7dcfb6"), Color.parseColor("#1d4e89"), Color.parseColor("#d2b29c"),  
	Color.parseColor("#e3868f"), Color.parseColor("#f89356"), Color.parseColor("#ead98c"),  
	Color.parseColor("#955252"), Color.parseColor("#c6cbce"), Color.parseColor("#7da1be"),
	Color.parseColor("#4e6e38"), Color.parseColor("#7f803f"), Color.parseColor("#c78d6c"), 
	Color.parseColor("#888689"), Color.parseColor("#b390b1"), Color.parseColor("#00b0db"),
	Color.parseColor("#006982"), Color.parseColor("#b4c800"), Color.parseColor("#69b42d"),
	Color.parseColor("#5a5a5a"), Color.parseColor("#919191")
  };
  /**
   * Stays null when an array constructor receives null, and getCount then throws
   * NullPointerException.
   */
  public Integer[] colors;
  
  public ColorAdapter(Context c) {
    this.context = c;
    this.colors = new Integer[] {
	Color.parseColor("#ff04b5ff"), Color.parseColor("#ffd7b0ff"), 
	Color.parseColor("#ff9ee9ac"), Color.parseColor("#ffffffff"), 
	Color.parseColor("#ffffefb1"), Color.parseColor("#ffffd1a3"), 
	Color.parseColor("#ffcaffc6"), Color.parseColor("#ffe9ffac"), 
	Color.parseColor("#ffffdada"), Color.parseColor("#fffec9ff"), 
	Color.parseColor("#ffd6d9ff"), Color.parseColor("#ff6bcdff"), 
	Color.parseColor("#ff63fffd"), Color.parseColor("#ffffb076"), 
	Color.parseColor("#fffaa9ff"), Color.parseColor("#ff968bd9"), 
	Color.parseColor("#ffffacac"), Color.parseColor("#ff92ffa9"), 
	Color.parseColor("#fffffe87"), 
	0xFFFF0000, 0xFF000000, 0xFF444444, 0xFF888888, 0xFFCCCCCC
    };
  }
  
  public ColorAdapter(Context c, boolean useDefaultColors) {
    this.context = c;
    // Shares the static array rather than copying it, so writes through colors reach every adapter
    // built this way.
    this.colors = defaultColors;
  }

  public ColorAdapter(Context c, Integer[] colorArray) {
    this.context = c;
    // The clone keeps later edits to the caller's array out of the adapter; the Integer elements
    // themselves are immutable.
    if (colorArray != null)
        this.colors = colorArray.clone();
  }
  
  public ColorAdapter(Context c, Integer[] colorArray, boolean useResource) {
    this.context = c;
    this.useLayoutResource = true;
    if (colorArray != null)
        this.colors = colorArray.clone();
  }
  
  public final int getCount() {
    return this.colors.length;
  }

  public final Object getItem(int position) {
    return null;
  }

  public final long getItemId(int position) {
    return 0;
  }
  
  public final View getView(final int position,
                              View convertView,
                              ViewGroup parent) {
      if (this.useLayoutResource) {
          LayoutInflater inflater = (LayoutInflater)
                  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          SwatchHolder viewHolder;
          if (convertView == null) {
              // no view to re-use, create new
              convertView = inflater.inflate(ResourceIds.colorSwatchItem, null);
              viewHolder = new SwatchHolder();
              viewHolder.swatchView =  convertView.findViewById(ViewIds.colorSwatch);
              convertView.setTag(viewHolder);
          } else {
              // use holder embedded in view
        	  viewHolder = (SwatchHolder)convertView.getTag();
          }
          viewHolder.swatchView.setBackgroundColor(this.colors[position]);
      } else {
          BorderView swatch;
          if (convertView == null) {
          // no swatch to re-use
             swatch = new BorderView(this.context);
             convertView = swatch;
             // useLayoutResource is false in this branch, so every swatch is 75 by 75 pixels, with
             // 8 pixels of padding on each side.
             swatch.setLayoutParams(new AbsListView.LayoutParams((
                 this.useLayoutResource ? parent.getWidth() : 75), 75));
             swatch.setPadding(8, 8, 8, 8);
         } else {
             // Recycled views here are expected to be BorderViews created by this branch.
             swatch = (BorderView) convertView;
         }
         // The background is the swatch color; BorderView's onDraw then strokes its outline on
         // top.
         swatch.setBackgroundColor(colors[position]);
         }
      return convertView;
  }
}
