/*
 * Runs a local mosquitto MQTT broker for a test. It binds port 0 to get a free port and starts the
 * broker on it. It then retries a TCP connect every 20 ms for up to 5 s before exposing uri;
 * stop() kills the broker and waits for it.
 */
package m.client.push.library;

import java.net.ServerSocket;
import java.net.Socket;

/** Debian's MQTT broker on a free local port (local-only mode), for as long as a test needs it. */
public class Mosquitto {
	private final Process process;
	public final String uri;

	public Mosquitto() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		process = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		uri = "tcp://127.0.0.1:" + port;
		for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(20)) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw new IllegalStateException("mosquitto did not start on " + port, e);
			}
		}
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
