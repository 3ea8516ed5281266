package mpush.eclipse.paho.client.mqttv3;

/**
 * Stands in for the push library's own build of the Paho connect options: the served
 * org.eclipse.paho ones plus the time to wait for a ping's answer (used by MqttClient.sendNotifyAll).
 */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {
	private int keepAliveWaitSecs = 10;

	public void setKeepAliveWaitSecs(int seconds) {
		keepAliveWaitSecs = seconds;
	}

	public int getKeepAliveWaitSecs() {
		return keepAliveWaitSecs;
	}
}
