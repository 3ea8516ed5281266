package localserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stands in for the app's socket (binary TR) server on 127.0.0.1, on a free port chosen at
 * start. One request per connection: it reads the client's fixed-length record up to the end
 * of the client's output, then answers one record, a 4-byte big-endian int holding the length
 * of the request record followed by that record as received, and closes the connection.
 */
public class SocketServer {
	private final ServerSocket server;

	public SocketServer() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					byte[] record = FileServer.readAll(socket.getInputStream());
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					out.writeInt(record.length);
					out.write(record);
					out.flush();
				} catch (IOException e) {
					// the server was stopped or the client went away
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}
}
