/*
 * Stores and reads boolean flags in the private location.pref SharedPreferences file, such as
 * whether the user agreed to turn on GPS.
 */
package m.client.library.plugin.location;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationPreference {


	private static final String PREF_FILE_NAME = "location.pref";
	public static final String KEY_AGREEMENT = "AGREEMENT";


	/**
	 * Static, so the context passed to the most recent constructor is used by every instance.
	 */
	static Context mContext;



	public LocationPreference(Context ctx) {
		mContext = ctx;
	}

	public void put(String key, boolean value) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public boolean getValue(String key, boolean dftValue) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		try {
			return pref.getBoolean(key, dftValue);
		}catch(Exception e) {
			// A stored value of another type makes getBoolean throw, and the default is returned
			// instead.
			return dftValue;
		}
	}

}
