package mpush.eclipse.paho.client.mqttv3.internal.comms;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for the push library's own Paho build's SSL switch: with private SSL on (the app's
 * KEY_IS_PRIVATE_SSL) an ssl:// MQTT connection accepts the server's own certificate.
 */
public class MqttUtil {
	private static boolean privateSSL = false;

	public static void setPrivateSSL(boolean on) {
		privateSSL = on;
	}

	public static boolean isPrivateSSL() {
		return privateSSL;
	}

	public static SocketFactory trustAllSocketFactory() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String type) {}
				public void checkServerTrusted(X509Certificate[] chain, String type) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, new SecureRandom());
			return context.getSocketFactory();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
