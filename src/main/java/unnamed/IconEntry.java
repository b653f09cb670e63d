package unnamed;

import java.util.ArrayList;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.meldaza.personalcalendar.utils.IconResIds;


/**
 * A sticker: type 1 = from the stickers provider (keyed by id), type 2 = an imported image file
 * (keyed by its file name); path is the image file.
 */
public class IconEntry {
	public int id;
	public int type;
	public String key;
	public String path;
	public String group;
	public String recently;

	public IconEntry(int id, int type, String key, String path, String group, String recently) {
		this.id = id;
		this.type = type;
		this.key = key;
		this.path = path;
		this.group = group;
		this.recently = recently;
	}

	/** Shows the sticker's image on the button; a null sticker leaves the button without image. */
	public static void showIcon(Activity activity, int provider, IconEntry icon, ImageButton button, ChoiceListener listener) {
		button.setImageBitmap(icon == null ? null : CalendarEvent.loadIcon(activity, provider == 2 ? icon.key : String.valueOf(icon.id), provider));
	}

	/**
	 * Opens the sticker choice inside parent: a grid of "no sticker", the built-in stickers, the
	 * provider's stickers and the imported files. A tap tells the listener (provider, id, file
	 * name), shows the sticker on the button and closes the grid.
	 */
	public static void showPicker(final Activity activity, final ViewGroup parent, int provider, final ImageButton button, final ChoiceListener listener) {
		final ArrayList<IconEntry> entries = new ArrayList<IconEntry>();
		entries.add(null);
		for (int i = 0; i < IconResIds.ids.length; i++)
			entries.add(new IconEntry(i, 0, String.valueOf(i), null, null, null));
		entries.addAll(CalendarStore.eventCache.values());
		if (CalendarStore.calendarIdMap != null)
			entries.addAll(CalendarStore.calendarIdMap.values());
		final GridView grid = new GridView(activity);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth((int) (48 * activity.getResources().getDisplayMetrics().density));
		grid.setAdapter(new ArrayAdapter<IconEntry>(activity, 0, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup p) {
				ImageView view = convertView != null ? (ImageView) convertView : new ImageView(activity);
				IconEntry e = getItem(position);
				view.setImageBitmap(e == null ? null : CalendarEvent.loadIcon(activity, e.type == 2 ? e.key : String.valueOf(e.id), e.type));
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				IconEntry e = entries.get(position);
				if (e == null)
					listener.onChoice(0, "-1", null);
				else
					listener.onChoice(e.type, String.valueOf(e.id), e.key);
				showIcon(activity, e == null ? 0 : e.type, e, button, listener);
				parent.removeView(grid);
			}
		});
		parent.addView(grid);
	}
}
