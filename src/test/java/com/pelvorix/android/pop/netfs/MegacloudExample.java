package com.pelvorix.android.pop.netfs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import megacloud.MegacloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part: starts the stand-in Megacloud service, signs one account in as the host's
 * browser view would, runs each file job once, then opens the saved account in a new instance
 * and removes it. Android's Log needs Robolectric as its host, so this runs as a test:
 * mvn -q test -Dtest=MegacloudExample
 */
@RunWith(RobolectricTestRunner.class)
public class MegacloudExample {

	/**
	 * Opens the sign-in page on the service's origin as account user, and hands the token and
	 * verifier that the page redirects to on to getUserLoginName.
	 */
	public static String signIn(INetFileSystem fs, String origin, String user) throws Exception {
		String url = fs.getOAuthLoginUrl();
		URL page = new URL(origin + url.substring(url.indexOf("/oauth/v1/authorize"))
				+ "&user_name=" + URLEncoder.encode(user, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		// With redirects off, the page's 302 is kept and its Location header read, rather than
		// being followed to the callback.
		connection.setInstanceFollowRedirects(false);
		// http://localhost?oauth_token=T&oauth_verifier=V
		String location = connection.getHeaderField("Location");
		Map<String, String> query = new TreeMap<String, String>();
		for (String pair : location.substring(location.indexOf('?') + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		// Token and verifier are joined with '&'. The test badCallbacksGiveNoUser shows that a
		// string without '&' gives null.
		return fs.getUserLoginName(query.get("oauth_token") + "&" + query.get("oauth_verifier"));
	}

	@Test
	public void run() throws Exception {
		Path folder = Files.createTempDirectory("megacloud");
		MegacloudServer server = new MegacloudServer(folder.resolve("service"));
		System.setProperty("megacloud.url", server.getOrigin() + "/3p/v1");
		String privateDir = Files.createDirectories(folder.resolve("private")).toString();

		INetFileSystem fs = new MegacloudFileSystem();
		// The saved accounts file, Megacloud.cfg, lands in this folder. The instances made at the
		// end find the account only because they are given the same folder.
		fs.setConfigDir(privateDir, privateDir);
		String user = signIn(fs, server.getOrigin(), "alice");
		print("getUserLoginName", user);

		print("listFiles /", list(fs, user, "/"));
		print("mkDirs /Docs", fs.mkDirs(user, null, "/Docs"));
		print("createFile /Docs/empty.txt", fs.createFile(user, null, "/Docs/empty.txt", false));
		print("upload /Docs/a b+c.txt", upload(fs, user, "/Docs/a b+c.txt", "Hello, Megacloud"));
		print("upload /notes.txt", upload(fs, user, "/notes.txt", "milk, eggs"));
		print("listFiles /Docs", list(fs, user, "/Docs"));

		NetFileInfo info = fs.getFileInfo(user, null, "/Docs/a b+c.txt", true);
		print("getFileInfo /Docs/a b+c.txt", info.name + ", " + info.size + " bytes, modified "
				+ new Date(info.lastModifiedTime));
		print("exists /Docs/a b+c.txt", fs.exists(user, null, "/Docs/a b+c.txt", true));
		print("isDir /Docs", fs.isDir(user, null, "/Docs"));
		print("getFileLength /notes.txt", fs.getFileLength(user, null, "/notes.txt"));
		print("download /Docs/a b+c.txt", read(fs.getFileInputStream(user, null,
				"/Docs/a b+c.txt", 0)));

		print("renameFile /notes.txt -> /todo.txt", fs.renameFile(user, null, "/notes.txt",
				"/todo.txt"));
		print("copyFile /todo.txt -> /Docs/todo copy.txt", fs.copyFile(user, null, "/todo.txt",
				"/Docs/todo copy.txt"));
		print("moveFile /todo.txt -> /Docs/todo.txt", fs.moveFile(user, null, "/todo.txt",
				"/Docs/todo.txt"));
		print("deleteFile /Docs/empty.txt", fs.deleteFile(user, null, "/Docs/empty.txt"));
		print("listFiles /", list(fs, user, "/"));
		print("listFiles /Docs", list(fs, user, "/Docs"));

		INetFileSystem again = new MegacloudFileSystem();
		again.setConfigDir(privateDir, privateDir);
		// A fresh instance knows the account only from what the first one saved in privateDir.
		print("authenticate " + user + " on a new instance", again.authenticate(user, null));
		again.delServer(user, null);
		INetFileSystem after = new MegacloudFileSystem();
		after.setConfigDir(privateDir, privateDir);
		// This gives false, because delServer removed the account's saved line.
		print("delServer " + user + ", then authenticate", after.authenticate(user, null));
		server.stop();
	}

	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	private static String list(INetFileSystem fs, String user, String path) throws Exception {
		StringBuilder names = new StringBuilder();
		Map<String, NetFileInfo> files = fs.listFiles(user, null, path, true, null, null);
		// Copying into a TreeMap sorts the entries by path, so the printed listing is stable.
		for (NetFileInfo info : new TreeMap<String, NetFileInfo>(files).values()) {
			names.append(names.length() == 0 ? "" : ", ").append(info.isDirectory
					? info.name + "/" : info.name + " (" + info.size + " bytes)");
		}
		return "[" + names + "]";
	}

	private static boolean upload(INetFileSystem fs, String user, String path, String text)
			throws Exception {
		// text.length() counts chars. For these ASCII texts that equals the UTF-8 byte count
		// written.
		OutputStream out = fs.getFileOutputStream(user, null, path, text.length(), true);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		// close is where a failed upload throws, so true is returned only after the upload is
		// recorded as a success.
		out.close();
		return true;
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// transferTo reads until the end of the stream, so the whole file from offset 0 is
		// collected.
		in.transferTo(bytes);
		in.close();
		return bytes.toString("UTF-8");
	}
}
