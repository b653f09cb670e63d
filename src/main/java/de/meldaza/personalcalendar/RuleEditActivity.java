/*
 * Screen for editing an event's recurrence rule. onCreate binds the views, puts locale weekday
 * names on the seven checkboxes and attaches the helper listeners, each of which holds this
 * activity. It then fills the form from the intent extras: frequency, interval, BYDAY/BYMONTHDAY,
 * BYSETPOS, COUNT and an UNTIL date kept as a yyyyMMdd string. validateInput and
 * updateFieldsForFrequency run last and are also the entry points the listeners call again later.
 * onCreateDialog builds the UNTIL date picker from the same until string, so until must hold eight
 * digits whenever dialog 1 is shown.
 */
package de.meldaza.personalcalendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import de.meldaza.personalcalendar.utils.ErrorLogger;

import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

public class RuleEditActivity extends PCalActivity 
{
	private static final String TAG = RuleEditActivity.class.getSimpleName();

    /**
     * Rule values read from the extras. byDay, bySetPos and until are package-visible so the
     * helper listeners can read and change them.
     */
    private String frequency;
    private int interval;
    String byDay;
    private String byMonthDay;
    int bySetPos;
    private int count;
    /**
     * End date in yyyyMMdd form: characters 0-4 are the year, 4-6 the 1-based month, 6-8 the day.
     */
    String until;
    private int weekday;
    
	Spinner frequencySpinner;
	EditText intervalEdit;
	CheckBox[] weekdayChecks;
	RadioButton countRadio;
	EditText countEdit;
	RadioButton untilRadio;
	private RadioButton noEndRadio;
	Button untilButton;
	RadioButton monthlyByWeekdayRadio;
	private RadioButton monthlyByMonthDayRadio;
	EditText monthDayEdit;
	Spinner[] ordinalSpinners;
	Spinner[] dayNameSpinners;
	Button hintButton;
	private Button contactButton;
	TableRow positionRow;
	ToggleButton showRepeatsToggle;
	CheckBox repeatsCheck;
	TextView errorText;
	private Button cancelButton;
    private Button okButton;
    private View.OnClickListener weekdayClickListener;
    private LinearLayout dailyOptionsLayout;
    private RelativeLayout monthlyOptionsLayout;
    private LinearLayout weeklyOptionsLayout;
    private TextView frequencyHintText;
    String[] frequencyNames;
    String[] weekdayNames;
    
    /**
     * Created at construction, so it exists before onCreate and before any dialog asks for it.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new RuleDateSetListener(this);
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds.ruleEditLayout);
		
        showRepeatsToggle = (ToggleButton) findViewById(ViewIds.ruleActiveToggle);
        frequencySpinner = (Spinner) findViewById(ViewIds.ruleFrequencySpinner);
        // Default frequency when no extra matches an entry of frequencyNames.
        frequencySpinner.setSelection(1);
        intervalEdit = (EditText) findViewById(ViewIds.ruleIntervalEdit);
        // Index 0 is Sunday through 6 Saturday. This matches Calendar.DAY_OF_WEEK - 1 and the
        // order of the weekdayCodes array that byDay is matched against.
        weekdayChecks = new CheckBox[7];
        weekdayChecks[0] = (CheckBox) findViewById(ViewIds.ruleSundayCheck);
        weekdayChecks[1] = (CheckBox) findViewById(ViewIds.ruleMondayCheck);
        weekdayChecks[2] = (CheckBox) findViewById(ViewIds.ruleTuesdayCheck);
        weekdayChecks[3] = (CheckBox) findViewById(ViewIds.ruleWednesdayCheck);
        weekdayChecks[4] = (CheckBox) findViewById(ViewIds.ruleThursdayCheck);
        weekdayChecks[5] = (CheckBox) findViewById(ViewIds.ruleFridayCheck);
        weekdayChecks[6] = (CheckBox) findViewById(ViewIds.ruleSaturdayCheck);
        countRadio = (RadioButton) findViewById(ViewIds.ruleCountRadio);
        untilRadio = (RadioButton) findViewById(ViewIds.ruleUntilRadio);
        countEdit = (EditText) findViewById(ViewIds.ruleCountEdit);
        untilButton = (Button) findViewById(ViewIds.ruleUntilButton);
        noEndRadio = (RadioButton) findViewById(ViewIds.ruleNoEndRadio);
        monthlyByMonthDayRadio = (RadioButton) findViewById(ViewIds.ruleMonthDayRadio);
        monthlyByWeekdayRadio = (RadioButton) findViewById(ViewIds.ruleMonthWeekdayRadio);
        monthDayEdit = (EditText) findViewById(ViewIds.ruleMonthDayEdit);
        ordinalSpinners = new Spinner[2];
        dayNameSpinners = new Spinner[2];
        ordinalSpinners[0] = (Spinner) findViewById(ViewIds.ruleOrdinalSpinner1);
        dayNameSpinners[0] = (Spinner) findViewById(ViewIds.ruleWeekdaySpinner1);
        ordinalSpinners[1] = (Spinner) findViewById(ViewIds.ruleOrdinalSpinner2);
        dayNameSpinners[1] = (Spinner) findViewById(ViewIds.ruleWeekdaySpinner2);
        hintButton = (Button) findViewById(ViewIds.ruleShowRowButton);
        // Both start hidden; the monthly parsing below shows them when a rule needs them.
        hintButton.setVisibility(View.INVISIBLE);
        contactButton = (Button) findViewById(ViewIds.ruleHideRowButton);
        positionRow = (TableRow) findViewById(ViewIds.rulePositionRow);
        positionRow.setVisibility(View.GONE);
        repeatsCheck = (CheckBox) findViewById(ViewIds.ruleShowRepeatsCheck);
		
		// replace weekday names with locale variations
        SimpleDateFormat format = new SimpleDateFormat();
        DateFormatSymbols weekdaySymbols = format.getDateFormatSymbols();
        // getShortWeekdays is indexed by the Calendar day constants, with index 0 unused, so each
        // checkbox is labelled through its Calendar constant.
        String[] weekDays = weekdaySymbols.getShortWeekdays();
        ((CheckBox)findViewById(ViewIds.ruleSundayCheck)).setText(weekDays[Calendar.SUNDAY]);
        ((CheckBox)findViewById(ViewIds.ruleMondayCheck)).setText(weekDays[Calendar.MONDAY]);
        ((CheckBox)findViewById(ViewIds.ruleTuesdayCheck)).setText(weekDays[Calendar.TUESDAY]);
        ((CheckBox)findViewById(ViewIds.ruleWednesdayCheck)).setText(weekDays[Calendar.WEDNESDAY]);
        ((CheckBox)findViewById(ViewIds.ruleThursdayCheck)).setText(weekDays[Calendar.THURSDAY]);
        ((CheckBox)findViewById(ViewIds.ruleFridayCheck)).setText(weekDays[Calendar.FRIDAY]);
        ((CheckBox)findViewById(ViewIds.ruleSaturdayCheck)).setText(weekDays[Calendar.SATURDAY]);
		
		errorText = (TextView) findViewById(ViewIds.ruleErrorText);
		cancelButton = (Button) findViewById(ViewIds.ruleCancelButton);
		okButton = (Button) findViewById(ViewIds.ruleOkButton);
		dailyOptionsLayout = (LinearLayout) findViewById(ViewIds.ruleIntervalLayout);
		weeklyOptionsLayout = (LinearLayout) findViewById(ViewIds.ruleWeekdaysLayout);
		frequencyHintText = (TextView) findViewById(ViewIds.ruleIntervalUnitText);
		monthlyOptionsLayout = (RelativeLayout) findViewById(ViewIds.ruleMonthlyLayout);
		// Frequency names line up with the spinner entries by position; updateFieldsForFrequency
		// and validateInput rely on that.
		frequencyNames = getResources().getStringArray(ResourceIds.ruleFrequencies);
		weekdayNames = getResources().getStringArray(ResourceIds.weekdayCodes);
		
        showRepeatsToggle.setOnClickListener(new RuleEditNoOpClickListener(this));
        hintButton.setOnClickListener(new ShowRulePanelClickListener(this));
        contactButton.setOnClickListener(new HideRulePanelClickListener(this));
        
        RuleItemSelectedListener frequencyListener = new RuleItemSelectedListener(this);
        frequencySpinner.setOnItemSelectedListener(frequencyListener);
        // Sharing one listener makes a change of the first day-name spinner react like a frequency
        // change.
        dayNameSpinners[0].setOnItemSelectedListener(frequencyListener);
        
        weekdayClickListener = new RuleRefreshClickListener(this);
        for (int i = 0; i < 7; i++)
        {
            weekdayChecks[i].setOnClickListener(weekdayClickListener);
        }
        
        untilButton.setOnClickListener(new ShowRuleDialogClickListener(this));
        monthDayEdit.addTextChangedListener(new RuleTextWatcher(this));
        
        RuleEditKeyListener keyListener = new RuleEditKeyListener(this);
        monthDayEdit.setKeyListener(keyListener);
        cancelButton.setOnClickListener(new RuleCancelClickListener(this));
        okButton.setOnClickListener(new RuleSaveClickListener(this));
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
		    long endDate = extras.getLong("eventEndDate");
		    frequency = extras.getString("ruleFrequence");
		    // Defaults: interval 1, and count 0, which later means no count limit.
		    interval = extras.getInt("ruleInterval", 1);
		    byDay = extras.getString("ruleByDay");
		    byMonthDay = extras.getString("ruleByMonthDay");
		    bySetPos = extras.getInt("ruleBySetPos");
		    count = extras.getInt("ruleCount", 0);
		    until = extras.getString("ruleUntil");
		    int day = extras.getInt("day");
		    
		    boolean freqFound = false;
		    
		    try
		    {
    		    // Selects the spinner entry whose name equals the frequency extra and stops at the
    		    // first match.
    		    for (int i = 0; !freqFound && i < frequencyNames.length; i++)
    		    {
    		        if (frequencyNames[i].equals(frequency))
    		        {
    		            freqFound = true;
    		            frequencySpinner.setSelection(i);
    		        }
    		        
    		    }
		    }
		    catch (Exception e)
		    {
		        new StringBuilder("Rule frequence ").append(frequency).append(" not implemented\n").append(ErrorLogger.getStackTraceString(e));
		    }
		    
		    // An empty frequency means no rule yet. The event's own weekday, a 0-6 index, is
		    // pre-checked.
		    if (frequency.length() == 0)
		    {
                weekday = extras.getInt("weekday");
                weekdayChecks[weekday].setChecked(true);		        
		    }
		    
		    if (frequency.equals("DAILY"))
		    {
		        intervalEdit.setText(String.valueOf(interval));
		    }
		    
		    if (frequency.equals("WEEKLY"))
            {
                intervalEdit.setText(String.valueOf(interval));
                if (byDay.length() == 0)
                {
                    weekday = extras.getInt("weekday");
                    weekdayChecks[weekday].setChecked(true);                    
                }
                else
                {
                    // A weekday checkbox is ticked exactly when its code occurs anywhere in byDay;
                    // all others are cleared.
                    for (int i = 0; i < 7; i++)
                    if (byDay.contains(weekdayNames[i]))
                    {
                        weekdayChecks[i].setChecked(true);                    
                    }
                    else
                    {
                        weekdayChecks[i].setChecked(false);                    
                    }
                }
            }
		    
		    if (frequency.equals("MONTHLY"))
            {
                intervalEdit.setText(String.valueOf(interval));
                // A monthly rule with no BYDAY is taken as a rule by day of the month.
                if (byDay == null || byDay.length() <= 0)
                {
                    monthlyByMonthDayRadio.setChecked(true);
                    monthDayEdit.setText(byMonthDay);
                }
                else
                {
                    monthlyByWeekdayRadio.setChecked(true);
                    // The weekend and the workday lists each map to a fixed entry of the first day
                    // spinner. BYSETPOS -1 (last) is shown as the fifth ordinal. For example,
                    // bySetPos 2 selects ordinal index 1 and -1 selects index 4.
                    if (byDay.equals("SA,SU"))
                    {
                        dayNameSpinners[0].setSelection(1);
                        int pos = Integer.valueOf(bySetPos); if (pos == -1) pos = 5;
                        ordinalSpinners[0].setSelection(pos - 1);
                        positionRow.setVisibility(View.GONE);
                        hintButton.setVisibility(View.INVISIBLE);
                    }
                    else if (byDay.equals("MO,TU,WE,TH,FR"))
                    {
                        dayNameSpinners[0].setSelection(0);
                        int pos = Integer.valueOf(bySetPos); if (pos == -1) pos = 5;
                        ordinalSpinners[0].setSelection(pos - 1);
                        positionRow.setVisibility(View.GONE);
                        hintButton.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        String days = byDay;
                        int position = 0;
                        
                        // Each BYDAY entry is either a signed ordinal plus a day code, such as
                        // "-1FR" (4 characters), or a one-digit ordinal plus a day code, such as
                        // "2TU" (3 characters). The comma after an entry is skipped with it. For
                        // example, "2TU,-1FR" yields (2, TU) and then (-1, FR).
                        while (days.length() > 0)
                        {
                            int pos;
                            String day2 = null;
                            if (days.startsWith("-") || days.startsWith("+"))
                            {
                                pos = Integer.valueOf(days.substring(0, 2));
                                day2 = days.substring(2, 4);
                                
                                if (days.length() > 4)
                                    days = days.substring(5);
                                else
                                    days = "";
                            }
                            else
                            {
                                try
                                {
                                    pos = Integer.valueOf(days.substring(0, 1));
                                }
                                catch (NumberFormatException nfe)
                                {
                                    // An entry without a digit, such as "MO", is read as the first
                                    // occurrence. The "1" is prepended so the substrings below
                                    // line up.
                                    pos = 1;
                                    days = "1" + days;
                                }
                                
                                day2 = days.substring(1, 3);
                                
                                if (days.length() > 3)
                                    days = days.substring(4);
                                else
                                    days = "";
                            }
                            
                            if (pos == -1) pos = 5;
                            ordinalSpinners[position].setSelection(pos - 1);
                            
                            // The first day spinner has two extra leading entries (workdays and
                            // weekend, see above), so its day indices are shifted by 2. MO is
                            // index 2 in row one but 0 in row two.
                            if (day2.equals("MO"))
                                dayNameSpinners[position].setSelection((position == 0 ? 2 : 0));
                            if (day2.equals("TU"))
                                dayNameSpinners[position].setSelection((position == 0 ? 3 : 1));
                            if (day2.equals("WE"))
                                dayNameSpinners[position].setSelection((position == 0 ? 4 : 2));
                            if (day2.equals("TH"))
                                dayNameSpinners[position].setSelection((position == 0 ? 5 : 3));
                            if (day2.equals("FR"))
                                dayNameSpinners[position].setSelection((position == 0 ? 6 : 4));
                            if (day2.equals("SA"))
                                dayNameSpinners[position].setSelection((position == 0 ? 7 : 5));
                            if (day2.equals("SU"))
                                dayNameSpinners[position].setSelection((position == 0 ? 8 : 6));
                            
                            position++;
                        }
                        
                        // Two parsed entries show the second row. With one entry, hintButton is
                        // shown instead; its click listener is ShowRulePanelClickListener.
                        if (position == 2)
                        {
                            positionRow.setVisibility(View.VISIBLE);
                            hintButton.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            positionRow.setVisibility(View.GONE);
                            hintButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
		    else
		    {
		        // This else belongs to the MONTHLY test only. Any other frequency pre-fills the
		        // month-day field with the event's day for a later switch to monthly.
		        monthDayEdit.setText(String.valueOf(day));
		    }
            
		    if (frequency.equals("YEARLY"))
            {
            }
            
		    if (count > 0)
		    {
		        countRadio.setChecked(true);
		        countEdit.setText(String.valueOf(count));
		    }
		    else
		    {
		        if (until != null && until.length() > 0)
		        {
                    untilRadio.setChecked(true);
                    
                    Calendar calendar = Calendar.getInstance();
                    // until is split by fixed positions; the month is made 0-based for Calendar,
                    // and the text is formatted in the default locale's date style.
                    calendar.set(Integer.valueOf(until.substring(0, 4)),
                            Integer.valueOf(until.substring(4, 6)) - 1, 
                            Integer.valueOf(until.substring(6, 8)));
                    String dateString = DateFormat.getDateInstance().format(calendar.getTime());
                    untilButton.setText(dateString);
		        }
		        else
		        {
		            noEndRadio.setChecked(true);
		        }
		    }

		    // When no end date was given, until defaults to the event's end date. The button text
		    // and onCreateDialog then always have a valid yyyyMMdd value, for example 2 March of a
		    // year Y gives "Y0302".
		    if (until == null || (until != null && until.length() == 0) )
            {
		        Calendar calendar = GregorianCalendar.getInstance();
		        calendar.setTimeInMillis(endDate);
                
                until = String.format("%04d",calendar.get(Calendar.YEAR)) + String.format("%02d",calendar.get(Calendar.MONTH) + 1) + String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH));
                
                String dateString = DateFormat.getDateInstance().format(calendar.getTime());
                this.untilButton.setText(dateString);
            }
		    repeatsCheck.setChecked(extras.getBoolean("ruleShowRepeats", false));
		    
		    // updateFieldsForFrequency runs afterwards and sets this toggle checked for any of the
		    // four frequency names.
		    showRepeatsToggle.setChecked(extras.getBoolean("ruleActivated"));
		}
		
		// Runs whether or not extras were present, so the error text reflects the initial form
		// state.
		validateInput();
		updateFieldsForFrequency();
	}
	
	/**
	 * Shows the panels for the selected frequency. The interval row is visible for all four
	 * frequencies, with its unit text changed. The weekday panel is visible only for WEEKLY and
	 * the monthly panel only for MONTHLY. A name outside the four changes nothing.
	 */
	final void updateFieldsForFrequency()
    {
        String freq = frequencyNames[frequencySpinner.getSelectedItemPosition()];
        if (freq.equals("DAILY"))
        {
            dailyOptionsLayout.setVisibility(View.VISIBLE);
            weeklyOptionsLayout.setVisibility(View.GONE);
            frequencyHintText.setText(StringIds.intervalUnitDays);
            monthlyOptionsLayout.setVisibility(View.GONE);
            showRepeatsToggle.setChecked(true);
            showRepeatsToggle.setEnabled(true);
            repeatsCheck.setEnabled(true);
        }
        
        if (freq.equals("WEEKLY"))
        {
            dailyOptionsLayout.setVisibility(View.VISIBLE);
            weeklyOptionsLayout.setVisibility(View.VISIBLE);
            frequencyHintText.setText(StringIds.intervalUnitWeeks);
            monthlyOptionsLayout.setVisibility(View.GONE);
            showRepeatsToggle.setChecked(true);
            showRepeatsToggle.setEnabled(true);
            repeatsCheck.setEnabled(true);
        }
       
        if (freq.equals("MONTHLY"))
        {
            dailyOptionsLayout.setVisibility(View.VISIBLE);
            weeklyOptionsLayout.setVisibility(View.GONE);
            frequencyHintText.setText(StringIds.intervalUnitMonths);
            monthlyOptionsLayout.setVisibility(View.VISIBLE);
            showRepeatsToggle.setChecked(true);
            showRepeatsToggle.setEnabled(true);
            repeatsCheck.setEnabled(true);
        }
        
        if (freq.equals("YEARLY"))
        {
            dailyOptionsLayout.setVisibility(View.VISIBLE);
            weeklyOptionsLayout.setVisibility(View.GONE);
            frequencyHintText.setText(StringIds.intervalUnitYears);
            monthlyOptionsLayout.setVisibility(View.GONE);
            showRepeatsToggle.setChecked(true);
            showRepeatsToggle.setEnabled(true);
            repeatsCheck.setEnabled(true);
        }
    }
	
	/**
	 * Checks are made in order and each failure overwrites errorText, so the last failing message
	 * is shown. For example, WEEKLY with no day ticked and an empty interval shows the no-interval
	 * error. The text is cleared only when every check passes.
	 */
	final boolean validateInput()
    {
        boolean check = true;
        
        if (frequencyNames[frequencySpinner.getSelectedItemPosition()].equals("WEEKLY"))
        {
            boolean found = false;
            for (int i = 0; i < 7 && !found; i++)
            {
                if (weekdayChecks[i].isChecked())
                    found = true;
            }
            
            if (!found)
            {
                errorText.setText(getResources().getString(StringIds.errorNoWeekday));
                check = false;
            }
        }

        if (intervalEdit.getText().length() == 0)
        {
            errorText.setText(getResources().getString(StringIds.errorNoInterval));
            check = false;
        }
        
        if (countRadio.isChecked())
        {
            try
            {
                // Only the number format is checked: "" or "abc" fail, while "0" or "-3" pass.
                Integer.valueOf(countEdit.getText().toString());
            }
            catch (NumberFormatException nfe)
            {
                errorText.setText(getResources().getString(StringIds.errorInvalidCount));
                check = false;
            }
        }
        
        if (check)
            errorText.setText("");
        
        return check;
    }
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 1:
				// Dialog 1 is the UNTIL picker, opened at the date in until. The month is made
				// 0-based because DatePickerDialog expects that. Any other id yields null.
				return new DatePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, dateSetListener, Integer.valueOf(until.substring(0, 4)), Integer.valueOf(until.substring(4, 6)) - 1, Integer.valueOf(until.substring(6, 8)));
		}
		
		return null;
	}
}
