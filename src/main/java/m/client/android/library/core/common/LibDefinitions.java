package m.client.android.library.core.common;

/**
 * 라이브러리 공통 정의.
 */
public class LibDefinitions {

	/**
	 * 네트워크 오류 등에 사용하는 기본 메시지.
	 * The fields are not final so that an application can replace them with localized texts.
	 */
	public static class messages {
		/** error 9996: no network is available */
		public static String ERROR_MSG_CANT_FIND_NETWORK	= "Cannot find an available network.";
		/** error 9997: the request could not be built or sent */
		public static String ERROR_MSG_INTERNAL_NETWORK		= "An internal network error occurred.";
		/** error 9994: the request URL is not an absolute http(s) URL */
		public static String ERROR_MSG_URL_ERROR			= "The request URL is not valid.";
	}
}
