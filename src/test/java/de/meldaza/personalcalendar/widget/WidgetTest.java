/*
 * Robolectric tests that drive the app's widget providers, configure activities and list
 * factories, then check what they draw and save. Each test places a widget through the shadow
 * AppWidgetManager and feeds it updates, broadcasts or configure clicks. It then reads back one of
 * three things: the bitmap set on the widget's background view, the per-widget entries in the
 * shared widget preferences file, or the rows built by the remote-views factories. setUp clears
 * the static stores on PersonalCalendarWidget and PersonalCalendarMain and creates the local
 * calendar that events are inserted into through AppFixture.
 */
package de.meldaza.personalcalendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import org.robolectric.shadows.ShadowAlertDialog;
import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.meldaza.personalcalendar.AppFixture;
import unnamed.ResourceIds;
import unnamed.ViewIds;

/**
 * Native graphics mode makes the providers really paint their bitmaps, so the sameAs comparisons
 * between two renders see actual pixel differences.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private Context context;
    private AppWidgetManager manager;
    private ShadowAppWidgetManager shadowManager;
    /**
     * Id of the local calendar made in setUp; every event a test inserts goes into it.
     */
    private long calendarId;

    @Before
    public void setUp() {
        // the app's loads, on their threads, fill the store's maps while the main thread reads them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(context);
        shadowManager = shadowOf(manager);
        calendarId = AppFixture.localCalendar(context, "me");
        // These static fields outlive a single test, so they are reset here; otherwise a test
        // could see events loaded by an earlier one and the load-on-demand paths would not run.
        PersonalCalendarWidget.calendarStore = null;
        PersonalCalendarWidget.storeLoaded = false;
        PersonalCalendarWidget.weatherForecast = null;
        // The main activity's store and started flag are reset too, so every test begins with the
        // app not running, which widgetsFollowTheCalendarsChanges depends on.
        PersonalCalendarMain.eventStore = null;
        PersonalCalendarMain.started = false;
    }

    /**
     * A widget of provider placed as the host places it: the initial layout and the configure
     * activity that the provider info in the manifest names, with view chosen and saved there.
     */
    private PCWidgetConfigActivity configure(Class<? extends PersonalCalendarWidget> provider, String view) throws Exception {
        // Namespace URI under which the provider XML's android: attributes are looked up by name.
        String ns = "http://schemas.android.com/apk/res/android";
        // Reads the appwidget-provider XML that the receiver's manifest meta-data points to, so
        // the test uses the same initial layout and configure activity a host would.
        android.content.res.XmlResourceParser info = context.getPackageManager()
                .getReceiverInfo(new ComponentName(context, provider), PackageManager.GET_META_DATA)
                .loadXmlMetaData(context.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Moves the parser to the first start tag, the root element holding initialLayout and
        // configure; reading attributes before it would only yield the defaults.
        while (info.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
        }
        // A missing initialLayout attribute gives resource value 0 here.
        int id = shadowManager.createWidget(provider, info.getAttributeResourceValue(ns, "initialLayout", 0));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The configure attribute holds a class name loaded by reflection; the cast fails if the
        // manifest names an activity that is not a PCWidgetConfigActivity.
        PCWidgetConfigActivity activity = (PCWidgetConfigActivity) Robolectric.buildActivity(
                Class.forName(info.getAttributeValue(ns, "configure")).asSubclass(Activity.class), intent).setup().get();
        ((Spinner) activity.findViewById(ViewIds.fC)).setSelection(
                Arrays.asList(context.getResources().getStringArray(ResourceIds.J)).indexOf(view));
        // The selection is set by position (indexOf gives -1 for a view not in the array), and
        // idling lets any queued selection callback run before the click.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(ViewIds.fB).performClick();
        // The activity is returned after the click so callers can read its appWidgetId and whether
        // it finished.
        return activity;
    }

    /** the 3-hourly forecast fetched from the weather service stand-in into the cache, weather shown */
    private void cacheWeather() throws Exception {
        weatherservice.WeatherServer server = new weatherservice.WeatherServer(0);
        try {
            // commit writes synchronously, so the fetch below already sees the server address and
            // the show-weather setting.
            android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("weatherServer", server.getAddress()).putBoolean("default_showWeather", true).commit();
            new de.meldaza.personalcalendar.utils.WeatherCache().fetchForecast(context, "Berlin, DE", "en", "metric", "0", null, true);
        } finally {
            // In finally so the server stops even when the fetch throws.
            server.stop();
        }
    }

    /**
     * Every widget setting lives in this one file, keyed by name plus "_" and the widget id, e.g.
     * calendarView_5, shift_5 or dx_5.
     */
    private SharedPreferences widgetPrefs() {
        return context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
    }

    /** places a 4x4 widget showing view and returns its id */
    private int monthWidget(String view) {
        // Places the widget directly, without a configure activity, and then writes the view
        // setting the provider reads on its next update.
        int id = shadowManager.createWidget(PersonalCalendarWidget4x4.class, ResourceIds.widget_layout);
        widgetPrefs().edit().putString("calendarView_" + id, view).commit();
        return id;
    }

    private Bitmap shown(int id) {
        // The providers draw the calendar as one bitmap on the background view; the cast expects a
        // bitmap to have been set there.
        ImageView background = (ImageView) shadowManager.getViewFor(id).findViewById(ViewIds.background);
        return ((BitmapDrawable) background.getDrawable()).getBitmap();
    }

    /**
     * Calls onReceive directly instead of broadcasting, so the provider's work is done when this
     * returns.
     */
    private void send(PersonalCalendarWidget provider, String action, int id) {
        Intent intent = new Intent(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        provider.onReceive(context, intent);
    }

    /**
     * Only hour and minute change; seconds and milliseconds stay those of now, e.g. today(10) at
     * 14:23:45.678 gives today 10:00:45.678.
     */
    private static long today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void updateShowsTheMonthWithItsEvents() {
        int id = monthWidget("MonthView");
        PersonalCalendarWidget4x4 provider = new PersonalCalendarWidget4x4();
        provider.onUpdate(context, manager, new int[] { id });
        // The first render, without events, is the baseline.
        Bitmap empty = shown(id);
        assertTrue(empty.getWidth() > 100 && empty.getHeight() > 100);

        AppFixture.event(context, calendarId, "Dentist", today(10), today(11), false, null);
        // Tells the provider an event changed so it reloads and redraws; the equal width shows the
        // layout kept its size, so the pixel difference comes from the event.
        send(provider, "de.meldaza.personalcalendar.EVENT_MODIFIED", id);
        Bitmap withEvent = shown(id);
        assertEquals(empty.getWidth(), withEvent.getWidth());
        assertFalse(empty.sameAs(withEvent));
    }

    @Test
    public void navigationMovesTheMonthAndLoadsItsEvents() {
        int id = monthWidget("MonthView");
        PersonalCalendarWidget4x4 provider = new PersonalCalendarWidget4x4();
        provider.onUpdate(context, manager, new int[] { id });
        Bitmap thisMonth = shown(id);
        // The 15th of the month four months ahead at midnight; every month has a 15th, so setting
        // the day never rolls into the next month the way a 31st could.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MONTH, 4);
        later.set(Calendar.DAY_OF_MONTH, 15);
        later.set(Calendar.HOUR_OF_DAY, 0);
        later.set(Calendar.MINUTE, 0);
        later.set(Calendar.SECOND, 0);
        later.set(Calendar.MILLISECOND, 0);
        // The event runs 09:00 to 10:00 on that day.
        AppFixture.event(context, calendarId, "Holiday", later.getTimeInMillis() + 9 * 3600000L, later.getTimeInMillis() + 10 * 3600000L, false, null);

        for (int i = 0; i < 4; i++) {
            // the broadcast the button sends, delivered through the manifest's receiver entries
            context.sendBroadcast(new Intent("de.meldaza.personalcalendar.NAV_RIGHT").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            // Idling after each broadcast lets it be handled before the next is sent.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // shift_<id> counts how many months the widget has moved from the current one.
        assertEquals(4, widgetPrefs().getInt("shift_" + id, 0));
        assertFalse(thisMonth.sameAs(shown(id)));
        // the month four steps ahead lies beyond the first loaded window: its events are loaded with it
        assertEquals("Holiday", PersonalCalendarWidget.calendarStore.getEventsOnDay(later).iterator().next().get(0).title);

        // NAV_TODAY sets the shift back to 0, and the redraw matches the first render pixel for
        // pixel.
        send(provider, "de.meldaza.personalcalendar.NAV_TODAY", id);
        assertEquals(0, widgetPrefs().getInt("shift_" + id, 0));
        assertTrue(thisMonth.sameAs(shown(id)));
    }

    @Test
    public void sizeButtonsChangeTheirOwnAxis() {
        int id = monthWidget("MonthView");
        PersonalCalendarWidget4x4 provider = new PersonalCalendarWidget4x4();
        send(provider, "de.meldaza.personalcalendar.SIZE_MODIFIED3A", id); // fast_incr_height
        send(provider, "de.meldaza.personalcalendar.SIZE_MODIFIED1", id); // incr_width
        // Per these assertions, one fast height step adds 100 to dy and one width step adds 10 to
        // dx, each under its own key.
        assertEquals(10, widgetPrefs().getInt("dx_" + id, 0));
        assertEquals(100, widgetPrefs().getInt("dy_" + id, 0));
    }

    @Test
    public void configurationSavesTheSettingsAndShowsTheChosenView() {
        // Unlike configure(), this builds the 4x1 configure activity by class rather than reading
        // it from the manifest.
        int id = shadowManager.createWidget(PersonalCalendarWidget4x1.class, ResourceIds.widget_layout);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        PCWidgetConfigActivity4x1 activity = Robolectric.buildActivity(PCWidgetConfigActivity4x1.class, intent).setup().get();
        ((Spinner) activity.findViewById(ViewIds.fC)).setSelection(5); // YearColumnView
        // Idling lets the selection reach the activity's calendarView before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("YearColumnView", activity.calendarView);
        android.widget.ImageSwitcher preview = (android.widget.ImageSwitcher) activity.findViewById(ViewIds.bw);
        // The switcher alternates its two child views, so the current preview may sit in either
        // one.
        assertTrue(((ImageView) preview.getChildAt(0)).getDrawable() != null || ((ImageView) preview.getChildAt(1)).getDrawable() != null);
        activity.findViewById(ViewIds.fB).performClick();

        assertEquals("YearColumnView", widgetPrefs().getString("calendarView_" + id, null));
        // The 4x1 widget saves a single row.
        assertEquals(1, widgetPrefs().getInt("numRows_" + id, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertNotNull(shown(id));
    }

    @Test
    public void tapOnAConfiguredWidgetOpensTheChosenView() throws Exception {
        int id = configure(PersonalCalendarWidget4x1.class, "YearColumnView").appWidgetId;
        assertEquals("YearColumnView", widgetPrefs().getString("calendarView_" + id, null));
        // Tapping the background starts an activity; getNextStartedActivity takes its recorded
        // intent, which carries the chosen view as the calendarView extra.
        shadowManager.getViewFor(id).findViewById(ViewIds.background).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("YearColumnView", started.getStringExtra("calendarView"));
    }

    @Test
    public void agendaFactoryListsTheComingEvents() {
        // Today 23:00 to 23:30.
        AppFixture.event(context, calendarId, "Dentist", today(23), today(23) + 1800000L, false, null);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, 3);
        next.set(Calendar.HOUR_OF_DAY, 20); // within its day at any hour of the run
        AppFixture.event(context, calendarId, "Concert", next.getTimeInMillis(), next.getTimeInMillis() + 3600000L, false, null);
        // No widget with id 7 is placed; the factory is built from this intent alone.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // setupService creates and starts the service; onGetViewFactory returns the factory that
        // feeds the list rows.
        AgendaWidgetFactory factory = (AgendaWidgetFactory) Robolectric.setupService(AgendaWidgetService.class).onGetViewFactory(intent);
        // Both events are listed, and index 1 holds the later one, Concert, so rows follow start
        // time.
        assertEquals(2, factory.getCount());
        RemoteViews row = factory.getViewAt(1);
        // apply inflates the remote views into a real View so the title text can be read.
        android.view.View view = row.apply(context, null);
        assertEquals("Concert", ((android.widget.TextView) view.findViewById(ViewIds.titleText)).getText().toString());
    }

    @Test
    public void tasksFactoryListsTheTasks() {
        AppFixture.event(context, calendarId, "Dentist", today(10), today(11), false, null);
        long task = AppFixture.event(context, calendarId, "Pay bills", today(12), today(13), false, null);
        // Marks the second event as a task through an extended property named Xtaskstate with
        // value 1.
        android.content.ContentValues state = new android.content.ContentValues();
        state.put("event_id", task);
        state.put("name", "Xtaskstate");
        state.put("value", "1");
        // Extended properties can only be written as a sync adapter, hence the caller flag and the
        // local account's name and type on the URI.
        context.getContentResolver().insert(android.provider.CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, "me")
                .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, android.provider.CalendarContract.ACCOUNT_TYPE_LOCAL).build(), state);
        TasksRemoteViewsFactory factory = (TasksRemoteViewsFactory) Robolectric.setupService(TasksWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        // Only the marked event is listed; Dentist, lacking the property, is not.
        assertEquals(1, factory.getCount());
        android.view.View row = factory.getViewAt(0).apply(context, null);
        assertEquals("Pay bills", ((android.widget.TextView) row.findViewById(ViewIds.titleText)).getText().toString());
    }

    @Test
    public void overviewShowsTheDateTheWeatherAndTheCalendar() throws Exception {
        // The forecast is cached first so the update finds weather to show.
        cacheWeather();
        int id = shadowManager.createWidget(WidgetOverview.class, ResourceIds.widgetOverview);
        widgetPrefs().edit().putString("calendarView_" + id, "MonthView").commit();
        new WidgetOverview().onUpdate(context, manager, new int[] { id });
        android.view.View view = shadowManager.getViewFor(id);
        // Today's day of month as digits, e.g. "7"; contains accepts any date format around it.
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        assertTrue(((android.widget.TextView) view.findViewById(ViewIds.dateText)).getText().toString().contains(day));
        assertNotNull(((ImageView) view.findViewById(ViewIds.weatherIcon1)).getDrawable());
        // The temperature text only needs to hold at least one digit.
        assertTrue(((android.widget.TextView) view.findViewById(ViewIds.weatherTemp1)).getText().toString().matches(".*\\d.*"));
        assertNotNull(((ImageView) view.findViewById(ViewIds.calendarImage)).getDrawable());
    }

    @Test
    public void dateWidgetShowsTodayAndTheWeather() throws Exception {
        cacheWeather();
        // The shadow's createWidget runs the provider's onUpdate itself, so the view is already
        // drawn here without a separate update call.
        int id = shadowManager.createWidget(DateWidget.class, ResourceIds.dateWidgetLayout);
        android.view.View view = shadowManager.getViewFor(id);
        assertEquals(DateWidget.getCurrentDate(), ((android.widget.TextView) view.findViewById(ViewIds.dateText)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(ViewIds.weatherIcon1)).getDrawable());
    }

    @Test
    public void intentWithoutActionIsIgnored() {
        // Passes as long as neither onReceive throws on an intent with no action; there is nothing
        // to assert.
        new PersonalCalendarWidget4x4().onReceive(context, new Intent());
        new WidgetOverview().onReceive(context, new Intent());
    }

    @Test
    public void overviewConfigurationSavesTheSettings() {
        int id = shadowManager.createWidget(WidgetOverview.class, ResourceIds.widgetOverview);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        PCWidgetOverviewConfigActivity activity = Robolectric.buildActivity(PCWidgetOverviewConfigActivity.class, intent).setup().get();
        ((Spinner) activity.findViewById(ViewIds.calendarViewSpinner4)).setSelection(3); // Week (cells)
        activity.findViewById(ViewIds.saveconfigButton).performClick();

        // Spinner position 3 is saved under the name WeekCellsView.
        assertEquals("WeekCellsView", widgetPrefs().getString("calendarView_" + id, null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Saving also draws the calendar image of the overview widget.
        assertNotNull(((ImageView) shadowManager.getViewFor(id).findViewById(ViewIds.calendarImage)).getDrawable());
    }

    @Test
    public void agendaWidgetShowsItsListUnderToday() {
        int id = monthWidget("AgendaView");
        new PersonalCalendarWidget4x4().onUpdate(context, manager, new int[] { id });
        android.view.View view = shadowManager.getViewFor(id);
        // The header shows today's date in the default locale's full style.
        assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new java.util.Date()),
                ((android.widget.TextView) view.findViewById(ViewIds.up)).getText().toString());
        assertNotNull(view.findViewById(ViewIds.grid));
    }

    /**
     * Delivers the calendar provider's last PROVIDER_CHANGED broadcast to the receivers whose
     * manifest filters the system matches it with (Robolectric's own delivery to manifest receivers
     * compares actions only, so an intent with data reaches none of them).
     */
    private void deliverProviderChanged() throws Exception {
        // The loop keeps overwriting, so the last PROVIDER_CHANGED broadcast is the one delivered.
        Intent changed = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_PROVIDER_CHANGED.equals(sent.getAction())) {
                changed = sent;
            }
        }
        assertNotNull(changed);
        // queryBroadcastReceivers matches the intent, data included, against the manifest filters;
        // each receiver is built fresh through its no-argument constructor and called directly.
        for (android.content.pm.ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(changed, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(context, changed);
        }
    }

    /** a day of this year at 10:00 */
    private static Calendar thisYear(int month, int day) {
        Calendar c = Calendar.getInstance();
        // month is a zero-based Calendar constant, e.g. JANUARY, 15 gives 15 January of this year
        // at 10:00:00.000.
        c.set(c.get(Calendar.YEAR), month, day, 10, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void yearWidgetDrawsItsYearWithItsEventsBeforeTheAppRuns() throws Exception {
        Calendar january = thisYear(Calendar.JANUARY, 15), december = thisYear(Calendar.DECEMBER, 15);
        AppFixture.event(context, calendarId, "New Year walk", january.getTimeInMillis(), january.getTimeInMillis() + 3600000L, false, null);
        AppFixture.event(context, calendarId, "Winter fair", december.getTimeInMillis(), december.getTimeInMillis() + 3600000L, false, null);
        // The app has not run in this test, so the widget has to load the events itself.
        int id = configure(PersonalCalendarWidget4x2.class, "YearColumnView").appWidgetId;
        assertTrue(shown(id).getWidth() > 100);
        // The navigation button has a click handler wired in the placed view.
        assertTrue(shadowManager.getViewFor(id).findViewById(ViewIds.nav_right).hasOnClickListeners());
        // The store holds events at both ends of the year, January and December, so the whole year
        // was loaded.
        assertEquals("New Year walk", PersonalCalendarWidget.calendarStore.getEventsOnDay(january).iterator().next().get(0).title);
        assertEquals("Winter fair", PersonalCalendarWidget.calendarStore.getEventsOnDay(december).iterator().next().get(0).title);
    }

    @Test
    public void dayWidgetPreviewsAndDrawsTheDay() throws Exception {
        AppFixture.event(context, calendarId, "Dentist", today(10), today(11), false, null);
        AppFixture.event(context, calendarId, "Lunch", today(12), today(13), false, null);
        PCWidgetConfigActivity activity = configure(PersonalCalendarWidget4x4.class, "DayView");
        android.widget.ImageSwitcher preview = (android.widget.ImageSwitcher) activity.findViewById(ViewIds.bw);
        assertTrue(((ImageView) preview.getChildAt(0)).getDrawable() != null || ((ImageView) preview.getChildAt(1)).getDrawable() != null);
        assertEquals("DayView", widgetPrefs().getString("calendarView_" + activity.appWidgetId, null));
        assertTrue(shown(activity.appWidgetId).getWidth() > 100);
    }

    @Test
    public void widgetsFollowTheCalendarsChanges() throws Exception {
        int month = configure(PersonalCalendarWidget4x4.class, "MonthView").appWidgetId;
        int year = configure(PersonalCalendarWidget4x2.class, "YearColumnView").appWidgetId;
        Bitmap monthBefore = shown(month), yearBefore = shown(year);
        // a change while the app is not running: the provider's broadcast
        AppFixture.event(context, calendarId, "Dentist", today(10), today(11), false, null);
        // Advances the main looper's clock by one second so work the insert posted runs before the
        // broadcast is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliverProviderChanged();
        Bitmap monthAfter = shown(month), yearAfter = shown(year);
        assertFalse(monthBefore.sameAs(monthAfter));
        assertFalse(yearBefore.sameAs(yearAfter));
        // an event added in the running app: the editor's result through the main's onActivityResult
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        // Menu item 1 opens the event editor for a result; its intent is taken from the recorded
        // started activities.
        shadowOf(main).clickMenuItem(1);
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        // Returns the editor's result as if a Concert from 14:00 to 15:00 today had been saved.
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, new Intent(editor).putExtra("title", "Concert")
                .putExtra("dtstart", today(14)).putExtra("dtend", today(15)));
        // Lets the app's handling of the new event run through to both widgets before their
        // bitmaps are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(monthAfter.sameAs(shown(month)));
        assertFalse(yearAfter.sameAs(shown(year)));
    }

    @Test
    public void smallWidgetHintsAtAViewItCannotShow() throws Exception {
        PCWidgetConfigActivity activity = configure(PersonalCalendarWidget4x1.class, "DayView");
        // Choosing a view the 4x1 widget cannot show brings up a dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Nothing is saved and the activity stays open, so the user can choose another view.
        assertNull(widgetPrefs().getString("calendarView_" + activity.appWidgetId, null));
        assertFalse(activity.isFinishing());
    }
}
