/*
 * Checks the permission round trip of a native call, and the device info JSON. A camera call asks
 * for camera and storage permissions under request code 999. The listener set on MainActivity
 * hears denied when one of the three results is a denial, and granted when all are granted. Device
 * info comes from Utils.GetDeviceInfoByJson under DEVINFO_ keys.
 */
package m.client.android.library.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.IRequestPermissionsListener;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionAndDeviceTest {

	@Test
	public void aNativeCallAsksForThePermissionsOfItsApiAndTheAnswerReachesItsListener() {
		MainActivity main = AppStart.start();
		((m.client.android.library.core.managers.WNInterfaceJS) AppStart.nativeOf(main)).wnCommonInterface("wn2MediaCamera", "[]");

		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(999, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);

		final String[] answer = new String[1];
		// The listener is set after the request has gone out, so the result reaches whichever
		// listener the activity holds when onRequestPermissionsResult runs.
		main.mRequestPermissionsListener = new IRequestPermissionsListener() {
			public void permissionGranted() { answer[0] = "granted"; }
			public void permissionDenied() { answer[0] = "denied"; }
		};
		// 0 is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so one denial among
		// three gives denied.
		main.onRequestPermissionsResult(999, request.requestedPermissions, new int[] { 0, -1, 0 });
		assertEquals("denied", answer[0]);
		main.onRequestPermissionsResult(999, request.requestedPermissions, new int[] { 0, 0, 0 });
		assertEquals("granted", answer[0]);
	}

	@Test
	public void deviceInfoIsAJsonOfDevinfoKeys() throws Exception {
		MainActivity main = AppStart.start();
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		JSONObject info = new JSONObject(Utils.GetDeviceInfoByJson(main));

		// DEVINFO_UUID is expected to be the name-based UUID of the ANDROID_ID's UTF-8 bytes,
		// while DEVINFO_DEVICE_ID is the raw id.
		assertEquals(java.util.UUID.nameUUIDFromBytes("0123456789abcdef".getBytes("UTF-8")).toString(), info.getString("DEVINFO_UUID"));
		assertEquals("0123456789abcdef", info.getString("DEVINFO_DEVICE_ID"));
		assertTrue(info.has("DEVINFO_SUPPORT"));
	}
}
