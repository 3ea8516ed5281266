/*
 * Manages SQLite database files under the app root directory: creating, deleting, opening, closing
 * and running SQL on them. Each public method joins the caller's name onto getRootPath(), first
 * dropping one leading '/'. Apart from CloseDb, each method then checks that the canonical result
 * stays inside the root before it touches the file. Open handles live in the shared static
 * dbManager map, keyed by the raw name string as the caller passed it. OpenDb, ExecuteSql and
 * ExecuteSqlMultiple fill that map, CloseDb removes entries, and DeleteDb refuses while an entry
 * exists. Results come back as a ResultInfo or a JSONObject carrying "status" SUCCESS or FAIL plus
 * path, alias, source and name.
 */
package m.client.library.addon.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Class Name : LocalDb.java
 * @Description : SQLITE3 프로세스를 수행함
 */
public class LocalDb {
    /**
     * Cache of open handles, keyed by the unresolved dbname, so "a.db" and "/a.db" are separate
     * entries even though both resolve to the same file; a handle stays here until CloseDb removes
     * it.
     */
    static HashMap<String, SQLiteDatabase> dbManager = new HashMap();
    static String root_path;

    /**
     * Created lazily by prepareWorkerThread and then reused for the life of the process.
     */
    private static WorkerThread mWorkerThread;
    private static Lock mLock = new ReentrantLock();


    public static void prepareWorkerThread() {
        // Only the first call builds the thread; it is started before prepareHandler() is called
        // on it, and later calls leave it untouched.
        if (mWorkerThread == null) {
            mWorkerThread = new WorkerThread("WorkerThread");
            mWorkerThread.start();
            mWorkerThread.prepareHandler();
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symlinks, so a name like "../x.db" under root "/r/"
     * becomes "/x.db" and is rejected. Adding the separator to base stops a sibling such as
     * "/r2/x.db" from matching root "/r". An IOException counts as outside.
     */
    private static boolean isInsideRoot(String rootPath, String fullPath) {
        try {
            String base = new File(rootPath).getCanonicalPath();
            String target = new File(fullPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the text after the last '/', e.g. "db/bb.db" gives "bb.db". A string without '/'
     * comes back unchanged, and one ending in '/' gives "".
     */
    public static String getFileNameFromPath(String path) {
        if (path.contains("/")) {
            return path.substring(path.lastIndexOf("/")+1); // 파일명만 따로 잘라
        }
        return path;
    }

    /**
     * @Method Name : CreateDb
     * @Description : SQLite3 Database File를 생성
     */
    public static ResultInfo CreateDb(Context context, String dbname) {
        // The join below adds no separator, so the result lies under the root only when
        // getRootPath() ends with one. For example, root "/x/root/" with "/db/a.db" gives
        // "/x/root/db/a.db".
        ResultInfo ret = new ResultInfo();
        String dbRootPath = getRootPath();
        String full_path;
        if (dbname.startsWith("/")) {
            full_path = dbRootPath + dbname.substring(1); // dbName맨앞에 /는 빼고 다시넣어줌.
        } else {
            full_path = dbRootPath + dbname;
        }
        File database = new File(full_path);
        // The root check runs before the existence check, so a path outside the root reports
        // INVALID PATH even when that file exists.
        if (!isInsideRoot(dbRootPath, full_path)) {
            ret.setStatus("FAIL");
            ret.setError("LOCAL DB FILE (" + database.getName() + ") INVALID PATH");
        } else if (database.exists()) {
            ret.setStatus("FAIL");
            ret.setError("LOCAL DB FILE (" + database.getName() + ") ALREADY EXIST");
        } else {

            String fileName = getFileNameFromPath(full_path);
            // Missing parent folders are created so that the open below can create the file in a
            // nested path such as "db/sub/a.db"; the result of mkdirs() is not checked.
            File folderPath = database.getParentFile();
            if (!folderPath.exists())
                folderPath.mkdirs();

            // The status is filled in before the file is created, so an exception from
            // openOrCreateDatabase leaves this method without returning a FAIL result.
            ret.setStatus("SUCCESS");
            ret.setPath(IOUtils.getRelativePathFromFullpath(full_path));
            ret.setAlias(IOUtils.getSchemeFromFullpath(full_path));
            ret.setSource(full_path);
            ret.setName(fileName);

            // Opening and closing at once only creates the empty database file. The handle is not
            // cached, so callers still need OpenDb or an execute call to use it.
            SQLiteDatabase sld = SQLiteDatabase.openOrCreateDatabase(full_path, null);
            sld.close();
        }
        return ret;
    }

    /**
     * @Method Name : DeleteDb
     * @Description : 등록된 SQLite3 Database File을 삭제
     */
    public static ResultInfo DeleteDb(Context context, String dbname) {
        ResultInfo ret = new ResultInfo();

        String dbRootPath = getRootPath();
        String full_path;
        if (dbname.startsWith("/")) {
            full_path = dbRootPath + dbname.substring(1); // dbName맨앞에 /는 빼고 다시넣어줌.
        } else {
            full_path = dbRootPath + dbname;
        }

        File database = new File(full_path);
        // Sidecar rollback-journal file that SQLite may leave next to the database.
        File database_journal =new File(full_path+"-journal");
        String fileName = getFileNameFromPath(full_path);

        // An outside path and a missing file both get the same NOT FOUND message.
        if (isInsideRoot(dbRootPath, full_path) && database.exists()) {
            // The in-use test looks up the raw dbname, so a handle cached under the other spelling
            // ("/a.db" against "a.db") does not block deletion. The result of delete() is not
            // checked before SUCCESS is reported.
            if (dbManager.get(dbname) == null) {
                database.delete();
                if(database_journal.exists()){ //journal모드여서 -jounal 가 있다면 지워준다.
                    database_journal.delete();
                }

                ret.setStatus("SUCCESS");
                ret.setPath(IOUtils.getRelativePathFromFullpath(full_path));
                ret.setAlias(IOUtils.getSchemeFromFullpath(full_path));
                ret.setSource(full_path);
                ret.setName(fileName);
            } else {
                ret.setStatus("FAIL");
                ret.setError("LOCAL DB FILE (" + fileName + ") IN USE");
            }
        } else {
            ret.setStatus("FAIL");
            ret.setError("LOCAL DB FILE NOT FOUND (" + fileName + ")  FILE");
        }
        return ret;
    }

    /**
     * @Method Name : OpenDb
     * @Description : SQLite3 Database File OPEN 처리
     */
    public static ResultInfo OpenDb(Context context, String dbname) {
        ResultInfo ret = new ResultInfo();
        SQLiteDatabase sld = null;

        String dbRootPath = getRootPath();
        String full_path;
        if (dbname.startsWith("/")) {
            full_path = dbRootPath + dbname.substring(1);
        } else {
            full_path = dbRootPath + dbname;
        }

        String fileName = getFileNameFromPath(full_path);
        File database = new File(full_path);
        if (isInsideRoot(dbRootPath, full_path) && database.exists()) {
            // A cached handle is reused without an isOpen() check, so opening twice gives SUCCESS
            // both times. Flag 0 is OPEN_READWRITE without CREATE_IF_NECESSARY, so the file must
            // already exist.
            sld = dbManager.get(dbname);
            if (sld == null) {
                sld = SQLiteDatabase.openDatabase(full_path, null, 0);
                dbManager.put(dbname, sld);
            }
            ret.setStatus("SUCCESS");
            ret.setPath(IOUtils.getRelativePathFromFullpath(full_path));
            ret.setAlias(IOUtils.getSchemeFromFullpath(full_path));
            ret.setSource(full_path);
            ret.setName(fileName);
        } else {
            ret.setStatus("FAIL");
            ret.setError("LOCAL DB NOT FOUND (" + fileName + ") FILE");
        }
        return ret;
    }


    /**
     * @Method Name : CloseDb
     * @Description : SQLite3 Database File CLOSE 처리
     */
    public static ResultInfo CloseDb(Context context, String dbName) {
        ResultInfo ret = new ResultInfo();

        // The full path is built only to fill the result fields; closing involves no root or file
        // check and depends only on the map.
        String dbRootPath = getRootPath();
        String full_path;
        if (dbName.startsWith("/")) {
            full_path = dbRootPath + dbName.substring(1);
        } else {
            full_path = dbRootPath + dbName;
        }

        // Lookup uses the exact string passed to OpenDb, so a different spelling of the same file
        // fails with NOT OPEN.
        SQLiteDatabase sld = dbManager.get(dbName);
        if (sld == null) {
            ret.setStatus("FAIL");
            ret.setError("LOCAL DB NOT OPEN");
        } else {
            sld.close();
            dbManager.remove(dbName);
            ret.setStatus("SUCCESS");
            ret.setPath(IOUtils.getRelativePathFromFullpath(full_path));
            ret.setAlias(IOUtils.getSchemeFromFullpath(full_path));
            ret.setSource(full_path);
            ret.setName(getFileNameFromPath(full_path));
        }
        return ret;
    }


    /**
     * @Method Name : ExecuteSql
     * @Description : SQLite3 Database에 SQL 실행
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB) //이걸넣으면 API11미만에서 호출이 되지 않는다(11미만에서는 getType이 없으니 이 Api 자체가 의미가 없다.)
    public static JSONObject ExecuteSql(Context context, String dbname, String sql) {
        JSONObject json = new JSONObject();
        // sld stays null when the path is outside the root or the file is missing, which leads to
        // the NOT OPEN failure below. Otherwise a missing or closed cached handle is reopened and
        // cached, so this works without an earlier OpenDb.
        SQLiteDatabase sld = null;

        String dbRootPath = getRootPath();
        String full_path;
        if (dbname.startsWith("/")) {
            full_path = dbRootPath + dbname.substring(1);
        } else {
            full_path = dbRootPath + dbname;
        }

        File database = new File(full_path);
        if (isInsideRoot(dbRootPath, full_path) && database.exists()) {
            sld = dbManager.get(dbname);
            if (sld == null || !sld.isOpen()) {
                sld = SQLiteDatabase.openDatabase(full_path, null, 0);
                dbManager.put(dbname, sld);
            }

        }

        try {
            if (sld == null) {
                json.put("status", "FAIL");
                json.put("error", "LOCAL DB FILE NOT OPEN");
            } else {
                // Queries are picked by their trimmed, lowercased text, with (?s) letting '.'
                // match newlines. "  SELECT *\nFROM t" becomes "select *\nfrom t" and goes to
                // rawQuery; any other text, including one starting with "with" or a comment, goes
                // to execSQL.
                String sqlLower = sql.trim().toLowerCase();
                if (sqlLower.matches("(?s)select.*") || sqlLower.matches("(?s)pragma.*")) {
                    Cursor cursor = sld.rawQuery(sql, null);
                    // On an empty result isAfterLast() is already true after moveToFirst(), so the
                    // loop below is skipped and "rows" is [].
                    cursor.moveToFirst();

                    // Counts are stored as strings, not numbers.
                    json.put("row_count", String.valueOf(cursor.getCount()));
                    json.put("column_count", String.valueOf(cursor.getColumnCount()));
                    JSONArray fields = new JSONArray();
                    for (int j = 0; j < cursor.getColumnCount(); j++) {
                        fields.put(cursor.getColumnName(j));
                    }
                    JSONArray rows = new JSONArray();
                    while (cursor.isAfterLast() == false) {
                        JSONObject row = new JSONObject();
                        for (int k = 0; k < cursor.getColumnCount(); k++) {
                            // Row keys are column names, so a repeated column name keeps only its
                            // last value. getTypeCasting returns null for SQL NULL, and
                            // JSONObject.put with a null value removes the key, so NULL columns
                            // are absent from the row.
                            row.put(cursor.getColumnName(k), getTypeCasting(cursor, k));
                        }
                        rows.put(row);
                        cursor.moveToNext();
                    }
                    json.put("fields", fields);
                    json.put("rows", rows);
                    json.put("path", IOUtils.getRelativePathFromFullpath(full_path));
                    json.put("alias", IOUtils.getSchemeFromFullpath(full_path));
                    json.put("source", full_path);
                    json.put("name", getFileNameFromPath(full_path));
                    json.put("status", "SUCCESS");

                    cursor.close();
                } else {
                    sld.execSQL(sql);
                    json.put("row_count", "0");
                    json.put("column_count", "0");
                    JSONArray fields = new JSONArray();
                    JSONArray rows = new JSONArray();
                    json.put("fields", fields);
                    json.put("rows", rows);
                    json.put("path", IOUtils.getRelativePathFromFullpath(full_path));
                    json.put("alias", IOUtils.getSchemeFromFullpath(full_path));
                    json.put("source", full_path);
                    json.put("name", getFileNameFromPath(full_path));
                    json.put("status", "SUCCESS");
                }
            }
        } catch (JSONException e) {
            // A JSON error is only logged, and the partly filled object is still returned.
            PLog.printTrace(e);
        } catch (SQLiteException e) {
            PLog.printTrace(e);

            // Only the text before the first ':' is kept, so a message "no such table: t" yields
            // the error "no such table".
            String[] errArray = e.getMessage().split(":");
            try {
                if (errArray != null && errArray.length > 0) {
                    json.put("status", "FAIL");
                    json.put("error", errArray[0]);
                } else {
                    json.put("status", "FAIL");
                    json.put("error", "SQLiteDatabase FAIL");
                }
            } catch (JSONException je) {
                PLog.printTrace(je);
            }
        }

        return json;
    }


    /**
     * @return 컬럼 타입에 맞게 변환된 값 (NULL이면 null)
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB) //이걸넣으면 API11미만에서 호출이 되지 않는다. (컴파일시 에러썬다)
    private static Object getTypeCasting(Cursor c, int columnIdx) {
        // SQL NULL returns null at once, before any type lookup.
        Object s = null;

        if (c != null && c.isNull(columnIdx)) {
            return s;
        }

        // The loop finds the entry equal to getType() and switches on it, then the outer break
        // stops the search after the first match.
        int[] types = {Cursor.FIELD_TYPE_BLOB,
                Cursor.FIELD_TYPE_FLOAT,
                Cursor.FIELD_TYPE_INTEGER,
                Cursor.FIELD_TYPE_NULL,
                Cursor.FIELD_TYPE_STRING
        };

        for (int i = 0; i < types.length; i++) {
            if (c.getType(columnIdx) == types[i]) {
                switch (types[i]) {
                    case Cursor.FIELD_TYPE_BLOB:
                        // BLOBs are returned as Base64 text; NO_WRAP keeps the string on one line.
                        s = Base64.encodeToString(c.getBlob(columnIdx), Base64.NO_WRAP);
                        break;

                    case Cursor.FIELD_TYPE_FLOAT:
                        // Floats come back as Double and integers as Long; a NULL type or any
                        // other code leaves s null.
                        s = c.getDouble(columnIdx);
                        break;

                    case Cursor.FIELD_TYPE_INTEGER:
                        s = c.getLong(columnIdx);
                        break;

                    case Cursor.FIELD_TYPE_STRING:
                        s = c.getString(columnIdx);
                        break;

                    case Cursor.FIELD_TYPE_NULL:
                    default:

                        break;
                }
                break;
            }
        }

        return s;
    }

    /**
     * @return the rootPath
     */
    public static String getRootPath() {
        // Read fresh on each call, so every path built in this class follows the current value of
        // g_strRootDir.
        return CommonLibHandler.getInstance().g_strRootDir;
    }


    /**
     * @Method Name : ExecuteSqlMultiple
     * @Description : SQLite3 Database에 SQL 실행  Tx구간 처리
     */
    public static JSONObject ExecuteSqlMultiple(AbstractActivity context, String dbname, String sqlQuery) {
        // When the path is outside the root or the file is missing, the method returns this object
        // empty, with no "status" key.
        JSONObject json = new JSONObject();

        String dbRootPath = getRootPath();
        String full_path;
        if (dbname.startsWith("/")) {
            full_path = dbRootPath + dbname.substring(1);
        } else {
            full_path = dbRootPath + dbname;
        }

        File database = new File(full_path);
        if (isInsideRoot(dbRootPath, full_path) && database.exists()) {
            SQLiteDatabase sld = dbManager.get(dbname);

            try {
                if (sld == null || !sld.isOpen()) {
                    // Unlike ExecuteSql this reopens with openOrCreateDatabase, although the
                    // existence check above has already passed.
                    sld = SQLiteDatabase.openOrCreateDatabase(full_path, null);
                    dbManager.put(dbname, sld);
                }

                if (sld == null) {
                    PLog.d("error", "LOCAL DB FILE NOT OPEN");
                    json.put("status", "FAIL");
                    json.put("error", "LOCAL DB FILE NOT OPEN");
                } else {
                    // The text is split on every ';' character, including one inside a quoted
                    // value. String.split drops trailing empty pieces, so "a;b;" gives 2 pieces
                    // while "a;;b" gives 3, with the empty middle piece skipped below.
                    String[] sqlArr = sqlQuery.split(";");
                    int length = sqlArr.length;

                    // Every statement runs inside this one transaction. An exception in the loop
                    // jumps to the catch, so setTransactionSuccessful is never reached and
                    // endTransaction in the finally rolls back all of them.
                    sld.beginTransaction(); //transaction시작

                    for (String sql : sqlArr) {
                        if (TextUtils.isEmpty(sql)) { //마지막 끝에 ;이올 경우 마지막에 ""가 올라옴.
                            continue;
                        }

                        if (!sld.isOpen()) { //sql이 실행되고 DB가 그사이에 닫혔을때는 transction을 종료를 해주기 위해서는 여기서 빠져나가야 한다..
                            break;
                        }

                        String sqlLower = sql.trim().toLowerCase();
                        if (sqlLower.matches("(?s)select.*") || sqlLower.matches("(?s)pragma.*")) {
                            // The cursor is closed right away; query results are not returned by
                            // this method.
                            Cursor cursor = sld.rawQuery(sql, null);
                            cursor.close(); //커서 사용후 닫아주기
                        } else {
                            sld.execSQL(sql);
                        }
                    }

                    if(sld.isOpen()) { //혹시 마지막에서 실행될때 닫혔을수있으니 한번더 체크
                        sld.setTransactionSuccessful(); //모든 쿼리가 성공하면 처리가 되었다 라는걸 마크한다.
                    }

                    // "count" is the number of split pieces, including empty ones that were
                    // skipped, not the number of statements run.
                    json.put("count", length);
                    json.put("fields", new JSONArray()); // Multiple type의 쿼리결과에서의 필드는 결국 한가지 SQL문의 결과를 리턴하는것인데, Multi SQL로 인해 하나로 결과 리턴이 되지 않아서 fields, rows도 빈값으로 사용하자.
                    json.put("rows", new JSONArray());
                    json.put("path", IOUtils.getRelativePathFromFullpath(full_path));
                    json.put("alias", IOUtils.getSchemeFromFullpath(full_path));
                    json.put("source", full_path);
                    json.put("name", getFileNameFromPath(full_path));
                    json.put("status", "SUCCESS");
                }
            } catch(Exception e){
                // Any failure, SQLite or otherwise, becomes the same fixed error text; the
                // underlying message is only printed to the log.
                PLog.d("error", "ExecuteSqlMutiple occured error.");
                e.printStackTrace();
                try {
                    json.put("status", "FAIL");
                    json.put("error", "ExecuteSqlMutiple occured error.");
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } finally{
                try{
                    // This runs even when opening failed or no transaction began. The throw that
                    // results (from a null sld or a missing transaction) is caught here and only
                    // logged.
                    sld.endTransaction();
                } catch (Exception e){
                    PLog.d("error", "Already closed DB.");
                    e.printStackTrace();
                }
            }
        }

        return json;
    }
}
