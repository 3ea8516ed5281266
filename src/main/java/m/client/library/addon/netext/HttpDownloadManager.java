/*
 * Downloads one URL into a local directory on a background thread that the constructor starts, and
 * reports progress, success or failure through a listener. The thread parses the URL and builds an
 * Apache HttpClient with the given timeout and charset. It copies a JSON header string into
 * request headers, attaches WebView and library session cookies, and sends a GET, or a POST with a
 * JSON or form body. On a 200 response it takes the file name from Content-Disposition or the URL
 * path, checks that the name stays inside the base directory, and streams the body to disk.
 * stopDownload shares a volatile stop flag and the in-flight request, guarded by a lock, with that
 * thread so it can abort it.
 */
package m.client.library.addon.netext;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.networks.http.RequestParams;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloadManager {
	
	private final int MAX_BUFFER_SIZE = 4096;
	private final String USER_AGENT = "M Addon NetExt Agent";
	
	private Context context;
	private HttpDownloadInterface mHttpDownloadInterface;
	/**
	 * False means the target file goes through FileRenamePolicy instead of being reused in place.
	 */
	private boolean mIsOverwrite = false;
	/**
	 * Used as the connection-manager, connect and socket read timeout, all in milliseconds as
	 * HttpClient params take them.
	 */
	private int networkTimeout = 5000;
    /**
     * Kept so stopDownload acts only when asked to stop this exact URL.
     */
    private String mUrl = null;
    /**
     * Volatile so the worker sees a stop set from another thread without locking; it is checked
     * between steps and before each buffer is written.
     */
    protected volatile boolean mStopped = false;
    /**
     * Guards mGetMethod and mPostMethod, which the worker sets and clears and stopDownload aborts.
     */
    private Object lock = new Object();
    private HttpGet mGetMethod = null;
    private HttpPost mPostMethod = null;

	/**
	 * Work begins at once. overwrite must be non-null and only the exact "Y" enables overwriting.
	 * timeout must parse as an int, for example "3000" gives 3000 ms; otherwise
	 * NumberFormatException is thrown before any thread starts.
	 */
	public HttpDownloadManager(final Context context, HttpDownloadInterface listener, final String url, final String directory, final String method, final String header, final String body, final String charset, String timeout, String overwrite){
		this.context = context;
		this.mHttpDownloadInterface = listener;
		this.mIsOverwrite = overwrite.equals("Y") ? true : false;
		this.networkTimeout = Integer.parseInt(timeout);
		this.mUrl = url;
		
		Thread backgroundThread = new Thread(){

			@Override
			public void run() {
				HttpResponse response = null;
				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;
				// mDir may later gain subfolders taken from Content-Disposition, while baseDir
				// keeps the original root for the containment check.
				String mDir = IOUtils.getRealPath(context, directory);
				String baseDir = mDir;
				URI uri = null;
				try {
					uri = new URI(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					// The request header JSON is returned as the "response header", or an empty
					// object if it does not parse.
					JSONObject errorHeader = new JSONObject();
					if (header != null && header.length() > 0) {
						try {
							errorHeader = new JSONObject(header);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					mHttpDownloadInterface.onFail(-1, errorHeader);
					return;
				}
				
				// interrupt() only sets this thread's interrupt flag; returning here ends the run
				// with no callback at all.
				if (mStopped) {
					interrupt();
					return;
				}
				
				String schemeValue = null;
				// A URL without a scheme is treated as http.
				if( uri.getScheme() == null){
					schemeValue = "http";
				}else{
					schemeValue = uri.getScheme();
				}
				
				boolean isHttps = "https".equalsIgnoreCase(schemeValue);
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// Only https gets a custom registry with the library socket factory on port 443;
				// plain http relies on DefaultHttpClient's default schemes.
				if (isHttps) {
					schemeRegistry.register(new Scheme("https", CommonLibUtil.getSocketFactory(schemeValue, true), 443));
				}
				
				BasicHttpParams httpParameters = new BasicHttpParams();
				ConnManagerParams.setTimeout(httpParameters, networkTimeout);
				HttpConnectionParams.setConnectionTimeout(httpParameters, networkTimeout);
				HttpConnectionParams.setSoTimeout(httpParameters, networkTimeout);
				HttpConnectionParams.setTcpNoDelay(httpParameters, true);
				HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setUseExpectContinue(httpParameters, false);
				HttpProtocolParams.setContentCharset(httpParameters, charset);
				
				HttpClient client = null;
				if (isHttps) {
					ClientConnectionManager clientConnectionManager = new SingleClientConnManager(httpParameters, schemeRegistry);
					client = new DefaultHttpClient(clientConnectionManager, httpParameters);
				}else{
					client = new DefaultHttpClient(httpParameters);
				}
				try {
					RequestParams requestParams = new RequestParams(charset);
					boolean containsJsonContentType = false;
					JSONObject headerObject = null;
					// Each header entry is also copied into requestParams. A Content-type
					// containing application/json switches a POST body to JSON. If the header does
					// not parse, headerObject stays null; a failure mid-loop leaves it partly
					// copied.
					if (header != null && header.length() > 0) {
						try {
							headerObject = new JSONObject(header);
							@SuppressWarnings("rawtypes")
							Iterator i = headerObject.keys();
							while (i.hasNext()) {
								String headerName = (String) i.next();
								requestParams.put(headerName, headerObject.getString(headerName));
								if (headerName.equalsIgnoreCase("Content-type")) {
									if (headerObject.getString(headerName).toLowerCase().contains("application/json")) {
										containsJsonContentType = true;
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (mStopped) {
						interrupt();
						return;
					}
					
					// Any method other than POST, compared case-insensitively, sends a GET; method
					// must be non-null.
					if(!method.equalsIgnoreCase("POST")){
						HttpGet get = new HttpGet(url);
						
						// 중단을 위해 인스턴스 저장
						synchronized (lock) {
							mGetMethod = get;
						}
						
						Enumeration<String> keys = requestParams.getKeys();
						while(keys.hasMoreElements()){
							String key = keys.nextElement();
							get.addHeader(key, requestParams.get(key));
						}
						
						// setHeader replaces any User-Agent already added from requestParams.
						if (headerObject == null) {
							get.setHeader("User-Agent", USER_AGENT);
						}else{
							get.setHeader("User-Agent", headerObject.optString("User-Agent", USER_AGENT));
						}
						
						// Cookies are applied after the copied headers, so the WebView cookie
						// replaces a Cookie given in the header JSON.
						getCookie(uri, get);
						
						get.getAllHeaders();
						response = client.execute(get);
					}else{//POST METHOD
						
						HttpPost post = new HttpPost(url);
						
						// 중단을 위해 인스턴스 저장
						synchronized (lock) {
							mPostMethod = post;
						}
						
						Enumeration<String> keys = requestParams.getKeys();
						while(keys.hasMoreElements()){
							String key = keys.nextElement();
							post.addHeader(key, requestParams.get(key));
						}
						
						// In the JSON branch headerObject is non-null, because
						// containsJsonContentType is only set after it parsed. In the form branch
						// each top-level key becomes a pair, so {"a":"1","b":"x y"} is sent as
						// a=1&b=x+y. A parse failure in either branch sends the POST with no body.
						if(body != null && body.length() > 0){
							if (containsJsonContentType) {
								try {
									JSONObject bodyObject = new JSONObject(body);
									Log.d("StringEntity:: ", "StringEntity:: " + bodyObject.toString());
									StringEntity stringEntity = new StringEntity(bodyObject.toString(), charset);
									post.setEntity(stringEntity);
									post.setHeader("Accept", "application/json");
									post.setHeader("Content-type", headerObject.optString("Content-type", "application/json; charset=" + charset));
									post.setHeader("User-Agent", headerObject.optString("User-Agent", USER_AGENT));
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								try {
									List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
									JSONObject bodyObject = new JSONObject(body);
									@SuppressWarnings("rawtypes")
									Iterator i = bodyObject.keys();
									while (i.hasNext()) {
										String entryName = (String) i.next();
										String entryValue = bodyObject.getString(entryName);
										nameValuePairs.add(new BasicNameValuePair(entryName, entryValue));
									}
									post.setEntity(new UrlEncodedFormEntity(nameValuePairs, charset));
									if (headerObject != null) {
										post.setHeader("User-Agent", headerObject.optString("User-Agent", USER_AGENT));
									}else{
										post.setHeader("User-Agent", USER_AGENT);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
						getCookie(uri, post);
						
						for (Header h : post.getAllHeaders()) {
							Logger.e(h.getName() + ":" + h.getValue());
						}
						response = client.execute(post);
					}
					
					int statusCode = response.getStatusLine().getStatusCode();
					JSONObject object = new JSONObject();
					
					if (mStopped) {
						interrupt();
						return;
					}
					
					// Guarantees the callbacks get a non-null header object.
					if (headerObject == null) {
						headerObject = new JSONObject();
					}
					// A non-200 status skips the file write and still reaches onSuccess with that
					// status and an empty result object.
					if(statusCode == HttpStatus.SC_OK){//200
						Header[] headers = response.getAllHeaders();
						for (Header header : headers) {
							try {
								// response headers are merged into the request header object
								headerObject.put(header.getName(), header.getValue());
								Logger.i("key [" + header.getName() + "] value [" + header.getValue() + "]");
							} catch (Exception e) {}
						}
						String fileName = null;
						Header contentDisposition = response.getFirstHeader("Content-Disposition");
						if (contentDisposition != null) {
							// Example: attachment; filename="docs/a%20b.pdf" gives docs/a%20b.pdf
							// after the ';' cut and quote removal, and docs/a b.pdf after
							// replacer. Because it has a '/', mDir gains /docs and fileName
							// becomes a b.pdf.
							String[] values = contentDisposition.getValue().split("filename=");
							if (values != null && values.length > 1) {
								fileName = values[1].split(";")[0].replace("filename=", "").replace("\"", "").trim();
								fileName = replacer(fileName, charset);
								fileName = fileName.replace(";", "");
								
								String[] pathElements = fileName.split("/");
								if (pathElements != null && pathElements.length > 1) {
									String paths = fileName.substring(0, fileName.lastIndexOf("/"));
									mDir = mDir + File.separator + paths;
									fileName = pathElements[pathElements.length - 1];
								}
							}
						}
						if (fileName == null) {
							// URL.getFile keeps the query, so .../r.zip?v=2 gives r.zip?v=2 before
							// decoding.
							fileName = new URL(url).getFile();
							String[] pathElements = fileName.split(File.separator);
							if (pathElements != null && pathElements.length > 0) {
								fileName = pathElements[pathElements.length - 1];
							}
							fileName = replacer(fileName, charset);
						}
						// Canonical paths resolve "..", so a name like ../x that leaves baseDir
						// throws here and is reported through the IOException handler as
						// onFail(-1).
						if (!isInsideDirectory(new File(baseDir + File.separator), new File(mDir + File.separator + fileName))) {
							throw new IOException("Invalid file name: " + fileName);
						}
						HttpEntity entity = response.getEntity();
						bis = new BufferedInputStream(entity.getContent());
						File dir = new File(mDir);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						File file = new File(mDir + File.separator + fileName);
						// Without overwrite, fileName follows the renamed file so the reported
						// path matches what was written. With overwrite, FileOutputStream
						// truncates an existing file.
						boolean duplicatedFile = mIsOverwrite == false;
						if (duplicatedFile) {
							file = new FileRenamePolicy().rename(file);
							fileName = file.getName();
						}else{
							if (!file.exists()) {
								file.createNewFile();
							}
						}
						bos = new BufferedOutputStream(new FileOutputStream(file));
						// contentLength is -1 when the server gives none, so only the end of the
						// stream stops the loop. Example: with length 10000, reads of 4096, 4096
						// and 1808 bring loop to 10000, and the loop breaks. Progress is reported
						// before each chunk is written.
						long contentLength = entity.getContentLength();
						long loop = 0;
						byte[] buffer = new byte[4096];
						int index = bis.read(buffer);
						while (index > 0) {
							// A stop here returns with no callback; finally closes the streams and
							// the partly written file stays on disk.
							if (mStopped) {
								interrupt();
								return;
							}
							
							loop+=index;
							mHttpDownloadInterface.onProgress(contentLength, loop);
							bos.write(buffer, 0, index);
							if (contentLength <= loop && contentLength > 0) {
								break;
							}
							index = bis.read(buffer);
						}
						bos.flush();
						try {
							String filePath = mDir + File.separator + fileName;
							object.put("source", filePath);
							object.put("path", IOUtils.getRelativePathFromFullpath(filePath));
							object.put("alias", IOUtils.getSchemeFromFullpath(filePath));
							
							// A zero-byte body is reported as a failure carrying status 200 and
							// the merged headers, although the empty file already exists.
							if (loop <= 0) {
								mHttpDownloadInterface.onFail(statusCode, headerObject);
								return;
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// The cast holds because both branches build a DefaultHttpClient. Response
					// cookies are copied to the WebView only on this path.
					if (mStopped) {
						interrupt();
					}else{
						setCookies((DefaultHttpClient) client);
						mHttpDownloadInterface.onSuccess(statusCode, headerObject, object);
					}
				  
				} catch (IOException e) {
					// An abort from stopDownload during execute surfaces as an IOException, so a
					// stop at that point reports onFail(-1).
					JSONObject jsonObject = new JSONObject();
					if (header != null && header.length() > 0) {
						try {
							jsonObject = new JSONObject(header);
						} catch (JSONException j) {
							Log.d("HttpDownloadManager", "HttpDownloadManager: " + j.getLocalizedMessage());
						}
					}
					
					e.printStackTrace();
					
					mHttpDownloadInterface.onFail(-1, jsonObject);
				}
				
				finally {
					try {
						if (bos != null) {
							bos.close();
						}
						
						if (bis != null) {
							bis.close();
						}
					} catch (IOException i) {
						Log.d("HttpDownloadManager", "HttpDownloadManager: " + i.getLocalizedMessage());
					}
					
					// Clearing the requests keeps a later stopDownload from aborting a finished
					// request.
					synchronized (lock) {
						mGetMethod = null;
			            mPostMethod = null;
					}
					
					// Releases the connections this client owns; the client is never reused.
					client.getConnectionManager().shutdown();
				}
				
			}
			
		};
		
		backgroundThread.start();
	}
	
	/**
     * 다운로드 중단
     * @param url 다운로드 중단할 url
     */
    public void stopDownload(String url) {
    	// Only the first stop for a matching URL takes effect; mUrl is assumed non-null.
    	if (!mStopped && mUrl.equals(url)) {
	    	mStopped = true;
	    	synchronized (lock) {
	    		if (mGetMethod != null) mGetMethod.abort();
	    		if (mPostMethod != null) mPostMethod.abort();
			}
    	}
    }
	
	/**
	 * onProgress receives the server's length, or -1 if unknown, and the bytes written so far.
	 */
	public interface HttpDownloadInterface{
		public void onProgress(long total, long loop);
		public void onSuccess(int statusCode, JSONObject responseHeader, JSONObject object);
		public void onFail(int statusCode, JSONObject responseHeader);
	}
	
	/**
	 * Runs only when the library's cookie flag is on. Each stored cookie is written to the WebView
	 * CookieManager under its domain, with a sync after each one. The cookie named like the
	 * session key is also saved as "name=value" for getCookie to send next time. Any exception is
	 * logged and ignored.
	 */
	private void setCookies(DefaultHttpClient client) {
		
		try {
	
			if (client != null && CommonLibHandler.getInstance().g_bUsingHttpCookie) {
	
				List<Cookie> cooKies = client.getCookieStore().getCookies();
	
				if (cooKies != null && !cooKies.isEmpty()) {
	
					CookieManager cookieManager = CookieManager.getInstance();
	
					for (int i = 0; i < cooKies.size(); i++) {
	
						Cookie cookie = cooKies.get(i);
	
						String setUpCookie = cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath() + " ; domain=" + cookie.getDomain();
	
						cookieManager.setCookie(cookie.getDomain(), setUpCookie);
						CookieSyncManager.getInstance().sync();
	
						if (cookie.getName().equals(CommonLibUtil.getSessionKey(context)))
							CommonLibUtil.setVariable(CommonLibUtil.getSessionKey(context), cookie.getName() + "=" + cookie.getValue(), true);
					}
				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds cookies to the request rather than returning them. When the stored flag is empty or
	 * "false", the WebView cookie for the host is set and the saved session cookie is added as a
	 * second Cookie header. Otherwise only the session cookie is added.
	 */
	public void getCookie(URI uri, HttpRequest httpRequest){
		String isException = CommonLibUtil.getVariableFromStorage("HYUNDAI_YHR_DOWNLOAD_SESSION_EXCEPTION", context);
		if (TextUtils.isEmpty(isException) || isException.equalsIgnoreCase("false")) {
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie =cookieManager.getCookie(uri.getHost());
			if (!TextUtils.isEmpty(cookie)) {
				httpRequest.setHeader("Cookie", cookie);
			}
			String setCookieFromLibrary = CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(context), true);
			if(!TextUtils.isEmpty(setCookieFromLibrary)){
				httpRequest.addHeader("Cookie", setCookieFromLibrary);
			}
		} else {
			String setCookieFromLibrary = CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(context), true);
			if (!TextUtils.isEmpty(setCookieFromLibrary)) {
				httpRequest.addHeader("Cookie", setCookieFromLibrary);
			}
		}
	}
	
	/**
	 * The prefix gets a trailing separator, so base /data/dl does not accept /data/dl2/x. A target
	 * equal to base itself fails because its path lacks that separator.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	/**
	 * Escapes a '%' not followed by two hex digits as %25 and '+' as %2B, so URLDecoder neither
	 * throws nor turns '+' into a space, then decodes as UTF-8. Example: "50%+off%20x" becomes
	 * "50%25%2Boff%20x" and then "50%+off x". If decoding fails, the escaped string is returned.
	 */
	public static String replacer(String target, String charset) 
	{
	    String result = target;
	    try 
	    {
	        result = result.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
	        result = result.replaceAll("\\+", "%2B");
	        result = URLDecoder.decode(result, "utf-8");
	    } 
	    catch(Exception e) 
	    {
	        e.printStackTrace();
	    }

	    return result;
	}
}
