/*
 * A stand-in for the locker back end (CommonValue.Ip, http://osm.lockerco.example:9092//api/<name>);
 * not part of the app. A small working server for the tests and the start: state in memory, seeded
 * from /locker_backend_seed.json. Replies {"result": n, ...}: 0 success, 1 failure with "message",
 * 2 phone now used on another device, 3 token timed out, 4 unknown token. The SMS gateway is not
 * rebuilt: each code is printed and kept in an outbox (lastCode). Images are served at /files/<name>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LockerBackend {

	private static final String FILES_URL = "http://osm.lockerco.example:9092/files/";
	private static final long TOKEN_TIME_OUT = 20 * 60000; // as the app's CommonValue.TOKEN_TIME_OUT
	private static final long RESEND_WAIT = 60000, CODE_LIFE = 5 * 60000;
	private static final String[] ROW = {"id", "number", "cabinet_number", "grid_box_number", "receiver_name",
			"receiver_phone", "receiver_address", "sender_phone"};
	private static final String[] DETAIL = {"description", "send_datetime", "receiver_name", "express_no",
			"receiver_token", "sender_name", "sender_phone", "status"};
	private static final List<String> SIGNED = Arrays.asList("waitakenum", "waitakelist", "historytakelist",
			"ordermessage", "akeytake", "confirmtake", "confirmtakeagain", "mymessagelist", "feedback",
			"editpersonalnickname", "editpersonalimage");
	private static final String OTHER_DEVICE = "您的账号已在其他设备上登录，请重新登录";

	private static LockerBackend instance;

	/** A value with the server time it was made: a sent code, or a token's phone. */
	private static class Stamp {
		final String value;
		final long at;

		Stamp(String value, long at) {
			this.value = value;
			this.at = at;
		}
	}

	private final HttpServer server;
	private final Random random = new Random();
	private final Map<String, Stamp> codes = new HashMap<>();     // phone -> code not used yet
	private final Map<String, String> outbox = new HashMap<>();   // phone -> last code sent
	private final Map<String, String> devices = new HashMap<>();  // phone -> meid of its latest login
	private final Map<String, Stamp> tokens = new HashMap<>();    // token -> phone
	private final Map<String, String> nicknames = new HashMap<>();
	private final List<String> feedback = new ArrayList<>();
	private final List<String> openings = new ArrayList<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final Map<String, JSONObject> lockers = new HashMap<>();
	private final Map<String, JSONObject> companies = new HashMap<>();
	private JSONObject seed;
	private long clockOffset;

	private LockerBackend() throws IOException {
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9092), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static synchronized LockerBackend start() {
		if (instance == null) {
			try {
				instance = new LockerBackend();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return instance;
	}

	public void stop() {
		synchronized (LockerBackend.class) {
			server.stop(0);
			if (instance == this) {
				instance = null;
			}
		}
	}

	public synchronized void reset() {
		try {
			seed = new JSONObject(new String(resource("/locker_backend_seed.json"), StandardCharsets.UTF_8));
			lockers.clear();
			companies.clear();
			for (JSONObject locker : list("lockers")) {
				lockers.put(locker.getString("id"), locker);
			}
			for (JSONObject company : list("companies")) {
				companies.put(company.getString("pinyin"), company);
			}
		} catch (JSONException | IOException e) {
			throw new IllegalStateException("bad locker back-end seed", e);
		}
		for (Map<?, ?> map : Arrays.asList(codes, outbox, devices, tokens, nicknames, uploads)) {
			map.clear();
		}
		feedback.clear();
		openings.clear();
		clockOffset = 0;
	}

	public synchronized String lastCode(String phone) {
		return outbox.get(phone);
	}

	/** The boxes opened so far, in order: "SZ0001/A0103", with " again" for a reopening. */
	public synchronized List<String> openings() {
		return new ArrayList<>(openings);
	}

	public synchronized void advanceClock(long millis) {
		clockOffset += millis;
	}

	/** Signs a phone in from a device as getverificationcode + appuserlogin would; returns the token. */
	public synchronized String login(String phone, String meid) {
		try {
			JSONObject sent = sendCode(phone);
			// Within the resend wait, the code already at the phone is the one to use.
			if (sent.getInt("result") != 0 && !codes.containsKey(phone)) {
				throw new IllegalArgumentException(sent.getString("message"));
			}
			return signIn(phone, codes.get(phone).value, meid == null ? "" : meid).getString("token");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	private JSONObject call(String name, Map<String, String> p, Map<String, byte[]> files) throws JSONException {
		String phone = p.get("phone");
		String meid = p.containsKey("meid") ? p.get("meid") : "";
		if (name.equals("getverificationcode")) {
			return sendCode(phone);
		} else if (name.equals("appuserlogin")) {
			return signIn(phone, p.get("code"), meid);
		} else if (name.equals("appchecktoken")) {
			return meid.equals(devices.get(phone)) ? ok().put("token", newToken(phone)) : reply(2, OTHER_DEVICE);
		} else if (name.equals("couriercompanylist")) {
			return companyList();
		} else if (!SIGNED.contains(name)) {
			return reply(1, "未知接口：" + name);
		}
		Stamp token = tokens.get(p.get("token"));
		if (token == null || !token.value.equals(phone)) {
			return reply(4, "登录信息无效，请重新登录");
		} else if (!meid.equals(devices.get(phone))) {
			return reply(2, OTHER_DEVICE);
		} else if (now() - token.at > TOKEN_TIME_OUT) {
			return reply(3, "登录已超时，请验证手势密码");
		}
		String cabinet = p.get("cabinetid");
		switch (name) {
		case "waitakenum":
			return ok().put("data", parcels(phone, 1, null).length());
		case "waitakelist":
			return ok().put("data", parcels(phone, 1, null));
		case "historytakelist":
			return ok().put("data", parcels(phone, 2, null));
		case "akeytake":
			return lockers.containsKey(cabinet) ? ok().put("data", parcels(phone, 1, cabinet)) : reply(1, "快递柜不存在");
		case "ordermessage":
			JSONObject parcel = parcel("id", p.get("orderid"), phone);
			if (parcel == null) {
				return reply(1, "快件不存在");
			}
			JSONObject locker = lockers.get(parcel.getString("cabinet_number"));
			return ok().put("data", copy(parcel, DETAIL).put("address", locker.get("address"))
					.put("latitude", locker.get("latitude")).put("longitude", locker.get("longitude")));
		case "confirmtake":
		case "confirmtakeagain":
			return openBox(phone, p.get("orderid"), cabinet, p.get("gridboxid"), name.equals("confirmtakeagain"));
		case "mymessagelist":
			JSONArray messages = new JSONArray();
			for (JSONObject message : sorted(list("messages"), "create_datetime")) {
				if (message.getString("phone").equals(phone)) {
					messages.put(copy(message, "title", "content", "create_datetime"));
				}
			}
			return ok().put("data", messages);
		case "feedback":
			String content = p.containsKey("content") ? p.get("content").trim() : "";
			if (content.isEmpty()) {
				return reply(1, "请填写您的反馈内容");
			}
			feedback.add(phone + ": " + content);
			System.out.println("[LockerBackend] feedback from " + phone + ": " + content);
			return reply(0, "感谢您的反馈");
		case "editpersonalnickname":
			String nickname = p.containsKey("nickname") ? p.get("nickname").trim() : "";
			if (nickname.isEmpty()) {
				return reply(1, "请输入昵称");
			}
			nicknames.put(phone, nickname);
			return ok();
		default: // editpersonalimage, multipart with the file part "logo"
			byte[] image = files.get("logo");
			if (image == null || image.length == 0) {
				return reply(1, "请选择头像图片");
			}
			String type = imageType(image);
			String file = "photo_" + phone + "_" + (uploads.size() + 1) + "."
					+ (type.startsWith("image/") ? type.substring(6).replace("jpeg", "jpg") : "bin");
			uploads.put(file, image);
			return ok().put("logo", FILES_URL + file);
		}
	}

	private JSONObject sendCode(String phone) throws JSONException {
		if (phone == null || !phone.matches("^1[34578]\\d{9}$")) {
			return reply(1, "请正确填写手机号");
		}
		Stamp sent = codes.get(phone);
		if (sent != null && now() - sent.at < RESEND_WAIT) {
			return reply(1, "验证码已发送，请稍后再试").put("data", (now() - sent.at) / 1000);
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, new Stamp(code, now()));
		outbox.put(phone, code);
		System.out.println("[LockerBackend] SMS to " + phone + ": 验证码 " + code);
		return ok();
	}

	private JSONObject signIn(String phone, String code, String meid) throws JSONException {
		Stamp sent = codes.get(phone);
		if (sent == null || now() - sent.at > CODE_LIFE) {
			return reply(1, "验证码已失效，请重新获取");
		} else if (!sent.value.equals(code)) {
			return reply(1, "验证码错误");
		}
		codes.remove(phone);
		devices.put(phone, meid);
		return ok().put("token", newToken(phone));
	}

	private String newToken(String phone) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, new Stamp(phone, now()));
		return token;
	}

	private JSONObject companyList() throws JSONException {
		JSONArray often = new JSONArray();
		JSONArray all = new JSONArray();
		for (JSONObject company : list("companies")) {
			if (company.optBoolean("often")) {
				often.put(company(company));
			}
		}
		List<JSONObject> byPinyin = list("companies");
		byPinyin.sort(Comparator.comparing(company -> company.optString("pinyin")));
		for (JSONObject company : byPinyin) {
			all.put(company(company));
		}
		return ok().put("often", often).put("all", all);
	}

	private JSONObject company(JSONObject company) throws JSONException {
		return copy(company, "pinyin", "short_name").put("logo", FILES_URL + company.getString("logo"));
	}

	/** List rows of the phone's parcels with the status, newest first; cabinet null for every locker. */
	private JSONArray parcels(String phone, int status, String cabinet) throws JSONException {
		JSONArray rows = new JSONArray();
		for (JSONObject parcel : sorted(list("parcels"), status == 2 ? "taken_datetime" : "send_datetime")) {
			if (parcel.getString("receiver_phone").equals(phone) && parcel.getInt("status") == status
					&& (cabinet == null || parcel.getString("cabinet_number").equals(cabinet))) {
				rows.put(copy(parcel, ROW)
						.put("logo", FILES_URL + companies.get(parcel.getString("company")).getString("logo"))
						.put("cabinetaddress", lockers.get(parcel.getString("cabinet_number")).get("address")));
			}
		}
		return rows;
	}

	/** The phone's parcel whose field has the value, or null. */
	private JSONObject parcel(String field, String value, String phone) throws JSONException {
		for (JSONObject parcel : list("parcels")) {
			if (parcel.get(field).toString().equals(value) && parcel.getString("receiver_phone").equals(phone)) {
				return parcel;
			}
		}
		return null;
	}

	/** confirmtake opens the box of a pending parcel and moves it to history; again reopens a taken one. */
	private JSONObject openBox(String phone, String number, String cabinet, String box, boolean again)
			throws JSONException {
		JSONObject locker = lockers.get(cabinet);
		JSONObject parcel = parcel("number", number, phone);
		if (locker == null) {
			return reply(1, "快递柜不存在");
		} else if (parcel == null) {
			return reply(1, "快件不存在");
		} else if (!hasBox(locker, box)) {
			return reply(1, "箱格不存在");
		} else if (!parcel.getString("cabinet_number").equals(cabinet) || !parcel.getString("grid_box_number").equals(box)) {
			return reply(1, "快件不在该箱格中");
		} else if (parcel.getInt("status") != (again ? 2 : 1)) {
			return reply(1, again ? "该快件尚未取出，不能重新开箱" : "该快件已被取出");
		}
		System.out.println("[LockerBackend] open locker " + cabinet + " box " + box + " for parcel " + number
				+ (again ? " (again)" : ""));
		openings.add(cabinet + "/" + box + (again ? " again" : ""));
		if (!again) {
			parcel.put("status", 2).put("taken_datetime", now());
		}
		return ok();
	}

	private static boolean hasBox(JSONObject locker, String box) throws JSONException {
		JSONArray boxes = locker.getJSONArray("boxes");
		for (int i = 0; i < boxes.length(); i++) {
			if (boxes.getString(i).equals(box)) {
				return true;
			}
		}
		return false;
	}

	private List<JSONObject> list(String name) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray array = seed.getJSONArray(name);
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static List<JSONObject> sorted(List<JSONObject> list, String time) {
		list.sort(Comparator.comparingLong(item -> -item.optLong(time)));
		return list;
	}

	private static JSONObject copy(JSONObject from, String... fields) throws JSONException {
		JSONObject to = new JSONObject();
		for (String field : fields) {
			to.put(field, from.get(field));
		}
		return to;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", 0);
	}

	private static JSONObject reply(int result, String message) throws JSONException {
		return new JSONObject().put("result", result).put("message", message);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body;
		try {
			Map<String, String> params = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			readParams(ex, params, files);
			if (path.startsWith("files/")) {
				body = image(path.substring(6));
				status = body == null ? 404 : 200;
				type = body == null ? "text/plain" : imageType(body);
				body = body == null ? "not found".getBytes(StandardCharsets.UTF_8) : body;
			} else {
				synchronized (this) {
					body = call(path.replaceFirst("^api/+", ""), params, files).toString()
							.getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = "{\"result\":1,\"message\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private byte[] image(String name) throws IOException {
		synchronized (this) {
			if (uploads.containsKey(name)) {
				return uploads.get(name);
			}
		}
		return name.matches("[\\w-]+\\.png") && LockerBackend.class.getResource("/" + name) != null
				? resource("/" + name) : null;
	}

	private static String imageType(byte[] data) {
		String head = new String(data, 0, Math.min(4, data.length), StandardCharsets.ISO_8859_1);
		return head.startsWith("\u0089PNG") ? "image/png" : head.startsWith("\u00ff\u00d8") ? "image/jpeg"
				: head.startsWith("GIF") ? "image/gif" : "application/octet-stream";
	}

	/** Query-string and form fields go to params; multipart file parts go to files. */
	private static void readParams(HttpExchange ex, Map<String, String> params, Map<String, byte[]> files)
			throws IOException {
		parseForm(ex.getRequestURI().getRawQuery(), params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("(?i)multipart/form-data.*boundary=\"?([^\";]+)").matcher(
				type == null ? "" : type);
		if (!boundary.find()) {
			parseForm(new String(body, StandardCharsets.UTF_8), params);
			return;
		}
		byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (pos >= 0) {
			int start = pos + delimiter.length - 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd);
			if (next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
			pos = next + 2;
			Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			} else if (head.toLowerCase().contains("filename=")) {
				files.put(name.group(1), content);
			} else {
				params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
	}

	private static void parseForm(String form, Map<String, String> params) {
		for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = LockerBackend.class.getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException(name + " is not on the classpath");
			}
			return in.readAllBytes();
		}
	}
}
