/*
 * Sends POST requests over HTTP or HTTPS and returns the response body as a string, logging the
 * request and the reply on the way. Both post variants turn their input into a byte body (form
 * pairs or JSON text). Each picks a connection type from the URL scheme, applies the shared
 * timeout field, writes the body, then reads the reply through readContents, which follows
 * redirects via openConnectionCheckRedirects. For HTTPS, values read from storage can swap the
 * socket factory through sslExceptionHost and install a host-name verifier built from a
 * comma-separated host list. A separate helper re-decodes a string between Korean and Latin
 * charsets and logs the results.
 */
package m.client.push.library.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import m.client.push.library.common.Logger;
import m.client.push.library.common.PushLog;
import m.client.push.library.utils.PushUtils;

import mpush.eclipse.paho.client.mqttv3.internal.comms.MqttUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNetworkManager {
	private static final String TAG = PushNetworkManager.class.getSimpleName();

	/**
	 * Connect timeout in milliseconds for every connection opened by post and postJSON; the
	 * default is 10000. setTimeout changes it only for later requests made through this instance.
	 */
	private int timeout = 10 * 1000; // milliseconds

	public void setTimeout(int ms) {
		timeout = ms;
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint POST address.
	 * @param params request parameters.
	 * 
	 * @throws java.io.IOException propagated from POST.
	 */
	public String post(String endpoint, Map<String, String> params) throws IOException {
		// With no Context, the HTTPS branch skips the stored private SSL lookup and keeps the
		// default socket factory.
		return post(endpoint, params, null);
	}

	/**
	 * Sends params as a form body and returns the reply text. A malformed endpoint becomes
	 * IllegalArgumentException rather than IOException. A scheme other than http or https runs
	 * neither branch, so nothing is sent and an empty string comes back.
	 */
	public String post(String endpoint, Map<String, String> params, Context context) throws IOException {
		PushLog.v( "VERSION ", "[ 5.1.1.60 | 2021.07.16 | " + android.os.Build.MODEL + " | LEVEL = " + String.valueOf(android.os.Build.VERSION.SDK_INT) + " ]");
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("[PushNetworkManager] INVALID URL:: " + endpoint);
		}

		StringBuilder bodyBuilder = new StringBuilder();
		// Joins entries in the map's iteration order as key=value pairs separated by '&'. For
		// example, {a=1, b=2} gives a=1&b=2, and an empty map gives an empty body of length 0.
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		try {
			System.out.print("\n");
			PushLog.i("REQ", "\n---------------------------------------------REQUEST START-----------------------------------------------------");
			// Pretty-prints params as JSON for the log only; if that throws JSONException, the raw
			// body is logged instead, so logging never stops the request.
			Logger.i(true, new JSONObject(params).toString(2) + "' to " + url + " timeout " + timeout);
			PushLog.i("REQ", "\n---------------------------------------------REQUEST END ------------------------------------------------------");
		} catch (JSONException e) {
			Logger.i(body + "to " + url + " timeout " + timeout);
		}
        byte[] bytes = body.getBytes();
		String resultString = "";

		// The plain branch matches only an exact lowercase "http", while the secure branch below
		// compares "https" ignoring case.
		if(url.getProtocol().equals("http")) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setConnectTimeout(timeout);
				// Declares the exact body length before connecting, so the body is streamed
				// unbuffered and the bytes written below must total bytes.length.
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

				// On API levels above 13 the request asks the server to close the connection after
				// this reply rather than keep it open for reuse.
				if(android.os.Build.VERSION.SDK_INT > 13) {
					conn.setRequestProperty("Connection", "close");
				}
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
				// Reads the status before the body so that it can go into the error message if
				// reading the body fails.
				int status = conn.getResponseCode();
				try {
					// An error status makes the input stream throw IOException, which is rethrown
					// carrying the status. A reply that is not JSON only changes the log line,
					// because resultString already holds the text when parsing fails.
					resultString = readContents(conn);
					System.out.print("\n");
					PushLog.d("RES", "\n---------------------------------------------RESPONSE START------------------------------------------------------");
					Logger.d(true, endpoint);
					Logger.d(true, new JSONObject(resultString).toString(1));
					PushLog.d("RES", "\n---------------------------------------------RESPONSE END  ------------------------------------------------------");
				} catch (IOException e) {
					throw new IOException("[PushNetworkManager] Post failed with error code " + status);
				} catch(JSONException e) {
					PushLog.i(TAG, "[PushNetworkManager] Receive DATA: " + resultString);
				}
			} finally {
				// Runs on success and on failure, releasing the connection after the body has been
				// read or an exception has left the block.
				if (conn != null) {
					conn.disconnect();
				}
			}
		}else if (url.getProtocol().equalsIgnoreCase("https")){
			HttpsURLConnection conn = null;
			try {

				conn = (HttpsURLConnection) url.openConnection();

				// The private SSL flag is read only when a Context is given. It is also handed to
				// MqttUtil, and when it is true this connection gets the socket factory built by
				// sslExceptionHost.
				if (context != null) {
					//Shared Preference에 설정된 Private SSL 설정여부 값을 확인
					boolean isPrivateSSL = PushUtils.getBoolFromStorage("KEY_IS_PRIVATE_SSL", context, false);
					MqttUtil.setPrivateSSL(isPrivateSSL);
					if (isPrivateSSL) sslExceptionHost(conn, isPrivateSSL);
				}

				// When the stored host list is non-empty and contains the request host, a verifier
				// is installed. It accepts a name only if it equals one list entry, ignoring case
				// and surrounding spaces. For example, the list "a.com, b.com" splits into "a.com"
				// and " b.com", and after trimming it accepts "B.COM".
				String hostnames = PushUtils.getStringFromStorage("KEY_OPENSSL_HOSTNAME", context, "");
				if (!TextUtils.isEmpty(hostnames)) {
					if (hostnames.contains(url.getHost())) {
						conn.setHostnameVerifier(new HostnameVerifier() {
							@Override
							public boolean verify(String hostname, SSLSession session) {
								String[] formatHosts = hostnames.trim().split(",");
								for (int i = 0; i < formatHosts.length; i++) {
									try {
										Logger.i("check host : " + hostname + "vs " + formatHosts[i] + " = " + hostname.contains(formatHosts[i]));
										if (hostname.equalsIgnoreCase(formatHosts[i].trim())) {
											return true;
										}
									} catch (Exception e) {
									}
								}
								return false;
							}
						});//End HostnameVerifier
					}
				}

				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setConnectTimeout(timeout);
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

				if(android.os.Build.VERSION.SDK_INT > 13) {
					conn.setRequestProperty("Connection", "close");
				}
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
				int status = conn.getResponseCode();
				try {
					// Unlike the plain branch, any exception from JSON parsing is caught here and
					// the raw text logged; only an IOException from reading becomes the status
					// error.
					resultString = readContents(conn);
					try {
						JSONObject object = new JSONObject(resultString);
						PushLog.i(TAG, "[PushNetworkManager] Receive DATA: " + object.toString(1));
					}catch(Exception e){
						Logger.i("Receive DATA: "+ resultString);
					}
				} catch (IOException e) {
					throw new IOException("[PushNetworkManager] Post failed with error code " + status);
				}
			}finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

		}

		// Empty when the scheme matched neither branch.
		return resultString;
	}

	/**
	 * Same flow as post, but the body is the JSON object's compact text and the Content-Type can
	 * be chosen. A null or empty contentType falls back to the form type.
	 */
	public String postJSON(String endpoint, JSONObject jsonParams, Context context, String contentType) throws IOException {
		PushLog.v( "VERSION ", "[ 5.1.1.60 | 2021.07.16 | " + android.os.Build.MODEL + " | LEVEL = " + String.valueOf(android.os.Build.VERSION.SDK_INT) + " ]");
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("[PushNetworkManager] INVALID URL:: " + endpoint);
		}

		// The compact text is what gets sent; the indented copy below is only for the log.
		String body = jsonParams.toString();

		try {

			System.out.print("\n");
			PushLog.i("REQ", "\n---------------------------------------------REQUEST START-----------------------------------------------------");
			Logger.i(true, jsonParams.toString(2) + "' to " + url + " timeout " + timeout);
			PushLog.i("REQ", "\n---------------------------------------------REQUEST END ------------------------------------------------------");
		} catch (JSONException e) {
			Logger.i(body + "to " + url + " timeout " + timeout);
		}
		byte[] bytes = body.getBytes();
		String resultString = "";

		if(url.getProtocol().equals("http")) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setConnectTimeout(timeout);
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				// The header only labels the body; the bytes sent are the same JSON text whichever
				// type is chosen.
				if (TextUtils.isEmpty(contentType))
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				else
					conn.setRequestProperty("Content-Type", contentType);

				if(android.os.Build.VERSION.SDK_INT > 13) {
					conn.setRequestProperty("Connection", "close");
				}


				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
				int status = conn.getResponseCode();
				try {
					resultString = readContents(conn);
					System.out.print("\n");
					PushLog.d("RES", "\n---------------------------------------------RESPONSE START------------------------------------------------------");
					Logger.d(true, endpoint);
					Logger.d(true, new JSONObject(resultString).toString(1));
					PushLog.d("RES", "\n---------------------------------------------RESPONSE END  ------------------------------------------------------");
				} catch (IOException e) {
					throw new IOException("[PushNetworkManager] Post failed with error code " + status);
				} catch(JSONException e) {
					PushLog.i(TAG, "[PushNetworkManager] Receive DATA: " + resultString);
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}else if (url.getProtocol().equalsIgnoreCase("https")){
			HttpsURLConnection conn = null;
			try {

				conn = (HttpsURLConnection) url.openConnection();

				// As in post, a null Context leaves the connection with its default socket
				// factory.
				if (context != null) {
					//Shared Preference에 설정된 Private SSL 설정여부 값을 확인
					boolean isPrivateSSL = PushUtils.getBoolFromStorage("KEY_IS_PRIVATE_SSL", context, false);
					MqttUtil.setPrivateSSL(isPrivateSSL);
					if (isPrivateSSL) sslExceptionHost(conn, isPrivateSSL);
				}

				String hostnames = PushUtils.getStringFromStorage("KEY_OPENSSL_HOSTNAME", context, "");
				if (!TextUtils.isEmpty(hostnames)) {
					if (hostnames.contains(url.getHost())) {
						conn.setHostnameVerifier(new HostnameVerifier() {
							@Override
							public boolean verify(String hostname, SSLSession session) {
								String[] formatHosts = hostnames.trim().split(",");
								for (int i = 0; i < formatHosts.length; i++) {
									try {
										Logger.i("check host : " + hostname + "vs " + formatHosts[i] + " = " + hostname.contains(formatHosts[i]));
										if (hostname.equalsIgnoreCase(formatHosts[i].trim())) {
											return true;
										}
									} catch (Exception e) {
									}
								}
								return false;
							}
						});//End HostnameVerifier
					}
				}

				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setConnectTimeout(timeout);
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				// Set after the SSL and verifier setup but before getOutputStream, because request
				// properties can no longer change once the connection is open.
				if (TextUtils.isEmpty(contentType))
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				else
					conn.setRequestProperty("Content-Type", contentType);

				if(android.os.Build.VERSION.SDK_INT > 13) {
					conn.setRequestProperty("Connection", "close");
				}
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
				int status = conn.getResponseCode();
				try {
					resultString = readContents(conn);
					try {
						JSONObject object = new JSONObject(resultString);
						PushLog.i(TAG, "[PushNetworkManager] Receive DATA: " + object.toString(1));
					}catch(Exception e){
						Logger.i("Receive DATA: "+ resultString);
					}
				} catch (IOException e) {
					throw new IOException("[PushNetworkManager] Post failed with error code " + status);
				}
			}finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

		}

		return resultString;
	}


	/**
	 * Opens the connection's input stream, following up to 5 HTTP redirects
	 * (3xx except 304 and 306) to http or https targets.
	 */
	private InputStream openConnectionCheckRedirects(URLConnection c) throws IOException {
		boolean redir;
		int redirects = 0;
		InputStream in = null;
		do {
			if (c instanceof HttpURLConnection) {
				((HttpURLConnection) c).setInstanceFollowRedirects(false);
			}
			// we need to get the inputstream to trigger the http response
			// otherwise we can't follow the redirect
			in = c.getInputStream();
			redir = false;
			if (c instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) c;
				int stat = http.getResponseCode();
				if (stat >= 300 && stat <= 307 && stat != 306 && stat != HttpURLConnection.HTTP_NOT_MODIFIED) {
					URL base = http.getURL();
					String loc = http.getHeaderField("Location");
					URL target = null;
					if (loc != null) {
						target = new URL(base, loc);
					}
					http.disconnect();
					// A missing Location, a target that is not http or https, or a sixth redirect
					// throws SecurityException. It is unchecked, so it passes through readContents
					// and both post methods uncaught. Because redirects starts at 0 and is checked
					// before it is incremented, at most 5 redirects are followed.
					if (target == null
							|| (!target.getProtocol().equals("http") && !target.getProtocol().equals("https"))
							|| redirects >= 5) {
						throw new SecurityException("illegal URL redirect");
					}
					redir = true;
					// The new connection is opened with default settings: a plain GET with none of
					// the original's body, timeout or SSL setup.
					c = target.openConnection();
					redirects++;
				}
			}
		} while (redir);
		// Returns the stream of the last response that was not a redirect; readContents closes it
		// through its reader.
		return in;
	}

	/**
	 * Builds a TLS socket factory whose trust manager decides its checks from isPrivateSSL, and
	 * installs it on conn. Both callers invoke this only when the flag is true.
	 */
	private void sslExceptionHost(HttpsURLConnection conn, final boolean isPrivateSSL) {
		X509Certificate[] cert = new X509Certificate[0];

		TrustManager[] trustAllCerts = {new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return cert;
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				try {
					if (isPrivateSSL) return;
					for (X509Certificate c : certs) {
						c.checkValidity();
					}
				} catch (CertificateExpiredException e) {
					throw new CertificateException("Certificate not valid or trusted.");
				} catch (CertificateNotYetValidException e) {
					throw new CertificateException(e.getMessage());
				}
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				try {
					if (isPrivateSSL) return;
					for (X509Certificate c : certs) {
						c.checkValidity();
					}
				} catch (CertificateExpiredException e) {
					throw new CertificateException("Certificate not valid or trusted.");
				} catch (CertificateNotYetValidException e) {
					throw new CertificateException(e.getMessage());
				}
			}
		}};


		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// If the TLS context cannot be built or initialised, the stack trace is printed and
			// conn keeps its default socket factory.
			sc.init(null, trustAllCerts, new SecureRandom());
			conn.setSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the body of an HTTP response.
	 *
	 * @param conn URLConnection to use.
	 * @return response body.
	 * @throws IOException if an HTTP error occurred.
	 */
	private String readContents(HttpURLConnection conn) throws IOException {
		// Decodes the reply as UTF-8 and joins lines without separators, so a multi-line reply
		// comes back as one line. For example, "a\nb" is returned as "ab".
		StringBuffer answer = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(openConnectionCheckRedirects(conn), "UTF-8"));
		String contentLine = null;
		while ((contentLine = reader.readLine()) != null) {
			answer.append(contentLine);
		}
		reader.close();
		return answer.toString();
	}

	/**
	 * Returns value with its ISO-8859-1 bytes reinterpreted as ksc5601, and logs the same string
	 * converted between several charset pairs for comparison. A null value throws
	 * NullPointerException. If the first conversion throws UnsupportedEncodingException, the
	 * original value is returned; a failure in a later log line still returns the converted value.
	 */
	public String exWNKoreanEncoder(String value) {
		String result = value;
		try {
			result = new String(value.getBytes("iso-8859-1"), "ksc5601");

			// These logged conversions do not affect the returned result.
			Logger.i("utf-8 -> euc-kr        : " + new String(value.getBytes("utf-8"), "euc-kr"));
			Logger.i("utf-8 -> ksc5601       : " + new String(value.getBytes("utf-8"), "ksc5601"));
			Logger.i("utf-8 -> x-windows-949 : " + new String(value.getBytes("utf-8"), "x-windows-949"));
			Logger.i("utf-8 -> iso-8859-1    : " + new String(value.getBytes("utf-8"), "iso-8859-1"));

			Logger.i("iso-8859-1 -> euc-kr        : " + new String(value.getBytes("iso-8859-1"), "euc-kr"));
			Logger.i("iso-8859-1 -> ksc5601       : " + new String(value.getBytes("iso-8859-1"), "ksc5601"));
			Logger.i("iso-8859-1 -> x-windows-949 : " + new String(value.getBytes("iso-8859-1"), "x-windows-949"));
			Logger.i("iso-8859-1 -> utf-8         : " + new String(value.getBytes("iso-8859-1"), "utf-8"));

			Logger.i("euc-kr -> utf-8         : " +new String(value.getBytes("euc-kr"), "utf-8"));
			Logger.i("euc-kr -> ksc5601       : " + new String(value.getBytes("euc-kr"), "ksc5601"));
			Logger.i("euc-kr -> x-windows-949 : " + new String(value.getBytes("euc-kr"), "x-windows-949"));
			Logger.i("euc-kr -> iso-8859-1    : " + new String(value.getBytes("euc-kr"), "iso-8859-1"));

			Logger.i("ksc5601 -> euc-kr        : " + new String(value.getBytes("ksc5601"), "euc-kr"));
			Logger.i("ksc5601 -> utf-8         : " + new String(value.getBytes("ksc5601"), "utf-8"));
			Logger.i("ksc5601 -> x-windows-949 : " + new String(value.getBytes("ksc5601"), "x-windows-949"));
			Logger.i("ksc5601 -> iso-8859-1    : " + new String(value.getBytes("ksc5601"), "iso-8859-1"));

			Logger.i("x-windows-949 -> euc-kr     : " + new String(value.getBytes("x-windows-949"), "euc-kr"));
			Logger.i("x-windows-949 -> utf-8      : " + new String(value.getBytes("x-windows-949"), "utf-8"));
			Logger.i("x-windows-949 -> ksc5601    : " + new String(value.getBytes("x-windows-949"), "ksc5601"));
			Logger.i("x-windows-949 -> iso-8859-1 : " + new String(value.getBytes("x-windows-949"), "iso-8859-1"));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

}
