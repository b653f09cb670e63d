/*
 * Edits a task on top of the event editor. It reads the task's provider, list, state, importance
 * and start/due flags from the launching intent, adapts the shared form to the provider, and
 * returns the edited task as a result intent. taskProvider (0 to 3) drives nearly every branch:
 * which state strings fill the state spinner, which calendar is preselected, which fields are
 * visible, and whether the task list is a fixed title or a spinner filled from OpenTaskStore. For
 * provider 3, taskListsById maps list ids to titles, and getTaskListId turns the chosen title back
 * into an id.
 */
package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import unnamed.CalendarAccount;
import unnamed.CalendarStore;
import unnamed.OpenTaskStore;
import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

public class CalendarTaskActivity extends CalendarEventActivity {
    private static final String TAG = CalendarTaskActivity.class.getSimpleName();
    /**
     * Starts at -1, which matches no provider branch; onCreate overwrites it from the extras, and
     * extras without the key give 0.
     */
    int taskProvider = -1;
    private String taskListId;

    private String taskListTitle;
    /**
     * Filled only for provider 3 and maps a list id to its display title; no two titles should
     * rely on being distinct, since the reverse lookup takes the first match.
     */
    private HashMap<String, String> taskListsById;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These defaults apply only when there are no extras at all; with extras, a missing
        // "importance" key reads as 0, not 1.
        int intTaskState = 0;
        int intImportance = 1;
        // Extras are read before super.onCreate, so taskProvider, startHidden and endHidden
        // already hold their intent values when the superclass setup runs.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intTaskState = extras.getInt("taskState");
            taskProvider = extras.getInt("taskProvider");
            taskListId = extras.getString("tasklistId");
            taskListTitle = extras.getString("tasklistTitle");
            intImportance = extras.getInt("importance");
            startHidden = extras.getBoolean("noDtStart");
            endHidden = extras.getBoolean("noDtEnd");
        }
        super.onCreate(savedInstanceState);
        CheckBox startCheck = (CheckBox) findViewById(ViewIds.taskStartCheck);
        startCheck.setText(StringIds.taskHasStart);
        // Listeners are attached before setChecked, so a change from the layout's initial state
        // reaches them.
        startCheck.setOnCheckedChangeListener(new TaskAllDayCheckListener(this));
        // The checkbox state is the inverse of the hidden flag: a task sent with noDtStart shows
        // an unchecked start box.
        startCheck.setChecked(!startHidden);
        CheckBox dueCheck = (CheckBox) findViewById(ViewIds.taskDueCheck);
        dueCheck.setText(StringIds.taskHasDue);
        dueCheck.setOnCheckedChangeListener(new TaskReminderCheckListener(this));
        dueCheck.setChecked(endHidden ? false : true);
        // Runs after both flags are final, because it enables or disables the date and time
        // buttons from them.
        updateRemindersLabel();
        // Must exist before populateTaskListAdapter, which clears and refills it for provider 3.
        taskListsById = new HashMap<String, String>();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, ResourceIds.spinnerItemLayout, 16908308);
        Spinner taskListSpinner = (Spinner) findViewById(ViewIds.taskListSpinner);
        // The adapter is attached to the spinner first, then filled, and for provider 3 a
        // selection is attempted.
        taskListSpinner.setAdapter(spinnerArrayAdapter);
        populateTaskListAdapter(spinnerArrayAdapter);
        ArrayAdapter<CharSequence> spinnerArrayAdapter2 = new ArrayAdapter<CharSequence>(this, 17367048);
        Spinner taskStateSpinner = (Spinner) findViewById(ViewIds.taskStateSpinner);
        populateTypeAdapter(spinnerArrayAdapter2);
        taskStateSpinner.setAdapter(spinnerArrayAdapter2);
        // The incoming state is used directly as a spinner position, so it has to fall within the
        // provider's state array.
        taskStateSpinner.setSelection(intTaskState);
        Spinner importanceSpinner = (Spinner) findViewById(ViewIds.importanceSpinner);
        importanceSpinner.setSelection(intImportance);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the task fields under the same keys onCreate reads from the intent and
        // buildResultIntent writes; eventLocation is always blank and isTask always true.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("eventLocation", "");
        Spinner taskStateSpinner = (Spinner) findViewById(ViewIds.taskStateSpinner);
        savedInstanceState.putBoolean("isTask", true);
        savedInstanceState.putInt("taskState", taskStateSpinner.getSelectedItemPosition());
        savedInstanceState.putInt("taskProvider", taskProvider);
        savedInstanceState.putString("tasklistId", taskListId);
        savedInstanceState.putString("tasklistTitle", taskListTitle);
        savedInstanceState.putInt("importance", ((Spinner) findViewById(ViewIds.importanceSpinner)).getSelectedItemPosition());
        savedInstanceState.putBoolean("noDtStart", startHidden);
        savedInstanceState.putBoolean("noDtEnd", endHidden);
    }

    @Override
    protected final void findViews() {
        titleField = (EditText) findViewById(ViewIds.titleField);
        startTimeButton = (Button) findViewById(ViewIds.startTimeButton);
        startDateButton = (Button) findViewById(ViewIds.startDateButton);
        endTimeButton = (Button) findViewById(ViewIds.endTimeButton);
        endDateButton = (Button) findViewById(ViewIds.endDateButton);
        allDayCheck = (CheckBox) findViewById(ViewIds.allDayCheck);
        timeZoneSpinner = (Spinner) findViewById(ViewIds.timeZoneSpinner);
        calendarSpinner = (Spinner) findViewById(ViewIds.calendarSpinner);
        categoryButton = (Button) findViewById(ViewIds.categoryButton);
        descriptionField = (EditText) findViewById(ViewIds.descriptionField);
        repeatButton = (Button) findViewById(ViewIds.repeatButton);
        colorButton = (Button) findViewById(ViewIds.colorButton);
        reminderCountButton = (Button) findViewById(ViewIds.reminderCountButton);
        colorPreview = (View) findViewById(ViewIds.colorPreview);
        ruleEditButton = (Button) findViewById(ViewIds.ruleEditButton);
        colorEditButton = (Button) findViewById(ViewIds.colorEditButton);
        remindersEditButton = (Button) findViewById(ViewIds.remindersEditButton);
    }

    @Override
    protected final void restoreFromBundle(Bundle savedInstanceState) {
        // A null bundle leaves the form as it is. Otherwise the saved values are applied, isTask
        // falls back to false when its key is absent, and listeners, spinners and labels are
        // rebuilt afterwards.
        if (savedInstanceState != null) {
            loadEventFromBundle(savedInstanceState);
            applyAllDayState(savedInstanceState);
            isTask = savedInstanceState.getBoolean("isTask", false);
            loadColorAndSticker(savedInstanceState);
            setupListeners();
            loadTimeZones(timeZone);
            loadCalendars(calendarId);
            updateTimeLabels();
            updateRepeatLabel();
        }
    }


    @Override
    protected final void setupListeners() {
        setupRuleButtons();
        // One TaskClickListener instance serves the date, time, all-day, repeat, color, reminder
        // and category controls.
        TaskClickListener eventclickListener = new TaskClickListener(this);
        startDateButton.setOnClickListener(eventclickListener);
        endDateButton.setOnClickListener(eventclickListener);
        startTimeButton.setOnClickListener(eventclickListener);
        endTimeButton.setOnClickListener(eventclickListener);
        allDayCheck.setOnClickListener(eventclickListener);
        repeatButton.setOnClickListener(eventclickListener);
        colorButton.setOnClickListener(eventclickListener);
        reminderCountButton.setOnClickListener(eventclickListener);
        categoryButton.setOnClickListener(eventclickListener);
        timeZoneSpinner.setOnItemSelectedListener(new TaskSpinnerListener(this));
    }

    @Override
    protected final Intent buildResultIntent() {
        // Stays 0 for all-day tasks, so their times are sent unshifted.
        int tzOffset = 0;
        Intent intent = new Intent();
        String timeZoneString = timeZoneSpinner.getSelectedItem().toString();
        // All-day: both calendars move to UTC and fields 9 through 14 are zeroed. The reported
        // zone becomes UTC, whatever the spinner shows.
        if (allDayCheck.isChecked()) {
            startCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            startCalendar.set(9, 0);
            startCalendar.set(10, 0);
            startCalendar.set(11, 0);
            startCalendar.set(12, 0);
            startCalendar.set(13, 0);
            startCalendar.set(14, 0);
            endCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            endCalendar.set(9, 0);
            endCalendar.set(10, 0);
            endCalendar.set(11, 0);
            endCalendar.set(12, 0);
            endCalendar.set(13, 0);
            endCalendar.set(14, 0);
            timeZoneString = "UTC";
        } else {
            // The shift is the calendar's own zone offset minus the chosen zone's offset, both
            // taken at the start instant, so the same wall-clock time is expressed in the chosen
            // zone. Example: a calendar in UTC+1 with UTC selected gives 3,600,000 - 0 =
            // +3,600,000 ms, which turns 10:00 local (09:00 UTC) into 10:00 UTC.
            tzOffset += -TimeZone.getTimeZone(timeZoneString).getOffset(startCalendar.getTimeInMillis()) + startCalendar.getTimeZone().getOffset(startCalendar.getTimeInMillis());
        }
        intent.putExtra("dtstart", startCalendar.getTimeInMillis() + tzOffset);
        // The end gets the same shift, computed at the start instant, even when the end falls
        // under a different offset.
        intent.putExtra("dtend", endCalendar.getTimeInMillis() + tzOffset);
        intent.putExtra("allDay", allDayCheck.isChecked());
        intent.putExtra("timezone", timeZoneString);
        putEventExtras(intent);
        putAppearanceExtras(intent);
        Spinner taskStateSpinner = (Spinner) findViewById(ViewIds.taskStateSpinner);
        intent.putExtra("isTask", true);
        intent.putExtra("taskState", taskStateSpinner.getSelectedItemPosition());
        intent.putExtra("taskProvider", taskProvider);
        // For provider 3 the id is looked up from the selected title; for 0 to 2 it is the id
        // passed in; for any other value it is empty.
        intent.putExtra("tasklistId", getTaskListId());
        String taskListTitleStr = "";
        // Providers 0 to 2 return the incoming title unchanged; provider 3 reports the spinner's
        // current title; any other value sends an empty string.
        switch (taskProvider) {
            case 0:
                taskListTitleStr = taskListTitle;
                break;
            case 1:
                taskListTitleStr = taskListTitle;
                break;
            case 2:
                taskListTitleStr = taskListTitle;
                break;
            case 3:
                Spinner spx = (Spinner) findViewById(ViewIds.taskListSpinner);
                taskListTitleStr = (String) spx.getSelectedItem();
                break;
            default:
                break;
        }
        intent.putExtra("tasklistTitle", taskListTitleStr);
        Spinner importanceSpinner = (Spinner) findViewById(ViewIds.importanceSpinner);
        intent.putExtra("importance", importanceSpinner.getSelectedItemPosition());
        intent.putExtra("noDtStart", startHidden);
        intent.putExtra("noDtEnd", endHidden);
        return intent;
    }

    @Override
    protected final void loadCalendars(int calendarId) {
        ArrayAdapter<CalendarAccount> adapter = attendeeLookup.createTaskListAdapter();
        calendarSpinner.setAdapter(adapter);
        CalendarAccount calendar;
        if (taskProvider == 1) {
            calendar = attendeeLookup.getCalendarByIndex(calendarId);
        } else if (taskProvider == 2) {
            calendar = CalendarStore.getPrimaryCalendar();
        } else if (taskProvider == 3) {
            calendar = CalendarStore.getSecondaryCalendar();
        } else {
            calendar = attendeeLookup.getCalendar(calendarId);
        }
        int position;
        // An invalid calendar only raises a dialog; the code still goes on and selects its
        // position.
        if (calendar.isEnabled() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(StringIds.calendarUnavailableMessage)
                    .setTitle(StringIds.calendarUnavailableTitle)
                    .setPositiveButton(17039370, new DismissDialogListener(this));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // ArrayAdapter.getPosition gives -1 when the calendar is not among the adapter's items.
        position = adapter.getPosition(calendar);
        calendarSpinner.setSelection(position);
        // The selection listener is attached only after the initial selection has been set.
        calendarSpinner.setOnItemSelectedListener(new SpinnerItemSelectListener(this, adapter));
    }

    /**
     * Replaces the state spinner's entries with the string array for the current provider; the
     * array's order defines the positions stored as taskState.
     */
    void populateTypeAdapter(ArrayAdapter<CharSequence> spinnerArrayAdapter) {
        String[] stateStrings = null;
        switch (taskProvider) {
            case 0:
                stateStrings = getResources().getStringArray(ResourceIds.calendarTaskStates);
                break;
            case 1:
                stateStrings = getResources().getStringArray(ResourceIds.localTaskStates);
                break;
            case 2:
                stateStrings = getResources().getStringArray(ResourceIds.syncedTaskStates);
                break;
            case 3:
                stateStrings = getResources().getStringArray(ResourceIds.openTaskStates);
                break;
            default:
                break;
        }
        spinnerArrayAdapter.setDropDownViewResource(17367049);
        spinnerArrayAdapter.clear();
        for (int i = 0; i < stateStrings.length; i++) {
            spinnerArrayAdapter.add(stateStrings[i]);
        }
    }

    /**
     * Provider 3 scans taskListsById for the first id whose title equals the spinner's selection.
     * When titles repeat, HashMap iteration order decides which id wins. No match, or an unknown
     * provider, gives an empty string.
     */
    private String getTaskListId() {
        switch (taskProvider) {
            case 0:
                return taskListId;
            case 1:
                return taskListId;
            case 2:
                return taskListId;
            case 3:
                Spinner spx = (Spinner) findViewById(ViewIds.taskListSpinner);
                String selectedList = (String) spx.getSelectedItem();
                Iterator<String> it = taskListsById.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (((String) taskListsById.get(key)).equals(selectedList)) {
                        return key;
                    }
                }
                return "";
            default:
                return "";
        }
    }

    @SuppressLint("NewApi")
    void populateTaskListAdapter(ArrayAdapter<String> spinnerArrayAdapter) {
        spinnerArrayAdapter.setDropDownViewResource(17367049);
        spinnerArrayAdapter.clear();
        switch (taskProvider) {
            case 3:
                taskListsById.clear();
                // The map is replaced with the lists OpenTaskStore loads, and the adapter shows
                // their titles in the map's value order.
                taskListsById.putAll(OpenTaskStore.loadTaskLists(this));
                // ArrayAdapter.addAll needs API 11, so older versions add the titles one at a
                // time; the NewApi suppression covers this branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    spinnerArrayAdapter.addAll(taskListsById.values());
                } else {
                    Iterator<String> lists = taskListsById.values().iterator();
                    while (lists.hasNext()) {
                        spinnerArrayAdapter.add((String) lists.next());
                    }
                }
                // The incoming list is preselected only if its id is still among the loaded lists
                // and its title is in the adapter; otherwise no selection is made here.
                if (taskListsById.containsKey(taskListId) && spinnerArrayAdapter.getPosition(taskListTitle) >= 0) {
                    Spinner spx = (Spinner) findViewById(ViewIds.taskListSpinner);
                    spx.setSelection(spinnerArrayAdapter.getPosition(taskListTitle));
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adapts the form to taskProvider. Provider 0 uses the calendar caption with an empty title
     * and shows location and importance. Provider 1 shows the fixed list title and importance but
     * hides location. Provider 2 also hides importance. Provider 3 makes the fixed title
     * INVISIBLE, which keeps its space, and shows the list spinner. Other values change no
     * visibility.
     */
    final void updateRemindersLabel() {
        if (taskProvider == 1) {
            ((TextView) findViewById(ViewIds.taskListLabel)).setText(StringIds.taskListCaption);
            ((TextView) findViewById(ViewIds.taskListTitle)).setText(taskListTitle);
            findViewById(ViewIds.taskListSpinner).setVisibility(View.GONE);
            findViewById(ViewIds.taskListTitle).setVisibility(View.VISIBLE);
            findViewById(ViewIds.descriptionField).setVisibility(View.VISIBLE);
            findViewById(ViewIds.locationLabel).setVisibility(View.GONE);
            findViewById(ViewIds.locationField).setVisibility(View.GONE);
            findViewById(ViewIds.importanceLabel).setVisibility(View.VISIBLE);
            findViewById(ViewIds.importanceSpinner).setVisibility(View.VISIBLE);
        } else if (taskProvider == 0) {
            ((TextView) findViewById(ViewIds.taskListLabel)).setText(StringIds.calendarCaption);
            ((TextView) findViewById(ViewIds.taskListTitle)).setText("");
            findViewById(ViewIds.taskListSpinner).setVisibility(View.GONE);
            findViewById(ViewIds.taskListTitle).setVisibility(View.VISIBLE);
            findViewById(ViewIds.descriptionField).setVisibility(View.VISIBLE);
            findViewById(ViewIds.locationLabel).setVisibility(View.VISIBLE);
            findViewById(ViewIds.locationField).setVisibility(View.VISIBLE);
            findViewById(ViewIds.importanceLabel).setVisibility(View.VISIBLE);
            findViewById(ViewIds.importanceSpinner).setVisibility(View.VISIBLE);
        } else if (taskProvider == 2) {
            ((TextView) findViewById(ViewIds.taskListLabel)).setText(StringIds.taskListCaption);
            ((TextView) findViewById(ViewIds.taskListTitle)).setText(taskListTitle);
            findViewById(ViewIds.taskListSpinner).setVisibility(View.GONE);
            findViewById(ViewIds.taskListTitle).setVisibility(View.VISIBLE);
            findViewById(ViewIds.descriptionField).setVisibility(View.VISIBLE);
            findViewById(ViewIds.locationLabel).setVisibility(View.GONE);
            findViewById(ViewIds.locationField).setVisibility(View.GONE);
            findViewById(ViewIds.importanceLabel).setVisibility(View.GONE);
            findViewById(ViewIds.importanceSpinner).setVisibility(View.GONE);
        } else if (taskProvider == 3) {
            ((TextView) findViewById(ViewIds.taskListLabel)).setText(StringIds.taskListCaption);
            ((TextView) findViewById(ViewIds.taskListTitle)).setText(taskListTitle);
            findViewById(ViewIds.taskListSpinner).setVisibility(View.VISIBLE);
            findViewById(ViewIds.taskListTitle).setVisibility(View.INVISIBLE);
            findViewById(ViewIds.descriptionField).setVisibility(View.VISIBLE);
            findViewById(ViewIds.locationLabel).setVisibility(View.GONE);
            findViewById(ViewIds.locationField).setVisibility(View.GONE);
            findViewById(ViewIds.importanceLabel).setVisibility(View.GONE);
            findViewById(ViewIds.importanceSpinner).setVisibility(View.GONE);
        }
        // Runs for every provider, so a hidden start or due date always disables both its date and
        // its time button.
        startTimeButton.setEnabled(startHidden ? false : true);
        startDateButton.setEnabled(startHidden ? false : true);
        endTimeButton.setEnabled(endHidden ? false : true);
        endDateButton.setEnabled(endHidden ? false : true);
    }
}
