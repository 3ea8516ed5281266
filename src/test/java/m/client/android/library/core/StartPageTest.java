/*
 * Checks what processAppInit leaves behind: the start page parameter, the HTML directory and app
 * name on the shared handler, the history top, the Native interface and the first URL. The page
 * loads through the local server's domain unless the KEY_USE_LOCAL_SERVER storage value is false.
 * In that case it loads straight from the android_asset res directory.
 */
package m.client.android.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.lws.webserver.WebServer;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

	@Test
	public void appInitOpensTheStartPageThroughTheLocalServer() {
		MainActivity main = AppStart.start();
		CommonLibHandler handler = CommonLibHandler.getInstance();

		assertEquals("index.html", main.getParameters().getParam("TARGET_URL"));
		assertEquals("file:///android_asset/res/", handler.g_strHTMLDirForWeb);
		assertEquals("eFleet", handler.g_strAppName);
		assertSame(main, ActivityHistoryManager.getInstance().getTopActivity());
		assertTrue(AppStart.nativeOf(main) instanceof WNInterfaceJS);
		assertEquals(WebServer.getLocalServerDomain() + "/res/index.html", AppStart.lastUrl(main));
	}

	@Test
	public void withTheLocalServerOffThePageLoadsFromTheAssets() {
		// The value is stored before start, so app init already reads it.
		CommonLibUtil.setVariableToStorage("KEY_USE_LOCAL_SERVER", "false", RuntimeEnvironment.getApplication());
		MainActivity main = AppStart.start();

		assertEquals("file:///android_asset/res/index.html", AppStart.lastUrl(main));
	}
}
