/*
 * Supplies auto-complete suggestions drawn from the titles of existing calendar events. When the
 * filter runs, runQueryOnBackgroundThread queries the events table for titles starting with the
 * typed text in any letter case, grouped by title and sorted by title. newView and bindView show
 * column 1 of each row as a one-line dropdown item. convertToString puts that same column into the
 * text field when a suggestion is chosen. If a FilterQueryProvider is set, it replaces this query
 * entirely.
 */
package de.meldaza.personalcalendar.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import unnamed.CalendarStore;

public final class TitleCursorAdapter extends CursorAdapter implements 
        Filterable {

    private final ContentResolver content;

    public TitleCursorAdapter(final Context context,
            final Cursor cursor, final boolean autoRequery) {
        // Starts with no cursor, so rows arrive only through filtering.
        super(context, null, false);
        this.content = context.getContentResolver();
    }

    @Override
    public CharSequence convertToString(final Cursor cursor) {
        return cursor.getString(1);
    }

    @Override
    public View newView(final Context context, final Cursor cursor,
            final ViewGroup parent) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        final TextView textView = (TextView) inflater.inflate
            (android.R.layout.simple_dropdown_item_1line, parent, false);
        textView.setText(getCursor().getString(1));
        return textView;

    }

    @Override
    public void bindView(final View view, final Context context,
            final Cursor cursor) {
        final TextView textView = (TextView) view;
        final String text = cursor.getString(1);
        textView.setText(text);
    }

    @SuppressLint("NewApi")
    @Override
    public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }
        String selection = null;
        String[] selectionArgs = null;
        // With a null constraint no selection is passed, so every event row comes back with no
        // grouping.
        if (constraint != null) {
            final String cons = constraint.toString().trim();
            final StringBuilder sb = new StringBuilder();
            String test = "UPPER(title) GLOB ?"; 
            sb.append(test);
            // Closes the provider's parentheses to append a GROUP BY clause
            selection = sb.toString() + ")) GROUP BY ((title";
            // Example: typing " mee " gives the pattern "MEE*", which matches titles starting with
            // "Mee", "MEE" or "mee".
            selectionArgs = new String[] { cons.toString().toUpperCase() + "*"};
        }

        // API level 14 and above use the CalendarContract events URI. Older versions build the URI
        // from CalendarStore's calendar URI.
        final Uri uri = Build.VERSION.SDK_INT >= 14 ? 
                CalendarContract.Events.CONTENT_URI : 
                    Uri.parse(CalendarStore.getCalendarUri() 
                        + "/events");
        final String sort = "title";
        return this.content.query(uri,
                TitleAutoComplete.COLUMNS, selection, selectionArgs, sort);
    }

}
