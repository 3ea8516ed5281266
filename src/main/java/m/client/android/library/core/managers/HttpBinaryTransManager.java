package m.client.android.library.core.managers;

/**
 * HTTP 바이너리(멀티파트) 전송 관리자.
 */
public class HttpBinaryTransManager {

	/**
	 * 바이너리 전송 진행 및 결과를 받는 콜백.
	 */
	public interface HttpBinaryTransCallBack {
		/**
		 * @param totalSent : 지금까지 보낸 전체 바이트 수
		 * @param chunkSize : 이번에 보낸 블록 크기
		 * @param sentSinceLast : 마지막 보고 이후 보낸 바이트 수
		 * @param percent : 진행률(0~100)
		 */
		void onProgress(int totalSent, int chunkSize, int sentSinceLast, int percent);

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
}
