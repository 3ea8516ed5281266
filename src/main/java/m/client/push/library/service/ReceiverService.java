/*
 * Runs push-registration and messaging requests against a receiver server on background threads,
 * then reports each outcome to a subclass through abstract callbacks. pushServiceTask picks a
 * private request method by task number. Each request method builds a form map, gets an auth key
 * through getAuthKey or getAuthKey2 (cached in storage as GCM_AUTHKEY or UPNS_AUTHKEY), posts the
 * form with PushNetworkManager, and returns a result map whose RESULT_CODE checkHeader normalizes.
 * Registration and config requests also write PSID, CUID and the UPNS server URL to storage, and
 * can start, reconnect or stop the UPNS connection through PushManager and UPNSJobService. A 400
 * or 40100 result clears the stored key and reruns the task once; a static counter shared by every
 * instance guards that rerun.
 */
package m.client.push.library.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import m.client.push.library.PushManager;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.network.PushNetworkManager;
import m.client.push.library.utils.DateUtils;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses get results only through taskCompleted. None of the other abstract methods is called
 * by code in this class.
 */
public abstract class ReceiverService {

	private static final String TAG = "ReceiverService";
	/**
	 * One pool shared by every instance and every task. The static block assigns it once, when the
	 * class loads.
	 */
	static Executor THREAD_POOL_EXECUTOR;

	static {
		// Five core threads, at most 50, and 60 seconds of idle time. The queue is unbounded, so a
		// task that arrives while five are running waits in the queue instead of starting a sixth
		// thread.
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5, 50,
				60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// Core threads also end after 60 idle seconds, so the pool holds no threads while no task
		// is pending.
		threadPoolExecutor.allowCoreThreadTimeOut(true);
		THREAD_POOL_EXECUTOR = threadPoolExecutor;
	}

	/**
	 * The task started most recently by this instance. Each pushServiceTask call overwrites it,
	 * and the completion thread sets it back to null after taskCompleted returns.
	 */
	private AsyncTask<Void, Void, Void> mPushServiceTask;

	/**
	 * Static, so every instance shares it. It is set only for REGISTER_SERVICE_AND_USER before the
	 * task runs, and cleared when that task completes or when its auth-key rerun is handed off.
	 */
	public static AsyncTask<Void, Void, Void> mPushRegTask;
	/**
	 * Counts auth-key reruns across all instances and task types. While it is 0, a rejected key
	 * triggers one rerun and the counter becomes 1. The next task that finishes sees 1 and resets
	 * it to 0, so the following rejection can rerun again.
	 */
	static int retrycount = 0;
	/**
	 * Attempt limit for regPushService only. regServiceAndUser takes its own limit from
	 * PushConstants.MAX_ATTEMPTS.
	 */
	private final int DEFAULT_MAX_ATTEMPTS = 2;
	/**
	 * Base wait between failed registration attempts. A random 0 to 999 is added, so the first
	 * wait is 2000 to 2999, and it doubles after each further failure.
	 */
	private final int BACKOFF_MILLI_SECONDS = 2000;
	/**
	 * 120000, the upper bound for the doubled wait. Only regServiceAndUser applies it.
	 */
	private final int MAX_BACKOFF_MILLI_SECONDS = 2 * 60 * 1000;
	/**
	 * Supplies the jitter added to the first backoff.
	 */
	private final Random random = new Random();

	// 서버에서 받은 인증키.
	private String mAuthKey = "";

	/**
	 * The type of obj depends on taskNo: PushServiceInfo for service and user tasks,
	 * ReadMessageInfo for the two acks, SendMessageInfo for SEND_MESSAGE, a String group sequence
	 * for the group tasks, and a JSONObject for INITBADGENO and REQ_APPALIVE. GET_SERVER_CONFIG
	 * and GET_RECONNECT_INFO ignore obj. The request runs on THREAD_POOL_EXECUTOR, and its result
	 * reaches taskCompleted on a separate thread.
	 */
	protected void pushServiceTask(final Context context, final Object obj,
			final int taskNo) {

		try {
			// A new AsyncTask is created for every call. An earlier task still running keeps
			// going, and its completion later sets this field to null.
			mPushServiceTask = new AsyncTask<Void, Void, Void>() {
				Map<String, String> resultMap = null;
				// Starts at "200", so when no request method returns a map (unknown taskNo, or an
				// exception before the assignment), the code is not treated as an auth rejection
				// and the subclass receives an empty map.
				String resultCode = "200";
				String resultMsg = "";
				// True when this task has scheduled a rerun. onPostExecute then skips the
				// callback, so only the rerun reports.
				boolean retried = false;

				@SuppressWarnings("deprecation")
				@Override
				protected Void doInBackground(Void... params) {
					try {
						switch (taskNo) {
						case IS_REGISTERED_SERVICE:
							// On success (checkHeader has already turned "0000" into "200"),
							// ISREGISTER decides the next step. "N" re-registers with an empty
							// CUID and replaces resultMap with the registration result. "C" forces
							// code 500. "Y" keeps the check result.
							resultMap = checkOnPushService(context, obj);
							if (resultMap.get("RESULT_CODE").equals("200")
									|| resultMap.get("RESULT_CODE").equals(
											"0000")) {
								if (resultMap.get("ISREGISTER").equals("N")) {
									Logger
											.e("is register : N ==> re register push service");
									((PushServiceInfo) obj).setCuid("");
									resultMap = regPushService(context, obj);
								} else if (resultMap.get("ISREGISTER").equals(
										"C")) {
									Logger
											.w("사용자 재등록 필요 ");
									// The subclass sees 500 for a "C" answer. 500 is outside the
									// 400/40100 rerun range, so no auth rerun follows.
									resultMap.put("RESULT_CODE", "500");
								}
							}
							break;
						case REGISTER_PUSHSERVICE:
							Logger.i("REGISTER_PUSHSERVICE");
							resultMap = regPushService(context, obj);
							break;
						case UPDATE_PUSHSERVICE:
							((PushServiceInfo) obj)
									.setPsid(((PushServiceInfo) obj).getPsid());
							// Uses the same registration request as REGISTER_PUSHSERVICE.
							resultMap = regPushService(context, obj);
							break;
						case UNREG_PUSHSERVICE:
							resultMap = unregPushService(context, obj);
							break;
						case REGISTER_USER:
							resultMap = regPushUser(context, obj);
							break;
						case UNREGISTER_USER:
							resultMap = unregPushUser(context, obj);
							break;
						case SENT_MSG_ACK:
							resultMap = sentMsgAck(context, obj);
							break;
						case READ_MSG_ACK:
							resultMap = readMsgAck(context, obj);
							break;
						case SEND_MESSAGE:
							resultMap = sendMsg(context, obj);
							break;
						case GET_SERVER_CONFIG:
							// Returns null when the device is not registered for the stored
							// API_TYPE, which leaves resultMap null.
							resultMap = getConfigFromServer(context);
							break;
						case REG_GROUP:
							resultMap = regGroup(context, obj);
							break;
						case UNREG_GROUP:
							resultMap = unregGroup(context, obj);
							break;
						case REGISTERED_PUSHSERVICE:
						{
							// No request is sent for this task number; it only reports success.
							if (resultMap == null) {
								resultMap = new HashMap<String, String>();
							}
							resultMap.put("RESULT_CODE", "200");
							resultMap.put("RESULT_MSG", "SUCCESS");
							break;
						}
						case REGISTER_SERVICE_AND_USER:
							resultMap = regServiceAndUser(context, obj);
							break;
						case INITBADGENO:
							resultMap = initBadgeNo(context, obj);
							break;

						case REQ_APPALIVE:
							resultMap = reqAppAlive(context, obj);
							break;

						case GET_RECONNECT_INFO:
							// Re-requests the UPNS host and port, using stored values only.
							resultMap = reAllocateUpns(context);
							break;
						default:
							// An unknown task number sends nothing and leaves resultMap null.
							Logger.e(":::::::::::::" + taskNo);
							break;
						}
					} catch (Exception e) {
						// Exceptions that escape a request method, such as a ClassCastException
						// when obj has the wrong type for taskNo, leave resultMap as it was before
						// the throw.
						Logger
								.e("error : network fail");
						// The stack trace goes to the remote error log only when
						// PushUtils.mIsSendLog is set.
						if (PushUtils.mIsSendLog) {
							LogNetworkManager.getInstance(context)
									.sendErrorLog(Logger.getTraceLog(e));
						}
					}

					// When the map has no RESULT_CODE, resultCode becomes null, and the null check
					// below then skips the rerun.
					if (resultMap != null) {
						resultCode = resultMap.get("RESULT_CODE");
						resultMsg = resultMap.get("RESULT_MSG");
					}
					/* 인증키가 잘못된 경우 인증을 재시작함. 인증을 받은뒤 REgister service 를 받아오기 위함. */
					if (retrycount < 1) {
						// 400 comes from this class when getting an auth key fails, and 40100
						// comes from a server header. Both clear the cached key and rerun the same
						// task once. Trace: the first rejection finds retrycount 0, clears the
						// key, starts the rerun and sets retrycount to 1. The rerun's result finds
						// 1, resets it to 0, and is reported whatever its code.
						if (resultCode != null
								&& (resultCode.equals("400") || resultCode
										.equals("40100"))) {
							try {
								// pnsid chooses which cached key to clear: "GCM" clears
								// GCM_AUTHKEY and any other value clears UPNS_AUTHKEY. A null
								// pnsid clears both.
								String pnsid = ((PushServiceInfo) obj)
										.getPnsid();
								if (pnsid != null) {
									if (pnsid.equals("GCM")) {
										PushUtils.setVariable(context,
												"GCM_AUTHKEY", "");
									} else {
										PushUtils.setVariable(context,
												"UPNS_AUTHKEY", "");
									}
								} else {
									PushUtils.setVariable(context,
											"GCM_AUTHKEY", "");
									PushUtils.setVariable(context,
											"UPNS_AUTHKEY", "");

								}
								// The rerun reuses the same obj and taskNo. The stored key is now
								// empty, so its getAuthKey call fetches a fresh key from the
								// server.
								pushServiceTask(context, obj, taskNo);
								retried = true;
								retrycount++;
							} catch (Exception e) {
								// Reached when obj is not a PushServiceInfo, because the cast
								// fails. Both keys are then cleared before the rerun.
								PushUtils.setVariable(context, "GCM_AUTHKEY",
										"");
								PushUtils.setVariable(context, "UPNS_AUTHKEY",
										"");
								pushServiceTask(context, obj, taskNo);
								retried = true;
								retrycount++;
							}
						}
					} else {
						// Any task that completes while the counter is at 1 resets it, including a
						// task unrelated to the one that was rerun.
						retrycount = 0;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// A rejected auth key that started a retry is not reported to the subclass,
					// because the retried task will report instead. The task references are
					// cleared here so a new registration can start.
					if (retried && (resultCode.equals("400") || resultCode.equals("40100"))) {
						mPushServiceTask = null;
						if (taskNo == REGISTER_SERVICE_AND_USER) {
							mPushRegTask = null;
						}
						return;
					}
					// An exception, an unknown task number, or getConfigFromServer returning null
					// can all leave the map null. The subclass then gets an empty map instead of
					// null.
					if (resultMap == null) {
						resultMap = new HashMap<String, String>();
					}
					// The callback gets its own copy, so it does not share the map object held by
					// this task.
					final Map<String, String> map = new HashMap<String, String>();
					map.putAll(resultMap);
					// onPostExecute runs on the main thread, so taskCompleted is moved to a new
					// plain thread. Subclass code there may block, but it must not touch views
					// directly.
					Thread thread = new Thread() {
						@Override
						public void run() {
							taskCompleted(map);
							// The references are cleared only after taskCompleted returns, so
							// during the callback they still point at this task unless a newer
							// call has replaced them.
							mPushServiceTask = null;
							if (taskNo == REGISTER_SERVICE_AND_USER) {
								mPushRegTask = null;
							}
						}
					};
					thread.start();
				}

			};
			// Published before execution so that mPushRegTask is non-null for the whole time the
			// combined registration runs.
			if (taskNo == REGISTER_SERVICE_AND_USER) {
				mPushRegTask = mPushServiceTask;
			}
			// executeOnExecutor exists from API 11 (HONEYCOMB). Older platforms fall back to
			// execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mPushServiceTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
			} else {
				mPushServiceTask.execute();
			}
		} catch (Exception e) {
			// The trace string is built and discarded. When creating or starting the task fails,
			// no callback runs.
			Logger.getTraceLog(e);
		}
	}

	/**
	 * 단말 등록이 성공했을때 오는 콜백
	 * 
	 * @param context
	 * @param body
	 */
	public abstract void registService(Context context, PushServiceInfo body);

	/**
	 * 단말 등록이 성공했을때 오는 콜백
	 * 
	 * @param context
	 * @param info
	 */
	public abstract void registServiceAndUser(Context context, PushServiceInfo info);

	/**
	 * 단말 등록 삭제 콜백
	 * 
	 * @param context
	 */
	public abstract void unRegistService(Context context);

	/**
	 * 설정값이 변경되어서 변경 처리등이 끝났을때 오는 콜백. 단말 정보 갱신시(IMEI)
	 * 
	 * @param context
	 * @param info
	 */
	public abstract void updatePushServiceDate(Context context,
			PushServiceInfo info);

	/**
	 * 사용자 등록 콜백(GUEST)
	 * 
	 * @param context
	 * @param info
	 */
	public abstract void registPushUser(Context context, PushServiceInfo info);

	/**
	 * 사용자 삭제 콜백
	 * 
	 * @param context
	 * @param info
	 */
	public abstract void unregistPushUser(Context context, PushServiceInfo info);

	/**
	 * SentMessageAck 콜백처리
	 * 
	 * @param context
	 * @param info
	 */
	public abstract void sendSentAck(Context context, ReadMessageInfo info);

	/**
	 * 푸시수신확인 콜백(ReadMessageAck)
	 * 
	 * @param context
	 * @param info
	 */
	public abstract void sendReadAck(Context context, ReadMessageInfo info);

	/**
	 * 메시지 전송 콜백
	 * 
	 * @param context
	 * @param info
	 */
	public abstract void sendMessage(Context context, SendMessageInfo info);

	/**
	 * 푸시서비스 등록 여부
	 * 
	 * @param context
	 * @param pushServiceInfo
	 */
	public abstract void checkOnService(Context context,
			PushServiceInfo pushServiceInfo);

	/**
	 * The only callback this class calls. It runs on a background thread with a copy of the result
	 * map, which holds RESULT_CODE and RESULT_MSG and, depending on the task, AUTHKEY, BODY,
	 * RESULT_BODY or ISREGISTER. The map can be empty.
	 */
	public abstract void taskCompleted(Map<String, String> resultMap);

	/**
	 * 서버 설정 정보 얻어 오기
	 * 
	 * @param context
	 */
	public abstract void getServerConfig(Context context);

	/**
	 * 서버에 재접속(동적 IP) 처리시 IP, PORT 번호를 가져오기 위함.
	 * 
	 * @param context
	 */
	public abstract void getReconnectInfo(Context context);

	/**
	 * The switch in pushServiceTask passes an Object, so it calls the private regGroup(Context,
	 * Object) overload and never this one.
	 */
	public abstract void regGroup(Context context, String groupSeq);

	/**
	 * The same overload rule applies: the task switch calls the private unregGroup(Context,
	 * Object).
	 */
	public abstract void unregGroup(Context context, String groupSeq);

	/**
	 * The task switch calls the private initBadgeNo(Context, Object), which reads PNSID and
	 * BADGENO from the JSONObject.
	 */
	public abstract void initBadgeNo(Context context, JSONObject jsonObj);

	/** Plamform(PNS client) Alive Request */
	public abstract void reqAppAvlie(Context context, JSONObject jsonObj);

	// pushServiceTask 작업 번호
	public final int IS_REGISTERED_SERVICE = 0x00000;
	/**
	 * The task numbers run consecutively from 0 to 0x10 (16). They are instance fields, but final
	 * with constant initializers, so the switch in pushServiceTask can use them as case labels.
	 */
	public final int REGISTER_PUSHSERVICE = 0x00001;
	public final int UPDATE_PUSHSERVICE = 0x00002;
	public final int UNREG_PUSHSERVICE = 0x00003;
	public final int REGISTER_USER = 0x00004;
	public final int UNREGISTER_USER = 0x00005;
	public final int SENT_MSG_ACK = 0x00006;
	public final int READ_MSG_ACK = 0x00007;
	public final int SEND_MESSAGE = 0x00008;
	public final int GET_SERVER_CONFIG = 0x00009;
	public final int REG_GROUP = 0x0000a;
	public final int UNREG_GROUP = 0x0000b;
	/**
	 * The only task number that sends no request.
	 */
	public final int REGISTERED_PUSHSERVICE = 0x0000c;
	/**
	 * The only task number that also sets the static mPushRegTask.
	 */
	public final int REGISTER_SERVICE_AND_USER = 0x0000d;
	public final int INITBADGENO = 0x0000e;
	public final int REQ_APPALIVE = 0x0000f;
	public final int GET_RECONNECT_INFO = 0x00010;

	/**
	 * Returns the cached key from storage (GCM_AUTHKEY when pnsid is "GCM", otherwise
	 * UPNS_AUTHKEY). Only when that is empty does it post CUID, PSID and APP_ID to
	 * asking_authorization.ctl, store the returned AUTHKEY and return it trimmed. pnsid must be
	 * non-null: the equals call on it comes before the try, so a null pnsid throws without
	 * clearing the stored key.
	 */
	private String getAuthKey(Context context, String cuid, String psid,
			String serverUrl, String pnsid) throws Exception {
		String authUrl = serverUrl + "asking_authorization.ctl";
		Map<String, String> requestMap;
		String res;

		//psid 가 비어 있으면 등록되지 않은 사용자 이므로 cuid 를 강제로 TMP0GUEST 로 만들어 버린다.
		if (TextUtils.isEmpty(psid)) {
			// An empty psid replaces any cuid. For example, cuid "user1" with psid "" is sent as
			// "TMP0GUEST". A non-empty psid with a blank cuid such as "  " is sent as "GUEST".
			cuid = "TMP0" + "GUEST";
		} else if (cuid == null || cuid.trim().equals("")) {
			cuid = "GUEST";
		}

		if (TextUtils.isEmpty(cuid)) {
			cuid = "GUEST";
		}

		requestMap = new HashMap<String, String>();
		requestMap.put("CUID", cuid);
		requestMap.put("PSID", psid);
		requestMap.put("APP_ID", PushUtils.getAppId(context));

		String authkeystorage_id = "UPNS_AUTHKEY";
		if (pnsid.equals("GCM")) {
			authkeystorage_id = "GCM_AUTHKEY";
		}

		String authkey = PushUtils
				.getVariable(context, authkeystorage_id, "");

		try {
			if (authkey == null || authkey.equals("")) {
				PushNetworkManager http = new PushNetworkManager();
				// The timeout comes from stored KEY_RECEIVER_SERVER_TIMEOUT, defaulting to 10000.
				// The same setting is used by most requests in this class.
				http.setTimeout(PushUtils.getIntFromStorage(
						"KEY_RECEIVER_SERVER_TIMEOUT", context,
						10000));
				res = http.post(authUrl, requestMap, context);
				JsonParser parser = new JsonParser();
				JsonObject resJson = parser.parse(res).getAsJsonObject();
				JsonObject header = resJson.getAsJsonObject("HEADER");
				JsonArray bodyArray = resJson.getAsJsonArray("BODY");
				// The response must hold a HEADER object and a non-empty BODY array. If either is
				// missing, an exception goes to the catch below, which clears the key and
				// rethrows.
				JsonObject obj = bodyArray.get(0).getAsJsonObject();
				if (header.get("RESULT_CODE").getAsString().equals("0000")) {
					PushUtils.setVariable(context, authkeystorage_id, obj.get(
							"AUTHKEY").getAsString());
					return obj.get("AUTHKEY").getAsString().trim();
				} else {
					PushUtils.setVariable(context, authkeystorage_id, "");
					// A non-"0000" header throws with the RESULT_BODY JSON text as the message.
					// Callers put that message into their RESULT_MSG.
					throw new Exception(header.get("RESULT_BODY").toString());
				}
			} else {
				return authkey;
			}
		} catch (Exception e) {
			PushUtils.setVariable(context, authkeystorage_id, "");
			// Only the message survives; the original exception type and cause are dropped. Every
			// failure path leaves the stored key empty.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Works like getAuthKey except in how an empty psid changes the CUID: the given cuid is
	 * prefixed with TMP0, so "user1" becomes "TMP0user1". Only regServiceAndUser calls it.
	 */
	private String getAuthKey2(Context context, String cuid, String psid,
			String serverUrl, String pnsid) throws Exception {
		String authUrl = serverUrl + "asking_authorization.ctl";
		Map<String, String> requestMap;
		String res;

		//psid 가 비어있으면 등록되지 않은 사용자 이므로 cuid 앞에 TMP0 을 붙인다.
		if (TextUtils.isEmpty(psid)) {
			cuid = "TMP0" + cuid;
		} else if (cuid == null || cuid.trim().equals("")) {
			cuid = "GUEST";
		}

		if (TextUtils.isEmpty(cuid)) {
			cuid = "GUEST";
		}

		requestMap = new HashMap<String, String>();
		requestMap.put("CUID", cuid);
		requestMap.put("PSID", psid);
		requestMap.put("APP_ID", PushUtils.getAppId(context));

		String authkeystorage_id = "UPNS_AUTHKEY";
		if (pnsid.equals("GCM")) {
			authkeystorage_id = "GCM_AUTHKEY";
		}

		String authkey = PushUtils
				.getVariable(context, authkeystorage_id, "");

		try {
			if (authkey == null || authkey.equals("")) {
				PushNetworkManager http = new PushNetworkManager();
				http.setTimeout(PushUtils.getIntFromStorage(
						"KEY_RECEIVER_SERVER_TIMEOUT", context,
						10000));
				res = http.post(authUrl, requestMap, context);
				JsonParser parser = new JsonParser();
				JsonObject resJson = parser.parse(res).getAsJsonObject();
				JsonObject header = resJson.getAsJsonObject("HEADER");
				JsonArray bodyArray = resJson.getAsJsonArray("BODY");
				JsonObject obj = bodyArray.get(0).getAsJsonObject();
				if (header.get("RESULT_CODE").getAsString().equals("0000")) {
					PushUtils.setVariable(context, authkeystorage_id, obj.get(
							"AUTHKEY").getAsString());
					return obj.get("AUTHKEY").getAsString().trim();
				} else {
					PushUtils.setVariable(context, authkeystorage_id, "");
					throw new Exception(header.get("RESULT_BODY").toString());
				}
			} else {
				return authkey;
			}
		} catch (Exception e) {
			PushUtils.setVariable(context, authkeystorage_id, "");
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 핸드폰에 등록된 PSID(단말정보에 해당) 조회 url : rcv_get_service.ctl
	 * 
	 * @param context
	 * @param obj
	 * @return
	 */
	private Map<String, String> checkOnPushService(Context context, Object obj) {
		// obj must be a PushServiceInfo. The URL comes straight from info, not from the stored
		// RECEIVER_SERVER_URL. The result starts as 200/SUCCESS with ISREGISTER "Y". If the auth
		// key cannot be obtained, it returns 400 before any status request.
		PushServiceInfo info = ((PushServiceInfo) obj);
		String url = info.getReceivertServerUrl() + "rcv_get_service.ctl";
		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");
		map.put("ISREGISTER", "Y");
		DateUtils date = null;
		String res;

		try {
			mAuthKey = getAuthKey(context, info.getCuid(), info.getPsid(),
					info.getReceivertServerUrl(), info.getPnsid());
		} catch (Exception e) {
			map.put("RESULT_CODE", "400");
			map.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
			return map;
		}

		requestMap = new HashMap<String, String>();
		requestMap.put("AUTHKEY", mAuthKey);
		requestMap.put("PSID", info.getPsid());
		requestMap.put("APP_ID", info.getAppId());
		requestMap.put("CUID", info.getCuid());
		requestMap.put("DEVICE_ID", info.getDeviceId());
		requestMap.put("DEVICE_TYPE", info.getDeviceType());
		requestMap.put("PNSID", info.getPnsid());
		requestMap.put("PHONENUM", info.getPhoneNum());
		// If reading device or app details throws, UNKNOWN values are sent instead, and the
		// request still goes out.
		try {
			requestMap.put("DEVICE_MD", Build.MODEL);
			requestMap.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
			requestMap.put("APP_VER",
					PushUtils.getApplictionVersion(context));
			requestMap.put("APNS_MODE", "UNKNOWN");
		} catch (Exception e) {
			requestMap.put("DEVICE_MD", "UNKNOWN");
			requestMap.put("OS_VER", "UNKNOWN");
			requestMap.put("APP_VER", "UNKNOWN");
		}

		try {
			PushNetworkManager http = new PushNetworkManager();
			http.setTimeout(PushUtils.getIntFromStorage(
					"KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			res = http.post(url, requestMap, context);
			// checkHeader overwrites RESULT_CODE with the header code ("0000" becomes "200"). The
			// response is then parsed again with Gson to read ISREGISTERED.
			checkHeader(res, map);
			JsonParser parser = new JsonParser();
			JsonObject resultJsonObj = parser.parse(res).getAsJsonObject();
			JsonObject headerObj = resultJsonObj.getAsJsonObject("HEADER");
			JsonArray bodyObjArray = resultJsonObj.getAsJsonArray("BODY");
			date = new DateUtils();
			if (headerObj.get("RESULT_CODE").getAsString().trim()
					.equals("0000")) {
				JsonObject bodyJson = bodyObjArray.get(0).getAsJsonObject();
				// For "Y" and "C" the PSID is kept: the one in info, or the stored one for this
				// PNS when info has none. It is written back along with storage key "0", set to
				// the first eight characters of DateUtils.getCurrentTime2().
				if (bodyJson.get("ISREGISTERED").getAsString().equals("Y")) {

					String psid = info.getPsid();
					if (TextUtils.isEmpty(psid)) {
						psid = PushUtils.getStringFromStorage("UPNS_PSID",
								context);
						if (info.getPnsid().equals("GCM")) {
							psid = PushUtils.getStringFromStorage("GCM_PSID",
									context);
						}
					}

					if (info.getPnsid().equals("GCM")) {
						PushUtils.setStringToStorage("0", date
								.getCurrentTime2().substring(0, 8), context);
						PushUtils.setStringToStorage("GCM_PSID", psid, context);
					} else {
						PushUtils.setStringToStorage("0", date
								.getCurrentTime2().substring(0, 8), context);
						PushUtils.setStringToStorage("UPNS_PSID", psid, context);
					}
				} else {
					if (bodyJson.get("ISREGISTERED").getAsString()
							.equals("C")) {

						String psid = info.getPsid();
						if (TextUtils.isEmpty(psid)) {
							psid = PushUtils.getStringFromStorage("UPNS_PSID",
									context);
							if (info.getPnsid().equals("GCM")) {
								psid = PushUtils.getStringFromStorage(
										"GCM_PSID", context);
							}
						}

						if (info.getPnsid().equals("GCM")) {
							PushUtils.setStringToStorage("0", date
									.getCurrentTime2().substring(0, 8), context);
							PushUtils.setStringToStorage("GCM_PSID", psid,
									context);
						} else {
							PushUtils.setStringToStorage("0", date
									.getCurrentTime2().substring(0, 8), context);
							PushUtils.setStringToStorage("UPNS_PSID", psid,
									context);
						}

						// pushServiceTask turns "C" into code 500.
						map.put("ISREGISTER", "C");

					} else {
						// Any other ISREGISTERED value clears this PNS's stored PSID and sets key
						// "0" to "0". pushServiceTask answers the resulting "N" by registering
						// again.
						if (info.getPnsid().equals("GCM")) {
							PushUtils.setStringToStorage("0", "0", context);
							PushUtils.setStringToStorage("GCM_PSID", "", context);
						} else {
							PushUtils.setStringToStorage("0", "0", context);
							PushUtils
									.setStringToStorage("UPNS_PSID", "", context);
						}

						map.put("ISREGISTER", "N");
					}
				}
			} else {
				// A server error code replaces the 200 default, and RESULT_BODY becomes the
				// message.
				map.put("RESULT_CODE", headerObj.get("RESULT_CODE")
						.getAsString());
				map.put("RESULT_MSG", headerObj.get("RESULT_BODY").toString());
			}
		} catch (IOException ie) {
			// The error codes follow the pattern used across this class: 300 for IOException from
			// the post, 600 for any other failure such as a malformed response, and 400 for a
			// failed auth-key request.
			map.put("RESULT_CODE", "300");
			map.put("RESULT_MSG", ie.getMessage());
		} catch (Exception e) {
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", e.getMessage());
		}
		return map;
	}

	/**
	 * 기기등록 : 기기등록만 수행 url : rcv_register_service.ctl
	 * 
	 * @param context
	 * @param obj
	 *            return : 등록 결과와 인증키 전송
	 */
	private Map<String, String> regPushService(Context context, Object obj) {
		// obj must be a PushServiceInfo. GCM needs a token in PSID: an empty one returns 600
		// "token is empty" before any request.
		PushServiceInfo info = (PushServiceInfo) obj;
		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");

		if (TextUtils.isEmpty(info.getPsid())) {
			if (info.getPnsid().equals("GCM")) {
				map.put("RESULT_CODE", "600");
				map.put("RESULT_MSG", "\"token is empty\"");
				return map;
			}
		}

		PushLog.i(TAG, "registering device (regId = " + info.getPsid() + ")");

		// The stored RECEIVER_SERVER_URL takes priority, and info's receiver URL is only the
		// fallback.
		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", context,
				info.getReceivertServerUrl());
		String url = serverUrl + "rcv_register_service.ctl";

		String originCuid = info.getCuid();
		String cuid = originCuid;

		// The server sees "GUEST" whenever CUID or PSID is empty. The CUID later written to
		// storage is still info.getCuid().
		if (TextUtils.isEmpty(cuid) || TextUtils.isEmpty(info.getPsid())) {
			cuid = "GUEST";
		}

		try {
			mAuthKey = getAuthKey(context, cuid, info.getPsid(), serverUrl,
					info.getPnsid());
		} catch (Exception e) {
			map.put("RESULT_CODE", "400");
			map.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
			return map;
		}

		// A non-GCM registration that already has a PSID sends no registration request: it returns
		// success with the current key and starts the push service. The request below therefore
		// goes out only for GCM, or for non-GCM with an empty PSID.
		if (!info.getPnsid().equals("GCM")) {
			if (info.getPsid() != null) {
				if (!info.getPsid().equals("")) {
					map.put("RESULT_CODE", "200");
					map.put("RESULT_MSG", "SUCCESS");
					map.put("AUTHKEY", mAuthKey);
					PushManager.getInstance().startPushService(context);
					return map;
				}
			}
		}

		requestMap = new HashMap<String, String>();
		requestMap.put("AUTHKEY", mAuthKey);
		requestMap.put("APP_ID", info.getAppId());
		requestMap.put("CUID", cuid);

		requestMap.put("DEVICE_ID", info.getDeviceId());
		requestMap.put("DEVICE_TYPE", info.getDeviceType());
		requestMap.put("PNSID", info.getPnsid());
		requestMap.put("PSID", info.getPsid());
		requestMap.put("PHONENUM", info.getPhoneNum());

		requestMap.put("CNAME", info.getCname());
		try {
			requestMap.put("DEVICE_MD", Build.MODEL);
			requestMap.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
			requestMap.put("APP_VER",
					PushUtils.getApplictionVersion(context));
		} catch (Exception e) {
			requestMap.put("DEVICE_MD", "UNKNOWN");
			requestMap.put("OS_VER", "UNKNOWN");
			requestMap.put("APP_VER", "UNKNOWN");
		}

		// As the server might be down, we will retry it a couple
		// times.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		// Tries at most twice. A parsed response of any code ends the loop. An exception on
		// attempt 1 waits the backoff (2000 to 2999) and tries again, and an exception on attempt
		// 2 gives 600.
		for (int i = 1; i <= DEFAULT_MAX_ATTEMPTS; i++) {
			String res = null;
			try {
				PushLog.d(TAG, "Attempt #" + i + " to register");
				// Here we are using the http API to register the device with
				// the server
				PushNetworkManager http = new PushNetworkManager();
				http.setTimeout(PushUtils.getIntFromStorage(
						"KEY_RECEIVER_SERVER_TIMEOUT", context,
						10000));
				res = http.post(url, requestMap, context);
				PushLog.d(TAG, "#### 푸쉬서비스 등록 요청 응답값:" + res);
				checkHeader(res, map);
				JsonParser parser = new JsonParser();
				JsonObject resJson = parser.parse(res).getAsJsonObject();
				JsonObject header = resJson.getAsJsonObject("HEADER");
				JsonArray bodyArray = resJson.getAsJsonArray("BODY");
				if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
					JsonObject bodyObj = bodyArray.get(0).getAsJsonObject();

					String authKey = bodyObj.get("AUTHKEY").getAsString();
					String psid = bodyObj.get("PSID").getAsString();

					DateUtils date = new DateUtils();

					// Taken for PNS ids other than "GCM" that PushUtils.isUpns accepts. Any other
					// non-GCM id updates no PSID or URL here.
					if (info.getPnsid().equals("GCM") == false
							&& PushUtils.isUpns(info.getPnsid())) {
						// The old PSID must be read before the new one is stored, or a PSID change
						// could not be detected below.
						String oldUpnsPsid = PushUtils.getStringFromStorage(
								"UPNS_PSID", context.getApplicationContext(),
								null);
						PushUtils.setStringToStorage("UPNS_PSID", psid,
								context.getApplicationContext());

						PushUtils
								.setStringToStorage("0", date.getCurrentTime2()
										.substring(0, 8), context);

						String upnsIp = null;
						if (bodyObj.has("UPNSIP")) {
							upnsIp = bodyObj.get("UPNSIP").getAsString();
						}

						String upnsPort = null;
						if (bodyObj.has("PORT")) {
							upnsPort = bodyObj.get("PORT").getAsString();
						}

						String preUpnsIp = null;
						if (bodyObj.has("PRE_UPNSIP")) {
							preUpnsIp = bodyObj.get("PRE_UPNSIP").getAsString();
						}

						String preUpnsPort = null;
						if (bodyObj.has("PRE_PORT")) {
							preUpnsPort = bodyObj.get("PRE_PORT").getAsString();
						}

						PushLog.i("UPNS IP", "upnServerUrl tcp://" + upnsIp + ":" + upnsPort);
						PushLog.i("UPNS IP", "preUpnServerUrl tcp://" + preUpnsIp + ":" + preUpnsPort);

						//upnsIp : 현재 UPNS Server IP, upnsPort : 현재 UPNS Server Port, preUpnsIp : 이전 UPNS Server IP, preUpnsPort : 이전 UPNS Server Port
						if (upnsIp != null && upnsPort != null) {
							upnsIp = upnsIp.replaceAll("tcp://", "").replaceAll("tcp//", "");
							// The old URL is read before the new one is written, so the comparison
							// below sees the previous value.
							String oldUpnsUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);

							String upnsUrl = "tcp://" + upnsIp + ":" + upnsPort;
							PushUtils.setStringToStorage("UPNS_SERVER_URL", upnsUrl, context);

							String prevUpnsUrl = "tcp://" + preUpnsIp + ":" + preUpnsPort;

							// The first matching case wins. If no URL was stored before, the push
							// service starts. Otherwise a stored PSID that differs from the new
							// one gives CHANGED_PSID, a different URL gives CHANGED_UPNS_URL, and
							// anything else gives RECONNECT_IF_NECESSARY. The three reconnect
							// reasons receive the PRE_UPNSIP/PRE_PORT URL.
							if (TextUtils.isEmpty(oldUpnsUrl)) {
								// 최초 연결
								PushLog.e("UPNS IP", "#### call startPushService");
								PushManager.getInstance().startPushService(context);
							} else if (TextUtils.isEmpty(oldUpnsPsid) == false && oldUpnsPsid.equals(psid) == false) {
								// psid가 변경된 경우
								PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
								UPNSJobService.getInstance().actionReconnect(context, "CHANGED_PSID", prevUpnsUrl);
							} else if (oldUpnsUrl.equals(upnsUrl) == false) {
								// 이전 IP와 새로 IP가 다른 경우
								PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
								UPNSJobService.getInstance().actionReconnect(context, "CHANGED_UPNS_URL", prevUpnsUrl);
							} else {
								PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
								UPNSJobService.getInstance().actionReconnect(context, "RECONNECT_IF_NECESSARY", prevUpnsUrl);
							}
						}

					} else if (info.getPnsid().equals("GCM")) {
						// For GCM, the stored PSID is info's token, not the PSID in the response
						// body.
						PushUtils.setStringToStorage("GCM_PSID", info.getPsid(),
								context);

						PushUtils
								.setStringToStorage("0", date.getCurrentTime2()
										.substring(0, 8), context);
					}
					// With push type "ALL", only a non-GCM registration stores the CUID. With any
					// other type, every successful registration stores it.
					if (PushManager.getInstance().getPushConfigInfo(context)
							.getPropertyPushType().equals("ALL")) {
						if (!info.getPnsid().equals("GCM")) {
							PushUtils.setStringToStorage(
									"CUID", info.getCuid(),
									context.getApplicationContext());
						}
					} else {
						PushUtils.setStringToStorage(
								"CUID", info.getCuid(),
								context.getApplicationContext());
					}

					map.put("RESULT_CODE", "200");
					map.put("RESULT_MSG", "SUCCESS");
					map.put("AUTHKEY", authKey);
				} else {
					map.put("RESULT_CODE", header.get("RESULT_CODE").getAsString());
					map.put("RESULT_MSG", header.get("RESULT_BODY").toString());
				}
				// Any parsed response, success or server error, ends the retries.
				break;
			} catch (Exception e) {
				// The exception on the last attempt becomes a 600 whose message carries the
				// exception text.
				if (i == DEFAULT_MAX_ATTEMPTS) {
					map.put("RESULT_CODE", "600");
					map.put("RESULT_MSG", "\"푸시 등록 오류가 발생: " + e.getMessage() + "\"");
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					map.put("RESULT_CODE", "600");
					map.put("RESULT_MSG", "\"푸시 등록 오류가 발생\"");

				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		// This runs after the loop on every path that reaches it, success or failure, so the next
		// request for this PNS fetches a new key. The early returns above skip it.
		PushUtils.setVariable(context, 
				info.getPnsid().equals("GCM")?"GCM_AUTHKEY":"UPNS_AUTHKEY", "");
		return map;
	}

	// 푸시서비스 등록 and 사용자 등록
	private Map<String, String> regServiceAndUser(Context context, Object obj) {
		// Registers the device and the user in one request to
		// new_rcv_register_service_and_user.ctl. It uses getAuthKey2 inside the retry loop, so
		// after a failed attempt the next attempt fetches a fresh key. Unlike regPushService, it
		// leaves the stored key in place once it finishes.
		PushServiceInfo info = (PushServiceInfo) obj;
		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");

		if (TextUtils.isEmpty(info.getPsid())) {
			if (info.getPnsid().equals("GCM")) {
				map.put("RESULT_CODE", "600");
				map.put("RESULT_MSG", "\"token is empty\"");
				return map;
			}
		}

		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", context,
				info.getReceivertServerUrl());
		String url = serverUrl + "new_rcv_register_service_and_user.ctl";

		requestMap = new HashMap<String, String>();

		requestMap.put("PNSID", info.getPnsid());
		requestMap.put("APP_ID", info.getAppId());
		requestMap.put("DEVICE_ID", info.getDeviceId());
		requestMap.put("DEVICE_TYPE", info.getDeviceType());
		requestMap.put("PSID", info.getPsid());
		requestMap.put("PHONENUM", info.getPhoneNum());

		// As the server might be down, we will retry it a couple
		// times.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		// The attempt limit comes from PushConstants.MAX_ATTEMPTS. "auto" means Integer.MAX_VALUE,
		// which in effect retries until a response or an IllegalArgumentException. A number is
		// used as given, and a null or non-numeric value falls back to 2.
		int maxAttempts = 2;

		try {
			if ("auto".equals(PushConstants.MAX_ATTEMPTS)) {
				maxAttempts = Integer.MAX_VALUE;
			} else {
				maxAttempts = Integer.parseInt(PushConstants.MAX_ATTEMPTS);
			}
		} catch (NumberFormatException e) {
			PushLog.d(TAG, "retry-regist-count check!!");
			maxAttempts = 2;
		}

		for (int i = 1; i <= maxAttempts; i++) {
			try {
				PushLog.d(TAG, "Attempt registerServiceAndUser#" + i + " to register");

				// A failed key request throws into the generic catch below, so it is retried with
				// backoff like a network error.
				mAuthKey = getAuthKey2(context, info.getCuid(),
						info.getPsid(), serverUrl, info.getPnsid());

				requestMap.put("AUTHKEY", mAuthKey);
				requestMap.put("APP_VER", PushUtils.getApplictionVersion(context));
				requestMap.put("DEVICE_MD", Build.MODEL);
				requestMap.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));

				// CNAME and CUID are URL-encoded as UTF-8. If encoding throws, for example on a
				// null value, the raw values are sent.
				try {
					requestMap.put("CNAME", URLEncoder.encode(info.getCname(), "utf-8"));
					requestMap.put("CUID", URLEncoder.encode(info.getCuid(), "utf-8"));
				} catch (Exception e) {
					requestMap.put("CNAME", info.getCname());
					requestMap.put("CUID", info.getCuid());
				}

				// Here we are using the http API to register the device with the
				// server
				PushNetworkManager http = new PushNetworkManager();

				int timeout = PushUtils.getIntFromStorage(
						"KEY_RECEIVER_SERVER_TIMEOUT", context,
						10000); // 기본 10초
				http.setTimeout(timeout);

				String res = http.post(url, requestMap, context);
				checkHeader(res, map);
				PushLog.d(TAG,
						"#### regServiceAndUser: 푸쉬서비스 등록 and 사용자 등록 요청 응답값:" + res);
				JsonParser parser = new JsonParser();
				JsonObject resJson = parser.parse(res).getAsJsonObject();
				JsonObject header = resJson.getAsJsonObject("HEADER");
				JsonArray bodyArray = resJson.getAsJsonArray("BODY");

				if (header.get("RESULT_CODE").getAsString().trim()
						.equals("0000")) {
					JsonObject bodyObj = bodyArray.get(0).getAsJsonObject();

					String authKey = bodyObj.get("AUTHKEY").getAsString();
					String psid = bodyObj.get("PSID").getAsString();
					DateUtils date = new DateUtils();

					if (info.getPnsid().equals("GCM") == false
							&& PushUtils.isUpns(info.getPnsid())) {
						String oldUpnsPsid = PushUtils.getStringFromStorage(
								"UPNS_PSID", context.getApplicationContext(), null);
						PushUtils.setStringToStorage("UPNS_PSID",
								psid, context.getApplicationContext());

						PushUtils
								.setStringToStorage("0", date.getCurrentTime2()
										.substring(0, 8), context);

						String upnsIp = null;
						if (bodyObj.has("UPNSIP")) {
							upnsIp = bodyObj.get("UPNSIP").getAsString();
						}

						String upnsPort = null;
						if (bodyObj.has("PORT")) {
							upnsPort = bodyObj.get("PORT").getAsString();
						}

						String preUpnsIp = null;
						if (bodyObj.has("PRE_UPNSIP")) {
							preUpnsIp = bodyObj.get("PRE_UPNSIP").getAsString();
						}

						String preUpnsPort = null;
						if (bodyObj.has("PRE_PORT")) {
							preUpnsPort = bodyObj.get("PRE_PORT").getAsString();
						}

						PushLog.i("UPNS IP", "upnServerUrl tcp://" + upnsIp + ":" + upnsPort);

						if (upnsIp != null && upnsPort != null) {
							String oldUpnsUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
							// Declared final so the delayed Runnable below can capture the URLs.
							final String upnsUrl = "tcp://" + upnsIp.replaceAll("tcp://", "").replaceAll("tcp//", "") + ":" + upnsPort;
							PushUtils.setStringToStorage("UPNS_SERVER_URL", upnsUrl , context);
							final String prevUpnsUrl = "tcp://" + preUpnsIp + ":" + preUpnsPort;
							if (TextUtils.isEmpty(oldUpnsUrl)) {
								// 최초 연결
								PushLog.e("UPNS IP", "#### call startPushService");
								PushManager.getInstance().startPushService(context);
							} else if (TextUtils.isEmpty(oldUpnsPsid) == false && oldUpnsPsid.equals(psid) == false) {
								// psid가 변경된 경우
								PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
								UPNSJobService.getInstance().actionReconnect(context, "CHANGED_PSID", prevUpnsUrl);
							} else if (oldUpnsUrl.equals(upnsUrl) == false) {
								// 이전 IP와 새로 IP가 다른 경우
								PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
								UPNSJobService.getInstance().actionReconnect(context, "CHANGED_UPNS_URL", prevUpnsUrl);
							} else {
								PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
								// Only this branch is delayed, by 100 ms on the main looper. The
								// other reconnect causes run immediately on the task thread.
								new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
									@Override
									public void run() {
										UPNSJobService.getInstance().actionReconnect(context, "RECONNECT_IF_NECESSARY", prevUpnsUrl);
									}
								}, 100);
							}
						}

					} else if (info.getPnsid().equals("GCM")) {
						PushUtils.setStringToStorage("GCM_PSID",
								info.getPsid(), context);

						PushUtils
								.setStringToStorage("0", date.getCurrentTime2()
										.substring(0, 8), context);
					}

					// 이제 CUID는 모두 단말에 담아서 관리.
					if (PushManager.getInstance().getPushConfigInfo(context)
							.getPropertyPushType().equals("ALL")) {
						if (!info.getPnsid().equals("GCM")) {
							PushUtils.setStringToStorage(
									"CUID", info.getCuid(),
									context.getApplicationContext());
						}
					} else {
						PushUtils.setStringToStorage("CUID", info.getCuid(),
								context.getApplicationContext());

					}

					PushLog.d(TAG, "#### regServiceAndUser: 정상등록 등록아이디:"
							+ info.getCuid());

					map.put("RESULT_CODE", "200");
					map.put("RESULT_MSG", "SUCCESS");

					// AUTHKEY is added only when the server returned a non-empty key.
					if (!TextUtils.isEmpty(authKey)) {
						map.put("AUTHKEY", authKey);
					}
				} else {
					PushLog.d(TAG, "#### regServiceAndUser: 등록 실패 등록아이디:"
							+ info.getCuid());
					map.put("RESULT_CODE", header.get("RESULT_CODE")
							.getAsString());
					map.put("RESULT_MSG", header.get("RESULT_BODY").toString());

				}
				break;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				map.put("RESULT_CODE", "600");
				map.put("RESULT_MSG",
						"\"사용자 등록 내부 오류 발생: " + e.getMessage() + "\"");
				break;
			} catch (Exception e) {
				e.printStackTrace();
				// Other exceptions are retried until maxAttempts is reached, and only the last one
				// sets the final 600 message.
				if (i == maxAttempts) {
					map.put("RESULT_CODE", "600");
					map.put("RESULT_MSG",
							"\"사용자 등록 내부 오류 발생: " + e.getMessage() + "\"");
					break;
				}

				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					map.put("RESULT_CODE", "600");
					map.put("RESULT_MSG", "\"사용자 등록 내부 오류 발생\"");

				}

				// increase backoff exponentially
				backoff *= 2;

				// The wait doubles and then stops at 120000. For example, 2500 becomes 5000,
				// 10000, 20000, 40000 and 80000; the next doubling gives 160000, which is lowered
				// to 120000 and stays there for every later attempt.
				if (backoff >= MAX_BACKOFF_MILLI_SECONDS) {
					backoff = MAX_BACKOFF_MILLI_SECONDS;
				}
			}
		}
		return map;
	}

	/**
	 * 기기삭제 url : rcv_delete_service.ctl
	 * 
	 * @param context
	 * @param obj
	 */
	private Map<String, String> unregPushService(Context context, Object obj) {
		// The PSID comes from info or, when that is empty, from storage for this PNS. If none is
		// found, it returns success without any request.
		PushServiceInfo info = ((PushServiceInfo) obj);
		String psid = info.getPsid();
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
			if (info.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID", context);
			}
		}
		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", context,
				info.getReceivertServerUrl());
		String url = serverUrl + "rcv_delete_service.ctl";
		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");

		if (TextUtils.isEmpty(psid)) {
			return map;
		}
		String res;

		try {
			mAuthKey = getAuthKey(context, info.getCuid(), psid, serverUrl,
					info.getPnsid());
		} catch (Exception e) {
			map.put("RESULT_CODE", "400");
			map.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return map;
		}

		try {

			requestMap = new HashMap<String, String>();
			requestMap.put("AUTHKEY", mAuthKey);
			requestMap.put("PSID", psid);
			requestMap.put("APP_ID", info.getAppId());
			requestMap.put("CUID", info.getCuid());

			requestMap.put("DEVICE_ID", info.getDeviceId());
			// The device type is sent as "A" here, not taken from info.
			requestMap.put("DEVICE_TYPE", "A");
			requestMap.put("PNSID", info.getPnsid());
			requestMap.put("PHONENUM", info.getPhoneNum());

			PushNetworkManager http = new PushNetworkManager();
			http.setTimeout(PushUtils.getIntFromStorage(
					"KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			res = http.post(url, requestMap, context);
			checkHeader(res, map);
			JsonParser parser = new JsonParser();
			JsonObject resJson = parser.parse(res).getAsJsonObject();
			JsonObject header = resJson.getAsJsonObject("HEADER");
			if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {

				// On success, this PNS's PSID is cleared and key "0" is set to "0". CUID is
				// cleared only when the other PNS's stored PSID is also empty. For example,
				// removing GCM while UPNS_PSID still holds a value keeps CUID.
				if (info.getPnsid().equals("GCM")) {
					PushUtils.setStringToStorage("0", "0", context);
					PushUtils.setStringToStorage("GCM_PSID", "", context);
					if (PushUtils.getStringFromStorage("UPNS_PSID", context)
							.equals("")) {
						PushUtils.setStringToStorage("CUID",
								"", context);
					}
				} else {
					PushUtils.setStringToStorage("0", "0", context);
					PushUtils.setStringToStorage("UPNS_PSID", "", context);
					if (PushUtils.getStringFromStorage("GCM_PSID", context)
							.equals("")) {
						PushUtils.setStringToStorage("CUID",
								"", context);
					}
				}
			} else {
				map.put("RESULT_CODE", header.get("RESULT_CODE").getAsString());
				map.put("RESULT_MSG", header.get("RESULT_BODY").toString());

			}

		} catch (IOException ie) {
			map.put("RESULT_CODE", "300");
			map.put("RESULT_MSG", "\"" + ie.getMessage() + "\"");
		} catch (Exception e) {
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		}
		return map;
	}

	/**
	 * 사용자 등록 url : rcv_register_user.ctl
	 * 
	 * @param context
	 * @param obj
	 */
	private Map<String, String> regPushUser(Context context, Object obj) {
		// Registers the user against the device's PSID. If the auth key request fails, the failure
		// is only printed and the request goes out with whatever mAuthKey holds from an earlier
		// task.
		PushServiceInfo info = ((PushServiceInfo) obj);
		String psid = info.getPsid();
		if (TextUtils.isEmpty(psid)) {

			psid = PushUtils.getStringFromStorage("UPNS_PSID",
					context.getApplicationContext());
			if (info.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID",
						context.getApplicationContext());
			}
		}
		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", context,
				info.getReceivertServerUrl());
		String url = serverUrl + "rcv_register_user.ctl";
		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");

		try {
			mAuthKey = getAuthKey(context, info.getCuid(), psid, serverUrl,
					info.getPnsid());
		} catch (Exception e) {
			e.printStackTrace();
		}

		requestMap = new HashMap<String, String>();
		requestMap.put("AUTHKEY", mAuthKey);
		requestMap.put("PSID", psid);
		requestMap.put("APP_ID", info.getAppId());
		requestMap.put("DEVICE_ID", info.getDeviceId());
		requestMap.put("DEVICE_TYPE", info.getDeviceType());
		requestMap.put("PNSID", info.getPnsid());
		requestMap.put("PHONENUM", info.getPhoneNum());

		try {
			requestMap.put("CNAME", URLEncoder.encode(info.getCname(), "utf-8"));
			requestMap.put("CUID", URLEncoder.encode(info.getCuid(), "utf-8"));
		} catch (Exception e) {
			requestMap.put("CNAME", info.getCname());
			requestMap.put("CUID", info.getCuid());
		}

		String res;
		try {
			PushNetworkManager http = new PushNetworkManager();
			http.setTimeout(PushUtils.getIntFromStorage(
					"KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			res = http.post(url, requestMap, context);
			checkHeader(res, map);
			PushLog.d(TAG, "#### 사용자 등록:" + res);
			JsonParser parser = new JsonParser();
			JsonObject resJson = parser.parse(res).getAsJsonObject();
			JsonObject header = resJson.getAsJsonObject("HEADER");
			JsonArray bodyJson = resJson.getAsJsonArray("BODY");
			if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
				DateUtils date = new DateUtils();

				// With push type "ALL", only non-GCM stores CUID, and for a UPNS id it also stores
				// the PSID and picks start or reconnect in the same order as regPushService. The
				// PSID stored here is the local one, not one read from the response. With any
				// other type, CUID is stored and nothing else is changed.
				if (PushManager.getInstance().getPushConfigInfo(context)
						.getPropertyPushType().equals("ALL")) {
					if (!info.getPnsid().equals("GCM")) {
						PushUtils.setStringToStorage("CUID",
								info.getCuid(), context);
						// This path needs a non-empty BODY array. If it is missing or empty, an
						// exception yields 600 after CUID has already been stored.
						JsonObject bodyObj = bodyJson.get(0).getAsJsonObject();
						if (PushUtils.isUpns(info.getPnsid())) {
							String oldUpnsPsid = PushUtils.getStringFromStorage(
									"UPNS_PSID", context.getApplicationContext(), null);
							PushUtils.setStringToStorage("UPNS_PSID", psid,
									context.getApplicationContext());

							PushUtils
									.setStringToStorage("0", date.getCurrentTime2()
											.substring(0, 8), context);

							String upnsIp = null;
							if (bodyObj.has("UPNSIP")) {
								upnsIp = bodyObj.get("UPNSIP").getAsString();
							}

							String upnsPort = null;
							if (bodyObj.has("PORT")) {
								upnsPort = bodyObj.get("PORT").getAsString();
							}

							String preUpnsIp = null;
							if (bodyObj.has("PRE_UPNSIP")) {
								preUpnsIp = bodyObj.get("PRE_UPNSIP").getAsString();
							}

							String preUpnsPort = null;
							if (bodyObj.has("PRE_PORT")) {
								preUpnsPort = bodyObj.get("PRE_PORT").getAsString();
							}

							PushLog.i("UPNS IP", "upnServerUrl tcp://" + upnsIp + ":" + upnsPort);

							if (upnsIp != null && upnsPort != null) {
								String oldUpnsUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
								// The scheme prefix is removed before the URL is built, as in the
								// registration methods.
								String upnsUrl = "tcp://" + upnsIp.replaceAll("tcp://", "").replaceAll("tcp//", "") + ":" + upnsPort;
								PushUtils.setStringToStorage("UPNS_SERVER_URL", upnsUrl , context);
								final String prevUpnsUrl = "tcp://" + preUpnsIp + ":" + preUpnsPort;
								if (TextUtils.isEmpty(oldUpnsUrl)) {
									// 최초 연결
									PushLog.e("UPNS IP", "#### call startPushService");
									PushManager.getInstance().startPushService(context);
								} else if (TextUtils.isEmpty(oldUpnsPsid) == false && oldUpnsPsid.equals(psid) == false) {
									// psid가 변경된 경우
									PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
									UPNSJobService.getInstance().actionReconnect(context, "CHANGED_PSID", prevUpnsUrl);
								} else if (oldUpnsUrl.equals(upnsUrl) == false) {
									// 이전 IP와 새로 IP가 다른 경우
									PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
									UPNSJobService.getInstance().actionReconnect(context, "CHANGED_UPNS_URL", prevUpnsUrl);
								} else {
									PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
										@Override
										public void run() {
											UPNSJobService.getInstance().actionReconnect(context, "RECONNECT_IF_NECESSARY", prevUpnsUrl);
										}
									}, 100);
								}
							}
						}
					}
				} else {
					PushUtils.setStringToStorage("CUID",
							info.getCuid(), context);
				}

				PushUtils
						.setStringToStorage("0", date.getCurrentTime2()
								.substring(0, 8), context);
				PushUtils
						.setStringToStorage("0", date.getCurrentTime2()
								.substring(0, 8), context);

			} else {
				map.put("RESULT_CODE", header.get("RESULT_CODE").getAsString());
				map.put("RESULT_MSG", header.get("RESULT_BODY").toString());
				// A server error resets key "0" to "0".
				PushUtils.setStringToStorage("0", "0", context);
				PushUtils.setStringToStorage("0", "0", context);
			}

		} catch (IOException ie) {
			map.put("RESULT_CODE", "300");
			map.put("RESULT_MSG", "\"" + ie.getMessage() + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		}
		return map;
	}

	/**
	 * 사용자 등록 해제 : CUID 를 GUEST 로 등록 url : rcv_register_user.ctl
	 * 
	 * @param context
	 * @param obj
	 */
	private Map<String, String> unregPushUser(Context context, Object obj) {
		// Releases the user by registering the device again as "GUEST" through the same
		// rcv_register_user.ctl endpoint, with blank PHONENUM and GROUPSEQ. The URL comes from
		// info, not from storage. An auth-key failure is only printed.
		PushServiceInfo info = ((PushServiceInfo) obj);
		String psid = info.getPsid();
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
			if (info.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID", context);
			}
		}
		String url = info.getReceivertServerUrl() + "rcv_register_user.ctl";
		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");
		String res;

		try {
			mAuthKey = getAuthKey(context, info.getCuid(), psid,
					info.getReceivertServerUrl(), info.getPnsid());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestMap = new HashMap<String, String>();
			requestMap.put("AUTHKEY", mAuthKey);
			requestMap.put("PSID", psid);
			requestMap.put("APP_ID", info.getAppId());
			requestMap.put("CUID", "GUEST");
			requestMap.put("DEVICE_ID", info.getDeviceId());
			requestMap.put("DEVICE_TYPE", info.getDeviceType());
			requestMap.put("PNSID", info.getPnsid());
			requestMap.put("PHONENUM", "");
			requestMap.put("GROUPSEQ", "");

			PushNetworkManager http = new PushNetworkManager();
			http.setTimeout(PushUtils.getIntFromStorage(
					"KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			res = http.post(url, requestMap, context);

			checkHeader(res, map);
			JsonParser parser = new JsonParser();
			JsonObject resJson = parser.parse(res).getAsJsonObject();
			JsonObject header = resJson.getAsJsonObject("HEADER");
			if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
				DateUtils date = new DateUtils();
				// On success, storage also records "GUEST" as the CUID.
				PushUtils.setStringToStorage("CUID", "GUEST",
						context);
				PushUtils
						.setStringToStorage("0", date.getCurrentTime2()
								.substring(0, 8), context);
				PushUtils
						.setStringToStorage("0", date.getCurrentTime2()
								.substring(0, 8), context);
			} else {
				map.put("RESULT_CODE", header.get("RESULT_CODE").getAsString()
						.trim());
				map.put("RESULT_MSG", header.get("RESULT_BODY").toString());
			}
			PushLog.d(TAG, "########## unreg user success.");
		} catch (IOException ie) {
			map.put("RESULT_CODE", "300");
			map.put("RESULT_MSG", "\"" + ie.getMessage() + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		}
		return map;
	}

	/**
	 * 푸쉬 수신 성공 유무 체크용 ack. url : rcv_register_sent_ack.ctl
	 * 
	 * @param context
	 * @param obj
	 */
	private Map<String, String> sentMsgAck(Context context, Object obj) {
		// Sends a delivery ack with no auth key and sets no timeout, so PushNetworkManager's own
		// default applies. Only the header code is read from the response.
		ReadMessageInfo info = ((ReadMessageInfo) obj);
		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", context,
				info.getReceivertServerUrl())
				+ "rcv_register_sent_ack.ctl";

		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");
		String res;

		requestMap = new HashMap<String, String>();
		requestMap.put("SEQNO", info.getSeqNo());
		requestMap.put("CUID", info.getCuid());
		requestMap.put("APP_ID", info.getAppId());
		requestMap.put("PSID", info.getPsid());
		requestMap.put("PNSID", info.getPnsid());
		requestMap.put("SENDDATE", info.getSendDate());
		requestMap.put("SENDERCODE", info.getSenderCode());
		requestMap.put("STATUS_KIND", info.getStatus());
		requestMap.put("DB_IN", info.getDbIn());
		requestMap.put("DEVICE_ID", PushUtils.getDeviceId(context));

		try {
			PushNetworkManager http = new PushNetworkManager();
			res = http.post(serverUrl, requestMap, context);
			checkHeader(res, map);
			PushLog.d(TAG, "###수신확인 응답: " + res);
		} catch (IOException ie) {
			ie.printStackTrace();
			map.put("RESULT_CODE", "300");
			map.put("RESULT_MSG", "\"" + ie.getMessage() + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"수신 확인 오류 발생\"");
		}
		return map;
	}

	/**
	 * 유저정의 메시지 전송 url : rcv_register_message.ctl
	 * 
	 * @param context
	 * @param obj
	 */
	private Map<String, String> sendMsg(Context context, Object obj) {
		// If the auth key cannot be obtained, it returns 600, not 400, so pushServiceTask does not
		// rerun it.
		SendMessageInfo info = ((SendMessageInfo) obj);
		String url = info.getReceivertServerUrl()
				+ "rcv_register_message.ctl";
		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");
		String psid = info.getPsid();
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
			if (info.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID", context);
			}
		}

		try {
			mAuthKey = getAuthKey(context, info.getCuid(), psid,
					info.getReceivertServerUrl(), info.getPnsid());
		} catch (Exception e) {
			e.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"" + e.getMessage() + "\"");

			return map;
		}

		try {
			requestMap = new HashMap<String, String>();
			requestMap.put("AUTHKEY", mAuthKey);
			requestMap.put("CUID", info.getCuid());
			requestMap.put("PSID", info.getPsid());
			requestMap.put("APP_ID", info.getAppId());
			// MESSAGE is URL-encoded as UTF-8. If encoding throws, the whole send fails with 600.
			requestMap.put("MESSAGE",
					URLEncoder.encode(info.getMessage(), "UTF-8"));
			requestMap.put("SOUNDFILE", info.getSound());
			requestMap.put("BADGENO", info.getUseBadgeNo());
			requestMap.put("PRIORITY", info.getPriority());
			requestMap.put("RESERVEDATE", info.getSendDate());

			requestMap.put("TYPE", info.getType());
			requestMap.put("EXT", info.getExt());
			requestMap.put("SENDERCODE", info.getSender());
			requestMap.put("ISPUBLICPUSH", info.getIsPublicPush());
			requestMap.put("SERVICECODE", info.getServiceCode());
			requestMap.put("DB_IN", "Y");
			requestMap.put("TARGET", "CUID");

			PushNetworkManager http = new PushNetworkManager();
			http.setTimeout(PushUtils.getIntFromStorage(
					"KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			String json = http.post(url, requestMap, context);
			JSONObject jsonObject = new JSONObject(json);
			// RESULT_BODY holds the raw BODY text, object or array. checkHeader then adds BODY
			// only when BODY is an object.
			map.put("RESULT_BODY", jsonObject.optString("BODY"));
			checkHeader(json, map);
		} catch (IOException ie) {
			map.put("RESULT_CODE", "300");
			map.put("RESULT_MSG", "\"" + ie.getMessage() + "\"");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
		}
		return map;
	}

	/**
	 * 푸시 전송 후 앱에서 읽음 유무 체크용 ack url : rcv_register_send_result.ctl
	 * 
	 * @param context
	 * @param obj
	 */
	private Map<String, String> readMsgAck(Context context, Object obj) {
		// Sends a read ack with no auth key, including the message unique key, badge number and
		// push key. Only the header code is read.
		ReadMessageInfo info = ((ReadMessageInfo) obj);

		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", context,
				info.getReceivertServerUrl())
				+ "rcv_register_send_result.ctl";

		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");
		String res;

		requestMap = new HashMap<String, String>();
		requestMap.put("SEQNO", info.getSeqNo());
		requestMap.put("CUID", info.getCuid());
		requestMap.put("APP_ID", info.getAppId());
		requestMap.put("PSID", info.getPsid());
		requestMap.put("PNSID", info.getPnsid());
		requestMap.put("SENDDATE", info.getSendDate());
		requestMap.put("SENDERCODE", info.getSenderCode());
		requestMap.put("MESSAGEUNIQUEKEY", info.getMsgUniqueKey());
		requestMap.put("STATUS_KIND", info.getStatus());
		requestMap.put("DB_IN", info.getDbIn());
		requestMap.put("DEVICE_ID", PushUtils.getDeviceId(context));
		requestMap.put("BADGENO", info.getBadgeNo());

		/** 푸쉬키 **/
		requestMap.put("KEY_PUSH_KEY", info.getPushKey());

		try {
			PushNetworkManager http = new PushNetworkManager();
			http.setTimeout(PushUtils.getIntFromStorage(
					"KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			res = http.post(serverUrl, requestMap, context);
			checkHeader(res, map);
		} catch (IOException ie) {
			ie.printStackTrace();
			map.put("RESULT_CODE", "300");
			map.put("RESULT_MSG", ie.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"읽음 확인 오류 발생\"");
		}
		return map;
	}

	/**
	 * Returns null, with no request, when PushUtils.isDoneRegisterService reports no registration
	 * for the stored API_TYPE. A failed auth-key request is only printed.
	 */
	private Map<String, String> getConfigFromServer(final Context context) {
		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", context)
				+ "rcv_comm_configuration.ctl";

		/** 서버에 전달 API 타입 가져오기 */
		String apiType = PushUtils.getStringFromStorage(
				"API_TYPE", context);

		/** 단말 [UPNS,GCM] 등록 유무 확인 */
		boolean bRegist = PushUtils.isDoneRegisterService(context, apiType);
		if (!bRegist) {
			return null;
		}

		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");
		String res;

		{
			String CUID = PushUtils.getStringFromStorage(
					"CUID", context);
			if(TextUtils.isEmpty(CUID)) {
				CUID = "GUEST";
			}

			try {

				mAuthKey = getAuthKey(context, CUID, PushUtils.getStringFromStorage(
						apiType.equals("GCM") ? "GCM_PSID"
								: "UPNS_PSID", context),
						PushUtils.getStringFromStorage(
								"RECEIVER_SERVER_URL", context),
						apiType);
			} catch (Exception e) {
				e.printStackTrace();

			}

			/** 만약 타입 값이 확보 되지 않았다면 UPNS 로 다시 세팅을 해준다. */
			apiType = TextUtils.isEmpty(apiType) ? "UPNS"
					: apiType;
			requestMap = new HashMap<String, String>();
			requestMap.put("AUTHKEY", mAuthKey);
			requestMap.put("PNSID", apiType);
			// PSID is always the stored UPNS PSID, whatever the API type is.
			requestMap.put("PSID", PushUtils.getStringFromStorage(
					"UPNS_PSID", context));
			requestMap.put("DEVICE_ID", PushUtils.getDeviceId(context));
			requestMap.put("APP_ID", PushUtils.getAppId(context));
			try {
				PushNetworkManager http = new PushNetworkManager();
				http.setTimeout(PushUtils.getIntFromStorage(
						"KEY_RECEIVER_SERVER_TIMEOUT", context,
						10000));
				res = http.post(serverUrl, requestMap, context);
				checkHeader(res, map);
				JsonParser parser = new JsonParser();
				JsonObject resJson = parser.parse(res).getAsJsonObject();
				JsonObject header = resJson.getAsJsonObject("HEADER");
				// Here BODY must be a JSON object, not an array as in the registration responses.
				JsonObject bodyArray = resJson.getAsJsonObject("BODY");
				boolean isReconnect = false;
				if (header.get("RESULT_CODE").getAsString().trim()
						.equals("0000")) {
					String currentVersionName = "";
					PackageManager packageManager = context
							.getPackageManager();
					PackageInfo packageInfo;

					packageInfo = packageManager.getPackageInfo(
							context.getPackageName(), 0);
					currentVersionName = packageInfo.versionName;

					long newVer = bodyArray.get(
							"RECONNECT_PERIOD").getAsLong();
					long mAlivePeriod = bodyArray.get(
							"KEEPALIVE_PERIOD").getAsLong();
					/** TIME-TO-LIVE */
					long defaultTiem = 3;
					/** lifetime 이 3분 이상인경우 3분으로 고정된다. */
					mAlivePeriod = (mAlivePeriod < defaultTiem) ? mAlivePeriod
							: defaultTiem;
					String stopNetwork = bodyArray.get("SERVICE_STOP")
							.getAsString();

					if (bodyArray.has("VERSION")) {
						currentVersionName = bodyArray.get("VERSION")
								.getAsString();
					}

					String connectIp = null;
					if (bodyArray.has("CONNECT_IP")) {
						connectIp = bodyArray.get("CONNECT_IP").getAsString();
					}

					String connectPort = null;
					if (bodyArray.has("CONNECT_PORT")) {
						connectPort = bodyArray.get("CONNECT_PORT").getAsString();
					}

					PushLog.i("UPNS IP", "tcp://" + connectIp + ":" + connectPort);

					// The connect address replaces the stored UPNS URL only when both IP and port
					// are present. No scheme prefix is stripped here.
					if (connectIp != null && connectPort != null) {
						PushUtils.setStringToStorage("UPNS_SERVER_URL",
								"tcp://" + connectIp + ":" + connectPort, context);
					}

					long mKeepAlive = mAlivePeriod * 60;

					/** 예전 keepAliveTime */
					long lastPing = PushUtils.getMqttKeepAliveTime(context);

					// RECONNECT_PERIOD is multiplied by 60000. For example, 5 is stored as 300000.
					long mReconnectPeriod = newVer * 60 * 1000;

					PushUtils.setLastConnInterval(mReconnectPeriod, context);

					mKeepAlive = mKeepAlive > 60 * 1000 ? 60 * 1000 : mKeepAlive;
					PushUtils.setMqttKeepAliveTime(mKeepAlive, context);
					// A changed keep-alive value triggers a reconnect unless a connect task is
					// running. isReconnect is set even when that reconnect is skipped, which also
					// suppresses the first-config reconnect below.
					if (mKeepAlive != lastPing) {

						isReconnect = true;
						if (!(UPNSJobService.getInstance().mConnectTask != null
								&& UPNSJobService.getInstance().mConnectTask
								.getStatus() == AsyncTask.Status.RUNNING)) {
							PushLog.d(TAG, "########## 이곳이 실행됨 다시 Reconnect");
							UPNSJobService.getInstance().actionReconnect(context);
						}
					}

					// Stores the server's VERSION when present, otherwise the app's own
					// versionName.
					PushUtils.setStringToStorage("VERSION",
							currentVersionName, context);

					// "Y" records UPNS_STOP and stops the job service unless a connect task is
					// running. Any other value clears the flag.
					if (TextUtils.equals(stopNetwork, "Y")) {
						Logger.e("UPNS STOP : TRUE");
						PushUtils.setBoolToStorage("UPNS_STOP", true, context);
						if (!(UPNSJobService.getInstance().mConnectTask != null
								&& UPNSJobService.getInstance().mConnectTask
								.getStatus() == AsyncTask.Status.RUNNING)) {
							PushLog.d(TAG, "########## 이곳이 실행됨 다시 STOP");
							UPNSJobService.stop();
						}
					} else {
						PushUtils.setBoolToStorage("UPNS_STOP", false, context);
					}

					// The first successful config fetch, while UPNS_CONFIG is still false,
					// reconnects even without a keep-alive change. Setting the flag afterwards
					// limits later fetches to reconnecting on keep-alive changes.
					if (!isReconnect
							&& !PushUtils
							.getBoolFromStorage("UPNS_CONFIG", context)) {
						if (!(UPNSJobService.getInstance().mConnectTask != null
								&& UPNSJobService.getInstance().mConnectTask
								.getStatus() == AsyncTask.Status.RUNNING)) {
							PushLog.d(TAG, "########## 이곳이 실행됨 다시 Reconnect");
							UPNSJobService.getInstance().actionReconnect(context);
						}
					}

					PushUtils.setBoolToStorage("UPNS_CONFIG", true, context);
				} else {
					map.put("RESULT_CODE", header.get("RESULT_CODE")
							.getAsString().trim());
					map.put("RESULT_MSG", header.get("RESULT_BODY")
							.toString());
				}
				PushLog.d(TAG, "########## get server config!");
			} catch (IOException ie) {
				map.put("RESULT_CODE", "300");
				map.put("RESULT_MSG", "\"" + ie.getMessage() + "\"");
			} catch (Exception e) {
				e.printStackTrace();
				map.put("RESULT_CODE", "600");
				map.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
			}
		}
		return map;
	}

	/**
	 * Asks reAllocateUpns.ctl for a new UPNS host and stores it. It triggers no reconnect itself.
	 * If the auth-key request fails, it records 400 but still sends the request with the previous
	 * mAuthKey, and checkHeader can then overwrite that 400.
	 */
	private Map<String, String> reAllocateUpns(final Context context) {
		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", context) + "reAllocateUpns.ctl";

		/** 서버에 전달 API 타입 가져오기 */
		String apiType = PushUtils.getStringFromStorage(
				"API_TYPE", context);

		apiType = TextUtils.isEmpty(apiType) ? "UPNS"
				: apiType;

		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");
		String res;

		String CUID = PushUtils.getStringFromStorage(
				"CUID", context);
		if(TextUtils.isEmpty(CUID)) {
			CUID = "GUEST";
		}

		try {

			mAuthKey = getAuthKey(context, CUID,
					PushUtils.getStringFromStorage(
							apiType.equals("GCM") ? "GCM_PSID"
									: "UPNS_PSID", context),
					PushUtils.getStringFromStorage(
							"RECEIVER_SERVER_URL", context),
					apiType);
		} catch (Exception e) {
			e.printStackTrace();
			map.put("RESULT_CODE", "400");
			map.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
		}

		requestMap = new HashMap<String, String>();
		requestMap.put("AUTHKEY", mAuthKey);
		requestMap.put("APP_ID", PushUtils.getAppId(context));
		requestMap.put("DEVICE_ID", PushUtils.getDeviceId(context));
		requestMap.put("PNSID", apiType);
		String strUpnsUrl = "";
		String strPort = "";
		requestMap.put("UPNSIP", strUpnsUrl);
		requestMap.put("PORT", strPort);

		try {
			String upnsUrl = PushUtils.getStringFromStorage(
					"UPNS_SERVER_URL", context);
			if (!TextUtils.isEmpty(upnsUrl)) {
				upnsUrl = upnsUrl.replaceAll("tcp://", "").replaceAll("tcp//", "");
				String[] ips = upnsUrl.split(":");

				requestMap.put("UPNSIP", ips[0]);
				if(ips.length>1) {
					requestMap.put("PORT", ips[1]);
				}
			}

		} catch (Exception e1) {
			PushLog.e(TAG, e1.getMessage());
			requestMap.put("UPNSIP", "");
			requestMap.put("PORT", "");
		}

		try {
			PushNetworkManager http = new PushNetworkManager();
			http.setTimeout(PushUtils.getIntFromStorage(
					"KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			res = http.post(serverUrl, requestMap, context);

			checkHeader(res, map);
			JsonParser parser = new JsonParser();
			JsonObject resJson = parser.parse(res).getAsJsonObject();
			JsonObject header = resJson.getAsJsonObject("HEADER");
			JsonObject bodyArray = resJson.getAsJsonObject("BODY");

			if (header.get("RESULT_CODE").getAsString().trim().equals("0000")) {
				String connectIp = null;
				if (bodyArray.has("UPNSIP")) {
					connectIp = bodyArray.get("UPNSIP").getAsString();
				}

				String connectPort = null;
				if (bodyArray.has("PORT")) {
					connectPort = bodyArray.get("PORT").getAsString();
				}

				PushLog.i("UPNS IP", "tcp://" + connectIp + ":" + connectPort);

				// The URL is replaced only when the server returned both a host and a port.
				if (!TextUtils.isEmpty(connectIp) && !TextUtils.isEmpty(connectPort)) {
					PushUtils.setStringToStorage("UPNS_SERVER_URL",
							"tcp://" + connectIp + ":" + connectPort, context);
				}
			} else {
				map.put("RESULT_CODE", header.get("RESULT_CODE")
						.getAsString().trim());
				map.put("RESULT_MSG", header.get("RESULT_BODY")
						.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"서버 재할당 요청 오류\"");
		}

		return map;
	}

	/** 그룹 추가 */
	private Map<String, String> regGroup(final Context context, Object obj) {
		// obj must be a String group sequence. CUID comes from PushUtils.getCUID and PSID from
		// storage for the stored API_TYPE. Only the header code is read from the response.
		String groupSeq = (String) obj;

		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", context, "")
				+ "rcv_register_usergroup_user.ctl";

		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");
		String res;

		// 서버에 전달 API 타입 가져오기
		String apiType = PushUtils.getStringFromStorage(
				"API_TYPE", context);
		String psid = PushUtils.getStringFromStorage(
				apiType.equals("GCM") ? "GCM_PSID"
						: "UPNS_PSID", context);

		String cuid = PushUtils.getCUID(context, "", apiType);

		try {
			mAuthKey = getAuthKey(context, cuid, psid,
					PushUtils.getStringFromStorage(
							"RECEIVER_SERVER_URL", context, ""),
					apiType);
		} catch (Exception e) {
			map.put("RESULT_CODE", "400");
			map.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return map;
		}

		try {
			requestMap = new HashMap<String, String>();
			requestMap.put("AUTHKEY", mAuthKey);
			requestMap.put("CUID", cuid);
			requestMap.put("PSID", psid);
			requestMap.put("GROUPSEQ", groupSeq);

			PushNetworkManager http = new PushNetworkManager();
			http.setTimeout(PushUtils.getIntFromStorage(
					"KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			res = http.post(serverUrl, requestMap, context);

			checkHeader(res, map);
		} catch (IOException ie) {
			map.put("RESULT_CODE", "300");
			map.put("RESULT_MSG", ie.getMessage());
		} catch (Exception e1) {
			e1.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"그룹 등록 오류가 발생\"");
		}

		return map;
	}

	/** 그룹 삭제 */
	private Map<String, String> unregGroup(final Context context, Object obj) {
		// Mirrors regGroup but posts to the delete endpoint. A failed auth key returns 400 before
		// any request.
		String groupSeq = (String) obj;

		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", context, "")
				+ "rcv_delete_usergroup_user.ctl";

		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");
		String res;

		// 서버에 전달 API 타입 가져오기
		String apiType = PushUtils.getStringFromStorage(
				"API_TYPE", context);
		String psid = PushUtils.getStringFromStorage(
				apiType.equals("GCM") ? "GCM_PSID"
						: "UPNS_PSID", context);

		String cuid = PushUtils.getCUID(context, "", apiType);

		try {
			mAuthKey = getAuthKey(context, cuid, psid,
					PushUtils.getStringFromStorage(
							"RECEIVER_SERVER_URL", context, ""),
					apiType);
		} catch (Exception e) {
			map.put("RESULT_CODE", "400");
			map.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return map;
		}

		try {
			requestMap = new HashMap<String, String>();
			requestMap.put("AUTHKEY", mAuthKey);
			requestMap.put("CUID", cuid);
			requestMap.put("PSID", psid);
			requestMap.put("GROUPSEQ", groupSeq);

			PushNetworkManager http = new PushNetworkManager();
			http.setTimeout(PushUtils.getIntFromStorage(
					"KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			res = http.post(serverUrl, requestMap, context);

			checkHeader(res, map);
		} catch (IOException ie) {
			map.put("RESULT_CODE", "300");
			map.put("RESULT_MSG", ie.getMessage());
		} catch (Exception e1) {
			e1.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"사용자 그룹 해제 오류 발생\"");
		}

		return map;
	}

	/**
	 * 배지 카운트 초기화 url : rcv_init_badgeNo.ctl
	 * 
	 * @param context
	 * @param obj
	 *            PNSID, BADGENO 를 담은 JSONObject
	 * @return
	 */
	private Map<String, String> initBadgeNo(final Context context, Object obj) {
		// obj must be a JSONObject. A missing PNSID gives "" and a missing BADGENO gives "0". With
		// an empty PNSID, the UPNS PSID and UPNS_AUTHKEY are used.
		JSONObject jsonObj = (JSONObject) obj;

		String dId = PushUtils.getDeviceId(context);
		String pnsid = "", badgeNo = "";

		try {
			pnsid = jsonObj.has("PNSID") ? jsonObj.getString("PNSID") : "";
			badgeNo = jsonObj.has("BADGENO") ? jsonObj.getString("BADGENO")
					: "0";
		} catch (JSONException e3) {
			e3.printStackTrace();
		}

		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", context, "");

		String psid = PushUtils.getStringFromStorage(pnsid.equals("GCM") ? "GCM_PSID"
				: "UPNS_PSID", context);
		String cuid = PushUtils.getCUID(context, "", pnsid);

		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");

		try {
			mAuthKey = getAuthKey(context, cuid, psid,
					PushUtils.getStringFromStorage(
							"RECEIVER_SERVER_URL", context, ""),
					pnsid);
		} catch (Exception e) {
			// A failed auth key returns 600, so pushServiceTask does not rerun it.
			e.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
			return map;
		}

		String res;
		try {

			String reqUrl = serverUrl + "rcv_init_badgeNo.ctl";

			requestMap = new HashMap<String, String>();
			requestMap.put("AUTHKEY", mAuthKey);

			requestMap.put("DEVICE_ID", dId);
			requestMap.put("PNSID", pnsid);
			requestMap.put("APP_ID", PushUtils.getAppId(context));
			requestMap.put("BADGENO", badgeNo);
			requestMap.put("PSID", psid);
			requestMap.put("CUID", cuid);

			PushNetworkManager http = new PushNetworkManager();
			http.setTimeout(PushUtils.getIntFromStorage(
					"KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
			res = http.post(reqUrl, requestMap, context);

			checkHeader(res, map);
			PushLog.d(TAG, "###badge count 초기화 : " + res);
		} catch (Exception e2) {
			e2.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"" + e2.getMessage() + "\"");
		}

		return map;
	}

	/**
	 * obj must be a JSONObject. Only PNSID is read from it, and it defaults to "" when missing or
	 * unreadable. The device id is sent as DEVICE_ID.
	 */
	private Map<String, String> reqAppAlive(final Context ctx, Object obj) {
		JSONObject jsonObj = (JSONObject) obj;

		String regId = PushUtils.getDeviceId(ctx);
		String pnsid;
		try {
			pnsid = jsonObj.has("PNSID") ? jsonObj.getString("PNSID") : "";
		} catch (JSONException e4) {
			e4.printStackTrace();
			pnsid = "";
		}

		String serverUrl = PushUtils.getStringFromStorage(
				"RECEIVER_SERVER_URL", ctx, "");

		String cuid = PushUtils.getCUID(ctx, "", pnsid);

		Map<String, String> requestMap = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("RESULT_CODE", "200");
		map.put("RESULT_MSG", "SUCCESS");
		String psid = (pnsid.equals("GCM") ? PushUtils.getStringFromStorage(
				"GCM_PSID", ctx) : PushUtils.getStringFromStorage(
				"UPNS_PSID", ctx));

		try {
			mAuthKey = getAuthKey(ctx, cuid, psid,
					PushUtils.getStringFromStorage(
							"RECEIVER_SERVER_URL", ctx, ""),
					pnsid);
		} catch (Exception e) {
			e.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
			return map;
		}

		String res;
		try {

			String url = serverUrl + "rcv_appAlive.ctl";

			requestMap = new HashMap<String, String>();
			requestMap.put("AUTHKEY", mAuthKey);
			requestMap.put("APP_ID", PushUtils.getAppId(ctx));
			requestMap.put("PSID", psid);
			requestMap.put("CUID", cuid);
			requestMap.put("DEVICE_ID", regId);
			requestMap.put("PNSID", pnsid);

			PushNetworkManager http = new PushNetworkManager();
			http.setTimeout(PushUtils.getIntFromStorage(
					"KEY_RECEIVER_SERVER_TIMEOUT", ctx, 10000));
			res = http.post(url, requestMap, ctx);

			checkHeader(res, map);
			PushLog.d(TAG, "### appalive result : " + res);
		} catch (Exception e2) {
			e2.printStackTrace();
			map.put("RESULT_CODE", "600");
			map.put("RESULT_MSG", "\"" + e2.getMessage() + "\"");
		}

		return map;
	}

	/**
	 * Overwrites RESULT_CODE with the trimmed header code and maps "0000" to "200". For example, "
	 * 0000 " becomes "200", while "40100" is kept and triggers the auth rerun. BODY is stored only
	 * when it is a JSON object. If the text is not JSON, the map is left unchanged. A missing
	 * HEADER throws a NullPointerException, which only the caller's catch handles.
	 */
	private void checkHeader(String res, Map<String, String> map) {

		JSONObject result;
		try {
			result = new JSONObject(res);
			String resultCode = result.optJSONObject("HEADER")
					.optString("RESULT_CODE").trim();
			map.put("RESULT_CODE", resultCode);

			if (resultCode.equals("0000")) {
				map.put("RESULT_CODE", "200");
			}

			JSONObject body = result.optJSONObject("BODY");
			if (body != null)
				map.put("BODY", body.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The key from the last request on this instance. Every request that fetches a key overwrites
	 * it, including a value set through setAuthKey.
	 */
	public String getAuthKey() {
		return mAuthKey;
	}

	public void setAuthKey(String mAuthKey) {
		this.mAuthKey = mAuthKey;
	}
}
