/*
 * Turns any uncaught exception into a plain-text report and shows it in PCalError. The report
 * holds the exception and its stack trace, its direct cause if there is one, device build fields
 * and firmware version, each in a dashed section. The process then exits.
 */
package de.meldaza.personalcalendar;

import android.content.Intent;
import android.os.Build;

import de.meldaza.personalcalendar.utils.PCalError;

public final class CrashReportHandler
  implements Thread.UncaughtExceptionHandler
{
  private PCalActivity activity;

  public CrashReportHandler(PCalActivity paramPCalActivity)
  {
    this.activity = paramPCalActivity;
    Thread.getDefaultUncaughtExceptionHandler();
  }

  public final void uncaughtException(Thread paramThread, Throwable paramThrowable)
  {
    StackTraceElement[] arrayOfStackTraceElement1 = paramThrowable.getStackTrace();

    String str1 = paramThrowable.toString() + "\n\n";
    String str2 = str1 + "------------------------------------\nStack trace\n\n";

    // Each frame goes on its own line, indented by four spaces.
    for (int i = 0; i < arrayOfStackTraceElement1.length; i++) {
      str2 = str2 + "    " + arrayOfStackTraceElement1[i].toString() + "\n";
    }
    String str3 = str2 + "------------------------------------\n\n";

    Throwable localThrowable1 = paramThrowable.getCause();

    // Only the first cause is written; a cause's own cause is not followed.
    if (localThrowable1 != null) {
      str3 = str3 + "------------------------------------\nCause\n\n";
      String str4 = str3 + localThrowable1.toString() + "\n\n";
      StackTraceElement[] arrayOfStackTraceElement2 = localThrowable1.getStackTrace();
      for (int j = 0; j < arrayOfStackTraceElement2.length; j++)
        str4 = str4 + "    " + arrayOfStackTraceElement2[j].toString() + "\n";
      str3 = str4 + "------------------------------------\n\n";
    }
    str3 = str3 + "------------------------------------\nDevice\n\n";

    String str5 = str3 + "Brand: " + Build.BRAND + "\n";
    String str6 = str5 + "Device: " + Build.DEVICE + "\n";
    String str7 = str6 + "Model: " + Build.MODEL + "\n";
    String str8 = str7 + "Id: " + Build.ID + "\n";
    String str9 = str8 + "Product: " + Build.PRODUCT + "\n";
    str9 = str9 + "------------------------------------\n\n";

    str9 = str9 + "------------------------------------\nFirmware\n\n";

    // Build.VERSION.SDK is the string form of the API level.
    String str10 = str9 + "SDK: " + Build.VERSION.SDK + "\n";
    String str11 = str10 + "Release: " + Build.VERSION.RELEASE + "\n";
    String str12 = str11 + "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
    str12 = str12 + "------------------------------------\n\n";

    Intent localIntent = new Intent(this.activity, PCalError.class);
    // The whole report travels as the single "Error" extra.
    localIntent.putExtra("Error", str12);
    localIntent.addFlags(268435456);
    localIntent.addFlags(67108864);
    this.activity.startActivity(localIntent);

    // Exit status 0 ends the process right after the start request; the exception is not passed on
    // to any other handler.
    System.exit(0);
  }
}
