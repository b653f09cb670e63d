/*
 * Shows a TimeSelector inside an alert dialog whose title is the selected time and whose OK button
 * reports hour and minute to a TimeOfDayCallback. The constructor inflates the layout, adds three
 * buttons, sets the selector's time and registers the dialog as the selector's change listener, so
 * every dial change comes back through updateTitle. onCreate then gives the neutral button a help
 * action. The hour, minute and 24-hour mode survive dialog recreation through the saved-instance
 * bundle.
 */
package de.meldaza.personalcalendar.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Calendar;

import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

public final class TimePickerDialog2 extends AlertDialog implements
        DialogInterface.OnClickListener, OnTimeChangedListener {

    private final TimeOfDayCallback listener;
    private TimeSelector timeSelector;
    private boolean is24Hour;
    /**
     * This field is package-visible so that HelpButtonListener can show its message with this
     * dialog's context.
     */
    Context context;

    public TimePickerDialog2(final Context context,
            final TimeOfDayCallback callBack, final int hour, final int minute, 
            final boolean is24Hour) {
        super(context);
        this.context = context;
        this.listener = callBack;
        this.is24Hour = is24Hour;
        setIcon(0);
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService("layout_inflater");
        final View view = inflater.inflate(ResourceIds.dr, null);
        setView(view);
        timeSelector = (TimeSelector) view
                .findViewById(ViewIds.dY);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(
                android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(
                android.R.string.cancel), this);
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(
                StringIds.ar), this);
        timeSelector.setTime(hour, minute, is24Hour);
        timeSelector.setOnTimeChangedListener(this);
        // Sets the title to the starting time before any change notification arrives.
        setTitle(timeSelector.formatTime());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button exists only after super.onCreate, so the listener is attached here. A View
        // click listener replaces the dialog's own button handling, so pressing help does not
        // close the dialog.
        getButton(
                DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                new HelpButtonListener(this));
    }

    public void setTime(final Calendar calendar) {
        timeSelector.setTime(calendar, is24Hour);
        updateTitle();
    }

    public void onClick(final DialogInterface dialog, final int which) {
        // Only OK hands on the time. Cancel and the neutral button do nothing here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (listener != null) {
                timeSelector.clearFocus();
                listener.onTimeSet(timeSelector.getHour(), timeSelector.getMinute());
            }
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Saves the selector's current values rather than the constructor arguments, so a
        // recreated dialog shows what the user last picked.
        bundle.putInt("HOUR", timeSelector.getHour());
        bundle.putInt("MINUTE", timeSelector.getMinute());
        bundle.putBoolean("IS_24_HOUR", timeSelector.is24Hour());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // getInt returns 0 for a missing key, so a bundle without these entries restores 0:00.
        final int hour = bundle.getInt("HOUR");
        final int minute = bundle.getInt("MINUTE");
        timeSelector.setTime(hour, minute, (bundle.getBoolean("IS_24_HOUR")));
        updateTitle();
    }

    @Override
    public void updateTitle() {
        setTitle(this.timeSelector.formatTime());
    }

}
