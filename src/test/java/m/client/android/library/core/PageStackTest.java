/*
 * Drives page navigation through the Native interface and checks the shared ActivityHistoryManager
 * stack and what the returning page loads. A move starts a new MainActivity for result with
 * ACTION_MOVE_WEB_PAGE, and the test opens it by hand. Going back finishes the top page, and the
 * first page reacts only once its result is delivered through receiveResult. The last test feeds
 * web-view and activity events and checks the JavaScript URL each one loads.
 */
package m.client.android.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import m.client.android.library.core.control.Controller;
import m.client.android.library.core.lws.webserver.WebServer;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

	@Test
	public void movingToASecondPageAndBackRestoresTheFirstWithTheBackParameters() {
		MainActivity first = AppStart.start();
		((WNInterfaceJS) AppStart.nativeOf(first)).wnMoveToHtmlPage("second.html", "a=1", "0", "NONE", "PORT");

		// Robolectric does not launch the started activity; the for-result record supplies both
		// the request code and the intent to open.
		ShadowActivity.IntentForResult move = shadowOf(first).getNextStartedActivityForResult();
		assertEquals(Controller.ACTION_MOVE_WEB_PAGE, move.requestCode);
		MainActivity second = AppStart.open(move.intent);
		assertEquals("a=1", second.getParameters().getParam("PARAMETERS"));
		assertEquals(2, ActivityHistoryManager.getInstance().getActivityHistoryCount());
		assertSame(second, ActivityHistoryManager.getInstance().getTopActivity());

		((WNInterfaceJS) AppStart.nativeOf(second)).wnActionHistoryBack("result=ok", "NONE");
		assertTrue(second.isFinishing());
		assertSame(first, ActivityHistoryManager.getInstance().getTopActivity());

		// Delivering the result, even as RESULT_CANCELED, is what makes the first page run
		// onRestorePage and take the back parameters, so "result=ok" becomes a web-view parameter.
		shadowOf(first).receiveResult(move.intent, Activity.RESULT_CANCELED, new Intent());
		assertEquals("javascript:onRestorePage();", AppStart.lastUrl(first));
		assertEquals("ok", first.getCurrentMPWebView().getParameter("result"));
	}

	@Test
	public void clearTopReturnsToThePageAlreadyInTheStack() {
		MainActivity first = AppStart.start();
		((WNInterfaceJS) AppStart.nativeOf(first)).wnMoveToHtmlPage("second.html", "", "0", "NONE", "PORT");
		MainActivity second = AppStart.open(shadowOf(first).getNextStartedActivityForResult().intent);

		((WNInterfaceJS) AppStart.nativeOf(second)).wnMoveToHtmlPage("index.html", "from=second", "2", "NONE", "PORT");

		// With "2" as the third argument, moving to a page already lower in the stack finishes the
		// current page instead of starting another one.
		assertTrue(second.isFinishing());
		assertSame(first, ActivityHistoryManager.getInstance().getTopActivity());
		shadowOf(first).receiveResult(second.getIntent(), Activity.RESULT_CANCELED, new Intent());
		// After this return the first page reloads index.html from the local server rather than
		// calling onRestorePage. Its parameters become those of the move, with TARGET_URL emptied.
		assertEquals(WebServer.getLocalServerDomain() + "/res/index.html", AppStart.lastUrl(first));
		WNInterfaceJS firstNative = (WNInterfaceJS) AppStart.nativeOf(first);
		assertEquals("second", firstNative.wnGetParameter("from"));
		assertEquals("", firstNative.wnGetParameter("TARGET_URL"));

		// A plain back from a later page still restores rather than reloads, so the earlier return
		// leaves normal back navigation unchanged.
		firstNative.wnMoveToHtmlPage("third.html", "", "0", "NONE", "PORT");
		MainActivity third = AppStart.open(shadowOf(first).getNextStartedActivityForResult().intent);
		((WNInterfaceJS) AppStart.nativeOf(third)).wnActionHistoryBack("", "NONE");
		shadowOf(first).receiveResult(third.getIntent(), Activity.RESULT_CANCELED, new Intent());
		assertEquals("javascript:onRestorePage();", AppStart.lastUrl(first));
	}

	@Test
	public void nativeEventsReachThePage() {
		MainActivity main = AppStart.start();

		// onPageFinished is called by hand with a local URL, and the page then receives
		// onInitPage.
		shadowOf(main.getCurrentMPWebView()).getWebViewClient().onPageFinished(main.getCurrentMPWebView(), "http://127.0.0.1/res/index.html");
		assertEquals("javascript: onInitPage();", AppStart.lastUrl(main));

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:setTimeout(function () { onKey('{\"key\":\"back\",\"event\":\"keydown\"}'); }, 100);", AppStart.lastUrl(main));

		InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(main);
		assertEquals("javascript:onPause();", AppStart.lastUrl(main));
	}
}
