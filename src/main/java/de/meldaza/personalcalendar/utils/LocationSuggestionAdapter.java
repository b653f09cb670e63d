/*
 * Supplies auto-complete suggestions for the event editor's location field, drawn from the
 * locations of existing calendar events: those starting with the typed text in any letter case,
 * each location once, sorted. Like TitleCursorAdapter it starts without a cursor and gets its rows
 * from filtering.
 */
package de.meldaza.personalcalendar.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.HashSet;

/**
 * The rows are replaced by CursorAdapter's filter with the cursor that runQueryOnBackgroundThread
 * returns.
 */
public final class LocationSuggestionAdapter extends CursorAdapter implements Filterable {

    /**
     * CursorAdapter needs an _id column, so the event _ID is column 0 and the location is column
     * 1; each getLong(0) and getString(1) below depends on this order.
     */
    private static final String[] COLUMNS = { CalendarContract.Events._ID, CalendarContract.Events.EVENT_LOCATION };

    private final ContentResolver content;

    public LocationSuggestionAdapter(final Context context) {
        // With no cursor and auto-requery off, the adapter is empty until the first filter run.
        super(context, null, false);
        this.content = context.getContentResolver();
    }

    @Override
    public CharSequence convertToString(final Cursor cursor) {
        // Picking a suggestion puts the location text itself into the field.
        return cursor.getString(1);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // The platform layout simple_dropdown_item_1line has a TextView as its root, which is what
        // makes the cast work.
        final TextView textView = (TextView) LayoutInflater.from(context)
            .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        textView.setText(cursor.getString(1));
        return textView;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        ((TextView) view).setText(cursor.getString(1));
    }

    @Override
    public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
        // A FilterQueryProvider set on the adapter replaces the built-in query completely,
        // including the de-duplication below.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }
        // Rows with an empty location are always excluded, even when no text has been typed.
        String selection = CalendarContract.Events.EVENT_LOCATION + " <> ''";
        String[] selectionArgs = null;
        // A null constraint leaves out the prefix test, so every non-empty location is suggested.
        if (constraint != null) {
            selection += " AND UPPER(" + CalendarContract.Events.EVENT_LOCATION + ") GLOB ?";
            // GLOB is case-sensitive, so both the column and the pattern are upper-cased, and the
            // trailing "*" turns the match into a prefix test; typing " ber" gives "BER*", which
            // matches "Berlin" and "bern".
            selectionArgs = new String[] { constraint.toString().trim().toUpperCase() + "*" };
        }
        // Sorting by location in the query keeps the rows in order after duplicates are dropped
        // below.
        final Cursor cursor = content.query(CalendarContract.Events.CONTENT_URI, COLUMNS, selection,
            selectionArgs, CalendarContract.Events.EVENT_LOCATION);
        // each location once
        final MatrixCursor locations = new MatrixCursor(COLUMNS);
        // A null cursor from the provider results in an empty MatrixCursor.
        if (cursor != null) {
            final HashSet<String> seen = new HashSet<String>();
            while (cursor.moveToNext()) {
                // HashSet.add returns false for a location already seen, so each location keeps
                // the _ID of its first row; the comparison is exact, so "Berlin" and "BERLIN" both
                // remain.
                if (seen.add(cursor.getString(1))) {
                    locations.addRow(new Object[] { cursor.getLong(0), cursor.getString(1) });
                }
            }
            // The rows have already been copied into the MatrixCursor, so the provider cursor can
            // be closed before returning.
            cursor.close();
        }
        return locations;
    }
}
