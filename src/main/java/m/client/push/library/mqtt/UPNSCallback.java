package m.client.push.library.mqtt;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import m.client.push.library.common.PushLog;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.utils.PushUtils;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Takes what the MQTT broker delivers on the device's topic (its PSID): each new message (SEQNO
 * not seen before) goes to the app's receivers as {@code <package>.UPNS_MESSAGE_ARRIVED} with the
 * JSON, the PSID and message_encrypt ("Y" when the config's data-encryption is on); a lost
 * connection is made again.
 */
public class UPNSCallback implements MqttCallback {
	private static final String TAG = "UPNSCallback";
	private final Context context;

	public UPNSCallback(Context context) {
		// The application context, so the callback holds no activity however long the client
		// lives.
		this.context = context.getApplicationContext();
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
		PushLog.d(TAG, "message on " + topic + ": " + payload);
		// A payload that is not JSON throws out of messageArrived, and Paho then closes the
		// connection. A missing SEQNO reads as empty text, not null.
		String seqno = new JSONObject(payload).optString("SEQNO");
		if (PushUtils.isSavedSeqNos(context, seqno))
			return;
		// The SEQNO is recorded before the broadcast, so a redelivery of it is dropped by the
		// check above.
		PushUtils.setPushSeqNos(context, seqno);
		Intent intent = new Intent(context.getPackageName() + ".UPNS_MESSAGE_ARRIVED");
		intent.putExtra("JSON", payload);
		intent.putExtra("PSID", PushUtils.getStringFromStorage("UPNS_PSID", context));
		// Only the stored API_TYPE "UPNC" marks the payload as encrypted.
		intent.putExtra("message_encrypt", "UPNC".equals(PushUtils.getStringFromStorage("API_TYPE", context)) ? "Y" : "N");
		PushUtils.registerAndBroadCastForAndroidManifest(context, ".UPNS_MESSAGE_ARRIVED", intent);
	}

	@Override
	public void connectionLost(Throwable cause) {
		PushLog.e(TAG, "connection lost: " + cause);
		// Runs on Paho's thread. The reconnect is left to UPNSJobService.
		UPNSJobService.getInstance().scheduleReconnect(context);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		PushLog.d(TAG, "delivered " + token.getMessageId());
	}
}
