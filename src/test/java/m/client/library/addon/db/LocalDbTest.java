/*
 * Exercises the local database calls a page makes through wnCommonInterface; each call replies
 * with a JSON string holding a status and, on failure, an error. Both the wn and wn2 forms are
 * used, and file names resolve under the handler's g_strRootDir. Storage is granted before the
 * calls, except in the last test, where the call waits for the grant.
 */
package m.client.library.addon.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import m.client.android.library.core.AppStart;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalDbTest {
	/**
	 * These are the two storage permissions the database calls need; once granted, calls run at
	 * once.
	 */
	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private MainActivity main;
	private WNInterfaceJS nativeJS;

	@Before
	public void start() {
		main = AppStart.start();
		nativeJS = (WNInterfaceJS) AppStart.nativeOf(main);
	}

	/**
	 * Parses the reply as JSON. The permission test calls nativeJS directly, because its first
	 * call returns null.
	 */
	private JSONObject call(String method, String args) throws Exception {
		return new JSONObject(nativeJS.wnCommonInterface(method, args));
	}

	@Test
	public void thePageCreatesOpensQueriesClosesAndDeletesADatabase() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		String root = CommonLibHandler.getInstance().g_strRootDir;

		assertEquals("SUCCESS", call("wnLocalDbCreate", "[\"a.db\"]").getString("status"));
		assertTrue(new File(root + "a.db").isFile());
		JSONObject open = call("wn2LocalDbOpen", "[{\"path\":\"a.db\"}]");
		assertEquals("SUCCESS", open.getString("status"));
		// source is the full path under the root, while path echoes the name the page gave.
		assertEquals(root + "a.db", open.getString("source"));
		assertEquals("a.db", open.getString("path"));

		JSONObject batch = call("wn2DbExecute", "[{\"path\":\"a.db\",\"multiple\":\"Y\",\"sql\":"
				+ "\"CREATE TABLE t(id INTEGER, name TEXT);INSERT INTO t VALUES(1,'one');INSERT INTO t VALUES(2,'two');\"}]");
		assertEquals("SUCCESS", batch.getString("status"));
		// count is the number of statements run. The three statements here are split on the
		// semicolons, and the trailing one adds no fourth.
		assertEquals(3, batch.getInt("count"));
		assertEquals("SUCCESS", call("wnLocalDbExecuteSql", "[{\"db_name\":\"a.db\",\"sql\":\"UPDATE t SET name='TWO' WHERE id=2\"}]").getString("status"));
		// one failing statement rolls the whole batch back
		assertEquals("FAIL", call("wn2DbExecute", "[{\"path\":\"a.db\",\"multiple\":\"Y\",\"sql\":"
				+ "\"INSERT INTO t VALUES(3,'three');INSERT INTO nosuch VALUES(1)\"}]").getString("status"));

		// The failed batch left only rows 1 and 2, so row 2 sits at index 1 with the name the
		// UPDATE set; row_count comes back as a string.
		JSONObject rows = call("wn2LocalDbExecuteSql", "[{\"path\":\"a.db\",\"sql\":\"SELECT id, name FROM t ORDER BY id\"}]");
		assertEquals("2", rows.getString("row_count"));
		assertEquals("name", rows.getJSONArray("fields").getString(1));
		assertEquals("TWO", rows.getJSONArray("rows").getJSONObject(1).getString("name"));

		assertEquals("SUCCESS", call("wnLocalDbClose", "[\"a.db\"]").getString("status"));
		assertEquals("SUCCESS", call("wn2DbDelete", "[{\"path\":\"a.db\"}]").getString("status"));
		assertFalse(new File(root + "a.db").exists());
	}

	@Test
	public void anEmptyUnknownOpenOrOutsideNameGetsTheErrorOfTheCode() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);

		// A name with no file gives the not-found error on open, and a name never opened gives the
		// not-open errors on query and close.
		assertEquals("LOCAL DB NOT FOUND (nosuch.db) FILE", call("wn2DbOpen", "[{\"path\":\"nosuch.db\"}]").getString("error"));
		assertEquals("LOCAL DB FILE NOT OPEN", call("wn2LocalDbExecuteSql", "[{\"path\":\"nosuch.db\",\"sql\":\"SELECT 1\"}]").getString("error"));
		assertEquals("LOCAL DB NOT OPEN", call("wn2LocalDbClose", "[{\"path\":\"nosuch.db\"}]").getString("error"));
		assertTrue(call("wn2LocalDbCreate", "[\"\"]").getString("error").endsWith("ALREADY EXIST"));
		// A name that climbs out of the root is refused, and the error quotes only its last path
		// segment.
		assertEquals("LOCAL DB FILE (x.db) INVALID PATH", call("wn2DbCreate", "[{\"path\":\"../x.db\"}]").getString("error"));

		call("wn2DbCreate", "[{\"path\":\"b.db\"}]");
		call("wn2DbOpen", "[{\"path\":\"b.db\"}]");
		// A database that is still open cannot be deleted until it is closed.
		assertEquals("LOCAL DB FILE (b.db) IN USE", call("wn2LocalDbDelete", "[{\"path\":\"b.db\"}]").getString("error"));
		call("wn2DbClose", "[{\"path\":\"b.db\"}]");
		assertEquals("SUCCESS", call("wn2LocalDbDelete", "[{\"path\":\"b.db\"}]").getString("status"));
	}

	@Test
	public void sqlWrittenOverSeveralLinesRunsAsABatchAndAsAQueryWithRows() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		call("wn2DbCreate", "[{\"path\":\"lines.db\"}]");

		// Each \\n in the Java text becomes a JSON newline escape, so the SQL reaches the call
		// split over lines. The batch still counts three statements, the last being a SELECT.
		JSONObject batch = call("wn2DbExecute", "[{\"path\":\"lines.db\",\"multiple\":\"Y\",\"sql\":"
				+ "\"CREATE TABLE t(id INTEGER);\\nINSERT INTO t VALUES(7);\\nSELECT id FROM t\"}]");
		assertEquals("SUCCESS", batch.getString("status"));
		assertEquals(3, batch.getInt("count"));

		// A query whose text spans two lines still returns its row, with id as a number.
		JSONObject rows = call("wn2LocalDbExecuteSql", "[{\"path\":\"lines.db\",\"sql\":\"SELECT id\\nFROM t\"}]");
		assertEquals("SUCCESS", rows.getString("status"));
		assertEquals("1", rows.getString("row_count"));
		assertEquals(7, rows.getJSONArray("rows").getJSONObject(0).getInt("id"));
		assertEquals("SUCCESS", call("wn2DbClose", "[{\"path\":\"lines.db\"}]").getString("status"));
	}

	@Test
	public void aCallThatNeedsStorageWaitsForTheGrantAndThenRuns() throws Exception {
		File db = new File(CommonLibHandler.getInstance().g_strRootDir + "p.db");

		// Without the grant the call returns null and asks for storage under request code 999, and
		// the file is not yet created.
		assertNull(nativeJS.wnCommonInterface("wnLocalDbCreate", "[\"p.db\"]"));
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(999, request.requestCode);
		assertFalse(db.exists());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// The grant is recorded on the application before the result is delivered. The result then
		// resumes the held call, which creates p.db.
		main.onRequestPermissionsResult(999, request.requestedPermissions, new int[] { 0, 0 });
		assertTrue(db.isFile());
		assertEquals("SUCCESS", call("wnLocalDbDelete", "[\"p.db\"]").getString("status"));
	}
}
