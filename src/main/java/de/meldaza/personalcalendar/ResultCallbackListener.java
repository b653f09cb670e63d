package de.meldaza.personalcalendar;

import unnamed.ChoiceListener;

/**
 * Writes the result of the sticker picker back to the preferences activity
 */
final class ResultCallbackListener implements ChoiceListener {

    /**
     * Reference to calling preferences activity
     */
    private CalendarPreferencesActivity activity;

    /**
     * Creates a new result callback listener with specified preferences activity references
     * @param act the calling preferences activity
     */
    ResultCallbackListener(CalendarPreferencesActivity act) {
        activity = act;
    }

    /**
     * Stores the given provider and sticker id in the activity
     * @param provider the resulting provider code
     * @param stickerId the resulting sticker code
     * @param path not used here
     */
    @Override
    public final void onChoice(final int provider, final String stickerId, final String path) {
        activity.stickerId = stickerId;
        activity.stickerProvider = provider;
    }
}
