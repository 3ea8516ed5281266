package m.client.android.library.core.managers;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

/**
 * HTTP 바이너리(멀티파트) 전송 관리자.
 * Sends the parameters and files as one multipart POST through HttpRequestor.
 * <ul>
 * <li>headers: JSON object of request headers; parameters: JSON object of form fields;
 * files: JSON object {field name: path} (paths resolved with IOUtils.getRealPath)</li>
 * <li>isAsync: sent from a thread of its own, otherwise from the calling thread</li>
 * <li>showIndicator: the progress goes to a native progress dialog instead of onProgress</li>
 * <li>timeout: connect and read timeout (ms), empty for HttpRequestor's 30 s.
 * The parts are written in UTF-8 by HttpRequestor, whatever the encoding.</li>
 * </ul>
 * A 200 answer gives onSuccess(response headers as JSON, the JSON body);
 * anything else onFail(the status code or the error's class name).
 */
public class HttpBinaryTransManager {

	/**
	 * 바이너리 전송 진행 및 결과를 받는 콜백.
	 */
	public interface HttpBinaryTransCallBack {
		/**
		 * @param totalSize : 보낼 파일 전체 바이트 수
		 * @param chunkSize : 이번에 보낸 블록 크기
		 * @param remaining : 남은 바이트 수
		 * @param percent : 진행률(0~100)
		 */
		void onProgress(int totalSize, int chunkSize, int remaining, int percent);

		/**
		 * @param header : 응답 헤더
		 * @param resultString : 응답 본문
		 */
		void onSuccess(String header, String resultString);

		/**
		 * @param type : 실패 유형
		 */
		void onFail(String type);
	}

	public HttpBinaryTransManager(String url, String headers, String parameters, String files, boolean isAsync,
			final boolean showIndicator, final HttpBinaryTransCallBack callBack, final AbstractActivity caller, String encoding, String timeout) {
		final HttpRequestor requestor;
		long total = 0;
		final int connectingTime;
		try {
			HashMap<String, String> headerInfo = new HashMap<String, String>();
			// Null or empty strings count as empty objects. Bad JSON, a bad URL or a non-numeric
			// timeout ends in onFail with the exception's class name before anything is sent.
			JSONObject json = new JSONObject(TextUtils.isEmpty(headers) ? "{}" : headers);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				headerInfo.put(key, json.getString(key));
			}
			requestor = new HttpRequestor(new URL(url), headerInfo);
			requestor.setContext(caller);
			json = new JSONObject(TextUtils.isEmpty(parameters) ? "{}" : parameters);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				requestor.addParameter(key, json.getString(key));
			}
			json = new JSONObject(TextUtils.isEmpty(files) ? "{}" : files);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				File file = new File(IOUtils.getRealPath(caller, json.getString(key)));
				requestor.addFile(key, file);
				// The file sizes are summed for the progress of sendMultipartPost. A file that
				// does not exist has length 0.
				total += file.length();
			}
			// For example, "5000" gives 5 s.
			connectingTime = TextUtils.isEmpty(timeout) ? 30 * 1000 : Integer.parseInt(timeout);
		} catch (Exception e) {
			PLog.printTrace(e);
			callBack.onFail(e.getClass().getSimpleName());
			return;
		}

		// The handler runs on the main looper, so the dialog is made and changed on the UI thread
		// whatever thread sends. arg1 is the percent.
		final Handler indicator = !showIndicator ? null : new Handler(Looper.getMainLooper()) {
			ProgressDialog dialog;

			@Override
			public void handleMessage(Message msg) {
				// A dialog is made only below 100, so a final 100 with no dialog open shows
				// nothing.
				if (dialog == null && msg.arg1 < 100) {
					dialog = new ProgressDialog(caller);
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setCancelable(false);
					dialog.show();
				}
				if (dialog != null) {
					dialog.setProgress(msg.arg1);
					if (msg.arg1 >= 100) {
						dialog.dismiss();
						dialog = null;
					}
				}
			}
		};
		final long totalSize = total;
		Runnable job = new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject result = requestor.sendMultipartPost(caller, totalSize, callBack, showIndicator, indicator, connectingTime);
					int code = result.getJSONObject("HEADER").getInt("code");
					if (code != 200) {
						callBack.onFail(String.valueOf(code));
						return;
					}
					JSONObject header = new JSONObject();
					for (Map.Entry<String, List<String>> field : requestor.getHeaderFields().entrySet()) {
						// JSONObject.put rejects a null name, so such an entry is skipped.
						if (field.getKey() != null) {
							// Repeated header values become one value, e.g. two values "a" and "b"
							// give "a, b".
							header.put(field.getKey(), TextUtils.join(", ", field.getValue()));
						}
					}
					callBack.onSuccess(header.toString(), result.optString("BODY"));
				} catch (Exception e) {
					PLog.printTrace(e);
					callBack.onFail(e.getClass().getSimpleName());
				} finally {
					if (indicator != null) {
						// This runs after success and failure alike, so an open dialog is always
						// dismissed.
						indicator.obtainMessage(0, 100, 0).sendToTarget();
					}
				}
			}
		};
		// Without isAsync the request and all callbacks run on the calling thread.
		if (isAsync) {
			new Thread(job).start();
		} else {
			job.run();
		}
	}
}
