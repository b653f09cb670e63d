package unnamed;

import de.meldaza.personalcalendar.R;

/** String shown by the search result list. */
public final class StringResources {
    public static final int V = R.string.V;
}
