package m.client.android.library.core.managers;

import android.annotation.SuppressLint;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.view.MainActivity;

/**
 * Sets up a page's web view: JavaScript, WNCallBackClient, and the bridge object that the page
 * calls under the given name; resolves page names to URLs when loading.
 */
public class WNInterfaceManager {
	private final MPWebView webView;
	private final WNInterfaceJS interfaceJS;

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public WNInterfaceManager(String interfaceName, MainActivity activity, MPWebView webView, boolean isOldVersion, boolean isExceptforSsl) {
		this.webView = webView;
		this.interfaceJS = new WNInterfaceJS(activity, webView);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		// Pages from file URLs keep file access, but their scripts cannot read other file URLs or
		// other origins.
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		webView.setWebViewClient(new WNCallBackClient(webView, activity, null, isExceptforSsl));
		webView.setWebChromeClient(new WebChromeClient());
		// Every @JavascriptInterface method of WNInterfaceJS becomes callable from the page under
		// interfaceName.
		webView.addJavascriptInterface(interfaceJS, interfaceName);
	}

	public WNInterfaceJS getInterfaceJS() {
		return interfaceJS;
	}

	/**
	 * Loads a page: an http(s) URL as it is, a page name from the web root, through the local
	 * web server unless it is switched off.
	 */
	public void loadWebpage(String url) {
		String target = url;
		if (CommonLibUtil.isLocalSchema(url)) {
			if (!url.startsWith("file://"))
				target = CommonLibHandler.getInstance().g_strHTMLDirForWeb + (url.startsWith("/") ? url.substring(1) : url);
			target = PathUtils.getLocalWebServerPath(target);
		}
		PLog.i("WNInterfaceManager", "loadWebpage [" + url + "] -> [" + target + "]");
		webView.loadUrl(target);
	}
}
