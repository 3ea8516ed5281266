package m.client.android.library.core.model;

/**
 * 서버 요청 옵션.
 * 화면(웹페이지)에서 전달된 요청 옵션을 네트워크 매니저까지 전달하며, 응답 시 다시 화면으로 돌려준다.
 */
public class NetReqOptions {
	/** 전문 암호화 여부 */
	public boolean encrypt				= false;
	/** 통신 중 인디케이터(ProgressDialog) 표시 여부 */
	public boolean indicator			= false;
	/** 인디케이터 메시지 (빈 문자열이면 기본 레이아웃 사용) */
	public String indicatorMsg			= "";
	/** 더미 요청 여부 */
	public boolean dummy				= false;
	/** 요청한 화면(액티비티)의 Class ID */
	public int classId					= -1;
	/** 접속할 서버 이름 (설정의 네트워크 정보 이름) */
	public String targetServerName		= "";
	/** 기본 URL 대신 접속할 URL (빈 문자열이면 서버의 기본 URL 사용) */
	public String retargetUrl			= "";
	/** 소켓 전문 템플릿 이름 (HTTP 요청에서는 빈 문자열) */
	public String templateName			= "";
	/** 인디케이터를 취소할 수 있는지 여부 */
	public boolean cancelable			= true;
	/** 화면에서 지정한 태그 ID (응답 시 돌려줌) */
	public String tagId					= "";
	/** 요청 타임아웃(ms), -1이면 서버 설정의 기본값 사용 */
	public int timeOut					= -1;
	/** HTTP 메소드 (POST, GET, PUT, DELETE, PATCH) */
	public String method				= "POST";
	/** 사용자 정의 데이터 (JSON 문자열, 응답 시 돌려줌) */
	public String userData				= "{}";
	/** 화면에서 전달한 href */
	public String href					= "";
	/** 전문 코드 (리소스 업데이트 URI가 있는 서버에서 URL 뒤에 붙임) */
	public String trCode				= null;

	/**
	 * All fields keep the defaults above: POST, timeout -1, class ID -1, userData "{}" and a null
	 * trCode.
	 */
	public NetReqOptions() {
	}

	/**
	 * @param encrypt : 암호화 여부
	 * @param indicator : 인디케이터 표시 여부
	 * @param indicatorMsg : 인디케이터 메시지
	 * @param dummy : 더미 요청 여부
	 * @param classId : 요청 화면의 Class ID
	 * @param targetServerName : 서버 이름
	 * @param retargetUrl : 대체 URL
	 * @param templateName : 소켓 전문 템플릿 이름
	 * @param cancelable : 인디케이터 취소 가능 여부
	 * @param tagId : 태그 ID
	 * @param timeOut : 타임아웃(ms), -1이면 기본값
	 * @param method : HTTP 메소드
	 * @param userData : 사용자 정의 데이터
	 * @param href : href
	 */
	public NetReqOptions(boolean encrypt, boolean indicator, String indicatorMsg, boolean dummy, int classId,
			String targetServerName, String retargetUrl, String templateName, boolean cancelable, String tagId,
			int timeOut, String method, String userData, String href) {
		this.encrypt			= encrypt;
		this.indicator			= indicator;
		// indicatorMsg and retargetUrl are kept non-null, since an empty string means the default.
		// The other strings are stored as given, null included.
		this.indicatorMsg		= indicatorMsg == null ? "" : indicatorMsg;
		this.dummy				= dummy;
		this.classId			= classId;
		this.targetServerName	= targetServerName;
		this.retargetUrl		= retargetUrl == null ? "" : retargetUrl;
		this.templateName		= templateName;
		this.cancelable			= cancelable;
		this.tagId				= tagId;
		this.timeOut			= timeOut;
		this.method				= method;
		this.userData			= userData;
		this.href				= href;
	}
}
