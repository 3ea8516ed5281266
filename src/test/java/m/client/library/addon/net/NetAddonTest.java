/*
 * Tests the network add-on by calling it through the page's native interface and answering from
 * local servers: TrServer for HTTP requests, SocketServer for fixed-length socket records and
 * FileServer for update archives. Each server is reached by rewriting the URL of a named server
 * entry in CommonLibHandler. Replies reach the page either as JavaScript evaluated in the
 * MPWebView or as URLs loaded into the activity. await polls one of these, running the main looper
 * a task at a time while the add-on's own threads do the network work. Cookie clearing,
 * resource-version reset and the licence and checksum checks of resource updates are covered too.
 */
package m.client.library.addon.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import localserver.FileServer;
import localserver.SocketServer;
import localserver.TrServer;
import m.client.android.library.core.AppStart;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.MD5Util;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NetAddonTest {

	private static String call(MainActivity main, String method, Object... args) {
		// Each argument is put as it is, so a JSONObject is nested as an object and a call with no
		// arguments sends "[]".
		JSONArray array = new JSONArray();
		for (Object arg : args)
			array.put(arg);
		return ((WNInterfaceJS) AppStart.nativeOf(main)).wnCommonInterface(method, array.toString());
	}

	private static void pointAt(String server, String url) {
		// Changes the entry in place; later requests to that server name go to the given URL.
		CommonLibHandler.getInstance().getSelectedNetInfo(server).put("URL", url);
	}

	private static JSONObject httpRequest(String data, String userData) throws Exception {
		// Only the body data and userData vary; the rest fixes TR001 by POST with success cbData,
		// error cbError, tagId t1, a 5000 ms timeout and no encryption, indicator or dummy reply.
		return new JSONObject().put("server", "DEFAULT").put("path", "TR001").put("method", "POST").put("success", "cbData")
				.put("error", "cbError").put("data", data).put("isEncrypt", "N").put("isIndicator", "N").put("indicatorMessage", "")
				.put("isDummy", "N").put("isCancelable", "Y").put("tagId", "t1").put("timeout", "5000").put("userData", userData).put("href", "");
	}

	/** Runs the main looper task by task until the value contains the text; returns each value seen */
	private static JSONObject socketRequest(String trcode, String success, String tagId, String data, String template) throws Exception {
		// The template goes under the key templeteData; the success callback, tagId and userData
		// "{}" come back in the page's answer.
		return new JSONObject().put("server", "SOCKET").put("trcode", trcode).put("success", success)
				.put("data", data).put("templeteData", template)
				.put("isEncrypt", "N").put("isIndicator", "N").put("indicatorMessage", "").put("isDummy", "N")
				.put("isCancelable", "Y").put("tagId", tagId).put("userData", "{}");
	}

	private static List<String> await(Callable<String> value, String text) throws Exception {
		List<String> seen = new ArrayList<String>();
		// Tasks are run one at a time so each intermediate value can be seen before the next task
		// replaces it.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			if (looper.isIdle())
				Thread.sleep(10);
			else
				looper.runOneTask();
			String current = value.call();
			// A value is kept only when it differs from the one before, so repeats of the same
			// JavaScript or URL are not listed twice.
			if (current != null && (seen.isEmpty() || !current.equals(seen.get(seen.size() - 1))))
				seen.add(current);
			// The returned list ends with the value that contained the text.
			if (current != null && current.contains(text))
				return seen;
		}
		// After 20 seconds the test fails and shows every distinct value seen.
		fail("never got " + text + ", saw " + seen);
		return null;
	}

	private static Callable<String> evaluated(final MainActivity main) {
		// The last JavaScript evaluated in the current web view, read through its shadow.
		return () -> shadowOf((MPWebView) main.getCurrentMPWebView()).getLastEvaluatedJavascript();
	}

	private static Callable<String> loaded(final MainActivity main) {
		return () -> AppStart.lastUrl(main);
	}

	@Test
	public void aServerRequestPostsHeadAndBodyAndTheReplyReachesThePage() throws Exception {
		TrServer server = new TrServer();
		try {
			MainActivity main = AppStart.start();
			pointAt("DEFAULT", server.url());

			String status = call(main, "wn2NetHttpSend", httpRequest("{\"carNo\":\"12A3456\"}", "{}"));

			// The synchronous answer only says PROCESSING; the reply comes later.
			assertEquals("PROCESSING", new JSONObject(status).getString("status"));
			List<String> js = await(evaluated(main), "WNResponseJsonDataFromServer");
			// The reply data equals the posted body and comes back as a quoted JS string together
			// with the tr code, callback, tagId and userData.
			assertEquals("WNResponseJsonDataFromServer(\"TR001\", cbData, " + JSONObject.quote("{\"carNo\":\"12A3456\"}") + ", \"t1\", \"{}\");",
					js.get(js.size() - 1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aFailedReplyOrAnUnreachableServerEndsInThePagesErrorCallback() throws Exception {
		TrServer server = new TrServer();
		MainActivity main = AppStart.start();
		pointAt("DEFAULT", server.url());

		// An empty body ends in the errorHandler named in userData, cbFail, with "400".
		call(main, "wn2NetHttpSend", httpRequest("", "{\"errorHandler\":\"cbFail\"}"));
		List<String> js = await(evaluated(main), "cbFail");
		assertTrue(js.get(js.size() - 1), js.get(js.size() - 1).startsWith("javascript:cbFail(\"400\", "));

		server.stop();
		main = AppStart.start();
		// Opening and closing a socket on port 0 yields a port nothing listens on, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		pointAt("DEFAULT", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		call(main, "wn2NetHttpSend", httpRequest("{}", "{}"));
		js = await(evaluated(main), "CBCommonNetworkHandlingError");
		// A refused connection goes to CBCommonNetworkHandlingError with TR001 and "9997".
		assertTrue(js.get(js.size() - 1), js.get(js.size() - 1).contains("CBCommonNetworkHandlingError(") && js.get(js.size() - 1).contains("\"TR001\", \"9997\", "));
	}

	@Test
	public void aSocketRequestIsSentAsAFixedLengthRecordAndTheReplyRecordReachesThePage() throws Exception {
		SocketServer server = new SocketServer();
		try {
			MainActivity main = AppStart.start();
			pointAt("SOCKET", "tcp://127.0.0.1:" + server.port());
			JSONObject request = socketRequest("ST001", "cbSocket", "t2",
					"{\"data\":{\"length\":14,\"dataArray\":[[0,\"KIM\",10],[1,42]]}}",
					"{\"data\":{\"vo\":[[1,\"length\"],[0,\"name\",10],[1,\"count\"]]}}");

			call(main, "wn2NetSocketSend", request);

			List<String> urls = await(loaded(main), "WNResponseSocketDataFromServer");
			// Reading the reply record with the template yields length, name and count as one JSON
			// object.
			assertEquals("javascript:WNResponseSocketDataFromServer(\"ST001\", cbSocket, "
					+ JSONObject.quote("{\"length\":14,\"name\":\"KIM\",\"count\":42}") + ", \"t2\", \"{}\");", urls.get(urls.size() - 1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aSocketReplyWithTwoListsOrAnEmptyListReachesThePageWhole() throws Exception {
		SocketServer server = new SocketServer();
		try {
			MainActivity main = AppStart.start();
			pointAt("SOCKET", "tcp://127.0.0.1:" + server.port());
			JSONObject request = socketRequest("ST002", "cbLists", "t3",
					"{\"data\":{\"length\":22,\"dataArray\":[[1,2],[0,\"AAA\",3],[0,\"BBB\",3],[1,2],[1,98],[1,99]]}}",
					"{\"data\":{\"vo\":[[1,\"length\"],[4,1],[5,\"a\",8],[0,\"s\",3],[6],"
							+ "[4,1],[5,\"b\",18],[1,\"n\"],[6]]}}");

			call(main, "wn2NetSocketSend", request);
			List<String> urls = await(loaded(main), "cbLists");
			// The count before each group in the data matches the entries in its list: two strings
			// in a, two numbers in b.
			assertEquals("javascript:WNResponseSocketDataFromServer(\"ST002\", cbLists, "
					+ JSONObject.quote("{\"length\":22,\"a\":[{\"s\":\"AAA\"},{\"s\":\"BBB\"}],\"b\":[{\"n\":98},{\"n\":99}]}")
					+ ", \"t3\", \"{}\");", urls.get(urls.size() - 1));

			// The same request is reused with tagId t3; a count of 0 gives an empty list, and the
			// field after the group, tail 7, is still read, for 8 bytes in all.
			request.put("success", "cbEmpty").put("data", "{\"data\":{\"length\":8,\"dataArray\":[[1,0],[1,7]]}}")
					.put("templeteData", "{\"data\":{\"vo\":[[1,\"length\"],[4,1],[5,\"items\",8],[1,\"n\"],[6],[1,\"tail\"]]}}");
			call(main, "wn2NetSocketSend", request);
			urls = await(loaded(main), "cbEmpty");
			assertEquals("javascript:WNResponseSocketDataFromServer(\"ST002\", cbEmpty, "
					+ JSONObject.quote("{\"length\":8,\"items\":[],\"tail\":7}") + ", \"t3\", \"{}\");", urls.get(urls.size() - 1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void cookieClearEmptiesCookiesAndSessionAndResetPutsTheResourceVersionBack() throws Exception {
		MainActivity main = AppStart.start();
		// The session is set both as a web cookie and as the stored JSESSIONID variable, and
		// clearing must empty both.
		CookieManager.getInstance().setCookie("http://127.0.0.1/", "JSESSIONID=abc");
		CommonLibUtil.setVariable("JSESSIONID", "JSESSIONID=abc", true);

		assertEquals("SUCCESS", new JSONObject(call(main, "wn2NetCookieClear")).getString("status"));
		ShadowLooper.idleMainLooper();
		assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
		// The stored variable is left as an empty string.
		assertEquals("", CommonLibUtil.getVariable("JSESSIONID", true));

		CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION", "000005", main);
		CommonLibUtil.setConfigInfomation("CF_IS_FIRST_EXECUTING", "N", main);
		CommonLibHandler.getInstance().g_bFirstExecuting = false;
		// Reset answers a plain "SUCCESS" string rather than JSON, and writes the version back to
		// 000000 with the first-run flag set both in config and in memory.
		assertEquals("SUCCESS", call(main, "wn2NetResetResourceVersion"));
		assertEquals("000000", CommonLibUtil.getConfigInfomation("CF_CURRENT_VERSION", main));
		assertEquals("Y", CommonLibUtil.getConfigInfomation("CF_IS_FIRST_EXECUTING", main));
		assertTrue(CommonLibHandler.getInstance().g_bFirstExecuting);
	}

	@Test
	public void aResourceUpdateIsRefusedWithoutAMatchingLicence() throws Exception {
		MainActivity main = AppStart.start();

		call(main, "wn2NetResUpdate");
		// Without a licence the update stops with LICENSE_IS_NOT_EXISTENCE.
		await(loaded(main), "CBUpdateResourceFiles(\"LICENSE_IS_NOT_EXISTENCE\"");

		// Pointing the licence path at a page file gives a licence that fails its integrity check.
		CommonLibHandler.getInstance().g_strLicenseFilePath = "res/index.html";
		call(main, "wn2NetResUpdate", "{\"server\":\"DEFAULT\",\"mode\":\"DEV\"}");
		await(loaded(main), "CBUpdateResourceFiles(\"BROKEN_INTEGRITY_OF_LICENSE\"");
	}

	private static byte[] zip(String name, String text) throws Exception {
		// A single-entry zip built in memory with the text in UTF-8.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void anUpdateReplyIsDownloadedCheckedUnzippedIntoTheRootAndReported() throws Exception {
		File served = Files.createTempDirectory("update").toFile();
		byte[] good = zip("res/new.html", "<html>v2</html>");
		Files.write(new File(served, "v2.zip").toPath(), good);
		// v3.zip holds bad.html, but its entry later keeps v2's md5, so its checksum check fails.
		Files.write(new File(served, "v3.zip").toPath(), zip("res/bad.html", "<html>v3</html>"));
		FileServer files = new FileServer(served);
		try {
			MainActivity main = AppStart.start();
			String root = CommonLibHandler.getInstance().g_strRootDir;
			new File(root, "res").mkdirs();
			new FileOutputStream(new File(root, "res/old.html")).close();
			NetReqOptions opts = new NetReqOptions(false, false, "", false, main.getClassId(), "DEFAULT", "", "", true, "", -1, "POST", "{}", "");
			JSONObject item = new JSONObject().put("version", "000002").put("total_file_size", good.length)
					.put("files", new JSONArray().put(new JSONObject().put("url", files.url() + "v2.zip").put("md5", MD5Util.getMD5Hash(good))))
					.put("remove_files", new JSONArray().put("res/old.html"));
			JSONObject reply = new JSONObject().put("app_version_info", new JSONObject().put("required_app_version", "1.0"))
					.put("update_files", new JSONArray().put(item));

			// The update reply is fed straight into responseData for rsc.auto_update, so no
			// request goes out for it.
			main.responseData(0, "rsc.auto_update", "C", reply.toString(), opts);

			List<String> urls = await(loaded(main), "CBUpdateResourceFiles(\"SUCCESS\"");
			// A PROGRESS callback reports the total as the zip's size.
			assertTrue(urls.toString(), urls.toString().contains("CBUpdateResourceFiles(\"PROGRESS\", JSON.parse(\"{\\\"total\\\":" + good.length));
			assertEquals("<html>v2</html>", new String(Files.readAllBytes(new File(root, "res/new.html").toPath()), "UTF-8"));
			assertFalse(new File(root, "res/old.html").exists());
			// Downloaded archives are deleted from the root after unzipping, and old.html from
			// remove_files is removed.
			assertEquals(0, new File(root).list((dir, name) -> name.endsWith(".zip")).length);
			assertEquals("000002", CommonLibUtil.getConfigInfomation("CF_CURRENT_VERSION", main));

			// Only version and url change; the md5 stays v2's, so v3 is refused, bad.html is never
			// extracted and the version stays 000002.
			item.put("version", "000003").getJSONArray("files").getJSONObject(0).put("url", files.url() + "v3.zip");
			main.responseData(0, "rsc.auto_update", "C", reply.toString(), opts);
			await(loaded(main), "CBUpdateResourceFiles(\"UPDATE_RESOURCE_ERROR\"");
			assertFalse(new File(root, "res/bad.html").exists());
			assertEquals("000002", CommonLibUtil.getConfigInfomation("CF_CURRENT_VERSION", main));
		} finally {
			files.stop();
		}
	}
}
