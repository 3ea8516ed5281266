package mpush.eclipse.paho.client.mqttv3.internal.logging;

import android.content.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stands in for the push library's own Paho build's log switch: sets the level of the served
 * Paho client's java.util.logging output (all in debug mode, warnings otherwise, none when off).
 */
public class PushLog {
	private static final Logger PAHO = Logger.getLogger("org.eclipse.paho.client.mqttv3");
	private static boolean debugOn = false;

	public static void setDebugOn(boolean on) {
		debugOn = on;
	}

	/** "Y" turns the client's log on */
	public static void setUseLogging(String use, Context context) {
		PAHO.setLevel("Y".equalsIgnoreCase(use) ? (debugOn ? Level.ALL : Level.WARNING) : Level.OFF);
	}
}
