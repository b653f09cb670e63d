package de.meldaza.personalcalendar;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener of the rule editor's month-day field: it takes only digits and the signs of a
 * BYMONTHDAY list (",", "+", "-"), the form RuleTextWatcher checks.
 */
final class RuleEditKeyListener extends NumberKeyListener {

    private static final char[] MONTH_DAY_CHARS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ',', '+', '-'
    };

    RuleEditKeyListener(RuleEditActivity activity) {
    }

    @Override
    protected char[] getAcceptedChars() {
        return MONTH_DAY_CHARS;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }
}
