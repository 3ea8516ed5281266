package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Firebase messaging (not served): a message as FCM delivers it, read from the
 * extras of its delivery intent (data entries plus from, collapse_key, message_type, google.*).
 */
public class RemoteMessage {
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			// Keys starting with gcm. stay in the data here; the library leaves them out.
			if (value instanceof String && !key.startsWith("google.") && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type"))
				data.put(key, (String) value);
		}
		return data;
	}

	public String getCollapseKey() { return bundle.getString("collapse_key"); }
	public String getFrom() { return bundle.getString("from"); }
	public String getMessageId() { return bundle.getString("google.message_id"); }
	public String getMessageType() { return bundle.getString("message_type"); }
	public String getTo() { return bundle.getString("google.to"); }
	public long getSentTime() { return bundle.getLong("google.sent_time"); }
	public int getTtl() { return bundle.getInt("google.ttl"); }
}
