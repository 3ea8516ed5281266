package m.client.android.library.core.networks.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import m.client.android.library.core.utils.PLog;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * AsyncHttpClient 요청의 응답을 받는 핸들러.
 * 응답 본문은 응답의 Content-Type charset으로, 없으면 생성자에 준 인코딩으로 읽는다.
 *
 * 호출 규칙 (요청마다):
 * - 2xx 응답: onSuccess(headers, body)
 * - 따라가지 않은 3xx 응답 (redirect 미사용 등): onFailure(HttpResponse)
 * - 4xx, 5xx 응답: onFailure(statusCode, HttpResponseException)
 * - 응답 상태는 받았으나 본문을 읽다 실패: onFailure(statusCode, exception, 읽은 부분까지의 본문)
 * - 연결, 전송 실패 (응답 없음): onFailure(errorCode, exception)
 * - 마지막으로 항상 onFinish()
 * 비동기 모드에서는 콜백이 요청을 처리한 작업 스레드에서 불린다. UI 작업은 runOnUiThread 등으로 넘겨야 한다.
 */
public abstract class AsyncHttpResponseHandler {
	private static final String CLASS_TAG = "ASYNC_HTTP_RESPONSE";
	private static final String DEFAULT_ENCODING = "UTF-8";

	private final String mEncoding;

	/**
	 * @param encoding : 응답에 charset이 없을 때 본문을 읽을 인코딩 (null이면 UTF-8)
	 */
	public AsyncHttpResponseHandler(String encoding) {
		// A blank or whitespace-only encoding falls back to UTF-8. A name that Charset cannot
		// resolve is not rejected here; getCharset falls back to UTF-8 when it reads the body.
		mEncoding = (encoding == null || encoding.trim().length() == 0) ? DEFAULT_ENCODING : encoding.trim();
	}

	/**
	 * 요청 처리가 끝났을 때 (성공, 실패와 관계없이) 마지막에 불린다.
	 */
	public abstract void onFinish();

	/**
	 * 2xx 응답을 받았을 때 불린다.
	 * @param headers : 응답 헤더
	 * @param response : 응답 본문
	 */
	public abstract void onSuccess(Header[] headers, String response);

	/**
	 * 요청이 실패했을 때 불린다.
	 * @param statusCode : HTTP 상태 코드, 응답이 없으면 오류 코드 (9994 URL 오류, 9997 네트워크 오류)
	 * @param error : 실패 원인
	 */
	public abstract void onFailure(int statusCode, Throwable error);

	/**
	 * 응답 본문이 있는 실패. 기본 구현은 본문을 버리고 onFailure(statusCode, error)를 부른다.
	 * @param statusCode : HTTP 상태 코드
	 * @param error : 실패 원인
	 * @param response : 받은 응답 본문
	 */
	public void onFailure(int statusCode, Throwable error, String response) {
		onFailure(statusCode, error);
	}

	/**
	 * 처리하지 않은 응답 (따라가지 않은 redirect 등). 기본 구현은 본문을 읽어
	 * onFailure(statusCode, HttpResponseException, body)를 부른다.
	 * @param response : 받은 응답 (본문을 아직 읽지 않은 상태)
	 */
	void onFailure(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		StringBuilder body = new StringBuilder();
		try {
			// A read error is only logged, so the redirect is still reported with whatever part of
			// the body was read.
			readBody(response.getEntity(), body);
		} catch (IOException e) {
			PLog.printTrace(e);
		}
		onFailure(status.getStatusCode(), new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), body.toString());
	}

	/**
	 * 받은 응답을 상태 코드에 따라 콜백으로 넘긴다. 응답 본문은 이 안에서 모두 소비된다.
	 */
	void sendResponseMessage(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();
		HttpEntity entity = response.getEntity();
		PLog.i(CLASS_TAG, "// Response status[" + status + "]");

		try {
			// 3xx is checked before the body is read, because onFailure(HttpResponse) reads the
			// body itself and would find the stream already at its end.
			if (statusCode >= 300 && statusCode < 400) {
				// Each callback is wrapped so that a RuntimeException thrown by subclass code is
				// only logged and never leaves sendResponseMessage.
				try {
					onFailure(response);
				} catch (RuntimeException e) {
					PLog.printTrace(e);
				}
				return;
			}

			StringBuilder body = new StringBuilder();
			try {
				readBody(entity, body);
			} catch (IOException e) {
				PLog.printTrace(e);
				try {
					// Only this path passes the body, and it may be partial. A 4xx or 5xx body is
					// read but then dropped.
					onFailure(statusCode, e, body.toString());
				} catch (RuntimeException re) {
					PLog.printTrace(re);
				}
				return;
			}

			try {
				if (statusCode >= 200 && statusCode < 300) {
					onSuccess(response.getAllHeaders(), body.toString());
				} else {
					onFailure(statusCode, new HttpResponseException(statusCode, status.getReasonPhrase()));
				}
			} catch (RuntimeException e) {
				PLog.printTrace(e);
			}
		} finally {
			try {
				// Releases the connection when the body was not read (3xx) or not read to its end.
				EntityUtils.consume(entity);
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
	}

	/**
	 * 응답을 받지 못한 실패를 넘긴다.
	 */
	void sendFailureMessage(int errorCode, Throwable error) {
		try {
			onFailure(errorCode, error);
		} catch (RuntimeException e) {
			PLog.printTrace(e);
		}
	}

	/**
	 * 요청 처리 종료를 알린다.
	 */
	void sendFinishMessage() {
		try {
			onFinish();
		} catch (RuntimeException e) {
			PLog.printTrace(e);
		}
	}

	/**
	 * 본문을 sink에 읽어 넣는다. 도중에 실패하면 그때까지 읽은 부분이 sink에 남는다.
	 */
	private void readBody(HttpEntity entity, StringBuilder sink) throws IOException {
		// No entity or no stream gives an empty body, so a 2xx without content reaches onSuccess
		// with "".
		if (entity == null) return;

		InputStream in = entity.getContent();
		if (in == null) return;

		Reader reader = new InputStreamReader(in, getCharset(entity));
		try {
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				sink.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * The charset is chosen in this order: the Content-Type charset, then the handler encoding,
	 * then UTF-8. For example, "text/html; charset=EUC-KR" is read as EUC-KR whatever encoding the
	 * handler was given.
	 */
	private Charset getCharset(HttpEntity entity) {
		try {
			ContentType contentType = ContentType.get(entity);
			if (contentType != null && contentType.getCharset() != null) {
				return contentType.getCharset();
			}
		} catch (Exception e) {
			// An unparsable or unknown charset in the Content-Type falls back to the handler's encoding.
			PLog.i(CLASS_TAG, "// Response charset is not usable: " + e);
		}
		try {
			// Charset.forName throws for an illegal or unsupported name, which ends in UTF-8.
			return Charset.forName(mEncoding);
		} catch (Exception e) {
			return Charset.forName(DEFAULT_ENCODING);
		}
	}
}
