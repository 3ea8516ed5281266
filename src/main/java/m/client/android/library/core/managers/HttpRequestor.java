/*
 * Sends HTTP requests to one target URL built from a flat list of name/value pairs: a GET with a
 * query string, URL-encoded POSTs through either the Apache HttpClient or HttpURLConnection, and
 * multipart/form-data uploads that stream file contents while reporting progress to a callback or
 * a Handler. Parameters sit in `list` as alternating name and value entries, and each sender walks
 * it two slots at a time. Before a request, getCookie copies the WebView cookie for the URL, plus
 * a stored session value, onto the connection. After the response, setCookie writes Set-Cookie
 * values back and saves the session pair. Connections come from UrlConnectionFactory, which
 * applies the extra headers and timeouts and, for HTTPS, installs a process-wide socket factory
 * with a custom trust manager.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequestor {

	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes. sendMultipartPost uses it as the size at or above which
	 * it hands off to sendMultipartPost3, and sendMultipartPost3 and sendMultipartPost2 use it as
	 * the largest single write of file bytes.
	 */
	private final int DEFAULT_SEND_DATA_SIZE = 3 * 1024 * 1024;
	private URL targetURL;
    /**
     * Alternating entries: each even index holds a String name and the next odd index holds its
     * value, which is a String, a File or a NullFile. Every sender reads index i + 1 for each
     * name, so the list must always hold whole pairs, which addParameter and addFile guarantee by
     * adding two entries each time.
     */
    private ArrayList<Object> list;
    /**
     * Optional extra request headers that UrlConnectionFactory copies onto every connection it
     * opens. The field stays null when either of the first two constructors is used.
     */
    private HashMap<String, String> headerInfo;
    /**
     * Response headers of the last HttpURLConnection request that reached its response. The field
     * is null until then, and sendPost never sets it.
     */
    public Map<String, List<String>> headerFields;
    
    public static final String CRLF = "\r\n";
    /**
     * 30,000 ms. The factory uses it as the default connect and read timeout, and sendPost uses it
     * as the connection and socket timeout.
     */
    private static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds
    
    /**
     * Used to create the cookie sync manager and to look up the session key name. It stays null
     * unless setContext is called.
     */
    private Context mCtx;
    

    /**
     * The capacity counts list slots, not parameters, because each parameter takes two slots.
     */
    public HttpRequestor(URL targetURL, int initialCapacity)
    {
        this.targetURL = targetURL;
        this.list = new ArrayList(initialCapacity);
    }

    public HttpRequestor(URL targetURL)
    {
        // 20 slots hold ten name/value pairs before the list has to grow.
        this(targetURL, 20);
    }

    public HttpRequestor(URL targetURL, HashMap<String, String> headerInfo)
    {
    	this(targetURL, 20);
    	// Only the reference is stored, so entries the caller adds to the map later still reach
    	// connections opened afterwards.
    	this.headerInfo = headerInfo;
    }

    /**
     * Returns the headers of the most recent response, or null if no HttpURLConnection request has
     * finished yet.
     */
    public Map<String, List<String>> getHeaderFields() {
    	return headerFields;
    }
    
    /**
     * Call this before sending, otherwise cookie syncing is skipped and the session key is looked
     * up with a null context.
     */
    public void setContext(Context ctx) {
    	this.mCtx = ctx;
    }
    
    /**
     * A null value is rejected because the encoders and multipart writers cast every non-file
     * value to String. The name is not checked here, but a null name later fails its String cast
     * or encoding.
     */
    public void addParameter(String parameterName, String parameterValue)
    {
        if (parameterValue == null)
            throw new IllegalArgumentException("parameterValue can't be null!");
        this.list.add(parameterName);
        this.list.add(parameterValue);
    }

    /**
     * A null file is stored as a NullFile so the pair still takes two slots. The multipart writers
     * then emit a part with an empty filename and no content, and the URL encoders skip it.
     */
    public void addFile(String parameterName, File parameterValue)
    {
       if (parameterValue == null){
           this.list.add(parameterName);
           this.list.add(new NullFile());    	   
       }else{
    	   this.list.add(parameterName);
    	   this.list.add(parameterValue);
       }
    }
    
    /**
     * Placeholder value, recognised only through instanceof checks. Its empty toString keeps it
     * harmless if printed.
     */
    private class NullFile {
    	@Override
        public String toString(){
    		return "";
    	}
    }

    /**
     * Removes every pair, so the same requestor can be reused for a fresh set of parameters.
     */
    public void clearParameters()
    {
        this.list.clear();
    }

    /**
     * Builds "name=value" pairs joined by '&', URL-encoding both sides with the given charset and
     * skipping File and NullFile values. For example, ["a","1","b","x y"] in UTF-8 gives
     * "a=1&b=x+y". The '&' is added whenever any pair follows, so ["a","1","f",file] gives "a=1&".
     */
    private static String encodeString(ArrayList<Object> pairs, String encoding)
    {
        StringBuffer query = new StringBuffer(256);
        // Copying into an array lets the loop index the name at i and its value at i + 1.
        Object[] nameValues = new Object[pairs.size()];
        pairs.toArray(nameValues);
        int i = 0;
        try {
			while (i < nameValues.length){
			    // The type of the value alone decides whether a pair is encoded. Any exception,
			    // such as an unsupported encoding name, ends the loop, and whatever was built so
			    // far is returned.
			    if ((!((nameValues[(i + 1)] instanceof File)))&&(!(nameValues[(i + 1)] instanceof NullFile))){
			    	query.append(URLEncoder.encode((String)nameValues[i], encoding));
			    	query.append('=');
			    	query.append(URLEncoder.encode((String)nameValues[(i + 1)], encoding));
				    if (i + 2 < nameValues.length)
				    	query.append('&');		
			    }
			    i += 2;
			}
		} catch (Exception e) {
		}
        return query.toString();
    }

    /**
     * Variant of getCookie that adds the session value as a second Cookie header through
     * addRequestProperty. It does so only when a WebView cookie exists and does not already
     * contain the session value, so with no WebView cookie the session is not sent at all.
     */
    public void getCookie2(HttpURLConnection connection) {

    	if(mCtx != null) {
    		 // Creates the cookie sync manager for the context before CookieManager is used. The
    		 // step is skipped when no context has been set.
    		 CookieSyncManager.createInstance(mCtx);
    	}
    	
    	String cookiestr = CookieManager.getInstance().getCookie(connection.getURL().toString());
    	Logger.i(connection.getURL().toString());
    	if(cookiestr != null) {
    		connection.setRequestProperty("Cookie", cookiestr);
    	}

    	// The session value is the "key=value" pair that setCookie saved earlier under the session
    	// key name.
    	String sessionStr = CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(mCtx), true);
    	if(!TextUtils.isEmpty(sessionStr)) {
    		if(cookiestr != null) {
    			if(!cookiestr.contains(sessionStr)) {
    				connection.addRequestProperty("Cookie", sessionStr);
    			}
    		}
    	}
    	
    	
    	// Logs every request header that is now set, masking Cookie values.
    	Map<String, List<String>> prop = connection.getRequestProperties();
    	for(String key : prop.keySet()) {
    		List<String> item = prop.get(key);
    		for(int i = 0; i < item.size() ; i++) {
    			// cookie values carry the session and are not logged
    			Logger.v(key + " [" + ("Cookie".equalsIgnoreCase(key) ? "****" : item.get(i)) + "]");
    		}
    	}
    }
    
    /**
     * Merges the WebView cookie with the saved session pair. Example: cookie "a=1" and session
     * "SID=9" give "a=1; SID=9". A cookie that already contains "SID=9" is sent unchanged, and an
     * empty session leaves the cookie as set just above. With no WebView cookie, the Cookie header
     * is set to the session string exactly as stored.
     */
    public void getCookie(HttpURLConnection connection) {

    	if(mCtx != null) {
    		 CookieSyncManager.createInstance(mCtx);
    	}
    	
    	String cookiestr = CookieManager.getInstance().getCookie(connection.getURL().toString());
    	Logger.i(connection.getURL().toString());
    	if(cookiestr != null) {
    		connection.setRequestProperty("Cookie", cookiestr);
    	}
    	String sessionStr = CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(mCtx), true);
    	
    	Logger.i(connection.getURL().toString());
    	if(cookiestr != null) {
    		if(!TextUtils.isEmpty(sessionStr)) {
    			if(!cookiestr.contains(sessionStr)) {
    				connection.setRequestProperty("Cookie", cookiestr + "; " + sessionStr);
    			}else {
    				connection.setRequestProperty("Cookie", cookiestr);
    			}
    		}
    	}else {
    		connection.setRequestProperty("Cookie", sessionStr);
    	}
    	
    	
    	Map<String, List<String>> prop = connection.getRequestProperties();
    	for(String key : prop.keySet()) {
    		List<String> item = prop.get(key);
    		for(int i = 0; i < item.size() ; i++) {
    			// cookie values carry the session and are not logged
    			Logger.v(key + " [" + ("Cookie".equalsIgnoreCase(key) ? "****" : item.get(i)) + "]");
    		}
    	}
    }
    
    /**
     * Reads the response headers and stores each Set-Cookie value in the WebView CookieManager
     * under the request URL, so the next getCookie call sends it back. Call it only after the
     * request has been sent.
     */
    public void setCookie(HttpURLConnection connection) {
    	Map<String, List<String>> headers = connection.getHeaderFields();
    			
    	if(headers.containsKey("Set-Cookie")) {
        	List<String> cookie = headers.get("Set-Cookie");

	    	for (String item : cookie) {
	    		CookieManager.getInstance().setCookie(connection.getURL().toString(), item);
	    	}
	    	
	    	for (String item : cookie) {
	    		// Keeps only the first attribute. For example, "SID=abc; Path=/; HttpOnly" becomes
	    		// "SID=abc", which is saved only when it starts with the session key name plus
	    		// '=', so getCookie can append it to later requests.
	    		String pair = item.split(";")[0].trim();
	    		if(pair.startsWith(CommonLibUtil.getSessionKey(mCtx) + "=")){
	    			CommonLibUtil.setVariable(CommonLibUtil.getSessionKey(mCtx), pair, true);
	    		}
	    	}
    	}
    }
    
    /**
     * Appends "?" plus the encoded pairs to the target URL and returns the raw response stream,
     * which the caller must read and close. For an error status, getInputStream throws, so neither
     * headerFields nor the cookie store is updated.
     */
    public InputStream sendGet(String strEnc)
            throws IOException{
       
        String queryString = "";
        if (this.list.size() > 0)
        	queryString = "?" + encodeString(this.list, strEnc);

        HttpURLConnection connection = UrlConnectionFactory.getInstance(new URL(this.targetURL.toExternalForm() + queryString), headerInfo);
        // Output is disabled so the connection stays a GET without a body.
        connection.setDoOutput(false);
        // Cookies must be set before getInputStream, because that call sends the request, and
        // request properties cannot be changed afterwards.
        getCookie(connection);
        
        InputStream stream = connection.getInputStream();
        
        headerFields = connection.getHeaderFields();
        setCookie(connection);
        
        return stream;
    }
    
    /**
     * Posts the pairs as a UTF-8 form body through the Apache HttpClient. It ignores headerInfo
     * and the cookie handling and does not set headerFields. Every value must be a String, because
     * a File or NullFile value fails the cast.
     */
    public InputStream sendPost()
    	throws IOException{
    	
    	HttpPost post = new HttpPost(this.targetURL.toExternalForm());

    	ArrayList<NameValuePair> arrNVP = new ArrayList<NameValuePair>();
    	
    	// The condition i + 1 < size stops before any lone trailing name.
    	for (int i = 0; i + 1 < list.size(); i += 2) {
    		arrNVP.add(new BasicNameValuePair((String)list.get(i), (String)list.get(i + 1)));
    	}
    	
    	post.setEntity(new UrlEncodedFormEntity(arrNVP, HTTP.UTF_8));
    	HttpClient client = new DefaultHttpClient();
        HttpParams httpParameters = client.getParams();
        // Forces HTTP/1.1 and gives both the connection and the socket reads the 30 s timeout.
        httpParameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
    	HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT);
    	HttpResponse response = client.execute(post);
        // HttpClient does not throw on an error status, so the body stream is returned whatever
        // the status code.
        InputStream stream = response.getEntity().getContent();

    	
    	return stream;
    }    			

    
    /**
     * Sends the encoded pairs as an application/x-www-form-urlencoded body using the given
     * charset. On failure it drains the error response, saves cookies and rethrows the cause
     * wrapped in an IOException. On success it returns the open response stream.
     */
    public InputStream sendPost2(String strEnc)
            throws IOException{
        String queryString = "";
        if (this.list.size() > 0)
            queryString = encodeString(this.list, strEnc);

        HttpURLConnection con = UrlConnectionFactory.getInstance(this.targetURL, headerInfo);

        // Setup connection
        con.setRequestMethod("POST");
        String contentType = "application/x-www-form-urlencoded";
        con.setRequestProperty("Content-Type", contentType);
        // URLEncoder output is ASCII, so the character count equals the bytes writeBytes sends.
        // For example, "a=1&b=x+y" gives 9.
        String str = Integer.toString(queryString.length());
        con.setRequestProperty("Content-Length", str);
        
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        
        // Cookies go on before getOutputStream, which opens the connection.
        getCookie(con);
        
        DataOutputStream dataOut = null;
        try
        {
            dataOut = new DataOutputStream(con.getOutputStream());
            dataOut.writeBytes(queryString);
            dataOut.flush();
        }
        finally
        {
            // The body stream is closed even when writing fails, before the response is read.
            if (dataOut != null)
              dataOut.close();
        }
        InputStream inputStream = null;
        try {
            // For an error status this throws, and the catch below reads the error body instead.
            inputStream = con.getInputStream();
        	headerFields = con.getHeaderFields();
        }catch(Exception e) {          	 
        	// The error body is read to the end and discarded, and the Set-Cookie headers of the
        	// failed response are still stored.
        	inputStream = con.getErrorStream();
        	BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));  
            while ((in.readLine()) != null);
            in.close();
            setCookie(con);
            throw new IOException(e);
        }
        
        setCookie(con);
        return inputStream;
    }

    /**
     * Reads every File value fully into memory, keyed by its File object, for sendMultipartPost2
     * to write later. A null array returns null. String and NullFile values are not included, and
     * the same File added twice is read into one entry. The extra parameters do not change the
     * result.
     */
    private HashMap<File, byte[]> preProcessFileData(Object[] nameValues, long totalSendLength, HttpBinaryTransManager.HttpBinaryTransCallBack callback, boolean progressBar, Handler h ) {
    	if(nameValues == null) {
    		Logger.i("FILE OBJ is NULL");
    		return null;
    	}
    	
		HashMap<File, byte[]> dataMap = new HashMap<File, byte[]>();
    	
    	int i = 0;
    	while (i < nameValues.length){
    	    if (nameValues[(i + 1)] instanceof File){
    	        File file = (File) nameValues[(i + 1)];
    	        byte[] temp = IOUtils.getBytesFromFile(file.getAbsolutePath());
    	        dataMap.put(file, temp);
    	    }
    	             
    	    i += 2;
    	    continue;
    	}
		
		return dataMap;
	} 
            
    /**
     * Chooses the upload path from two stored settings. Example: when KEY_USE_FILE_PROGRESS is
     * empty or "false", KEY_USE_MULTIPART_FIXEDLENGTH is not "true" and total_send_len is
     * 5,000,000 (at least 3,145,728), the call goes to sendMultipartPost3. In every other case the
     * body is streamed here, with files read in 1 MiB blocks. The result is a JSON object with
     * HEADER (code, message) and BODY.
     */
    public JSONObject sendMultipartPost(
    		Activity act,
    		long total_send_len, 
    		HttpBinaryTransManager.HttpBinaryTransCallBack callback, 
    		boolean bOnlyback, 
    		Handler h, 
    		int connectingTime
    		) throws IOException 
    {

    	String limit = CommonLibUtil.getVariableFromStorage("KEY_USE_FILE_PROGRESS", act);
    	String str = CommonLibUtil.getVariableFromStorage("KEY_USE_MULTIPART_FIXEDLENGTH", act);
    	boolean bIsFixedLength = false;
    	try {
    		// Boolean.valueOf is true only for "true", ignoring case. An empty or missing setting
    		// gives false.
    		bIsFixedLength = !TextUtils.isEmpty(str)?Boolean.valueOf(str.toLowerCase()):false;	
    	}catch(Exception e) {}
    	
    	// Any non-empty value other than "false" turns file progress mode on.
    	boolean bUseFileProgress = !TextUtils.isEmpty(limit) && !limit.toLowerCase().equals("false");
    	
    	if(!bUseFileProgress && total_send_len >= DEFAULT_SEND_DATA_SIZE && !bIsFixedLength) {
    		return sendMultipartPost3(act, total_send_len, callback, bOnlyback, h, connectingTime, bIsFixedLength);
    		
    	}else {
    		
    		HttpURLConnection connection = UrlConnectionFactory.getInstance(targetURL, headerInfo);
    		
    		// connectingTime sets the connect timeout unless a stored
    		// KEY_MULTIPART_CONNECT_TIMEOUT parses as an int. A value that does not parse is
    		// ignored.
    		connection.setConnectTimeout(connectingTime);
    		
    		try {
    			String connectTimeout = CommonLibUtil.getVariableFromStorage("KEY_MULTIPART_CONNECT_TIMEOUT", act);
    			if(!TextUtils.isEmpty(connectTimeout)) {
    				int temp = Integer.parseInt(connectTimeout);
    				connection.setConnectTimeout(temp);
    			}
    		}catch(Exception e) {}
    		
    		// The read timeout always comes from connectingTime, replacing the factory's 30 s
    		// default.
    		connection.setReadTimeout(connectingTime);
    		
    		//multipart form data delimeter

    		String mDelimeter = makeDelimeter();
    		
    		// The framing bytes use the default charset. getCheckSize converts the same strings
    		// the same way, so the precomputed size matches what is written.
    		byte[] delimeterCrLf = CRLF.getBytes();
    		byte[] delimeter = mDelimeter.getBytes();
    		byte[] contentDispositionValue = "Content-Disposition: form-data; name=".getBytes();
    		byte[] quote = "\"".getBytes();
    		byte[] contentType = "Content-Type: application/octet-stream".getBytes();
    		byte[] fileName = "; filename=".getBytes();;
    		byte[] delimeter2 = "--".getBytes();
    		
    		//Connection setting
    		connection.setRequestMethod("POST");
    		connection.setRequestProperty("Connection", "Keep-Alive");
    		String strContentTypeHeader = "multipart/form-data; boundary=" + mDelimeter;
    		
    		connection.setRequestProperty("Content-Type", strContentTypeHeader);

    		connection.setDoInput(true);
    		connection.setDoOutput(true);
    		connection.setUseCaches(false);
    		
    		//Set the streaming mode
    		Logger.e("start");
    		long nowp = 0;
		
    		// Fixed-length streaming is used only when the stored setting is true.
    		if(bIsFixedLength) {
    			
    			// In Handler mode a short-lived thread posts an initial message with arg1 = 1
    			// before the upload starts.
    			if (bOnlyback) {
    			    try {
    			        final android.os.Message msg = new android.os.Message();
    					msg.arg1 = 1;
    					Thread showThread = new Thread ( new Runnable() 
						{
							@Override
							public void run() {
								h.sendMessage(msg);
								try {
									Thread.sleep(500);
								} catch (Exception ex) {
								}
							}
				        });
						showThread.setPriority(Thread.MAX_PRIORITY);
						showThread.start();
    			        
    			    } catch (Exception e) {
    			    }
    			}
    			
    			try {
    				// The body length is the file bytes the caller passes in plus the framing from
    				// getCheckSize. For example, 1,000 file bytes and 300 framing bytes give
    				// 1,300. HttpURLConnection then requires exactly that many bytes to be
    				// written. getCheckSize returns -1 on error, and in that case fixed-length
    				// mode is not set.
    				long check_size = getCheckSize();
    				long totalSize = total_send_len + check_size;
    				Logger.i("send size : " + totalSize);
    				if(check_size > 0) {
    					connection.setFixedLengthStreamingMode(totalSize);
    				}
    			}catch(Exception e) {}
			}
    		
    		
    		// Cookies are applied before getOutputStream opens the connection.
    		getCookie(connection);
    		
    		BufferedOutputStream dos = null;
    		try{
    		    Logger.d("url: " + connection.getURL().toString());
    			    
    				dos = new BufferedOutputStream(connection.getOutputStream());
    			    Object[] nameValues = new Object[this.list.size()];
    			    this.list.toArray(nameValues);

    			    int i = 0;

    			    // Each pair becomes one part: "--boundary\r\nContent-Disposition: form-data;
    			    // name=\"n\"". A String value then adds "\r\n\r\nvalue\r\n". A file adds `;
    			    // filename="path"\r\nContent-Type: application/octet-stream\r\n\r\n`, then the
    			    // file bytes and "\r\n".
    			    while (i < nameValues.length){
    			        dos.write(delimeter2); 	// "--"
    			        dos.write(delimeter);		//mDelimiter
    			        dos.write(delimeterCrLf);	// "\r\n" ..
    			        dos.write(contentDispositionValue); //Content-Disposition: form-data; name=
    			        dos.write(quote);		// "\"" 
    			        // Names and String values are written as UTF-8. The name must be a String
    			        // or the cast fails.
    			        dos.write(((String)nameValues[i]).getBytes("utf-8"));
    			        dos.write(quote);

    			        if ((nameValues[(i + 1)] instanceof String)){
    			            dos.write(delimeterCrLf); //"\r\n"
    			            dos.write(delimeterCrLf); //"\r\n"

    			            dos.write(((String)nameValues[(i + 1)]).getBytes("utf-8")); 
    			            dos.write(delimeterCrLf); //"\r\n"
    			            
    			        } else {
    			        	if ((nameValues[(i + 1)] instanceof File)){

    			        		File file = (File)nameValues[(i + 1)];
    			        		dos.write(fileName); // "; filename="
    			        		dos.write(quote); // "\""
    			        		// The filename sent is the file's absolute path.
    			        		dos.write(file.getAbsolutePath().getBytes("utf-8"));
    			        		dos.write(quote);
    			        	} else {
    			        		dos.write(fileName); // "; filename="
    			        		dos.write(quote); // "\""
    			        		dos.write(quote); // "\""
    			        	}

    			        	dos.write(delimeterCrLf);
    			        	dos.write(contentType);
    			        	dos.write(delimeterCrLf); //"\r\n"
    			        	dos.write(delimeterCrLf); //"\r\n"
    			        
    			        	if ((nameValues[(i + 1)] instanceof File)){
    			        		File curFile = (File)nameValues[(i + 1)];
    			        		BufferedInputStream bis = null;
    			        		try {
    			        			bis = new BufferedInputStream(new FileInputStream(curFile));
								
    			        			int length = 0;
    			        			// The file is copied through a 1 MiB buffer, so each read adds
    			        			// at most 1,048,576 bytes to nowp.
    			        			byte[] extraData = new byte[1048576];

    			        			int oldnowp = -1;
    			        			while ((length = bis.read(extraData)) != -1) {
    			        				dos.write(extraData, 0, length);
									
    			        				// nowp is clamped to total_send_len before the block is
    			        				// added. Example: with total_send_len 2,097,152 and two
    			        				// full 1 MiB reads, progress goes 50% and then 100%.
    			        				if(nowp > total_send_len) {
    			        					nowp = total_send_len;
    			        				}
									
    			        				nowp += length;
    			        				float progress = (float)nowp / (float)total_send_len * 100;
    			        				Logger.e("oldnowp : " + oldnowp + ", nowp : " + progress);
    			        				if(bOnlyback == false) {
    			        					// oldnowp is updated only in Handler mode. In callback
    			        					// mode it stays -1, so every block reports: total,
    			        					// block length, remaining bytes and the whole
    			        					// percentage.
    			        					if((progress < 100 && oldnowp < (int)progress) || (int)progress >= 100) {
    			        						callback.onProgress((int)total_send_len, length, (int)(total_send_len-nowp), (int)progress);
    			        					}else {
    			        						continue;
    			        					}
    			        				}else {
    			        					// In Handler mode a message is sent only when the
    			        					// whole percentage rises or reaches 100, followed by a
    			        					// 20 ms pause.
    			        					if((progress < 100 && oldnowp < (int)progress) || (int)progress >= 100) {
    			        						android.os.Message msg = new android.os.Message();
    			        						msg.arg1 = (int)progress;
    			        						oldnowp = msg.arg1;
    			        						h.sendMessage(msg);
    			        						Logger.e("send message " + progress);
    			        						try {
    			        							Thread.sleep(20);
    			        						}catch(InterruptedException e) {
    			        							e.printStackTrace();
    			        						}
    			        					}else {
    			        						continue;
    			        					}
    			        				}
    			        			}
    			        		} catch (Exception e) {
    			        			Logger.e(Logger.getTraceLog(e));
    			        			// Read and write failures are rethrown as IOException, and the
    			        			// finally block still closes the file.
    			        			throw new IOException(e);
    			        		}finally {
    			        			if (bis != null) {
    			        				try {
    			        					bis.close();
    			        				} catch (IOException ioe) {
    			        					Logger.e(ioe.getMessage());
    			        					ioe.printStackTrace();
    			        				}
    			        			}
    			        		}
    			        	}
    			        
    			        	// The CRLF ends the file or empty-file part.
    			        	dos.write(delimeterCrLf);
    			        }

    			        i += 2;
    			        
    			        // After the last pair comes the closing boundary "--boundary--\r\n". With
    			        // an empty list the loop never runs, so the body is empty.
    			        if (i == nameValues.length){
    			        	Logger.i("마지막 Delimeter 전송");
    			        	dos.write(delimeter2);
    			        	dos.write(delimeter);
    			        	dos.write(delimeter2);
    			        	dos.write(delimeterCrLf);
    			        }
    			        continue;
    			    }

    			    Logger.i("flush()");
    			    dos.flush();
    		} catch (Exception extra){
    			Logger.e(Logger.getTraceLog(extra));
    			PLog.printTrace(extra);
    			if (extra instanceof IOException) throw (IOException) extra;
    		}finally{
    			if (dos != null){
    				dos.close();
    			}
    		}

    		Logger.i("close()");
    		
    		// Reading the response only after the output stream is closed. An error status throws
    		// here, before headers or cookies are recorded.
    		InputStream inputStream = connection.getInputStream();
  
    		headerFields = connection.getHeaderFields();
    		
    		setCookie(connection);
    		
    		Logger.e("" +connection.getResponseCode());
    		Logger.e("" +connection.getResponseMessage());
    		
    		// Lines are read with the default charset and joined without their line breaks before
    		// being parsed.
    		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));  
		    StringBuilder sb = new StringBuilder();
		    
		    if (inputStream != null) {  
		    	String line = "";
		    	while ((line = in.readLine()) != null) {  
		    		sb.append(line);  
		    	}
		    	// 스트림을 닫는다.  
		        Logger.i("Response String [" + sb.toString().trim() + "]");
		        in.close();  
		    } 
		    
		    // If the body is not JSON, the JSONException is caught after HEADER was already put,
		    // so the result holds HEADER without BODY.
		    JSONObject retObj = new JSONObject();
		    JSONObject headerObj = new JSONObject();
		    
		    try {
				headerObj.put("code", connection.getResponseCode());
				headerObj.put("message", connection.getResponseMessage());
				
				retObj.put("HEADER", headerObj);
				retObj.put("BODY", new JSONObject(sb.toString().trim()));

			}catch(JSONException e) {
				e.printStackTrace();
		    }
    		
    		return retObj;
    	}
    }
    
    /**
     * Same framing as sendMultipartPost, but each file is loaded whole with
     * IOUtils.getBytesFromFile and written in chunks of up to 3,145,728 bytes, flushing after each
     * chunk. Progress is reported once per file and only up to 95%, and 100% is sent once the
     * response has arrived. bIsFixed selects fixed-length streaming as in sendMultipartPost.
     */
    public JSONObject sendMultipartPost3(
    		Activity act,
			long total_send_len, 
			HttpBinaryTransManager.HttpBinaryTransCallBack callback, 
			boolean bOnlyback, 
			Handler h, int connectingTime, boolean bIsFixed) throws IOException 
	{
    	
    	HttpURLConnection connection = UrlConnectionFactory.getInstance(targetURL, headerInfo);
    	
		//multipart form data delimeter
    	Logger.e("start");
		String mDelimeter = makeDelimeter();
		
		byte[] delimeterCrLf = CRLF.getBytes();
		byte[] delimeter = mDelimeter.getBytes();
		byte[] contentDispositionValue = "Content-Disposition: form-data; name=".getBytes();
		byte[] quote = "\"".getBytes();
		byte[] contentType = "Content-Type: application/octet-stream".getBytes();
		byte[] fileName = "; filename=".getBytes();;
		byte[] delimeter2 = "--".getBytes();
		
		connection.setConnectTimeout(connectingTime);

		try {
			String connectTimeout = CommonLibUtil.getVariableFromStorage("KEY_MULTIPART_CONNECT_TIMEOUT", act);
			if(!TextUtils.isEmpty(connectTimeout)) {
				int temp = Integer.parseInt(connectTimeout);
				connection.setConnectTimeout(temp);
			}
		}catch(Exception e) {}
		
		connection.setReadTimeout(connectingTime);
		
		//Connection setting
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "Keep-Alive");
		String strContentTypeHeader = "multipart/form-data; boundary=" + mDelimeter;
		connection.setRequestProperty("Content-Type", strContentTypeHeader);

		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		
		//Set the streaming mode
		long nowp = 0;
		
		if(bIsFixed) {
			
			// In Handler mode an initial message with arg1 = 1 is posted from a separate thread.
			if (bOnlyback) {
			    try {
			        final android.os.Message msg = new android.os.Message();
					msg.arg1 = 1;
					Thread showThread = new Thread ( new Runnable() 
					{
						@Override
						public void run() {
							h.sendMessage(msg);
							try {
								Thread.sleep(500);
							} catch (Exception ex) {
							}
						}
			        });
					showThread.setPriority(Thread.MAX_PRIORITY);
					showThread.start();
			        
			    } catch (Exception e) {
			    }
			}
			
			try {
				// check_size is the framing length from getCheckSize, or -1 after an error, in
				// which case the fixed length is not set.
				long check_size = getCheckSize();
				long totalSize = total_send_len + check_size;
				if(check_size > 0) {
					connection.setFixedLengthStreamingMode(totalSize);
				}
			}catch(Exception e) {}
			
		}
		
		
		// Cookies have to be on the connection before getOutputStream opens it.
		getCookie(connection);
		
		OutputStream dos = null;
		
		try{
				Logger.d("URL : " + connection.getURL().toString());
				dos = connection.getOutputStream();
			    Object[] nameValues = new Object[this.list.size()];
			    this.list.toArray(nameValues);
			    int i = 0;
			    int oldnowp = -1;
			    
			    while (i < nameValues.length) {
			        dos.write(delimeter2);  				// "--"
			        dos.write(delimeter);					//mDelimiter
			        dos.write(delimeterCrLf);				//delimeterCrLf
			        dos.write(contentDispositionValue);    	//Content-Disposition: form-data; name=
			        dos.write(quote);					//이름전단부따옴표.
			        dos.write(((String)nameValues[i]).getBytes("utf-8"));
			        dos.write(quote);					//이름후단부따옴표.				        
			        
			        if ((nameValues[(i + 1)] instanceof String)){
			            dos.write(delimeterCrLf); //"\r\n"
			            dos.write(delimeterCrLf); //"\r\n"

			            dos.write(((String)nameValues[(i + 1)]).getBytes("utf-8")); 
			            dos.write(delimeterCrLf); //"\r\n"
			            
			        } else {
			        	if ((nameValues[(i + 1)] instanceof File)){

			        		File file = (File)nameValues[(i + 1)];
			        		dos.write(fileName); // "; filename="						//파일이름 prefix
			        		dos.write(quote); // "\""						//파일전단부따옴표.
			        		dos.write(file.getAbsolutePath().getBytes("utf-8"));	//파일path
			        		dos.write(quote);							//파일후단부따옴표.
			        	} 
			        	else {
			        		dos.write(fileName); // "; filename="
			        		dos.write(quote); // "\""
			        		dos.write(quote); // "\""
			        	}

			        	dos.write(delimeterCrLf);
			        	dos.write(contentType);							//파일content-type
			        	dos.write(delimeterCrLf); //"\r\n"
			        	dos.write(delimeterCrLf); //"\r\n"
			        	if ((nameValues[(i + 1)] instanceof File)){  //파일이라면
			        		File file = (File)nameValues[(i + 1)];
			        		try {
			        			byte[] buffer = IOUtils.getBytesFromFile(file.getAbsolutePath());
			        			int nLenData = buffer.length;
			        			int nStartPos = 0, nOffset = 0;
			        			int nTempSize = 0;
							
							
			        			// Example: a 7,000,000 byte file goes out as 3,145,728, then
			        			// 3,145,728, then 708,544 bytes. A file no larger than the limit
			        			// goes in one write.
			        			if(nLenData > DEFAULT_SEND_DATA_SIZE) {
			        				nOffset = DEFAULT_SEND_DATA_SIZE;	
			        			}else {
			        				nOffset = nLenData;
			        			}
						
			        			while(nStartPos < nLenData) {
							
								
			        				// The last chunk is cut to the bytes still left, so nStartPos
			        				// ends exactly at nLenData.
			        				if (nOffset >= (nLenData - nStartPos)) {
			        					nTempSize = (nLenData - nStartPos);
			        				}else {
			        					nTempSize = nOffset;
			        				}
								
			        				Logger.e("총크기 : " + nLenData + "인덱스 : " + nStartPos + "보낼길이 : " + nTempSize);
								
			        				dos.write(buffer, nStartPos, nTempSize);

			        				dos.flush();
									
									
			        				nStartPos += nTempSize;
			        				nowp += nTempSize;
									
			        				if(nStartPos >= nLenData) {
			        					dos.flush();
			        					// notify may only be called while holding the stream's
			        					// monitor, otherwise it throws
			        					// IllegalMonitorStateException.
			        					synchronized(dos) {
			        						dos.notify();
			        					}
			        				}
			        			}
								
			        			// progress is reported once the whole file has been written
			        			float progress = (float)nowp / (float)total_send_len * 100;
								
			        			Logger.e("oldnowp : " + oldnowp + ", nowp : " + progress);
			        			if(bOnlyback == false) {
			        				// A report is sent only while the whole percentage is 95 or
			        				// less and higher than the last one. Above 95% nothing is
			        				// reported until the final 100%.
			        				if((int)progress <= 95 && oldnowp < (int)progress) {
			        					callback.onProgress((int)total_send_len, buffer.length, (int)(total_send_len-nowp), (int)progress);
			        					oldnowp = (int)progress;
			        				}
			        			}else {
			        				if((int)progress <= 95 && oldnowp < (int)progress) {
			        					android.os.Message msg = new android.os.Message();
			        					msg.arg1 = (int)progress;
			        					oldnowp = msg.arg1;
			        					h.sendMessage(msg);
			        					Logger.e("send message " + progress);
			        					try {
			        						Thread.sleep(20);
			        					}catch(InterruptedException e) {
			        						Logger.e(Logger.getTraceLog(e));
			        						e.printStackTrace();
			        					}
			        				}
			        			}
			        		}
			        		catch (Exception e) {
			        			Logger.e(Logger.getTraceLog(e));
			        			// Failures while loading or writing a file are rethrown as
			        			// IOException, which the outer catch passes on.
			        			throw new IOException(e);
			        		}
			        	}
			        
			        	dos.write(delimeterCrLf);
			        }

			        i += 2;
			        
			        // After the last pair the closing boundary "--boundary--\r\n" ends the body.
			        if (i == nameValues.length){
			        	Logger.i("마지막 Delimeter 전송");
			        	dos.write(delimeter2);
			        	dos.write(delimeter);
			        	dos.write(delimeter2);
			        	dos.write(delimeterCrLf);
			        }
			        continue;
			    }
			    
			    Logger.i("flush()");
			    dos.flush();
    	} catch (Exception extra){
    		PLog.e("hpptUpload", Logger.getTraceLog(extra));
    		// An IOException propagates after logging, and other exceptions are logged only.
    		if (extra instanceof IOException) throw (IOException) extra;
    	}finally{
    		if (dos !=null){
    			dos.close();
    		}
    	}
    	
    	Logger.i("close()");
    	InputStream responseStream = connection.getInputStream();
    	
    	//set cookie
    	headerFields = connection.getHeaderFields();
		
		setCookie(connection);
		
		Logger.e("" +connection.getResponseCode());
		Logger.e("" +connection.getResponseMessage());
		
		
		// The 100% report comes only after the server has answered, not when the last byte was
		// written.
		if(bOnlyback) {
			android.os.Message msg = new android.os.Message();
			msg.arg1 = 100;
			h.sendMessage(msg);
		}else {
			callback.onProgress((int)total_send_len, 0, 0, 100);
		}
		
		// The response lines are joined without line breaks, and BODY is missing if the text is
		// not JSON.
		BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));  
	    StringBuilder sb = new StringBuilder();
	    
	    if (responseStream != null) {
	    	String line = "";
	    	while ((line = in.readLine()) != null) {  
	    		sb.append(line);
	    	}
	    	// 스트림을 닫는다.  
	        Logger.i("Response String [" + sb.toString().trim() + "]");
	        in.close();  
	    } 
	    JSONObject retObj = new JSONObject();
	    JSONObject headerObj = new JSONObject();
	    
	    try {
			headerObj.put("code", connection.getResponseCode());
			headerObj.put("message", connection.getResponseMessage());
			
			retObj.put("HEADER", headerObj);
			retObj.put("BODY", new JSONObject(sb.toString().trim()));
			
			
		}catch(JSONException e) {
			e.printStackTrace();
			Logger.e(Logger.getTraceLog(e));
	    }
	    
	    return retObj;
	}
    
    
    // Size of the multipart framing around the parameters; file contents are not included.
    private long getCheckSize() {
    	// Repeats the byte layout that the multipart senders write, pair by pair, counting
    	// everything except file contents. Example with one pair ("a","b") and boundary length B:
    	// 2 + B + 2 + 37 + 1 + 1 + 1, then 2 + 2 + 1 + 2, then the closing 2 + B + 2 + 2, giving
    	// 57 + 2B. Any change to the writers' layout must be made here too, or fixed-length
    	// uploads send the wrong length.
    	String mDelimeter = makeDelimeter();
		
		
		byte[] delimeterCrLf = CRLF.getBytes();
		byte[] delimeter = mDelimeter.getBytes();
		byte[] contentDispositionValue = "Content-Disposition: form-data; name=".getBytes();
		byte[] quote = "\"".getBytes();
		byte[] contentType = "Content-Type: application/octet-stream".getBytes();
		byte[] fileName = "; filename=".getBytes();
		byte[] delimeter2 = "--".getBytes();
    	
    	long checkSize = 0;
	    	try {
	    		
			   Object[] nameValues = new Object[this.list.size()];
			    this.list.toArray(nameValues);
		    
		    	int i = 0;
			    while (i < nameValues.length){
			    	checkSize += delimeter2.length;
			    	checkSize += delimeter.length;
			    	checkSize += delimeterCrLf.length;
			    	checkSize += contentDispositionValue.length;
			    	checkSize += quote.length;
			    	checkSize += ((String)nameValues[i]).getBytes("utf-8").length;
			    	checkSize += quote.length;
			    	
			    	if ((nameValues[(i + 1)] instanceof String)){
			    		checkSize += delimeterCrLf.length;
			    		checkSize += delimeterCrLf.length;
			    		checkSize += ((String)nameValues[(i + 1)]).getBytes("utf-8").length;
			            
			            checkSize += delimeterCrLf.length;
			    	} else {
			    		if ((nameValues[(i + 1)] instanceof File)){

			    			File file = (File)nameValues[(i + 1)];
			    			checkSize += fileName.length;
			    			checkSize += quote.length;
			    			checkSize += file.getAbsolutePath().getBytes("utf-8").length;
			    			checkSize += quote.length;
			    		}else {
			    	
			    			checkSize += fileName.length; // "; filename="
			    			checkSize += quote.length; // "\""
			    			checkSize += quote.length; // "\""
			    		}

			    		// For a file part this counts the CRLF after the headers, the content
			    		// type, the blank line and the CRLF written after the file bytes.
			    		checkSize += delimeterCrLf.length;
			    		checkSize += contentType.length;
			    		checkSize += delimeterCrLf.length; //"\r\n"
			    		checkSize += delimeterCrLf.length; //"\r\n"
			    	
			    		checkSize += delimeterCrLf.length;
			    	}
			    	i += 2;
			        
			    	if (i == nameValues.length){
			    		Logger.i("마지막 Delimeter 전송");
			    		checkSize += delimeter2.length;
			    		checkSize += delimeter.length;
			    		checkSize += delimeter2.length;
			    		checkSize += delimeterCrLf.length;
			    	}
			    	continue;
			    
			 }
    	
		}catch(Exception e) {
			// Any failure, such as a non-String name, gives -1, which callers treat as "do not use
			// fixed length".
			checkSize = -1;
		}
    	Logger.w(" pre size [" + checkSize + "]");
    	return checkSize;
    }
    

    /**
     * Reads every file into memory before connecting and then streams the same framing as
     * sendMultipartPost in chunks of up to 3,145,728 bytes. Progress is reported once at 0% and
     * then after each chunk. Exceptions are not caught here, and the connect timeout comes only
     * from connectingTime.
     */
    public JSONObject sendMultipartPost2(
    		Activity act,
    		long total_send_len, 
    		HttpBinaryTransManager.HttpBinaryTransCallBack callback, 
    		boolean bOnlyback, 
    		Handler h, int connectingTime) throws IOException {

    	HttpURLConnection con = null;
    	Object[] nameValues = new Object[this.list.size()];
    	this.list.toArray(nameValues);
    	
    	BufferedOutputStream dos = null;
    	
    	HashMap<File, byte[]> dataMap = null;
		
    	//multipart form data delimeter
    	String mDelimeter = makeDelimeter();
		byte[] delimeterCrLf = CRLF.getBytes();
		byte[] delimeter = mDelimeter.getBytes();
		byte[] contentDispositionValue = "Content-Disposition: form-data; name=".getBytes();
		byte[] quote = "\"".getBytes();
		byte[] contentType = "Content-Type: application/octet-stream".getBytes();
		byte[] fileName = "; filename=".getBytes();;
		byte[] delimeter2 = "--".getBytes();
		
		
		// Starting at 0 means the first report after 0% needs at least 1% of progress.
		int oldnowp = 0;
		long nowp = 0;
		
		Logger.i("" + (total_send_len / 1048576L));
		
		Logger.setStartTime();
		
		if(bOnlyback) {
			android.os.Message msg = new android.os.Message();
			msg.arg1 = 0;
			h.sendMessage(msg);
		}else {
			callback.onProgress((int)total_send_len, 0, 0, 0);
		}
		
		// Files are read before the connection is opened, and the Logger start and end calls
		// bracket that loading time.
		dataMap = preProcessFileData(nameValues, total_send_len, callback, bOnlyback, h);
	    
	    Logger.setEndTime();
	    
	    con = UrlConnectionFactory.getInstance(this.targetURL, headerInfo);
	    
	    con.setConnectTimeout(connectingTime);
	    con.setReadTimeout(connectingTime);

	    //Connection setting		    
	    con.setRequestMethod("POST");
	    con.setRequestProperty("Connection", "Keep-Alive");
	    String strContentTypeHeader = "multipart/form-data; boundary=" + mDelimeter;
	    con.setRequestProperty("Content-Type", strContentTypeHeader);
	    
	    con.setDoInput(true);
	    con.setDoOutput(true);
	    con.setUseCaches(false);
	    
	    getCookie(con);
	    
	    try{
	    	Logger.i("url: " + con.getURL().toString());
		    dos = new BufferedOutputStream(con.getOutputStream());
		    
		    for (int i = 0; i < nameValues.length;){
		    	
		    	dos.write(delimeter2);  				// "--"
			    dos.write(delimeter);					//mDelimiter
			    dos.write(delimeterCrLf);				//delimeterCrLf
			    dos.write(contentDispositionValue);    	//Content-Disposition: form-data; name=
			    dos.write(quote);					//이름전단부따옴표.
			    dos.write(((String)nameValues[i]).getBytes("utf-8"));
			    dos.write(quote);					//이름후단부따옴표.
			    
		    	
    		    if ((nameValues[(i + 1)] instanceof String)){
	    			    dos.write(delimeterCrLf); //"\r\n"
	    			    dos.write(delimeterCrLf); //"\r\n"
	    			    dos.write(((String)nameValues[(i + 1)]).getBytes("utf-8")); 
	    			    dos.write(delimeterCrLf); //"\r\n"
	    		}
	    		else{
	    			 if ((nameValues[(i + 1)] instanceof File)){
	    				    File file = (File)nameValues[(i + 1)];
			    			dos.write(fileName); 					//파일이름 prefix
			    			dos.write(quote); 					//파일전단부따옴표.
			    			dos.write(file.getAbsolutePath().getBytes("utf-8"));	//파일path
			    			dos.write(quote);					//파일후단부따옴표.
			    			
			    		}else{
			    			dos.write(fileName); // "; filename="
			    			dos.write(quote); // "\""
			    			dos.write(quote); // "\""
			    		}
				    
			    	dos.write(delimeterCrLf);
	    		    dos.write(contentType);							//파일content-type
	    		    dos.write(delimeterCrLf); 						//"\r\n"
	    		    dos.write(delimeterCrLf); 						//"\r\n"

	    		    
	    		    if ((nameValues[(i + 1)] instanceof File)){  //파일이라면
	    			    	// Only files that were loaded into dataMap get their bytes written,
	    			    	// and a missing entry leaves the part empty.
	    			    	if(dataMap.containsKey((File)nameValues[(i + 1)]) == true) {
	    			    		
	    			    		byte[] buffer = dataMap.get((File)nameValues[(i + 1)]);
	    			    		
		    		    		int nTempSize = 0;
			    		    	int nLenData = buffer.length;

			    				int nStartPos = 0, nOffset = 0;
			    		    	if(nLenData > DEFAULT_SEND_DATA_SIZE) {
			    		    		nOffset = DEFAULT_SEND_DATA_SIZE;	
			    		    	}else {
			    		    		nOffset = nLenData;
			    		    	}
			    		    	
			    		    	while(nStartPos < nLenData) {
			    		    		if (nOffset >= (nLenData - nStartPos)) {
			    		    			nTempSize = (nLenData - nStartPos);
			    		    		}else {
			    		    			nTempSize = nOffset;
			    		    		}
			    		    		
			    		    		dos.write(buffer, nStartPos, nTempSize);
			    		    		nStartPos += nTempSize;
			    		    		nowp += nTempSize;
			    		    		
			    		    		// Example: a single 7,000,000 byte file gives 44% after the
			    		    		// first chunk, 89% after the second and 100% after the last.
			    		    		float temp = (float)nowp / (float)total_send_len * 100;
			    			    	
			    		    		if(bOnlyback == false) {
				    			    	if((temp < 100 && oldnowp < (int)temp) || (int)temp >= 100) {
				    			    		oldnowp = (int)temp;
				    			    		callback.onProgress((int)total_send_len, nTempSize, (int)(total_send_len-nowp), (int)temp);
				    			    	}
			    		    		}else {
			    		    			if((temp < 100 && oldnowp < (int)temp) || (int)temp >= 100) {
			    		    				android.os.Message msg = new android.os.Message();
				    			    		msg.arg1 = (int)temp;
				    			    		oldnowp = msg.arg1;
				    			    		h.sendMessage(msg);
			    		    			}
			    		    		}
			    		    		
			    		    		if(nStartPos >= nLenData) {
			    		    			dos.flush();
			    		    		}
			    		    	}
			    		    }
			    		}
			        
			    	dos.write(delimeterCrLf);
			    }
    		    
    		    i += 2;
		    		
	    		// After the last pair the closing boundary ends the body.
	    		if (i == nameValues.length){
			        	Logger.i("마지막 Delimeter 전송");
			        	dos.write(delimeter2);
			        	dos.write(delimeter);
			        	dos.write(delimeter2);
			        	dos.write(delimeterCrLf);
	    		}
		    }
		    	
    		Logger.i("flush()");
		    dos.flush();
		    
     	}finally{
     		// The body stream is closed even when a write throws, and that exception then
     		// propagates.
     		if (dos != null) {
     			dos.close();
     		}
		}
	    
	    
	    Logger.i("close()");
	    
	    InputStream responseStream = con.getInputStream();
	    Logger.i("getInputStream()");
	    // Headers and cookies are recorded only when getInputStream succeeded, that is, for a
	    // non-error status.
	    headerFields = con.getHeaderFields();
	    setCookie(con);
	    Logger.e("" +con.getResponseCode());
		Logger.e("" +con.getResponseMessage());
	    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));  
	    StringBuilder sb = new StringBuilder();
	    
	    if (responseStream != null) {  
	    	String line = "";
	    	while ((line = in.readLine()) != null) {  
	    		sb.append(line);  
	    	}
	    	// 스트림을 닫는다.  
	        Logger.i("Response String [" + sb.toString().trim() + "]");
	        in.close();  
	    } 
	    
	    JSONObject retObj = new JSONObject();
	    JSONObject headerObj = new JSONObject();
	    
	    try {
			headerObj.put("code", con.getResponseCode());
			headerObj.put("message", con.getResponseMessage());
			
			retObj.put("HEADER", headerObj);
			retObj.put("BODY", new JSONObject(sb.toString().trim()));

		}catch(JSONException e) {
			e.printStackTrace();
	    }finally {
	    	// Clearing drops the in-memory file bytes whether or not BODY could be parsed.
	    	dataMap.clear();
	    	Logger.i("fileInfo clear");
	    }
	    
	    return retObj;
    }

    /**
     * A fixed boundary. The Content-Type header, the body writers and getCheckSize all call this
     * method, so the three always agree.
     */
    private static String makeDelimeter(){
    	return "---------------------------7d115d2a20060c";
    }

    private static class UrlConnectionFactory {
    	
    	/**
    	 * Opens the connection, applies the default 30 s timeouts and copies every headerInfo
    	 * entry onto it.
    	 */
    	public static HttpURLConnection getInstance(URL url, HashMap<String, String> headerInfo) throws IOException {
    		HttpURLConnection connection = null;
    		// Only the exact protocol "http" gets a plain connection. Any other protocol is cast
    		// to HttpsURLConnection, so a non-HTTP(S) URL fails with ClassCastException.
    		if (url.getProtocol().equals("http")) {
    			connection = (HttpURLConnection) url.openConnection();
    		}else {
    			// Replaces the process-wide default SSL socket factory on every HTTPS request, so
    			// it also applies to other HttpsURLConnection instances created later.
    			trustPassHosts();
    			connection = (HttpsURLConnection) url.openConnection();
    			// A custom hostname verifier is set only when an OpenSSL host name is configured
    			// and this URL's host matches it. The verifier then accepts any host name that
    			// isOpenSSLHostName accepts.
    			if(!TextUtils.isEmpty(CommonLibHandler.getInstance().getOpenSSLHostName())) {
    				if(CommonLibHandler.getInstance().isOpenSSLHostName(url.getHost())) {
    					((HttpsURLConnection)connection).setHostnameVerifier(new HostnameVerifier() {
    						@Override
    						public boolean verify(String hostname, SSLSession session) {
    							return CommonLibHandler.getInstance().isOpenSSLHostName(hostname);
    						}
    					});
    				}
    			}
    		}
    		// These are defaults. The multipart senders overwrite both timeouts afterwards.
    		connection.setConnectTimeout(HTTP_TIMEOUT);
    		connection.setReadTimeout(HTTP_TIMEOUT);
    		
    		// Headers are applied through setRequestProperty, so a property the caller sets later
    		// with the same name, such as Content-Type, replaces the entry.
    		if(headerInfo != null) {
	    		Iterator<String> it = headerInfo.keySet().iterator();
	    		while(it.hasNext()) {
	    			String key = it.next();
	    			connection.setRequestProperty(key, headerInfo.get(key));
	    		}
    		}
    		
    		return connection;
    	}
    	
    	/**
    	 * Initialising the factory with a null KeyStore loads the platform's default trusted
    	 * roots. The first X509TrustManager found is returned, or null if none is found or setup
    	 * fails.
    	 */
    	private static X509TrustManager getSystemTrustManager() {
    		try {
    			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    			factory.init((KeyStore) null);
    			for (TrustManager manager : factory.getTrustManagers()) {
    				if (manager instanceof X509TrustManager) {
    					return (X509TrustManager) manager;
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return null;
    	}
    	
    	private static void trustPassHosts() {
    		// Checks the validity period; self-certificated mode skips every check.
    		final TrustManager[] trustAllCerts = new TrustManager[] {
    		     new X509TrustManager() {
    			  @Override
    			  public void checkClientTrusted(final X509Certificate[] chain,
    					  final String authType) throws CertificateException {
    				  try {
    				  
    					  // When the global self-certificated flag is true, this returns at once
    					  // without checking anything.
    					  if(CommonLibHandler.getInstance().g_bIsSelfCertificated) {
    						  return;
    					  }
    				  
	    				  // checkValidity compares the current time with each certificate's
	    				  // validity period. An expired certificate maps to a generic message, and
	    				  // a not-yet-valid one keeps its original message.
	    				  for (X509Certificate cert : chain) { 
	    					  cert.checkValidity();
	    				  }
    				  }catch(CertificateExpiredException e) {
    					  throw new CertificateException("Certificate not valid or trusted.");
    				  }catch(CertificateNotYetValidException e) {
    					  throw new CertificateException(e.getMessage());
    				  }
    			  }
    			  
    			  @Override
    			  public void checkServerTrusted(final X509Certificate[] chain,
    					  final String authType) throws CertificateException {
    				  try {
    				  
    					  if(CommonLibHandler.getInstance().g_bIsSelfCertificated) {
    						  return;
    					  }
    				  
	    				  for (X509Certificate cert : chain) { 
	    					  cert.checkValidity();
	    				  }
    				  }catch(CertificateExpiredException e) {
    					  throw new CertificateException("Certificate not valid or trusted.");
    				  }catch(CertificateNotYetValidException e) {
    					  throw new CertificateException(e.getMessage());
    				  }
    				  // the chain must also lead to a root trusted by the system
    				  X509TrustManager systemTrustManager = getSystemTrustManager();
    				  if (systemTrustManager == null) {
    					  throw new CertificateException("Certificate not valid or trusted.");
    				  }
    				  systemTrustManager.checkServerTrusted(chain, authType);
    			  }
    			  
    			  @Override
    			  public X509Certificate[] getAcceptedIssuers() {
    				// Returns an empty array, so no list of accepted issuers is offered.
    				return new X509Certificate[0];
    			  }
    			 }
    		};
    		
    		// Install the trust manager

    		try {
    		    // A TLS context with no key managers, so no client certificate is sent, using the
    		    // custom trust manager and a fresh SecureRandom.
    		    final SSLContext sslContext = SSLContext.getInstance("TLS");
    		    sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
    		    HttpsURLConnection
    		    	.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    		} catch (Exception e){
    		    e.printStackTrace();
    		}

    	}
    }
}
