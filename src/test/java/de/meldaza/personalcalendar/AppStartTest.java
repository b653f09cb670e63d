package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;

/**
 * The app's start under Robolectric: a local calendar with a few events in the calendar provider
 * stand-in, then the main activity. It prints what the screen shows and writes
 * target/app-start.png (the README's start command runs this test alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startShowsTodaysMonthWithItsEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long calendar = AppFixture.localCalendar(context, "Personal");
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        long ten = day.getTimeInMillis();
        AppFixture.event(context, calendar, "Dentist", ten, ten + 3600000L, false, null);
        AppFixture.event(context, calendar, "Team meeting", ten + 2 * 3600000L, ten + 3 * 3600000L, false,
                "FREQ=WEEKLY");

        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        List<String> texts = AppFixture.drawnTexts(main.getWindow().getDecorView(), 1080, 1920,
                new File("target/app-start.png"));

        System.out.println("view mode: " + main.currentView + " (" + PersonalCalendarMain.VIEW_NAMES[main.currentView - 1] + ")");
        System.out.println("title: " + main.getTitle());
        System.out.println("drawn: " + texts);
        System.out.println("picture: " + new File("target/app-start.png").getAbsolutePath());

        assertEquals(1, main.currentView);
        assertTrue(texts.toString(), texts.toString().contains("Dentist"));
        assertTrue(texts.toString(), texts.toString().contains("Team meeting"));
    }
}
