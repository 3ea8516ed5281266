/*
 * Turns broadcast requests, each naming an operation in its "BUNDLE" extra, into calls on
 * GCMReceiverService, and sends each call's result back to the app as a new broadcast. onReceive
 * loads the push configuration, picks a branch by exact match on the bundle name, reads that
 * branch's payload from the intent and starts the service call. The call runs inside an anonymous
 * subclass, and its taskCompleted override builds the reply. The reply is a
 * "<package>.ACTION_COMPLETED" intent with API_TYPE "GCM", a reply bundle name (usually the
 * request name without its "GCM_" part) and the result map as text in RESULT. Several callbacks
 * send no reply when the configured push type is "ALL".
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.service.GCMReceiverService;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each branch creates a new GCMReceiverService subclass, so no state is shared between requests
 * except the PushHandler singleton and values in storage.
 */
public class GcmActionReceiver extends BroadcastReceiver {
	private static final String TAG = GcmActionReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// This runs before the try block, so an exception thrown while loading the configuration
		// is not caught by the handler at the end of this method.
		PushHandler.getInstance().initPushConfigInfo(context);
		try {
			final String bundle = intent.getStringExtra("BUNDLE");

			// Intents without a BUNDLE extra are only logged, at the final else, and get no reply.
			if (bundle != null) {
				final String local_broadcast = intent.getStringExtra("LOCAL_BROADCAST");

				Logger.v(local_broadcast);

				// A null action makes this line throw; the outer catch logs it and nothing is
				// dispatched.
				Logger.d(intent.getAction().toString());
				Logger.i(intent.getExtras().toString());

				// A mismatched action is only logged and dispatch still goes ahead. For a package
				// "com.example", the expected action is "com.example.ACTION_GCM".
				if (!intent.getAction().equals(context.getPackageName() + ".ACTION_GCM")) {
					Logger.i("[GcmActionReceiver] Not Support Action : " + context.getPackageName()
							+ ".ACTION_GCM");
				}
				// Bundle names are matched exactly, case and leading dot included. Any name not
				// listed falls through to the "Not supported" log.
				if (bundle.equals(".GCM_IS_REGISTERED_SERVICE")) {
					// If the extra is absent, the cast yields null, and null is passed to
					// checkOnService as is.
					PushServiceInfo servicePolicy = (PushServiceInfo) intent.getSerializableExtra("upns_checkon_info");
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							try {
								// The results are copied into a HashMap, and RESULT carries its
								// toString(), text such as "{a=1, b=2}" and not JSON. Receivers
								// must parse that format, and the key order is not fixed.
								Map<String, String> result = new HashMap<String, String>();
								result.putAll(results);
								PushLog.d(TAG,"[GCMActionReceiver] ACTION_GCM_CHECKON_SERVICE task Completed! taskNo: " + result.toString());
								task_intent.putExtra("BUNDLE", ".IS_REGISTERED_SERVICE");
								task_intent.putExtra("RESULT", result.toString());
								PushUtils.sendBroadcast(context, task_intent);
							} catch (Exception e) {
								Logger.getTraceLog(e);
							}
						}
					}.checkOnService(context, servicePolicy);
				} else if (bundle.equals(".GCM_REG_PUSHSERVICE")) {
					 PushServiceInfo info = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");
					 
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							// When the configured push type is "ALL", this registration sends no
							// reply broadcast; otherwise it replies with ".REG_PUSHSERVICE".
							if(!"ALL".equals(PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType())){
								try {
									Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
									task_intent.putExtra("API_TYPE", "GCM");
									Map<String, String> result = new	HashMap<String, String>();
									result.putAll(results);
									Logger.d(result.toString());
									task_intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
									task_intent.putExtra("RESULT", result.toString());
									PushUtils.sendBroadcast(context, task_intent);
								} catch (Exception e) {
									Logger.getTraceLog(e);
								}
							}
						}
					}.registService(context, info);
				} else if (bundle.equals(".GCM_REG_SERVICE_AND_USER")) {
					 PushServiceInfo info = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							Logger.d(result.toString());
							
							// Any exception in this block is swallowed without logging, so a
							// failed reply leaves no trace.
							try {
								// In "ALL" mode, the reply goes out only if the stored flag
								// KEY_BROADCAST_FCM is true, and the flag counts as false when it
								// was never stored. In any other mode, the reply is always sent.
								if("ALL".equals(PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType())){
									if(PushUtils.getBoolFromStorage("KEY_BROADCAST_FCM", context, false)){
										task_intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
										task_intent.putExtra("RESULT", result.toString());
										PushUtils.sendBroadcast(context, task_intent);
										Logger.i(result.toString());
									}
								}else {
									task_intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
									task_intent.putExtra("RESULT", result.toString());
									PushUtils.sendBroadcast(context, task_intent);
								}
							} catch (Exception e) {
							}
						}
					}.registServiceAndUser(context, info);
				} else if (bundle.equals(".GCM_REG_SERVICE_AND_USER_FOR_CHANGE")) {
					// This uses the same payload key and service call as the branch above, but it
					// replies under ".REG_SERVICE_AND_USER_FOR_CHANGE" and has no flag check.
					PushServiceInfo info = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							PushLog.d(TAG,"[GcmActionReceiver] ACTION_REG_PUSHSERVICE task Completed! map.toString(): " + result.toString());
							// Unlike the plain registration branch, this callback has no try
							// block, so a failure while sending escapes taskCompleted.
							if(!"ALL".equals(PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType())){
								task_intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE");
								task_intent.putExtra("RESULT", result.toString());
								PushUtils.sendBroadcast(context, task_intent);
							}
						}
					}.registServiceAndUser(context, info);
				} else if (bundle.equals(".GCM_UPDATE_PUSHSERVICE_DATE")) {
					PushServiceInfo info = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							PushLog.d(TAG,"[GcmActionReceiver] ACTION_GCM_UPDATE_PUSHSERVICE_DATE task Completed! map.toString(): " + result.toString());
							// The reply reuses ".REG_PUSHSERVICE", so a listener cannot tell a
							// date update from a registration by the bundle name alone.
							task_intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
							task_intent.putExtra("RESULT", result.toString());
							PushUtils.sendBroadcast(context, task_intent);
						}
					}.updatePushServiceDate(context, info);
				} else if (bundle.equals(".GCM_UNREG_PUSHSERVICE")) {
					// Unregistering reads no payload extra; the service gets only the context.
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							PushLog.d(TAG,"[GcmActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! map.toString(): " + result.toString());
							if(!"ALL".equals(PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType())){
								task_intent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
								task_intent.putExtra("RESULT", result.toString());
								PushUtils.sendBroadcast(context, task_intent);
							}
						}
					}.unRegistService(context);
				} else if (bundle.equals(".GCM_REG_USER")) {
					PushServiceInfo info = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							PushLog.d(TAG,"[GcmActionReceiver] ACTION_REG_USER task Completed! map.toString(): " + result.toString());
							// The reply is sent only when the push type is not "ALL", the same
							// rule the other registration callbacks use.
							if(!"ALL".equals(PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType())){
								task_intent.putExtra("BUNDLE", ".REG_USER");
								task_intent.putExtra("RESULT", result.toString());
								PushUtils.sendBroadcast(context, task_intent);
							}
						}
					}.registPushUser(context, info);
				} else if (bundle.equals(".GCM_UNREG_USER")) {
					PushServiceInfo info = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							PushLog.d(TAG,"[GcmActionReceiver] ACTION_UNREG_USER task Completed! map.toString(): " + result.toString());
							// This reply is sent whatever the push type is, unlike the gated
							// registration replies.
							task_intent.putExtra("BUNDLE", ".UNREG_USER");
							task_intent.putExtra("RESULT", result.toString());
							PushUtils.sendBroadcast(context, task_intent);
						}
					}.unregistPushUser(context, info);
				} else if (bundle.equals(".GCM_SEND_MESSAGE")) {
					// The payload is a serialized SendMessageInfo. A missing extra gives null,
					// which is handed to sendMessage.
					SendMessageInfo send_msg_info 	= (SendMessageInfo) intent.getSerializableExtra("send_msg_info");
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							PushLog.d(TAG,"[GcmActionReceiver] ACTION_SEND_MESSAGE task Completed! map.toString(): " + result.toString());
							task_intent.putExtra("BUNDLE", ".SEND_MESSAGE");
							task_intent.putExtra("RESULT", result.toString());
							PushUtils.sendBroadcast(context, task_intent);
						}
					}.sendMessage(context, send_msg_info);
				} else if (bundle.equals(".GCM_READ_CONFIRM")) {
					// Read confirmations take a ReadMessageInfo from "read_msg_info" and go
					// through sendReadAck.
					ReadMessageInfo read_msg_info = (ReadMessageInfo) intent.getSerializableExtra("read_msg_info");
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							PushLog.d(TAG,"[GcmActionReceiver] ACTION_READ_CONFIRM task Completed! map.toString(): " + result.toString());
							task_intent.putExtra("BUNDLE", ".READ_CONFIRM");
							task_intent.putExtra("RESULT", result.toString());
							PushUtils.sendBroadcast(context, task_intent);
						}
					}.sendReadAck(context, read_msg_info);
				} else if (bundle.equals(".GCM_RECEIVE_CONFIRM")) {
					// Receive confirmations also use ReadMessageInfo, read from
					// "receive_msg_info", but call sendSentAck instead of sendReadAck.
					ReadMessageInfo read_msg_info = (ReadMessageInfo) intent.getSerializableExtra("receive_msg_info");
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							PushLog.d(TAG,"[GcmActionReceiver] ACTION_GCM_RECEIVE_CONFIRM task Completed! map.toString(): " + result.toString());
							task_intent.putExtra("BUNDLE", ".RECEIVE_CONFIRM");
							task_intent.putExtra("RESULT", result.toString());
							PushUtils.sendBroadcast(context, task_intent);
						}
					}.sendSentAck(context, read_msg_info);
				} else if (bundle.equals(".GCM_INITBADGENO")) {
					String badge_info = intent.getStringExtra("badge_info");
					JSONObject jObj = null;
					try {
						// If badge_info is not valid JSON, the exception is printed, jObj stays
						// null, and initBadgeNo is still called with null.
						jObj = new JSONObject(badge_info);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							PushLog.d(TAG,"[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! map.toString(): " + result.toString());
							task_intent.putExtra("BUNDLE", ".INITBADGENO");
							task_intent.putExtra("RESULT", result.toString());
							PushUtils.sendBroadcast(context, task_intent);
						}
					}.initBadgeNo(context, jObj);
				} else if (bundle.equals(".GCM_APPALIVE")) {
					String applive_info = intent.getStringExtra("app_alive_info");
					JSONObject jObj = null;
					try {
						// As with the badge branch, a parse failure leaves jObj null, and the
						// request is still sent.
						jObj = new JSONObject(applive_info);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							// The result map is only logged. task_intent is filled in but not
							// used, and the callback records the app-alive update through
							// PushUtils instead.
							Logger.d(" [GcmActionReceiver] ACTION_GCM_APPALIVE task Completed! taskNo: " + result.toString());
							// the completion intent is not broadcast for this task
							PushUtils.setAppAliveUpdate(context, "GCM_APPALIVE_UPDATE");
						}
					}.reqAppAvlie(context, jObj);
				} else if (bundle.equals(".GCM_REG_GROUP")) {
					// Group data is passed to regGroup as the raw string, without being parsed
					// here.
					String group_info = intent.getStringExtra("group_info");
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							PushLog.d(TAG,"[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
							task_intent.putExtra("BUNDLE", ".REG_GROUP");
							task_intent.putExtra("RESULT", result.toString());
							PushUtils.sendBroadcast(context, task_intent);
						}
					}.regGroup(context, group_info);
					
				} else if (bundle.equals(".GCM_UNREG_GROUP")) {
					// This uses the same "group_info" extra as group registration, with unregGroup
					// and the ".UNREG_GROUP" reply.
					String group_info = intent.getStringExtra("group_info");
					new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> results) {
							Intent task_intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							task_intent.putExtra("API_TYPE", "GCM");
							Map<String, String> result = new	HashMap<String, String>();
							result.putAll(results);
							PushLog.d(TAG,"[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
							task_intent.putExtra("BUNDLE", ".UNREG_GROUP");
							task_intent.putExtra("RESULT", result.toString());
							PushUtils.sendBroadcast(context, task_intent);
						}
					}.unregGroup(context, group_info);
				} else {
					// An unknown bundle name gets only this log line and no ACTION_COMPLETED
					// reply.
					PushLog.d(TAG,"[GcmActionReceiver] Not supported GCM action!");
				}
			} else {
				Logger.i("[GcmActionReceiver] Empty Bundle !!");
			}

		} catch (final Exception e) {
			// This catch covers the dispatch above it. It covers exceptions in a taskCompleted
			// override only when the service runs that override before the starting call returns.
			Logger.getTraceLog(e);
		}
	}
}
