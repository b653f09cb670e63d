/*
 * Gathers the app's resource ids under readable names, adds two checks of pen hover support, and
 * turns the JSON replies of a weather service into WeatherForecast and ItemList objects. The id
 * fields only copy entries of the R class; nothing here reads the resources themselves. The two
 * isSupported overloads test different things, the Android version and a device feature, and do
 * not call each other. The three parsers share parseCondition for each item's weather entry. Each
 * parser either returns a fully built result or throws JSONException at the first missing required
 * key, so a caller never gets a partial forecast or list.
 */
package unnamed;

import de.meldaza.personalcalendar.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.meldaza.personalcalendar.utils.ForecastItem;
import de.meldaza.personalcalendar.utils.Humidity;
import de.meldaza.personalcalendar.utils.ItemList;
import de.meldaza.personalcalendar.utils.ListItem;
import de.meldaza.personalcalendar.utils.Precipitation;
import de.meldaza.personalcalendar.utils.WeatherCondition;
import de.meldaza.personalcalendar.utils.WeatherForecast;

/** Layouts, drawables, arrays, animations, dimensions and ids that the screens load, each the entry aapt makes from src/main/res. */
public final class ResourceIds {
    /**
     * Each field copies the int that aapt assigned to the named entry of the generated R class.
     * Such ids can differ from one build to the next, so hold them only in memory and never
     * persist them as keys.
     */
    public static final int agendaItem = R.layout.agenda_item;
    public static final int agendaItemLarge = R.layout.agenda_item_large;
    public static final int agendaItemLargeStyled = R.layout.agenda_item_large_styled;
    public static final int agendaItemSingle = R.layout.agenda_item_single;
    public static final int agendaItemSingleStyled = R.layout.agenda_item_single_styled;
    public static final int agendaItemStyled = R.layout.agenda_item_styled;
    public static final int agendaLayout = R.layout.agenda_layout;
    public static final int bI = R.drawable.b_i;
    public static final int bJ = R.drawable.b_j;
    public static final int bK = R.drawable.b_k;
    public static final int bL = R.drawable.b_l;
    public static final int bM = R.drawable.b_m;
    public static final int bN = R.drawable.b_n;
    public static final int bO = R.drawable.b_o;
    public static final int bP = R.drawable.b_p;
    public static final int bQ = R.drawable.b_q;
    public static final int bR = R.drawable.b_r;
    public static final int bS = R.drawable.b_s;
    public static final int bT = R.drawable.b_t;
    public static final int bU = R.drawable.b_u;
    public static final int bV = R.drawable.b_v;
    public static final int bW = R.drawable.b_w;
    public static final int bX = R.drawable.b_x;
    public static final int bY = R.drawable.b_y;
    public static final int bZ = R.drawable.b_z;
    public static final int ca = R.drawable.ca;
    /**
     * The fields mix kinds: R.array ids for string arrays, R.dimen, R.drawable, R.id and R.layout.
     * Check the R class named on the right before passing a field to a loader, because a layout id
     * given to getStringArray fails at run time with Resources.NotFoundException.
     */
    public static final int CalendarBeginningDay = R.array.CalendarBeginningDay;
    public static final int calendarItemCompact = R.layout.calendar_item_compact;
    public static final int calendarItemMultiSelect = R.layout.calendar_item_multi_select;
    public static final int calendarListItem = R.layout.calendar_list_item;
    public static final int calendarListItemLayout = R.layout.calendar_list_item_layout;
    public static final int calendarTaskStates = R.array.calendarTaskStates;
    /**
     * A dimension id: read it through Resources.getDimension or getDimensionPixelSize, which scale
     * the stored value for the screen density.
     */
    public static final int calendarTextSize = R.dimen.calendarTextSize;
    public static final int CalendarViews = R.array.CalendarViews;
    public static final int cb = R.drawable.cb;
    public static final int cc = R.drawable.cc;
    public static final int cd = R.drawable.cd;
    public static final int colorDialog = R.layout.color_dialog;
    public static final int colorEditLayout = R.layout.color_edit_layout;
    public static final int colorPreferenceWidget = R.layout.color_preference_widget;
    public static final int colorProfileElementKeys = R.array.colorProfileElementKeys;
    public static final int colorProfileElementNames = R.array.colorProfileElementNames;
    public static final int colorSwatchItem = R.layout.color_swatch_item;
    public static final int combiLayout = R.layout.combi_layout;
    public static final int contactEventsListResource = R.layout.contact_events_list_resource;
    public static final int contactSuggestionItem = R.layout.contact_suggestion_item;
    public static final int createCalendarLayout = R.layout.create_calendar_layout;
    public static final int dailyRepeatLabels = R.array.dailyRepeatLabels;
    public static final int dateWidgetLayout = R.layout.date_widget_layout;
    public static final int dayEventsDialogLayout = R.layout.day_events_dialog_layout;
    public static final int dayEventsItemLayout = R.layout.day_events_item_layout;
    public static final int defaultCalendarLayout = R.layout.default_calendar_layout;
    public static final int defaultContactPicture = R.drawable.default_contact_picture;
    public static final int dialogCalendarList = R.layout.dialog_calendar_list;
    public static final int dialogCategoryDefaults = R.layout.dialog_category_defaults;
    public static final int dialogCategoryName = R.layout.dialog_category_name;
    public static final int dialogColorPicker = R.layout.dialog_color_picker;
    /**
     * An R.id, not a layout: it names a view inside an inflated layout and is used with
     * findViewById.
     */
    public static final int dialogRoot = R.id.dialogRoot;
    public static final int dialogWeatherLocation = R.layout.dialog_weather_location;
    public static final int dr = R.layout.dr;
    public static final int du = R.layout.du;
    public static final int empty_widget_layout = R.layout.empty_widget_layout;
    public static final int errorScreen = R.layout.error_screen;
    public static final int event_reminder_timings = R.array.event_reminder_timings;
    public static final int event_reminder_timings_values = R.array.event_reminder_timings_values;
    public static final int eventIcon = R.drawable.event_icon;
    public static final int eventListItem = R.layout.event_list_item;
    public static final int eventListItemTwoLine = R.layout.event_list_item_two_line;
    public static final int eventModeIcon = R.drawable.event_mode_icon;
    public static final int eventOptions = R.array.eventOptions;
    public static final int eventsListResource = R.layout.events_list_resource;
    public static final int exceptionIcon = R.drawable.exception_icon;
    public static final int fileExplorer = R.layout.file_explorer;
    public static final int fileExplorerRow = R.layout.file_explorer_row;
    public static final int flingDirectionLayout = R.layout.fling_direction_layout;
    public static final int forecastListItem = R.layout.forecast_list_item;
    public static final int freeBusyIcon = R.drawable.free_busy_icon;
    public static final int globalfontsizeyear = R.dimen.globalfontsizeyear;
    public static final int grid_layout = R.layout.grid_layout;
    public static final int helpLayout = R.layout.help_layout;
    public static final int iconAlarm = R.drawable.icon_alarm;
    /**
     * rootView below holds this same R.id.iconPickerParent, so both names find the same view.
     */
    public static final int iconPickerParent = R.id.iconPickerParent;
    public static final int iconRawDates = R.drawable.icon_raw_dates;
    public static final int iconSelected = R.drawable.icon_selected;
    public static final int J = R.array.J;
    public static final int K = R.array.K;
    public static final int localTaskStates = R.array.localTaskStates;
    public static final int mailedIcon = R.drawable.mailed_icon;
    public static final int month_report = R.layout.month_report;
    public static final int monthlyRepeatLabels = R.array.monthlyRepeatLabels;
    public static final int newEventOptions = R.array.newEventOptions;
    /**
     * Animation ids from R.anim, loaded for example with AnimationUtils.loadAnimation. next_month
     * and previous_month each come as an in/out pair plus an alt in/out pair.
     */
    public static final int next_month_alt_in = R.anim.next_month_alt_in;
    public static final int next_month_alt_out = R.anim.next_month_alt_out;
    public static final int next_month_in = R.anim.next_month_in;
    public static final int next_month_out = R.anim.next_month_out;
    public static final int openTaskStates = R.array.openTaskStates;
    public static final int p_category_row = R.layout.p_category_row;
    public static final int pcwidget_overview_config = R.layout.pcwidget_overview_config;
    public static final int pgpDialogLayout = R.layout.pgp_dialog_layout;
    public static final int preferenceOptionItems = R.array.preferenceOptionItems;
    public static final int previous_month_alt_in = R.anim.previous_month_alt_in;
    public static final int previous_month_alt_out = R.anim.previous_month_alt_out;
    public static final int previous_month_in = R.anim.previous_month_in;
    public static final int previous_month_out = R.anim.previous_month_out;
    public static final int readOnlyIcon = R.drawable.read_only_icon;
    public static final int reminder_methods = R.array.reminder_methods;
    public static final int reminderIcon = R.drawable.reminder_icon;
    public static final int reminders_edit = R.layout.reminders_edit;
    public static final int reminders_edit_item = R.layout.reminders_edit_item;
    public static final int report_titles_array = R.array.report_titles_array;
    /**
     * Same value as iconPickerParent above; changing one without the other makes the two names
     * point at different views.
     */
    public static final int rootView = R.id.iconPickerParent;
    public static final int ruleEditLayout = R.layout.rule_edit_layout;
    public static final int ruleFrequencies = R.array.ruleFrequencies;
    public static final int searchLayout = R.layout.search_layout;
    public static final int size_dialog_widget_layout = R.layout.size_dialog_widget_layout;
    public static final int spinnerItemLayout = R.layout.spinner_item_layout;
    public static final int stickerExplorerRow = R.layout.sticker_explorer_row;
    public static final int syncedTaskStates = R.array.syncedTaskStates;
    public static final int taskIcon = R.drawable.task_icon;
    public static final int taskItemLayout = R.layout.task_item_layout;
    public static final int taskPriorities = R.array.taskPriorities;
    public static final int tasks_2_layout = R.layout.tasks_2_layout;
    public static final int tasks_3_layout = R.layout.tasks_3_layout;
    public static final int tasks_part_layout = R.layout.tasks_part_layout;
    public static final int timePreferenceWidget = R.layout.time_preference_widget;
    public static final int viewKeys = R.array.viewKeys;
    public static final int weatherClearDay = R.drawable.weather_clear_day;
    public static final int weatherClearNight = R.drawable.weather_clear_night;
    public static final int weatherDrizzle = R.drawable.weather_drizzle;
    public static final int weatherFewCloudsDay = R.drawable.weather_few_clouds_day;
    public static final int weatherFewCloudsNight = R.drawable.weather_few_clouds_night;
    public static final int weatherFreezingRain = R.drawable.weather_freezing_rain;
    public static final int weatherHeavyRain = R.drawable.weather_heavy_rain;
    public static final int weatherHeavySnow = R.drawable.weather_heavy_snow;
    public static final int weatherIcon200 = R.drawable.weather_icon200;
    public static final int weatherIcon300 = R.drawable.weather_icon300;
    public static final int weatherIcon500 = R.drawable.weather_icon500;
    public static final int weatherIcon5000 = R.drawable.weather_icon5000;
    public static final int weatherIcon5002 = R.drawable.weather_icon5002;
    public static final int weatherIcon501 = R.drawable.weather_icon501;
    public static final int weatherIcon502 = R.drawable.weather_icon502;
    public static final int weatherIcon503 = R.drawable.weather_icon503;
    public static final int weatherIcon511 = R.drawable.weather_icon511;
    public static final int weatherIcon600 = R.drawable.weather_icon600;
    public static final int weatherIcon601 = R.drawable.weather_icon601;
    public static final int weatherIcon602 = R.drawable.weather_icon602;
    public static final int weatherIcon611 = R.drawable.weather_icon611;
    public static final int weatherIcon615 = R.drawable.weather_icon615;
    public static final int weatherIcon616 = R.drawable.weather_icon616;
    public static final int weatherIcon701 = R.drawable.weather_icon701;
    public static final int weatherIcon800 = R.drawable.weather_icon800;
    public static final int weatherIcon8000 = R.drawable.weather_icon8000;
    public static final int weatherIcon801 = R.drawable.weather_icon801;
    public static final int weatherIcon8010 = R.drawable.weather_icon8010;
    public static final int weatherIcon802 = R.drawable.weather_icon802;
    public static final int weatherIcon804 = R.drawable.weather_icon804;
    public static final int weatherLightRain = R.drawable.weather_light_rain;
    public static final int weatherLightRainAndSnow = R.drawable.weather_light_rain_and_snow;
    public static final int weatherLightRainHumid = R.drawable.weather_light_rain_humid;
    public static final int weatherLightRainNight = R.drawable.weather_light_rain_night;
    public static final int weatherLightSnow = R.drawable.weather_light_snow;
    public static final int weatherMist = R.drawable.weather_mist;
    public static final int weatherModeIcon = R.drawable.weather_mode_icon;
    public static final int weatherModerateRain = R.drawable.weather_moderate_rain;
    public static final int weatherOvercastClouds = R.drawable.weather_overcast_clouds;
    public static final int weatherRainAndSnow = R.drawable.weather_rain_and_snow;
    public static final int weatherScatteredClouds = R.drawable.weather_scattered_clouds;
    public static final int weatherSleet = R.drawable.weather_sleet;
    public static final int weatherSnow = R.drawable.weather_snow;
    public static final int weatherThunderstorm = R.drawable.weather_thunderstorm;
    public static final int weatherVeryHeavyRain = R.drawable.weather_very_heavy_rain;
    public static final int week_layout = R.layout.week_layout;
    public static final int weekdayCodes = R.array.weekdayCodes;
    public static final int weekdayNames = R.array.weekdayNames;
    public static final int weeklyRepeatLabels = R.array.weeklyRepeatLabels;
    public static final int widget_layout = R.layout.widget_layout;
    public static final int widgetOverview = R.layout.widget_overview;
    public static final int yearlyRepeatLabels = R.array.yearlyRepeatLabels;

    // S Pen hover support
    /** Whether the platform delivers pen hover events (API 14 and later). */
    public static boolean isSupported() {
        // Compares the running SDK_INT with ICE_CREAM_SANDWICH, so it only says whether the
        // Android version can report hover. It returns true on such a device with or without a
        // pen, and checking for a pen is what the Context overload below does.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** Whether the device shows a hovering pen pointer (Samsung's hovering UI feature). */
    public static boolean isSupported(android.content.Context context) {
        // hasSystemFeature is false when the device does not declare this feature name, so devices
        // that lack it get false whatever their Android version; context must not be null.
        return context.getPackageManager().hasSystemFeature("com.sec.feature.hovering_ui");
    }

    // Weather parsers

    /** The daily forecast (forecast/daily): one item per day */
    public static WeatherForecast parsePrimaryForecast(String json) throws JSONException {
        // Expects a root holding city.name and a list array. Each list entry needs dt,
        // temp.day/min/max, feels_like.day, humidity and a non-empty weather array. A get call
        // throws JSONException when any of these is missing, which aborts the whole parse.
        JSONObject root = new JSONObject(json);
        // The city name is read once and copied into every item, so all items of one reply carry
        // the same name.
        String cityName = root.getJSONObject("city").getString("name");
        JSONArray list = root.getJSONArray("list");
        WeatherForecast forecast = new WeatherForecast();
        // Items are added in the order of the list array; an empty list gives a forecast with no
        // items rather than an error.
        for (int i = 0; i < list.length(); i++) {
            JSONObject day = list.getJSONObject(i);
            JSONObject temp = day.getJSONObject("temp");
            ForecastItem item = new ForecastItem();
            // dt is stored as the raw long from the reply; no unit conversion happens here.
            item.timestamp = day.getLong("dt");
            item.cityName = cityName;
            // The daily entry nests its temperatures: temp.day becomes the temperature and
            // feels_like.day the apparent temperature, and each double is narrowed to float.
            item.temperatureInfo.temperature = (float) temp.getDouble("day");
            item.temperatureInfo.apparentTemperature = (float) day.getJSONObject("feels_like").getDouble("day");
            item.temperatureInfo.min = (float) temp.getDouble("min");
            item.temperatureInfo.max = (float) temp.getDouble("max");
            item.details.weather = parseCondition(day);
            item.details.humidity = new Humidity(day.getInt("humidity"));
            // Here rain and snow are flat numbers and optional. optDouble returns 0 when the key
            // is absent or not a number, so a dry day gives Precipitation(0) and both fields are
            // always set, unlike in parseFallbackForecast.
            item.details.rain = new Precipitation((float) day.optDouble("rain", 0));
            item.details.snow = new Precipitation((float) day.optDouble("snow", 0));
            forecast.addItem(item);
        }
        return forecast;
    }

    /** The 3-hourly forecast (forecast): one item every three hours */
    public static WeatherForecast parseFallbackForecast(String json) throws JSONException {
        // The 3-hourly reply has the same root shape as the daily one. Each slot instead keeps its
        // temperatures and humidity flat inside main, under temp, feels_like, temp_min and
        // temp_max.
        JSONObject root = new JSONObject(json);
        String cityName = root.getJSONObject("city").getString("name");
        JSONArray list = root.getJSONArray("list");
        WeatherForecast forecast = new WeatherForecast();
        for (int i = 0; i < list.length(); i++) {
            JSONObject slot = list.getJSONObject(i);
            JSONObject main = slot.getJSONObject("main");
            ForecastItem item = new ForecastItem();
            item.timestamp = slot.getLong("dt");
            item.cityName = cityName;
            item.temperatureInfo.temperature = (float) main.getDouble("temp");
            item.temperatureInfo.apparentTemperature = (float) main.getDouble("feels_like");
            item.temperatureInfo.min = (float) main.getDouble("temp_min");
            item.temperatureInfo.max = (float) main.getDouble("temp_max");
            item.details.weather = parseCondition(slot);
            item.details.humidity = new Humidity(main.getInt("humidity"));
            // Here rain and snow are objects holding the amount under 3h. A slot without the key
            // leaves the field as ForecastItem initialises it, and a key without 3h gives
            // Precipitation(0). Example: {"rain":{"3h":1.5}} gives Precipitation(1.5f).
            if (slot.has("rain"))
                item.details.rain = new Precipitation((float) slot.getJSONObject("rain").optDouble("3h", 0));
            if (slot.has("snow"))
                item.details.snow = new Precipitation((float) slot.getJSONObject("snow").optDouble("3h", 0));
            forecast.addItem(item);
        }
        return forecast;
    }

    /** The city search (find): one entry per city found */
    public static ItemList parseItemList(String json) throws JSONException {
        // Reads only the list array. Each entry needs name and sys.country, and one entry missing
        // either throws JSONException, so no list is returned at all.
        JSONArray list = new JSONObject(json).getJSONArray("list");
        ItemList items = new ItemList();
        for (int i = 0; i < list.length(); i++) {
            JSONObject city = list.getJSONObject(i);
            // The country string is passed exactly as the reply gives it, with no lookup or
            // formatting.
            items.addItem(new ListItem(city.getString("name"), city.getJSONObject("sys").getString("country")));
        }
        return items;
    }

    private static WeatherCondition parseCondition(JSONObject item) throws JSONException {
        // Only the first element of the weather array is used, so any further conditions are
        // ignored, and an empty or absent array throws JSONException. The entry's id, description
        // and icon go unchanged into WeatherCondition.
        JSONObject weather = item.getJSONArray("weather").getJSONObject(0);
        return new WeatherCondition(weather.getInt("id"), weather.getString("description"), weather.getString("icon"));
    }
}
