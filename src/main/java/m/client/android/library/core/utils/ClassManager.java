package m.client.android.library.core.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Finds an activity class of the app by its short name ("ImageDrawingActivity"): the activity
 * declared in the app's manifest whose class name ends in that name. A full class name is taken
 * as it is. Returns null when there is no such class.
 */
public class ClassManager {

	public static Class<?> getClass(Context context, String name) {
		try {
			// Only a name without a dot is looked up in the manifest. The first activity ending in
			// ".name" wins, and an unmatched name goes to Class.forName as given.
			if (name.indexOf('.') < 0) {
				ActivityInfo[] activities = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
				for (ActivityInfo info : activities) {
					if (info.name.endsWith("." + name)) {
						name = info.name;
						break;
					}
				}
			}
			return Class.forName(name);
		} catch (Exception e) {
			PLog.printTrace(e);
			return null;
		}
	}
}
