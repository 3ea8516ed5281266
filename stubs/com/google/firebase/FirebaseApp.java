package com.google.firebase;

import android.content.Context;

/** Stands in for Firebase (not served): the default app, made once; it needs no set-up here. */
public class FirebaseApp {
	private static FirebaseApp defaultApp;

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (defaultApp == null)
			defaultApp = new FirebaseApp();
		return defaultApp;
	}
}
