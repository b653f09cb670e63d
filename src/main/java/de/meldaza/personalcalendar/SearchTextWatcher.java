/*
 * Reruns the search after every edit of the search field. The text goes into the activity's static
 * query, the results view searches with it, and the shared static search view is reloaded.
 */
package de.meldaza.personalcalendar;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import de.meldaza.personalcalendar.view.SearchView2;
import unnamed.ViewIds;

final class SearchTextWatcher implements TextWatcher {

    private SearchActivity activity;
    private EditText text;

    SearchTextWatcher(SearchActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
    }

    @Override
    public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
    }

    @Override
    public void afterTextChanged(Editable p1) {
        // The text is read from the field itself rather than from the Editable argument.
        SearchActivity.query = text.getEditableText().toString();
        ((SearchView2)activity.findViewById(ViewIds.searchResults)).search(activity, SearchActivity.query);
        SearchActivity.searchView.reload();
    }
}
