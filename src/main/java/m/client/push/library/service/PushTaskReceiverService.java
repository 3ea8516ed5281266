/*
 * Each public request maps to one task code and is handed, with its payload, to the inherited
 * pushServiceTask, which runs it. The payload is a PushServiceInfo, ReadMessageInfo or
 * SendMessageInfo, a group sequence string, or a JSONObject. getServerConfig and getReconnectInfo
 * pass null. The GCM and UPNS subclasses differ only in the push type and PSID they pass to
 * unregister.
 */
package m.client.push.library.service;

import android.content.Context;

import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.utils.PushUtils;

import org.json.JSONObject;

/**
 * The push server calls of both push types: each request runs as its push server task; the
 * caller's anonymous subclass gets the result in taskCompleted.
 */
public abstract class PushTaskReceiverService extends ReceiverService {
	public void registService(Context context, PushServiceInfo info) { pushServiceTask(context, info, REGISTER_PUSHSERVICE); }
	public void registServiceAndUser(Context context, PushServiceInfo info) { pushServiceTask(context, info, REGISTER_SERVICE_AND_USER); }
	public void updatePushServiceDate(Context context, PushServiceInfo info) { pushServiceTask(context, info, UPDATE_PUSHSERVICE); }
	public void registPushUser(Context context, PushServiceInfo info) { pushServiceTask(context, info, REGISTER_USER); }
	public void unregistPushUser(Context context, PushServiceInfo info) { pushServiceTask(context, info, UNREGISTER_USER); }
	public void sendSentAck(Context context, ReadMessageInfo info) { pushServiceTask(context, info, SENT_MSG_ACK); }
	public void sendReadAck(Context context, ReadMessageInfo info) { pushServiceTask(context, info, READ_MSG_ACK); }
	public void sendMessage(Context context, SendMessageInfo info) { pushServiceTask(context, info, SEND_MESSAGE); }
	public void checkOnService(Context context, PushServiceInfo info) { pushServiceTask(context, info, IS_REGISTERED_SERVICE); }
	public void getServerConfig(Context context) { pushServiceTask(context, null, GET_SERVER_CONFIG); }
	public void getReconnectInfo(Context context) { pushServiceTask(context, null, GET_RECONNECT_INFO); }
	/**
	 * Unlike the object payloads above, the group sequence travels as a bare string.
	 */
	public void regGroup(Context context, String groupSeq) { pushServiceTask(context, groupSeq, REG_GROUP); }
	public void unregGroup(Context context, String groupSeq) { pushServiceTask(context, groupSeq, UNREG_GROUP); }
	public void initBadgeNo(Context context, JSONObject badge) { pushServiceTask(context, badge, INITBADGENO); }
	public void reqAppAvlie(Context context, JSONObject alive) { pushServiceTask(context, alive, REQ_APPALIVE); }

	/** Unregisters the device as it is stored, under its push type and PSID */
	protected void unregister(Context context, String pnsid, String psid) {
		// The registration is rebuilt from what is stored, so the caller needs no PushServiceInfo
		// of its own. The pnsid argument is the push type: the GCM subclass passes "GCM", and the
		// UPNS subclass passes the stored API_TYPE or "UPNS".
		PushServiceInfo info = new PushServiceInfo();
		info.setPnsid(pnsid);
		info.setPsid(psid);
		info.setCuid(PushUtils.getStringFromStorage("CUID", context));
		// The app id and device id come from PushUtils helpers rather than straight from storage
		// keys.
		info.setAppId(PushUtils.getAppId(context));
		info.setDeviceId(PushUtils.getDeviceId(context));
		info.setPhoneNum(PushUtils.getStringFromStorage("PHONENUM", context));
		info.setReceivertServerUrl(PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context));
		pushServiceTask(context, info, UNREG_PUSHSERVICE);
	}
}
