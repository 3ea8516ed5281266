package m.client.push.library.service;

import android.content.Context;

import m.client.push.library.utils.PushUtils;

/**
 * The FCM side of the push server calls: unregistering uses the stored FCM PSID.
 */
public abstract class GCMReceiverService extends PushTaskReceiverService {
	public void unRegistService(Context context) {
		// Unregisters under the type "GCM" with the PSID stored as GCM_PSID.
		unregister(context, "GCM", PushUtils.getStringFromStorage("GCM_PSID", context));
	}
}
