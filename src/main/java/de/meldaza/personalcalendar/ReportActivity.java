/*
 * Builds a yearly report of events per category and shows one month of it at a time in a two-page
 * ViewFlipper. onCreate has the CalendarStore fill two parallel lists, indexed by month, whose
 * entries are HashMaps from category name to an Integer: counts in monthlyCounts and minute
 * durations in monthlyDurations. It then starts at the current month and calls updateReport, which
 * redraws the page the flipper shows. The static navigation methods move calendar by one month,
 * flip to the other page with a matching animation and then call updateReport, so the new page
 * gets the new month's data.
 */
package de.meldaza.personalcalendar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import de.meldaza.personalcalendar.utils.AttendeeListAdapter;
import unnamed.CalendarInfo;
import unnamed.CalendarStore;
import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

public class ReportActivity extends Activity {
	GestureDetector gestureDetector;
	ViewFlipper viewFlipper;
	Calendar calendar;

	private CalendarStore categoryStore;
	private ArrayList monthlyCounts;
	private ArrayList monthlyDurations;

	/** Einen Monat vorwärts blättern (nur innerhalb des Jahres) */
	static void showNextMonth(ReportActivity activity) {
		// The bound 11 (December) keeps paging inside one year, so actMonth in updateReport stays
		// a valid list index from 0 to 11 and the year-to-date sum always starts in January.
		if (activity.calendar.get(Calendar.MONTH) < 11) {
			activity.calendar.add(Calendar.MONTH, 1);
			activity.viewFlipper.setInAnimation(activity, ResourceIds.next_month_in);
			activity.viewFlipper.setOutAnimation(activity, ResourceIds.next_month_out);
			// With only two pages, showPrevious and showNext both land on the other page. The call
			// only has to fit the chosen animation, and updateReport must follow because it draws
			// into getCurrentView.
			activity.viewFlipper.showPrevious();
			activity.updateReport();
		}
	}

	/** Einen Monat zurück blättern (nur innerhalb des Jahres) */
	static void showPreviousMonth(ReportActivity activity) {
		// January (0) is the lower bound, so paging back never leaves the year.
		if (activity.calendar.get(Calendar.MONTH) > 0) {
			activity.calendar.add(Calendar.MONTH, -1);
			activity.viewFlipper.setInAnimation(activity, ResourceIds.previous_month_in);
			activity.viewFlipper.setOutAnimation(activity, ResourceIds.previous_month_out);
			activity.viewFlipper.showNext();
			activity.updateReport();
		}
	}

	/** Einen Monat vorwärts blättern, mit der zweiten Animationsart */
	static void showNextMonthAlternate(ReportActivity activity) {
		if (activity.calendar.get(Calendar.MONTH) < 11) {
			activity.calendar.add(Calendar.MONTH, 1);
			activity.viewFlipper.setInAnimation(activity, ResourceIds.next_month_alt_in);
			activity.viewFlipper.setOutAnimation(activity, ResourceIds.next_month_alt_out);
			activity.viewFlipper.showPrevious();
			activity.updateReport();
		}
	}

	/** Einen Monat zurück blättern, mit der zweiten Animationsart */
	static void showPreviousMonthAlternate(ReportActivity activity) {
		if (activity.calendar.get(Calendar.MONTH) > 0) {
			activity.calendar.add(Calendar.MONTH, -1);
			activity.viewFlipper.setInAnimation(activity, ResourceIds.previous_month_alt_in);
			activity.viewFlipper.setOutAnimation(activity, ResourceIds.previous_month_alt_out);
			activity.viewFlipper.showNext();
			activity.updateReport();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIds.month_report);

		// Referenz auf den Objekt-Container holen, der mit dem Flipper gedreht
		// wird
		viewFlipper = (ViewFlipper) this.findViewById(ViewIds.flipper);

		// add Swipe gesture for month switch
		gestureDetector = new GestureDetector(this,
				new ReportGestureListener(this, (byte) 0));
		
		// listener für die Verarbeitung von Bewegungen auf dem View installieren
		ReportTouchListener touchListener = new ReportTouchListener(this);
		// One touch listener instance is shared by the month buttons and by the scroll views of
		// both pages.
		viewFlipper.findViewById(ViewIds.prev_month_button).setOnTouchListener(touchListener);
		viewFlipper.findViewById(ViewIds.next_month_button).setOnTouchListener(touchListener);
		viewFlipper.getChildAt(0).findViewWithTag("scrollView").setOnTouchListener(touchListener);
		viewFlipper.getChildAt(1).findViewWithTag("scrollView").setOnTouchListener(touchListener);

		ReportLongClickListener longClickListener = new ReportLongClickListener(this);
		// Longclick-Listener für Layout installieren
		viewFlipper.findViewById(ViewIds.prev_month_button).setOnLongClickListener(longClickListener);
		viewFlipper.findViewById(ViewIds.next_month_button).setOnLongClickListener(longClickListener);
		viewFlipper.getChildAt(0).findViewWithTag("scrollView").setOnLongClickListener(longClickListener);
		viewFlipper.getChildAt(1).findViewWithTag("scrollView").setOnLongClickListener(longClickListener);

		// Die Buttons beider Seiten blättern beim Antippen einen Monat weiter bzw. zurück
		ReportButtonClickListener buttonListener = new ReportButtonClickListener(this);
		// Unlike the lookups above, this loop searches each page on its own, so the buttons on
		// both pages get the click listener.
		for (int i = 0; i < viewFlipper.getChildCount(); i++) {
			viewFlipper.getChildAt(i).findViewById(ViewIds.prev_month_button).setOnClickListener(buttonListener);
			viewFlipper.getChildAt(i).findViewById(ViewIds.next_month_button).setOnClickListener(buttonListener);
		}

		// Liste für die Zusammenstellung des Berichts initialisieren
		monthlyCounts = new ArrayList();
		monthlyDurations = new ArrayList();
		// writeCsvReport must run before updateReport, because updateReport reads
		// monthlyCounts.get(actMonth) and expects an entry for that month.
		categoryStore = new CalendarStore();
		categoryStore.initialize(this);
		categoryStore.writeCsvReport(monthlyCounts, monthlyDurations);

		// Actaler Monat ist als Standard-Monat für den Bericht voreingestellt
		calendar = Calendar.getInstance();
		updateReport();
	}

	/**
	 * Aktivität zerstören
	 * - gespeicherte Ereigniszählung löschen 
	 */
	@Override
	protected void onDestroy() {
		// Each month's map is emptied before the lists themselves are cleared.
		for (Iterator monthIter = monthlyCounts.iterator(); 
		monthIter.hasNext();) {
			HashMap monthData = (HashMap)monthIter.next();
			monthData.clear();			
		}
		monthlyCounts.clear();
		for (Iterator monthIter = monthlyDurations.iterator(); 
		monthIter.hasNext();) {
			HashMap monthData = (HashMap)monthIter.next();
			monthData.clear();			
		}
		monthlyDurations.clear();
		// Lebenszyklus des Basis-Objekts per Default durchführen
		super.onDestroy();
	}

	/**
	 * Anzeige des Reports auf Passend zum aktuellen Datensatz einstellen
	 */
	final void updateReport() {

		// The title reads as the full month name and year of calendar, placed on the page
		// currently shown.
		SimpleDateFormat df = new SimpleDateFormat("MMMM yyyy");
		TextView tv = (TextView) viewFlipper.getCurrentView().findViewWithTag("Title");
		tv.setText(df.format(calendar.getTime()));
		int actMonth = calendar.get(Calendar.MONTH);

		ArrayList categoryList = new ArrayList();

		SimpleDateFormat df1 = new SimpleDateFormat("MMM");
		// A clone, so that setting the month to January for the range label leaves calendar
		// unchanged. For March the label becomes "Jan-Mar" in the current locale.
		Calendar fromCal = (Calendar) calendar.clone();
		fromCal.set(Calendar.MONTH, 0);
		SimpleDateFormat df2 = new SimpleDateFormat("MMMM");

		// Header setzen
		String[] onlyTitles = this.getResources().
			getStringArray(ResourceIds.report_titles_array);
		// The header row uses the same keys, First to Fourth, as the data rows, so the adapter
		// draws it with the same row layout.
		HashMap categoryEntry = new HashMap();
		categoryEntry.put("First", onlyTitles[0]); // Kategorie
		categoryEntry.put("Second",
				onlyTitles[1] + "\n" + df2.format(calendar.getTime())); // Aktueller
																		// Monat -(Anzahl)
		categoryEntry.put("Third", 
				onlyTitles[2] + "\n" + df2.format(calendar.getTime()));	// aktueller Monat (Dauer)
		categoryEntry.put("Fourth", 
				onlyTitles[2] + "\n" +
				df1.format(fromCal.getTime()) + "-" + df1.format(calendar.getTime()));	// Jahr (Dauer)
		categoryList.add(categoryEntry);

		// read Entries
		HashMap thisMonthCategories = ((HashMap)monthlyCounts.get(actMonth));
		for (Iterator categoryIter = thisMonthCategories.keySet().
				iterator(); 
		categoryIter.hasNext();) {
			String category = (String) categoryIter.next();
			// Only categories that have a count in the current month get a row. Their duration is
			// read from monthlyDurations without a containsKey check, so both maps for a month
			// must hold the same keys.
			int thisMonthCategoryCount = ((Integer)((HashMap)monthlyCounts.get(actMonth)).get(category)).
									intValue();
			int thisMonthCategoryDuration = ((Integer)((HashMap)monthlyDurations.get(actMonth)).get(category)).
									intValue();
			// The year total starts with this month and adds every earlier month. Earlier months
			// that lack the category count as 0.
			int thisYearCategoryDuration = thisMonthCategoryDuration;
			for (int i = 0; i < actMonth; i++) {
				int tempCategoryCount = (((HashMap)monthlyCounts.get(i)).containsKey(category))
										? (((Integer)((HashMap)monthlyCounts.get(i)).get(category)).
										intValue()) : 0;
				int tempCategoryDuration = (((HashMap)monthlyDurations.get(i)).containsKey(category))
										? (((Integer)((HashMap)monthlyDurations.get(i)).get(category)).
										intValue()) : 0;
				thisYearCategoryDuration = thisYearCategoryDuration + tempCategoryDuration;
			}
			categoryEntry = new HashMap();
			categoryEntry.put("First", (category.length() > 0) ? category : getString(StringIds.no_category));
			categoryEntry.put("Second", String.valueOf(thisMonthCategoryCount));
			// ab hier die Zeiten in Dauer (Tage, Std., Min.) umrechnen
			{					
				// Minutes are split into days, hours and minutes. For example, 1565 gives 26 hours
				// and 5 minutes, then 1 day and 2 hours, so the text is "1d 2h 5m". 45 gives "45m"
				// and 60 gives "1h 0m". Hours show whenever there are any days, even when the
				// hours are 0.
				int categoryDurationHours = thisMonthCategoryDuration / 60;
				int categoryDurationMinutes = thisMonthCategoryDuration - categoryDurationHours * 60;
				int categoryDurationDays = categoryDurationHours /24;
				categoryDurationHours = categoryDurationHours - categoryDurationDays * 24; 
				String categoryDurationText = (categoryDurationDays > 0) ? String.valueOf(categoryDurationDays) + "d " : "";
				categoryDurationText += ((categoryDurationHours > 0) || (categoryDurationDays > 0)) ? String.valueOf(categoryDurationHours) + "h " : "";
				categoryDurationText += String.valueOf(categoryDurationMinutes) + "m";
				categoryEntry.put("Third", String.valueOf(categoryDurationText));
			}
			{					
				// The same split as above, applied to the year-to-date total.
				int categoryDurationHours = thisYearCategoryDuration / 60;
				int categoryDurationMinutes = thisYearCategoryDuration - categoryDurationHours * 60;
				int categoryDurationDays = categoryDurationHours /24;
				categoryDurationHours = categoryDurationHours - categoryDurationDays * 24; 
				String categoryDurationText = (categoryDurationDays > 0) ? String.valueOf(categoryDurationDays) + "d " : "";
				categoryDurationText += ((categoryDurationHours > 0) || (categoryDurationDays > 0)) ? String.valueOf(categoryDurationHours) + "h " : "";
				categoryDurationText += String.valueOf(categoryDurationMinutes) + "m";
				categoryEntry.put("Fourth", String.valueOf(categoryDurationText));
			}
			CalendarInfo category1Setting = CalendarStore.getSourceByName(category);
			if (category1Setting != null) {
				// The color is only set when the store knows a source with this name. It is stored
				// as an uppercase hex string with a leading '#'.
				categoryEntry.put("Color", String.format("#%X", category1Setting.getColor()));
			}
			categoryList.add(categoryEntry);
		}

		// Liste mit Inhalt von der ArrayList füllen
		LinearLayout reportLayout2 = (LinearLayout) viewFlipper.getCurrentView().findViewWithTag("categoryList");
		// The list on the current page is rebuilt from scratch on every update.
		reportLayout2.removeAllViews();
		{
			AttendeeListAdapter docListAdapter = new AttendeeListAdapter(this, categoryList, true);
			docListAdapter.setRowLayout(ResourceIds.p_category_row);
			for (int i = 0; i < docListAdapter.getCount(); i++) {
				// Each row is created fresh (no convertView) and is followed by a 1-pixel black
				// separator, so the layout holds two children per row, including one after the
				// header.
				View cat = docListAdapter.getView(i, null, null);

				// Zwischenraum zwischen den Items hinzufügen
				ViewGroup.LayoutParams lpCat = 
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, 1);
				View space = new View(this);
				space.setBackgroundColor(Color.BLACK);
				space.setLayoutParams(lpCat);
				reportLayout2.addView(cat);
				reportLayout2.addView(space);
			}
		}
	}

}
