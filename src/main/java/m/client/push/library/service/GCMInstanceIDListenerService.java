package m.client.push.library.service;

import android.annotation.SuppressLint;

import com.google.firebase.iid.FirebaseInstanceIdService;

import m.client.push.library.utils.PushUtils;

/**
 * Receives Instance ID token refreshes and hands each new token to PushUtils.newToken with the
 * application context.
 */
public class GCMInstanceIDListenerService extends FirebaseInstanceIdService {

	/**
	 * Instance ID token will refresh at state such as changes generated, reinstall Instance ID Service app, when clear app data Instance ID Service app, restore app data.
	 **/
	@SuppressLint( {"WrongThread", "StaticFieldLeak"})
	@Override
	public void onTokenRefresh() {
		PushUtils.newToken(getApplicationContext());
	}
}
