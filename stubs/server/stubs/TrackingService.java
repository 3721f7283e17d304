/*
 * A stand-in for the courier-tracking service (http://www.kuaidi100.com/query?postid=..&type=..);
 * not part of the app. A small working server for the tests and the start: it looks the waybill
 * up in /tracking_seed.json on the classpath (company pinyin -> waybill number -> state and steps,
 * latest first) and answers {"status":"200","state":n,"data":[{"time","context"}]}, or another
 * status with a "message".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TrackingService {

	private static TrackingService instance;

	private final HttpServer server;
	private final JSONObject waybills;

	private TrackingService() throws IOException, JSONException {
		try (InputStream in = TrackingService.class.getResourceAsStream("/tracking_seed.json")) {
			if (in == null) {
				throw new IOException("/tracking_seed.json is not on the classpath");
			}
			waybills = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static synchronized TrackingService start() {
		if (instance == null) {
			try {
				instance = new TrackingService();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (JSONException e) {
				throw new IllegalStateException("bad tracking seed", e);
			}
		}
		return instance;
	}

	public void stop() {
		synchronized (TrackingService.class) {
			server.stop(0);
			if (instance == this) {
				instance = null;
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		int status = 200;
		String body;
		try {
			body = ex.getRequestURI().getPath().equals("/query")
					? query(params(ex.getRequestURI().getRawQuery())).toString() : null;
		} catch (JSONException e) {
			body = "{\"status\":\"500\",\"message\":\"服务器错误\"}";
		}
		if (body == null) {
			status = 404;
			body = "{\"status\":\"404\",\"message\":\"not found\"}";
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private JSONObject query(Map<String, String> p) throws JSONException {
		String postId = p.containsKey("postid") ? p.get("postid").trim() : "";
		String type = p.containsKey("type") ? p.get("type").trim() : "";
		if (postId.isEmpty() || type.isEmpty()) {
			return new JSONObject().put("status", "400").put("message", "参数错误：请提供运单号和快递公司");
		}
		JSONObject company = waybills.optJSONObject(type);
		if (company == null) {
			return new JSONObject().put("status", "201").put("message", "快递公司参数异常：不支持的快递公司 " + type);
		}
		JSONObject waybill = company.optJSONObject(postId);
		if (waybill == null) {
			return new JSONObject().put("status", "201").put("message", "单号不存在或者已经过期");
		}
		return new JSONObject().put("status", "200").put("state", waybill.getInt("state"))
				.put("data", waybill.getJSONArray("data"));
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}
}
