/*
 * Drives the current page's WebViewClient directly through Robolectric's shadow. One test sends it
 * a GET for a script in the files folder and checks the intercepted body. The other checks key
 * handling while the old-version flag is set.
 */
package m.client.android.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.lws.webserver.WebServer;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

	@Test
	public void withCrossOriginIgnoredAScriptFetchedOverHttpKeepsItsLines() throws Exception {
		MainActivity main = AppStart.start();
		CommonLibUtil.setVariableToStorage("KEY_IGNORE_CROS", "true", main);
		File script = new File(main.getFilesDir(), "res/app.js");
		script.getParentFile().mkdirs();
		// The leading // comment line makes any change to line breaks fail the byte-for-byte
		// comparison below.
		Files.write(script.toPath(), "// ready flag\nvar ready = true;\n".getBytes("UTF-8"));
		final Uri url = Uri.parse(WebServer.getLocalServerDomain().replace("127.0.0.1", "localhost") + script.getAbsolutePath());
		WebView view = main.getCurrentMPWebView();

		// The anonymous request supplies only what is needed: the URL, GET, no headers and a
		// sub-frame request.
		WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
			public Uri getUrl() { return url; }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
		assertEquals("// ready flag\nvar ready = true;\n", new String(response.getData().readAllBytes(), "UTF-8"));
	}

	@Test
	public void inOldVersionModeAKeyWithoutTheExtensionHandlerIsLeftToThePage() {
		MainActivity main = AppStart.start();
		WebView view = main.getCurrentMPWebView();
		// m_bIsOldVersion is a shared static, so finally restores false even when the assertion
		// fails and other tests are unaffected.
		CommonLibHandler.getInstance().m_bIsOldVersion = true;
		try {
			// false means the client does not consume Enter, leaving it to the page.
			assertFalse(shadowOf(view).getWebViewClient().shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		} finally {
			CommonLibHandler.getInstance().m_bIsOldVersion = false;
		}
	}
}
