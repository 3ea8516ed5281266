package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Stands in for Firebase messaging (not served): keeps the topics the app subscribed to. */
public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private final Set<String> topics = new CopyOnWriteArraySet<String>();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public Task<Void> subscribeToTopic(String topic) {
		// Takes any name; the library rejects invalid topic names.
		topics.add(topic);
		return Tasks.forResult(null);
	}
}
