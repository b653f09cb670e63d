/*
 * Turns CalendarAccount items into rows for calendar pickers. The constructor fixes the mode:
 * single select with a radio button checked at selectedIndex, multiselect with checkboxes showing
 * each account's hidden flag, compact rows without subtitle, or rows tinted in each account's
 * color. getView inflates a row only when no view is recycled, stores its child views in a
 * ViewHolder tag, and refills the fields from the item at that position on each call. Counting,
 * lookup and add go through the adapter's own items list rather than the base ArrayAdapter
 * storage.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.CalendarAccount;
import unnamed.ColorProfile;
import unnamed.ResourceIds;
import unnamed.ViewIds;

public final class CalendarListAdapter extends ArrayAdapter {
    /**
     * Backs getCount, getItem and getView; the list constructors share the caller's list with the
     * base class, while the tinting constructor starts its own empty list that the base class
     * never sees.
     */
    private ArrayList items;
    private LayoutInflater inflater;
    private int layoutResource;
    /**
     * Row whose radio button is checked; the default -1 matches no position, and only the
     * selectedPosition constructor sets it.
     */
    private int selectedIndex = -1;
    private boolean tintRows = false;
    private boolean multiSelect;
    /**
     * True only when the layout is calendarItemCompact, except that the multiselect constructor
     * forces false; compact rows hide the subtitle and get no check control.
     */
    private boolean compactMode;
    /**
     * Optional extra view that takes the color of whichever row was bound most recently while
     * tinting.
     */
    private View tintedView;

    public CalendarListAdapter(Context context, int resource, ArrayList arrayList, int selectedPosition) {
        super(context, resource, arrayList);
        this.inflater = LayoutInflater.from(context);
        this.layoutResource = resource;
        this.items = arrayList;
        this.selectedIndex = selectedPosition;
        this.multiSelect = false;
        this.compactMode = resource == ResourceIds.calendarItemCompact;
    }

    public CalendarListAdapter(Context context, int resource, ArrayList arrayList, boolean multiselect) {
        super(context, resource, arrayList);
        this.inflater = LayoutInflater.from(context);
        this.layoutResource = resource;
        this.items = arrayList;
        this.multiSelect = multiselect;
        this.compactMode = false;
    }

    public CalendarListAdapter(Context context, int resource, boolean tintRows, View tintedView) {
        super(context, resource);
        this.inflater = LayoutInflater.from(context);
        this.layoutResource = resource;
        this.items = new ArrayList();
        this.multiSelect = false;
        this.compactMode = resource == ResourceIds.calendarItemCompact;
        this.tintRows = tintRows;
        this.tintedView = tintedView;
    }

    /**
     * Constructor to create a simple, single-select list with no tinting
     */
    public CalendarListAdapter(Context context, int resource) {
        this(context, resource, false, null);
    }

    @Override
	public final void add(Object obj) {
        // Adds to the adapter's own list rather than the base class storage; a non-CalendarAccount
        // throws ClassCastException, and no change notification is sent here.
        items.add((CalendarAccount) obj); 
    }    

    @Override
	public final int getCount() {
        return this.items.size();
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    @Override
    public final Object getItem(int index) {
        return this.items.get(index);
    }

    @Override
	public final long getItemId(int position) {
        // Ids are just positions, so they shift when items are inserted or removed.
        return position;
    }
    
    /**
     * Find the array index of the item containing the given account
     * 
     * @param account CalendarAccount to find
     * @return index of item, or -1 if not found
     */
    public final int findItemIndex(CalendarAccount account) {
        // Matching uses the account's equals, so the first equal entry wins.
        return items.indexOf(account);
    }

    @Override
	public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {  // no view to re-use, create new
        	// Multiselect rows use the calendarItemMultiSelect layout, whatever resource the
        	// adapter was given.
        	convertView = this.inflater.inflate(
        			this.multiSelect ? ResourceIds.calendarItemMultiSelect : this.layoutResource, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView)convertView.findViewById(ViewIds.calendarTitle);
            viewHolder.iconView = (ImageView)convertView.findViewById(ViewIds.calendarIcon);
            viewHolder.colorView = convertView.findViewById(ViewIds.calendarColor);
            viewHolder.subtitleView = (TextView)convertView.findViewById(ViewIds.calendarSubtitle);
            // Compact and multiselect never both hold, so each row gets a checkbox, a radio
            // button, or, in compact mode, neither; the holder fields left unset stay null.
            if(compactMode)
            	viewHolder.subtitleView.setVisibility(View.GONE);
            else if (this.multiSelect)
                viewHolder.checkBox = (CheckBox)convertView.findViewById(ViewIds.calendarCheckBox);
 else
         viewHolder.radioButton = (RadioButton)convertView.findViewById(ViewIds.calendarRadioButton);
            convertView.setTag(viewHolder);
        } else { // convertView != null: use holder embedded in view
            // Recycled views are taken to come from this adapter, so their tag holds a ViewHolder
            // built for the same mode.
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // A negative position returns the view unfilled.
        if (position >= 0) {
        	viewHolder.titleView.setText(
                     ((CalendarAccount)this.items.get(position)).getName());
            // Layouts without a calendarIcon view leave iconView null; otherwise the icon shows
            // only for visible accounts.
            if (viewHolder.iconView != null) {
                viewHolder.iconView.setVisibility(((CalendarAccount)this.items.get(position)).isVisible() ? View.VISIBLE : View.GONE);
              }  
            viewHolder.colorView.setBackgroundColor(
                    ((CalendarAccount)this.items.get(position)).getColor());
            if (this.tintRows) {   // tint whole background of convertView
            	convertView.setBackgroundColor(
                        ((CalendarAccount)this.items.get(position)).getColor());
            	// ColorProfile picks a title color that contrasts with the row color.
            	viewHolder.titleView.setTextColor(
                      ColorProfile.contrastTextColor(
                    		  ((CalendarAccount)this.items.get(position)).getColor()));
                if (this.tintedView != null)
                    this.tintedView.setBackgroundColor(((CalendarAccount)this.
                            items.get(position)).getColor());
            } // if tintRows
            if (!compactMode) {
            	viewHolder.subtitleView.setText(
                        ((CalendarAccount)this.items.get(position)).accountName);
                if (!((CalendarAccount) this.items.get(position)).isEnabled()) {
                	viewHolder.titleView.setEnabled(false);
                    viewHolder.subtitleView.setEnabled(false);
                    viewHolder.titleView.setTextColor(Color.GRAY);
                    viewHolder.subtitleView.setTextColor(Color.GRAY); 
                    if (this.multiSelect)
                        viewHolder.checkBox.setEnabled(false);
                    else
                        viewHolder.radioButton.setEnabled(false);
                } else {
                	viewHolder.titleView.setEnabled(true);
                    viewHolder.subtitleView.setEnabled(true);
                    // Each enabled-state property is reset because a recycled view may still carry
                    // the gray, disabled look of another account; with tinting the title keeps the
                    // contrast color set above, and the subtitle copies whatever color the title
                    // now has.
                    if (!this.tintRows)
                        viewHolder.titleView.setTextColor(Color.BLACK);
                    viewHolder.subtitleView.setTextColor(viewHolder.titleView.getCurrentTextColor());
                    if (this.multiSelect)
                        viewHolder.checkBox.setEnabled(true);
                    else
                        viewHolder.radioButton.setEnabled(true);
                }
                // The checkbox shows the account as not hidden; the radio button is checked only
                // at selectedIndex.
                if (this.multiSelect)
                    viewHolder.checkBox.setChecked(
                            !((CalendarAccount) this.items.get(position)).
                            isHidden());
                else
                    viewHolder.radioButton
                            .setChecked(position == selectedIndex);
            } // if !compactMode
        }
        return convertView;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {  // no view to re-use, create new
            // Drop-down rows use the given layout and force the subtitle visible, even in compact
            // mode, and bind only title, color and account name.
            convertView = this.inflater.inflate(this.layoutResource, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView)convertView.findViewById(ViewIds.calendarTitle);
            viewHolder.colorView = convertView.findViewById(ViewIds.calendarColor);
            viewHolder.subtitleView = (TextView)convertView.findViewById(ViewIds.calendarSubtitle);
            viewHolder.subtitleView.setVisibility(View.VISIBLE);
            convertView.setTag(viewHolder);
        } else { // convertView != null: use holder embedded in view
            viewHolder = (ViewHolder)convertView.getTag();
        }
        if (position >= 0) {
        	viewHolder.titleView.setText(
                    ((CalendarAccount)this.items.get(position)).getName());
            viewHolder.colorView.setBackgroundColor(
                    ((CalendarAccount)this.items.get(position)).getColor());
            viewHolder.subtitleView.setText(
                    ((CalendarAccount)this.items.get(position)).accountName);
        }
        return convertView;
    }

}
