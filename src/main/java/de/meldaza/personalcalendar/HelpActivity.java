/*
 * Shows the help text and provides two helpers for error reporting. onCreate fills the app's
 * version name into the text. readErrorLog loads error.log from PersonalCalendarMain.logDir.
 * sendErrorReport appends the app's preference files to a trace and offers it through a chooser
 * for a SEND intent, attaching a text file from external storage when that file is readable.
 */
package de.meldaza.personalcalendar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

public class HelpActivity extends PCalActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.helpLayout);
        String x = getString(StringIds.helpContent);
        try {
            // Only the first "!Version" is replaced; if the package lookup fails, the help text is
            // not set here at all.
            x = x.replaceFirst("!Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            ((TextView) findViewById(ViewIds.helpText)).setText(x);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(ViewIds.helpText)).setOnLongClickListener(new HelpRestartLongClickListener(this));
    }

    /**
     * Reads the log one char at a time as UTF-8 and never returns null. A missing file yields an
     * empty buffer, and a read error returns what was read so far. Any other Throwable closes the
     * stream and is rethrown.
     */
    public static StringBuffer readErrorLog() {
        File file = new File(PersonalCalendarMain.logDir + "/error.log");
        InputStreamReader in = null;
        StringBuffer buffer = new StringBuffer("");
        try {
            in = new InputStreamReader(new FileInputStream(file), "UTF-8");
            while (true) {
                int ch = in.read();
                if (ch == -1) {
                    break;
                }
                buffer.append((char) ch);
            }
            try {
                in.close();
                return buffer;
            } catch (IOException e) {
                return buffer;
            }
        } catch (FileNotFoundException e2) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e3) {
                }
            }
            return buffer;
        } catch (IOException e4) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e5) {
                }
            }
            return buffer;
        } catch (Throwable th) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e6) {
                }
            }
            throw th;
        }
    }

    /**
     * The trace is extended, not replaced: each readable preferences file is appended after a
     * dashed separator. A read error ends that file early, but its partial text is still appended.
     * A missing or unreadable file adds nothing, not even the separator.
     */
    public static void sendErrorReport(Context _cthis, String trace) {
        Intent sendIntent = new Intent("android.intent.action.SEND");
        File prefFolder = new File(_cthis.getApplicationInfo().dataDir + "/shared_prefs/");
        File pref = new File(prefFolder, PersonalCalendarMain.packageName + "_preferences.xml");
        if (pref.exists() && pref.canRead()) {
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(pref));
                while (true) {
                    String line = br.readLine();
                    if (line != null) {
                        text.append(line);
                        text.append('\n');
                    } else {
                        br.close();
                        break;
                    }
                }
            } catch (Exception e) {
            }
            trace = trace + "\n\n-----------------------------------------------\n\n";
            trace = trace + text.toString();
        }
        pref = new File(prefFolder, PersonalCalendarMain.packageName + ".AppWidgetProvider.xml");
        if (pref.exists() && pref.canRead()) {
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br2 = new BufferedReader(new FileReader(pref));
                while (true) {
                    String line2 = br2.readLine();
                    if (line2 != null) {
                        text.append(line2);
                        text.append('\n');
                    } else {
                        br2.close();
                        break;
                    }
                }
            } catch (Exception e2) {
            }
            trace = trace + "\n\n-----------------------------------------------\n\n";
            trace = trace + text.toString();
        }
        sendIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});
        sendIntent.putExtra("android.intent.extra.SUBJECT", "PersonalCalendar Log file");
        sendIntent.putExtra("android.intent.extra.TEXT", trace);
        // The attachment is added only if the file exists and is readable; otherwise the report
        // carries the text alone.
        File attachment = new File(Environment.getExternalStorageDirectory().getPath() + "/" + PersonalCalendarMain.packageName + ".txt");
        if (attachment.exists() && attachment.canRead()) {
            sendIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(attachment));
        }
        // The message/rfc822 type and the chooser let the user pick which installed app sends the
        // report.
        sendIntent.setType("message/rfc822");
        _cthis.startActivity(Intent.createChooser(sendIntent, "Title:"));
    }
}
