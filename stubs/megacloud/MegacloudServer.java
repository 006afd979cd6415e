/*
 * A stand-in for the Megacloud service, which is gone: a small HTTP server on 127.0.0.1 that the
 * tests and the example start in-process. It keeps each account's files in a folder of its own
 * under the folder it is given and does the real work there. Sign-in is a plain stand-in: the
 * sign-in page approves the account named by user_name, with no password, and signatures are not
 * checked. As OAuth 1.0 asks, a request's oauth_timestamp must be in seconds, within five minutes
 * of the clock.
 */
package megacloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MegacloudServer implements HttpHandler {
	private static final String API = "/3p/v1";
	private static final String ROOT = "full_megacloud";
	private static final Pattern OAUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** An error reply: the HTTP code and the service's error_code. */
	private static class ServiceError extends Exception {
		final int code;
		final String errorCode;

		ServiceError(int code, String errorCode, String detail) {
			super(detail);
			this.code = code;
			this.errorCode = errorCode;
		}
	}

	private final HttpServer server;
	private final Path folder;
	private final SecureRandom random = new SecureRandom();
	// request token -> the account that approved it, "" until then
	private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	// access token -> account
	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();

	/**
	 * Starts the service on a free port of 127.0.0.1, keeping the accounts' files under folder.
	 */
	public MegacloudServer(Path folder) throws IOException {
		this(folder, 0);
	}

	/**
	 * Starts the service on the given port of 127.0.0.1, such as the one of a service stopped
	 * before.
	 */
	public MegacloudServer(Path folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/**
	 * The origin, such as http://127.0.0.1:8080. The API lies under it at /3p/v1 and the sign-in
	 * page at /oauth/v1/authorize.
	 */
	public String getOrigin() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
			}
			if (path.equals("/oauth/v1/authorize")) {
				authorize(ex, params);
				return;
			}
			Map<String, String> oauth = new HashMap<String, String>();
			String header = ex.getRequestHeaders().getFirst("Authorization");
			Matcher m = OAUTH_FIELD.matcher(header == null ? "" : header);
			while (m.find()) {
				oauth.put(m.group(1), decode(m.group(2)));
			}
			String timestamp = oauth.getOrDefault("oauth_timestamp", "");
			if (!timestamp.matches("\\d{1,12}")
					|| Math.abs(Long.parseLong(timestamp) - System.currentTimeMillis() / 1000) > 300) {
				throw new ServiceError(401, "timestamp_refused", "oauth_timestamp " + timestamp);
			}
			String call = path.startsWith(API + "/") ? path.substring(API.length()) : path;
			JSONObject response;
			if (call.equals("/oauth/request_token")) {
				String token = newToken();
				requestTokens.put(token, "");
				response = new JSONObject().put("oauth_token", token)
						.put("oauth_token_secret", newToken());
			} else if (call.equals("/oauth/access_token")) {
				response = accessToken(oauth.get("oauth_token"), params.get("oauth_verifier"));
			} else {
				String user = accounts.get(String.valueOf(oauth.get("oauth_token")));
				if (user == null) {
					throw new ServiceError(401, "invalid_token", "unknown token");
				}
				Path home = folder.resolve(user);
				Files.createDirectories(home);
				if (call.equals("/account/info")) {
					response = new JSONObject().put("user_name", user);
				} else if (call.startsWith("/fs/download/" + ROOT + "/")) {
					Path file = resolve(home, call.substring(("/fs/download/" + ROOT).length()));
					if (!Files.isRegularFile(file)) {
						throw new ServiceError(404, "path_not_found", "no such file");
					}
					send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
					return;
				} else {
					response = files(home, call, params, type, body);
				}
			}
			reply(ex, 200, new JSONObject().put("status", "SUCCESS"), response);
		} catch (ServiceError e) {
			try {
				reply(ex, e.code, new JSONObject().put("status", "ERROR")
						.put("error_code", e.errorCode).put("error_detail", e.getMessage()), null);
			} catch (JSONException e2) {
				send(ex, 500, "text/plain", new byte[0]);
			}
		} catch (JSONException e) {
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	/**
	 * The sign-in page: approves the request token for user_name and sends the browser back to
	 * the callback with the token and a verifier.
	 */
	private void authorize(HttpExchange ex, Map<String, String> params)
			throws IOException, ServiceError {
		String token = params.get("oauth_token");
		String user = params.get("user_name");
		if (token == null || !requestTokens.containsKey(token)) {
			throw new ServiceError(401, "invalid_token", "unknown request token");
		}
		if (user == null || user.isEmpty()) {
			throw new ServiceError(400, "bad_request", "no user_name");
		}
		String verifier = newToken();
		requestTokens.put(token, user);
		verifiers.put(token, verifier);
		ex.getResponseHeaders().set("Location", params.get("oauth_callback") + "?oauth_token="
				+ encode(token) + "&oauth_verifier=" + encode(verifier));
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private JSONObject accessToken(String token, String verifier)
			throws ServiceError, JSONException {
		String user = token == null ? null : requestTokens.get(token);
		if (user == null) {
			throw new ServiceError(401, "invalid_token", "unknown request token");
		}
		if (user.isEmpty() || verifier == null || !verifier.equals(verifiers.get(token))) {
			throw new ServiceError(401, "invalid_verifier", "bad verifier");
		}
		requestTokens.remove(token);
		verifiers.remove(token);
		String access = newToken();
		accounts.put(access, user);
		return new JSONObject().put("oauth_token", access).put("oauth_token_secret", newToken());
	}

	/**
	 * The /fs calls other than download. Each answers with the entry it lists or leaves behind.
	 */
	private JSONObject files(Path home, String call, Map<String, String> params, String type,
			byte[] body) throws IOException, ServiceError, JSONException {
		if (call.startsWith("/fs/list/" + ROOT + "/")) {
			Path dir = existing(home, call.substring(("/fs/list/" + ROOT).length()));
			JSONObject entry = entry(home, dir);
			if (Files.isDirectory(dir)) {
				JSONArray content = new JSONArray();
				try (Stream<Path> children = Files.list(dir)) {
					for (Path child : children.sorted().toList()) {
						content.put(entry(home, child));
					}
				}
				entry.put("content", content);
			}
			return entry;
		} else if (call.startsWith("/fs/upload/" + ROOT + "/")) {
			Path file = resolve(home, call.substring(("/fs/upload/" + ROOT).length()));
			if (!Files.isDirectory(file.getParent()) || Files.isDirectory(file)) {
				throw new ServiceError(404, "path_not_found", "no folder to upload into");
			}
			Files.write(file, filePart(type, body));
			return entry(home, file);
		} else if (call.equals("/fs/create_folder")) {
			Path dir = resolve(home, params.get("path"));
			if (Files.exists(dir)) {
				throw new ServiceError(403, "already_exists", "target already there");
			}
			Files.createDirectories(dir);
			return entry(home, dir);
		} else if (call.equals("/fs/delete")) {
			Path target = existing(home, params.get("path"));
			try (Stream<Path> all = Files.walk(target)) {
				for (Path p : all.sorted(Comparator.reverseOrder()).toList()) {
					Files.delete(p);
				}
			}
			return new JSONObject().put("path", params.get("path"));
		} else if (call.equals("/fs/rename")) {
			Path from = existing(home, params.get("path"));
			return moveTo(home, from, from.resolveSibling(String.valueOf(params.get("new_name"))),
					false);
		} else if (call.equals("/fs/copy") || call.equals("/fs/move")) {
			Path from = existing(home, params.get("from_path"));
			return moveTo(home, from, resolve(home, params.get("to_path")),
					call.equals("/fs/copy"));
		}
		throw new ServiceError(404, "not_found", "no such call: " + call);
	}

	/**
	 * Moves or copies from to to, folders with what they hold. to must not exist, and its folder
	 * must.
	 */
	private JSONObject moveTo(Path home, Path from, Path to, boolean copy)
			throws IOException, ServiceError, JSONException {
		if (Files.exists(to)) {
			throw new ServiceError(403, "already_exists", "target already there");
		}
		if (!Files.isDirectory(to.getParent())) {
			throw new ServiceError(404, "path_not_found", "no such folder");
		}
		if (!copy) {
			Files.move(from, to);
			return entry(home, to);
		}
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : all.toList()) {
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		}
		return entry(home, to);
	}

	private JSONObject entry(Path home, Path p) throws IOException, JSONException {
		boolean dir = Files.isDirectory(p);
		SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z",
				Locale.ENGLISH);
		return new JSONObject()
				.put("path", "/" + home.relativize(p).toString().replace('\\', '/'))
				.put("type", dir ? "DIRECTORY" : "FILE")
				.put("bytes", dir ? 0 : Files.size(p))
				.put("modified", formatter.format(new Date(Files.getLastModifiedTime(p).toMillis())));
	}

	private static Path resolve(Path home, String path) throws ServiceError {
		if (path == null) {
			throw new ServiceError(400, "bad_request", "no path");
		}
		String relative = path.replaceAll("^/+", "");
		return relative.isEmpty() ? home : home.resolve(relative);
	}

	private static Path existing(Path home, String path) throws ServiceError {
		Path p = resolve(home, path);
		if (!Files.exists(p)) {
			throw new ServiceError(404, "path_not_found", "no such path: " + path);
		}
		return p;
	}

	/**
	 * The bytes of the multipart part named "file".
	 */
	private static byte[] filePart(String type, byte[] body) throws ServiceError {
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			throw new ServiceError(400, "bad_request", "not a multipart body");
		}
		String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim();
		// ISO-8859-1 maps each byte to one char and back, so the file's bytes survive.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd >= 0 && part.substring(0, headerEnd).contains("name=\"file\"")) {
				// the part ends with the CRLF that comes before the next boundary
				return part.substring(headerEnd + 4, part.length() - 2)
						.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		throw new ServiceError(400, "bad_request", "no file part");
	}

	private String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		return token.toString();
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}
		return params;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, int code, JSONObject result, JSONObject response)
			throws IOException, JSONException {
		JSONObject json = new JSONObject().put("result", result);
		if (response != null) {
			json.put("response", response);
		}
		send(ex, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data)
			throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
