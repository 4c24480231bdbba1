// Stand-in for the SDK's platform backend (the game's server is not rebuilt here): a small HTTP server on the
// JDK's com.sun.net.httpserver answering every path the program requests under /v1, with JSON in the
// shapes of the SDK's response models. Members, tokens, characters, transactions, rewards, invites and cash-outs
// live in memory, seeded from stubs/backend/seed.json. Requests must carry the factory's md5 signature. Its
// payment page never takes a payment: every transaction stays unpaid.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {
	private static final String KSeed = "stubs/backend/seed.json";
	private static final String KBase = "/v1";
	private static final String KPaths = " /member /member/profile /member/auth /member/facebook /member/credentials/update /member/support"
			+ " /member/topupHistory /member/invite/init /member/invite/execute /member/update/pushToken /game/server/list /game/server/login"
			+ " /game/client/update /game/init /game/install /game/reward /game/checkReward /game/checkReward/success /billing/topup/init"
			+ " /billing/rates /billing/product/channels /cashout/operators /cashout/execute ";

	private HttpServer mServer;
	private JsonObject mSeed;
	private final Map<String, JsonObject> mMembers = new LinkedHashMap<>(); // by username
	private final Map<String, String> mTokens = new HashMap<>(); // token -> username
	private final Map<String, JsonObject> mChars = new HashMap<>(); // member|server -> character
	private final Map<String, JsonObject> mTxns = new LinkedHashMap<>(); // txn_id -> transaction
	private final Map<String, JsonObject> mRewards = new LinkedHashMap<>(); // member|type -> reward
	private final Map<String, String> mInvites = new HashMap<>(); // invitee id -> inviter id
	private final Map<String, JsonObject> mCashOuts = new LinkedHashMap<>();
	private final Map<String, String> mPushTokens = new HashMap<>(); // member id -> fcm token
	private long mNextId = 1000;
	/** Every request served, as "METHOD path" followed by its parameters, for a run or a test to read. */
	public final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	public static BackendServer start(int aPort) throws IOException {
		BackendServer b = new BackendServer();
		b.mSeed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(KSeed)), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement m : b.mSeed.getAsJsonArray("members")) {
			JsonObject o = m.getAsJsonObject().deepCopy();
			b.mMembers.put(o.get("username").getAsString(), o);
			b.mTokens.put(o.get("mg_token").getAsString(), o.get("username").getAsString());
		}
		b.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
		b.mServer.createContext("/", b::handle);
		b.mServer.setExecutor(Executors.newFixedThreadPool(4));
		b.mServer.start();
		return b;
	}

	public void stop() {
		mServer.stop(0);
		((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + b.getPort() + KBase);
	}

	private void handle(HttpExchange aEx) throws IOException {
		Object out;
		int status = 200;
		try {
			Map<String, String> p = new LinkedHashMap<>();
			parse(aEx.getRequestURI().getRawQuery(), p);
			InputStream in = aEx.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
			parse(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
			String path = aEx.getRequestURI().getPath();
			String base = "http://" + aEx.getRequestHeaders().getFirst("Host") + KBase;
			mRequests.add(aEx.getRequestMethod() + " " + path + " " + p + " " + aEx.getRequestHeaders().keySet());
			synchronized (this) {
				out = path.startsWith(KBase + "/") ? route(path.substring(KBase.length()), p, base, aEx) : null;
			}
			if (out == null) {
				status = 404;
				out = err(-1, "Unknown path " + path, 0);
			}
		} catch (Exception e) {
			status = 500;
			out = err(-2, "Server error: " + e, 0);
		}
		byte[] bytes;
		String type = "application/json; charset=utf-8";
		if (out instanceof byte[]) {
			bytes = (byte[]) out;
			type = "image/png";
		} else {
			if (out instanceof String) type = "text/html; charset=utf-8";
			bytes = (out instanceof String ? (String) out : new GsonBuilder().disableHtmlEscaping().create().toJson(out)).getBytes(StandardCharsets.UTF_8);
		}
		System.out.println(aEx.getRequestMethod() + " " + aEx.getRequestURI().getPath() + " -> " + status);
		aEx.getResponseHeaders().set("Content-Type", type);
		aEx.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = aEx.getResponseBody()) {
			os.write(bytes);
		}
	}

	private Object route(String aPath, Map<String, String> p, String aBase, HttpExchange aEx) throws Exception {
		if (aPath.equals("/member/avatar.png")) return avatar();
		if (aPath.equals("/billing/pay")) return payPage(p);
		if (!KPaths.contains(" " + aPath + " ")) return null;
		boolean page = aPath.equals("/member/profile") || aPath.equals("/member/support") || aPath.equals("/member/topupHistory");
		String bad = checkSign(p);
		if (bad != null) return page ? html("Error", bad) : err(-21, bad, -102);
		JsonObject product = mSeed.getAsJsonObject("products").getAsJsonObject(or(p.get("product_id"), p.get("ref_product")));
		JsonObject me = member(p.get("token"));
		switch (aPath) {
			case "/member/profile":
				return me == null ? html("Profile", "Invalid token.") : html("Profile", "Username: " + esc(str(me, "username")) + "<br>Name: "
						+ esc(str(me, "fullname")) + "<br>E-mail: " + esc(str(me, "email")) + "<br>Member id: " + str(me, "id")
						+ (me.get("temporary_guest").getAsBoolean() ? "<br>Guest account (not verified)" : ""));
			case "/member/support":
				return html("Contact support", "Write to " + (product == null ? "support" : esc(str(product, "sup_email_address")))
						+ (me == null ? "" : " and mention your member id " + str(me, "id")) + ".");
			case "/member/topupHistory": {
				if (me == null) return html("Top-up history", "Invalid token.");
				StringBuilder sb = new StringBuilder("<table border=1><tr><th>Transaction</th><th>Item</th><th>Price</th><th>Status</th></tr>");
				for (JsonObject t : mTxns.values())
					if (str(t, "member_id").equals(str(me, "id")))
						sb.append("<tr><td>").append(str(t, "txn_id")).append("</td><td>").append(esc(str(t, "name"))).append("</td><td>")
								.append(str(t, "price")).append(' ').append(str(t, "currency")).append("</td><td>").append(str(t, "status")).append("</td></tr>");
				return html("Top-up history", sb.append("</table>").toString());
			}
		}
		if (aPath.equals("/game/install") || aPath.equals("/game/init") || aPath.equals("/game/client/update")) {
			if (product == null) return err(-1, "Unknown product", 0);
		} else if (!aPath.equals("/member/auth") && !aPath.equals("/member/update/pushToken") && !aPath.equals("/member/facebook") && me == null) {
			return err(-21, "Your session has expired, please log in again.", -101);
		}
		JsonObject r = ok();
		switch (aPath) {
			case "/member":
				r.add("member", out(me, p.get("token"), aBase));
				return r;
			case "/member/auth": {
				String u = or(p.get("username"), ""), pw = or(p.get("password"), "");
				if (u.isEmpty() || pw.isEmpty()) return err(-38, "Username and password are required.", 0);
				JsonObject m = mMembers.get(u);
				if (m == null) return err(-1, "Username not found.", 0);
				if (!pw.equals(str(m, "password"))) return err(-21, "Wrong password.", 0);
				return login(m, "platform", aBase);
			}
			case "/member/credentials/update": {
				String u = or(p.get("username"), str(me, "username")), pw = p.get("password");
				if (!u.equals(str(me, "username")) && mMembers.containsKey(u)) return err(-11, "Username already taken.", 0);
				if (!"false".equals(p.get("change_password")) && (pw == null || pw.length() < 6))
					return err(-38, "Password must have at least 6 characters.", 0);
				mMembers.remove(str(me, "username"));
				if (me.get("temporary_guest").getAsBoolean()) me.addProperty("fullname", u);
				me.addProperty("is_register", true);
				me.addProperty("username", u);
				if (pw != null) me.addProperty("password", pw);
				if (p.get("email") != null) me.addProperty("email", p.get("email"));
				me.addProperty("temporary_guest", false);
				mMembers.put(u, me);
				mTokens.put(p.get("token"), u);
				r.add("member", out(me, p.get("token"), aBase));
				return r;
			}
			case "/member/invite/init":
				r.addProperty("app_link_url", "https://cgid.example.com/invite?referral=" + str(me, "id"));
				r.addProperty("preview_image_url", aBase + "/member/avatar.png");
				r.addProperty("promo_code", str(me, "id"));
				r.addProperty("promotion_message", str(product, "promotion_message"));
				return r;
			case "/member/invite/execute": {
				String inviter = or(p.get("inviter_id"), "");
				if (inviter.equals(str(me, "id"))) return err(-2, "You cannot invite yourself.", -1);
				if (mInvites.containsKey(str(me, "id"))) return err(-11, "Invite already registered.", -1);
				mInvites.put(str(me, "id"), inviter);
				return msg(r, "Invite registered.");
			}
			case "/member/update/pushToken": {
				Matcher mt = Pattern.compile("uid=(-?\\d+)").matcher(or(aEx.getRequestHeaders().getFirst("MGSDK-Version"), ""));
				mPushTokens.put(mt.find() ? mt.group(1) : "-1", or(p.get("fcm_token"), ""));
				return r;
			}
			case "/game/install": {
				JsonObject i = new JsonObject();
				i.addProperty("install_id", "inst-" + UUID.randomUUID());
				i.addProperty("is_valid", or(p.get("advert_id"), "").isEmpty() ? 0 : 1);
				r.add("install", i);
				return r;
			}
			case "/game/init":
				for (Map.Entry<String, JsonElement> e : product.entrySet())
					if (!e.getKey().equals("promotion_message")) r.add(e.getKey(), e.getValue());
				r.addProperty("api", aBase);
				r.addProperty("url_topup", aBase + "/member/topupHistory");
				r.addProperty("url_logo", aBase + "/member/avatar.png");
				r.addProperty("url_logo_small", aBase + "/member/avatar.png");
				return r;
			case "/game/client/update": {
				JsonObject u = mSeed.getAsJsonObject("client_update");
				int v = Integer.parseInt(or(p.get("version"), "0"));
				if (v >= u.get("version_code").getAsInt()) return err(-1, "The game is up to date.", 0);
				JsonObject info = new JsonObject();
				info.add("url", u.get("url"));
				info.addProperty("required", v < u.get("min_version_code").getAsInt());
				r.add("info", info);
				return r;
			}
			case "/game/server/list":
				r.add("server_list", mSeed.get("servers"));
				return r;
			case "/game/server/login": {
				JsonObject s = server(p.get("server_id"));
				if (s != null && s.get("under_maintenance").getAsBoolean()) return err(-18, "The server is under maintenance.", 0);
				JsonObject c = new JsonObject();
				c.addProperty("char_id", p.get("char_id"));
				c.addProperty("char_name", p.get("char_name"));
				c.addProperty("char_level", p.get("char_level"));
				mChars.put(str(me, "id") + "|" + p.get("server_id"), c);
				return r;
			}
			case "/game/reward":
			case "/game/checkReward":
			case "/game/checkReward/success": {
				String type = or(p.get("type"), "").toLowerCase();
				if (!("," + str(product, "reward_types") + ",").contains("," + type + ",")) return err(-1, "Unknown reward type.", 0);
				String key = str(me, "id") + "|" + type;
				JsonObject rw = mRewards.get(key);
				if (aPath.equals("/game/reward")) {
					if (rw != null) return err(-11, "This reward was already given.", 0);
					rw = new JsonObject();
					rw.addProperty("reward_id", "rw" + (++mNextId));
					rw.addProperty("type", type);
					rw.addProperty("available", true);
					rw.addProperty("params", p.get("params"));
					mRewards.put(key, rw);
					msg(r, "Your " + type + " reward is waiting for you in the game.");
				} else if (aPath.equals("/game/checkReward/success")) {
					if (rw == null || !str(rw, "reward_id").equals(p.get("reward_id"))) return err(-1, "Unknown reward.", 0);
					rw.addProperty("available", false);
				}
				if (rw != null) {
					r.add("reward_id", rw.get("reward_id"));
					r.add("available", rw.get("available"));
				}
				return r;
			}
			case "/billing/product/channels": {
				int level = Integer.parseInt(or(p.get("criteria"), "0"));
				JsonArray a = new JsonArray();
				for (JsonElement e : mSeed.getAsJsonArray("channels"))
					if (e.getAsJsonObject().get("min_level").getAsInt() <= level) a.add(pick(e, "id", "name"));
				r.add("channel_list", a);
				return r;
			}
			case "/billing/rates": {
				JsonArray a = new JsonArray();
				for (JsonElement e : mSeed.getAsJsonArray("rates"))
					if (p.get("channel_id") == null || str(e.getAsJsonObject(), "channel_id").equals(p.get("channel_id")))
						a.add(pick(e, "id", "name", "amount", "in_game_value"));
				r.add("rates", a);
				return r;
			}
			case "/billing/topup/init": {
				JsonObject rate = null;
				for (JsonElement e : mSeed.getAsJsonArray("rates"))
					if (str(e.getAsJsonObject(), "id").equals(p.get("rate_id"))) rate = e.getAsJsonObject();
				if (rate == null || !str(rate, "channel_id").equals(p.get("channel_id"))) return err(-1, "Unknown rate for this channel.", 0);
				JsonObject t = pick(rate, "name", "price", "currency", "amount", "channel_id");
				String id = "T" + (++mNextId);
				t.addProperty("txn_id", id);
				t.addProperty("member_id", str(me, "id"));
				t.addProperty("server_id", p.get("server_id"));
				t.addProperty("char_id", p.get("char_id"));
				t.addProperty("sku", p.get("sku"));
				t.addProperty("status", "unpaid");
				mTxns.put(id, t);
				r.addProperty("txn_id", id);
				boolean post = false;
				for (JsonElement e : mSeed.getAsJsonArray("channels"))
					if (str(e.getAsJsonObject(), "id").equals(str(t, "channel_id"))) post = e.getAsJsonObject().get("post").getAsBoolean();
				if (post) {
					JsonObject u = new JsonObject(), f = new JsonObject();
					u.addProperty("url", aBase + "/billing/pay");
					f.addProperty("txn_id", id);
					f.addProperty("amount", str(t, "price"));
					u.add("post", f);
					r.add("url", u);
				} else {
					r.addProperty("url", aBase + "/billing/pay?txn_id=" + id);
				}
				return r;
			}
			case "/cashout/operators": {
				String phone = or(p.get("phone"), "").replaceFirst("^0", "");
				JsonArray a = new JsonArray();
				for (JsonElement e : mSeed.getAsJsonArray("operators")) {
					JsonObject o = e.getAsJsonObject();
					if (str(o, "dialing_code").equals(p.get("dialing_code")) && prefixed(o, phone)) a.add(pick(o, "name", "nominals"));
				}
				if (a.size() == 0) return err(-1, "No operator serves this phone number.", 0);
				r.add("operator_list", a);
				return r;
			}
			case "/cashout/execute": {
				String sku = or(p.get("sku"), "");
				boolean known = false;
				for (JsonElement e : mSeed.getAsJsonArray("operators"))
					known |= e.getAsJsonObject().get("nominals").toString().contains("\"" + sku + "\"");
				if (!known) return err(-1, "Unknown cash-out item.", 0);
				if (!or(p.get("phone"), "").matches("^0?[0-9]{6,12}$")) return err(-38, "Invalid phone number.", 0);
				JsonObject c = pick(new Gson().toJsonTree(p), "server_id", "dialing_code", "phone", "dev_txn_id", "sku");
				c.addProperty("member_id", str(me, "id"));
				mCashOuts.put("C" + (++mNextId), c);
				return msg(r, "Your cash-out request was received.");
			}
		}
		if (aPath.equals("/member/facebook")) {
			String at = or(p.get("access_token"), "");
			if (at.isEmpty()) return err(-38, "Access token is required.", 0);
			String u = "facebook_" + md5(at).substring(0, 8);
			return login(mMembers.containsKey(u) ? mMembers.get(u) : newMember(u), "facebook", aBase);
		}
		return null;
	}

	private String checkSign(Map<String, String> p) {
		String secret = p.get("app_id") == null ? null : str(mSeed.getAsJsonObject("apps"), p.get("app_id"));
		if (secret == null || secret.isEmpty()) return "Unknown application.";
		StringBuilder plain = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet())
			if (!e.getKey().equals("app_id") && !e.getKey().equals("timestamp") && !e.getKey().equals("sign")) plain.append(e.getValue());
		plain.append(p.get("timestamp")).append(secret);
		return md5(plain.toString()).equals(p.get("sign")) ? null : "Invalid signature.";
	}

	private JsonObject newMember(String aUsername) {
		JsonObject m = new JsonObject();
		m.addProperty("id", ++mNextId);
		m.addProperty("username", aUsername);
		m.addProperty("password", UUID.randomUUID().toString());
		m.addProperty("fullname", aUsername);
		m.addProperty("email", "");
		m.addProperty("vip", false);
		m.addProperty("register_time", System.currentTimeMillis() / 1000);
		m.addProperty("is_register", true);
		m.addProperty("temporary_guest", false);
		m.addProperty("balance", 0);
		mMembers.put(aUsername, m);
		return m;
	}

	private JsonObject login(JsonObject aMember, String aSource, String aBase) {
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, str(aMember, "username"));
		aMember.addProperty("mg_token", token);
		JsonObject r = msg(ok(), "Welcome " + str(aMember, "fullname"));
		JsonObject m = out(aMember, token, aBase);
		m.addProperty("login_source", aSource);
		r.add("member", m);
		return r;
	}

	private JsonObject out(JsonObject aMember, String aToken, String aBase) {
		JsonObject m = aMember.deepCopy();
		m.remove("password");
		m.remove("avatar");
		m.addProperty("mg_token", aToken);
		m.addProperty("image_url", aMember.has("avatar") ? aBase + "/member/avatar.png?u=" + str(aMember, "username") : "");
		return m;
	}

	private JsonObject member(String aToken) {
		String u = aToken == null ? null : mTokens.get(aToken);
		return u == null ? null : mMembers.get(u);
	}

	private JsonObject server(String aId) {
		for (JsonElement e : mSeed.getAsJsonArray("servers"))
			if (str(e.getAsJsonObject(), "server_id").equals(aId) || str(e.getAsJsonObject(), "id").equals(aId)) return e.getAsJsonObject();
		return null;
	}

	private static boolean prefixed(JsonObject aOperator, String aPhone) {
		for (JsonElement e : aOperator.getAsJsonArray("prefixes"))
			if (aPhone.startsWith(e.getAsString())) return true;
		return false;
	}

	private String payPage(Map<String, String> p) {
		JsonObject t = mTxns.get(or(p.get("txn_id"), ""));
		if (t == null) return html("Payment", "Unknown transaction.");
		return html("Payment", "Transaction " + str(t, "txn_id") + ": " + esc(str(t, "name")) + ", " + str(t, "price") + " " + str(t, "currency")
				+ "<br>Status: " + str(t, "status") + "<br>This stand-in takes no payments; the transaction stays unpaid.");
	}

	private static byte[] avatar() throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, 0x3366cc);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	private static JsonObject pick(JsonElement aFrom, String... aKeys) {
		JsonObject o = new JsonObject();
		for (String k : aKeys)
			if (aFrom.getAsJsonObject().has(k)) o.add(k, aFrom.getAsJsonObject().get(k));
		return o;
	}

	private static JsonObject ok() {
		return err(0, "OK", 0);
	}

	private static JsonObject msg(JsonObject aR, String aMessage) {
		aR.addProperty("message", aMessage);
		return aR;
	}

	private static JsonObject err(int aError, String aMessage, int aErrorCode) {
		JsonObject r = new JsonObject();
		r.addProperty("error", aError);
		r.addProperty("message", aMessage);
		r.addProperty("error_code", aErrorCode);
		return r;
	}

	private static String html(String aTitle, String aBody) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + aTitle + "</title></head><body><h1>" + aTitle + "</h1><p>" + aBody + "</p></body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String str(JsonObject o, String aKey) {
		return o == null || !o.has(aKey) || o.get(aKey).isJsonNull() ? "" : o.get(aKey).getAsString();
	}

	private static String or(String a, String b) {
		return a != null ? a : b;
	}

	private static void parse(String aQuery, Map<String, String> aOut) throws IOException {
		if (aQuery == null || aQuery.isEmpty()) return;
		for (String kv : aQuery.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) aOut.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	private static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
