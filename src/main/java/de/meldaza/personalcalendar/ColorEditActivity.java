/*
 * Edits a color passed in the "colorEvent" extra. Three channels are shown, each as a seek bar
 * paired with a text field, together with a preview. applyColor is the one place that pushes a
 * color into all seven views. When the related calendar has its own palette, the grid offers those
 * colors instead of the default set. The save listener is built with the category flag and name,
 * so it can tell a category color from a per-item color.
 */
package de.meldaza.personalcalendar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import de.meldaza.personalcalendar.utils.ColorAdapter;
import de.meldaza.personalcalendar.utils.ColorGridView;

import unnamed.CalendarAccount;
import unnamed.CalendarStore;
import unnamed.ResourceIds;
import unnamed.ViewIds;

public class ColorEditActivity extends PCalActivity {
    CheckBox backgroundCheckBox;
    EditText blueEditText;
    SeekBar blueSeekBar;
    private Button cancelButton;
    CheckBox hideTitleCheckBox;
    View colorPreview;
    CheckBox individualColorCheckBox;
    EditText greenEditText;
    SeekBar greenSeekBar;
    EditText redEditText;
    SeekBar redSeekBar;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Integer[] colourlist = null;
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.colorEditLayout);
        redSeekBar = (SeekBar) findViewById(ViewIds.redSeekBar);
        greenSeekBar = (SeekBar) findViewById(ViewIds.greenSeekBar);
        blueSeekBar = (SeekBar) findViewById(ViewIds.blueSeekBar);
        redEditText = (EditText) findViewById(ViewIds.redEditText);
        greenEditText = (EditText) findViewById(ViewIds.greenEditText);
        blueEditText = (EditText) findViewById(ViewIds.blueEditText);
        colorPreview = (View) findViewById(ViewIds.colorEditPreview);
        individualColorCheckBox = (CheckBox) findViewById(ViewIds.individualColorCheck);
        backgroundCheckBox = (CheckBox) findViewById(ViewIds.backgroundColorCheck);
        hideTitleCheckBox = (CheckBox) findViewById(ViewIds.hideTitleCheck);
        Bundle extras = getIntent().getExtras();
        String categoryName = null;
        if (extras != null) {
            categoryName = extras.getString("categoryName");
        }
        // In category mode (categoryColor true) the per-item checkbox is hidden and no calendar
        // palette is looked up.
        Boolean selCategory = false;
        if (extras != null) {
            selCategory = extras.getBoolean("categoryColor");
        }
        if (extras != null) {
            if (selCategory) {
                individualColorCheckBox.setVisibility(View.GONE);
            } else {
                individualColorCheckBox.setChecked(extras.getBoolean("colorIndividual"));
                int profile = extras.getInt("calendarId");
                CalendarAccount c = null;
                // The calendar comes from the shared eventStore when it exists, otherwise from a
                // freshly loaded calendar map; either way, a missing calendar falls back to the
                // default palette.
                if (PersonalCalendarMain.eventStore == null) {
                    c = (CalendarAccount) CalendarStore.loadCalendarMap(this, true).get(profile);
                } else {
                    c = PersonalCalendarMain.eventStore.getCalendar(profile);
                }
                if (c == null || c.hasCalendarColors != true) {
                    colourlist = null;
                } else {
                    // Palette colors are the values of getColors(), in that map's iteration order.
                    colourlist = (Integer[]) c.getEventColorMap().values().toArray(new Integer[0]);
                }
            }
            // applyColor runs before the text watchers and seek bar listener are attached below,
            // so setting the initial values does not trigger them.
            applyColor(extras.getInt("colorEvent"));
            boolean background = extras.getBoolean("colorAsBackground", false);
            backgroundCheckBox.setChecked(background);
            // hideEventTitle defaults to true, and its checkbox is enabled only when the color is
            // used as a background.
            boolean hideTitle = extras.getBoolean("hideEventTitle", true);
            hideTitleCheckBox.setEnabled(background);
            hideTitleCheckBox.setChecked(hideTitle);
        }
        backgroundCheckBox.setOnCheckedChangeListener(new EnableOnCheckListener(this));
        ColorSeekBarListener2 seekBarListener = new ColorSeekBarListener2(this, selCategory);
        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);
        redEditText.addTextChangedListener(new RedTextWatcher2(this));
        greenEditText.addTextChangedListener(new GreenTextWatcher2(this));
        blueEditText.addTextChangedListener(new BlueTextWatcher2(this));
        saveButton = (Button) findViewById(ViewIds.saveButton);
        cancelButton = (Button) findViewById(ViewIds.cancelButton);
        saveButton.setOnClickListener(new ColorSaveClickListener(this, selCategory, categoryName));
        cancelButton.setOnClickListener(new CancelClickListener(this));
        ColorGridView colorGrid = (ColorGridView) findViewById(ViewIds.colorGrid);
        // Without extras, or without a calendar palette, the grid uses the default ColorAdapter.
        if (colourlist == null) {
            colorGrid.setAdapter(new ColorAdapter(this));
        } else {
            colorGrid.setAdapter(new ColorAdapter(this, colourlist));
        }
        colorGrid.setOnItemClickListener(new ColorPaletteItemClickListener(this));
    }

    /**
     * Splits the color into 0..255 channels, writes each to its text field and its seek bar, then
     * repaints the preview. Alpha is dropped because Color.rgb builds an opaque color: 0x80FF3300
     * shows as opaque red 255, green 51, blue 0.
     */
    final void applyColor(int color) {
        int color_red = Color.red(color);
        int color_green = Color.green(color);
        int color_blue = Color.blue(color);
        redEditText.setText(String.valueOf(color_red));
        greenEditText.setText(String.valueOf(color_green));
        blueEditText.setText(String.valueOf(color_blue));
        redSeekBar.setProgress(color_red);
        greenSeekBar.setProgress(color_green);
        blueSeekBar.setProgress(color_blue);
        colorPreview.setBackgroundColor(Color.rgb(color_red, color_green, color_blue));
    }
}
