/*
 * Exercises the file calls a page makes through wnCommonInterface, each taking one JSON object
 * wrapped in an array. Quick calls reply with JSON at once. Write, read, copy, move and the picker
 * answer through a JavaScript callback, either loaded as a javascript: URL or evaluated, and arg
 * parses that callback. Copy and move post their progress and finish callbacks from another thread
 * to the main looper, so untilFinished pumps the looper by hand. Paths are relative to the
 * handler's g_strRootDir.
 */
package m.client.library.addon.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import m.client.android.library.core.AppStart;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FileTest {
	private MainActivity main;
	private WNInterfaceJS nativeJS;
	private String root;

	@Before
	public void start() {
		// Storage is granted before start, so no call stops to ask for it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = AppStart.start();
		nativeJS = (WNInterfaceJS) AppStart.nativeOf(main);
		root = CommonLibHandler.getInstance().g_strRootDir;
	}

	/**
	 * The page passes arguments as a JSON array, so the single object is wrapped in brackets.
	 */
	private String call(String method, String json) {
		return nativeJS.wnCommonInterface(method, "[" + json + "]");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** The JSON argument of the callback in a "javascript:cb('{...}');" URL */
	private static JSONObject arg(String url, String callback) throws Exception {
		assertTrue(url, url.startsWith("javascript:" + callback + "("));
		// "javascript:" is 11 characters and the opening parenthesis makes 12, so the argument
		// starts at callback.length() + 12, and the closing ");" is dropped. For
		// javascript:cbW('{"size":5}'); that leaves '{"size":5}'. A quoted argument parses first
		// as a String holding the JSON, which is then parsed again.
		Object value = new JSONTokener(url.substring(callback.length() + 12, url.length() - 2)).nextValue();
		return value instanceof JSONObject ? (JSONObject) value : new JSONObject((String) value);
	}

	/** Runs the main looper until the copy thread's finish callback, keeping every URL loaded */
	private List<String> untilFinished(String finish) throws Exception {
		List<String> urls = new ArrayList<String>();
		String prev = AppStart.lastUrl(main);
		// The other thread runs in real time, so the wait is capped at ten seconds of wall clock
		// before failing with the URLs seen so far.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// An idle looper means nothing has been posted yet, so the loop sleeps briefly instead
			// of spinning.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
				continue;
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			String url = AppStart.lastUrl(main);
			// Tasks that load no new URL are skipped, so only changes of URL are recorded.
			if (url.equals(prev))
				continue;
			urls.add(prev = url);
			if (url.startsWith("javascript:" + finish + "("))
				return urls;
		}
		throw new AssertionError("no " + finish + " callback: " + urls);
	}

	@Test
	public void theWn2CallsCreateWriteReadListCopyMoveAndRemove() throws Exception {
		assertEquals("SUCCESS", new JSONObject(call("wn2FileCreate", "{\"path\":\"d1\",\"type\":\"DIR\"}")).getString("status"));

		assertEquals("PROCESSING", new JSONObject(call("wn2FileWrite",
				"{\"path\":\"d1/a.txt\",\"contents\":\"hello\",\"encoding\":\"UTF-8\",\"useIndicator\":\"N\",\"callback\":\"cbW\"}")).getString("status"));
		// The cbW URL is already loaded when the call returns, so no looper pumping is needed
		// here.
		JSONObject written = arg(AppStart.lastUrl(main), "cbW");
		assertEquals(5, written.getInt("size"));
		assertEquals("d1/a.txt", written.getString("path"));
		assertEquals("hello", read(new File(root + "d1/a.txt")));

		call("wn2FileRead", "{\"path\":\"d1/a.txt\",\"encoding\":\"base64\",\"useIndicator\":\"N\",\"callback\":\"cbR\"}");
		// The read callback arrives as evaluated JavaScript rather than a loaded URL.
		JSONObject readBack = arg(shadowOf((MPWebView) main.getCurrentMPWebView()).getLastEvaluatedJavascript(), "cbR");
		// This is the base64 form of the five bytes written; trim drops any trailing line break.
		assertEquals("aGVsbG8=", readBack.getString("data").trim());

		assertEquals("5", new JSONObject(call("wn2FileInfo", "{\"path\":\"d1/a.txt\"}")).getString("size"));
		JSONObject list = new JSONObject(call("wn2FileList", "{\"path\":\"d1\"}"));
		assertEquals("1", list.getString("length"));
		assertEquals("a.txt", list.getJSONArray("list").getJSONObject(0).getString("name"));

		String copy = "{\"source\":\"d1\",\"destination\":\"d2\",\"isOverwrite\":\"YES\",\"useIndicator\":\"Y\",\"finish\":\"cbF\",\"progress\":\"cbP\"}";
		call("wn2FileCopy", copy);
		List<String> failed = untilFinished("cbF");
		// Before any StatFs stats are registered the space check fails, so the first copy finishes
		// with INSUFFICIENT_MEMORY.
		assertEquals("Error Type: INSUFFICIENT_MEMORY", arg(failed.get(failed.size() - 1), "cbF").getString("error"));
		// Registering 1000 blocks, all free and available, for the data directory lets the second
		// copy pass the space check.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
		assertEquals("PROCESSING", new JSONObject(call("wn2FileCopy", copy)).getString("status"));
		List<String> urls = untilFinished("cbF");
		// The last progress callback comes just before finish. Its total is 5, the size of a.txt,
		// and its count reaches 100.
		JSONObject progress = arg(urls.get(urls.size() - 2), "cbP");
		assertEquals(5, progress.getInt("total"));
		assertEquals(100, progress.getInt("count"));
		assertEquals("DIR", arg(urls.get(urls.size() - 1), "cbF").getString("type"));
		assertEquals("hello", read(new File(root + "d2/a.txt")));

		call("wn2FileMove", "{\"source\":\"d2/a.txt\",\"destination\":\"d3/b.txt\",\"isOverwrite\":\"YES\","
				+ "\"useIndicator\":\"N\",\"finish\":\"cbM\",\"progress\":\"cbP\"}");
		// The move creates the missing d3 directory and leaves no source behind.
		List<String> moved = untilFinished("cbM");
		assertEquals("SUCCESS", arg(moved.get(moved.size() - 1), "cbM").getString("status"));
		assertFalse(new File(root + "d2/a.txt").exists());
		assertEquals("hello", read(new File(root + "d3/b.txt")));

		assertEquals("SUCCESS", new JSONObject(call("wn2FileRemove", "{\"path\":\"d3\"}")).getString("status"));
		assertFalse(new File(root + "d3").exists());
	}

	@Test
	public void theFileIoCallsCreateWriteReadCopyMoveListAndDeleteUnderTheRoot() throws Exception {
		assertEquals("SUCCESS", new JSONObject(call("wnFileIoCreate", "{\"name\":\"io\",\"option\":\"DIR\"}")).getString("status"));
		// The wnFileIo calls use name, encode and option where the wn2 calls use path, encoding
		// and type. The write replies with the size, which is 5 for hello.
		assertEquals("5", new JSONObject(call("wnFileIoWriteFile", "{\"name\":\"io/a.txt\",\"encode\":\"UTF-8\",\"data\":\"hello\"}")).getString("size"));

		call("wnFileIoReadFile", "{\"name\":\"io/a.txt\",\"encode\":\"UTF-8\",\"cb_func\":\"cb\"}");
		// The read reply is a WNCBFileIo call that carries the callback name, a JSON status and
		// the text as its last argument.
		assertTrue(AppStart.lastUrl(main), AppStart.lastUrl(main).startsWith("javascript:WNCBFileIo(cb, '{\"status\":\"SUCCESS\""));
		assertTrue(AppStart.lastUrl(main).endsWith(", \"hello\");"));

		assertEquals("5", new JSONObject(call("wnFileIoInfo", "{\"name\":\"io/a.txt\",\"option\":\"FILE\"}")).getString("file_size"));
		String copy = "{\"source\":\"io/a.txt\",\"destination\":\"io/b.txt\",\"overwrite\":\"NO\",\"option\":\"FILE\"}";
		assertEquals("SUCCESS", new JSONObject(call("wnFileIoCopy", copy)).getString("status"));
		// A second copy with overwrite NO reports the existing destination in status itself, not
		// in an error field.
		assertEquals("COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES", new JSONObject(call("wnFileIoCopy", copy)).getString("status"));
		// Moving into io/sub creates sub, which is why the DIR listing below finds exactly one
		// directory.
		assertEquals("SUCCESS", new JSONObject(call("wnFileIoMove",
				"{\"source\":\"io/b.txt\",\"destination\":\"io/sub/c.txt\",\"overwrite\":\"YES\",\"option\":\"FILE\"}")).getString("status"));
		assertEquals("hello", read(new File(root + "io/sub/c.txt")));

		JSONObject dirs = new JSONObject(call("wnFileIoList", "{\"name\":\"io\",\"option\":\"DIR\"}"));
		assertEquals("1", dirs.getString("dir_count"));
		assertEquals("sub", dirs.getJSONArray("dir_list").getJSONObject(0).getString("dir_name"));

		assertEquals("FILE/DIR CREATE ERROR", new JSONObject(call("wnFileIoCreate", "{\"name\":\"../x\",\"option\":\"FILE\"}")).getString("status"));
		assertEquals("SUCCESS", new JSONObject(call("wnFileIoDelete", "{\"name\":\"io\",\"option\":\"DIR\"}")).getString("status"));
		assertFalse(new File(root + "io").exists());
	}

	@Test
	public void aFileIsEncryptedToItsEncTwinAndDecryptedBack() throws Exception {
		CommonLibHandler handler = CommonLibHandler.getInstance();
		// The AES key is a field of the shared handler, so finally puts it back to null for later
		// tests.
		handler.g_strAESKey = "0123456789abcdef";
		try {
			File plain = new File(root + "s.txt");
			Files.write(plain.toPath(), "secret".getBytes("UTF-8"));

			// Encryption replaces s.txt with s.txt.enc. The handler still decrypts when given the
			// plain path, which no longer exists.
			call("wn2EncryptFile", "{\"path\":\"s.txt\"}");
			File enc = new File(root + "s.txt.enc");
			assertFalse(plain.exists());
			assertNotEquals("secret", read(enc));
			assertEquals("secret", new String(handler.decryptHtmlFromFilePathBytes(plain.getPath()), "UTF-8"));

			// Decryption replies with the string true, restores the plain file and removes the
			// .enc file.
			assertEquals("true", call("wn2DecryptFile", "{\"path\":\"s.txt\"}"));
			assertEquals("secret", read(plain));
			assertFalse(enc.exists());
		} finally {
			handler.g_strAESKey = null;
		}
	}

	@Test
	public void thePickedDocumentReachesThePageAsACopyUnderTheRoot() throws Exception {
		// The picked file lies outside the root, in the app's external files directory, and is
		// turned into a Uri as a picker would return.
		File picked = new File(main.getExternalFilesDir(null), "doc.txt");
		Files.write(picked.toPath(), "picked".getBytes("UTF-8"));
		Uri uri = m.client.android.library.core.utils.FileUtil.getUri(main, picked.getPath());

		assertEquals("PROCESSING", new JSONObject(call("wn2FilePicker", "{\"callback\":\"cbPick\"}")).getString("status"));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		Intent result = new Intent();
		result.setClipData(ClipData.newRawUri("", uri));
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);

		JSONObject file = arg(AppStart.lastUrl(main), "cbPick").getJSONArray("result").getJSONObject(0);
		// The page gets a path under FileUtil.MCORE_USER_FILES and a fullpath to a copy that holds
		// the picked text.
		assertEquals(FileUtil.MCORE_USER_FILES + "/doc.txt", file.getString("path"));
		assertEquals("picked", read(new File(file.getString("fullpath"))));

		call("wn2FilePicker", "{\"callback\":\"cbPick\"}");
		// Cancelling the picker gives a cancel error and also removes the copy made by the
		// previous pick.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("cancel", arg(AppStart.lastUrl(main), "cbPick").getString("error"));
		assertFalse(new File(file.getString("fullpath")).exists());
	}
}
