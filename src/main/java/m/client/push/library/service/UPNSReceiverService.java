package m.client.push.library.service;

import android.content.Context;

import m.client.push.library.utils.PushUtils;

/**
 * The UPNS (MQTT) side of the push server calls: unregistering uses the stored UPNS PSID.
 */
public abstract class UPNSReceiverService extends PushTaskReceiverService {
	/**
	 * The API type is read back from storage with "UPNS" passed as its fallback, and the PSID is
	 * the one stored under UPNS_PSID.
	 */
	public void unRegistService(Context context) {
		unregister(context, PushUtils.getStringFromStorage("API_TYPE", context, "UPNS"), PushUtils.getStringFromStorage("UPNS_PSID", context));
	}
}
