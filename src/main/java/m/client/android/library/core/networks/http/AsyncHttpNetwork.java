/*
 * An abstract base class that keeps one shared AsyncHttpClient and sends request packets through
 * it, leaving subclasses to build packets, parse responses and report errors. initFoundationInfo
 * supplies the base URL, agent, timeout and encoding. connect then creates or rebuilds the client
 * and loads cookies into it. requestAndReceiveData needs a client from connect or
 * extendRequestAndReceiveData, because it calls httpClient without a null check. Each response
 * callback copies the client's cookies into the WebView CookieManager and then hands the result to
 * getResponseData or handlingError.
 */
package m.client.android.library.core.networks.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.lws.utility.Utility;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * 클라이언트와 서버간의 HTTP 통신 담당하는 Network Manager클래스를 설명한다.  
 */
public abstract class AsyncHttpNetwork {
	/**
	 * Log tag for every PLog call in this class.
	 */
	private final String CLASS_TAG = "NETWORK_PROCESSING";
	/**
	 * Shared client that every request uses; it stays null until connect or
	 * extendRequestAndReceiveData creates it, and netDisconnect sets it back to null.
	 */
	protected AsyncHttpClient httpClient = null;
	protected Context m_context;
	protected String _agent = null;
	protected String _defaultConnectionURL = null;
	protected int _timeout = 0;
	protected String _encoding = null;
	protected String _resourceUpdateUri = null;

	/**
	 * Every response callback sets this back to -1.
	 */
	private int connectionCount = -1;
	Timer wTimer = null;
	/**
	 * When true, connect throws away any existing client on each call and builds a new one,
	 * carrying the old cookie store over to it.
	 */
	protected boolean oneTimeConnectClient = false;
	/**
	 * m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled and mUseAsync are read only when an
	 * AsyncHttpClient is constructed, so changing them after a client exists has no effect until a
	 * new one is built.
	 */
	protected boolean m_useUnTrustedCert = false;
	protected boolean m_sniSetupMode = false;
	protected boolean m_redirectEnabled = true;
	protected boolean m_useSelfTrustedCert = false;
	protected boolean mUseAsync = false;

	protected void setUpSniMode(boolean sni_mode) {
		m_sniSetupMode = sni_mode;
	}
	
	protected void enableRedirectHandler(boolean redirect) {
		m_redirectEnabled = redirect;
	}
	
	protected void setContext(Context context) {
		this.m_context = context;
	}

	/**
	 * NetManager의 Default초기화 작업을 설정한다.
	 * @param defaultConnectUri : 접속할 URL을 넣을 경우
	 * @param agent : 에이전트명
	 * @param timeout : Time out
	 * @param encoding : 패킷 Encoding지정
	 */
	public void initFoundationInfo(String defaultConnectUri, String agent, int timeout, String encoding, String resouceUri) {
		if (_defaultConnectionURL == null) {
			_defaultConnectionURL = defaultConnectUri; 
			_agent = agent; 
			_timeout = timeout; 
			_encoding = encoding;
			_resourceUpdateUri = resouceUri;
		}
	}

	/**
	 * Network에 접속한다.
	 */
	public synchronized boolean connect(int packetID) {
		boolean result = false;		
		// With no network, it reports error 9996, lets the subclass disconnect, and returns false
		// without creating or changing the client.
		if (CommonLibUtil.isAvailableNetwork() == false)  {	
			//Network불가 시 모든 통신은 취소된다.
			handlingError(9996, LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK, packetID);
			disconnect();
			return false;
		}
			
		// Stays null on a first connect, so setCookieSync imports the WebView cookies instead of
		// reusing a store.
		CookieStore cookieStore = null;
		if (oneTimeConnectClient == false) {
			if (httpClient != null) {
				PLog.v(CLASS_TAG, "// Network connection pool is already created");
				DefaultHttpClient dh = httpClient.getHttpClient();
				// The existing store goes to setCookieSync, which installs it on the same client
				// again, so the WebView cookies are not imported a second time.
				cookieStore = dh.getCookieStore();
			} else {
				// On the first connect nothing is captured, so the new client gets its cookies
				// from the WebView.
				httpClient = new AsyncHttpClient(_agent, _timeout, _encoding, _defaultConnectionURL , m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled, mUseAsync);
			}
		}else {
			// The old client is dropped without calling its disconnect, and only its cookie store
			// is kept.
			if (httpClient != null) {
				PLog.v(CLASS_TAG, "// Network connection pool is already created");
				DefaultHttpClient dh = httpClient.getHttpClient();
				cookieStore = dh.getCookieStore();
				dh = null;
				httpClient = null;
			}
			httpClient = new AsyncHttpClient(_agent, _timeout, _encoding, _defaultConnectionURL , m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled, mUseAsync);
		
			// Asks the new client's connection manager to close connections that have been idle
			// for one minute or longer.
			httpClient.getHttpClient().getConnectionManager().closeIdleConnections(1, TimeUnit.MINUTES);
		}

		setCookieSync(cookieStore);
		result = true;

		return result;
	}

	public void resetConnectionUrl(String defaultConnectUri) {
		_defaultConnectionURL = defaultConnectUri;
	}
	
	public String getConnectionUrl() {
		return _defaultConnectionURL;
	}

	/**
	 * 네트워크 접속을 해제한다.
	 */
	public void netDisconnect() {
		if (httpClient != null) {
			httpClient.disconnect();
			httpClient = null; 
		}
	}

	/**
	 * With a given store, it only installs that store; otherwise it parses the WebView cookie
	 * string for the default URL into the client's own store.
	 */
	private void setCookieSync(CookieStore cookieStore) {
		if (cookieStore != null) {
			httpClient.getHttpClient().setCookieStore(cookieStore);
		} else {
			String cookie = CookieManager.getInstance().getCookie(_defaultConnectionURL);
			if (cookie != null) {
				String[] tagSet;
				tagSet = cookie.split(";");

				BasicHttpContext localContext = null;
				cookieStore = httpClient.getHttpClient().getCookieStore();

				// Each ';'-separated pair is split at its first '='. For " b=2", firstEq is 2, so
				// the key is "b" and the value is "2". A pair with no '=' makes substring(0, -1)
				// throw, and the catch skips that pair.
				for (String tags: tagSet) {
					if (TextUtils.isEmpty(tags)) continue;

					try {
						int firstEq = tags.indexOf("=");

						String key = tags.substring(0, firstEq).trim();
						String val = tags.substring(firstEq + 1).trim();
						String urlHost = new URL(_defaultConnectionURL).getHost();

						BasicClientCookie bc = new BasicClientCookie(key,val);

						// Every imported cookie gets the host of _defaultConnectionURL as its
						// domain and "/" as its path, whatever it had in the WebView.
						bc.setDomain(urlHost);
						bc.setPath("/");
						httpClient.getHttpClient().getCookieStore().addCookie(bc);
						cookieStore.addCookie(bc);
					}catch (Exception e) {
					}
				}
				localContext = new BasicHttpContext();
				localContext.setAttribute("http.cookie-store", cookieStore);
				// Installs the filled store on the AsyncHttpClient wrapper itself.
				httpClient.setCookieStore(cookieStore);
			}
		}
	}

	/**
	 * Network에 전문 요청 및 응답을 받는다.
	 * @param url : 접속할 URL 주소
	 * @param message : 요청전문(JSONObject) 
	 * @param params : 전달 할 파라메터
	 * @param requestTag : 요청 데이터
	 * @param netOption : 요청 옵션
	 * @param packetSeq : 패킷 번호
	 */
	public synchronized void requestAndReceiveData(String url, JSONObject message, RequestParams params, String requestTag, NetReqOptions netOption, final int packetSeq) {
		// Every key of message becomes a header parameter with its string value, so message must
		// not be null.
		RequestParams httpheadParams = new RequestParams(_encoding);
		RequestParams httpParams = null;

		Iterator<String> httpheadKeys = message.keys();
		String key = null;
		try {
			if (httpheadKeys == null) {
				PLog.i(CLASS_TAG, "// httpheadKeys is null");
				handlingError(9997, LibDefinitions.messages.ERROR_MSG_INTERNAL_NETWORK, packetSeq);
				return;
			}

			while (httpheadKeys.hasNext()) {				
				key = httpheadKeys.next();
				String value = message.getString(key);
				httpheadParams.put(key, value);
			}		

			// A non-empty stored session value is sent as a "Cookie" header parameter.
			if (!TextUtils.isEmpty(CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(m_context), true))) {
				httpheadParams.put("Cookie", CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(m_context), true));
			}

			String trCode = null;
			String strParams = null;
			int charPosition = url.indexOf("?");
			if (charPosition > -1) {
				strParams = url.substring(0, charPosition);
				trCode = url.substring(charPosition + 1);

				if (url.length() > charPosition) {
					if (params == null) {
						params = new RequestParams(trCode, _encoding);
					}
					else if (trCode != null) {
						params.parseParamString(trCode);
					}
				}

				url = strParams;
			}

			if(url.trim().equals("")){
				url = _defaultConnectionURL;
				if (_resourceUpdateUri != null) {
					if (netOption.trCode != null) url = url + netOption.trCode;
				}
			}

			if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) {
				handlingError(9994, LibDefinitions.messages.ERROR_MSG_URL_ERROR, packetSeq);
				return;
			}

		} catch (Exception e) {
			// Exceptions in the block above are only logged, and the request still goes out with
			// whatever url and params hold at that point.
			PLog.printTrace(e);
		}

		httpParams = params;

		// A per-request timeout of -1 means the default. With _timeout 30000 and netOption.timeOut
		// -1, it uses 30000; any other value replaces it.
		int finTimeOut = netOption.timeOut == -1 ? _timeout : netOption.timeOut;
		httpClient.setTimeout(finTimeOut);

		// The method must match "POST", "GET", "PUT", "DELETE" or "PATCH" exactly, case included.
		// A null or any other value sends nothing, and no callback runs.
		if (netOption.method != null && netOption.method.equals("POST")) {
			// All five handlers share one order on success: first push the client cookies to the
			// WebView, then let the subclass parse the response, then pass the headers to
			// CommonLibUtil.setCookie. An exception in any of these steps is logged, and the later
			// steps are skipped.
			httpClient.post(url, httpheadParams, httpParams, requestTag, new AsyncHttpResponseHandler(_encoding) {
				@Override
				public void onFinish() {
					// Runs alongside the success and failure callbacks, so connectionCount is
					// reset whichever way the request ends.
					connectionCount = -1;
				}

				@Override
				public void onSuccess(Header[] headers, String response) {
					connectionCount = -1;
					try {
						setCookies();
						
						getResponseData(headers, response, packetSeq);
						CommonLibUtil.setCookie(headers);
					} catch (Exception e) {
						PLog.printTrace(e);
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable e) {
					// A failure without a body goes to the abstract handlingError, which every
					// subclass must implement.
					PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + finTimeOut +"]");
					
					connectionCount = -1;
					handlingError(statusCode, e.getLocalizedMessage(), packetSeq);
				}

				@Override
				public void onFailure(int statusCode, Throwable e, String response) {
					PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + finTimeOut +"]");
					
					connectionCount = -1;
					handlingError(statusCode, e.getLocalizedMessage(), response, packetSeq);
				}

				@Override
				void onFailure(HttpResponse response) {
					connectionCount = -1;
					handlingError(response, packetSeq);
				}
			});
		} else if (netOption.method != null && netOption.method.equals("GET")) {
			// Same callbacks as the POST branch, sent through httpClient.get.
			httpClient.get(url, httpheadParams, httpParams, requestTag, new AsyncHttpResponseHandler(_encoding) {
				@Override
				public void onFinish() {
					connectionCount = -1;
				}

				@Override
				public void onSuccess(Header[] headers, String response) {
					connectionCount = -1;
					try {
						setCookies();						

						getResponseData(headers, response, packetSeq);
						CommonLibUtil.setCookie(headers);
					} catch (Exception e) {
						PLog.printTrace(e);
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable e) {
					PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + finTimeOut +"]");
					
					connectionCount = -1;
					handlingError(statusCode, e.getLocalizedMessage(), packetSeq);
				}

				@Override
				public void onFailure(int statusCode, Throwable e, String response) {
					PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + finTimeOut +"]");
					
					connectionCount = -1;
					handlingError(statusCode, e.getLocalizedMessage(), response, packetSeq);
				}

				@Override
				void onFailure(HttpResponse response) {
					connectionCount = -1;
					handlingError(response, packetSeq);
				}
			});
		} else if (netOption.method != null && netOption.method.equals("PUT")) {
			// Same callbacks as POST, except that exceptions in onSuccess go to printStackTrace
			// instead of PLog.
			httpClient.put(url, httpheadParams, httpParams, requestTag, new AsyncHttpResponseHandler(_encoding) {
				@Override
				public void onFinish() {
					connectionCount = -1;
				}

				@Override
				public void onSuccess(Header[] headers, String response) {
					connectionCount = -1;
					try {
						setCookies();						

						getResponseData(headers, response, packetSeq);
						CommonLibUtil.setCookie(headers);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable e) {
					PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + finTimeOut +"]");
					
					connectionCount = -1;
					handlingError(statusCode, e.getLocalizedMessage(), packetSeq);
				}

				@Override
				public void onFailure(int statusCode, Throwable e, String response) {
					PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + finTimeOut +"]");
					
					connectionCount = -1;
					handlingError(statusCode, e.getLocalizedMessage(), response, packetSeq);
				}

				@Override
				void onFailure(HttpResponse response) {
					connectionCount = -1;
					handlingError(response, packetSeq);
				}
			});
		} else if (netOption.method != null && netOption.method.equals("DELETE")) {
			// Same callbacks as PUT, sent through httpClient.delete.
			httpClient.delete(url, httpheadParams, httpParams, requestTag, new AsyncHttpResponseHandler(_encoding) {
				@Override
				public void onFinish() {
					connectionCount = -1;
				}

				@Override
				public void onSuccess(Header[] headers, String response) {
					connectionCount = -1;
					try {
						setCookies();					

						getResponseData(headers, response, packetSeq);
						CommonLibUtil.setCookie(headers);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable e) {
					PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + finTimeOut +"]");
					
					connectionCount = -1;
					handlingError(statusCode, e.getLocalizedMessage(), packetSeq);
				}

				@Override
				public void onFailure(int statusCode, Throwable e, String response) {
					PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + finTimeOut +"]");
					
					connectionCount = -1;
					handlingError(statusCode, e.getLocalizedMessage(), response, packetSeq);
				}

				@Override
				void onFailure(HttpResponse response) {
					connectionCount = -1;
					handlingError(response, packetSeq);
				}
			});
		} else if (netOption.method != null && netOption.method.equals("PATCH")) {
			// Same callbacks as the POST branch, sent through httpClient.patch.
			httpClient.patch(url, httpheadParams, httpParams, requestTag, new AsyncHttpResponseHandler(_encoding) {
				@Override
				public void onFinish() {
					connectionCount = -1;
				}

				@Override
				public void onSuccess(Header[] headers, String response) {
					connectionCount = -1;
					try {						
						setCookies();
						
						getResponseData(headers, response, packetSeq);
						CommonLibUtil.setCookie(headers);
					} catch (Exception e) {
						PLog.printTrace(e);
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable e) {
					PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + finTimeOut +"]");
					
					connectionCount = -1;
					handlingError(statusCode, e.getLocalizedMessage(), packetSeq);
				}

				@Override
				public void onFailure(int statusCode, Throwable e, String response) {
					PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + finTimeOut +"]");
					
					connectionCount = -1;
					handlingError(statusCode, e.getLocalizedMessage(), response, packetSeq);
				}

				@Override
				void onFailure(HttpResponse response) {
					connectionCount = -1;
					handlingError(response, packetSeq);
				}
			});
		}
	}
	
	/**
	 * HTTP POST 방식의 연결을 통해 데이터 조회한다.
	 * @param trCode : 접속할 URL 주소
	 * @param params : 전달 할 파라메터
	 * @param request : 요청 데이터
	 * @param responseHandler : 응답 핸들러
	 */	
	public void extendRequestAndReceiveData(String trCode, RequestParams params, String request, final AsyncHttpResponseHandler responseHandler) {
		// Creates the client lazily without connect, so no network check or cookie sync runs
		// first.
		if (httpClient == null) {
			httpClient = new AsyncHttpClient(_agent, _timeout, _encoding, _defaultConnectionURL , m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled, mUseAsync);
		}
		
		// Always a POST. params goes in the slot that requestAndReceiveData uses for header
		// parameters, the body slot gets null, and responseHandler gets every callback directly.
		httpClient.post(trCode, params, null, request, responseHandler);
	}

	/**
	 * 요청전문의 헤더부분을 설정한다.
	 * @param trCode 전문 코드
	 * @return JSONObject  전문의 헤더부분.
	 */
	public abstract JSONObject setRequestHeader(String trCode, int packetID, NetReqOptions option) ;
	
	/**
	 * 요청 전문의 HTTP 헤더부분을 설정한다.
	 * @param trCode 전문 코드
	 * @return JSONObject  HTTP의 헤더 부분.
	 */
	public abstract JSONObject setRequestHttpHeader(String trCode, NetReqOptions option, int packetID);
	
	/**
	 * 요청전문의 데이터부분을 설정한다.
	 * @param requestHead 읽어들인 요청전문
	 * @param data 화면으로부터 받은 데이터
	 */
	public abstract String setRequestData(JSONObject requestHead, DataHandler data, NetReqOptions option, int packetID);
	
	/**
	 * Called for a missing network, a missing header iterator, a bad URL and failures that carry
	 * no body.
	 */
	public abstract void handlingError(int errorCode, String errorMessage, int errorPacketID);
	public void handlingError(int errorCode, String errorMessage, String errorData, int errorPacketID) {};
	public void handlingError(HttpResponse response, int errorPacketID) {};
	
	public abstract void requestData(String trCode, DataHandler data, String userData, Object activity, NetReqOptions option);
	
	/**
	 * Called from every success callback after the client's cookies have been copied to the
	 * WebView.
	 */
	public abstract void getResponseData(Header[] headers, String response, int packetID);

	/**
	 * Called by connect when no network is available.
	 */
	public abstract void disconnect();
	
	/**
	 * @param url  - server connect url
	 * @param params - param
	 * @param encfomat - data's encoding 
	 * @throws Exception
	 */
	public String directUrlConnection(String url, Parameters params, String encfomat) throws Exception{
		// The URL's bytes in the platform default charset are decoded again as encfomat before the
		// URL is parsed.
		String s = new String(url.getBytes(), encfomat);
		URL Url = new URL(s);
		URLConnection uc = Url.openConnection();
		OutputStreamWriter os = null;
		uc.setDoOutput(true);
		// With params, their encoded string is written as the request body of the same connection
		// that the response is then read from.
		if(params!=null) {
			os = new OutputStreamWriter(uc.getOutputStream());
			os.write(params.getParamString());
			os.flush();
		}

		// The response is read from uc when params were written, otherwise from a second
		// connection opened by Url.openStream. Line breaks are dropped when concatenating.
		BufferedReader in = new BufferedReader(Utility.inputStreamToReader(params != null ? uc.getInputStream() : Url.openStream()));
		String inputline = "";
		StringBuffer htmlPage = new StringBuffer();
		while ((inputline = in.readLine()) != null) {
			htmlPage.append(inputline);
		}

		String directConnectionUrl = htmlPage.toString();
		PLog.i("directConnectionUrl", "directConnectionUrl["+directConnectionUrl+"]");

		// The reader is closed first, then the writer if one was opened.
		in.close();
		if(os!=null) {
			os.close();
		}
		return directConnectionUrl;
	}
	
	public DefaultHttpClient getHttpClient() {
		// Returns null until a client has been created.
		if (httpClient != null) return httpClient.getHttpClient();
		else return null;
	}

	public HttpContext getHttpContext() {
		// Also null before the first client exists.
		if (httpClient != null) return httpClient.getHttpContext();
		else return null;
	}	

	private void setCookies() {
		try {
			// Runs only when the global g_bUsingHttpCookie flag is on and a client exists.
			if (httpClient != null && CommonLibHandler.getInstance().g_bUsingHttpCookie == true) {
				List<Cookie> cookies = httpClient.getHttpClient().getCookieStore().getCookies();
				if(cookies != null && !cookies.isEmpty()) {
					CookieManager cookieManager = CookieManager.getInstance();
	
					for (int i = 0; i < cookies.size(); i++) {
						Cookie cookie = cookies.get(i);
						// For example, a cookie named sid with value abc and path "/" becomes
						// "sid=abc; path=/", stored under the cookie's own domain.
						String cookieString = cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath() ;
	
						cookieManager.setCookie(cookie.getDomain(), cookieString);
						// Syncs once after each cookie is written, not once after the loop.
						CookieSyncManager.getInstance().sync();
					}
					PLog.i(CLASS_TAG, "// Set Cookie Count [" + cookies.size() +"]");
				}
			} 
		} catch (Exception e) {
			// Errors are swallowed here, so getResponseData still runs after a failed cookie copy.
			e.printStackTrace();
		}
	}

}
