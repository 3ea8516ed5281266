/*
 * Holds string key-value pairs in insertion order and converts them to and from URL-encoded query
 * strings. putParams decodes each key and value, and getParamString encodes them again, so a value
 * holding '&' or '=' survives a round trip as one value.
 */
package m.client.android.library.core.common;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameter set of a page or an activity, read from and written to a query string
 * ("key1=value1&key2=value2"). Values are URL-encoded in the string form, so a value may itself
 * hold a query string (PARAMETERS).
 */
public class Parameters implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * LinkedHashMap keeps insertion order, which getParamString and toJSON follow; a repeated key
	 * keeps its first position.
	 */
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public Parameters() {
	}

	public Parameters(String paramString) {
		putParams(paramString);
	}

	/**
	 * Null when the key is absent.
	 */
	public Object getParam(String key) {
		return params.get(key);
	}

	public void putParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Merges a query string into the set; a later key replaces an earlier one.
	 */
	public void putParams(String paramString) {
		if (paramString == null || paramString.length() == 0)
			return;
		// A leading "?" is dropped, so a full query part can be passed in.
		if (paramString.startsWith("?"))
			paramString = paramString.substring(1);
		// Example: "?a=1&&b=x%3D2&c" gives a="1", b="x=2" and c="", and the empty pair between the
		// two '&' is skipped.
		for (String pair : paramString.split("&")) {
			if (pair.length() == 0)
				continue;
			// Splits at the first '=' only, so "k=a=b" gives key "k" and value "a=b".
			int pos = pair.indexOf('=');
			String key = pos < 0 ? pair : pair.substring(0, pos);
			String value = pos < 0 ? "" : pair.substring(pos + 1);
			params.put(decode(key), decode(value));
		}
	}

	public void remove(String key) {
		params.remove(key);
	}

	public void removeAll() {
		params.clear();
	}

	public String getParamString() {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (buf.length() > 0)
				buf.append('&');
			// Example: PARAMETERS "x=1&y=2" is written as PARAMETERS=x%3D1%26y%3D2; spaces become
			// "+", which decode turns back, and a null value is written as empty.
			buf.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		return buf.toString();
	}

	/**
	 * Lists each entry as a raw "key = value" line, without encoding.
	 */
	public String listAllParameters() {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			buf.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
		}
		return buf.toString();
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				json.put(entry.getKey(), entry.getValue());
			}
		} catch (JSONException e) {
		}
		return json;
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			// A malformed escape such as "%zz" makes the decoder throw, and the text is then kept
			// as given.
			return value;
		}
	}
}
