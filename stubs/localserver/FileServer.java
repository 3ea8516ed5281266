package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the file server (resource update zips, upload/download) on 127.0.0.1, on a
 * free port chosen at start. GET (or a POST that is not multipart) answers the file at the
 * request path under the folder, 404 when there is none. A multipart/form-data POST stores each
 * file part in the folder under the base name of its filename and answers JSON:
 * {"files":[{"name":field,"filename":stored name,"size":bytes}],"fields":{name:value}}.
 */
public class FileServer {
	private final File folder;
	private final HttpServer server;

	public FileServer(File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("multipart/form-data"))
					store(exchange, type);
				else
					serve(exchange);
			} catch (Exception e) {
				answer(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
			}
		});
		server.start();
	}

	/** The base URL, ending with "/" */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile())
			answer(exchange, 404, new byte[0]);
		else
			answer(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private void store(HttpExchange exchange, String type) throws Exception {
		byte[] body = readAll(exchange.getRequestBody());
		byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes("ISO-8859-1");
		JSONArray files = new JSONArray();
		JSONObject fields = new JSONObject();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int end = indexOf(body, delimiter, headersStart);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headersStart);
			if (end < 0 || headersEnd < 0 || headersEnd > end)
				break;
			String headers = new String(body, headersStart, headersEnd - headersStart, "UTF-8");
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end - 2);
			String name = param(headers, "name");
			String filename = param(headers, "filename");
			if (filename == null || filename.isEmpty()) {
				fields.put(name, new String(content, "UTF-8"));
			} else {
				filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
				FileOutputStream out = new FileOutputStream(new File(folder, filename));
				out.write(content);
				out.close();
				files.put(new JSONObject().put("name", name).put("filename", filename).put("size", content.length));
			}
			start = end;
		}
		answer(exchange, 200, new JSONObject().put("files", files).put("fields", fields).toString().getBytes("UTF-8"));
	}

	private static String param(String headers, String key) {
		int pos = headers.indexOf("; " + key + "=\"");
		return pos < 0 ? null : headers.substring(pos + key.length() + 4, headers.indexOf('"', pos + key.length() + 4));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
