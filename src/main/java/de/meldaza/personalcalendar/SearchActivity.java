/*
 * Search screen for calendar events. onCreate prepares a CalendarStore with categories and an
 * adapter and hands it to the SearchView2 result list. It attaches the text and focus listeners to
 * the search field. The result view, the query text and the context are static, so the static
 * performSearch can run a search for the most recently created instance. A picked event opens the
 * task or event editor, and the editor's result is passed back to PersonalCalendarMain.
 */
package de.meldaza.personalcalendar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import de.meldaza.personalcalendar.view.SearchView2;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ResourceIds;
import unnamed.ViewIds;

public class SearchActivity extends PCalActivity
{
    static
    SearchView2 searchView;
    /**
     * Static query text; performSearch searches with whatever is stored here.
     */
    static String query = "";
    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.searchLayout);

        searchView = (SearchView2) findViewById(ViewIds.searchResultView);
        CalendarStore calendarStore = new CalendarStore();
        calendarStore.initialize(this);
        // what the search's task reads, on this thread (else the task loads it while the result list does)
        if (CalendarStore.categories == null) calendarStore.loadCategories();
        calendarStore.createCalendarAdapter(0);
        searchView.setCalendarService(calendarStore);
        
        EditText editField = (EditText) findViewById(ViewIds.searchEdit);
        editField.addTextChangedListener(new SearchTextWatcher(this, editField));
        editField.setOnFocusChangeListener(new SearchFocusListener(this));
        // Set last, after the view and store are ready, so a performSearch call sees a set-up
        // instance.
        context = this;
    }
    
    /**
     * Needs onCreate to have run first, because searchView and context are null until then.
     */
    public static void performSearch()
    {
        searchView.search(context, query);
        searchView.scrollToSelection();
    }
    
    /**
     * A null event is ignored. Events flagged localOnly open the task editor, others the event
     * editor. Both are named relative to the package, with request code 1.
     */
    final public void launchEditor(final CalendarEvent event, int timestamp)
    {
        if (event != null)
        {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(this.getPackageName(), this.getPackageName()+
                    (event.localOnly ? ".CalendarTaskEdit" : ".CalendarEventEdit")));
            PersonalCalendarMain.fillEventExtras(intent, event, timestamp);
            this.startActivityForResult(intent, 1);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (requestCode == 1)
        {
            // 2 is the result code for a deleted event
            if (resultCode == Activity.RESULT_OK || resultCode == 2)
            {
                // The static searchView is set again to this activity's result view before the
                // result is passed on with code 11.
                searchView = (SearchView2) findViewById(ViewIds.searchResultView);
                PersonalCalendarMain.onEventEditResult(this, resultCode, data, 11);
            }
        }
    }

}
