/*
 * Lays out a list of timed weather forecast items as a grid of rows with four cells each, padding
 * the first row so that the first day's items end at its last cell. updateStartOffset counts the
 * items that fall on the first item's day. From that count, getCount and getView derive a number
 * of leading empty cells, map each row and cell to an item index, give rows alternating
 * backgrounds in pairs and show a date label on the rows that open a day. Rows are reused through
 * a ForecastViewHolder kept as the view tag.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.view.CalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import unnamed.ColorProfile;
import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

public final class ForecastGridAdapter extends ForecastAdapter
{
	private static final Typeface regularTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	private static final Typeface semiboldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	
	/**
	 * The first day's item count modulo 8, so it is in the range 0 to 7. It sets the number of
	 * empty leading cells: 4 minus the offset when the offset is 4 or less, otherwise 8 minus it.
	 */
	private int startOffset = 0;
	
	public ForecastGridAdapter(final Context context, final ArrayList items)
	{
	    super(context, items);
	    
	    final Date current = new Date();
	    
	    // Must run whenever items change, because getCount and getView both depend on the offset.
	    this.updateStartOffset();
	}
	
	@Override
	public final void setItems(final ArrayList newItems)
	{
	    this.items = newItems;
	    
	    final Date current = new Date();
	    
	    this.updateStartOffset();
	}
	
	@Override
	public final int getCount() 
	{
	    if(this.items == null)
	    {
	    	return(0);
	    }
	    else
	    {
	        // Rows = (size + lead + 3) / 4, a ceiling division. For 40 items with an offset of 3,
	        // the lead is 1, giving (40 + 1 + 3) / 4 = 11 rows.
	        return (this.items.size() == 0 ? 0 : ((this.items.size() + (this.startOffset <= 4 ? 4 - this.startOffset : 8 - this.startOffset) + 3) / 4));
	    }
	}
	
	// counts the entries belonging to the first day
	private void updateStartOffset()
	{
	    // An empty or null list gives an offset of 0.
	    if(this.items == null || this.items.size() == 0)
	    {
	        this.startOffset = 0;
	        return;
	    }
		
	    int refday = 0;
	    boolean done = false;
	    int i = 0;
		while(!done)
		{
			try
			{
			    ForecastItem forecastItem = (ForecastItem)this.items.get(i);
			    // Timestamps are in seconds and are scaled to milliseconds for the shared
			    // currentDate.
			    currentDate.setTime((long)1000*(forecastItem.timestamp));
			    
			    if(i == 0)
				{
			    	// getDate is the day of the month in the default time zone. Days are told
			    	// apart only by that number.
			    	refday = currentDate.getDate();
			    	i++;
				}
				else if(refday != currentDate.getDate())
				{
					done = true;
				}
				else
				{
					i++;
				}
			}
			catch(Exception er)
			{
				this.startOffset = i % 8;
				return;
			}
		}
		
		// The loop stops at the first item on a new day, so i is the first day's count. For
		// example, items at 15:00, 18:00 and 21:00 followed by the next day give 3.
		this.startOffset = i % 8;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		ForecastViewHolder holder;
		
		if(convertView == null)
		{
			convertView = (View)this.inflater.inflate(ResourceIds.forecastListItem, null);
			holder = new ForecastViewHolder();
			// The colors are captured once per inflated row, so a reused row keeps the main color
			// from the time it was created.
			holder.backgroundColor = PersonalCalendarMain.mainColor;
			holder.textColor = ColorProfile.contrastTextColor(holder.backgroundColor);
			holder.dateLabel = (TextView) convertView.findViewById(ViewIds.forecastDate);
			
			TableRow currentRow = ((TableRow) convertView.findViewById(ViewIds.forecastRow));
			
			// Cell i of each holder array is child i of the row.
			for(int i = 0; i < 4; i++)
			{
				holder.timeTexts[i] = (TextView) currentRow.getChildAt(i).findViewById(ViewIds.forecastTime);
				holder.temperatureTexts[i] = (TextView) currentRow.getChildAt(i).findViewById(ViewIds.temperature);
				holder.tenthsTexts[i] = (TextView) currentRow.getChildAt(i).findViewById(ViewIds.temperatureTenths);
				holder.descriptionTexts[i] = (TextView) currentRow.getChildAt(i).findViewById(ViewIds.description);
				holder.humidityTexts[i] = (TextView) currentRow.getChildAt(i).findViewById(ViewIds.humidity);
				holder.rainTexts[i] = (TextView) currentRow.getChildAt(i).findViewById(ViewIds.rain);
				holder.snowTexts[i] = (TextView) currentRow.getChildAt(i).findViewById(ViewIds.snow);
				holder.iconViews[i] = (ImageView) currentRow.getChildAt(i).findViewById(ViewIds.weatherIcon);
				holder.spacerTexts[i] = (TextView) currentRow.getChildAt(i).findViewById(ViewIds.spacer);
				holder.separatorTexts[i] = (TextView) currentRow.getChildAt(i).findViewById(ViewIds.separator);
			}
	
			convertView.setTag(holder);
		}
		else
		{
			holder = (ForecastViewHolder)convertView.getTag();
		}
		
		// With an offset above 4, the first day fills rows 0 and 1, so pairs start at 0: rows 0
		// and 1 are light, rows 2 and 3 are grey, and labels appear on rows 0 and 2.
		if(this.startOffset > 4)
		{
			if(position % 4 == 0 || position % 4 == 1)
			{
				convertView.setBackgroundColor(Color.rgb(254,254,254));
				
				if(position % 4 == 0)
				{
					holder.dateLabel.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.dateLabel.setVisibility(View.GONE);
				}
			}
			else
			{
				convertView.setBackgroundColor(Color.rgb(238,238,238));
				
				if(position % 4 == 2)
				{
					holder.dateLabel.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.dateLabel.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			// Otherwise row 0 stands alone: it is light and labelled, rows 1 and 2 are grey with a
			// label on 1, rows 3 and 4 are light with a label on 3, and so on.
			if(position % 4 == 0 || position % 4 == 3)
			{
				convertView.setBackgroundColor(Color.rgb(254,254,254));
				
				if(position % 4 == 3 || position == 0)
				{
					holder.dateLabel.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.dateLabel.setVisibility(View.GONE);
				}
			}
			else
			{
				convertView.setBackgroundColor(Color.rgb(238,238,238));
				
				if(position % 4 == 1)
				{
					holder.dateLabel.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.dateLabel.setVisibility(View.GONE);
				}
			}
		}
		
		holder.dateLabel.setBackgroundColor(holder.backgroundColor);
		holder.dateLabel.setTextColor(holder.textColor);
		
		if(this.items == null)
		{
			holder.dateLabel.setText((String)(this.context.getString(StringIds.noForecast)));
		}
		else
		{
			int startCol = 0;
			
			// Only the first row skips cells. startCol equals the lead used in getCount.
			if(position == 0)
		    {
		        if(this.startOffset > 4)
        	    {
        	        startCol = 8 - this.startOffset;
        	    }
        	    else
        	    {
        	        startCol = 4 - this.startOffset;
        	    }
		    }
			
			if(position == 0)
		    {
			    // Hides the leading cells of row 0. For an offset of 3 this is one cell, and for 6
			    // it is two.
			    for(int i = 0; i < (4 - (this.startOffset % 4)); i++)
			    {
			    	holder.timeTexts[i].setVisibility(View.INVISIBLE);
					holder.temperatureTexts[i].setVisibility(View.INVISIBLE);
					holder.tenthsTexts[i].setVisibility(View.INVISIBLE);
					holder.descriptionTexts[i].setVisibility(View.INVISIBLE);
					holder.humidityTexts[i].setVisibility(View.INVISIBLE);
					holder.rainTexts[i].setVisibility(View.GONE);
					holder.snowTexts[i].setVisibility(View.GONE);
					holder.iconViews[i].setVisibility(View.INVISIBLE);
					holder.spacerTexts[i].setVisibility(View.INVISIBLE);
					holder.separatorTexts[i].setVisibility(View.INVISIBLE);
			    }
		    }
			
			//update the text fields
		    for(int i = startCol; (i < 4); i++)
			{
				// Item index = row * 4 + cell - lead. For a lead of 1, row 2 and cell 3, that is
				// 10. Indexes past the end leave the cell hidden.
				if(((position * 4) + i - (this.startOffset <= 4 ? 4 - this.startOffset : 8 - this.startOffset) < this.items.size()))
				{
					ForecastItem forecastItem = ((ForecastItem)this.items.get(position * 4 + i - (this.startOffset <= 4 ? 4 - this.startOffset : 8 - this.startOffset)));
					
					currentDate.setTime((long)1000*forecastItem.timestamp);
					
					// The label takes the date of cell 0, or on row 0 of each shown cell in turn,
					// which ends with the last one.
					if(i == 0 || position == 0)
					{
						// Only the day of the month is compared with today's.
						if(position == 0 && currentDate.getDate() == CalendarView.getTodayCalendar().get(Calendar.DAY_OF_MONTH))
						{	
							holder.dateLabel.setText(StringIds.today);
						}
						else
						{
							holder.dateLabel.setText(dateFormat.format(currentDate));
						}
					}
		        	
					// Makes the cell visible again, since it may have been hidden when the view
					// was bound to an earlier row.
					holder.timeTexts[i].setVisibility(View.VISIBLE);
					holder.temperatureTexts[i].setVisibility(View.VISIBLE);
					holder.tenthsTexts[i].setVisibility(View.VISIBLE);
					holder.descriptionTexts[i].setVisibility(View.VISIBLE);
					holder.humidityTexts[i].setVisibility(View.VISIBLE);
					holder.iconViews[i].setVisibility(View.VISIBLE);
					holder.spacerTexts[i].setVisibility(View.VISIBLE);
					holder.separatorTexts[i].setVisibility(View.VISIBLE);
		        	
		        	holder.timeTexts[i].setText(timeFormat.format(currentDate));
		        	
					// "12.3" is split into "12" and "3". The character between them, the locale's
					// decimal separator, is dropped.
					String forecastTemperature = String.format("%.1f", forecastItem.temperatureInfo.temperature);
					holder.temperatureTexts[i].setText(forecastTemperature.substring(0, forecastTemperature.length() - 2));
					
					forecastTemperature = forecastTemperature.substring(forecastTemperature.length() - 1);
		        	holder.tenthsTexts[i].setText(forecastTemperature);
					
		        	holder.descriptionTexts[i].setText(forecastItem.details.weather.getDescription());
					
					holder.humidityTexts[i].setText(forecastItem.details.humidity.getValue()+"% "+this.context.getString(StringIds.humidity));
		        	
					// Rain under 1 is hidden. Values of 1 or more are rounded, so 2.6 shows as "3
					// mm".
					if(forecastItem.details.rain.getValue() >= 1)
					{
					    String rainText = String.format("%.0f", forecastItem.details.rain.getValue());
					    
					    holder.rainTexts[i].setText((rainText+" mm "+(String)this.context.getString(StringIds.rain)));
					    
						holder.rainTexts[i].setVisibility(View.VISIBLE);
					}
					else
					{
						holder.rainTexts[i].setVisibility(View.GONE);
					}
					
					if(forecastItem.details.snow.getValue() >= 1)
		        	{
		        	    String snowText = String.format("%.0f", forecastItem.details.snow.getValue());
		        	    
		        	    holder.snowTexts[i].setText(snowText+" mm "+(String)this.context.getString(StringIds.snow));
		        	    
		        		holder.snowTexts[i].setVisibility(View.VISIBLE);
		        	}
		        	else
		        	{
		        		holder.snowTexts[i].setVisibility(View.GONE);
		        	}
					
					int iconID = forecastItem.details.weather.getId();
					// Code 500 with humidity above 70 is shown with the icon under key 5002.
					if(iconID == 500 && forecastItem.details.humidity.getValue() > 70)
					{
						iconID = 5002;
					}
					
					String locIcon = forecastItem.details.weather.getIcon();
					// For a weather icon ending in "n", the code times ten is used only when that
					// key exists. For example, 800 becomes 8000.
					if(locIcon != null && locIcon.endsWith("n") && iconsByCode.containsKey(iconID * 10))
					{
						iconID *= 10;
					}
					
					holder.iconViews[i].setImageBitmap((Bitmap)iconsByCode.get(iconID));
				}
				else
				{
					// Cells past the end of the list are hidden but keep their width, except for
					// the icon and snow views, which are removed from layout.
					holder.timeTexts[i].setVisibility(View.INVISIBLE);
					holder.temperatureTexts[i].setVisibility(View.INVISIBLE);
					holder.tenthsTexts[i].setVisibility(View.INVISIBLE);
					holder.descriptionTexts[i].setVisibility(View.INVISIBLE);
					holder.humidityTexts[i].setVisibility(View.INVISIBLE);
					holder.rainTexts[i].setVisibility(View.INVISIBLE);
						
					holder.snowTexts[i].setVisibility(View.GONE);
					
					holder.iconViews[i].setVisibility(View.GONE);
					
					holder.spacerTexts[i].setVisibility(View.INVISIBLE);
					holder.separatorTexts[i].setVisibility(View.INVISIBLE);
				}
			}
		}

		return convertView;
	}
}
