package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

/**
 * Click listener that loads the search results.
 */
final class SearchClickListener implements View.OnClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /** The progress bar to show the load state. */
    private ProgressBar progressBar;

    /** The search text field. */
    private EditText searchField;

    /** Third argument passed to the load task. */
    private String filter;

    /** Second argument passed to the load task, in lower case. */
    private String query;

    /**
     * Constructor.
     *
     * @param context Activity used to start the dialog.
     * @param progress The progress bar used to show the loading state.
     * @param search The search text field.
     * @param single Second argument of the load task.
     * @param multi Third argument of the load task.
     */
    SearchClickListener(CalendarPreferencesActivity context, ProgressBar progress, EditText search, String single, String multi) {
        activity = context;
        progressBar = progress;
        searchField = search;
        query = single;
        filter = multi;
    }

    @Override
    public final void onClick(View v) {
        progressBar.setVisibility(View.VISIBLE);
        String searchText = searchField.getEditableText().toString();
        PersonalCalendarMain.focusLocked = true;
        new CalendarLoadTask(activity, (byte) 0).execute(searchText, query.toLowerCase(), filter);
    }
}
