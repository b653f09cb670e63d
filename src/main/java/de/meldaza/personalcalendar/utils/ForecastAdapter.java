/*
 * Turns a list of ForecastItem objects into forecast rows. The constructor prepares what getView
 * reads: a static map from weather condition id to an icon scaled to 24 dp, plus date and time
 * formats chosen from the "default_timeFormat" preference, the system 24-hour setting and the SDK
 * level. getView converts each item's timestamp to a Date, shows date plus time on the first row
 * and on rows at hour 0, and fills the other fields through a DayViewHolder kept in each row's
 * tag.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * Represents a custom ArrayAdapter which shows hourly or daily weather forecast
 * data.
 */
public class ForecastAdapter extends ArrayAdapter<Object>
{

	/**
	 * Default format of the date in the list.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("EE, d. MMM");
	/**
	 * Default format of the time in the list.
	 */
	public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	protected LayoutInflater inflater;
	protected Context context;
	/**
	 * A single Date is reused for every row; getView overwrites it before each use, so its value
	 * belongs only to the row being bound.
	 */
	protected Date currentDate = new Date();;
	/**
	 * The default zone is read once when the adapter is built.
	 */
	protected TimeZone timeZone = TimeZone.getDefault();
	/**
	 * A raw list whose elements are cast to ForecastItem. getCount calls size on it, so it must be
	 * non-null whenever the list asks for a count.
	 */
	protected ArrayList items;

	/**
	 * Mapping of the weather condition id to the correct weather icon.
	 */
	protected static HashMap iconsByCode = new HashMap();

	@SuppressWarnings("javadoc")
	@Override
	public int getCount()
	{
		return this.items.size();
	}

	@SuppressWarnings("javadoc")
	@Override
	public Object getItem(int position)
	{
		// The cast throws ClassCastException if the list holds anything but ForecastItem.
		return (ForecastItem) this.items.get(position);
	}

	@SuppressWarnings("javadoc")
	@Override
	public long getItemId(int position)
	{
		// The row position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@SuppressWarnings("javadoc")
	@Override
	public int getPosition(Object item)
	{
		return this.items.indexOf((ForecastItem) item);
	}

	@SuppressWarnings("javadoc")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A ViewHolder keeps references to children views to avoid
		// unneccessary calls
		// to findViewById() on each row.
		DayViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (null == convertView)
		{
			convertView =
				this.inflater.inflate(ResourceIds.forecastListItem, null);

			// Creates a ViewHolder and store references to the
			// children views
			// we want to bind data to.
			holder = new DayViewHolder();
			holder.weekdayText =
				(TextView) convertView.findViewById(ViewIds.forecastWeekday);
			holder.dayText = (TextView) convertView.findViewById(ViewIds.forecastDay);
			holder.monthText = (TextView) convertView.findViewById(ViewIds.forecastMonth);
			holder.yearText = (TextView) convertView.findViewById(ViewIds.forecastYear);
			holder.titleText = (TextView) convertView.findViewById(ViewIds.forecastTitle);
			holder.detailText = (TextView) convertView.findViewById(ViewIds.forecastDetails);
			holder.iconView = (ImageView) convertView.findViewById(ViewIds.forecastIcon);

			// The holder stored here is what the else branch reads back when the ListView hands
			// this row in again.
			convertView.setTag(holder);
		}
		else
		{
			// Get the ViewHolder back to get fast access to the TextViews
			holder = (DayViewHolder) convertView.getTag();
		}
		if (null != items)
		{
			// Timestamps are in seconds. The next statement multiplies by 1000 and subtracts the
			// default zone's offset at that instant, so timestamp 3600 in a zone one hour ahead of
			// UTC gives 3,600,000 - 3,600,000 = 0 ms.
			final ForecastItem item =
				(ForecastItem) items.get(position);

			// Bind the data efficiently with the holder
			this.currentDate.setTime((item.timestamp * 1000)
				- this.timeZone.getOffset(item.timestamp * 1000));

			// Rows whose hour is 0, and the first row whatever its hour, show date and time on
			// grey; other rows show only the time on white.
			if (this.currentDate.getHours() == 0 || position == 0)
			{
				holder.dayText.setText(this.dateFormat.format(this.currentDate)
					+ ", "
					+ this.timeFormat.format(this.currentDate));
				// Both branches set the background because a recycled row keeps the colour of
				// whatever row it last showed.
				convertView.setBackgroundColor(Color.rgb(231, 231, 231));
			}
			else
			{
				holder.dayText.setText(this.timeFormat.format(this.currentDate));
				convertView.setBackgroundColor(Color.rgb(255, 255, 255));
			}

			// The value is formatted with one decimal in the default locale, so 21.37 becomes
			// "21.4" or "21,4". The next two lines cut that into "21," and "4", putting a comma in
			// place of whichever separator the locale used.
			String temp =
				String.format("%.1f", item.temperatureInfo.temperature);
			holder.monthText.setText(temp.substring(0, temp.length() - 2) + ",");
			holder.yearText.setText(temp.substring(temp.length() - 1));
			holder.titleText.setText(item.details.weather.getDescription());
			holder.detailText.setText(item.details.humidity.getValue()
				+ "% "
				+ this.context.getString(StringIds.humidity));

			int iconCode =
				item.details.weather.getId();
			// Code 500 with humidity above 70 is remapped to 5002, the weatherLightRainHumid icon;
			// at exactly 70 the plain 500 icon stays.
			if (iconCode == 500)
			{
				if (item.details.humidity.getValue() > 70)
				{
					iconCode = 5002;
				}
			}
			// A code missing from the map yields null, which clears the icon instead of leaving a
			// recycled one.
			holder.iconView.setImageBitmap((Bitmap) iconsByCode.get(iconCode));
		}
		else
		{
			holder.weekdayText.setText(this.context.getString(StringIds.noForecastData));
		}
		return convertView;
	}

	/**
	 * Sets the data to be shown int the view.
	 * 
	 * @param data
	 *            The data to be shown.
	 */
	public void setItems(final ArrayList data)
	{
		// Only the list reference is replaced. The list held by the superclass and the ListView
		// are not told, so the rows change once the adapter is notified or redrawn.
		this.items = data;
	}

	@SuppressWarnings({
				"deprecation", "unchecked"
	})
	public ForecastAdapter(final Context context,
		final ArrayList data)
	{
		// The superclass gets the same list, but the overridden getCount, getItem and getPosition
		// read items.
		super(context, ResourceIds.forecastListItem, data);
		this.context = context;
		this.items = data;
		this.inflater =
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Icon edge length in pixels for 24 dp: density 1.5 gives 36 and density 2.0 gives 48, and
		// the cast drops any fraction.
		final int densityDependentSize =
			(int) (24.f * context.getResources().getDisplayMetrics().density);

		// The map is static, so building a new adapter replaces the icons that every instance
		// reads, sized for the context of the adapter built last.
		iconsByCode =
			new HashMap();
		// Each entry holds one decoded, scaled bitmap. Night variants sit under the day id with a
		// 0 appended: 800 and 8000, 801 and 8010, 500 and 5000.
		iconsByCode.put(800,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherClearDay),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(8000,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherClearNight),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(801,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherFewCloudsDay),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(8010,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherFewCloudsNight),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(802,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherScatteredClouds),
				densityDependentSize,
				densityDependentSize,
				false));
		// 803 stores the very same Bitmap object as 802 rather than decoding it again. Every alias
		// below works this way, so each one must come after the entry it copies, or it would store
		// null.
		iconsByCode.put(803,
			iconsByCode.get(802));
		iconsByCode.put(804,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherOvercastClouds),
				densityDependentSize,
				densityDependentSize,
				false));
		// The drizzle bitmap of 300 is reused for 301 to 321, and later for 520, 521, 522 and 531.
		iconsByCode.put(300,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherDrizzle),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(301,
			iconsByCode.get(300));
		iconsByCode.put(302,
			iconsByCode.get(300));
		iconsByCode.put(310,
			iconsByCode.get(300));
		iconsByCode.put(311,
			iconsByCode.get(300));
		iconsByCode.put(312,
			iconsByCode.get(300));
		iconsByCode.put(313,
			iconsByCode.get(300));
		iconsByCode.put(314,
			iconsByCode.get(300));
		iconsByCode.put(321,
			iconsByCode.get(300));
		// 500 also has a humid variant under 5002, chosen in getView by humidity.
		iconsByCode.put(500,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherLightRain),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(5000,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherLightRainNight),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(5002,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherLightRainHumid),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(501,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherModerateRain),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(502,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherHeavyRain),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(503,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherVeryHeavyRain),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(504,
			iconsByCode.get(503));
		iconsByCode.put(511,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherFreezingRain),
				densityDependentSize,
				densityDependentSize,
				false));
		// These rain ids reuse the drizzle bitmap of 300, not a rain bitmap.
		iconsByCode.put(520,
			iconsByCode.get(300));
		iconsByCode.put(521,
			iconsByCode.get(300));
		iconsByCode.put(522,
			iconsByCode.get(300));
		iconsByCode.put(531,
			iconsByCode.get(300));
		iconsByCode.put(600,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherLightSnow),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(601,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherSnow),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(602,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherHeavySnow),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(611,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherSleet),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(612,
			iconsByCode.get(611));
		iconsByCode.put(615,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherLightRainAndSnow),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(616,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherRainAndSnow),
				densityDependentSize,
				densityDependentSize,
				false));
		// 620 to 622 reuse the light snow bitmap of 600.
		iconsByCode.put(620,
			iconsByCode.get(600));
		iconsByCode.put(621,
			iconsByCode.get(600));
		iconsByCode.put(622,
			iconsByCode.get(600));
		// Ids 201 to 232 below share this thunderstorm bitmap.
		iconsByCode.put(200,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherThunderstorm),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(201,
			iconsByCode.get(200));
		iconsByCode.put(202,
			iconsByCode.get(200));
		iconsByCode.put(210,
			iconsByCode.get(200));
		iconsByCode.put(211,
			iconsByCode.get(200));
		iconsByCode.put(212,
			iconsByCode.get(200));
		iconsByCode.put(221,
			iconsByCode.get(200));
		iconsByCode.put(230,
			iconsByCode.get(200));
		iconsByCode.put(231,
			iconsByCode.get(200));
		iconsByCode.put(232,
			iconsByCode.get(200));
		// Ids 711 to 781 below share this mist bitmap.
		iconsByCode.put(701,
			Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.weatherMist),
				densityDependentSize,
				densityDependentSize,
				false));
		iconsByCode.put(711,
			iconsByCode.get(701));
		iconsByCode.put(721,
			iconsByCode.get(701));
		iconsByCode.put(731,
			iconsByCode.get(701));
		iconsByCode.put(741,
			iconsByCode.get(701));
		iconsByCode.put(751,
			iconsByCode.get(701));
		iconsByCode.put(761,
			iconsByCode.get(701));
		iconsByCode.put(762,
			iconsByCode.get(701));
		iconsByCode.put(771,
			iconsByCode.get(701));
		iconsByCode.put(781,
			iconsByCode.get(701));

		final SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(this.context);

		// The preference is stored as a string and defaults to "0"; text that is not an integer
		// throws NumberFormatException out of the constructor.
		int timeFormatValue =
			Integer.valueOf(preferences.getString("default_timeFormat", "0"));

		boolean sys24 = DateFormat.is24HourFormat(this.context);
		// Before JELLY_BEAN_MR2, a value of 0 is resolved here to 12 or 24 from the system
		// setting, because the locale-based branch further down runs only from that level on.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			if (timeFormatValue == 0)
			{
				timeFormatValue = (sys24) ? 24 : 12;
			}
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			// From JELLY_BEAN_MR2 on, the locale decides the order and punctuation of weekday, day
			// and month; older versions use the fixed "EE, d. MMM".
			dateFormat =
				new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(),
					"EEdMMM"));
		}
		else
		{
			dateFormat = new SimpleDateFormat("EE, d. MMM");
		}

		// 12 gives "h:mm a", so 14:05 shows as 2:05 PM in an English locale; 24 gives "HH:mm" and
		// shows 14:05.
		if (timeFormatValue == 12)
		{
			timeFormat = new SimpleDateFormat("h:mm a");
		}
		else if (timeFormatValue == 24)
		{
			timeFormat = new SimpleDateFormat("HH:mm");
		}
		else
		{
			// Any other value, such as 0 on JELLY_BEAN_MR2 or later, lets the locale shape the
			// pattern from the system 24-hour choice. On older versions, other values keep the
			// field's initial "HH:mm".
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				timeFormat =
					new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(),
						(sys24) ? "HH:mm" : "hh:mm"));
			}
		}

	}
}
