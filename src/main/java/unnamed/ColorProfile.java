/*
 * Holds one palette of calendar cell backgrounds (two weekday shades, Saturday, Sunday, active and
 * off) plus holiday and date text colors. Each setter also derives a darker shade by lowering the
 * HSV value by 0.08. All palettes live in one static list loaded from the "prefColorProfiles"
 * preferences under keys of the form "cp<i>_<field>". If that store is empty or any read fails,
 * the list and the store are reset to four built-in presets. currentProfile is the palette in use,
 * and selectProfile or the loaders change it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Map;

public final class ColorProfile
{
	public int weekday1Color;
	public int weekday1DarkColor;
	public int weekday2Color;
	
	private int saturdayColor;
	private int saturdayDarkColor;
	private int sundayColor;
	private int sundayDarkColor;
	private int activeColor;
	private int activeDarkColor;
	public int offColor;
	public int holidayTextColor;
	public int dateTextColor;
	private Context context;
	/**
	 * Set by loadProfiles, initDefaultProfiles and selectProfile; the first public constructor
	 * sets it whenever loading runs, and later instances leave it unchanged.
	 */
	public static ColorProfile currentProfile;
	
	/**
	 * Shared by every instance; filled once by the first public constructor and afterwards only
	 * replaced in place.
	 */
	private static ArrayList profiles;
	private static int defaultProfileIndex = 0;
	
	public ColorProfile(Context context)
	{
		this.context = context;
		// Loading needs a context, so only the public constructor can trigger it; later instances
		// reuse the list already built.
		if (profiles == null)
		{
			profiles = new ArrayList();
			loadProfiles();
		}
		// The new instance's own fields come from a built-in preset chosen by the stored default
		// index, not from the stored colors. For example, an index of 2 falls to the default
		// branch of applyPreset.
		applyPreset(defaultProfileIndex);
	}
	private ColorProfile(int preset)
	{
		applyPreset(preset);
	}
	
	/**
	 * Goes through the setters so the dark shades are recomputed from the base colors; dark shades
	 * are never persisted.
	 */
	private ColorProfile(int wd1Color, int wd2Color, int satColor, int sunColor, int activeColor, int offColor, int holidayTextColor, int dateTextColor)
	{
		setWeekday1Color(wd1Color);
		setWeekday2Color(wd2Color);
		setSaturdayColor(satColor);
		setSundayColor(sunColor);
		setActiveColor(activeColor);
		this.offColor = offColor;
		this.holidayTextColor = holidayTextColor;
		this.dateTextColor = dateTextColor;
	}
	private void loadProfiles()
	{
		SharedPreferences prefs = context.getSharedPreferences("prefColorProfiles", Context.MODE_PRIVATE);
		try
		{
			Map prefMap = prefs.getAll();
			if (prefMap.size() > 0)
			{
				// A missing key yields null, and unboxing it throws NullPointerException; a value
				// stored as another type throws ClassCastException. Both end in the catch below,
				// which resets everything to the presets.
				defaultProfileIndex = (Integer)prefMap.get("defaultProfile");
				int numProfiles = (Integer)prefMap.get("numProfiles");
				for (int i = 0; i < numProfiles; i++)
				{
					int wd1 = (Integer)prefMap.get("cp" + i + "_wd1");
					int wd2 = (Integer)prefMap.get("cp" + i + "_wd2");
					int sat = (Integer)prefMap.get("cp" + i + "_sat");
					int sun = (Integer)prefMap.get("cp" + i + "_sun");
					int act = (Integer)prefMap.get("cp" + i + "_act");
					int off = (Integer)prefMap.get("cp" + i + "_off");
					// The two text colors are optional: when one is missing, its default is used
					// and written back so the next load finds it.
					Integer txtSun = (Integer)prefMap.get("cp" + i + "_txtSun");
					if (txtSun == null)
					{
						txtSun = Color.RED;
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("cp" + i + "_txtSun", (Integer)txtSun);
						editor.commit();
					}
					Integer txtDateTime = (Integer)prefMap.get("cp" + i + "_txtDateTime");
					if (txtDateTime == null)
					{
						txtDateTime = Color.DKGRAY;
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("cp" + i + "_txtDateTime", (Integer)txtDateTime);
						editor.commit();
					}
					ColorProfile cp = new ColorProfile((Integer)wd1, (Integer)wd2, (Integer)sat, (Integer)sun, (Integer)act, (Integer)off, (Integer)txtSun, (Integer)txtDateTime);
					profiles.add(cp);
				}
				// If the stored default index is not below numProfiles, this throws
				// IndexOutOfBoundsException and the catch resets to the presets.
				currentProfile = (ColorProfile)profiles.get(defaultProfileIndex);
			}
			else
			{
				initDefaultProfiles(prefs);
			}
		}
		catch (Exception ex)
		{
			// Any failure, even after some profiles were added, falls back to the presets.
			initDefaultProfiles(prefs);
		}
	}
	/**
	 * Refreshes an existing profile in place from the given preferences. Missing keys read as 0,
	 * and index must already exist in the list.
	 */
	public static void loadProfile(int index, SharedPreferences prefs)
	{
		((ColorProfile)profiles.get(index)).setWeekday1Color(prefs.getInt("cp" + index + "_wd1", 0));
		((ColorProfile)profiles.get(index)).weekday2Color = prefs.getInt("cp" + index + "_wd2", 0);
		((ColorProfile)profiles.get(index)).setSaturdayColor(prefs.getInt("cp" + index + "_sat", 0));
		((ColorProfile)profiles.get(index)).setSundayColor(prefs.getInt("cp" + index + "_sun", 0));
		((ColorProfile)profiles.get(index)).setActiveColor(prefs.getInt("cp" + index + "_act", 0));
		((ColorProfile)profiles.get(index)).offColor = prefs.getInt("cp" + index + "_off", 0);
		((ColorProfile)profiles.get(index)).holidayTextColor = prefs.getInt("cp" + index + "_txtSun", 0);
		((ColorProfile)profiles.get(index)).dateTextColor = prefs.getInt("cp" + index + "_txtDateTime", 0);
	}
	/**
	 * Wipes every key in the store and every loaded profile, then writes four presets with index 0
	 * as the default. Clearing the list matters when this runs from the catch after a partial
	 * load.
	 */
	private static void initDefaultProfiles(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		profiles.clear();
		for (int i = 0; i < 4; i++)
		{
			// Presets 0, 2 and 3 take the default palette of applyPreset, and only i = 1 gets the
			// alternative one.
			ColorProfile cp = new ColorProfile(i);
			profiles.add(cp);
			editor.putInt("cp" + i + "_wd1", cp.weekday1Color);
			editor.putInt("cp" + i + "_wd2", cp.weekday2Color);
			editor.putInt("cp" + i + "_sat", cp.saturdayColor);
			editor.putInt("cp" + i + "_sun", cp.sundayColor);
			editor.putInt("cp" + i + "_act", cp.activeColor);
			editor.putInt("cp" + i + "_off", cp.offColor);
			editor.putInt("cp" + i + "_txtSun", cp.holidayTextColor);
			editor.putInt("cp" + i + "_txtDateTime", cp.dateTextColor);
		}
		editor.putInt("defaultProfile", 0);
		editor.putInt("numProfiles", 4);
		editor.commit();
		currentProfile = (ColorProfile)profiles.get(0);
	}
	public static void selectProfile(int index)
	{
		currentProfile = (ColorProfile)profiles.get(index);
	}
	private void applyPreset(int preset)
	{
		// Only preset 1 has its own palette; any other value, including 0 and negatives, takes the
		// default one.
		switch (preset)
		{
		case 1:
			setWeekday1Color(Color.rgb(238, 238, 230));
			setWeekday2Color(Color.rgb(233, 240, 233));
			setSaturdayColor(Color.rgb(204, 204, 255));
			setSundayColor(Color.rgb(255, 222, 189));
			setActiveColor(Color.rgb(255, 255, 153));
			offColor = Color.rgb(228, 228, 228);
			holidayTextColor = Color.RED;
			dateTextColor = Color.DKGRAY;
			break;
		default:
			setWeekday1Color(Color.rgb(250, 250, 250));
			setWeekday2Color(Color.rgb(247, 252, 247));
			setSaturdayColor(Color.rgb(227, 235, 241));
			setSundayColor(Color.rgb(234, 235, 214));
			setActiveColor(Color.rgb(245, 245, 184));
			offColor = Color.rgb(227, 227, 227);
			holidayTextColor = Color.RED;
			dateTextColor = Color.DKGRAY;
			break;
		}
	}
	/**
	 * The dark shade lowers the HSV value by 0.08. For example, rgb(250,250,250) has a value of
	 * about 0.98, which drops to about 0.90, a gray near 230.
	 */
	private void setWeekday1Color(int color)
	{
		weekday1Color = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] -= 0.08f;
		weekday1DarkColor = Color.HSVToColor(hsv);
		hsv[2] += 0.16f;
		Color.HSVToColor(hsv);
	}
	private void setWeekday2Color(int color)
	{
		weekday2Color = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] -= 0.08f;
		Color.HSVToColor(hsv);
		hsv[2] += 0.16f;
		Color.HSVToColor(hsv);
	}
	public final int getSaturdayColor()
	{
		return saturdayColor;
	}
	public final int getSaturdayDarkColor()
	{
		return saturdayDarkColor;
	}
	private void setSaturdayColor(int color)
	{
		saturdayColor = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] -= 0.08f;
		saturdayDarkColor = Color.HSVToColor(hsv);
		hsv[2] += 0.16f;
		Color.HSVToColor(hsv);
	}
	public final int getSundayColor()
	{
		return sundayColor;
	}
	public final int getSundayDarkColor()
	{
		return sundayDarkColor;
	}
	private void setSundayColor(int color)
	{
		sundayColor = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] -= 0.08f;
		sundayDarkColor = Color.HSVToColor(hsv);
		hsv[2] += 0.16f;
		Color.HSVToColor(hsv);
	}
	public final int getActiveColor()
	{
		return activeColor;
	}
	public final int getActiveDarkColor()
	{
		return activeDarkColor;
	}
	
	private void setActiveColor(int color)
	{
		activeColor = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] -= 0.08f;
		activeDarkColor = Color.HSVToColor(hsv);
		hsv[2] += 0.16f;
		Color.HSVToColor(hsv);
	}
	/**
	 * Raises the HSV value by 0.3. For example, rgb(100,100,100) has a value of about 0.39, which
	 * becomes about 0.69, near 177.
	 */
	public static int lightenColor(int color)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] += 0.3f;
		return Color.HSVToColor(hsv);
	}
	// picks a readable text color from the perceived brightness of the background
	public static int contrastTextColor(int color)
	{
		double r = Color.red(color);
		double ra = 0.241;
		double g = Color.green(color);
		double ga = 0.691;
		double b = Color.blue(color);
		double ba = 0.068;
		// The weights sum to 1.0, so the result ranges from 0 to 255. Pure yellow gives 255·√0.932
		// ≈ 246, so black text; pure blue gives 255·√0.068 ≈ 66, so white text.
		double calc = Math.sqrt((r * r * ra) + (g * g * ga) + (b * b * ba));
		if ((int)calc < 170)
			return 0xFFFFFFFF; // white
		else
			return 0xFF000000; // black
	}
}
