/*
 * Checks that PushManager builds its push settings from the app's config: once the cached
 * PushConfigInfo and the isPushInit flag are cleared, getPushConfigInfo parses the config again.
 * The values then show on the returned object and in PushUtils storage, and manifest receivers are
 * found by their action suffix. A CUSTOM_UPNS_SERVER_URL handed to initPushServer overrides the
 * UPNS server URL, but only after the cached info is dropped once more.
 */
package m.client.push.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.utils.PushUtils;

@RunWith(RobolectricTestRunner.class)
public class PushConfigTest {

	@Test
	public void pushInitReadsThePushPartOfTheAppConfig() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Dropping the cached info and clearing isPushInit makes the next getPushConfigInfo parse
		// the config again, instead of returning state that an earlier test left in the statics.
		PushHandler.getInstance().removePushConfigInfo();
		PushHandler.isPushInit = false;

		PushConfigInfo info = PushManager.getInstance().getPushConfigInfo(app);

		assertEquals("UPNS", info.getPushType());
		assertEquals("UPNS", info.getPropertyPushType());
		assertEquals("http://127.0.0.1:18090/", info.getReceiverServerUrl());
		// The receiver URL is also persisted, so code that reads storage rather than
		// PushConfigInfo sees the same value.
		assertEquals("http://127.0.0.1:18090/", PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", app));
		assertEquals(10000, PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", app));
		assertEquals("inapp", info.getUpnsServiceType());
		assertEquals("60", info.getUpnsRestartInterval());
		assertEquals("auto", info.getReceiveConfirmType());
		assertEquals("4.0", info.getVersion());
		assertEquals("mobile", info.getDeviceType());
		assertEquals("user", info.getServerPolicy());
		assertTrue(info.getAllowGuest());
		// The lookup takes only the action suffix; the library resolves it to the receiver class
		// declared for that action.
		assertTrue(PushUtils.getPathAndroidManifestReceiver(".ACTION_UPNS").contains("m.client.push.library.receiver.UpnsActionReceiver"));
		assertTrue(PushUtils.getPathAndroidManifestReceiver(".UPNS_MESSAGE_ARRIVED").contains("kr.co.dallerex.efleet.m.notification.PushMessageReceiver"));

		PushManager.getInstance().initPushServer(app, new JSONObject().put("CUSTOM_UPNS_SERVER_URL", "tcp://127.0.0.1:1883"));
		// The info from the earlier call is still cached, so it is removed here to make the
		// override visible.
		PushHandler.getInstance().removePushConfigInfo();
		assertEquals("tcp://127.0.0.1:1883", PushManager.getInstance().getPushConfigInfo(app).getUpnsServerUrl());
	}
}
