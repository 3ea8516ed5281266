package m.client.android.library.core.control;

import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.view.AbstractActivity;

/**
 * Base of the add-on classes that the page calls through the Native bridge: each is made with
 * the activity and the web view of the page.
 */
public class AbstractInterface {
	protected AbstractActivity callerObject;
	protected WebView webView;
	protected CommonLibHandler commHandle = CommonLibHandler.getInstance();

	public AbstractInterface(AbstractActivity callerObject, WebView webView) {
		this.callerObject = callerObject;
		this.webView = webView;
	}
}
