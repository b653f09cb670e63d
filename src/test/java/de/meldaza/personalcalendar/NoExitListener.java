package de.meldaza.personalcalendar;

import java.security.Permission;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Keeps the app's CrashReportHandler from ending the test JVM (System.exit(0)) when a background
 * task that a test left running fails after that test; it prints which thread it was instead.
 */
public class NoExitListener extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkPermission(Permission permission, Object context) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement element : new Throwable().getStackTrace()) {
					if (element.getClassName().equals(CrashReportHandler.class.getName())) {
						System.err.println("CrashReportHandler's exit kept from ending the tests, thread " + Thread.currentThread().getName());
						throw new SecurityException("exit " + status);
					}
				}
			}
		});
	}
}
