/*
 * Constructs a helper that calls a front-activity method on the activity manager through the
 * inherited reflection helper and ignores its result. It then records, once per process, whether
 * the device reports a system feature. Last, it copies a string-array resource into this
 * instance's list of package names.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public final class ActivityFeatures extends ReflectionHelper
{
	private ArrayList packageNames = new ArrayList();
	/**
	 * Both flags are static, so only the first instance queries the package manager and all later
	 * instances share the result; hasFeature stays false when no package manager is returned.
	 */
	private static boolean featureChecked = false;
	private static boolean hasFeature = false;
	
	public ActivityFeatures(Context context)
	{
		super(context);
		ActivityManager activityManager = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
		Class activityManagerClass = activityManager.getClass();
		invokeMethod(activityManagerClass, activityManager, "getFrontActivityPosition", null);
		if (context != null)
		{
			// the system feature is queried only once
			if (!featureChecked)
			{
				featureChecked = true;
				PackageManager packageManager = context.getPackageManager();
				if (packageManager != null)
					hasFeature = packageManager.hasSystemFeature(SystemFeatures.FEATURE);
			}
		}
		loadPackageNames();
	}
	private void loadPackageNames()
	{
		// Reads through the context stored by the superclass, so super(context) must run before
		// this call.
		String[] packageList = context.getResources().getStringArray(17236031);
		for (String packageName : packageList)
			packageNames.add(packageName);
	}
}
