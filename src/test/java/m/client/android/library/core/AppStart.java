/*
 * Boots the app as a launcher would, from an empty activity history, and hands tests the resulting
 * MainActivity objects. start runs processAppInit on a bare Robolectric activity and opens the
 * intent that call started. open drives any later page intent through setup. nativeOf and lastUrl
 * read the shadow of the current MPWebView.
 */
package m.client.android.library.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;

/** Starts the app the way the launcher does: processAppInit, then the MainActivity it opens. */
public class AppStart {
	public static MainActivity start() {
		ActivityHistoryManager history = ActivityHistoryManager.getInstance();
		// The history is a shared singleton, so activities left by an earlier test are popped from
		// the top until none remains.
		while (history.getTopActivity() != null)
			history.removeActivity(history.getTopActivity(), false);
		Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
		CommonLibHandler.getInstance().processAppInit(launcher);
		return open(shadowOf(launcher).getNextStartedActivity());
	}

	public static MainActivity open(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	public static Object nativeOf(MainActivity activity) {
		return shadowOf((MPWebView) activity.getCurrentMPWebView()).getJavascriptInterface("Native");
	}

	public static String lastUrl(MainActivity activity) {
		return shadowOf((MPWebView) activity.getCurrentMPWebView()).getLastLoadedUrl();
	}
}
