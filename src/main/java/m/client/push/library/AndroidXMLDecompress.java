package m.client.push.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;

/**
 * Finds the receivers the app's AndroidManifest declares for the push actions: the class names
 * whose intent filter has {@code <package><suffix>}, read through the package manager (which
 * holds the installed, decompressed manifest).
 */
public class AndroidXMLDecompress {
	private final Context context;

	public AndroidXMLDecompress(Context context) {
		this.context = context;
	}

	public ArrayList<String> getReceivers(String[] actionSuffixes) {
		ArrayList<String> receivers = new ArrayList<String>();
		for (String suffix : actionSuffixes) {
			// setPackage limits the query to this app's own receivers.
			Intent intent = new Intent(context.getPackageName() + suffix).setPackage(context.getPackageName());
			for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
				// A receiver declared for several suffixes is listed once, in the order of the
				// first suffix that found it.
				if (!receivers.contains(info.activityInfo.name))
					receivers.add(info.activityInfo.name);
			}
		}
		return receivers;
	}
}
