package m.client.android.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ResourceMappingTest {

	/**
	 * A minimal WebResourceRequest for shouldInterceptRequest: a main-frame GET to the given URL
	 * with no headers.
	 */
	private static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	@Test
	public void inPowerSaveModeResUrlsAreServedFromTheWebRoot() {
		MainActivity main = AppStart.start();
		// The flag is a field on the shared handler, so it is switched back off below.
		CommonLibHandler.getInstance().g_bIsPowerSaveMode = true;

		WebResourceResponse response = shadowOf(main.getCurrentMPWebView()).getWebViewClient()
				.shouldInterceptRequest(main.getCurrentMPWebView(), request("file:///res/index.html"));

		assertEquals("text/html", response.getMimeType());
		// The \A delimiter makes Scanner return the whole stream as one token.
		assertTrue(new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next().contains("onInitPage"));
		CommonLibHandler.getInstance().g_bIsPowerSaveMode = false;
		assertNull(shadowOf(main.getCurrentMPWebView()).getWebViewClient()
				.shouldInterceptRequest(main.getCurrentMPWebView(), request("file:///res/index.html")));
	}

	@Test
	public void theAppTakesTheConfiguredLanguageAndThePageAsksForTheLangJsOfALocale() {
		MainActivity main = AppStart.start();
		assertEquals("ko", Locale.getDefault().toString());
		// A configuration change leaves the default locale at the configured ko.
		main.onConfigurationChanged(new Configuration(main.getResources().getConfiguration()));
		assertEquals("ko", Locale.getDefault().toString());

		WNInterfaceJS nativeJs = (WNInterfaceJS) AppStart.nativeOf(main);
		assertEquals("/res/locales/ko/lang.js", nativeJs.wnLoadLocaleInfo("ko-KR"));
		assertEquals("ko_KR", Locale.getDefault().toString());
		// For fr the path is still the ko lang.js and the default locale goes back to ko, whereas
		// ko-KR had set it to ko_KR.
		assertEquals("/res/locales/ko/lang.js", nativeJs.wnLoadLocaleInfo("fr"));
		assertEquals("ko", Locale.getDefault().toString());
	}
}
