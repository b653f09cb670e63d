package de.meldaza.personalcalendar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ViewIds;

/** The colour preference's dialog and the file explorer of the preference screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceWidgetsTest {

    public static class Host extends PreferenceActivity {
    }

    private static ColorPreference colorPreference(PreferenceActivity host, String key) {
        host.setPreferenceScreen(host.getPreferenceManager().createPreferenceScreen(host));
        ColorPreference preference = new ColorPreference(host);
        preference.setKey(key);
        host.getPreferenceScreen().addPreference(preference);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return preference;
    }

    @Test
    public void colourDialogPersistsTheTypedColourClampedTo255() {
        PreferenceActivity host = Robolectric.buildActivity(Host.class).setup().get();
        colorPreference(host, "pref_contactsEventColor");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.redValue)).setText("300");
        ((EditText) dialog.findViewById(ViewIds.greenValue)).setText("x");
        ((EditText) dialog.findViewById(ViewIds.blueValue)).setText("16");
        dialog.findViewById(ViewIds.applyButton).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        assertEquals(Color.rgb(255, 0, 16), prefs.getInt("pref_contactsEventColor", 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelAfterAPresetGivesBackTheColourTheDialogOpenedWith() {
        PreferenceActivity host = Robolectric.buildActivity(Host.class).setup().get();
        colorPreference(host, "pref_mainColor");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorGridView grid = (ColorGridView) dialog.findViewById(ViewIds.colorGrid);
        grid.performItemClick(null, 1, 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        assertEquals(((ColorAdapter) grid.getAdapter()).colors[1].intValue(), prefs.getInt("pref_mainColor", 0));

        dialog.findViewById(ViewIds.cancelButton).performClick();
        assertEquals(Color.rgb(0, 105, 130), prefs.getInt("pref_mainColor", 0));
    }

    private static void click(ListActivity explorer, String entry) {
        ListView list = explorer.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (entry.equals(adapter.getItem(i))) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        fail(entry + " not listed");
    }

    @Test
    public void fileExplorerListsTheFilterAndReturnsTheChosenFile() throws Exception {
        File dir = Files.createTempDirectory("pcal").toFile().getCanonicalFile();
        File csv = new File(dir, "events.csv");
        assertTrue(csv.createNewFile());
        assertTrue(new File(dir, "notes.txt").createNewFile());
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class,
                new Intent().putExtra("filter", ".csv")).setup().get();
        for (String folder : dir.getPath().substring(1).split("/")) {
            click(explorer, folder + "/");
        }
        ListAdapter adapter = explorer.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            assertFalse("notes.txt".equals(adapter.getItem(i)));
        }

        click(explorer, "events.csv");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        assertEquals(csv.getPath(), shadowOf(explorer).getResultIntent().getStringExtra("filepath"));
        assertEquals("events.csv", shadowOf(explorer).getResultIntent().getStringExtra("filename"));
        assertTrue(explorer.isFinishing());
    }
}
