/*
 * Builds a recurrence rule from the rule editor's widgets and returns it to the caller. The chosen
 * frequency starts an RRULE string. Per-frequency parts follow (interval, weekdays, monthly
 * position or month days), then an optional COUNT or UNTIL end. Each part is also put into the
 * result intent as its own extra. Validation runs first and stops the save when it fails; on
 * success the result is -1, RESULT_OK, and the editor finishes.
 */
package de.meldaza.personalcalendar;

import android.content.Intent;
import android.view.View;

final class RuleSaveClickListener implements View.OnClickListener {

    private RuleEditActivity activity;

    RuleSaveClickListener(RuleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String rrule;
        String value;
        if (!activity.validateInput()) {
            return;
        }
        Intent result = new Intent();
        // The spinner position indexes frequencyNames, and that entry goes into FREQ as-is. It
        // must equal one of the names compared below for any further part to be added.
        String frequency = activity.frequencyNames[activity.frequencySpinner.getSelectedItemPosition()];
        result.putExtra("ruleFrequence", frequency);
        rrule = "FREQ=" + frequency;
        if (frequency.equals("DAILY")) {
            // Integer.valueOf throws on an empty or non-numeric interval, so validateInput has to
            // reject those beforehand.
            int interval = Integer.valueOf(activity.intervalEdit.getText().toString());
            result.putExtra("ruleInterval", interval);
            rrule += ";INTERVAL=" + String.valueOf(interval);
        }
        if (frequency.equals("WEEKLY")) {
            int interval = Integer.valueOf(activity.intervalEdit.getText().toString());
            result.putExtra("ruleInterval", interval);
            rrule += ";INTERVAL=" + String.valueOf(interval);
            value = "";
            // Example: with boxes 0 and 3 checked, value becomes weekdayNames[0] + "," +
            // weekdayNames[3]. With no box checked, an empty BYDAY= is appended.
            for (int i = 0; i < 7; i++) {
                if (activity.weekdayChecks[i].isChecked()) {
                    // A comma goes in only before the second and later names.
                    value += value.length() == 0 ? "" : ",";
                    value += activity.weekdayNames[i];
                }
            }
            result.putExtra("ruleByDay", value);
            rrule += ";BYDAY=" + value;
        }
        if (frequency.equals("MONTHLY")) {
            int interval = Integer.valueOf(activity.intervalEdit.getText().toString());
            result.putExtra("ruleInterval", interval);
            rrule += ";INTERVAL=" + String.valueOf(interval);
            if (activity.monthlyByWeekdayRadio.isChecked()) {
                String byDay;
                value = "";
                String item = "";
                // byDay is rebuilt from empty on every save.
                activity.byDay = "";
                boolean done = false;
                // At most two rule lines; the second one only while its row is visible
                for (int line = 0; !done; line++) {
                    // Spinner positions 0-4 become ordinals 1-5, and ordinal 5 is turned into -1.
                    int ordinal = activity.ordinalSpinners[line].getSelectedItemPosition() + 1;
                    if (ordinal == 5) {
                        ordinal = -1;
                    }
                    int dayName = activity.dayNameSpinners[line].getSelectedItemPosition();
                    if (line == 1) {
                        // The second line's day list starts at the single weekdays, so its
                        // position is shifted by two to share the switch; that line cannot pick
                        // the weekday or weekend groups.
                        dayName += 2;
                    }
                    // Cases 0 and 1 expand to a day group and put the ordinal into BYSETPOS. Cases
                    // 2-8 prefix the ordinal to one day, as in 2TU, and reset bySetPos to 0.
                    switch (dayName) {
                        case 0:
                            item = "MO,TU,WE,TH,FR";
                            value = "BYSETPOS=" + String.valueOf(ordinal);
                            activity.bySetPos = ordinal;
                            break;
                        case 1:
                            item = "SA,SU";
                            value = "BYSETPOS=" + String.valueOf(ordinal);
                            activity.bySetPos = ordinal;
                            break;
                        case 2:
                            item = String.valueOf(ordinal) + "MO";
                            activity.bySetPos = 0;
                            break;
                        case 3:
                            item = String.valueOf(ordinal) + "TU";
                            activity.bySetPos = 0;
                            break;
                        case 4:
                            item = String.valueOf(ordinal) + "WE";
                            activity.bySetPos = 0;
                            break;
                        case 5:
                            item = String.valueOf(ordinal) + "TH";
                            activity.bySetPos = 0;
                            break;
                        case 6:
                            item = String.valueOf(ordinal) + "FR";
                            activity.bySetPos = 0;
                            break;
                        case 7:
                            item = String.valueOf(ordinal) + "SA";
                            activity.bySetPos = 0;
                            break;
                        case 8:
                            item = String.valueOf(ordinal) + "SU";
                            activity.bySetPos = 0;
                            break;
                    }
                    byDay = activity.byDay;
                    String str = item;
                    // Lines after the first are joined with a comma.
                    if (line != 0) {
                        str = "," + item;
                    }
                    activity.byDay = byDay + str;
                    // The loop makes one pass when the second row is hidden and two passes
                    // otherwise.
                    if (activity.positionRow.getVisibility() != View.VISIBLE || line == 1) {
                        done = true;
                    }
                }
                result.putExtra("ruleByDay", activity.byDay);
                rrule += ";BYDAY=" + activity.byDay;
                // BYSETPOS is appended only if a group case set value. Example: position 4 with
                // the weekday group gives BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1.
                if (value.length() > 0) {
                    rrule += ";" + value;
                    result.putExtra("ruleBySetPos", activity.bySetPos);
                }
            } else {
                // Month days are copied raw from the field, the comma list that RuleTextWatcher
                // checks.
                value = activity.monthDayEdit.getText().toString();
                result.putExtra("ruleByMonthDay", value);
                rrule += ";BYMONTHDAY=" + value;
            }
        }
        if (frequency.equals("YEARLY")) {
            int interval = Integer.valueOf(activity.intervalEdit.getText().toString());
            result.putExtra("ruleInterval", interval);
            rrule += ";INTERVAL=" + String.valueOf(interval);
        }
        // COUNT and UNTIL are each added only when their own radio button is checked.
        if (activity.countRadio.isChecked()) {
            result.putExtra("ruleCount", Integer.valueOf(activity.countEdit.getText().toString()));
            rrule += ";COUNT=" + activity.countEdit.getText().toString();
        }
        if (activity.untilRadio.isChecked()) {
            result.putExtra("ruleUntil", activity.until);
            rrule += ";UNTIL=" + activity.until;
        }
        // Repeats count as shown only if the box is both enabled and checked.
        result.putExtra("ruleShowRepeats", activity.repeatsCheck.isEnabled() && activity.repeatsCheck.isChecked());
        // The rule is flagged as activated only when the toggle is on and the input passes
        // validation a second time.
        result.putExtra("ruleActivated", !activity.showRepeatsToggle.isChecked() || !activity.validateInput() ? false : true);
        result.putExtra("rrule", rrule);
        // -1 is RESULT_OK, so the caller reads the extras set above.
        activity.setResult(-1, result);
        activity.finish();
    }
}
