package m.client.library.addon.db;

import android.text.TextUtils;
import android.webkit.WebView;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript-facing bridge for LocalDb. The wn* methods take a bare name; the wn2* methods take a
 * JSON string whose "path" field holds the name.
 */
public class WNInterfaceDB extends AbstractInterface {
    String version = "version  \t\t[ " + "2.1.4.6" + " ]";
    String date = "release_date \t[ " + "2021.06.04" + " ]";
    String name = "name\t\t\t[ " + "addon DB" + "]";
    /**
     * Static flag, so the version lines are logged once per process, not once per instance.
     */
    private static boolean isPrintLog = false;

    public WNInterfaceDB(AbstractActivity call, WebView webView) {
        super(call, webView);
        if (!isPrintLog) {
            Logger.w(version);
            Logger.w(date);
            Logger.w(name);
            isPrintLog = true;
        }
    }

    /**
     * SQLite3 Database File를 생성하는 function
     * <p>
     * wnLocalDbCreate 사용 <br>
     * dbName : 루트 경로로부터 접근하는 표현식 {String} <br>
     *
     * @return 로컬 db 파일 생성 결과 {String}<br>
     * {"status":"SUCCESS/FAIL","error":"error message","path":"db/bb.db","alias":"mobilewebdrive","source":"Path to original","name":"bb.db"}
     */
    public String wnLocalDbCreate(String dbName) {
        JSONObject json = new JSONObject();
        try {
            // Stores the ResultInfo object itself under "status" rather than its individual
            // fields. The JSON text produced depends on how org.json serializes that object.
            json.put("status", LocalDb.CreateDb(callerObject, dbName));
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }

    /**
     * @Method Name : wn2LocalDbCreate
     * @Description : SQLite3 Database File를 생성
     */
    public String wn2LocalDbCreate(String unstrs) {
        JSONObject json = new JSONObject();
        try {
            String dbName = "";
            // An empty or null argument leaves dbName as "", which resolves to the root directory.
            // That directory exists, so CreateDb reports ALREADY EXIST.
            if (!TextUtils.isEmpty(unstrs)) {
                JSONObject jsonObject = new JSONObject(unstrs);
                // getString throws if "path" is missing. The catch below then returns "{}", with
                // no status field.
                dbName = jsonObject.getString("path");
            }

            ResultInfo info = LocalDb.CreateDb(callerObject, dbName);
            json.put("status", info.getStatus());
            // On SUCCESS only the location fields are copied. On FAIL only "error" is copied.
            if (info.getStatus().equals("SUCCESS")) {
                json.put("path", info.getPath());
                json.put("alias", info.getAlias());
                json.put("source", info.getSource());
                json.put("name", info.getName());
            } else {
                json.put("error", info.getError());
            }
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }


    /**
     * @Method Name : wn2DbCreate
     * @Description : SQLite3 Database File를 생성
     */
    public String wn2DbCreate(String unstrs) {
        JSONObject json = new JSONObject();
        try {
            String dbName = "";
            // Same behaviour as wn2LocalDbCreate; both entry names are kept callable from scripts.
            if (!TextUtils.isEmpty(unstrs)) {
                JSONObject jsonObject = new JSONObject(unstrs);
                dbName = jsonObject.getString("path");
            }

            ResultInfo info = LocalDb.CreateDb(callerObject, dbName);
            json.put("status", info.getStatus());
            if (info.getStatus().equals("SUCCESS")) {
                json.put("path", info.getPath());
                json.put("alias", info.getAlias());
                json.put("source", info.getSource());
                json.put("name", info.getName());
            } else {
                json.put("error", info.getError());
            }
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }


    /**
     * 등록된 SQLite3 Database File을 삭제하는 function
     * <p>
     * wnLocalDbDelete 사용 <br>
     * dbName : 루트 경로에 위치한 SDB 파일명 {String} <br>
     *
     * @return 삭제 결과 {String}<br>
     * {"status":"SUCCESS/FAIL","error":"error message","path":"db/bb.db","alias":"mobilewebdrive","source":"Path to original","name":"bb.db"}
     */
    public String wnLocalDbDelete(String dbName) {
        JSONObject json = new JSONObject();
        try {
            // Like wnLocalDbCreate, this puts the whole ResultInfo object under "status".
            json.put("status", LocalDb.DeleteDb(callerObject, dbName));
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }

    /**
     * 등록된 SQLite3 Database File을 삭제
     * <p>
     * wn2LocalDbDelete 사용 <br>
     * {"path": dbName} {String}<br>
     *
     * @return 삭제 결과 {String}<br>
     * {"status": {String},"error":{String},"path":{String},"alias":{String},"source":{String},"name":{String}}
     * @Method Name : wn2LocalDbDelete
     * @Description : 등록된 SQLite3 Database File을 삭제
     */
    public String wn2LocalDbDelete(String unstrs) {
        JSONObject json = new JSONObject();

        try {
            String dbName = "";
            // An empty argument resolves to the root directory. Because the registry is keyed by
            // name, an open handle registered as "" blocks the delete with IN USE.
            if (!TextUtils.isEmpty(unstrs)) {
                JSONObject jsonObject = new JSONObject(unstrs);
                dbName = jsonObject.getString("path");
            }

            ResultInfo info = LocalDb.DeleteDb(callerObject, dbName);
            json.put("status", info.getStatus());
            if (info.getStatus().equals("SUCCESS")) {
                json.put("path", info.getPath());
                json.put("alias", info.getAlias());
                json.put("source", info.getSource());
                json.put("name", info.getName());
            } else {
                json.put("error", info.getError());
            }
        } catch (
                JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }


    /**
     * @Method Name : wn2DbDelete
     * @Description : 등록된 SQLite3 Database File을 삭제
     */
    public String wn2DbDelete(String unstrs) {
        JSONObject json = new JSONObject();

        try {
            String dbName = "";
            // Same behaviour as wn2LocalDbDelete.
            if (!TextUtils.isEmpty(unstrs)) {
                JSONObject jsonObject = new JSONObject(unstrs);
                dbName = jsonObject.getString("path");
            }

            ResultInfo info = LocalDb.DeleteDb(callerObject, dbName);
            json.put("status", info.getStatus());
            if (info.getStatus().equals("SUCCESS")) {
                json.put("path", info.getPath());
                json.put("alias", info.getAlias());
                json.put("source", info.getSource());
                json.put("name", info.getName());
            } else {
                json.put("error", info.getError());
            }
        } catch (
                JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }


    /**
     * SQLite3 Database File OPEN 처리하는 function
     * <p>
     * wnLocalDbOpen 사용 <br>
     * dbName : 루트 경로에 위치한 SDB 파일명 {String} <br>
     *
     * @return Database OPEN 결과 {String}<br>
     * {"status":"SUCCESS/FAIL","error":"error message","path":"db/bb.db","alias":"mobilewebdrive","source":"Path to original","name":"bb.db"}
     */
    public String wnLocalDbOpen(String dbName) {
        JSONObject json = new JSONObject();
        try {
            // Puts the whole ResultInfo object under "status".
            json.put("status", LocalDb.OpenDb(callerObject, dbName));

        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }

    /**
     * @Method Name : wn2LocalDbOpen
     * @Description : SQLite3 Database File OPEN 처리
     */
    public String wn2LocalDbOpen(String unstrs) {
        JSONObject json = new JSONObject();
        try {
            String dbName = "";
            if (!TextUtils.isEmpty(unstrs)) {
                JSONObject jsonObject = new JSONObject(unstrs);
                dbName = jsonObject.getString("path");
            }

            ResultInfo info = LocalDb.OpenDb(callerObject, dbName);
            json.put("status", info.getStatus());
            if (info.getStatus().equals("SUCCESS")) {
                json.put("path", info.getPath());
                json.put("alias", info.getAlias());
                json.put("source", info.getSource());
                json.put("name", info.getName());
            } else {
                json.put("error", info.getError());
            }
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }

    /**
     * @Method Name : wn2DbOpen
     * @Description : SQLite3 Database File OPEN 처리
     */
    public String wn2DbOpen(String unstrs) {
        JSONObject json = new JSONObject();
        try {
            String dbName = "";
            // Same behaviour as wn2LocalDbOpen.
            if (!TextUtils.isEmpty(unstrs)) {
                JSONObject jsonObject = new JSONObject(unstrs);
                dbName = jsonObject.getString("path");
            }

            ResultInfo info = LocalDb.OpenDb(callerObject, dbName);
            json.put("status", info.getStatus());
            if (info.getStatus().equals("SUCCESS")) {
                json.put("path", info.getPath());
                json.put("alias", info.getAlias());
                json.put("source", info.getSource());
                json.put("name", info.getName());
            } else {
                json.put("error", info.getError());
            }
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }


    /**
     * SQLite3 Database File CLOSE 처리하는 function
     * <p>
     * wnLocalDbClose 사용 <br>
     * dbName : 루트 경로에 위치한 SDB 파일명 {String} <br>
     *
     * @return Database CLOSE 결과 {String}<br>
     * {"status":"SUCCESS/FAIL","error":"error message","path":"db/bb.db","alias":"mobilewebdrive","source":"Path to original","name":"bb.db"}
     */
    public String wnLocalDbClose(String dbName) {
        JSONObject json = new JSONObject();
        try {
            // Puts the whole ResultInfo object under "status".
            json.put("status", LocalDb.CloseDb(callerObject, dbName));
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }


    /**
     * @Method Name : wn2LocalDbClose
     * @Description : SQLite3 Database File CLOSE 처리
     */
    public String wn2LocalDbClose(String unstrs) {
        JSONObject json = new JSONObject();
        try {
            String dbName = "";
            // The name must match the string used when opening, because CloseDb looks it up by
            // exact name. For example, "/a.db" and "a.db" are different keys.
            if (!TextUtils.isEmpty(unstrs)) {
                JSONObject jsonObject = new JSONObject(unstrs);
                dbName = jsonObject.getString("path");
            }

            ResultInfo info = LocalDb.CloseDb(callerObject, dbName);
            json.put("status", info.getStatus());
            if (info.getStatus().equals("SUCCESS")) {
                json.put("path", info.getPath());
                json.put("alias", info.getAlias());
                json.put("source", info.getSource());
                json.put("name", info.getName());
            } else {
                json.put("error", info.getError());
            }
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }

    /**
     * @Method Name : wn2DbClose
     * @Description : SQLite3 Database File CLOSE 처리
     */
    public String wn2DbClose(String unstrs) {
        JSONObject json = new JSONObject();
        try {
            String dbName = "";
            // Same behaviour as wn2LocalDbClose.
            if (!TextUtils.isEmpty(unstrs)) {
                JSONObject jsonObject = new JSONObject(unstrs);
                dbName = jsonObject.getString("path");
            }

            ResultInfo info = LocalDb.CloseDb(callerObject, dbName);
            json.put("status", info.getStatus());
            if (info.getStatus().equals("SUCCESS")) {
                json.put("path", info.getPath());
                json.put("alias", info.getAlias());
                json.put("source", info.getSource());
                json.put("name", info.getName());
            } else {
                json.put("error", info.getError());
            }
        } catch (JSONException e) {
            PLog.printTrace(e);
        }
        return json.toString();
    }


    /**
     * @Method Name : wnLocalDbExecuteSql
     * @Description : SQLite3 Database에 SQL 실행
     * @param: {"db_name": dbName, "sql": sql} {String}<br>
     * @return SQL 실행 결과 {String}<br>
     * function(sql) <br>
     * status : SUCCESS or FAIL
     * error : status가 SUCCESS가 아닐 경우 오류 메시지
     * row_count : select sql일 경우 return 되는 row의 개수
     * column_count : select sql일 경우 return 되는 column의 개수
     * fields : select sql일 경우 return 되는 field별 컬럼명
     * rows : select sql일 경우 json 포맷으로 return되는 데이터
     * path : Db 파일의 상대경로
     * alias : 경로의 scheme
     * source : 원본경로
     * name : DB 이름
     */
    public String wnLocalDbExecuteSql(String unstr) {
        JSONObject json;
        try {
            // Both "db_name" and "sql" are required. Invalid JSON or a missing key returns
            // setResultString("FAIL") instead of a status object.
            JSONObject jsonObject = new JSONObject(unstr);
            String dbname = jsonObject.getString("db_name");
            String sql = jsonObject.getString("sql");
            json = LocalDb.ExecuteSql(callerObject, dbname, sql);
        } catch (JSONException e) {
            PLog.printTrace(e);
            return setResultString("FAIL");
        }
        return json.toString();
    }

    /**
     * @Method Name : wn2LocalDbExecuteSql
     * @Description : SQLite3 Database에 SQL 실행
     * @param: {"path": dbName, "sql": sql} {String}<br>
     * @return SQL 실행 결과 {String}<br>
     * {"status":"SUCCESS/FAIL","error":"error message","row_count":
     * "5","column_count":"4","fields":["_id","name","gender","age"],"rows":[{"_id":"1","name":"son","gender":"M","age":"12"},{"_id":"2","name":"park","gender":"M","age":"13"},{"_id":"3","name":"ji","gender":"F","age":"12"},{"_id":"4","name":"choi","gender":"F","age":"15"},{"_id":"5","name":"hyun","gender":"M","age":"16"}],"path":"db/bb.db","alias":"mobilewebdrive","source":"Path to original","name":"bb.db"}
     */
    public String wn2LocalDbExecuteSql(String unstr) {
        JSONObject json;
        try {
            // Same as wnLocalDbExecuteSql except that the name is read from "path".
            JSONObject jsonObject = new JSONObject(unstr);
            String dbname = jsonObject.getString("path");
            String sql = jsonObject.getString("sql");
            json = LocalDb.ExecuteSql(callerObject, dbname, sql);
        } catch (JSONException e) {
            PLog.printTrace(e);
            return setResultString("FAIL");
        }
        return json.toString();
    }


    /**
     * @param unstr: {"path": dbName, "sql": sql, "multiple":"Y or N"} {String}<br> multiple로 Tx처리할지, 일반 excuteSql로 처리할지 결정
     * @return Database EXECUTE 결과 {String}<br>
     * {"status": {String},"error":{String},"path":{String},"alias":{String},"source":{String},"name":{String}}
     * @Method Name : wn2DbExecute
     * @Description : SQLite3 Database 에 SQL 실행 Tx구간을 처리
     */
    public String wn2DbExecute(String unstr) {
        JSONObject json;
        try {
            JSONObject jsonObject = new JSONObject(unstr);
            String dbname = jsonObject.getString("path");
            String sql = jsonObject.getString("sql");
            // "multiple" is required: a missing key fails the whole call. Only the exact value "N"
            // runs a single statement; any other value, including "n" or "Y", runs the text as a
            // batch in one transaction.
            String multiple = jsonObject.getString("multiple");
            if ("N".equals(multiple)) {
                json = LocalDb.ExecuteSql(callerObject, dbname, sql);
            } else {
                json = LocalDb.ExecuteSqlMultiple(callerObject, dbname, sql);
            }
        } catch (JSONException e) {
            PLog.printTrace(e);
            return setResultString("FAIL");
        }
        return json.toString();
    }



}
