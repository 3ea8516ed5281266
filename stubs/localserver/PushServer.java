package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the push server on 127.0.0.1, on a free port chosen at start: the form POSTs to
 * the *.ctl endpoints the push library calls, the UMPC JSON calls (mobile/last-session,
 * mobile/purchase) and the error log (log/). Answers are {"HEADER":{"RESULT_CODE","RESULT_BODY"},
 * "BODY":[...]} ("0000" = success), worked out from the request and what earlier requests left:
 * auth keys are issued and checked (an unknown one gets 40100), a registration keeps the device
 * under its PSID (a new one, "P" and a number, when it comes without), with its CUID, CNAME,
 * groups, badge and last alive time, and names the MQTT broker; a message is published (QoS 1,
 * topic = PSID) through the broker to every device of the app whose CUID is a target; receive and
 * read acks, sessions, purchases and logs are recorded.
 */
public class PushServer {
	public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();
	public final Map<String, Set<String>> groups = new ConcurrentHashMap<String, Set<String>>();
	public final List<Map<String, String>> acks = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<JSONObject> sessions = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> purchases = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final Set<String> authKeys = ConcurrentHashMap.newKeySet();
	private final AtomicInteger psids = new AtomicInteger();
	private final AtomicInteger seqnos = new AtomicInteger();
	private final HttpServer server;
	private final URI broker;
	private MqttClient publisher;

	/** brokerUri: tcp://host:port of the MQTT broker the devices connect to */
	public PushServer(String brokerUri) throws IOException {
		broker = URI.create(brokerUri);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] reply;
			try {
				reply = handle(exchange).toString().getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				reply = ("{\"HEADER\":{\"RESULT_CODE\":\"500\",\"RESULT_BODY\":" + JSONObject.quote(String.valueOf(e)) + "},\"BODY\":[{}]}")
						.getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			FileServer.answer(exchange, 200, reply);
		});
		server.start();
	}

	/** The base URL, ending with "/" */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		try {
			if (publisher != null)
				publisher.disconnect();
		} catch (Exception e) {
		}
	}

	private JSONObject handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().substring(1);
		String body = new String(FileServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		if (path.startsWith("mobile/")) {
			JSONObject request = new JSONObject(body);
			(path.endsWith("purchase") ? purchases : sessions).add(request);
			return new JSONObject().put("code", 200).put("message", path.substring(7) + " of " + request.optString("cuid") + " kept");
		}
		Map<String, String> p = new ConcurrentHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (path.startsWith("log")) {
			logs.add(p);
			return answer("0000", "OK", new JSONArray());
		}
		if (path.equals("asking_authorization.ctl")) {
			String key = UUID.randomUUID().toString();
			authKeys.add(key);
			return ok(new JSONObject().put("AUTHKEY", key));
		}
		boolean noAuth = path.startsWith("rcv_register_sen");
		if (!noAuth && !authKeys.contains(String.valueOf(p.get("AUTHKEY"))))
			return answer("40100", "unknown auth key", new JSONArray().put(new JSONObject()));
		String psid = String.valueOf(p.get("PSID"));
		Map<String, String> device = devices.get(psid);
		switch (path) {
		case "rcv_register_service.ctl":
		case "new_rcv_register_service_and_user.ctl":
			if (psid.isEmpty() || psid.equals("null"))
				psid = String.format("P%06d", psids.incrementAndGet());
			device = new ConcurrentHashMap<String, String>(p);
			device.remove("AUTHKEY");
			device.put("PSID", psid);
			device.put("BADGENO", "0");
			devices.put(psid, device);
			String key = UUID.randomUUID().toString();
			authKeys.add(key);
			return ok(brokerOf(new JSONObject().put("AUTHKEY", key).put("PSID", psid)));
		case "rcv_get_service.ctl":
			return ok(new JSONObject().put("ISREGISTERED", device == null ? "N" : "Y"));
		case "rcv_register_sent_ack.ctl":
		case "rcv_register_send_result.ctl":
			acks.add(p);
			return ok(new JSONObject());
		case "rcv_register_message.ctl":
			return answer("0000", "OK", send(p.get("APP_ID"), p.get("CUID"), p.get("MESSAGE"), p.get("EXT"), p.get("SENDERCODE")));
		case "reAllocateUpns.ctl":
			return answer("0000", "OK", brokerOf(new JSONObject()));
		}
		if (device == null)
			return answer(path.equals("rcv_comm_configuration.ctl") ? "500" : "404", "device " + psid + " is not registered", new JSONArray().put(new JSONObject()));
		switch (path) {
		case "rcv_delete_service.ctl":
			devices.remove(psid);
			groups.remove(psid);
			return ok(new JSONObject());
		case "rcv_register_user.ctl":
			device.put("CUID", p.get("CUID"));
			device.put("CNAME", p.containsKey("CNAME") ? p.get("CNAME") : "");
			return ok(brokerOf(new JSONObject()));
		case "rcv_register_usergroup_user.ctl":
			groups.computeIfAbsent(psid, k -> ConcurrentHashMap.newKeySet()).add(p.get("GROUPSEQ"));
			return ok(new JSONObject());
		case "rcv_delete_usergroup_user.ctl":
			groups.getOrDefault(psid, Collections.emptySet()).remove(p.get("GROUPSEQ"));
			return ok(new JSONObject());
		case "rcv_init_badgeNo.ctl":
			device.put("BADGENO", p.get("BADGENO"));
			return ok(new JSONObject());
		case "rcv_appAlive.ctl":
			device.put("ALIVE", String.valueOf(System.currentTimeMillis()));
			return ok(new JSONObject());
		case "rcv_comm_configuration.ctl":
			return answer("0000", "OK", new JSONObject().put("RECONNECT_PERIOD", "5").put("KEEPALIVE_PERIOD", "1").put("SERVICE_STOP", "N")
					.put("CONNECT_IP", broker.getHost()).put("CONNECT_PORT", String.valueOf(broker.getPort())));
		}
		return answer("404", "no endpoint " + path, new JSONArray().put(new JSONObject()));
	}

	/**
	 * Publishes the message to every device of the app whose CUID is in the comma list cuids;
	 * answers with its SEQNO and the PSIDs it went to
	 */
	public synchronized JSONObject send(String appId, String cuids, String message, String ext, String sender) throws Exception {
		if (publisher == null) {
			publisher = new MqttClient(broker.toString(), "PushServer" + server.getAddress().getPort(), new MemoryPersistence());
			publisher.connect();
		}
		String seqno = String.valueOf(seqnos.incrementAndGet());
		JSONArray sent = new JSONArray();
		List<String> targets = Arrays.asList(String.valueOf(cuids).split(","));
		for (Map<String, String> device : devices.values()) {
			if (!targets.contains(device.get("CUID")) || !String.valueOf(appId).equals(device.get("APP_ID")))
				continue;
			int badge = Integer.parseInt(device.get("BADGENO")) + 1;
			device.put("BADGENO", String.valueOf(badge));
			JSONObject payload = new JSONObject().put("SEQNO", seqno).put("MESSAGEID", seqno + "-" + device.get("PSID"))
					.put("CUID", device.get("CUID")).put("PSID", device.get("PSID")).put("MESSAGE", message).put("EXT", ext == null ? "" : ext)
					.put("SENDERCODE", sender).put("SENDDATE", String.valueOf(System.currentTimeMillis())).put("DB_IN", "Y").put("BADGENO", String.valueOf(badge));
			publisher.publish(device.get("PSID"), payload.toString().getBytes(StandardCharsets.UTF_8), 1, false);
			sent.put(device.get("PSID"));
		}
		return new JSONObject().put("SEQNO", seqno).put("PSIDS", sent);
	}

	private JSONObject brokerOf(JSONObject body) throws Exception {
		return body.put("UPNSIP", broker.getHost()).put("PORT", String.valueOf(broker.getPort()));
	}

	private static JSONObject ok(JSONObject body) throws Exception {
		return answer("0000", "OK", new JSONArray().put(body));
	}

	private static JSONObject answer(String code, String message, Object body) throws Exception {
		return new JSONObject().put("HEADER", new JSONObject().put("RESULT_CODE", code).put("RESULT_BODY", message)).put("BODY", body);
	}
}
