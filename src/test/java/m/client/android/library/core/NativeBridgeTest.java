/*
 * Checks three answers the Native JavaScript interface gives on a freshly started main page: a tab
 * page count of one, a hardware layer once a YouTube iframe is seen, and a null result for an
 * unknown common-interface method.
 */
package m.client.android.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

	@Test
	public void nativeAnswersTheCallsTheCoreMakesOfIt() {
		MainActivity main = AppStart.start();
		WNInterfaceJS nativeJS = (WNInterfaceJS) AppStart.nativeOf(main);

		assertEquals(1, nativeJS.wnGetTabPageCount());

		assertEquals(View.LAYER_TYPE_NONE, main.getCurrentMPWebView().getLayerType());
		nativeJS.checkYouTube("<html><iframe src=\"https://www.youtube.com/embed/x\"></iframe></html>");
		// The layer type is checked only after the main looper has run its queued tasks.
		ShadowLooper.idleMainLooper();
		assertEquals(View.LAYER_TYPE_HARDWARE, main.getCurrentMPWebView().getLayerType());

		assertNull(nativeJS.wnCommonInterface("wnNoSuchMethod", "[\"a\"]"));
	}
}
