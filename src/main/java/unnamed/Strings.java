package unnamed;

import de.meldaza.personalcalendar.R;

/** Strings read by the task sync loader. */
public final class Strings {
    public static final int noTitle = R.string.noTitle;
}
