package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for Firebase instance id (not served): the device's FCM token, made once (per sender
 * id and scope) and kept until deleteInstanceId().
 */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private final Map<String, String> tokens = new HashMap<String, String>();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/** The default token (the app's own sender) */
	public String getToken() {
		// Never null here; the library's getToken() gives null until a token exists.
		return token("*", "*");
	}

	public String getToken(String senderId, String scope) throws IOException {
		return token(senderId, scope);
	}

	public Task<InstanceIdResult> getInstanceId() {
		final String token = getToken();
		return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
			public String getToken() {
				return token;
			}
		});
	}

	public void deleteInstanceId() throws IOException {
		synchronized (tokens) {
			tokens.clear();
		}
	}

	private String token(String senderId, String scope) {
		synchronized (tokens) {
			String key = senderId + "/" + scope;
			if (!tokens.containsKey(key))
				tokens.put(key, UUID.randomUUID().toString().replace("-", "") + ":" + senderId);
			return tokens.get(key);
		}
	}
}
