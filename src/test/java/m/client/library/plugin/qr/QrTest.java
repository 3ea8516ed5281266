/*
 * Checks that the QR plugin starts the scanner for a result and passes the scanned text back to
 * the page. Robolectric does not run the started activity, so the test builds it from the recorded
 * intent. It then makes it decode a text and delivers its result back to the main activity.
 */
package m.client.library.plugin.qr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import m.client.android.library.core.AppStart;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class QrTest {

	@Test
	public void theScannerStartsAndTheTextItReadsReachesThePage() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = AppStart.start();
		// The first argument names the page callback; the empty object gives no options.
		assertEquals("OK", ((WNInterfaceJS) AppStart.nativeOf(main)).wnCommonInterface("wnTakeQRCode", "[\"cbQr\",{}]"));

		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		// handleDecode stands where a camera read would be and sets the result code and intent
		// read on the next line.
		capture.handleDecode("EFLEET-42");
		// receiveResult hands the scanner's result to the main activity as an activity result.
		shadowOf(main).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		ShadowLooper.idleMainLooper();

		JSONObject scanned = new JSONObject().put("status", "SUCCESS").put("text", "EFLEET-42");
		// The answer JSON is quoted once more as a string literal, while cbQr is passed as a bare
		// name.
		assertEquals("javascript:WNCBTakeQRCode(cbQr," + JSONObject.quote(scanned.toString()) + ");", AppStart.lastUrl(main));
	}
}
