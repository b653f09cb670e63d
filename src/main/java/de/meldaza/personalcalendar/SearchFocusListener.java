/*
 * Sets the window to always show the soft keyboard when the watched view gains focus. Losing focus
 * changes nothing, so that input mode stays set.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.view.WindowManager;

final class SearchFocusListener implements View.OnFocusChangeListener {

    private SearchActivity activity;

    SearchFocusListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
