package com.pelvorix.android.pop.netfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;

import megacloud.MegacloudServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job through MegacloudFileSystem as the host calls it, against one stand-in service for the
 * whole run, then the rules and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MegacloudFileSystemTest {
	private static Path service;
	private static MegacloudServer server;
	/**
	 * A static counter, since JUnit makes a new instance per test. It gives names user1, user2 and
	 * so on, so each test's home starts empty.
	 */
	private static int accounts = 0;

	private String privateDir;
	private INetFileSystem fs;
	private String user;
	private Path home;

	@BeforeClass
	public static void startService() throws IOException {
		service = Files.createTempDirectory("megacloud");
		server = new MegacloudServer(service);
		// Set once, before any instance is made, so every instance talks to this server.
		System.setProperty("megacloud.url", server.getOrigin() + "/3p/v1");
	}

	@AfterClass
	public static void stopService() {
		server.stop();
	}

	/** Each test signs a new account in, with a private folder of its own. */
	@Before
	public void signIn() throws Exception {
		// A fresh folder per test, so Megacloud.cfg holds only the accounts this test signs in.
		privateDir = Files.createTempDirectory("private").toString();
		fs = newInstance();
		user = MegacloudExample.signIn(fs, server.getOrigin(), "user" + (++accounts));
		home = service.resolve(user);
	}

	private INetFileSystem newInstance() {
		INetFileSystem instance = new MegacloudFileSystem();
		instance.setConfigDir(privateDir, privateDir);
		return instance;
	}

	private Path config() {
		return Path.of(privateDir, "Megacloud.cfg");
	}

	private void upload(String path, byte[] data) throws Exception {
		OutputStream out = fs.getFileOutputStream(user, null, path, data.length, true);
		out.write(data);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void signInSavesTheAccount() throws Exception {
		assertEquals("user" + accounts, user);
		String saved = Files.readString(config());
		// Each saved line begins with the account name and "#####". The next check expects exactly
		// three such fields once the line ending is trimmed.
		assertTrue(saved, saved.startsWith(user + "#####"));
		assertEquals(3, saved.trim().split("#####").length);
	}

	@Test
	public void savedAccountOpensInANewInstance() throws Exception {
		// Each assertion uses its own new instance, so the answers come from the saved file alone.
		assertTrue(newInstance().addServer(user, null));
		assertFalse(newInstance().authenticate("someone else", null));
		assertTrue(newInstance().listFiles(user, null, "/", true, null, null).isEmpty());
	}

	@Test
	public void delServerKeepsTheOtherAccounts() throws Exception {
		// A second account signed in on the same instance lands in the same config file. delServer
		// on user must leave its line in place.
		String other = MegacloudExample.signIn(fs, server.getOrigin(), "other" + accounts);
		newInstance().delServer(user, null);
		assertFalse(newInstance().authenticate(user, null));
		assertTrue(newInstance().authenticate(other, null));
		assertFalse(Files.readString(config()).contains(user + "#####"));
	}

	@Test
	public void listFilesGivesEachEntry() throws Exception {
		Files.createDirectories(home.resolve("Docs/sub"));
		Files.writeString(home.resolve("Docs/a b+c.txt"), "hello");
		Files.writeString(home.resolve("Docs/.hidden"), "x");
		Map<String, NetFileInfo> files = fs.listFiles(user, null, "/Docs", true, null, null);
		// The three entries are sub, a b+c.txt and .hidden.
		assertEquals(3, files.size());
		NetFileInfo file = files.get("/Docs/a b+c.txt");
		assertEquals("a b+c.txt", file.name);
		assertEquals(5, file.size);
		assertFalse(file.isDirectory);
		assertFalse(file.hidden);
		long seconds = Files.getLastModifiedTime(home.resolve("Docs/a b+c.txt")).toMillis() / 1000;
		assertEquals(seconds * 1000, file.lastModifiedTime);
		NetFileInfo folder = files.get("/Docs/sub");
		assertTrue(folder.isDirectory);
		// Folders report 0 bytes.
		assertEquals(0, folder.size);
		// A name starting with a dot is marked hidden.
		assertTrue(files.get("/Docs/.hidden").hidden);
	}

	@Test
	public void fileInfoOfOneEntry() throws Exception {
		Files.createDirectories(home.resolve("Docs"));
		Files.writeString(home.resolve("Docs/a.txt"), "12345678");
		NetFileInfo info = fs.getFileInfo(user, null, "/Docs/a.txt", true);
		assertEquals("/Docs/a.txt", info.path);
		assertEquals(8, info.size);
		assertTrue(fs.exists(user, null, "/Docs/a.txt", true));
		assertTrue(fs.isDir(user, null, "/Docs"));
		assertFalse(fs.isDir(user, null, "/Docs/a.txt"));
		assertEquals(8, fs.getFileLength(user, null, "/Docs/a.txt"));
	}

	@Test
	public void mkDirsMakesAFolder() throws Exception {
		assertTrue(fs.mkDirs(user, null, "/New Folder"));
		// The trailing slash and bDirectory true make a folder inside the one just made.
		assertTrue(fs.createFile(user, null, "/New Folder/inner/", true));
		assertTrue(Files.isDirectory(home.resolve("New Folder/inner")));
	}

	@Test
	public void createFileMakesAnEmptyFile() throws Exception {
		assertTrue(fs.createFile(user, null, "/empty.txt", false));
		assertEquals(0, Files.size(home.resolve("empty.txt")));
	}

	@Test
	public void uploadWritesTheFile() throws Exception {
		// larger than the pipe's buffer, so the writer has to wait for the upload to read
		byte[] data = new byte[200 * 1024 + 7];
		// A fixed seed keeps the data the same on every run. 200*1024+7 = 204807 bytes is more
		// than three 64 KB pipe buffers and does not end on a buffer boundary.
		new Random(1).nextBytes(data);
		upload("/a b+c.bin", data);
		assertArrayEquals(data, Files.readAllBytes(home.resolve("a b+c.bin")));
	}

	@Test
	public void downloadReadsTheFile() throws Exception {
		Files.writeString(home.resolve("notes 1+1.txt"), "milk, eggs");
		assertEquals("milk, eggs", read(fs.getFileInputStream(user, null, "/notes 1+1.txt", 0)));
		// Offset 6 skips the six chars "milk, ", which leaves "eggs".
		assertEquals("eggs", read(fs.getFileInputStream(user, null, "/notes 1+1.txt", 6)));
	}

	@Test
	public void renameKeepsTheFolder() throws Exception {
		Files.createDirectories(home.resolve("Docs"));
		Files.writeString(home.resolve("Docs/old.txt"), "x");
		// Only the last name of the target counts. The file stays in /Docs as new name.txt, and
		// /elsewhere is never made.
		assertTrue(fs.renameFile(user, null, "/Docs/old.txt", "/elsewhere/new name.txt"));
		assertTrue(Files.exists(home.resolve("Docs/new name.txt")));
		assertFalse(Files.exists(home.resolve("Docs/old.txt")));
	}

	@Test
	public void copyCopiesAFolderWithWhatItHolds() throws Exception {
		Files.createDirectories(home.resolve("Docs/sub"));
		Files.writeString(home.resolve("Docs/sub/a.txt"), "a");
		// The whole tree is copied, and the source is left in place.
		assertTrue(fs.copyFile(user, null, "/Docs", "/Copy"));
		assertEquals("a", Files.readString(home.resolve("Copy/sub/a.txt")));
		assertTrue(Files.exists(home.resolve("Docs/sub/a.txt")));
	}

	@Test
	public void moveMovesTheFile() throws Exception {
		Files.createDirectories(home.resolve("Docs"));
		Files.writeString(home.resolve("a.txt"), "a");
		assertTrue(fs.moveFile(user, null, "/a.txt", "/Docs/a.txt"));
		assertEquals("a", Files.readString(home.resolve("Docs/a.txt")));
		assertFalse(Files.exists(home.resolve("a.txt")));
	}

	@Test
	public void deleteRemovesAFolderButNeverTheRoot() throws Exception {
		Files.createDirectories(home.resolve("Docs/sub"));
		Files.writeString(home.resolve("Docs/sub/a.txt"), "a");
		assertTrue(fs.deleteFile(user, null, "/Docs"));
		assertFalse(Files.exists(home.resolve("Docs")));
		assertFalse(fs.deleteFile(user, null, "/"));
		assertTrue(Files.isDirectory(home));
	}

	@Test
	public void badCallbacksGiveNoUser() throws Exception {
		// An argument without '&', or with a token the service never issued, gives null.
		assertNull(fs.getUserLoginName("no separator"));
		assertNull(fs.getUserLoginName("unknown&verifier"));
		String url = fs.getOAuthLoginUrl();
		// Takes everything after "oauth_token=", which is 12 chars. This relies on the token being
		// the last parameter of the URL.
		String token = url.substring(url.indexOf("oauth_token=") + 12);
		// the sign-in page was never approved, so the service refuses the verifier
		assertNull(fs.getUserLoginName(token + "&verifier"));
	}

	@Test
	public void unknownAccountFails() throws Exception {
		// nobody was never signed in, so every call reports failure by null or false, without
		// reaching the service.
		assertNull(fs.listFiles("nobody", null, "/", true, null, null));
		assertFalse(fs.mkDirs("nobody", null, "/Docs"));
		assertNull(fs.getFileOutputStream("nobody", null, "/a.txt", 0, true));
		assertFalse(fs.createFile("nobody", null, "/a.txt", false));
		assertFalse(fs.deleteFile("nobody", null, "/Docs"));
	}

	@Test
	public void errorRepliesGiveFalseOrNull() throws Exception {
		Files.writeString(home.resolve("a.txt"), "a");
		Files.writeString(home.resolve("b.txt"), "b");
		assertNull(fs.getFileInfo(user, null, "/missing.txt", true));
		assertFalse(fs.exists(user, null, "/missing.txt", true));
		assertNull(fs.getFileInputStream(user, null, "/missing.txt", 0));
		assertFalse(fs.renameFile(user, null, "/a.txt", "/b.txt"));
		assertFalse(fs.copyFile(user, null, "/a.txt", "/b.txt"));
		assertFalse(fs.moveFile(user, null, "/missing.txt", "/c.txt"));
		assertFalse(fs.deleteFile(user, null, "/missing.txt"));
		// A file already sits at /a.txt, so creating a folder there is refused.
		assertFalse(fs.mkDirs(user, null, "/a.txt"));
		assertEquals("b", Files.readString(home.resolve("b.txt")));
	}

	@Test
	public void failedUploadMakesCloseThrow() throws Exception {
		try {
			upload("/missing/a.txt", "a".getBytes(StandardCharsets.UTF_8));
			fail("close should throw");
		} catch (IOException e) {
		}
		assertFalse(fs.createFile(user, null, "/missing/b.txt", false));
		assertFalse(Files.exists(home.resolve("missing")));
	}

	@Test(timeout = 20000)
	public void uploadFailsWhileTheServiceIsDown() throws Exception {
		int port = Integer.parseInt(server.getOrigin().replaceAll(".*:", ""));
		server.stop();
		try {
			// larger than the pipe's buffer, so the writer waits unless the pipe is ended
			upload("/a.bin", new byte[200 * 1024]);
			fail("the upload should fail");
		} catch (IOException e) {
			// the timeout interrupts a writer that waits for ever
			assertFalse(e instanceof InterruptedIOException);
		} finally {
			// Restarts on the same port, since the megacloud.url property still names it and later
			// tests in the class need the service.
			server = new MegacloudServer(service, port);
		}
	}

	@Test
	public void configSkipsBadLinesAndKeepsOtherAccounts() throws Exception {
		String saved = Files.readString(config());
		// Puts three lines ahead of the saved ones, with CRLF endings: one with no separator, a
		// valid line for the account "first", and one with only two fields.
		Files.writeString(config(), "broken line\r\nfirst#####t1#####s1\r\na#####b\r\n" + saved);
		INetFileSystem instance = newInstance();
		assertTrue(instance.authenticate("first", null));
		// A line with no separator opens no account.
		assertFalse(instance.authenticate("broken line", null));
		instance.delServer("first", null);
		// Equality shows that the rewrite after delServer drops first's line and both malformed
		// ones, and keeps the original text unchanged.
		assertEquals(saved, Files.readString(config()));
	}
}
