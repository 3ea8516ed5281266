package m.client.android.library.core.networks.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP 요청 파라메터(이름=값) 모음.
 * AsyncHttpClient는 헤더 파라메터로 받으면 HTTP 헤더로, 본문 파라메터로 받으면 URL 쿼리 또는 폼 데이터로 보낸다.
 * 이름의 입력 순서를 유지한다.
 */
public class RequestParams {
	private static final String DEFAULT_ENCODING = "UTF-8";

	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final String encoding;

	/**
	 * @param encoding : 파라메터 문자열을 해석할 때 쓰는 인코딩 (null이면 UTF-8)
	 */
	public RequestParams(String encoding) {
		// A blank or whitespace-only encoding falls back to UTF-8.
		this.encoding = (encoding == null || encoding.trim().length() == 0) ? DEFAULT_ENCODING : encoding.trim();
	}

	/**
	 * @param paramString : "name1=value1&name2=value2" 형식의 파라메터 문자열 (URL 인코딩된 값)
	 * @param encoding : 파라메터 문자열의 인코딩
	 */
	public RequestParams(String paramString, String encoding) {
		this(encoding);
		parseParamString(paramString);
	}

	/**
	 * 파라메터를 추가한다. 같은 이름이 있으면 값을 바꾼다. 이름이나 값이 null이면 무시한다.
	 */
	public synchronized void put(String key, String value) {
		if (key != null && value != null) {
			// Replacing the value of an existing name keeps that name at its first position in the
			// order.
			params.put(key, value);
		}
	}

	/**
	 * @return 이름에 해당하는 값, 없으면 null
	 */
	public synchronized String get(String key) {
		return params.get(key);
	}

	/**
	 * @return 파라메터 이름 목록 (입력 순서). 목록은 호출 시점의 복사본이다.
	 */
	public synchronized Enumeration<String> getKeys() {
		// A copy is returned so that a later put does not disturb a running enumeration.
		return Collections.enumeration(new ArrayList<String>(params.keySet()));
	}

	/**
	 * "name1=value1&name2=value2" 형식의 문자열을 해석하여 파라메터로 추가한다.
	 * 앞에 "?"가 있으면 무시하고, 값이 없는 이름은 빈 값으로 넣는다. 이름과 값은 URL 디코딩한다.
	 */
	public synchronized void parseParamString(String paramString) {
		if (paramString == null) return;

		String str = paramString.trim();
		if (str.startsWith("?")) str = str.substring(1);
		if (str.length() == 0) return;

		// For example, "?a=1&&b&c=x%20y&=z&d=p=q" gives a="1", b="", c="x y" and d="p=q". The
		// empty pair and the nameless "=z" are skipped, and only the first "=" splits a pair.
		String[] pairs = str.split("&");
		for (String pair : pairs) {
			if (pair.length() == 0) continue;

			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			name = decode(name);
			if (name.length() == 0) continue;
			params.put(name, decode(value));
		}
	}

	private String decode(String text) {
		try {
			return URLDecoder.decode(text, encoding);
		} catch (UnsupportedEncodingException e) {
			// An unsupported encoding leaves the text undecoded.
			return text;
		} catch (IllegalArgumentException e) {
			// A stray "%" that is not an escape sequence is kept as it is.
			return text;
		}
	}
}
