package de.meldaza.personalcalendar.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.meldaza.personalcalendar.CrashReportHandler;
import de.meldaza.personalcalendar.PCalActivity;
import de.meldaza.personalcalendar.utils.PCalError;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** Lets the handler a PCalActivity installs take error; returns the screen it starts. */
    private static Intent crash(Throwable error) {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager oldManager = System.getSecurityManager();
        PCalActivity activity = Robolectric.buildActivity(PCalActivity.class).setup().get();
        try {
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof CrashReportHandler);
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            handler.uncaughtException(Thread.currentThread(), error);
            fail("the handler ends the process");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(oldManager);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** An uncaught error opens the error screen; its send button hands the report mail on, close ends it. */
    @Test
    public void uncaughtErrorOpensErrorScreenThatMailsTheReport() {
        Intent error = crash(new IllegalStateException("boom", new RuntimeException("root")));
        assertEquals(PCalError.class.getName(), error.getComponent().getClassName());
        String report = error.getStringExtra("Error");
        assertTrue(report.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("Cause\n\njava.lang.RuntimeException: root"));

        PCalError screen = Robolectric.buildActivity(PCalError.class, error).setup().get();
        screen.findViewById(ViewIds.sendButton).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(report));
        screen.findViewById(ViewIds.okButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void errorWithoutCauseHasNoCauseSection() {
        String report = crash(new Error("plain")).getStringExtra("Error");
        assertTrue(report.startsWith("java.lang.Error: plain"));
        assertFalse(report.contains("\nCause\n"));
    }
}
