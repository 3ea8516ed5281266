/*
 * Tests the extended network add-on's file transfers against local servers: HTTP multipart upload,
 * HTTP download with progress, cancel and failure, and FTP upload, download, listing and refused
 * login. A FileServer serves the temp folder "http", and an Apache FtpServer runs on a free port
 * with one user. Each test starts a fresh app in the @Before method and calls the add-on with one
 * JSON request. It then runs the main looper until the page is sent javascript:name( for the
 * finish callback, and the JSON between the parentheses is the answer. App-side files are placed
 * through IOUtils.getRealPath, so relative paths resolve as the add-on's do.
 */
package m.client.library.addon.netext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import localserver.FileServer;
import m.client.android.library.core.AppStart;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NetExtTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private MainActivity main;
	private WNInterfaceJS nativeJS;
	private FileServer http;

	@Before
	public void startApp() throws Exception {
		main = AppStart.start();
		// Storage permissions are granted before any transfer reads or writes app files.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		nativeJS = (WNInterfaceJS) AppStart.nativeOf(main);
		// A file written to the temp folder's "http" directory is served at http.url() plus its
		// name.
		http = new FileServer(temp.newFolder("http"));
	}

	@After
	public void stopServer() {
		// Runs after each test even when it fails, so the server's port is released.
		http.stop();
	}

	private String call(String method, JSONObject request) {
		// The single request object is sent wrapped in a one-element array.
		return nativeJS.wnCommonInterface(method, new JSONArray().put(request).toString());
	}

	/** Runs the page's UI tasks until it is given a javascript:callback( URL or millis are over; the URLs it was given */
	private List<String> run(String callback, long millis) throws Exception {
		List<String> urls = new ArrayList<String>();
		ShadowLooper looper = ShadowLooper.shadowMainLooper();
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			String url = AppStart.lastUrl(main);
			// A URL is recorded only when it differs from the last one recorded, so the list shows
			// each change once.
			if (url != null && (urls.isEmpty() || !url.equals(last(urls))))
				urls.add(url);
			// Stops as soon as the finish callback is loaded; otherwise it runs for the whole time
			// and returns what it saw without failing.
			if (url != null && url.startsWith("javascript:" + callback + "("))
				break;
			if (looper.isIdle())
				Thread.sleep(5);
			else
				looper.runOneTask();
		}
		return urls;
	}

	private List<String> await(String callback) throws Exception {
		// Waits up to 10 seconds and fails unless the last URL seen is the callback.
		List<String> urls = run(callback, 10000);
		assertTrue("no " + callback + " callback in " + urls, last(urls).startsWith("javascript:" + callback + "("));
		return urls;
	}

	private static JSONObject answer(String url) throws Exception {
		// Takes everything between the first "(" and the last ")": javascript:finish({...}) yields
		// {...}.
		return new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
	}

	private File local(String path, byte[] data) throws Exception {
		// A path with null data is only resolved, which is how tests find files the add-on saved.
		File file = new File(IOUtils.getRealPath(main, path));
		file.getParentFile().mkdirs();
		if (data != null)
			Files.write(file.toPath(), data);
		return file;
	}

	private static boolean any(List<String> urls, String prefix) {
		for (String url : urls)
			if (url.startsWith(prefix))
				return true;
		return false;
	}

	@Test
	public void httpUploadSendsFilesAndFieldsAsMultipart() throws Exception {
		local("netext/photo.jpg", "picture bytes".getBytes("UTF-8"));
		JSONObject request = new JSONObject().put("url", http.url() + "upload").put("headers", new JSONObject())
				.put("parameters", new JSONObject().put("owner", "page")).put("files", new JSONObject().put("image", "netext/photo.jpg"))
				.put("timeout", "5000").put("encoding", "UTF-8").put("progress", "progress").put("finish", "finish")
				.put("isAsync", "Y").put("useIndicator", "N");

		assertEquals("PROCESSING", new JSONObject(call("wn2NetHttpFileUpload", request)).getString("status"));
		List<String> urls = await("finish");

		// 13 is the byte length of "picture bytes".
		assertTrue(urls.toString(), any(urls, "javascript:progress(13, 13, 0, 100)"));
		JSONObject finish = answer(last(urls));
		assertEquals("SUCCESS", finish.getString("status"));
		// The server's reply body comes back as a string under body, listing the form fields and
		// uploaded files.
		JSONObject body = new JSONObject(finish.getString("body"));
		assertEquals("page", body.getJSONObject("fields").getString("owner"));
		assertEquals("photo.jpg", body.getJSONArray("files").getJSONObject(0).getString("filename"));
		// The server stored the upload under its original file name.
		assertEquals("picture bytes", new String(Files.readAllBytes(new File(temp.getRoot(), "http/photo.jpg").toPath()), "UTF-8"));
	}

	@Test
	public void httpDownloadSavesBesideAnOlderFileCancelsAndReportsAFailedUrl() throws Exception {
		Files.write(new File(temp.getRoot(), "http/report.txt").toPath(), "report of today".getBytes("UTF-8"));
		File older = local("netext/dl/report.txt", "older".getBytes("UTF-8"));
		// isOverwrite N with report.txt already present makes the download land beside it as
		// report1.txt, leaving the older file untouched.
		JSONObject request = new JSONObject().put("url", http.url() + "report.txt").put("directory", "netext/dl").put("method", "GET")
				.put("headers", "{}").put("parameters", "{}").put("timeout", "5000").put("isOverwrite", "N")
				.put("finish", "finish").put("progress", "progress").put("useIndicator", "N");

		assertEquals("PROCESSING", new JSONObject(call("wn2NetHttpFileDownload", request)).getString("status"));
		List<String> urls = await("finish");
		// 15 is the byte length of "report of today".
		assertTrue(urls.toString(), any(urls, "javascript:progress(15, 15)"));
		JSONObject finish = answer(last(urls));
		assertEquals("SUCCESS", finish.getString("status"));
		File saved = new File(older.getParentFile(), "report1.txt");
		assertEquals(saved.getPath(), finish.getJSONObject("fileInfo").getString("source"));
		assertEquals("report of today", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		assertEquals("older", new String(Files.readAllBytes(older.toPath()), "UTF-8"));

		// 4 << 20 is 4,194,304 bytes, large enough that the cancel right after the start can stop
		// the download first.
		byte[] big = new byte[4 << 20];
		Files.write(new File(temp.getRoot(), "http/big.bin").toPath(), big);
		call("wn2NetHttpFileDownload", request.put("url", http.url() + "big.bin").put("finish", "bigDone"));
		// Cancelling is keyed by the same URL the download was started with.
		assertEquals("SUCCESS", new JSONObject(call("wn2NetHttpFileTransCancel", new JSONObject().put("url", http.url() + "big.bin"))).getString("status"));

		// run rather than await, because a cancelled download need not report finish at all.
		urls = run("bigDone", 3000);
		assertFalse(urls.toString(), any(urls, "javascript:bigDone({\"status\":\"SUCCESS\""));
		File bigSaved = new File(older.getParentFile(), "big.bin");
		// The cancelled file is either missing or shorter than the source.
		assertTrue(!bigSaved.exists() || bigSaved.length() < big.length);

		int closedPort;
		// The port is free once the socket closes, so a download from it fails with FAIL.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		call("wn2NetHttpFileDownload", request.put("url", "http://127.0.0.1:" + closedPort + "/report.txt").put("finish", "failed"));
		assertEquals("FAIL", answer(last(await("failed"))).getString("status"));
	}

	@Test
	public void httpDownloadWithEmptyHeadersReportsTheResponseHeadersOrAFailure() throws Exception {
		Files.write(new File(temp.getRoot(), "http/plain.txt").toPath(), "plain text".getBytes("UTF-8"));
		JSONObject request = new JSONObject().put("url", http.url() + "plain.txt").put("directory", "netext/plain").put("method", "GET")
				.put("headers", "").put("parameters", "{}").put("timeout", "5000").put("isOverwrite", "Y")
				.put("finish", "finish").put("progress", "progress").put("useIndicator", "N");

		assertEquals("PROCESSING", new JSONObject(call("wn2NetHttpFileDownload", request)).getString("status"));
		JSONObject finish = answer(last(await("finish")));
		assertEquals("SUCCESS", finish.getString("status"));
		// Content-length 10 is the length of "plain text".
		assertEquals("10", new JSONObject(finish.getString("header")).getString("Content-length"));
		assertEquals("plain text", new String(Files.readAllBytes(local("netext/plain/plain.txt", null).toPath()), "UTF-8"));

		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		call("wn2NetHttpFileDownload", request.put("url", "http://127.0.0.1:" + closedPort + "/plain.txt").put("finish", "failed"));
		assertEquals("FAIL", answer(last(await("failed"))).getString("status"));
	}

	@Test
	public void ftpUploadsDownloadsAndListsAgainstALocalServer() throws Exception {
		File home = temp.newFolder("ftp");
		byte[] served = new byte[20000];
		// 20000 bytes, each 7, so the download can be compared byte for byte.
		Arrays.fill(served, (byte) 7);
		Files.write(new File(home, "served.bin").toPath(), served);
		FtpServer ftp = startFtp(home);
		try {
			// Host, port and the user created in startFtp; ftpPort is set by startFtp before this
			// line.
			JSONObject conn = new JSONObject().put("host", "127.0.0.1").put("port", ftpPort).put("user", "page").put("password", "secret");

			local("netext/up.txt", "from the app".getBytes("UTF-8"));
			JSONObject upload = new JSONObject().put("connectionInfo", conn)
					.put("files", new JSONArray().put(new JSONObject().put("source", "netext/up.txt").put("destination", "up.txt")))
					.put("progress", "progress").put("finish", "uploaded").put("willWaitResult", "FALSE");
			assertEquals("PROCESSING", new JSONObject(call("wn2NetFtpFileUpload", upload)).getString("status"));
			assertEquals("SUCCESS", answer(last(await("uploaded"))).getString("status"));
			assertEquals("from the app", new String(Files.readAllBytes(new File(home, "up.txt").toPath()), "UTF-8"));

			JSONObject download = new JSONObject().put("connectionInfo", conn)
					.put("files", new JSONArray().put(new JSONObject().put("source", "served.bin").put("destination", "netext/ftp/served.bin")))
					.put("progress", "progress").put("finish", "downloaded").put("willWaitResult", "FALSE");
			call("wn2NetFtpFileDownload", download);
			List<String> urls = await("downloaded");
			assertEquals("SUCCESS", answer(last(urls)).getString("status"));
			// One file of one, with 20000 of 20000 bytes sent.
			assertTrue(urls.toString(), any(urls, "javascript:progress(1, 1, 20000, 20000)"));
			assertArrayEquals(served, Files.readAllBytes(local("netext/ftp/served.bin", null).toPath()));

			JSONObject list = new JSONObject().put("connectionInfo", conn).put("path", "/").put("progress", "progress")
					.put("finish", "listed").put("willWaitResult", "FALSE");
			call("wn2NetFtpListDownload", list);
			JSONArray files = answer(last(await("listed"))).getJSONArray("list");
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < files.length(); i++)
				names.add(files.getJSONObject(i).getString("name") + ":" + files.getJSONObject(i).getLong("size"));
			// Names with sizes: 12 is the length of "from the app"; containsAll allows other
			// entries in the list.
			assertTrue(names.toString(), names.containsAll(Arrays.asList("served.bin:20000", "up.txt:12")));

			// conn is changed in place, so the wrong password stays on it; status 530 is the FTP
			// reply for a refused login.
			call("wn2NetFtpListDownload", list.put("connectionInfo", conn.put("password", "wrong")).put("finish", "refused"));
			assertEquals("530", answer(last(await("refused"))).getString("status"));
		} finally {
			ftp.stop();
		}
	}

	/**
	 * Written by startFtp and read when the connection info is built, so startFtp must run first.
	 */
	private int ftpPort;

	private FtpServer startFtp(File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Binding port 0 and closing the socket picks a free port for the listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			ftpPort = socket.getLocalPort();
		}
		// The listener only binds the loopback address.
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("page");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// The user's home is the given folder, and write permission allows uploads into it.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	private static String last(List<String> urls) {
		// Throws when the list is empty.
		return urls.get(urls.size() - 1);
	}
}
