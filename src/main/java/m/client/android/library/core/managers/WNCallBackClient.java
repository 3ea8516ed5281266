/*
 * Relays a WebView's page lifecycle events to a host MainActivity or, when the shared
 * CommonLibHandler flag m_bIsOldVersion is set, to an extension object through reflection. Request
 * interception can answer some loads itself. With the stored KEY_IGNORE_CROS setting, it fetches
 * http pages through URLConnection and returns them with CORS headers. In power-save mode, it
 * serves decrypted or local files. onPageStarted clears mFinishedUrl and onPageFinished sets it,
 * so the finish handler can ignore repeated calls for one URL. The shared g_nPageLoadStatus
 * decides what finishing does with the host's sub view flipper, and a delayed handler message
 * later deletes the files listed in getLoadUrls.
 */
package m.client.android.library.core.managers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.MainActivity;

/**
 * WNCallBackClient is class extends WebViewClient. When a page loading is started or completed in WebView, WNCallBackClient is called.
 */
public class WNCallBackClient extends WebViewClient {
	private final String CLASS_TAG = "WNCallBackClient";

	/**
	 * Host activity that receives the forwarded callbacks and owns the sub view flipper used when
	 * a page finishes.
	 */
	private MainActivity callerObject = null;
	/**
	 * View that onPageFinished adds to the flipper or animates, and the target of the onInitPage
	 * script call.
	 */
	private MPWebView webView = null;

	/**
	 * Extension object reached by reflection when m_bIsOldVersion is true; the method is looked up
	 * by name on every call.
	 */
	private Object extWNInterface = null;
	/**
	 * When true, onPageFinished skips the g_nPageLoadStatus handling; it is reset to false at the
	 * end of each finish that is not skipped as a duplicate.
	 */
	private boolean occuredError = false;
	private boolean isExceptforSsl = false;
	private CommonLibHandler commHandle = CommonLibHandler.getInstance();
	private LinkedList<AlertDialog> notfoundList = new LinkedList<>();

    /**
     * WNCallBackClient
     */
	public WNCallBackClient() {
		super();
	}

    /**
     * WNCallBackClient
     * @param webView MPWebView
     * @param callerObject MainActivity
     * @param objInterface Object
     * @param isExceptforSsl boolean
     */
	public WNCallBackClient(MPWebView webView, MainActivity callerObject, Object objInterface, boolean isExceptforSsl) {
		super();
		this.webView = webView;
		this.callerObject = callerObject;
		this.extWNInterface = objInterface;
		this.isExceptforSsl = isExceptforSsl;
	}

	Handler mHandler = new Handler();
	/**
	 * URL of the last finished page; null from page start until the next finish, which is what the
	 * duplicate-finish and hash checks compare against.
	 */
	protected String mFinishedUrl=null;
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		Logger.i(url);
		if(CommonLibHandler.getInstance().m_bIsOldVersion)
		{
			try {
				// The extension method must return an Integer: 0 lets the WebView load the URL and
				// 1 marks it handled. Any other value falls through to the host.
				Object rValue = extWNInterface.getClass().getMethod("extendShouldOverrideUrlLoading", new Class[]{WebView.class, String.class}).invoke(extWNInterface, new Object[]{view, url});
				PLog.i(CLASS_TAG, "shouldOverrideUrlLoading " + (rValue!=null?rValue.getClass().getName():null) + " : " + rValue);
				// A null or non-Integer result throws here; the exception is caught below, and the
				// decision then falls to the host activity.
				int rV = (Integer)rValue;
				if(rV == 0)
					return false;
				else if(rV == 1)
					return true;
			} catch (Exception e1) {
				PLog.printTrace(e1);
			}
		}
		return callerObject.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		String changeURL = null;
		if(!TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
			changeURL = CommonLibHandler.getInstance().g_strHTMLDirForWeb.replace("file:///", "") + url.replace("file:///res/", "");
		}else{
			changeURL = url;
		}
		pageStart(view, changeURL, favicon);
	}

	private void pageStart(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		PLog.i(CLASS_TAG, "// onPageStarted: Page Name["+view.getTitle()+"], URL["+url+"]");
		// Cleared so the first finish of this load is never taken as a repeat of the previous
		// page.
		mFinishedUrl=null;
		if (callerObject instanceof MainActivity) {
			// Below KitKat, the root view is hidden while status is 0; onPageFinished makes it
			// visible again.
			if (commHandle.g_nPageLoadStatus == 0 &&
					Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				view.getRootView().setVisibility(View.GONE);
			}
		}
		if(CommonLibHandler.getInstance().m_bIsOldVersion)
		{
			// In old-version mode, only the extension is told of the start; otherwise only the
			// host is.
			try {
				extWNInterface.getClass().getMethod("onExtendPageStarted", new Class[]{WebView.class, String.class, Bitmap.class}).invoke(extWNInterface, new Object[]{view, url, favicon});
			} catch (Exception e1) {
				PLog.printTrace(e1);
			}
		}
		else
		{
			callerObject.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		// Cross-origin fetching is tried before power-save serving, so an http URL never reaches
		// the local-file branches when that setting is on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String strUrl = request.getUrl().toString();
			Logger.i(strUrl);
			// Ignore Cross-Origin 설정이 on이면 strUrl이 http로 시작하는경우 해당 웹서버에서 받아온 웹데이터로 WebResourceResponse 생성하여 반환.
			if(Boolean.valueOf(CommonLibUtil.getVariableFromStorage("KEY_IGNORE_CROS", view.getContext()))){
				Logger.i("IGNORE_CROS ENABLE");
				if (!TextUtils.isEmpty(strUrl) && !strUrl.trim().contains("127.0.0.1") && strUrl.trim().startsWith("http")) {
					return getWebView(strUrl);
				}
			}

			if(CommonLibHandler.getInstance().isPowerSaveMode()) {
                // Computed before the branches, but only the decrypt fallback below uses it.
                String filePath = PathUtils.getLocalWebServerPath(strUrl);
					if (strUrl.startsWith("file:///res")) {
						return getLocalFile(view, strUrl, request);
					}
                if (strUrl.startsWith("file:///")) {
                    // From Android Q on, a file URL on external storage is first copied to
                    // internal storage and served from there. If the copy fails, the original path
                    // is kept and getLocalFile tries it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (FileIoUtil.isExternalStorage(strUrl.replace("file:///", ""))) {
                            try {
                                strUrl = "file:///" + FileIoUtil.copyToInnerFile(view.getContext(), strUrl.replace("file:///", ""), true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return getLocalFile(view, strUrl, request);
                        }
                    }
                }

                try {
                    // A null result or any exception falls through to the default handling, so the
                    // WebView loads the resource itself.
                    byte[] byteArray = CommonLibHandler.getInstance().decryptHtmlFromFilePathBytes(filePath);
                    if (byteArray != null) {
                        return new WebResourceResponse(Utils.getMimeType(filePath), "UTF8", new ByteArrayInputStream(byteArray));
                    }
                } catch (Exception e) {
                }
			}

			return super.shouldInterceptRequest(view, request);
		}
		return null;
	}

	@SuppressLint("NewApi")
	private WebResourceResponse getLocalFile(WebView view, String strUrl, WebResourceRequest request) {

		String filePath = strUrl.replace("file:///", "");
		if (FileIoUtil.isInternalStorage(filePath)) {
			WebResourceResponse webResourceResponse = null;
            try {
                webResourceResponse = new WebResourceResponse(Utils.getMimeType(filePath), "UTF8", new FileInputStream(filePath));
            } catch (Exception e) {
                e.printStackTrace();
            }
			return webResourceResponse;
		}

		if (CommonLibHandler.getInstance().g_strHTMLDirForWeb.contains("android_asset")) {
			WebResourceResponse webResourceResponse = null ;
			try {
                webResourceResponse = new WebResourceResponse(Utils.getMimeType(filePath), "UTF8", view.getContext().getAssets().open(filePath));
            } catch (IOException e) {
                e.printStackTrace();
            }

			return webResourceResponse;
		} else {
			WebResourceResponse webResourceResponse = null ;
			Logger.i(CommonLibHandler.getInstance().g_strHTMLDirForWeb.replace("file:///", "") + strUrl.replace("file:///res/", ""));
            try {
				webResourceResponse = new WebResourceResponse(Utils.getMimeType(filePath), "UTF8",
						new FileInputStream(CommonLibHandler.getInstance().g_strHTMLDirForWeb.replace("file:///", "") + strUrl.replace("file:///res/", "")));
            } catch (Exception e) {
                e.printStackTrace();
            }
			return webResourceResponse;
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String strUrl) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Ignore Cross-Origin 설정이 on이면 strUrl이 http로 시작하는경우 해당 웹서버에서 받아온 웹데이터로 WebResourceResponse 생성하여 반환.
			if(Boolean.valueOf(CommonLibUtil.getVariableFromStorage("KEY_IGNORE_CROS", view.getContext()))){
				Logger.i("IGNORE_CROS ENABLE");
				if (!TextUtils.isEmpty(strUrl) && strUrl.trim().startsWith("http")) {
					return getWebView(strUrl);
				}
			}
			if(CommonLibHandler.getInstance().isPowerSaveMode()) {
                String filePath="";
                try {
                    filePath = PathUtils.getLocalWebServerPath(strUrl);
                    byte[] byteArray = CommonLibHandler.getInstance().decryptHtmlFromFilePathBytes(filePath);
                    if (byteArray != null) {
                        return new WebResourceResponse(Utils.getMimeType(filePath), "UTF8", new ByteArrayInputStream(byteArray));
                    }
                } catch (Exception e) {
                }
                if (strUrl.startsWith("file:///res")) {
					// getLocalFile never reads the request, so passing null is acceptable here.
					WebResourceRequest request = null;
					return getLocalFile(view, strUrl, request);
				}
			}
			return super.shouldInterceptRequest(view, strUrl);
		}
		return null;
	}

	@Override
	public void onPageFinished(final WebView view, String strUrl) {
		if (callerObject instanceof MainActivity) {
			// Restores the root view hidden in pageStart for pre-KitKat loads.
			if(view.getRootView().getVisibility() == View.GONE) {
				view.getRootView().setVisibility(View.VISIBLE);
			}
		}

		// The loading dialog, the progress indicator and the resource-removal message are handled
		// before the duplicate check, so they run on every finish call.
		ActivityHistoryManager.getInstance().removeLoadingDialog();
	   	CommonLibUtil.hideLoadingProgress(callerObject);
		super.onPageFinished(view, strUrl);

		if (CommonLibHandler.getInstance().isPowerSaveMode()) {
			Message msg = new Message();
			msg.what = RESOURCE_REMOVE;
			// The stored value is parsed as milliseconds; when it is empty, the 500 ms default is
			// used.
			String remove_delay_time = CommonLibUtil.getVariableFromStorage("RESOURCE_REMOVE_DELAY_TIME", callerObject);
			if (TextUtils.isEmpty(remove_delay_time)) {
				mResourceRemove.sendMessageDelayed(msg, RESOURCE_REMOVE_DELAY_TIME);
			} else {
				long time = Long.parseLong(remove_delay_time);
				mResourceRemove.sendMessageDelayed(msg, time);
			}


		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			// From KitKat on, a second finish for the same URL stops here, skipping script calls,
			// status handling and host callbacks.
			if(mFinishedUrl != null && mFinishedUrl.equals(strUrl)){
				PLog.i(CLASS_TAG, "// onPageFinished multiple call : URL["+strUrl+"]");
				return;
			}
		}
		if(CommonLibHandler.getInstance().getIsUseYouTube()){
			callerObject.runOnUiThread(new Runnable(){
				public void run() {
					view.loadUrl("javascript:Native.checkYouTube('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}
			});
		}
		// Hash navigation within the page just finished sets status 1. For example, with
		// mFinishedUrl "a.html" and strUrl "a.html#tab", the prefix "a.html" matches, so case 1
		// runs instead of the orientation and init path.
		if(mFinishedUrl != null && strUrl.contains("#")){
			try {
				String str = strUrl.split("#")[0];	//	해쉬(#)태그 이전 url 추출
				if(str.equals(mFinishedUrl))		//	페이지 리로딩 방지
					commHandle.g_nPageLoadStatus=1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		PLog.i(CLASS_TAG, "// onPageFinished : Page Name["+view.getTitle()+"], URL["+strUrl+"]");
		CookieSyncManager.getInstance().sync();
	   	if (commHandle.g_bShowProgressDialog)
	   	{
			ActivityHistoryManager.getInstance().removeLoadingDialog();
		}
		if (!occuredError)
		{
			// Status 0 applies the requested orientation and runs onInitPage. Status 1 attaches
			// the view to the flipper only if it has no parent, then shows it. Status 2 animates
			// with the view's own animation type and moves to status 1. Status 3 only runs
			// onInitPage. Other values do nothing.
			switch(commHandle.g_nPageLoadStatus) {
			case 0:
				setOrientationAfterMoving();
				ActivityHistoryManager.getInstance().printStack();
				break;
			case 1:
				if(webView.getParent() == null) {
					callerObject.getSubViewFlipper().addView(webView);
					CommonLibUtil.setTabPageAnimation(callerObject, callerObject.getSubViewFlipper(), callerObject.getAnimationType(), webView, 0);
					callerObject.getSubViewFlipper().showNext();
				}
				break;
			case 2:
				commHandle.g_nPageLoadStatus=1;
				CommonLibUtil.setTabPageAnimation(callerObject, callerObject.getSubViewFlipper(), webView.getAnimationType(), webView, 0);
				callerObject.getSubViewFlipper().showNext();
				break;
			case 3:
				callerObject.runOnUiThread(new Runnable() {
					public void run() {
                		StringBuffer cmdSets = new StringBuffer().append("javascript: onInitPage();");
                		webView.loadUrl(cmdSets.toString());
					}
				});
				ActivityHistoryManager.getInstance().printStack();
				break;
			}
		}
		// Both flags are reset even when an error suppressed the status handling, so the next page
		// starts clean.
		occuredError = false;
		CommonLibHandler.getInstance().isNotPageLoadFinished = false;
		Utils.clearCache(callerObject.getApplicationContext());
		if(CommonLibHandler.getInstance().m_bIsOldVersion)
		{
			try {
				extWNInterface.getClass().getMethod("onExtendPageFinished", new Class[]{WebView.class, String.class}).invoke(extWNInterface, new Object[]{view, strUrl});
			} catch (Exception e1) {
				PLog.printTrace(e1);
			}
		}
		else
		{
			callerObject.onPageFinished(view, strUrl);
		}
		// Recorded after the callbacks so they still see the previous URL in mFinishedUrl.
		mFinishedUrl = strUrl;
	}
	/**
	 * Maps the page's ORIENT_TYPE parameter through CommonLibUtil.getOrientation. Codes 1 to 5
	 * select portrait, landscape, sensor, sensor landscape or sensor portrait, and any other code
	 * leaves the orientation unspecified. It then asks the page to initialise.
	 */
	private void setOrientationAfterMoving()
	{
		int mOrientation=CommonLibUtil.getOrientation((String)callerObject.getParameters().getParam("ORIENT_TYPE"));
		switch (mOrientation) {
		case 1: callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	break;
		case 2: callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	break;
		case 3: callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);		break;
		case 4: callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);	break;
		case 5: callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);	break;
		default: callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);	break;
		}
		initPage();
	}
	/**
	 * Posts the page's onInitPage JavaScript function to the UI thread.
	 */
	private void initPage() {
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
        		StringBuffer cmdSets = new StringBuffer().append("javascript: onInitPage();");
        		webView.loadUrl(cmdSets.toString());
			}
		});
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Forwarded to the host without setting occuredError.
		callerObject.onReceivedError(view, errorCode, description, failingUrl);
	}

	/**
	 * 폼 재전송 요청 (WebView 연결됨)
	 */
	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		PLog.i(CLASS_TAG, "// WebViewClient onFormResubmission dontResend["+dontResend+"], resend["+resend+"]");
	}

	/**
	 * HTTP 인증 요청 (WebView 연결됨)
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
			String host, String realm) {
		PLog.i(CLASS_TAG, "// WebViewClient onReceivedHttpAuthRequest");
	}

	/**
	 * shouldOverrideKeyEvent()
	 */
	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		PLog.i(CLASS_TAG, "// WebViewClient shouldOverrideKeyEvent");
		// In old-version mode, only a non-null Boolean true from the extension consumes the key;
		// null or a reflection failure returns false, so the WebView handles the key.
		if(CommonLibHandler.getInstance().m_bIsOldVersion)
		{
			Object rValue = null;
			try {
				rValue = extWNInterface.getClass().getMethod("extendShouldOverrideKeyEvent", new Class[]{WebView.class, KeyEvent.class}).invoke(extWNInterface, new Object[]{view, event});
				PLog.i(CLASS_TAG, "shouldOverrideKeyEvent " + (rValue!=null?rValue.getClass().getName():null) + " : " + rValue);
			} catch (Exception e1) {
				PLog.printTrace(e1);
			}
			return rValue != null && (Boolean)rValue;
		}
		else
		{
			return callerObject.shouldOverrideKeyEvent(view, event);
		}
	}

	/**
	 * SSL 에러 발생 시 (WebView 연결됨)
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		boolean iSWhiteList=false;
		String isException = CommonLibUtil.getVariableFromStorage("KEY_IS_SSL_EXCEPTION", callerObject);
		// parseBoolean is true only for "true" in any letter case; any other stored value keeps
		// the default handling.
		if(!TextUtils.isEmpty(isException)){
			try{
				iSWhiteList = Boolean.parseBoolean(isException);
			}catch(Exception e){
			}
		}
		if(iSWhiteList){
			// The host decides whether to proceed or cancel with the handler; the default
			// WebViewClient handling cancels the load.
			callerObject.onReceivedSslError(view, handler, error);
			return;
		}
		PLog.e(CLASS_TAG, "onReceivedSslError");
		super.onReceivedSslError(view, handler, error);
	}

	/** notfoundList 에 쌓인 DIALOG를 모두 Close 한다.
	 * */
	public void notfound_cancel()
	{
		AlertDialog dialog;
		ListIterator<AlertDialog> it = notfoundList.listIterator();
		while (it.hasNext())
		{
			dialog = it.next();
			if (dialog != null)
				dialog.cancel();
		}
		notfoundList.clear();
	}
    /**
     * Reads the response line by line, adding a newline after each line. Directly after a line
     * that is exactly "<head>", it inserts a meta tag asking the browser to upgrade insecure
     * requests. On a read error, the body holds whatever was read before the error and is still
     * returned with status 200.
     */
    private WebResourceResponse getWebView(String strUrl)
    {

        StringBuffer responseHTML = new StringBuffer();
        BufferedReader reader = null;
        try {
            URL oUrl = new URL(strUrl);
            URLConnection conn = oUrl.openConnection();

            reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

            String line = "";

            while ((line = reader.readLine()) != null) {
                responseHTML.append(line).append('\n');
                if(line.equals("<head>"))
                {
                    responseHTML.append("<meta http-equiv=\"Content-Security-Policy\" content=\"upgrade-insecure-requests\">");
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // MIME type comes from the URL's extension and is null when there is none.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(strUrl));

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Access-Control-Allow-Origin", "http://127.0.0.1:"+CommonLibHandler.getInstance().g_nPort);
		headers.put("Access-Control-Allow-Headers", "X-Requested-With");
		headers.put("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE");
		headers.put("Access-Control-Allow-Credentials", "true");

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new WebResourceResponse(mime, "utf-8", 200, "OK", headers, new ByteArrayInputStream(responseHTML.toString().getBytes())) : null;
    }
	/**
	 * Default delay in milliseconds before power-save files are removed.
	 */
	final int RESOURCE_REMOVE_DELAY_TIME = 500;
	/**
	 * Message code that mResourceRemove acts on; other codes are ignored.
	 */
	final int RESOURCE_REMOVE = 5600;
	/**
	 * Bound to the looper of the thread that builds this client. When the message arrives in
	 * power-save mode, it deletes the file behind each non-empty loaded URL, after stripping the
	 * local scheme, and then clears the shared list while holding its lock.
	 */
	Handler mResourceRemove = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.e("================ REMOVE RECEIVE ================");
			if (msg.what == RESOURCE_REMOVE) {
				if(CommonLibHandler.getInstance().isPowerSaveMode()) {
					CopyOnWriteArrayList<String> loadUrls = CommonLibHandler.getInstance().getLoadUrls();
					synchronized (loadUrls){
						for(String loadUrl : loadUrls){
							if(!TextUtils.isEmpty(loadUrl))
								FileIoUtil.removeFile(PathUtils.removeLocalScheme(loadUrl));
						}
						loadUrls.clear();
					}
				}
			}
		}
	};
}
