package m.client.android.library.core.managers;

import android.content.Intent;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.view.MainActivity;

/**
 * Routes an activity result to the plug-in that started the activity.
 */
public class PluginManager {
	private static PluginManager instance;

	private PluginInterface plugin = null;

	public static synchronized PluginManager getInstance() {
		if (instance == null)
			instance = new PluginManager();
		return instance;
	}

	/** The plug-in that waits for the next activity result */
	public void setClass(PluginInterface plugin) {
		this.plugin = plugin;
	}

	public void pluginActivityResult(int requestCode, int resultCode, Intent intent, MainActivity activity, MPWebView webView) {
		// The plug-in is taken once. It is cleared before the call, so a later result does not
		// reach it. With no plug-in set, the result is dropped.
		PluginInterface target = plugin;
		plugin = null;
		if (target != null)
			target.onPluginActivityResult(requestCode, resultCode, intent);
	}
}
