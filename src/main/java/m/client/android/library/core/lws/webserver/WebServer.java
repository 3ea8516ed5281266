/*
 * Runs a small HTTP server on the loopback interface. startThread binds a ServerSocket and records
 * the bound port in both the static field and CommonLibHandler.g_nPort. It then starts a daemon
 * accept loop that hands each connection to its own thread running serve. serve reads the request
 * line, asks open for a stream and answers 200 with the bytes or 404. stopThread closes the
 * socket, which also ends the accept loop.
 */
package m.client.android.library.core.lws.webserver;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.PLog;

/**
 * Local HTTP server on 127.0.0.1 for the app's pages: GET /X answers the file /X under the app's
 * files folder, else the asset X (through WebInfo). The port is g_nPort, or a free one that is then
 * written to g_nPort.
 */
public class WebServer {
	private static final String CLASS_TAG = "WebServer";
	/**
	 * Static, so getLocalServerDomain reports the last bound port for every instance; it stays 0
	 * until a bind succeeds.
	 */
	private static int port = 0;

	private final Context context;
	private ServerSocket serverSocket = null;

	public WebServer(Context context) {
		this.context = context;
	}

	public static String getLocalServerDomain() {
		return "http://127.0.0.1:" + port;
	}

	public void startThread() {
		try {
			// If binding to g_nPort fails, for example because the port is taken, the retry with
			// port 0 lets the system pick any free port.
			serverSocket = new ServerSocket(CommonLibHandler.getInstance().g_nPort, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			try {
				serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e2) {
				PLog.printTrace(e2);
				return;
			}
		}
		// Read back from the socket so that a port-0 bind records the real number that clients
		// must use.
		port = serverSocket.getLocalPort();
		CommonLibHandler.getInstance().g_nPort = port;
		Thread accept = new Thread(CLASS_TAG) {
			@Override
			public void run() {
				// stopThread makes accept throw; the catch logs it and this check then ends the
				// loop, while other accept errors just loop again.
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						new Thread() {
							@Override
							public void run() {
								serve(socket);
							}
						}.start();
					} catch (IOException e) {
						PLog.i(CLASS_TAG, "stopped: " + e.getMessage());
					}
				}
			}
		};
		// A daemon thread, so it does not keep the process alive.
		accept.setDaemon(true);
		accept.start();
	}

	public void stopThread() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			PLog.printTrace(e);
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// Only the request line is read. If the client closes first, readLine gives null,
			// which becomes "null", splits into one element and ends in 404.
			String[] request = String.valueOf(reader.readLine()).split(" ");
			OutputStream out = socket.getOutputStream();
			InputStream body = null;
			String path = "";
			if (request.length >= 2 && request[0].equals("GET")) {
				// The query is cut before decoding, so "GET /res/a%20b.html?v=2 HTTP/1.1" gives
				// "/res/a b.html"; any other method gets 404.
				path = URLDecoder.decode(request[1].split("\\?")[0], "UTF-8");
				body = open(path);
			}
			if (body == null) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
			} else {
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
				// No Content-Length is sent, so the body ends when the socket is closed in
				// finally.
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
						+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
				byte[] buffer = new byte[8192];
				for (int n; (n = body.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				body.close();
			}
			out.flush();
		} catch (IOException e) {
			PLog.printTrace(e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * serve answers 404 whenever this returns null.
	 */
	private InputStream open(String path) throws IOException {
		File file = new File(path);
		String filesDir = context.getFilesDir().getCanonicalPath();
		// Canonical paths resolve ".." and links before the prefix test, and the trailing "/"
		// stops a sibling folder whose name starts the same from matching; directories fail
		// isFile.
		if (file.isFile() && file.getCanonicalPath().startsWith(filesDir + "/"))
			return new FileInputStream(file);
		return WebInfo.getStreamFromAsset(context, path);
	}
}
