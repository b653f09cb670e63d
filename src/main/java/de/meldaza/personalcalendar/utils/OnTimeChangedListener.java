/*
 * Callback through which a time selector asks its host to refresh a title.
 */
package de.meldaza.personalcalendar.utils;

public interface OnTimeChangedListener {

    void updateTitle();
    
}
