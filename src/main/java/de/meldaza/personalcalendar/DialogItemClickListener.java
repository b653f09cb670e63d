package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import de.meldaza.personalcalendar.utils.ColorAdapter;

/**
 * Listens to color scheme selection clicks and passes the chosen scheme to the activity
 */
final class DialogItemClickListener implements AdapterView.OnItemClickListener {
    
    /**
     * The dialog the list is shown in, passed on with the selection
     */
    private Dialog dialog;

    /**
     * The calling preferences activity, used to apply the selection
     */
    private CalendarPreferencesActivity activity;

    /**
     * Creates a new dialog item click listener with specified dialog and activity
     * @param dlg the parent dialog
     * @param act the preferences activity
     */
    DialogItemClickListener(CalendarPreferencesActivity act, Dialog dlg) {
        dialog = dlg;
        activity = act;
    }

    /**
     * Applies a new selected color scheme
     * @param parent the list view
     * @param view the view that has been touched
     * @param position position of the click in amongst all rows
     * @param id id of the clicked row
     */
    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
    	CalendarPreferencesActivity.setDialogColor(activity, dialog, ((ColorAdapter)parent.getAdapter()).colors[position]);
    }
}
