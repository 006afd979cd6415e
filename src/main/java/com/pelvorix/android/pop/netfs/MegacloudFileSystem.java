/*
 * Connects a file-browser interface to a cloud storage REST API, signing every call with OAuth 1.0
 * HMAC-SHA1. An account is linked in two steps: getOAuthLoginUrl obtains a request token and keeps
 * its secret in memory, then getUserLoginName trades the returned verifier for an access token,
 * reads the account name and saves the tokens to a config file. File operations look up the
 * caller's tokens in userInfos, which is loaded from that file whenever it is empty. They build a
 * URL or parameter set under a fixed root, send it through request(), and accept the JSON reply
 * only when its result.status is SUCCESS. Uploads run on a background thread that reads from a
 * pipe fed by the returned stream, and setConfigDir must run before tokens are loaded or saved.
 */
package com.pelvorix.android.pop.netfs;

import android.util.Log;

import com.pelvorix.android.pop.netfs.utils.FastPipedInputStream;
import com.pelvorix.android.pop.netfs.utils.HttpUtils;
import com.pelvorix.android.pop.netfs.utils.UploadOutputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MegacloudFileSystem implements INetFileSystem {
	/**
	 * Holds one listing item as parsed from the server: isDir is 1 for a directory and 0
	 * otherwise, mtime is in seconds, and size is in bytes, forced to 0 for directories and for
	 * negative values.
	 */
	private class MegacloudFileCacheEntry {
		public String path = null;
		public int isDir = 0;
		public int mtime = 0;
		public int size = 0;
	}

	/**
	 * Holds the parsed "result" envelope of a reply. getMegacloudResponse fills only status and,
	 * when status is ERROR, errorCode and errorDetail.
	 */
	public class MegacloudResponse {
		public String status;
		public int code;
		public String errorCode;
		public String errorDetail;
		public Object result;
	}

	/**
	 * Builds TLS sockets from its own SSLContext instead of the parent's, so the trust store given
	 * to the constructor reaches only the parent class. The hostname verifier set on the parent is
	 * still applied to every layered socket.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			// The parent needs a trust store to construct; getNewHttpClient passes an empty one.
			super(truststore);
			// use the platform's default trust managers
			sslContext.init(null, null, null);
		}

		/**
		 * Wraps an already connected socket in TLS for the given host. A certificate that does not
		 * match the host makes verify throw an IOException, so the socket is not returned.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
			// as in the parent, the certificate must be for this host
			getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
			return sslSocket;
		}

		/**
		 * Returns an unconnected TLS socket; the HTTP client connects it later.
		 */
		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Multi-valued parameter map kept in sorted order, with keys in a TreeMap and each key's
	 * values in a TreeSet. OAuth signing relies on this order, and the set drops a repeated value
	 * for the same key, so put("a","1") twice leaves one "1".
	 */
	public class HttpParamMap {
		private TreeMap<String, SortedSet<String>> map = new TreeMap<String, SortedSet<String>>();

		public void put(String key, SortedSet<String> value) {
			map.put(key, value);
		}

		/**
		 * Creates the value set on first use of a key, then adds to it.
		 */
		public void put(String key, String value) {
			SortedSet<String> values = map.get(key);
			if (values == null) {
				values = new TreeSet<String>();
				map.put(key, values);
			}
			values.add(value);
		}

		/**
		 * Replaces each key's whole value set with the one from m rather than merging, so for a
		 * key present in both maps the values from m win. The set object is shared, not copied.
		 */
		public void putAll(HttpParamMap m) {
			String[] keys = m.keys();
			for (int i = 0; i < keys.length; i++) {
				map.put(keys[i], m.getValueSet(keys[i]));
			}
		}

		/**
		 * Returns the smallest value in sorted order. For values {"b","a"} it returns "a"; it
		 * returns null for an unknown key or an empty set.
		 */
		public String getFirst(String key) {
			SortedSet<String> values = map.get(key);
			if (values == null || values.isEmpty())
				return null;
			return values.first();
		}

		public String[] getValues(String key) {
			SortedSet<String> values = map.get(key);
			if (values == null || values.isEmpty())
				return null;
			return values.toArray(new String[0]);
		}

		public SortedSet<String> getValueSet(String key) {
			return map.get(key);
		}

		/**
		 * Counts values, not keys: {"a":{"1","2"}, "b":{"3"}} gives 3.
		 */
		public int size() {
			int size = 0;
			for (String key : map.keySet()) {
				size += map.get(key).size();
			}
			return size;
		}

		public boolean isEmpty() {
			return map.isEmpty();
		}

		public void clear() {
			map.clear();
		}

		public SortedSet<String> remove(String key) {
			return map.remove(key);
		}

		public String[] keys() {
			return map.keySet().toArray(new String[0]);
		}

		public boolean containsKey(String key) {
			return map.containsKey(key);
		}
	}

	private class MegacloudUserInfo {
		public String token;
		public String tokenSecret;
	}

	private final String TAG = MegacloudFileSystem.class.getSimpleName();

	/**
	 * Maps an account name to its access token and secret. It is filled by getUserLoginName and
	 * loadMegacloudUserInfos, and written to disk by saveMegacloudUserInfos.
	 */
	private HashMap<String, MegacloudUserInfo> userInfos = new HashMap<String, MegacloudUserInfo>();
	/**
	 * Maps a URL-encoded request token to its request-token secret between getOAuthLoginUrl and
	 * getUserLoginName. It lives only in memory.
	 */
	private HashMap<String, String> requestMap = new HashMap<String, String>();

	private final static String CONFIG_FILE = "Megacloud.cfg";
	/**
	 * Field separator in each config line, which has the form name#####token#####secret.
	 */
	private final static String CONFIG_SPLIT = "#####";

	/**
	 * Directory of the config file. It stays null until setConfigDir runs, and until then load and
	 * save use the path "null/" plus CONFIG_FILE.
	 */
	private String private_storePath = null;

	/**
	 * Builds a new client on every call, with HTTP on port 80, HTTPS on port 443 through
	 * MySSLSocketFactory, UTF-8 content, and a 30-second connect timeout and 30-second read
	 * timeout. The connection manager is thread-safe, but each request() call still builds its own
	 * client.
	 */
	public HttpClient getNewHttpClient() {
		DefaultHttpClient client = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with a null stream creates an empty key store, which must happen before it
			// can be passed on.
			trustStore.load(null, null);
			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			int timeoutConnection = 30 * 1000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			int timeoutSocket = 30 * 1000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);
			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If any TLS or registry setup step throws, a client with library defaults is used
			// instead, without the custom socket factory or the timeouts.
			client = new DefaultHttpClient();
		}
		return client;
	}

	/**
	 * The API base can be replaced with the system property megacloud.url; every endpoint URL in
	 * this class is built from it.
	 */
	private static final String BASE_URL = System.getProperty("megacloud.url",
			"https://api-3p.megacloud.com/3p/v1");

	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";

	private static final String redirect_url = "http://localhost";

	/**
	 * Sets up the parser for the "modified" field of listings, with English day and month names
	 * and a numeric zone offset, for example "Tue, 05 Mar 2013 10:00:00 +0000".
	 */
	public MegacloudFileSystem() {
		formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z",
				Locale.ENGLISH);
	}

	/**
	 * Drops one trailing slash unless the whole string is "/": "/a/b/" becomes "/a/b", and "/"
	 * stays as it is.
	 */
	private String removeLastChar(String s) {
		if (s.endsWith("/") && !s.equals("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Fixed storage root. It is the first path segment of the list, download and upload URLs, and
	 * the "root" parameter of the other file calls.
	 */
	private static final String ROOT = "full_megacloud";

	public void close() {
	}

	public String createShare(String srcPath, String password, String privatePass,
			HashMap<String, Object> args) throws NetFsException {
		return null;
	}

	public boolean removeShare(String srcPath, String shareid,
			String privatePass, HashMap<String, Object> args)
			throws NetFsException {
		return false;
	}

	public boolean isPagingSupported() {
		return false;
	}

	SimpleDateFormat formatter = null;

	/**
	 * Only the private directory is kept, as the location of the token config file; configDir is
	 * ignored.
	 */
	public void setConfigDir(String configDir, String privateDir) {
		private_storePath = privateDir;
	}

	public boolean addServer(String username, String passwd)
			throws NetFsException {
		return authenticate(username, passwd);
	}

	/**
	 * Loads the file first when the map is empty, so that the save below rewrites the stored
	 * accounts minus this one instead of writing an empty file. The save runs outside the lock.
	 */
	public void delServer(String username, String passwd) {
		synchronized (userInfos) {
			if (userInfos.size() == 0) {
				loadMegacloudUserInfos();
			}
			userInfos.remove(username);
		}
		saveMegacloudUserInfos();
	}

	/**
	 * Percent-encodes as UTF-8, then turns the form-style "+" for a space into "%20": "a b+c"
	 * becomes "a%20b%2Bc". A null input gives "".
	 */
	private String urlEncode(String url) {
		String encodeString = null;
		try {
			encodeString = url == null ? "" : URLEncoder.encode(url, HTTP.UTF_8)
					.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodeString;
	}

	/**
	 * Builds a new map with every key and every value encoded, which is the form the signature
	 * base string needs. A key with no values is dropped.
	 */
	private HttpParamMap urlEncode(HttpParamMap param) {
		HttpParamMap encodeParam = new HttpParamMap();
		String[] keys = param.keys();
		String[] values = null;
		for (String key : keys) {
			values = param.getValues(key);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					encodeParam.put(urlEncode(key), urlEncode(values[i]));
				}
			}
		}
		return encodeParam;
	}

	/**
	 * A random UUID string serves as the per-request nonce, so two calls in the same second still
	 * sign differently.
	 */
	private String getOAuthNonce() {
		return urlEncode(UUID.randomUUID().toString());
	}

	/**
	 * Returns the Base64 HMAC-SHA1 of content under key, with surrounding whitespace trimmed. Both
	 * strings are turned into bytes with the platform default charset. On any failure it prints
	 * the trace and returns null.
	 */
	public static String signHmacSHA1(String content, String key) {
		String result = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(), mac.getAlgorithm()));
			byte[] encrypt = mac.doFinal(content.getBytes());
			result = HttpUtils.base64Encode(encrypt).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Adds "?" before the query the first time and "&" afterwards. A "?" at index 0 does not
	 * count.
	 */
	private String appendUrlQuery(String url, String query) {
		if (url.indexOf("?") > 0) {
			url += "&" + query;
		} else {
			url += "?" + query;
		}
		return url;
	}

	/**
	 * Encodes each path segment separately and keeps the slashes between them: "dir one/a+b.txt"
	 * becomes "dir%20one/a%2Bb.txt". String.split drops trailing empty segments, so a trailing
	 * slash is lost ("a/b/" becomes "a/b").
	 */
	private String urlEncodeFilePath(String path) {
		String[] p = path.split("/");
		StringBuilder pathString = new StringBuilder();
		for (int i = 0; i < p.length; i++) {
			pathString.append(urlEncode(p[i]));
			if (i < p.length - 1) {
				pathString.append("/");
			}
		}
		return pathString.toString();
	}

	/**
	 * Reads the whole stream into a string, parses it as one JSON object and always closes the
	 * stream. Any read or parse error gives null.
	 */
	public static JSONObject readJSON(InputStream is) {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		char[] buffer = new char[1024];
		Writer writer = new StringWriter();
		try {
			int n = -1;
			while ((n = rd.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			return new JSONObject(writer.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads the "result" object of a reply. It returns null for a null input or a missing
	 * "result", "status" or error field, so callers treat null like a failed status.
	 */
	private MegacloudResponse getMegacloudResponse(JSONObject json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject result = json.getJSONObject("result");
			String status = result.getString("status");
			MegacloudResponse mres = new MegacloudResponse();
			mres.status = status;
			if (status.equalsIgnoreCase("SUCCESS")) {

			} else if (status.equalsIgnoreCase("ERROR")) {
				mres.errorCode = result.getString("error_code");
				mres.errorDetail = result.getString("error_detail");
			}
			return mres;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the Authorization header value. Sorted oauth_* fields and request parameters form the
	 * base string METHOD&enc(url)&enc(k1=v1&k2=v2...), which is signed with HMAC-SHA1. The header
	 * lists each oauth_* field, including the signature, as k="v", joined by ", " in key order.
	 * Request parameters enter the signature but not the header.
	 */
	private String getSignature(MegacloudUserInfo userinfo, String method,
			String url, HttpParamMap params) {
		HttpParamMap oauth = new HttpParamMap();
		oauth.put("oauth_signature_method", "HMAC-SHA1");

		oauth.put("oauth_consumer_key", urlEncode(APP_KEY));
		if (params != null && params.containsKey("oauth_callback")) {
			oauth.put("oauth_callback",
					urlEncode(params.getFirst("oauth_callback")));
		}
		oauth.put("oauth_nonce", getOAuthNonce());
		// Seconds since the epoch, as OAuth requires.
		oauth.put("oauth_timestamp", "" + System.currentTimeMillis() / 1000);
		String sign = "";
		// The HMAC key is the app secret and the token secret joined by "&"; with no user yet it
		// is the app secret followed by a bare "&".
		if (userinfo != null) {
			oauth.put("oauth_token", urlEncode(userinfo.token));
			sign = APP_SECRET + "&" + userinfo.tokenSecret;
		} else {
			sign = APP_SECRET + "&";
		}
		if (params != null && params.containsKey("oauth_verifier")) {
			oauth.put("oauth_verifier",
					urlEncode(params.getFirst("oauth_verifier")));
		}

		// sort key
		HttpParamMap allParam = new HttpParamMap();
		// The oauth fields go in first, so a key also found in params, such as oauth_callback or
		// oauth_verifier, ends up once, with the value taken from params. Each value is encoded
		// once at this point.
		allParam.putAll(oauth);
		if (params != null) {
			allParam.putAll(urlEncode(params));
		}
		StringBuilder signatureBase = new StringBuilder();
		// The URL must be the bare endpoint without a query, because GET parameters enter the
		// signature through params, not through the URL.
		signatureBase.append(method + "&" + urlEncode(url) + "&");
		StringBuilder paraString = new StringBuilder();
		String[] keys = allParam.keys();
		// The oauth map always has at least four keys, so n is at least 3 and keys[n] below
		// exists. The loop writes every key but the last with a trailing "&".
		int n = keys.length - 1;
		int i = 0;
		for (; i < n; i++) {
			String[] values = allParam.getValues(keys[i]);
			if (values != null) {
				for (int j = 0; j < values.length; j++) {
					paraString.append(keys[i] + "=" + values[j] + "&");
				}
			}
		}
		// After the loop i equals n, so keys[i] here is the last key, whose values are joined
		// without a final "&".
		String values[] = allParam.getValues(keys[n]);
		if (values != null) {
			for (int j = 0; j < values.length; j++) {
				paraString.append(keys[i] + "=" + values[j]);
				if (j < values.length - 1) {
					paraString.append("&");
				}
			}
		}
		// The joined parameter string is encoded a second time as a whole, so "a=b c" becomes
		// "a%3Db%2520c" inside the base string.
		signatureBase.append(urlEncode(paraString.toString()));

		// The Base64 signature is encoded before going into the header, so "+", "/" and "=" appear
		// as %2B, %2F and %3D.
		oauth.put("oauth_signature",
				urlEncode(signHmacSHA1(signatureBase.toString(), sign)));

		StringBuilder header = new StringBuilder();
		header.append("OAuth ");
		keys = oauth.keys();
		n = keys.length - 1;
		for (i = 0; i < n; i++) {
			header.append(keys[i] + "=" + "\"" + oauth.getFirst(keys[i]) + "\""
					+ ", ");
		}
		// The last field is written without the ", " separator, for example: OAuth
		// oauth_consumer_key="k", oauth_nonce="n".
		header.append(keys[n] + "=" + "\"" + oauth.getFirst(keys[i]) + "\"");
		return header.toString();
	}

	/**
	 * Joins every key and value as an encoded query string in sorted order: {"path":"/a b",
	 * "root":"r"} gives "path=%2Fa%20b&root=r". It needs at least one key.
	 */
	private String genParamString(HttpParamMap params) {
		StringBuilder paraString = new StringBuilder();
		String[] keys = params.keys();
		int n = keys.length - 1;
		int i = 0;
		for (; i < n; i++) {
			String[] values = params.getValues(keys[i]);
			if (values != null) {
				for (int j = 0; j < values.length; j++) {
					paraString.append(urlEncode(keys[i]) + "="
							+ urlEncode(values[j]) + "&");
				}
			}
		}
		String values[] = params.getValues(keys[n]);
		if (values != null) {
			for (int j = 0; j < values.length; j++) {
				paraString.append(urlEncode(keys[i]) + "="
						+ urlEncode(values[j]));
				if (j < values.length - 1) {
					paraString.append("&");
				}
			}
		}
		return paraString.toString();
	}

	/**
	 * Sends one signed call and returns the raw response; the caller checks the status and reads
	 * the body. GET puts params in the query string. POST sends a multipart body when a stream is
	 * given and a form body otherwise. Any exception gives null.
	 */
	private HttpResponse request(MegacloudUserInfo userinfo, String method,
			String url, HttpParamMap params, InputStream in) {
		String oauth = getSignature(userinfo, method, url, params);
		if (oauth == null) {
			return null;
		}
		try {
			HttpUriRequest method_request = null;
			// The signature was computed over these same params, so the query built here matches
			// the signed base string.
			if (method.equals("GET")) {
				if (params != null) {
					method_request = new HttpGet(appendUrlQuery(url,
							genParamString(params)));
				} else {
					method_request = new HttpGet(url);
				}
			} else {
				HttpPost method_post = new HttpPost(url);
				if (params != null) {
					String[] keys = params.keys();
					// Multipart upload: each parameter becomes an encoded text part carrying only
					// the first value of its key, followed by the stream as the part named "file".
					if (in != null) {
						MultipartEntity mpe = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						for (int i = 0; i < keys.length; i++) {
							mpe.addPart(urlEncode(keys[i]), new StringBody(
									urlEncode(params.getFirst(keys[i]))));
						}
						mpe.addPart("file", new InputStreamBody(in, "file"));
						method_post.setEntity(mpe);
					} else {
						// Form body with only the first value of each key. The entity does its own
						// encoding, so the raw values are passed.
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								keys.length);
						for (int i = 0; i < keys.length; i++) {
							nameValuePairs.add(new BasicNameValuePair(
									keys[i], params.getFirst(keys[i])));
						}
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
								nameValuePairs);
						method_post.setEntity(entity);
					}
				} else {
					if (in != null) {
						MultipartEntity mpe = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						mpe.addPart("file", new InputStreamBody(in, "file"));
						method_post.setEntity(mpe);
					}
				}
				method_request = method_post;
			}
			if (oauth != null) {
				method_request.addHeader("Authorization", oauth);
			}

			method_request.setHeader("User-Agent", "Es File Explorer");
			// A new client per call, so the 30-second timeouts from getNewHttpClient apply to each
			// request.
			HttpClient httpClient = getNewHttpClient();

			return httpClient.execute(method_request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Turns a parsed entry into the browser's file record, with the name taken from the last path
	 * segment and the file always marked readable and writable. A null entry gives null.
	 */
	public NetFileInfo convertToFileInfo(MegacloudFileCacheEntry file_entry) {
		NetFileInfo file_info = null;
		if (file_entry == null) {
			return file_info;
		}
		file_info = new NetFileInfo();
		file_info.path = file_entry.path;
		file_info.name = getPathName(file_info.path);
		file_info.lastModifiedTime = file_entry.mtime;
		// The entry holds seconds, the record wants milliseconds: an mtime of 5 becomes 5000.
		file_info.lastModifiedTime *= 1000;
		file_info.readable = true;
		file_info.writable = true;
		// A name beginning with "." counts as hidden.
		file_info.hidden = file_info.name.startsWith(".");
		file_info.isDirectory = (file_entry.isDir == 1);
		file_info.size = file_entry.size;
		file_info.folder_type = 0;
		return file_info;
	}

	/**
	 * Returns the text after the last slash once one trailing slash is removed: "/a/b/" gives "b".
	 * It returns null for "/" and for a path with no slash.
	 */
	private String getPathName(String path) {
		String name = null;
		if (!path.equals("/")) {
			String pathString = removeLastChar(path);
			int index = pathString.lastIndexOf('/');
			if (index >= 0) {
				name = pathString.substring(index + 1);
			}
		}
		return name;
	}

	/**
	 * Delegates with no share key.
	 */
	public HashMap<String, MegacloudFileCacheEntry> listFilesInternal(
			String user, String passwd, String path,
			HashMap<String, Object> args) throws NetFsException {
		return listFilesInternal(user, passwd, path, args, null);
	}

	/**
	 * Reads path, type, bytes and modified from one JSON item. A missing path, type or bytes makes
	 * it return null. A "modified" value that does not parse leaves mtime at 0.
	 */
	private MegacloudFileCacheEntry getFileCacheEntry(JSONObject file) {
		MegacloudFileCacheEntry file_entry = null;
		try {
			file_entry = new MegacloudFileCacheEntry();
			file_entry.path = file.getString("path");
			if (file.getString("type").equals("DIRECTORY")) {
				file_entry.isDir = 1;
			}
			if (file_entry.isDir != 0) {
				file_entry.size = 0;
			} else {
				// Only non-directories carry a byte count; a negative count is stored as 0.
				file_entry.size = file.getInt("bytes");
				if (file_entry.size < 0) {
					file_entry.size = 0;
				}
			}
			String mtime = file.getString("modified");
			try {
				// Converts the parsed time to whole seconds, so that it fits the int field.
				Date d = this.formatter.parse(mtime);
				file_entry.mtime = (int) (d.getTime() / 1000);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			return null;
		}
		return file_entry;
	}

	/**
	 * Lists one folder. It returns null when the user has no tokens, the call fails or the HTTP
	 * status is not 200, and an empty map when the reply status is not SUCCESS. Otherwise the map
	 * is keyed by the path each item reports.
	 */
	public HashMap<String, MegacloudFileCacheEntry> listFilesInternal(
			String username, String passwd, String path,
			HashMap<String, Object> args, String shareKey) throws NetFsException {
		try {
			MegacloudUserInfo userinfo = userInfos.get(username);
			if (userinfo == null) {
				return null;
			}
			HashMap<String, MegacloudFileCacheEntry> file_entries = new HashMap<String, MegacloudFileCacheEntry>();
			String list_name = path;
			// The root segment and "/" are already in the URL, so one leading slash is removed:
			// "/docs" is requested as ROOT/docs and "/" as ROOT/ followed by nothing.
			if (path.indexOf("/") == 0) {
				list_name = path.substring(1);
			}
			String url = BASE_URL + "/fs/list/" + urlEncode(ROOT) + "/"
					+ urlEncodeFilePath(list_name);

			HttpResponse res = request(userinfo, "GET", url, null, null);

			if (res == null) {
				return null;
			} else if (res.getStatusLine().getStatusCode() != 200) {
				Log.e(TAG, "getUserLoginName failed");
				return null;
			} else {
				JSONObject json = readJSON(res.getEntity().getContent());
				MegacloudResponse mres = getMegacloudResponse(json);
				// A reply the server reports as not successful reads as an empty folder rather
				// than as a failure.
				if (mres == null || !mres.status.equalsIgnoreCase("SUCCESS")) {
					return file_entries;
				}

				// The folder's children are read from response.content.
				JSONObject result = json.getJSONObject("response");
				// get content
				JSONArray sub_list = result.getJSONArray("content");
				int n = sub_list.length();
				for (int i = 0; i < n; i++) {
					MegacloudFileCacheEntry file_entry = getFileCacheEntry(sub_list
							.getJSONObject(i));
					// Items are keyed by the server path, so the returned map uses the same keys.
					file_entries.put(file_entry.path, file_entry);
				}
			}
			return file_entries;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Map<String, NetFileInfo> listFiles(String user, String passwd,
			String path, boolean updateCache, INetRefreshCallback callback,
			HashMap<String, Object> args) throws NetFsException {
		return listFiles(user, passwd, path, updateCache, callback, args, null);
	}

	/**
	 * Loads stored tokens if none are in memory, then converts each raw entry to a file record
	 * under the same key. Null from the internal listing is passed on as null.
	 */
	public Map<String, NetFileInfo> listFiles(String user, String passwd,
			String path, boolean updateCache, INetRefreshCallback callback,
			HashMap<String, Object> args, String shareKey) throws NetFsException {
		if (userInfos.size() == 0) {
			loadMegacloudUserInfos();
		}
		try {
			Map<String, MegacloudFileCacheEntry> new_entries = listFilesInternal(
					user, passwd, path, args);
			if (new_entries == null) {
				return null;
			}
			HashMap<String, NetFileInfo> map = new HashMap<String, NetFileInfo>();
			Iterator<String> itor = new_entries.keySet().iterator();
			while (itor.hasNext()) {
				String key = itor.next();
				MegacloudFileCacheEntry entry = new_entries.get(key);
				NetFileInfo info = convertToFileInfo(entry);
				if (info != null) {
					map.put(key, info);
				}
			}
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The root is taken to exist without a call; any other path exists when getFileInfo finds it.
	 */
	public boolean exists(String user, String passwd, String path)
			throws NetFsException {
		if (path.equals("/")) {
			return true;
		}
		NetFileInfo file_info = getFileInfo(user, passwd, path);
		if (file_info == null) {
			return false;
		}
		return true;
	}

	/**
	 * Directories are made with create_folder; the root needs no call and counts as created.
	 */
	public boolean createFile(String user, String passwd, String path,
			boolean bDirectory) throws NetFsException {
		if (path.equals("/")) {
			return true;
		}
		if (bDirectory) {
			// The folder path is sent without its trailing slash: "/a/b/" is sent as "/a/b".
			String ppath = removeLastChar(path);
			MegacloudUserInfo userinfo = userInfos.get(user);
			if (userinfo == null) {
				Log.e(TAG, "createFile failed to get user info");
				return false;
			}
			try {
				String url = BASE_URL + "/fs/create_folder";
				HttpParamMap param = new HttpParamMap();
				param.put("root", ROOT);
				param.put("path", ppath);

				HttpResponse res = request(userinfo, "GET", url, param, null);

				if (res == null) {
					return false;
				} else if (res.getStatusLine().getStatusCode() != 200) {
					Log.e(TAG, "createFile failed");
					return false;
				} else {
					JSONObject json = readJSON(res.getEntity().getContent());
					MegacloudResponse mres = getMegacloudResponse(json);
					if (mres == null
							|| !mres.status.equalsIgnoreCase("SUCCESS")) {
						return false;
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			// A file is made by opening an upload stream for the path and closing it at once with
			// no bytes written. A failed open or close returns false.
			OutputStream out = getFileOutputStream(user, passwd, path, 0);
			if (out == null) {
				return false;
			}
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * Deleting the root is refused without a call. Other paths go to the delete endpoint, and true
	 * is returned only for HTTP 200 with a SUCCESS status.
	 */
	public boolean deleteFile(String user, String passwd, String path)
			throws NetFsException {
		if (path.equals("/")) {
			return false;
		}
		MegacloudUserInfo userinfo = userInfos.get(user);
		if (userinfo == null) {
			Log.e(TAG, "deleteFile failed to get user info");
			return false;
		}
		try {
			String url = BASE_URL + "/fs/delete";
			HttpParamMap param = new HttpParamMap();
			param.put("root", ROOT);
			param.put("path", path);

			HttpResponse res = request(userinfo, "GET", url, param, null);

			if (res == null) {
				return false;
			} else if (res.getStatusLine().getStatusCode() != 200) {
				Log.e(TAG, "deleteFile failed");
				return false;
			} else {
				JSONObject json = readJSON(res.getEntity().getContent());
				MegacloudResponse mres = getMegacloudResponse(json);
				if (mres == null || !mres.status.equalsIgnoreCase("SUCCESS")) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Renames within the same folder: the server gets the source path and only the last segment of
	 * dst as new_name.
	 */
	public boolean renameFile(String user, String passwd, String src, String dst)
			throws NetFsException {
		try {
			MegacloudUserInfo userinfo = userInfos.get(user);
			if (userinfo == null) {
				Log.e(TAG, "renameFile failed to get user info");
				return false;
			}
			String url = BASE_URL + "/fs/rename";
			HttpParamMap param = new HttpParamMap();
			param.put("root", ROOT);
			// For dst "/a/new.txt", new_name is "new.txt"; a trailing slash on dst is removed
			// first.
			param.put("new_name", getPathName(dst));
			param.put("path", src);

			HttpResponse res = request(userinfo, "GET", url, param, null);

			if (res == null) {
				return false;
			} else if (res.getStatusLine().getStatusCode() != 200) {
				Log.e(TAG, "renameFile failed");
				return false;
			} else {
				JSONObject json = readJSON(res.getEntity().getContent());
				MegacloudResponse mres = getMegacloudResponse(json);
				if (mres == null || !mres.status.equalsIgnoreCase("SUCCESS")) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copy and move share moveCopyFile and differ only in the endpoint URL.
	 */
	public boolean copyFile(String user, String passwd, String src, String dst)
			throws NetFsException {
		String url = BASE_URL + "/fs/copy";
		return moveCopyFile(url, user, passwd, src, dst);
	}

	public boolean moveFile(String user, String passwd, String src, String dst)
			throws NetFsException {
		String url = BASE_URL + "/fs/move";
		return moveCopyFile(url, user, passwd, src, dst);
	}

	/**
	 * Sends from_path and to_path under the fixed root and returns true only for HTTP 200 with a
	 * SUCCESS status.
	 */
	public boolean moveCopyFile(String url, String user, String passwd,
			String src, String dst) throws NetFsException {
		MegacloudUserInfo userinfo = userInfos.get(user);
		if (userinfo == null) {
			Log.e(TAG, "movecCopyFile failed to get user info");
			return false;
		}
		try {
			HttpParamMap param = new HttpParamMap();
			param.put("root", ROOT);
			param.put("from_path", src);
			param.put("to_path", dst);

			HttpResponse res = request(userinfo, "GET", url, param, null);

			if (res == null) {
				return false;
			} else if (res.getStatusLine().getStatusCode() != 200) {
				Log.e(TAG, "renameFile failed");
				return false;
			} else {
				JSONObject json = readJSON(res.getEntity().getContent());
				MegacloudResponse mres = getMegacloudResponse(json);
				if (mres == null || !mres.status.equalsIgnoreCase("SUCCESS")) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Calls the list endpoint on the path itself and reads the "response" object as the
	 * description of that path.
	 */
	public NetFileInfo getFileInfo(String user, String passwd, String path)
			throws NetFsException {
		MegacloudUserInfo userinfo = userInfos.get(user);
		if (userinfo == null) {
			Log.e(TAG, "getFileInfo failed to get user info");
			return null;
		}
		try {

			NetFileInfo mi = new NetFileInfo();
			mi.path = path;
			mi.name = getPathName(path);

			String list_name = path;
			if (path.indexOf("/") == 0) {
				list_name = path.substring(1);
			}
			String url = BASE_URL + "/fs/list/" + urlEncode(ROOT) + "/"
					+ urlEncodeFilePath(list_name);

			HttpResponse res = request(userinfo, "GET", url, null, null);

			if (res == null) {
				return null;
			} else if (res.getStatusLine().getStatusCode() != 200) {
				Log.e(TAG, "getFileInfo failed");
				return null;
			} else {
				JSONObject json = readJSON(res.getEntity().getContent());
				MegacloudResponse mres = getMegacloudResponse(json);
				if (mres == null || !mres.status.equalsIgnoreCase("SUCCESS")) {
					return null;
				}
				JSONObject result = json.getJSONObject("response");
				// A response that cannot be parsed into an entry yields null from
				// convertToFileInfo, so the method returns null.
				MegacloudFileCacheEntry entry = getFileCacheEntry(result);
				mi = convertToFileInfo(entry);
			}
			return mi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns 0 both for an empty file and for a path whose info could not be read.
	 */
	public long getFileLength(String user, String passwd, String path)
			throws NetFsException {
		NetFileInfo mf = getFileInfo(user, passwd, path);
		if (mf == null) {
			return 0;
		}
		return mf.size;
	}

	/**
	 * Downloads the file and returns the response body stream. The caller owns the stream and must
	 * close it.
	 */
	public InputStream getFileInputStream(String user, String passwd,
			String path, long offset) throws NetFsException {
		synchronized (userInfos) {
			if (userInfos.size() == 0) {
				loadMegacloudUserInfos();
			}
		}
		MegacloudUserInfo userinfo = userInfos.get(user);
		if (userinfo == null) {
			Log.e(TAG, "getFileInputStream failed to get user info");
			return null;
		}
		try {
			String list_name = path;
			if (path.indexOf("/") == 0) {
				list_name = path.substring(1);
			}
			String url = BASE_URL + "/fs/download/" + urlEncode(ROOT) + "/"
					+ urlEncodeFilePath(list_name);

			HttpResponse res = request(userinfo, "GET", url, null, null);

			if (res == null) {
				return null;
			} else if (res.getStatusLine().getStatusCode() != 200) {
				Log.e(TAG, "getFileInputStream failed");
				return null;
			} else {
				InputStream in = res.getEntity().getContent();
				// the download starts at byte zero, so the bytes before offset are skipped
				long skipped = 0;
				// skip may move fewer bytes than asked. For an offset of 10000 and skips of 4096,
				// 4096 and 1808, the loop runs three times. A skip result of 0 or less ends the
				// loop early.
				while (skipped < offset) {
					long n = in.skip(offset - skipped);
					if (n <= 0) {
						break;
					}
					skipped += n;
				}
				return in;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a stream whose bytes flow through a pipe into an upload run on a new thread. The
	 * stream is returned before the upload finishes, and the upload's success reaches it through
	 * setResult.
	 */
	public OutputStream getFileOutputStream(String user, String passwd,
			String path, long length) throws NetFsException {
		synchronized (userInfos) {
			if (userInfos.size() == 0) {
				loadMegacloudUserInfos();
			}
		}
		final MegacloudUserInfo userinfo = userInfos.get(user);
		if (userinfo == null) {
			Log.e(TAG, "getFileOutputStream failed to get user info");
			return null;
		}
		try {
			// The caller writes into uploadstream, and the connected FastPipedInputStream is what
			// the upload thread reads as the multipart file part.
			UploadOutputStream uploadstream = new UploadOutputStream();
			final FastPipedInputStream in = new FastPipedInputStream();
			try {
				in.connect(uploadstream);
			} catch (IOException e1) {
				Log.e(TAG, "Can't create pipe stream");
				return null;
			}

			// Builds the upload URL the same way the download does, then blocks in request() while
			// the body is read from the pipe.
			Thread upload_thread = new Thread() {
				public void run() {
					try {
						String list_name = path;
						if (list_name.indexOf("/") == 0) {
							list_name = list_name.substring(1);
						}
						String url = BASE_URL + "/fs/upload/"
								+ urlEncode(ROOT) + "/"
								+ urlEncodeFilePath(list_name);

						HttpResponse res = request(userinfo, "POST", url, null, in);

						if (res == null) {
							Log.e(TAG,
									"getFileOutputStream fail to request");
						} else if (res.getStatusLine().getStatusCode() != 200) {
							Log.e(TAG, "getFileInputStream failed");
						} else {
							// Success is recorded only for HTTP 200; the reply body is not
							// checked.
							uploadstream.setResult(true);
						}
						// Ends the pipe, so a writer still waiting for room fails rather than
						// waiting for ever.
						in.close();
					} catch (Exception e) {
						try {
							e.printStackTrace();
							// A thrown error marks the upload as failed and also ends the pipe.
							uploadstream.setResult(false);
							in.close();
						} catch (Exception e2) {
						}
					}
				}
			};
			// The stream gets its thread and pipe end before the thread starts.
			uploadstream.setTask(upload_thread, in);
			upload_thread.start();
			return uploadstream;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates only the final folder; parent folders are not created.
	 */
	public boolean mkDirs(String user, String passwd, String path)
			throws NetFsException {
		return createFile(user, passwd, path, true);
	}

	/**
	 * A path that cannot be read counts as not a directory.
	 */
	public boolean isDir(String user, String passwd, String path)
			throws NetFsException {
		NetFileInfo mf = getFileInfo(user, passwd, path);
		if (mf == null) {
			return false;
		}
		return mf.isDirectory;
	}

	public long getLeftSpaceSize(String user, String passwd, String path)
			throws NetFsException {
		return 0;
	}

	/**
	 * True only if tokens are stored for this account name, either in memory or in the config
	 * file.
	 */
	public boolean authenticate(String user, String passwd)
			throws NetFsException {
		if (userInfos.size() == 0) {
			loadMegacloudUserInfos();
		}
		MegacloudUserInfo info = userInfos.get(user);
		if (info != null) {
			return true;
		}
		return false;
	}

	public int register(String host, String username, Object[] other_args)
			throws NetFsException {
		return 100;
	}

	private String lastErrorString = null;

	public String getLastErrorString(String user) {
		return lastErrorString;
	}

	public InputStream getThumbnail(String user, String passwd,
			String path) throws NetFsException {
		return null;
	}

	public void setPrivateContent(String user, String passwd, Object privateContent) {
	}

	/**
	 * First OAuth step: gets a request token with the callback, keeps its secret in requestMap,
	 * and returns the authorize URL for the user to open. Any failure gives null.
	 */
	public String getOAuthLoginUrl() {
		String url = null;
		if (userInfos.size() == 0) {
			loadMegacloudUserInfos();
		}
		try {
			String burl = BASE_URL + "/oauth/request_token";
			HttpParamMap param = new HttpParamMap();
			param.put("oauth_callback", redirect_url);

			// No user yet, so the call is signed with the app secret alone.
			HttpResponse res = request(null, "GET", burl, param, null);

			if (res == null) {
				return null;
			} else if (res.getStatusLine().getStatusCode() == 200) {
				JSONObject json = readJSON(res.getEntity().getContent());
				MegacloudResponse mres = getMegacloudResponse(json);
				if (mres == null || !mres.status.equalsIgnoreCase("SUCCESS")) {
					Log.e(TAG, "getOAuthLoginUrl failed");
					return null;
				}
				JSONObject result = json.getJSONObject("response");
				// The token is stored encoded, and getUserLoginName encodes its token before the
				// lookup, so both sides use the same key.
				String oauth_token = urlEncode(result.getString("oauth_token"));
				String token_secret = result.getString("oauth_token_secret");
				requestMap.put(oauth_token, token_secret);
				url = "https://www.megacloud.com/oauth/v1/authorize?oauth_callback="
						+ urlEncode(redirect_url)
						+ "&oauth_token="
						+ oauth_token;
			} else {
				return null;
			}
		} catch (Exception e) {
		}
		return url;
	}

	/**
	 * Second OAuth step. The argument is "token&verifier", for example "abc&xyz". It trades the
	 * request token for an access token, asks for the account name, stores the tokens under that
	 * name, saves the file and returns the name.
	 */
	public String getUserLoginName(String user) {
		if (userInfos.size() == 0) {
			loadMegacloudUserInfos();
		}
		try {
			
			// Input with no "&", or more than one, is rejected. The request-token secret is then
			// looked up by the encoded token.
			String[] token_verifier = user.split("&");
			if (token_verifier.length != 2) {
				return null;
			}
			// get access token
			String token_secret = requestMap.get(urlEncode(token_verifier[0]));
			if (token_secret == null) {
				Log.e(TAG, "getUserLoginName failed to get secret");
				return null;
			}
 
			MegacloudUserInfo userinfo = new MegacloudUserInfo();

			userinfo.token = token_verifier[0];
			userinfo.tokenSecret = token_secret;
			
			String url = BASE_URL + "/oauth/access_token";
			HttpParamMap param = new HttpParamMap();
			param.put("oauth_verifier", token_verifier[1]);
			
			// Signed with the request token and its secret; the verifier is also added as
			// oauth_verifier.
			HttpResponse res = request(userinfo, "POST", url, param, null);
			JSONObject json = null;

			if (res == null) {
				return null;
			} else if (res.getStatusLine().getStatusCode() != 200) {
				Log.e(TAG, "getUserLoginName failed");
				return null;
			} else {
				json = readJSON(res.getEntity().getContent());
				MegacloudResponse mres = getMegacloudResponse(json);
				if (mres == null || !mres.status.equalsIgnoreCase("SUCCESS")) {
					Log.e(TAG, "getOAuthLoginUrl failed");
					return null;
				}
			}
			
			JSONObject result = json.getJSONObject("response");

			// The access token replaces the request token on the same object, so the account info
			// call below is signed with it.
			userinfo.token = result.getString("oauth_token");
			userinfo.tokenSecret = result.getString("oauth_token_secret");
			
			url = BASE_URL + "/account/info";
			
			// Returns the account's user_name, which becomes the key the browser uses for this
			// account.
			res = request(userinfo, "POST", url, null, null);			
			if (res == null) {
				Log.e(TAG, "getUserLoginName failed to get user info");
				return null;
			} else if (res.getStatusLine().getStatusCode() != 200) {
				Log.e(TAG, "getUserLoginName failed");
				return null;
			} else {
				json = readJSON(res.getEntity().getContent());
				MegacloudResponse mres = getMegacloudResponse(json);
				if (mres == null || !mres.status.equalsIgnoreCase("SUCCESS")) {
					Log.e(TAG, "getOAuthLoginUrl get infor failed");
					return null;
				}
			}
			
			result = json.getJSONObject("response");
			
			String user_name = result.getString("user_name");
			// An existing entry with the same name is replaced. The whole map is then written back
			// to disk.
			userInfos.put(user_name, userinfo);
			saveMegacloudUserInfos();
			return user_name;
		} catch (Exception e) {
		}
		return null;
	}

	public boolean getRegisterPrepareInfo(Object[] retValues) {
		return false;
	}

	/**
	 * Merges name, token and secret lines from the config file into the map. A missing file still
	 * returns true; only a read error returns false.
	 */
	private boolean loadMegacloudUserInfos() {
		try {
			File cfg_file = new File(private_storePath + "/" + CONFIG_FILE);
			if (cfg_file.exists()) {
				FileInputStream fstream = new FileInputStream(cfg_file);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(
						in));
				String strLine;
				while ((strLine = br.readLine()) != null) {
					// Lines that do not split into exactly three fields are skipped.
					String part[] = strLine.split(CONFIG_SPLIT);
					if (part.length != 3) {
						continue;
					}
					String user = part[0];
					MegacloudUserInfo mdi = new MegacloudUserInfo();
					mdi.token = part[1];
					mdi.tokenSecret = part[2];
					// A later line for the same name overwrites an earlier one.
					userInfos.put(user, mdi);
				}
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Rewrites the whole file from the in-memory map, so the map must already hold every account
	 * that should stay on disk.
	 */
	private boolean saveMegacloudUserInfos() {
		File cfg = new File(private_storePath + "/" + CONFIG_FILE);
		// The old file is removed first, and the new one is written in full from the map.
		cfg.delete();
		BufferedWriter out = null;
		try {
			FileWriter fstream = new FileWriter(cfg);
			out = new BufferedWriter(fstream);
			Iterator<Map.Entry<String, MegacloudUserInfo>> itor = userInfos
					.entrySet().iterator();
			while (itor.hasNext()) {
				Map.Entry<String, MegacloudUserInfo> entry = itor.next();
				String user = entry.getKey();
				MegacloudUserInfo mdi = entry.getValue();
				// Each account is one line of name, token and secret joined by CONFIG_SPLIT and
				// ended by CRLF, which readLine accepts.
				out.write(user + CONFIG_SPLIT + mdi.token + CONFIG_SPLIT
						+ mdi.tokenSecret + "\r\n");
			}
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * No cache is kept, so these overloads ignore refreshCache and delegate.
	 */
	@Override
	public NetFileInfo getFileInfo(String user, String passwd, String path,
			boolean refreshCache) throws NetFsException {
		return getFileInfo(user, passwd, path);
	}

	@Override
	public boolean exists(String user, String passwd, String path,
			boolean refreshCache) throws NetFsException {
		return exists(user, passwd, path);
	}

	@Override
	public OutputStream getFileOutputStream(String user, String passwd,
			String path, long size, boolean refreshCache) throws NetFsException {
		return getFileOutputStream(user, passwd, path, size);
	}

}
