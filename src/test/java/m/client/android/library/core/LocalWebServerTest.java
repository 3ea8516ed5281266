/*
 * Checks the local HTTP server with real loopback requests. The helper get requests
 * getLocalServerDomain plus a path, and the single test covers the asset, app-file, missing and
 * outside-folder cases. The test starts no WebServer itself and relies on one already running once
 * the Robolectric application is up.
 */
package m.client.android.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.common.MorpheusApplication;
import m.client.android.library.core.lws.webserver.WebServer;

@RunWith(RobolectricTestRunner.class)
public class LocalWebServerTest {

	/**
	 * status is an out parameter: status[0] receives the response code, and the body is read only
	 * for 200.
	 */
	private static String get(String path, int[] status) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(WebServer.getLocalServerDomain() + path).openConnection();
		status[0] = connection.getResponseCode();
		if (status[0] != 200)
			return null;
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toString("UTF-8");
	}

	@Test
	public void theApplicationServesAssetsAndAppFilesOnLoopback() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MorpheusApplication);
		int[] status = new int[1];

		assertTrue(get("/res/index.html", status).contains("function onInitPage()"));

		File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "res/updated.html");
		page.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(page);
		out.write("<html>updated</html>".getBytes("UTF-8"));
		out.close();
		// The absolute path of a file under the files folder serves as the URL path, so the file
		// is read from disk.
		assertEquals("<html>updated</html>", get(page.getAbsolutePath(), status));

		assertEquals(null, get("/res/missing.html", status));
		assertEquals(404, status[0]);

		File database = RuntimeEnvironment.getApplication().getDatabasePath("app.db");
		database.getParentFile().mkdirs();
		new FileOutputStream(database).close();
		// The database file exists but lies outside the files folder, so it is not served and the
		// answer is 404.
		assertEquals(null, get(database.getAbsolutePath(), status));
		assertEquals(404, status[0]);
	}
}
