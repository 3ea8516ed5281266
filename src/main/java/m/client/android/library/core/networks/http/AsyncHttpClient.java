package m.client.android.library.core.networks.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import m.client.android.library.core.utils.PLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Apache DefaultHttpClient 위에서 동작하는 HTTP 클라이언트.
 * - 헤더 파라메터(headerParams)는 HTTP 헤더로 보낸다.
 * - 본문 파라메터(params)는 GET, DELETE에서는 URL 쿼리로, POST, PUT, PATCH에서는 폼 데이터로 보낸다.
 *   요청 데이터(requestTag)가 있으면 요청 데이터를 본문으로 보내고 파라메터는 URL 쿼리로 보낸다.
 * - useAsync가 true이면 요청을 작업 스레드에서 처리하고 콜백도 그 스레드에서 부른다.
 *   false이면 호출한 스레드에서 요청을 처리하고 콜백을 부른 뒤 반환한다.
 * - 쿠키는 DefaultHttpClient의 CookieStore에 보관되어 요청 사이에 유지된다.
 */
public class AsyncHttpClient {
	private static final String CLASS_TAG 				= "ASYNC_HTTP_CLIENT";

	private static final String DEFAULT_ENCODING 		= "UTF-8";
	/**
	 * 10 s. This is used when the constructor gets a timeout of 0 or less.
	 */
	private static final int DEFAULT_TIMEOUT 			= 10 * 1000;
	/**
	 * At most 10 connections in all. One host may take all 10.
	 */
	private static final int MAX_CONNECTIONS 			= 10;

	/** 요청 URL이 잘못된 경우의 오류 코드 (AsyncHttpNetwork와 같은 값) */
	private static final int ERROR_CODE_URL 			= 9994;
	/** 응답을 받지 못한 연결, 전송 오류의 오류 코드 (AsyncHttpNetwork와 같은 값) */
	private static final int ERROR_CODE_NETWORK 		= 9997;

	/**
	 * One pool is shared by all clients. Its threads are daemons and do not keep the process
	 * alive, and idle ones end after 60 s.
	 */
	private static ExecutorService sExecutor;

	private final String mEncoding;
	private final String mDefaultUrl;
	private final int mDefaultTimeout;
	private final boolean mUseAsync;
	private final DefaultHttpClient mHttpClient;
	private final HttpContext mHttpContext;
	private final List<HttpRequestBase> mRunningRequests = Collections.synchronizedList(new ArrayList<HttpRequestBase>());
	/**
	 * volatile because disconnect sets it on one thread and request threads read it.
	 */
	private volatile boolean mDisconnected = false;

	/**
	 * @param agent : User-Agent (null이나 빈 문자열이면 HttpClient 기본값)
	 * @param timeout : 연결 및 응답 대기 시간(ms), 0 이하이면 10초
	 * @param encoding : 요청 파라메터, 본문의 인코딩 (null이면 UTF-8)
	 * @param defaultUrl : 기본 접속 URL. http(s)로 시작하지 않는 요청 URL은 이 URL 뒤에 붙인다.
	 * @param useUnTrustedCert : true이면 HTTPS 서버 인증서와 호스트 이름을 검사하지 않는다.
	 * @param sniSetupMode : true이면 HTTPS 연결에 SNI 서버 이름을 직접 지정한다.
	 * @param redirectEnabled : true이면 redirect 응답을 따라간다 (POST 포함).
	 * @param useAsync : true이면 요청을 작업 스레드에서 처리한다.
	 */
	public AsyncHttpClient(String agent, int timeout, String encoding, String defaultUrl, boolean useUnTrustedCert, boolean sniSetupMode, boolean redirectEnabled, boolean useAsync) {
		// For example, " euc-kr " becomes "euc-kr".
		mEncoding		= (encoding == null || encoding.trim().length() == 0) ? DEFAULT_ENCODING : encoding.trim();
		mDefaultUrl		= defaultUrl;
		mDefaultTimeout	= timeout > 0 ? timeout : DEFAULT_TIMEOUT;
		mUseAsync		= useAsync;

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, mEncoding);
		// With Expect: 100-continue off, a body is sent at once without waiting for an interim
		// reply.
		HttpProtocolParams.setUseExpectContinue(httpParams, false);
		if (agent != null && agent.trim().length() > 0) {
			HttpProtocolParams.setUserAgent(httpParams, agent);
		}
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpClientParams.setRedirecting(httpParams, redirectEnabled);
		// The same value is used for connect, read and pool wait.
		applyTimeout(httpParams, mDefaultTimeout);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443, new TlsSocketFactory(useUnTrustedCert, sniSetupMode)));

		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
		connectionManager.setMaxTotal(MAX_CONNECTIONS);
		connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

		mHttpClient = new DefaultHttpClient(connectionManager, httpParams);
		if (redirectEnabled) {
			// The default strategy follows redirects of GET and HEAD only; the lax one also follows
			// them for POST (as GET for 301/302/303, with the same method for 307/308).
			mHttpClient.setRedirectStrategy(new LaxRedirectStrategy());
		}

		mHttpContext = new BasicHttpContext();
		// Each request's context has this shared one as its parent.
		mHttpContext.setAttribute(HttpClientContext.COOKIE_STORE, mHttpClient.getCookieStore());

		PLog.i(CLASS_TAG, "// Create http client agent[" + agent + "], timeout[" + mDefaultTimeout + "], encoding[" + mEncoding + "], url[" + defaultUrl
				+ "], untrusted cert[" + useUnTrustedCert + "], sni[" + sniSetupMode + "], redirect[" + redirectEnabled + "], async[" + useAsync + "]");
	}

	public DefaultHttpClient getHttpClient() {
		return mHttpClient;
	}

	/**
	 * @return 요청에 공통으로 쓰는 HttpContext (쿠키 저장소를 담고 있다)
	 */
	public HttpContext getHttpContext() {
		return mHttpContext;
	}

	/**
	 * 이후 요청에 사용할 쿠키 저장소를 지정한다.
	 */
	public void setCookieStore(CookieStore cookieStore) {
		mHttpClient.setCookieStore(cookieStore);
		// Both places are set. execute reads the client's store, and the shared context is the
		// parent of every request's context.
		mHttpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
	}

	/**
	 * 연결 및 응답 대기 시간을 바꾼다. 이후의 모든 요청에 적용된다.
	 * @param timeout : ms, 0 이하이면 생성 시 지정한 값
	 */
	public void setTimeout(int timeout) {
		// For example, setTimeout(0) restores the constructor's value.
		applyTimeout(mHttpClient.getParams(), timeout > 0 ? timeout : mDefaultTimeout);
	}

	public void get(String url, RequestParams headerParams, RequestParams params, String requestTag, AsyncHttpResponseHandler responseHandler) {
		sendRequest("GET", url, headerParams, params, requestTag, responseHandler);
	}

	public void post(String url, RequestParams headerParams, RequestParams params, String requestTag, AsyncHttpResponseHandler responseHandler) {
		sendRequest("POST", url, headerParams, params, requestTag, responseHandler);
	}

	public void put(String url, RequestParams headerParams, RequestParams params, String requestTag, AsyncHttpResponseHandler responseHandler) {
		sendRequest("PUT", url, headerParams, params, requestTag, responseHandler);
	}

	public void delete(String url, RequestParams headerParams, RequestParams params, String requestTag, AsyncHttpResponseHandler responseHandler) {
		sendRequest("DELETE", url, headerParams, params, requestTag, responseHandler);
	}

	public void patch(String url, RequestParams headerParams, RequestParams params, String requestTag, AsyncHttpResponseHandler responseHandler) {
		sendRequest("PATCH", url, headerParams, params, requestTag, responseHandler);
	}

	/**
	 * 진행 중인 요청을 모두 중단하고 연결을 닫는다. 중단된 요청에는 onFinish만 불린다.
	 * 이후 이 클라이언트로는 요청할 수 없다.
	 */
	public void disconnect() {
		// Set before the aborts, so requests that end meanwhile report no failure.
		mDisconnected = true;

		List<HttpRequestBase> running;
		synchronized (mRunningRequests) {
			// The list is copied under its lock. execute removes entries as requests end, and
			// iterating the list while it changes would fail.
			running = new ArrayList<HttpRequestBase>(mRunningRequests);
		}
		for (HttpRequestBase request : running) {
			request.abort();
		}

		// After shutdown the client cannot send again. Later requests fail at the mDisconnected
		// check in sendRequest.
		mHttpClient.getConnectionManager().shutdown();
		PLog.i(CLASS_TAG, "// Http client disconnected, aborted requests[" + running.size() + "]");
	}

	private void applyTimeout(HttpParams httpParams, int timeout) {
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		// Time to wait for a free connection of the pool.
		HttpClientParams.setConnectionManagerTimeout(httpParams, timeout);
	}

	private void sendRequest(final String method, String url, RequestParams headerParams, RequestParams params, String requestTag, final AsyncHttpResponseHandler responseHandler) {
		final HttpRequestBase request;
		try {
			// A malformed URL or an unsupported encoding ends here with ERROR_CODE_URL. The
			// failure and finish are sent from the calling thread, even with useAsync.
			request = buildRequest(method, getAbsoluteUrl(url), headerParams, params, requestTag);
		} catch (Exception e) {
			PLog.printTrace(e);
			finishWithFailure(responseHandler, ERROR_CODE_URL, e);
			return;
		}

		// After disconnect, a request gets ERROR_CODE_NETWORK without being sent.
		if (mDisconnected) {
			finishWithFailure(responseHandler, ERROR_CODE_NETWORK, new IllegalStateException("The http client is disconnected"));
			return;
		}

		Runnable task = new Runnable() {
			@Override
			public void run() {
				execute(request, responseHandler);
			}
		};

		if (mUseAsync) {
			getExecutor().execute(task);
		} else {
			task.run();
		}
	}

	private void finishWithFailure(AsyncHttpResponseHandler responseHandler, int errorCode, Throwable error) {
		// With no handler, the failure goes unreported.
		if (responseHandler == null) return;
		responseHandler.sendFailureMessage(errorCode, error);
		responseHandler.sendFinishMessage();
	}

	private void execute(HttpRequestBase request, AsyncHttpResponseHandler responseHandler) {
		// The request is registered before it is sent, so disconnect can abort it. It is removed
		// in finally.
		mRunningRequests.add(request);
		try {
			PLog.i(CLASS_TAG, "// Request " + request.getRequestLine());

			// Each request gets its own context over the shared one, so that concurrent requests do
			// not overwrite each other's execution attributes. The client's current cookie store is
			// always used (AsyncHttpNetwork may replace it on the DefaultHttpClient directly).
			HttpContext context = new BasicHttpContext(mHttpContext);
			context.setAttribute(HttpClientContext.COOKIE_STORE, mHttpClient.getCookieStore());

			HttpResponse response = mHttpClient.execute(request, context);
			// A response that arrives after an abort or disconnect is dropped. Abort releases its
			// connection, and the handler gets only onFinish.
			if (request.isAborted() || mDisconnected) {
				request.abort();
				return;
			}
			if (responseHandler != null) {
				responseHandler.sendResponseMessage(response);
			} else {
				// Without a handler the body is read out, so the connection can return to the
				// pool.
				EntityUtils.consume(response.getEntity());
			}
		} catch (IOException e) {
			// An abort or disconnect makes the call throw. Such failures are not reported, only
			// onFinish.
			if (!request.isAborted() && !mDisconnected) {
				PLog.i(CLASS_TAG, "// Request failed " + request.getRequestLine() + " : " + e);
				if (responseHandler != null) responseHandler.sendFailureMessage(ERROR_CODE_NETWORK, e);
			}
		} catch (RuntimeException e) {
			// e.g. IllegalStateException when the connection pool was shut down meanwhile.
			PLog.printTrace(e);
			if (!request.isAborted() && !mDisconnected) {
				if (responseHandler != null) responseHandler.sendFailureMessage(ERROR_CODE_NETWORK, e);
			}
		} finally {
			mRunningRequests.remove(request);
			// onFinish is sent once for every request that reaches execute: after success, failure
			// or abort.
			if (responseHandler != null) responseHandler.sendFinishMessage();
		}
	}

	/**
	 * http(s)로 시작하지 않는 URL은 기본 URL 뒤에 붙인다. 비어 있으면 기본 URL을 쓴다.
	 */
	private String getAbsoluteUrl(String url) {
		if (url == null || url.trim().length() == 0) {
			return mDefaultUrl;
		}
		String trimmed = url.trim();
		// With no default URL, a relative URL is used as given.
		if (trimmed.startsWith("http://") || trimmed.startsWith("https://") || mDefaultUrl == null) {
			return trimmed;
		}
		return mDefaultUrl + trimmed;
	}

	private HttpRequestBase buildRequest(String method, String url, RequestParams headerParams, RequestParams params, String requestTag) throws UnsupportedEncodingException {
		if (url == null) {
			throw new IllegalArgumentException("No request url");
		}

		boolean hasBody = requestTag != null && requestTag.length() > 0;
		boolean bodyMethod = method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
		List<NameValuePair> paramList = toNameValuePairs(params);

		// Parameters go into the URL unless they are the form body of a POST, PUT or PATCH.
		String requestUrl = url;
		if (!paramList.isEmpty() && (!bodyMethod || hasBody)) {
			requestUrl = url + (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(paramList, mEncoding);
		}
		// URI.create throws IllegalArgumentException for characters not allowed in a URI, such as
		// a space. sendRequest reports it as ERROR_CODE_URL.
		URI uri = URI.create(requestUrl);

		HttpRequestBase request;
		if (method.equals("POST")) {
			request = new HttpPost(uri);
		} else if (method.equals("PUT")) {
			request = new HttpPut(uri);
		} else if (method.equals("PATCH")) {
			request = new HttpPatch(uri);
		} else if (hasBody) {
			// GET or DELETE carrying request data: HttpGet and HttpDelete cannot hold a body.
			request = new EntityEnclosingRequest(method, uri);
		} else if (method.equals("DELETE")) {
			request = new HttpDelete(uri);
		} else {
			request = new HttpGet(uri);
		}

		String contentType = null;
		if (headerParams != null) {
			Enumeration<String> keys = headerParams.getKeys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = headerParams.get(key);
				// The client computes these itself from the entity.
				if (key.equalsIgnoreCase("Content-Length") || key.equalsIgnoreCase("Transfer-Encoding")) continue;
				// The body's Content-Type comes from this header. If the key repeats with
				// different case, the last one wins.
				if (key.equalsIgnoreCase("Content-Type")) contentType = value;
				request.setHeader(key, value);
			}
		}

		// POST, PUT, PATCH and GET or DELETE with request data reach here. With neither data nor
		// params, no entity is set.
		if (request instanceof HttpEntityEnclosingRequestBase) {
			HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
			if (hasBody) {
				// Request data wins over params, which are already in the URL.
				entityRequest.setEntity(new StringEntity(requestTag, getBodyContentType(contentType, requestTag)));
			} else if (!paramList.isEmpty()) {
				// The form body is encoded in mEncoding as application/x-www-form-urlencoded.
				entityRequest.setEntity(new UrlEncodedFormEntity(paramList, mEncoding));
			}
		}
		return request;
	}

	private List<NameValuePair> toNameValuePairs(RequestParams params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (params == null) return list;

		Enumeration<String> keys = params.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			list.add(new BasicNameValuePair(key, params.get(key)));
		}
		return list;
	}

	/**
	 * 요청 데이터의 Content-Type: 헤더 파라메터에 있으면 그것을 (charset이 없으면 인코딩을 붙여),
	 * 없으면 JSON으로 보이는 데이터는 application/json, 그 밖에는 text/plain.
	 */
	private ContentType getBodyContentType(String headerContentType, String body) {
		if (headerContentType != null && headerContentType.trim().length() > 0) {
			try {
				ContentType type = ContentType.parse(headerContentType);
				// For example, "application/xml" becomes "application/xml; charset=UTF-8". A
				// charset that is given is kept.
				return type.getCharset() != null ? type : type.withCharset(mEncoding);
			} catch (Exception e) {
				PLog.i(CLASS_TAG, "// Content-Type is not usable[" + headerContentType + "]: " + e);
			}
		}
		String trimmed = body.trim();
		// Only the first character is checked, so "[x" counts as JSON too.
		if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
			return ContentType.create("application/json", mEncoding);
		}
		return ContentType.create("text/plain", mEncoding);
	}

	private static synchronized ExecutorService getExecutor() {
		if (sExecutor == null) {
			sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
				private final AtomicInteger count = new AtomicInteger(1);

				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "AsyncHttpClient-" + count.getAndIncrement());
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		return sExecutor;
	}

	/**
	 * 본문을 가진 GET, DELETE 요청.
	 */
	private static class EntityEnclosingRequest extends HttpEntityEnclosingRequestBase {
		private final String method;

		EntityEnclosingRequest(String method, URI uri) {
			this.method = method;
			setURI(uri);
		}

		@Override
		public String getMethod() {
			// This name goes into the request line, so the request keeps GET or DELETE while
			// carrying a body.
			return method;
		}
	}

	/**
	 * HTTPS 소켓 팩토리. 기본적으로 시스템 신뢰 저장소로 인증서를, 인증서의 이름으로 호스트를 검사한다.
	 * trustAll이면 둘 다 검사하지 않는다.
	 */
	private static class TlsSocketFactory implements SchemeLayeredSocketFactory {
		private final boolean trustAll;
		private final boolean sniSetupMode;
		private final javax.net.ssl.SSLSocketFactory sslFactory;
		private final DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

		TlsSocketFactory(boolean trustAll, boolean sniSetupMode) {
			this.trustAll = trustAll;
			this.sniSetupMode = sniSetupMode;
			this.sslFactory = createSslFactory(trustAll);
		}

		private static javax.net.ssl.SSLSocketFactory createSslFactory(boolean trustAll) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				TrustManager[] trustManagers = null;
				if (trustAll) {
					trustManagers = new TrustManager[] { new X509TrustManager() {
						@Override
						public void checkClientTrusted(X509Certificate[] chain, String authType) {
						}

						@Override
						public void checkServerTrusted(X509Certificate[] chain, String authType) {
						}

						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[0];
						}
					} };
				}
				// Null key managers mean no client certificate. Null trust managers mean the
				// platform's default trust store.
				context.init(null, trustManagers, null);
				return context.getSocketFactory();
			} catch (Exception e) {
				PLog.printTrace(e);
				// If TLS setup fails, the platform's default socket factory is used.
				return (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
			}
		}

		@Override
		public Socket createSocket(HttpParams params) {
			// A plain socket: TLS is layered on it after the TCP connection, with the host name.
			return new Socket();
		}

		@Override
		public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpParams params)
				throws IOException, UnknownHostException, ConnectTimeoutException {
			// A socket is made here when the caller passes none, so the connect timeout below
			// applies.
			Socket sock = socket != null ? socket : new Socket();
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
			int soTimeout = HttpConnectionParams.getSoTimeout(params);
			try {
				// The read timeout is set before connecting, so it also covers the TLS handshake.
				sock.setSoTimeout(soTimeout);
				sock.connect(remoteAddress, connTimeout);
			} catch (SocketTimeoutException e) {
				sock.close();
				// Rethrown as ConnectTimeoutException, so the client reports it as a connect
				// timeout.
				throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
			}

			String hostName;
			// The requested host name is used, not a reverse lookup of the address, for SNI and
			// the name check.
			if (remoteAddress instanceof HttpInetSocketAddress) {
				hostName = ((HttpInetSocketAddress) remoteAddress).getHttpHost().getHostName();
			} else {
				hostName = remoteAddress.getHostName();
			}
			return createLayeredSocket(sock, hostName, remoteAddress.getPort(), params);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException, UnknownHostException {
			// With autoClose true, closing the TLS socket also closes the TCP socket.
			SSLSocket sslSocket = (SSLSocket) sslFactory.createSocket(socket, target, port, true);
			try {
				// SNI cannot carry an IP address, so such targets skip it.
				if (sniSetupMode && !isIpAddress(target)) {
					try {
						SSLParameters sslParameters = sslSocket.getSSLParameters();
						List<SNIServerName> serverNames = new ArrayList<SNIServerName>();
						serverNames.add(new SNIHostName(target));
						sslParameters.setServerNames(serverNames);
						sslSocket.setSSLParameters(sslParameters);
					} catch (IllegalArgumentException e) {
						// A name that is not a valid SNI host name is sent without SNI.
						PLog.i(CLASS_TAG, "// SNI host name is not usable[" + target + "]: " + e);
					}
				}
				// The handshake runs now, so a failure closes the socket here rather than on the
				// first write.
				sslSocket.startHandshake();

				// The name is checked against the certificate of the session just made.
				if (!trustAll && !hostnameVerifier.verify(target, sslSocket.getSession())) {
					throw new SSLPeerUnverifiedException("Host name '" + target + "' does not match the certificate subject");
				}
			} catch (IOException e) {
				try {
					// Closed on any failure, so the TCP connection is not left open.
					sslSocket.close();
				} catch (IOException ignore) {
				}
				throw e;
			}
			return sslSocket;
		}

		@Override
		public boolean isSecure(Socket sock) {
			return sock instanceof SSLSocket && !sock.isClosed();
		}

		private static boolean isIpAddress(String host) {
			if (host == null) return false;
			return host.matches("[0-9.]+") || host.indexOf(':') >= 0;
		}
	}
}
