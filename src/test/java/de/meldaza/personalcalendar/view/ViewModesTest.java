package de.meldaza.personalcalendar.view;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.robolectric.RuntimeEnvironment;

import com.android.providers.calendar.CalendarProviderStandIn;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import unnamed.ViewIds;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewModesTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		CalendarProviderStandIn.register(context);
		Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
		ContentValues cal = new ContentValues();
		cal.put("account_name", "me");
		cal.put("account_type", CalendarContract.ACCOUNT_TYPE_LOCAL);
		cal.put("calendar_displayName", "Mine");
		cal.put("calendar_color", 0xff3366cc);
		cal.put("calendar_access_level", 700);
		cal.put("visible", 1);
		cal.put("sync_events", 1);
		cal.put("ownerAccount", "me");
		long calId = Long.parseLong(context.getContentResolver().insert(calendars, cal).getLastPathSegment());
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", calId);
		ev.put("title", "Dentist");
		ev.put("dtstart", start.getTimeInMillis());
		ev.put("dtend", start.getTimeInMillis() + 3600000L);
		ev.put("eventTimezone", start.getTimeZone().getID());
		context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, ev);
		// a task: an event with the task state property
		ev.put("title", "Pay bills");
		long taskId = Long.parseLong(context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, ev).getLastPathSegment());
		ContentValues state = new ContentValues();
		state.put("event_id", taskId);
		state.put("name", "Xtaskstate");
		state.put("value", "1");
		context.getContentResolver().insert(CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build(), state);
	}

	private View page(int mode) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lastView", mode).commit();
		PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
		return ((ViewFlipper) main.findViewById(ViewIds.viewFlipper)).getCurrentView();
	}

	/** the text a page shows: drawn by its calendar views, in its lists' rows and text views */
	private static String shown(View view) {
		final StringBuilder text = new StringBuilder();
		if (view instanceof CalendarView) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 480, 800);
			view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String s, float x, float y, Paint paint) {
					text.append(s).append('\n');
				}

				@Override
				public void drawText(String s, int start, int end, float x, float y, Paint paint) {
					text.append(s, start, end).append('\n');
				}
			});
		} else if (view instanceof ListView) {
			ListAdapter adapter = ((ListView) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				text.append(shown(adapter.getView(i, null, (ListView) view)));
			}
		} else if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(shown(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	@Test
	public void monthShowsTodaysEvent() {
		assertTrue(shown(page(1)).contains("Dentist"));
	}

	@Test
	public void monthWithDayListShowsTodaysEvent() {
		assertTrue(shown(page(2)).contains("Dentist"));
	}

	@Test
	public void monthWithAgendaShowsTodaysEvent() {
		assertTrue(shown(page(3)).contains("Dentist"));
	}

	@Test
	public void weekColumnsShowsTodaysEvent() {
		CalendarView.hideWeekend = false;
		assertTrue(shown(page(4)).contains("Dentist"));
	}

	@Test
	public void weekCellsShowsTodaysEvent() {
		assertTrue(shown(page(5)).contains("Dentist"));
	}

	@Test
	public void dayShowsTodaysEvent() {
		assertTrue(shown(page(6)).contains("Dentist"));
	}

	@Test
	public void yearShowsTodaysEvent() {
		assertTrue(shown(page(7)).contains("Dentist"));
	}

	@Test
	public void agendaShowsTodaysEvent() {
		assertTrue(shown(page(8)).contains("Dentist"));
	}

	@Test
	public void tasksShowsTodaysEvent() {
		assertTrue(shown(page(9)).contains("Pay bills"));
	}

}
