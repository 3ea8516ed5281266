package mpush.eclipse.paho.client.mqttv3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mpush.eclipse.paho.client.mqttv3.internal.comms.MqttUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Stands in for the push library's own build of the Paho MQTT client: the served
 * org.eclipse.paho client 1.2.5 plus the calls that build adds: acknowledging a message by its
 * key (MESSAGEID) when acks are manual, and checking the connection with a ping at once.
 */
public class MqttClient extends org.eclipse.paho.client.mqttv3.MqttClient {
	private final boolean manualAck;
	private final Map<String, MqttMessage> unacked = new ConcurrentHashMap<String, MqttMessage>();
	private long pingWaitMillis = 10000;

	public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
		this(serverURI, clientId, persistence, false);
	}

	/** manualAck: each message stays unacknowledged until pubAck(its MESSAGEID) */
	public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence, boolean manualAck) throws MqttException {
		super(serverURI, clientId, persistence);
		this.manualAck = manualAck;
		setManualAcks(manualAck);
	}

	@Override
	public void setCallback(final MqttCallback callback) {
		super.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
				callback.connectionLost(cause);
			}

			public void messageArrived(String topic, MqttMessage message) throws Exception {
				if (manualAck)
					unacked.put(new JSONObject(new String(message.getPayload(), "UTF-8")).optString("MESSAGEID"), message);
				callback.messageArrived(topic, message);
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
				callback.deliveryComplete(token);
			}
		});
	}

	@Override
	public void connect(org.eclipse.paho.client.mqttv3.MqttConnectOptions options) throws MqttException {
		if (options instanceof MqttConnectOptions)
			pingWaitMillis = ((MqttConnectOptions) options).getKeepAliveWaitSecs() * 1000L;
		if (MqttUtil.isPrivateSSL() && getServerURI().startsWith("ssl:"))
			options.setSocketFactory(MqttUtil.trustAllSocketFactory());
		super.connect(options);
	}

	/** Waits for the disconnect at most 10 s, so a connect stuck on the network cannot hold the caller */
	@Override
	public void disconnect(long quiesceTimeout) throws MqttException {
		aClient.disconnect(quiesceTimeout, null, null).waitForCompletion(10000);
	}

	/** Acknowledges the message whose MESSAGEID is key */
	public void pubAck(String key) throws MqttException {
		MqttMessage message = unacked.remove(key);
		if (message != null)
			messageArrivedComplete(message.getId(), message.getQos());
	}

	/** Pings the broker now (when due) and waits up to the keep-alive wait for its answer */
	public void sendNotifyAll() throws MqttException {
		IMqttToken ping = aClient.checkPing(null, null);
		if (ping != null)
			ping.waitForCompletion(pingWaitMillis);
	}
}
