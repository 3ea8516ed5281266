package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.json.JSONObject;

/**
 * Stands in for the app's data server (JSON "TR" protocol) on 127.0.0.1, on a free port chosen
 * at start. Each request {"head":{...,"screen_id"},"body":...} is answered from itself:
 * {"head":{"result_code":"200","result_msg":"OK","screen_id":<same>},"body":<the request body>},
 * with the request's user_com_code header echoed. A request with no body, or one that is not
 * JSON, gets result_code "400" and an empty body.
 */
public class TrServer {
	private final HttpServer server;

	public TrServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			JSONObject reply = new JSONObject();
			try {
				JSONObject head = new JSONObject();
				reply.put("head", head);
				String trCode = exchange.getRequestHeaders().getFirst("user_com_code");
				if (trCode != null)
					exchange.getResponseHeaders().set("user_com_code", trCode);
				try {
					JSONObject request = new JSONObject(new String(FileServer.readAll(exchange.getRequestBody()), "UTF-8"));
					head.put("screen_id", request.getJSONObject("head").optString("screen_id"));
					reply.put("body", request.get("body"));
					head.put("result_code", "200").put("result_msg", "OK");
				} catch (Exception e) {
					head.put("result_code", "400").put("result_msg", "The request has no JSON body: " + e.getMessage());
					reply.put("body", new JSONObject());
				}
			} catch (Exception e) {
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			FileServer.answer(exchange, 200, reply.toString().getBytes("UTF-8"));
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
}
