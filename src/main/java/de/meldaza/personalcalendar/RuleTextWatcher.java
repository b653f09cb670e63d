/*
 * Checks the month-day field on every edit and writes the outcome to the editor's error text,
 * clearing that text when the input is valid.
 */
package de.meldaza.personalcalendar;

import android.text.Editable;
import android.text.TextWatcher;

import unnamed.StringIds;

final class RuleTextWatcher implements TextWatcher {

    private RuleEditActivity activity;

    RuleTextWatcher(RuleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable p1) {
    }

    @Override
    public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
    }

    @Override
    public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
        String days;
        boolean done;
        try {
            days = activity.monthDayEdit.getText().toString();
            // A trailing comma or sign means an entry is still being typed, so the incomplete
            // message is shown instead of a parse error.
            if (days.endsWith(",") || days.endsWith("+") || days.endsWith("-")) {
                activity.errorText.setText(activity.getResources().getString(StringIds.monthDayIncomplete));
                return;
            }
            done = false;
            // Validates a comma separated list of month days in the range -31..31
            while (!done) {
                int day;
                // A leading plus is dropped before parsing, while a minus is left for parseInt to
                // read.
                if (days.startsWith("+")) {
                    days = days.substring(1);
                }
                // Without a comma, the rest of the text is the last number.
                int comma = days.indexOf(",");
                if (comma < 0) {
                    comma = days.length();
                }
                // Example: "+3,-31" parses 3, then -31 after the comma. Both are in range, so the
                // loop ends and the error clears; "32" stops with the range message.
                day = Integer.parseInt(days.substring(0, comma));
                if (day < -31 || day > 31) {
                    activity.errorText.setText(activity.getResources().getString(StringIds.monthDayOutOfRange));
                    return;
                }
                days = days.substring(comma);
                // An empty rest means every number passed, so the loop ends as valid.
                if (days.length() == 0) {
                    done = true;
                } else if (days.startsWith(",")) {
                    days = days.substring(1);
                } else
                    activity.errorText.setText(activity.getResources().getString(StringIds.monthDayInvalid));
            }
        } catch (Exception ex) {
            // parseInt failures, such as letters, spaces or an empty field, land here and show the
            // invalid message.
            activity.errorText.setText(activity.getResources().getString(StringIds.monthDayInvalid));
            return;
        }
        // Reached only after the whole list has passed, so the error text is cleared.
        activity.errorText.setText("");
    }
}
