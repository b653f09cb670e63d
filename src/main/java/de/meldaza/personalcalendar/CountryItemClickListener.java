/*
 * Starts a weather fetch for the country tapped in a list dialog, passing along the category and
 * subcategory given when the listener was built.
 */
package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class CountryItemClickListener implements AdapterView.OnItemClickListener {

    private CalendarEventActivity activity;
    private Dialog dialog;
    private String category;
    private String subcategory;

    CountryItemClickListener(CalendarEventActivity activity, Dialog dialog, String category, String subcategory) {
        this.activity = activity;
        this.dialog = dialog;
        this.category = category;
        this.subcategory = subcategory;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View p2, int pos, long p4) {
        // With a null row view there is no text to read, so the tap is ignored and the dialog
        // stays open.
        if (p2 != null) {
            String country = (String) ((TextView) p2).getText();
            // Only the name Germany is mapped to DE; other names pass unchanged.
            country = country.replace("Germany", "DE");
            this.dialog.dismiss();
            this.activity.fetchWeather(country, category, subcategory);
        }
    }
}
