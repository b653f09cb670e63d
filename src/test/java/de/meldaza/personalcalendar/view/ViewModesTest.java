/*
 * Drives PersonalCalendarMain's view modes under Robolectric over a local calendar that holds,
 * today at 10:00, the one-hour event Dentist and the task Pay bills. page(mode) stores lastView
 * and builds a fresh main, and choose and select pick a view by name in the action bar's spinner.
 * shown collects the text a page draws or lists, and screen collects the text of the whole window
 * drawn at a phone's size. Touches are built by event in screen coordinates and fed through
 * dispatchTouchEvent, and the main looper is idled for delayed posts such as the long-press and
 * double-tap timeouts. The app keeps its selection and settings in statics of CalendarView,
 * DayView, AgendaView2 and PersonalCalendarMain, which several tests set first.
 */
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
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.RectF;
import unnamed.CalendarEvent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import org.robolectric.shadows.ShadowDialog;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.preference.MultiSelectListPreference;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.android.providers.calendar.CalendarProviderStandIn;

import de.meldaza.personalcalendar.AppFixture;
import de.meldaza.personalcalendar.CalendarPreferencesActivity;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.R;
import unnamed.ViewIds;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.junit.Before;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewModesTest {
	/**
	 * Robolectric's application; every insert goes through its content resolver.
	 */
	private Context context;
	/**
	 * Today at 10:00 local time, the start of Dentist and Pay bills.
	 */
	private long start;

	@Before
	public void setUp() {
		// the app's loads, on their threads, fill the store's maps while the main thread reads them
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		context = RuntimeEnvironment.getApplication();
		// a tap sequence left open by an earlier test would swallow the first tap
		CalendarView.tapCount = 0;
		// Registers the calendar provider before any insert; the calendar is then inserted as a
		// sync adapter of the local account, as the query parameters state.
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
		// The calendar's id comes from the new row's URI; other tests insert with calendar_id 1
		// and so expect this first calendar to get id 1.
		long calId = Long.parseLong(context.getContentResolver().insert(calendars, cal).getLastPathSegment());
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		this.start = start.getTimeInMillis();
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", calId);
		ev.put("title", "Dentist");
		ev.put("dtstart", start.getTimeInMillis());
		ev.put("dtend", start.getTimeInMillis() + 3600000L);
		ev.put("eventTimezone", start.getTimeZone().getID());
		context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, ev);
		// a task: an event with the task state property
		ev.put("title", "Pay bills");
		// The same values as Dentist apart from the title, so the task has the same calendar and
		// the same times.
		long taskId = Long.parseLong(context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, ev).getLastPathSegment());
		ContentValues state = new ContentValues();
		state.put("event_id", taskId);
		state.put("name", "Xtaskstate");
		state.put("value", "1");
		// Extended properties are written with the sync adapter parameters too.
		context.getContentResolver().insert(CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build(), state);
	}

	private PersonalCalendarMain main;

	/**
	 * Builds a new main each time, so the stored lastView decides which page the flipper shows;
	 * the main is kept for later asserts.
	 */
	private View page(int mode) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lastView", mode).commit();
		main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
		return ((ViewFlipper) main.findViewById(ViewIds.viewFlipper)).getCurrentView();
	}

	/** a finger put down at (x, y) of view, moved to (x2, y2) and lifted within 20 ms; raw coordinates on the screen */
	private static void swipe(View view, float x, float y, float x2, float y2) {
		// All three events share the down time t, as the events of one gesture must; the move
		// passes through the midpoint.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(view, t, t, MotionEvent.ACTION_DOWN, x, y));
		view.dispatchTouchEvent(event(view, t, t + 10, MotionEvent.ACTION_MOVE, (x + x2) / 2, (y + y2) / 2));
		view.dispatchTouchEvent(event(view, t, t + 20, MotionEvent.ACTION_UP, x2, y2));
	}

	private static MotionEvent event(View view, long down, long time, int action, float x, float y) {
		int[] screen = new int[2];
		view.getLocationOnScreen(screen);
		// Obtained at screen coordinates, then shifted back by the view's screen offset, so getX
		// and getY are view-local while getRawX and getRawY stay on the screen.
		MotionEvent event = MotionEvent.obtain(down, time, action, x + screen[0], y + screen[1], 0);
		event.offsetLocation(-screen[0], -screen[1]);
		return event;
	}

	private static void tap(View view, float x, float y) {
		swipe(view, x, y, x, y);
	}

	/** the text a page shows: drawn by its calendar views, in its lists' rows and text views */
	private static String shown(View view) {
		final StringBuilder text = new StringBuilder();
		if (view instanceof CalendarView) {
			// A CalendarView draws its text itself, so it is laid out at 480 by 800 and drawn to a
			// canvas whose drawText overrides record each string instead of painting it.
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
				// Rows are made through the adapter instead of being read from the list's
				// children, so rows the list has not laid out are included.
				text.append(shown(adapter.getView(i, null, (ListView) view)));
			}
		} else if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		// A ListView is skipped here because its rows were already taken from the adapter; every
		// other group adds its children's text, a CalendarView's included.
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(shown(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void monthShowsTodaysEvent() throws IOException {
		// at a phone's density the title fits today's cell, cut to its width
		page(1);
		assertTrue(screen().contains("Denti"));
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
		// Set directly on the static, so the week shown includes the weekend days, on which today
		// may fall.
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


	@Test
	public void taskSortOrderChosenInTheTasksViewSortsThemByPriority() {
		ContentValues task = new ContentValues();
		task.put("calendar_id", 1);
		task.put("title", "Call Ann");
		// Tomorrow at the same time; dtend at 90000000 ms after the start, one day and one hour,
		// makes the task last an hour, while Pay bills stays today.
		task.put("dtstart", start + 86400000L);
		task.put("dtend", start + 90000000L);
		task.put("eventTimezone", "UTC");
		String id = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, task).getLastPathSegment();
		Uri properties = CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
		// Open state 1 like Pay bills, plus the Xtaskprio property that Pay bills lacks.
		for (String[] property : new String[][] {{"Xtaskstate", "1"}, {"Xtaskprio", "2"}}) {
			task.clear();
			task.put("event_id", id);
			task.put("name", property[0]);
			task.put("value", property[1]);
			context.getContentResolver().insert(properties, task);
		}
		CalendarView.preferences = null; // as in a new process: no calendar view built before the tasks view
		page(9);
		// Before the sorting, today's Pay bills comes before tomorrow's task.
		assertEquals("Pay bills\nCall Ann\n", titles());
		// Menu item 10 opens the sort dialog, whose entry 1 is By priority.
		shadowOf(main).clickMenuItem(10);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("By priority", dialog.getListView().getAdapter().getItem(1).toString());
		dialog.getListView().performItemClick(null, 1, 1);
		// Sorted by priority, the task with a priority moves ahead of Pay bills.
		assertEquals("Call Ann\nPay bills\n", titles());
	}

	/** the titles the tasks list shows, in its order */
	private String titles() {
		ListAdapter adapter = ((ListView) main.findViewById(ViewIds.tasks_List)).getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.append(((CalendarEvent) adapter.getItem(i)).title).append('\n');
		}
		return titles.toString();
	}

	@Test
	public void monthTapSelectsTheDayUnderTheFinger() {
		// shown lays the view out at 480 by 800 first, so the taps land in its cells.
		MonthView month = (MonthView) page(1).findViewWithTag("MonthView");
		shown(month);
		// Column centres: 480 * 2.5 / 7 is the middle of the third column and 480 * 5.5 / 7 the
		// middle of the sixth, both at y 500, so the second day is three days after the first.
		tap(month, 480 * 2.5f / 7, 500);
		long first = CalendarView.getSelectedCalendar().getTimeInMillis();
		assertEquals(month.cellDates[month.selectedIndex], first);
		tap(month, 480 * 5.5f / 7, 500);
		assertEquals(3, Math.round((CalendarView.getSelectedCalendar().getTimeInMillis() - first) / 86400000.0));
	}

	@Test
	public void monthFlingToTheLeftShowsThePreviousMonth() {
		MonthView month = (MonthView) page(1).findViewWithTag("MonthView");
		int before = PersonalCalendarMain.currentDate.get(Calendar.YEAR) * 12 + PersonalCalendarMain.currentDate.get(Calendar.MONTH);
		// A leftward swipe from x 400 to 50.
		swipe(month, 400, 400, 50, 400);
		// Months are counted as year * 12 + month, so stepping back from January also lowers the
		// year: Y * 12 + 0 - 1 = (Y - 1) * 12 + 11.
		assertEquals(before - 1, PersonalCalendarMain.currentDate.get(Calendar.YEAR) * 12 + PersonalCalendarMain.currentDate.get(Calendar.MONTH));
	}

	@Test
	public void monthDoubleTapListsTheDayInTheDayDialog() {
		MonthView month = (MonthView) page(1).findViewWithTag("MonthView");
		shown(month);
		int today = 0;
		// Finds the index of today's cell; its column gives x.
		while (month.cellDates[today] != CalendarView.getTodayCalendar().getTimeInMillis()) {
			today++;
		}
		float x = 480 * (today % 7 + 0.5f) / 7;
		float y = 0;
		// Taps down the column 20 px at a time until today's cell is selected; the tap that
		// follows at the same spot is the second tap of a double tap.
		while (month.cellDates[month.selectedIndex] != month.cellDates[today]) {
			tap(month, x, y += 20);
		}
		tap(month, x, y);
		// 400 ms lets the double tap's delayed handling run and show the day dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(shown(dialog.getWindow().getDecorView()).contains("Dentist"));
	}

	@Test
	public void dayTapOnAnEmptySlotOpensTheEditorForANewEvent() {
		DayView day = (DayView) page(6).findViewWithTag("DayView");
		shown(day);
		// y 790 of 800 is near the end of the day, where nothing is booked; eventId -1 marks a new
		// event.
		tap(day, 300, 790);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertNotNull(editor);
		assertEquals(-1, editor.getIntExtra("eventId", 0));
	}

	/** the centre of the rectangle a calendar view drew the event with title in */
	private static float[] rectOf(CalendarView view, String title) {
		// eventRects maps each drawn RectF to its event; the map is filled while drawing, so the
		// view must be drawn first.
		for (Object rect : view.eventRects.keySet()) {
			if (((CalendarEvent) view.eventRects.get(rect)).title.equals(title)) {
				return new float[] {((RectF) rect).centerX(), ((RectF) rect).centerY()};
			}
		}
		// Throwing here means that each call also asserts that the event was drawn.
		throw new AssertionError(title + " not drawn");
	}

	@Test
	public void dayTapOnAnEventOpensIt() {
		DayView day = (DayView) page(6).findViewWithTag("DayView");
		shown(day);
		float[] at = rectOf(day, "Dentist");
		tap(day, at[0], at[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals("Dentist", editor.getStringExtra("title"));
		// inserted without organizer, as other apps do: the provider makes the calendar's owner its organizer
		assertTrue(editor.getBooleanExtra("canModify", false));
	}

	@Test
	public void dayLongPressDragsTheEventInQuarterHoursAndShiftsIt() {
		DayView day = (DayView) page(6).findViewWithTag("DayView");
		shown(day);
		float[] at = rectOf(day, "Dentist");
		long t = SystemClock.uptimeMillis();
		day.dispatchTouchEvent(event(day, t, t, MotionEvent.ACTION_DOWN, at[0], at[1]));
		// 700 ms passes the long-press delay, which starts the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(DayView.dragging);
		// Moves 100 px down; the drop snaps the offset to quarter hours, 900000 ms.
		day.dispatchTouchEvent(event(day, t, t + 800, MotionEvent.ACTION_MOVE, at[0], at[1] + 100));
		day.dispatchTouchEvent(event(day, t, t + 900, MotionEvent.ACTION_UP, at[0], at[1] + 100));
		long offset = DayView.dragOffsetMillis;
		assertTrue(offset > 0 && offset % 900000L == 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor row = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {"dtstart"}, "title=?", new String[] {"Dentist"}, null);
		row.moveToFirst();
		assertEquals(start + offset, row.getLong(0));
		row.close();
	}

	@Test
	public void weekCellsLongPressOpensTheDay() {
		WeekGridView week = (WeekGridView) page(5).findViewWithTag("CalendarView");
		shown(week);
		long t = SystemClock.uptimeMillis();
		week.dispatchTouchEvent(event(week, t, t, MotionEvent.ACTION_DOWN, 100, 100));
		// A long press in week cells switches the main to mode 6, the day view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(6, main.currentView);
	}

	@Test
	public void agendaGrowsBackByHalfYearsWhileItsTopIsInView() {
		Calendar old = Calendar.getInstance();
		// Four months back, so the agenda must load earlier ranges to list this event.
		old.add(Calendar.MONTH, -4);
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", 1);
		ev.put("title", "Last summer");
		ev.put("dtstart", old.getTimeInMillis());
		ev.put("dtend", old.getTimeInMillis() + 3600000L);
		ev.put("eventTimezone", old.getTimeZone().getID());
		context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, ev);
		assertTrue(shown(page(8)).contains("Last summer"));
	}

	@Test
	public void fastViewListsTodaysEvents() {
		page(1);
		// fastView is a static of the main, set up when page builds the main.
		assertTrue(shown(PersonalCalendarMain.fastView).contains("Dentist"));
	}

	@Test
	public void dayDialogNewEventStartsAtNoonOfTheDay() {
		MonthView month = (MonthView) page(1).findViewWithTag("MonthView");
		shown(month);
		// Selects today, so the dialog and its new event refer to today.
		CalendarView.setSelectedDate(CalendarView.getTodayCalendar().getTimeInMillis());
		month.showEventsDialog();
		ShadowDialog.getLatestDialog().findViewById(ViewIds.newEventButton).performClick();
		Calendar noon = (Calendar) CalendarView.getTodayCalendar().clone();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		// Noon of today is the start the editor receives.
		assertEquals(noon.getTimeInMillis(), shadowOf(main).getNextStartedActivity().getLongExtra("dtstart", 0));
	}

	@Test
	public void yearTapSelectsTheDayOfTheCellUnderTheFinger() {
		YearColumnView year = (YearColumnView) page(7).findViewWithTag("CalendarView");
		shadowOf(Looper.getMainLooper()).idle();
		// Column width in pixels: columnWidthPx scaled by density.
		float column = year.columnWidthPx * CalendarView.density;
		// Drawn once so that its layout fields and rowHeight are set before the tap.
		year.draw(new Canvas(Bitmap.createBitmap(year.getWidth(), year.getHeight(), Bitmap.Config.ARGB_8888)));
		// Third column and fifth row, which the asserts read as day 5 of March.
		tap(year, 2.5f * column, 4.5f * year.rowHeight);
		assertEquals(Calendar.MARCH, CalendarView.getSelectedCalendar().get(Calendar.MONTH));
		assertEquals(5, CalendarView.getSelectedCalendar().get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void monthLongPressOpensThePreferredWeekViewOnThatDay() {
		MonthView month = (MonthView) page(1).findViewWithTag("MonthView");
		shown(month);
		long t = SystemClock.uptimeMillis();
		month.dispatchTouchEvent(event(month, t, t, MotionEvent.ACTION_DOWN, 480 * 3.5f / 7, 500));
		long day = month.cellDates[month.selectedIndex];
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(CalendarView.preferredViewMode, main.currentView);
		assertEquals(day, PersonalCalendarMain.currentDate.getTimeInMillis());
	}

	/** the texts of the main's window (a phone's screen) once it has run what is due: its layout, what that posts */
	private String screen() throws IOException {
		shadowOf(Looper.getMainLooper()).idle();
		View window = main.getWindow().getDecorView();
		return AppFixture.drawnTexts(window, window.getWidth(), window.getHeight(), null).toString();
	}

	/** the list of views in the action bar (drawer false) or in the fast view's drawer */
	private Spinner navigation(View view, boolean drawer) {
		// drawer true looks for the spinner with id viewSpinner, false for any other spinner; the
		// first one found depth-first wins.
		if (view instanceof Spinner && (view.getId() == R.id.viewSpinner) == drawer) {
			return (Spinner) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Spinner found = navigation(((ViewGroup) view).getChildAt(i), drawer);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** from the app's start, as it is first shown, the view named name chosen in the action bar's list of views; the page shown */
	private View choose(String name) throws IOException {
		// A fresh main, drawn once before the choice, as after a start.
		main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
		screen();
		return select(name);
	}

	/** the view named name chosen in the action bar's list of views; the page shown */
	private View select(String name) throws IOException {
		Spinner views = navigation(main.getWindow().getDecorView(), false);
		for (int i = 0; i < views.getCount(); i++) {
			// Items are compared with name; if none matches, nothing is selected and the current
			// page comes back.
			if (name.equals(views.getItemAtPosition(i))) {
				views.setSelection(i);
			}
		}
		// Runs what the selection posted, so the flipper shows the new page.
		screen();
		return ((ViewFlipper) main.findViewById(ViewIds.viewFlipper)).getCurrentView();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void viewsChosenInTheListOpenOnTheSelectedDay() throws IOException {
		CalendarView.hideWeekend = false;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("weekView_hideWeekend", false).commit();
		// from the month of the start: today, and this week
		rectOf((DayView) choose("Day").findViewWithTag("DayView"), "Dentist");
		rectOf((DayView) select("Week (columns)").findViewWithTag("DayView"), "Dentist");
		// a day a week away tapped in the month
		MonthView month = (MonthView) select("Month").findViewWithTag("MonthView");
		// binarySearch needs cellDates in ascending order, as the grid's days are.
		int today = Arrays.binarySearch(month.cellDates, CalendarView.getTodayCalendar().getTimeInMillis());
		// A day a week away that stays inside the grid: forward from the first row, back from any
		// other row.
		int other = today < 7 ? today + 7 : today - 7;
		// The centre of column other % 7, and 0.6 of the way down row other / 7, with the grid
		// taken as six rows.
		tap(month, month.getWidth() * (other % 7 + 0.5f) / 7, month.getHeight() * (other / 7 + 0.6f) / 6);
		Calendar tapped = CalendarView.getSelectedCalendar();
		assertEquals(month.cellDates[other], tapped.getTimeInMillis());
		for (String name : new String[] {"Day", "Week (cells)"}) {
			select(name);
			// Each view opens on the tapped day, not on today.
			assertEquals(name, tapped.get(Calendar.DAY_OF_YEAR), PersonalCalendarMain.currentDate.get(Calendar.DAY_OF_YEAR));
		}
		select("Agenda");
		select("Tasks");
		assertEquals("Tasks", main.getTitle().toString());
	}

	/**
	 * calendar_id 1 is the calendar setUp inserts; each event lasts one hour in the default zone.
	 */
	private void insert(String title, long start) {
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", 1);
		ev.put("title", title);
		ev.put("dtstart", start);
		ev.put("dtend", start + 3600000L);
		ev.put("eventTimezone", Calendar.getInstance().getTimeZone().getID());
		context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, ev);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void navigationListsTheViewsChangesTheViewAndFollowsIt() throws IOException {
		// the preference screen's defaults stored before the start, so that opening it changes nothing else
		PreferenceManager.setDefaultValues(context, R.xml.calendar_preferences, false);
		choose("Agenda");
		assertEquals(8, main.currentView);
		// the same list in the fast view's drawer
		PersonalCalendarMain.fastView.open();
		screen();
		Spinner drawer = navigation(main.getWindow().getDecorView(), true);
		// Drawer position 5 opens mode 6: with every view listed, the position is the mode minus
		// one.
		drawer.setSelection(5);
		screen();
		assertEquals(6, main.currentView);
		// Back returns to the agenda, and both spinners follow to position 7.
		main.onBackPressed();
		assertEquals(7, navigation(main.getWindow().getDecorView(), false).getSelectedItemPosition());
		assertEquals(7, drawer.getSelectedItemPosition());
		// the preferences choose the views listed
		CalendarPreferencesActivity preferences = Robolectric.buildActivity(CalendarPreferencesActivity.class).setup().get();
		((MultiSelectListPreference) preferences.findPreference("default_menuEntries")).setValues(new HashSet<String>(Arrays.asList("6", "8")));
		// Setting default_menuEntries to 6 and 8 rebuilds the main's list at once: Day and Agenda,
		// with Agenda, the current view, at position 1.
		Spinner views = navigation(main.getWindow().getDecorView(), false);
		assertEquals(Arrays.asList("Day", "Agenda"), Arrays.asList(views.getItemAtPosition(0), views.getItemAtPosition(1)));
		assertEquals(2, views.getCount());
		assertEquals(1, views.getSelectedItemPosition());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void weekColumnsShowTheWorkingWeeksEvents() throws IOException {
		CalendarView.hideWeekend = true;
		// on the Friday of the week shown: this week's, or next week's at the weekend
		Calendar friday = Calendar.getInstance();
		friday.setTimeInMillis(start);
		int weekday = friday.get(Calendar.DAY_OF_WEEK);
		// Days to add to reach Friday: DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Wednesday
		// 4 gives 6 - 4 = 2, Sunday gives 5, and Saturday adds 6 to reach the next week's Friday.
		friday.add(Calendar.DAY_OF_MONTH, weekday == Calendar.SATURDAY ? 6 : Calendar.FRIDAY - weekday);
		// 14:00 on that Friday.
		insert("Standup", friday.getTimeInMillis() + 4 * 3600000L);
		DayView week = (DayView) choose("Week (columns)").findViewWithTag("DayView");
		// The grid's scroll parent must have been laid out with a height.
		assertTrue(((View) week.getParent()).getHeight() > 0);
		rectOf(week, "Standup");
		assertTrue(main.getTitle().toString().startsWith("Week "));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void dayShowsTheDayItIsChosenOnAndANewEventStartsThere() throws IOException {
		DayView day = (DayView) choose("Day").findViewWithTag("DayView");
		assertTrue(((View) day.getParent()).getHeight() > 0);
		rectOf(day, "Dentist");
		// scrolled up to the night, a tap at three o'clock
		((View) day.getParent()).scrollTo(0, 0);
		tap(day, day.getWidth() / 2, day.getHeight() * 3 / 24);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Calendar opened = Calendar.getInstance();
		opened.setTimeInMillis(shadowOf(main).getNextStartedActivity().getLongExtra("dtstart", 0));
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), opened.get(Calendar.DAY_OF_YEAR));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void agendaListFillsThePage() throws IOException {
		insert("Review", start + 86400000L);
		choose("Agenda");
		assertTrue(screen().contains("Review"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void agendaScrolledDownKeepsLoadingLaterMonthsOnceItsStartIsReached() throws IOException {
		// as in a new process: no agenda window yet
		ReflectionHelpers.setStaticField(AgendaView2.class, "startDate", null);
		// nothing in the past half-year, so the agenda's start is reached; ahead, an event every five months
		Calendar month = Calendar.getInstance();
		// The 15th keeps the day of the month stable when months are added.
		month.setTimeInMillis(start);
		month.set(Calendar.DAY_OF_MONTH, 15);
		// Eight events, from 5 to 40 months ahead.
		for (int i = 5; i <= 40; i += 5) {
			month.add(Calendar.MONTH, 5);
			insert("In " + i + " months", month.getTimeInMillis());
		}
		ListView list = (ListView) page(8).findViewById(ViewIds.agendaList);
		screen();
		// a finger drawn up the list, as to see what comes later
		swipe(list, list.getWidth() / 2, list.getHeight() * 3 / 4, list.getWidth() / 2, list.getHeight() / 4);
		screen();
		assertTrue(shown(list).contains("In 40 months"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void yearPagedForwardShowsAndTitlesTheNextYear() throws IOException {
		YearColumnView year = (YearColumnView) choose("Year").findViewWithTag("CalendarView");
		int now = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(String.valueOf(now), main.getTitle().toString());
		// a fling to the right at the year's start pulls the next year in, frame by frame
		long t = SystemClock.uptimeMillis();
		for (int step = 0; step <= 5; step++) {
			// Six events over 50 ms, with x going from 100 to 400 in steps of 60: DOWN first, UP
			// last and moves in between.
			year.dispatchTouchEvent(event(year, t, t + 10 * step, step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100 + 60 * step, 100));
		}
		// Up to ten 16 ms frames, stopping as soon as the year changes.
		for (int frame = 0; frame < 10 && PersonalCalendarMain.currentDate.get(Calendar.YEAR) == now; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen();
		}
		assertEquals(now + 1, PersonalCalendarMain.currentDate.get(Calendar.YEAR));
		// the next frame shows the next year's page with its days, titled with its year
		screen();
		View next = ((ViewFlipper) main.findViewById(ViewIds.viewFlipper)).getCurrentView().findViewWithTag("CalendarView");
		assertTrue(next.getHeight() > 0);
		assertEquals(String.valueOf(now + 1), main.getTitle().toString());
	}

	/**
	 * An event put in a second calendar without organizer, as another app adds it, at 14:00 today;
	 * then the month with the day's list from the app's start, drawn as the screen shows it and the
	 * day part scrolled to the event. Returns the point of the screen the event is at.
	 */
	private float[] combiWithEventOfAnotherApp() {
		// Two o'clock is 4 hours after the 10:00 start; Work is a second local calendar.
		reviewId = AppFixture.event(context, AppFixture.localCalendar(context, "Work"), "Review", start + 4 * 3600000L, start + 5 * 3600000L, false, null);
		DayView day = (DayView) page(2).findViewWithTag("DayView");
		View screen = main.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// The first drawing lays out the screen so that the day part can scroll to the current
		// hour.
		screen.draw(canvas);
		// the day part scrolls to the current hour after its first drawing; the user scrolls it to the event
		shadowOf(Looper.getMainLooper()).idle();
		float[] at = rectOf(day, "Review");
		((View) day.getParent()).scrollTo(0, (int) at[1] - 40);
		// Drawn again after the scroll that put the event 40 px below the top, so the rects match
		// the scroll.
		screen.draw(canvas);
		int[] xy = new int[2];
		day.getLocationOnScreen(xy);
		// The view-local centre plus the view's screen offset.
		return new float[] {at[0] + xy[0], at[1] + xy[1]};
	}

	private long reviewId;

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void combiTapOnAnEventOpensItInTheEditor() {
		float[] at = combiWithEventOfAnotherApp();
		tap(main.getWindow().getDecorView(), at[0], at[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertNotNull(editor);
		assertEquals("Review", editor.getStringExtra("title"));
		// The int extra is widened for the comparison with the long id.
		assertEquals(reviewId, editor.getIntExtra("eventId", 0));
	}

	@Test
	public void combiLongPressDragsTheEventAndShiftSavesIt() {
		float[] at = combiWithEventOfAnotherApp();
		View screen = main.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(event(screen, t, t, MotionEvent.ACTION_DOWN, at[0], at[1]));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		for (int step = 1; step <= 4; step++) {
			// Four steps of 10 px, 40 px down in all, 20 ms apart after the long press.
			screen.dispatchTouchEvent(event(screen, t, t + 700 + 20 * step, MotionEvent.ACTION_MOVE, at[0], at[1] + 10 * step));
		}
		screen.dispatchTouchEvent(event(screen, t, t + 800, MotionEvent.ACTION_UP, at[0], at[1] + 40));
		long offset = DayView.dragOffsetMillis;
		assertTrue(offset > 0 && offset % 900000L == 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor row = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {"dtstart"}, "_id=?", new String[] {String.valueOf(reviewId)}, null);
		row.moveToFirst();
		// The original 14:00 start plus the snapped offset.
		assertEquals(start + 4 * 3600000L + offset, row.getLong(0));
		row.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void weekColumnsAndDayLongPressDragsTheEventAndShiftSavesIt() throws IOException {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("weekView_hideWeekend", false).commit();
		CalendarView.hideWeekend = false; // the preference read at the start or, once read, its value
		// A running dtstart: the week pass drags the event that the day pass already moved, so the
		// offsets add up.
		long moved = start;
		for (String name : new String[] {"Day", "Week (columns)"}) {
			DayView grid = (DayView) choose(name).findViewWithTag("DayView");
			float[] at = rectOf(grid, "Dentist");
			((View) grid.getParent()).scrollTo(0, (int) at[1] - 40);
			// Redrawn after the scroll, and the rect is read again at its new place.
			screen();
			at = rectOf(grid, "Dentist");
			int[] xy = new int[2];
			grid.getLocationOnScreen(xy);
			// in the week one column to the side, a day earlier (or later on the week's first day)
			float dx = name.equals("Day") ? 0 : (at[0] < grid.getWidth() / 7 ? 1 : -1) * grid.getWidth() / 7f;
			View screen = main.getWindow().getDecorView();
			long t = SystemClock.uptimeMillis();
			// dx is one column, 1/7 of the grid's width, or zero for Day; the finger moves there
			// in four steps while going 40 px down.
			screen.dispatchTouchEvent(event(screen, t, t, MotionEvent.ACTION_DOWN, at[0] + xy[0], at[1] + xy[1]));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
			for (int step = 1; step <= 4; step++) {
				screen.dispatchTouchEvent(event(screen, t, t + 700 + 20 * step, MotionEvent.ACTION_MOVE, at[0] + xy[0] + dx * step / 4, at[1] + xy[1] + 10 * step));
			}
			screen.dispatchTouchEvent(event(screen, t, t + 800, MotionEvent.ACTION_UP, at[0] + xy[0] + dx, at[1] + xy[1] + 40));
			long offset = DayView.dragOffsetMillis;
			// The offset is in quarter hours, never whole days because of the 40 px, and it rounds
			// to the day count that dx's sign gives: 0 for Day, 1 or -1 for the week.
			assertTrue(name, offset % 900000L == 0 && offset % 86400000L != 0 && Math.round(offset / 86400000.0) == Math.signum(dx));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Cursor row = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {"dtstart"}, "title=?", new String[] {"Dentist"}, null);
			row.moveToFirst();
			assertEquals(name, moved += offset, row.getLong(0));
			row.close();
		}
	}
}
