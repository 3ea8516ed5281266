/*
 * Gives web content in a WebView access to files. Each public method takes a JSON option string
 * from the page, resolves the paths, works on the file system or the app's asset area, and answers
 * with a JSON or status string. There are two families. The wn2File* methods resolve paths with
 * IOUtils.getRealPath and refuse to write into the asset area. The wnFileIo* methods append names
 * to FileIoUtil.getRootPath and first check them with isInsideRoot. The read, write, copy and move
 * methods of the wn2 family return PROCESSING at once and later report through a JavaScript
 * callback. That callback is built as a javascript: URL and loaded on the UI thread. The file
 * picker keeps its callback name in mCallBackHashMap under COMMAND_PICKER, and
 * onPluginActivityResult reads that entry back to reply.
 */
package m.client.library.addon.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to the activity (callerObject) and the WebView held by the base class, and
 * every script reply from this class is loaded into that same WebView.
 */
public class WNInterfaceFile extends PluginInterface {
    /**
     * The flag is static, so the banner is logged once per process no matter how many plugin
     * instances are built; the first constructor sets it after logging.
     */
    private static boolean isPrintLog = false;

    /**
     * These banner strings are read only by the constructor; the local variables named name in the
     * methods below shadow this field and do not use it.
     */
    String version = "version  \t\t[ 2.1.4.14 ]";
    String date = "release_date \t[ 2021.04.05 ]";
    String name = "name\t\t\t[ addon File ]";

    /**
     * This is the request code that tags the picker launch. wn2FilePicker sends it and
     * onPluginActivityResult compares against it. Both read this same field of the same instance,
     * so the two values always agree.
     */
    final int REQUEST_CODE_FILE_PICKER = getClass().hashCode();

    /**
     * This is the key under which wn2FilePicker stores the page's callback name in
     * mCallBackHashMap, and under which it is read back when the picker result arrives.
     */
    final String COMMAND_PICKER = "wn2FilePicker";

    /**
     * Passes the activity and WebView to the base class, then logs the version, date and name
     * strings, but only if no instance has logged them yet in this process.
     */
    public WNInterfaceFile(AbstractActivity activity, WebView webView) {
        super(activity, webView);

        if (!isPrintLog) {
            Logger.w(version);
            Logger.w(date);
            Logger.w(name);
            isPrintLog = true;
        }
    }

    @Override
    public void onPluginCreate(Activity activity) {
    }

    /**
     * The String-data form of the result hook does nothing here; picker results are handled by the
     * Intent overload below.
     */
    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, String data) {
    }

    /**
     * Reacts only to REQUEST_CODE_FILE_PICKER, and any other request code passes through without a
     * reply. On RESULT_OK with data, each chosen URI becomes an entry with path, alias, source and
     * fullpath. When the picker is cancelled or returns no data, the page gets FAIL with an empty
     * result array.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
        // One response object serves both the success and the fallback branch, and it is sent to
        // the callback name that wn2FilePicker stored.
        JSONObject rObj = new JSONObject();
        if(resultCode == Activity.RESULT_OK && data != null){
            if (requestCode == REQUEST_CODE_FILE_PICKER){
                String callback = mCallBackHashMap.get(COMMAND_PICKER);
                JSONArray fileList = new JSONArray();

                try {
                    rObj.put("status", "SUCCESS");

                    // A multiple selection arrives as ClipData, and getClipData is called again on
                    // every pass. For two chosen files the loop runs with i = 0 and i = 1 and adds
                    // two entries.
                    for (int i=0;i<data.getClipData().getItemCount();i++) {
                        JSONObject jsonObject = new JSONObject();
                        Uri result = data.getClipData().getItemAt(i).getUri();
                        // FileUtil.getPath turns the content URI into a file path. That one path
                        // fills all four keys, and IOUtils derives the relative path and the alias
                        // scheme from it.
                        final String path = FileUtil.getPath(callerObject, result);
                        jsonObject.put("path", IOUtils.getRelativePathFromFullpath(path));
                        jsonObject.put("alias", IOUtils.getSchemeFromFullpath(path));
                        jsonObject.put("source", path);
                        jsonObject.put("fullpath", path);
                        fileList.put(jsonObject);
                    }
                    rObj.put("result", fileList);

                }catch (Exception ex){
                    // single selection: no clip data, fall back to the intent data
                    try{
                        // The inner catch reports a JSONException as FAIL with the error not
                        // found. Any other exception is absorbed by the outer catch, and the reply
                        // then keeps only the SUCCESS status that was put before the loop.
                        try{
                            JSONObject jsonObject = new JSONObject();
                            Uri result = data.getData();
                            final String path = FileUtil.getPath(callerObject, result);
                            jsonObject.put("path", IOUtils.getRelativePathFromFullpath(path));
                            jsonObject.put("alias", IOUtils.getSchemeFromFullpath(path));
                            jsonObject.put("source", path);
                            jsonObject.put("fullpath", path);
                            fileList.put(jsonObject);
                            // The result key is set only after the single entry has been built, so
                            // an exception thrown earlier leaves the reply without a result array.
                            rObj.put("result", fileList);

                        }catch (JSONException e){
                            rObj.put("status", "FAIL");
                            rObj.put("error", "not found");
                        }
                    }catch (Exception e2){}
                }

                // web result send
                onResultToWeb(callback, rObj.toString());
            }

        }else{
            // On cancel or a null Intent, the reply goes only to the picker request code. It
            // carries FAIL, the error cancel and an empty result array, so the page always finds a
            // result key.
            if (requestCode == REQUEST_CODE_FILE_PICKER){
                String callback = mCallBackHashMap.get(COMMAND_PICKER);

                try {
                    rObj.put("status", "FAIL");
                    rObj.put("error", "cancel");
                    rObj.put("result", new JSONArray());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onResultToWeb(callback, rObj.toString());
            }
        }
    }

    /**
     * Creates a file when type is FILE (the match ignores case) and a directory tree for any other
     * type value. A path in the asset area or a path that already exists is refused with FAIL. If
     * the path or type key is absent, the JSONException is caught below and reported as Folder is
     * not created, even for a FILE request.
     */
    public String wn2FileCreate(String options) {
        JSONObject jsonCreate = new JSONObject();

        try {
            JSONObject jsonOptions = new JSONObject(options);

            final String filePath = jsonOptions.getString("path");
            final String fileType = jsonOptions.getString("type");
            // getRealPath maps the page-supplied path to the full path. The asset check, the
            // existence check and the reply fields all use this full path, while the error text
            // echoes the original path.
            final String fullPath = IOUtils.getRealPath(callerObject, filePath);

            if (IOUtils.isAssetResource(fullPath)) {
                jsonCreate.put("status", "FAIL");
                jsonCreate.put("error", "Can't create file or directory in asset area !!");
                return jsonCreate.toString();
            }

            File targetFile = new File(fullPath);
            if (targetFile.exists()) {
                jsonCreate.put("status", "FAIL");
                jsonCreate.put("error", "already created " + filePath + " " + fileType);
                return jsonCreate.toString();
            }
            // mkdirs also builds any parents that do not exist, while createNewFile needs its
            // parent to exist already. Neither boolean result is read, so SUCCESS means only that
            // no exception was thrown.
            if (fileType.equalsIgnoreCase("FILE"))
                targetFile.createNewFile();
            else
                targetFile.mkdirs();

            // The reply gives the path three ways: relative to its scheme, the scheme alone, and
            // the full path under source.
            jsonCreate.put("status", "SUCCESS");
            jsonCreate.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
            jsonCreate.put("alias", IOUtils.getSchemeFromFullpath(fullPath));
            jsonCreate.put("source", fullPath);

        } catch (Exception e) {
            try {
                jsonCreate.put("status", "FAIL");
                jsonCreate.put("error", "Folder is not created.");
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return jsonCreate.toString();
        }

        return jsonCreate.toString();
    }

    /**
     * Creates a FILE or DIR named relative to the FileIoUtil root and returns a status string
     * through setResultString. The name is appended to the root with no separator added, the same
     * way isInsideRoot builds its target. An unknown option, a parse failure or an IOException
     * leaves the default error string.
     */
    public String wnFileIoCreate(String create_data) {
        String result = "FILE/DIR CREATE ERROR";
        String root = FileIoUtil.getRootPath();
        try {
            JSONObject jsonCreate = new JSONObject(create_data);
            String name = jsonCreate.getString("name");
            String option = jsonCreate.getString("option");
            // A name that resolves outside the root returns the default error before any File is
            // created or touched.
            if (!isInsideRoot(root, name)) {
                return setResultString(result);
            }
            File createFile = new File(root + name);
            // If the path already exists as the other kind, for example a directory when FILE is
            // asked, the create call is still made and SUCCESS is set. Only an entry of the same
            // kind gives FILE/DIR ALREADY EXIST.
            if (createFile.exists()) {
                if (option.equals("FILE")) {
                    if (!createFile.isFile()) {
                        createFile.createNewFile();
                        result = "SUCCESS";
                    } else {
                        result = "FILE/DIR ALREADY EXIST";
                    }
                }
                else if (option.equals("DIR")) {
                    if (!createFile.isDirectory()) {
                        // mkdir creates only the last path level, unlike the mkdirs used by
                        // wn2FileCreate.
                        createFile.mkdir();
                        result = "SUCCESS";
                    } else {
                        result = "FILE/DIR ALREADY EXIST";
                    }
                }
            } else {
                if (option.equals("FILE")) {
                    createFile.createNewFile();
                    result = "SUCCESS";
                }
                else if (option.equals("DIR")) {
                    createFile.mkdir();
                    result = "SUCCESS";
                }
            }
        } catch (java.io.IOException ex) {
            PLog.printTrace(ex);
        } catch (JSONException ex) {
            PLog.printTrace(ex);
        }

        return setResultString(result);
    }

    /**
     * Deletes a single file with File.delete, or a whole directory through FileIoUtil.removeDir,
     * after refusing asset paths. A path that is neither a file nor a directory gives FAIL with
     * File not found. Exceptions are only printed, so a parse failure returns an empty JSON
     * object.
     */
    public String wn2FileRemove(String options) {
        JSONObject jsonRemove = new JSONObject();

        try {
            JSONObject jsonMode = new JSONObject(options);
            String filePath = jsonMode.getString("path");
            String fullPath = IOUtils.getRealPath(callerObject, filePath);

            if (IOUtils.isAssetResource(fullPath)) {
                jsonRemove.put("status", "FAIL");
                jsonRemove.put("error", "Can't remove file or directory in asset area!!");
                return jsonRemove.toString();
            }
            File removeFile = new File(fullPath);
            if (removeFile.isFile() || removeFile.isDirectory()) {
                if (!removeFile.exists()) {
                    jsonRemove.put("status", "FAIL");
                    jsonRemove.put("error", filePath +" doesn't exist!");
                    return jsonRemove.toString();
                }

                // A file is removed directly. The directory branch hands the full path to
                // FileIoUtil.removeDir, and SUCCESS is written after either call returns.
                if(removeFile.isFile()){
                    removeFile.delete();
                }else{
                    FileIoUtil.removeDir(fullPath);
                }

                jsonRemove.put("status", "SUCCESS");
                jsonRemove.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
                jsonRemove.put("alias", IOUtils.getSchemeFromFullpath(fullPath));
                jsonRemove.put("source", fullPath);
            } else {
                jsonRemove.put("status", "FAIL");
                jsonRemove.put("error", "File not found !!");
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        return jsonRemove.toString();
    }

    /**
     * Deletes a FILE or DIR under the FileIoUtil root. The removal happens only when option
     * matches the entry's real kind. A mismatch or an unknown option keeps the default error
     * string, and a path that does not exist gives FILE/DIR IS NOT EXIST.
     */
    public String wnFileIoDelete(String delete_data) {
        String result = "FILE/DIR DELETE ERROR";
        String root = FileIoUtil.getRootPath();
        try {
            JSONObject jsonDelete = new JSONObject(delete_data);
            String name = jsonDelete.getString("name");
            String option = jsonDelete.getString("option");
            // The root check comes before the File is built, so a name that climbs out of the root
            // never reaches FileIoUtil.
            if (!isInsideRoot(root, name)) {
                return setResultString(result);
            }
            File deleteFile = new File(root + name);
            if (deleteFile.exists()) {
                if (option.equals("FILE")) {
                    if (deleteFile.isFile()) {
                        FileIoUtil.removeFile(root + name);
                        result = "SUCCESS";
                    }
                }
                else if (option.equals("DIR")) {
                    if (deleteFile.isDirectory()) {
                        FileIoUtil.removeDir(root + name);
                        result = "SUCCESS";
                    }
                }
            } else {
                result = "FILE/DIR IS NOT EXIST";
            }
        } catch (JSONException ex) {
            PLog.printTrace(ex);
        }
        return setResultString(result);
    }

    /**
     * Reads a file or asset and delivers its content to the page's callback later, while returning
     * PROCESSING now. The options need path, useIndicator and callback, and encoding is optional.
     * With encoding base64 the raw bytes are Base64-encoded. Otherwise they are decoded with the
     * named charset, and the platform default is used when that charset is rejected as
     * unsupported.
     */
    public String wn2FileRead(String options) {

        JSONObject jsonFileRead = new JSONObject();
        String filePath = null;
        String fileEncoding = null;
        String useIndicator = null;
        String callback = null;

        try {
            JSONObject jsonOptions = new JSONObject(options);
            filePath = jsonOptions.getString("path");
            // optString yields an empty string rather than null when encoding is absent, so trim
            // has a value to work on.
            fileEncoding = jsonOptions.optString("encoding").trim();
            useIndicator = jsonOptions.getString("useIndicator");
            callback = jsonOptions.getString("callback");

            // PROCESSING is put only when every required key parsed. Otherwise the method goes on
            // with the values it got and returns an empty object.
            jsonFileRead.put("status", "PROCESSING");
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // The indicator appears only when useIndicator is exactly Y. The empty and undefine tests
        // come first, so those values never reach the equals check.
        if (!TextUtils.isEmpty(useIndicator) &&
                !useIndicator.equalsIgnoreCase("undefine") && useIndicator.equals("Y")) {
            // Unlike the other indicator paths, this one assigns progressDialog directly instead
            // of calling showProgressDialog. progressClear is called once the callback script has
            // run.
            progressDialog = ProgressDialog.show(Utils.getTheme(callerObject), null, "파일 읽기 중입니다.", true, false);
        }

        final String fullPath = IOUtils.getRealPath(callerObject, filePath);

        // These are final copies so that the Runnable below can capture them.
        final String encode = fileEncoding;
        final String cbFunc = callback;

        // The read and the encoding run inside runOnUiThread, so they occupy the UI thread. If
        // this method is itself called on the UI thread, runOnUiThread runs the work at once,
        // before PROCESSING is returned.
        callerObject.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {

                String resultCode = "OK";
                byte[] bytes = null;

                // Asset paths are read through the application context; every other path is read
                // straight from the file system.
                if (IOUtils.isAssetResource(fullPath)) {
                    bytes = IOUtils.getBytesFromAsset(callerObject.getApplicationContext(), fullPath);
                } else {
                    bytes = IOUtils.getBytesFromFile(fullPath);
                }

                String status = "SUCCESS";
                int length = 0;
                String data = "";

                // A null byte array from either reader is reported as FILE NOT FOUND ERROR, and no
                // path fields are added.
                if (bytes == null) {
                    status = "FAIL";
                    resultCode = "FILE NOT FOUND ERROR";
                    data = "";
                }
                else {
                    length = bytes.length;
                    try {
                        if (!TextUtils.isEmpty(encode) && encode.toLowerCase().equals("base64")) {
                            data = Base64.encodeToString(bytes, Base64.DEFAULT);
                        }
                        else {
                            data = new String(bytes, encode);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        data = new String(bytes);
                    }
                }

                JSONObject jsonResult = new JSONObject();

                try {
                    jsonResult.put("status", status);

                    if (status.equals("SUCCESS")) {

                        jsonResult.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
                        jsonResult.put("alias", IOUtils.getSchemeFromFullpath(fullPath));
                        jsonResult.put("source", fullPath);

                        // Text that is not Base64 is sent as-is only if it parses as a JSON
                        // object. Any other text is wrapped by JSONObject.quote, so the text abc
                        // becomes a data value that itself contains the quote characters.
                        if (!TextUtils.isEmpty(encode) && encode.toLowerCase().equals("base64")) {
                            jsonResult.put("data", data);
                        } else {
                            try {
                                new JSONObject(data);
                                jsonResult.put("data", data);
                            } catch (Exception ex) {
                                jsonResult.put("data", JSONObject.quote(data));
                            }
                        }
                        // size is the raw byte count before encoding, sent as a string. Three
                        // bytes give "3" even though their Base64 text is longer.
                        jsonResult.put("size", String.valueOf(length));
                    }
                    else{
                        jsonResult.put("error", resultCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                StringBuffer sb = new StringBuffer();

                // The whole result JSON is quoted again with JSONObject.quote, so the callback
                // receives one JavaScript string argument that it has to parse.
                sb.append("javascript:" + cbFunc + "(");
                sb.append(JSONObject.quote(jsonResult.toString()));
                sb.append(");");

                Logger.print("wn2FileRead:: " + sb.toString());
                // From KitKat on, evaluateJavascript is used and progressClear waits for its value
                // callback. On older versions, loadUrl runs the script and progressClear follows
                // at once.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    webView.evaluateJavascript(sb.toString(), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            progressClear();
                        }
                    });
                }else{
                    webView.loadUrl(sb.toString());
                    progressClear();
                }
            }
        });

        return jsonFileRead.toString();
    }

    /**
     * Reads a file under the FileIoUtil root with the given charset. It passes the status JSON and
     * the content to the page-level function WNCBFileIo, together with the cb_func value. Nothing
     * is returned, and the progress dialog shown first is cleared just before the script is
     * loaded.
     */
    public void wnFileIoReadFile(final String input_data) {
        showProgressDialog(null,
                CommonLibUtil.getResourceString(callerObject,"mp_addon_file_reading_file"),
                true, false);
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String data = "";
                String root = FileIoUtil.getRootPath();
                // This stays as the default only when parsing or reading throws; in that case
                // jsonResult may be empty and data stays an empty string.
                String result = "FILE READ ERROR";
                String input_name = null;
                String cb_func = null;
                String input_encode = null;
                JSONObject jsonResult = new JSONObject();
                try {
                    JSONObject jsonInput = new JSONObject(input_data);
                    input_name = jsonInput.getString("name");
                    input_encode = jsonInput.getString("encode");
                    cb_func = jsonInput.getString("cb_func");

                    File inputFile = new File(root + input_name);
                    // The root check and the existence test are combined, so a name outside the
                    // root reports the same FILE NOT FOUND ERROR as a file that does not exist.
                    if (isInsideRoot(root, input_name) && inputFile.exists()) {
                        data = FileIoUtil.readFile(root + input_name, input_encode);
                        result = "SUCCESS";
                    } else {
                        result = "FILE NOT FOUND ERROR";
                    }
                    jsonResult.put("status", result);
                    // size counts the characters of the decoded string, not the bytes. A file that
                    // is not found gives size 0.
                    jsonResult.put("size", "" + data.length());
                    jsonResult.put("name", input_name);
                    jsonResult.put("encode", input_encode);
                } catch (java.io.IOException ex) {
                    PLog.printTrace(ex);
                } catch (JSONException ex) {
                    PLog.printTrace(ex);
                }

                // cb_func is inserted verbatim with no quoting. The status JSON is placed inside
                // single quotes, and the data is quoted with JSONObject.quote.
                StringBuffer ret = new StringBuffer();
                ret.append("javascript:WNCBFileIo(");
                ret.append(cb_func);
                ret.append(", '");
                ret.append(jsonResult.toString());
                ret.append("', ");
                ret.append(JSONObject.quote(data));
                ret.append(");");

                progressClear();
                Log.d("AsyncCopyManager", "AsyncCopyManager wnFileIoReadFile onProgress:: " + ret.toString());
                webView.loadUrl(ret.toString());
            }
        });
    }

    /**
     * Writes contents to a file and reports to the page's callback later, while returning
     * PROCESSING now. IOUtils.write2File returns a result string, and any value other than OK
     * (ignoring case) becomes FAIL, with that string as the error. Asset paths are refused without
     * writing.
     */
    public String wn2FileWrite(String writeOptions) {

        JSONObject jsonWrite = new JSONObject();
        String filePath = null;
        String fileContents = null;
        String fileEncoding = null;
        String useIndicator = null;
        String callback = null;

        try {
            JSONObject jsonOptions = new JSONObject(writeOptions);
            filePath = jsonOptions.getString("path");
            fileContents = jsonOptions.getString("contents");
            // encoding is optional. An unsupported charset name lands in the catch below, which
            // writes the bytes in the platform default charset instead.
            fileEncoding = jsonOptions.optString("encoding");
            useIndicator = jsonOptions.getString("useIndicator");
            callback = jsonOptions.getString("callback");

            jsonWrite.put("status", "PROCESSING");
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // These final copies let the Runnable capture values that were assigned inside the try
        // block.
        final String _callback = callback;
        final String _fileContents = fileContents;
        final String _fileEncoding = fileEncoding;

        if (!TextUtils.isEmpty(useIndicator) &&
                !useIndicator.equalsIgnoreCase("undefine") && useIndicator.equals("Y")) {
            showProgressDialog(null, "writing..", true, false);
        }

        final String fullPath = IOUtils.getRealPath(callerObject, filePath);

        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String resultCode = "OK";
                int length = 0;

                if (!IOUtils.isAssetResource(fullPath)) {
                    try {
                        // length records the number of bytes written, which differs from the
                        // character count for multi-byte charsets. For example, two Hangul
                        // characters in UTF-8 give 6.
                        byte[] arr = _fileContents.getBytes(_fileEncoding);
                        resultCode = IOUtils.write2File(fullPath, arr);
                        length = arr.length;
                    } catch (UnsupportedEncodingException e) {
                        byte[] arr = _fileContents.getBytes();
                        resultCode = IOUtils.write2File(fullPath, arr);
                        length = arr.length;
                        e.printStackTrace();
                    }
                }
                else {
                    // For asset paths no write is tried, and this message becomes the error.
                    resultCode = "file cannot write to asset area!!";
                }

                // progressClear runs before the reply is built, whether or not an indicator was
                // shown.
                progressClear();

                String status = "SUCCESS";

                if (!resultCode.equalsIgnoreCase("OK"))
                    status = "FAIL";

                JSONObject jsonResult = new JSONObject();
                try {
                    jsonResult.put("status", status);

                    if (status.equals("SUCCESS")) {

                        jsonResult.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
                        jsonResult.put("alias", IOUtils.getSchemeFromFullpath(fullPath));
                        jsonResult.put("source", fullPath);
                        jsonResult.put("size", length);
                    }
                    else {
                        jsonResult.put("error", resultCode);
                    }
                }
                catch (Exception e) {
                    progressClear();
                    e.printStackTrace();
                }

                StringBuffer sb = new StringBuffer();
                // Unlike wn2FileRead, the JSON is wrapped in single quotes instead of being passed
                // through JSONObject.quote.
                sb.append("javascript:" + _callback + "('");
                sb.append(jsonResult.toString());
                sb.append("');");

                Logger.print("wn2FileWrite:: " + sb.toString());
                webView.loadUrl(sb.toString());
            }
        });

        return jsonWrite.toString();
    }

    /**
     * Writes data synchronously to a name under the FileIoUtil root in the given charset and
     * returns the status JSON directly. Empty data is refused with WRITE DATA IS NULL before any
     * write. A name outside the root, or a write2File result other than OK, leaves the default
     * error. On SUCCESS, size is the character count of data, not the byte count.
     */
    public String wnFileIoWriteFile(String write_data) {
        String data = "";
        String result = "FILEIO WRITE ERROR";
        String root = FileIoUtil.getRootPath();
        String write_name = "";
        String write_encode = "";
        try {
            JSONObject jsonWrite = new JSONObject(write_data);
            write_name = jsonWrite.getString("name");
            write_encode = jsonWrite.getString("encode");
            data = jsonWrite.getString("data");
            if ((data != null) && (0 < data.length())) {
                byte[] dat = data.getBytes(write_encode);
                // The charset is applied before the root check, so an unsupported charset is
                // caught below and leaves the default error without the path ever being checked.
                if (isInsideRoot(root, write_name) && "OK".equals(IOUtils.write2File(root + write_name, dat))) {
                    result = "SUCCESS";
                }
            } else {
                result = "WRITE DATA IS NULL";
                data = "";
            }
        } catch (java.io.UnsupportedEncodingException ex) {
            PLog.printTrace(ex);
        } catch (JSONException ex) {
            PLog.printTrace(ex);
            // A parse failure replaces the default error with a parameter error message.
            result = "FILEIO READ INPUT/OUTPUT PARAMETER ERROR";
        }

        JSONObject jsonResult = new JSONObject();
        try {
            if (result.equals("SUCCESS")) {
                jsonResult.put("status", result);
                jsonResult.put("size", "" + data.length());
                jsonResult.put("name", write_name);
                jsonResult.put("encode", write_encode);
            } else {
                jsonResult.put("status", result);
            }
        } catch (JSONException ex) {
            PLog.printTrace(ex);
        }
        return jsonResult.toString();
    }

    /**
     * Starts an asynchronous copy through AsyncCopyManager and returns PROCESSING. It returns FAIL
     * at once when the options, the source or the destination are rejected. Progress and
     * completion reach the page through the progress and finish callback names. A source in the
     * asset area is fetched as a File through IOUtils.getAssetFile.
     */
    public String wn2FileCopy(String copyOptions) {

        // This variable holds the permission option, not the reply status. It stays NORMAL unless
        // the options carry a permission key.
        String status = "NORMAL";
        JSONObject json = new JSONObject();
        JSONObject mJson = null;
        String sourcePath = null;
        String destinationPath = null;
        String useIndicator = null;
        String progressCallback = null;
        String finishCallback = null;
        String isOverwrite = null;

        try {
            mJson = new JSONObject(copyOptions);
            sourcePath = mJson.getString("source");
            destinationPath = mJson.getString("destination");
            isOverwrite = mJson.getString("isOverwrite");
            useIndicator = mJson.getString("useIndicator");
            finishCallback = mJson.getString("finish");
            progressCallback = mJson.getString("progress");

            if(mJson.has("permission"))
                status = mJson.getString("permission"); // 패키지내 리소스 복사시 사용

            json.put("status", "PROCESSING");

        } catch (JSONException e) {
            // progressClear runs here even though no indicator has been shown yet on this path.
            progressClear();

            try{
                json.put("status", "FAIL");
                json.put("error", "Options parsing error.");
            }catch(JSONException je){
                je.printStackTrace();
            }
            return json.toString();
        }

        if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine")
                && useIndicator.equals("Y")) {
            showProgressDialog(null,
                    CommonLibUtil.getResourceString(callerObject, "mp_addon_file_ready"), true, false);
        }

        final String sourceFullPath = IOUtils.getRealPath(callerObject, sourcePath);
        final File sourceFile;

        if (IOUtils.isAssetResource(sourceFullPath)) {
            sourceFile = IOUtils.getAssetFile(callerObject, sourceFullPath);
        }
        else {
            sourceFile = new File(sourceFullPath);
        }

        // Early failures return mJson, which is the parsed options with status and error added,
        // not the json reply object.
        if (!sourceFile.isFile() && !sourceFile.isDirectory()) {
            try{
                progressClear();
                mJson.put("status", "FAIL");
                mJson.put("error", "Source File not found.");
            }catch(JSONException e){
                e.printStackTrace();
            }
            return mJson.toString();
        }

        final String destFullPath = IOUtils.getRealPath(callerObject, destinationPath);

        // Only a permission value of exactly RESOURCE skips the asset-area check on the
        // destination.
        if(!"RESOURCE".equals(status)){
            //AB(Asset Box) 안에는 폴더 생성하지 않도록요
            if (IOUtils.isAssetResource(destFullPath)) {
                try{
                    progressClear();
                    mJson.put("status", "FAIL");
                    mJson.put("error", "Can't create file or directory in asset area!!");
                }catch(JSONException e){
                    e.printStackTrace();
                }

                return mJson.toString();
            }
        }

        // These are final copies for use by the anonymous callback classes.
        final String FinishCallback = finishCallback;
        final String ProgressCallback = progressCallback;

        // Each callback posts its script through runOnUiThread before calling loadUrl, so the
        // WebView is called only from the UI thread.
        AsyncCopyManager.CopyCallBack callback = new AsyncCopyManager.CopyCallBack() {

            @Override
            public void onFail(final String errType, Exception e) {
                // progressClear runs on the thread that delivered the callback, before the failure
                // script is posted.
                progressClear();
                PLog.i("wn2FileCopy", "File copying onFail..." + e);
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject res = new JSONObject();
                        try {
                            res.put("status", "FAIL");
                            res.put("error", "Error Type: " +errType);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:" + FinishCallback + "('");
                        sb.append(res.toString());
                        sb.append("');");

                        PLog.d("AsyncCopyManager", "AsyncCopyManager onfail:: " + sb.toString());
                        webView.loadUrl(sb.toString());
                    }
                });
            }

            @Override
            public void onSuccess(final boolean isFile) {
                progressClear();
                PLog.i("wn2FileCopy", "Success copying.");
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject res = new JSONObject();
                        try {
                            res.put("status", "SUCCESS");
                            // type comes from the isFile flag given by AsyncCopyManager. The path
                            // fields describe the destination, and source here holds the
                            // destination's full path.
                            res.put("type", isFile ? "FILE" : "DIR");
                            res.put("path", IOUtils.getRelativePathFromFullpath(destFullPath));
                            res.put("alias", IOUtils.getSchemeFromFullpath(destFullPath));
                            res.put("source", destFullPath);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:" + FinishCallback + "('");
                        sb.append(res.toString());
                        sb.append("');");

                        PLog.d("AsyncCopyManager","AsyncCopyManager onSuccess:: " + sb.toString());
                        webView.loadUrl(sb.toString());
                    }
                });
            }

            @Override
            public void onProgress(final String source, final String destination
                    , final int totalSize, final int readSize, final int remainingSize, final int percentage) {
                PLog.i("wn2FileCopy", "onProgress" + " fileName[" + destination + "], totalSize[" + totalSize
                        + "], readSize["+ readSize + "], remainingSize[" + remainingSize + "], per[" + percentage + "]");
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject res = new JSONObject();
                        try {
                            // The progress values are renamed for the page: readSize becomes
                            // current, remainingSize becomes index and percentage becomes count.
                            res.put("srcPath", source);
                            res.put("dstPath", destination);
                            res.put("total", totalSize);
                            res.put("current", readSize);
                            res.put("index", remainingSize);
                            res.put("count", percentage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:" + ProgressCallback + "('");
                        sb.append(res.toString());
                        sb.append("');");

                        PLog.d("AsyncCopyManager", "AsyncCopyManager onProgress:: " + sb.toString());
                        webView.loadUrl(sb.toString());
                    }
                });
            }
            };
            // isOverwrite is passed as the raw option string. The last argument is false here and
            // true in wn2FileMove, which is the only place the two copy starts differ in flags.
            new AsyncCopyManager(callerObject, sourceFile.getPath(), destFullPath,
                    0, callback, isOverwrite, false).start();

            // This returns before the copy finishes, so the page learns the outcome only through
            // the finish callback.
            return json.toString();
        }

    /**
     * Follows the same flow as wn2FileCopy, but starts AsyncCopyManager with its last flag set to
     * true. There is no permission option. The source is always a plain File built from the
     * resolved path, and the asset-area check on the destination always applies.
     */
    public String wn2FileMove(String options) {
        JSONObject json = new JSONObject();
        JSONObject mJson = null;
        String sourcePath = null;
        String destinationPath = null;
        String useIndicator = null;
        String progressCallback = null;
        String finishCallback = null;
        String isOverwrite = null;

        try {
            mJson = new JSONObject(options);
            sourcePath = mJson.getString("source");
            destinationPath = mJson.getString("destination");
            isOverwrite = mJson.getString("isOverwrite");
            useIndicator = mJson.getString("useIndicator");
            finishCallback = mJson.getString("finish");
            progressCallback = mJson.getString("progress");

            json.put("status", "PROCESSING");

        } catch (JSONException e) {
            progressClear();

            try{
                json.put("status", "FAIL");
                json.put("error", "Options parsing error.");
            }catch(JSONException je){
                je.printStackTrace();
            }
            return json.toString();
        }

        if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine")
                && useIndicator.equals("Y")) {
            showProgressDialog(null,
                    CommonLibUtil.getResourceString(callerObject, "mp_addon_file_ready"), true, false);
        }

        final String sourceFullPath = IOUtils.getRealPath(callerObject, sourcePath);
        // The source is not looked up with IOUtils.getAssetFile here, so the file and directory
        // test below checks the file system only.
        final File sourceFile = new File(sourceFullPath);

        if (!sourceFile.isFile() && !sourceFile.isDirectory()) {
            try{
                progressClear();
                mJson.put("status", "FAIL");
                mJson.put("error", "Source File not found.");
            }catch(JSONException e){
                e.printStackTrace();
            }
            return mJson.toString();
        }

        final String destFullPath = IOUtils.getRealPath(callerObject, destinationPath);

        //AB(Asset Box) 안에는 폴더 생성하지 않도록요
        if (IOUtils.isAssetResource(destFullPath)) {
            try{
                progressClear();
                mJson.put("status", "FAIL");
                mJson.put("error", "Can't create file or directory in asset area !!");
            }catch(JSONException e){
                e.printStackTrace();
            }

            return mJson.toString();
        }

        final String FinishCallback = finishCallback;
        final String ProgressCallback = progressCallback;

        AsyncCopyManager.CopyCallBack callback = new AsyncCopyManager.CopyCallBack() {

            @Override
            public void onFail(final String errType, Exception e) {
                progressClear();
                PLog.i("wn2FileMove", "Fail moving...");
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject res = new JSONObject();
                        try {
                            res.put("status", "FAIL");
                            res.put("error", "Error Type: " +errType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:" + FinishCallback + "('");
                        sb.append(res.toString());
                        sb.append("');");

                        PLog.d("AsyncCopyManager", "AsyncCopyManager onfail:: " + sb.toString());
                        webView.loadUrl(sb.toString());
                    }
                });
            }

            @Override
            public void onSuccess(final boolean isFile) {
                progressClear();
                PLog.i("wn2FileMove", "Success copying !!");
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject res = new JSONObject();
                        try {
                            res.put("status", "SUCCESS");
                            res.put("type", isFile ? "FILE" : "DIR");
                            res.put("path", IOUtils.getRelativePathFromFullpath(destFullPath));
                            res.put("alias", IOUtils.getSchemeFromFullpath(destFullPath));
                            res.put("source", destFullPath);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:" + FinishCallback + "('");
                        sb.append(res.toString());
                        sb.append("');");

                        PLog.d("AsyncCopyManager", "AsyncCopyManager onSuccess:: " + sb.toString());
                        webView.loadUrl(sb.toString());
                    }
                });
            }

            @Override
            public void onProgress(final String source, final String destination
                    , final int totalSize, final int readSize, final int remainingSize, final int percentage) {
                PLog.i("wn2FileMove", "onProgress" + " fileName[" + destination + "], totalSize[" + totalSize
                + "], readSize[" + readSize + "], remainingSize[" + remainingSize + "], per[" + percentage + "]");
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject res = new JSONObject();
                        try {
                            res.put("srcPath", source);
                            res.put("dstPath", destination);
                            res.put("total", totalSize);
                            res.put("current", readSize);
                            res.put("index", remainingSize);
                            res.put("count", percentage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:" + ProgressCallback + "('");
                        sb.append(res.toString());
                        sb.append("');");

                        PLog.d("AsyncCopyManager", "AsyncCopyManager onProgress:: " + sb.toString());
                        webView.loadUrl(sb.toString());
                    }
                });

            }

        };
        // The resolved source path is passed directly, whereas wn2FileCopy passes
        // sourceFile.getPath().
        new AsyncCopyManager(callerObject, sourceFullPath, destFullPath,
                0, callback, isOverwrite, true).start();
        return json.toString();
    }

    /**
     * Synchronously copies a FILE with FileIoUtil.copyFile or a DIR with FileIoUtil.copyFiles,
     * with both names taken under the root. A false result from either call is reported as the
     * destination already existing, with a hint to set overwrite to YES. A source whose kind does
     * not match option, or an unknown option, keeps the default error.
     */
    public String wnFileIoCopy(String copy_data) {
        String result = "FILE/DIR COPY ERROR";
        try {
            JSONObject jsonCopy = new JSONObject(copy_data);
            String source = jsonCopy.getString("source");
            String destination = jsonCopy.getString("destination");
            String overwrite = jsonCopy.getString("overwrite");
            String option = jsonCopy.getString("option");
            String root = FileIoUtil.getRootPath();
            boolean res;
            // Both names must resolve inside the root. If either fails, the default error is
            // returned.
            if (!isInsideRoot(root, source) || !isInsideRoot(root, destination)) {
                return setResultString(result);
            }
            File copyFile = new File(root + source);
            if (copyFile.exists()) {
                if (option.equals("FILE")) {
                    if (copyFile.isFile()) {
                        res = FileIoUtil.copyFile(root + source, root + destination, overwrite);
                        if (!res) return setResultString("COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES");
                        result = "SUCCESS";
                    }
                }
                else if (option.equals("DIR")) {
                    if (copyFile.isDirectory()) {
                        res = FileIoUtil.copyFiles(root + source, root + destination, overwrite);
                        if (!res) return setResultString("COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES");
                        result = "SUCCESS";
                    }
                }
            } else {
                result = "COPY SOURCE DO NOT EXIST";
            }
        } catch (java.io.IOException ex) {
            PLog.printTrace(ex);
        } catch (JSONException ex) {
            PLog.printTrace(ex);
        }
        return setResultString(result);
    }

    /**
     * Moves by copying and then removing the source, so the source is deleted only after the copy
     * call has returned true. result starts as SUCCESS and each failure branch overwrites it,
     * unlike the other wnFileIo methods, which start from an error string.
     */
    public String wnFileIoMove(String move_data) {
        String result = "SUCCESS";
        try {
            JSONObject jsonMove = new JSONObject(move_data);
            String source = jsonMove.getString("source");
            String destination = jsonMove.getString("destination");
            String overwrite = jsonMove.getString("overwrite");
            String option = jsonMove.getString("option");
            String root = FileIoUtil.getRootPath();
            boolean res;
            if (!isInsideRoot(root, source) || !isInsideRoot(root, destination)) {
                return setResultString("FILE/DIR MOVE ERROR");
            }
            File moveFile = new File(root + source);
            if (moveFile.exists()) {
                if (option.equals("FILE")) {
                    if (moveFile.isFile()) {
                        res = FileIoUtil.copyFile(root + source, root + destination, overwrite);
                        // An early return here leaves the source untouched, because the copy step
                        // reported a conflict.
                        if (!res) return setResultString("MOVE DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES");
                        FileIoUtil.removeFile(root + source);
                    } else {
                        result = "FILE/DIR MOVE ERROR";
                    }
                }
                else if (option.equals("DIR")) {
                    if (moveFile.isDirectory()) {
                        res = FileIoUtil.copyFiles(root + source, root + destination, overwrite);
                        if (!res) return setResultString("MOVE DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES");
                        FileIoUtil.removeDir(root + source);
                    } else {
                        result = "FILE/DIR MOVE ERROR";
                    }
                } else {
                    result = "FILE/DIR MOVE ERROR";
                }
            } else {
                result = "MOVE SOURCE DO NOT EXIST";
            }
        } catch (java.io.IOException ex) {
            result = "FILE/DIR MOVE ERROR";
            PLog.printTrace(ex);
        } catch (JSONException ex) {
            result = "FILE/DIR MOVE ERROR";
            PLog.printTrace(ex);
        }
        return setResultString(result);
    }

    /**
     * Returns the info string that IOUtils builds for the resolved path, taken from the asset area
     * or from the file system. A parse failure returns an empty string, not a JSON object.
     */
    public String wn2FileInfo(String options) {
        String filePath = null;
        String fileInfo = "";
        try {
            JSONObject jsonOptions = new JSONObject(options);
            filePath = jsonOptions.getString("path");

            final String fullPath = IOUtils.getRealPath(callerObject, filePath);
            if(IOUtils.isAssetResource(fullPath)){
                fileInfo = IOUtils.getAssetFileInfo(callerObject.getApplicationContext(), fullPath);
            }else{
                fileInfo = IOUtils.getFileInfo(fullPath);
            }
        }
        catch (JSONException je) {
            PLog.printTrace(je);
        }

        return fileInfo;
    }

    /**
     * Reports size, timestamp, path and name for a FILE or DIR under the root. For a file, size is
     * its byte length. For a directory, size is the number of entries listFiles returns, hidden
     * ones included. The create and update fields both carry lastModified, because java.io.File
     * exposes no creation time.
     */
    public String wnFileIoInfo(String info_data) {
        String root = FileIoUtil.getRootPath();
        String result = "FILE/DIR IS NOT EXIST";
        String name;
        String option;
        String fileName = "";
        String size = "";
        String path = "";
        String createDateStr = "";

        JSONObject jsonRet = new JSONObject();
        try {
            JSONObject jsonInfo = new JSONObject(info_data);
            name = jsonInfo.getString("name");
            option = jsonInfo.getString("option");
            File file = new File(root + name);
            // A name outside the root keeps FILE/DIR IS NOT EXIST, the same as an entry that does
            // not exist.
            if (isInsideRoot(root, name) && file.exists()) {
                if (option.equals("FILE")) {
                    if (file.isFile()) {
                        size = "" + file.length();
                        Date createDate = new Date(file.lastModified());
                        // SimpleDateFormat uses the default locale and time zone, which gives a
                        // 14-digit local timestamp running from year down to second.
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
                        createDateStr = fmt.format(createDate);
                        path = file.getAbsolutePath();
                        fileName = file.getName();
                        result = "SUCCESS";
                    } else {
                        result = "FILEIO INFO ERROR";
                    }
                }
                else if (option.equals("DIR")) {
                    if (file.isDirectory()) {
                        size = String.valueOf(file.listFiles().length);
                        Date createDate = new Date(file.lastModified());
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
                        createDateStr = fmt.format(createDate);
                        path = file.getAbsolutePath();
                        fileName = file.getName();
                        result = "SUCCESS";
                    } else {
                        result = "FILEIO INFO ERROR";
                    }
                }
                else {
                    result = "FILEIO INFO ERROR";
                }
            }
            // The key names depend on option: file_* keys for FILE, and dir_* keys plus
            // subfile_count for DIR.
            if (result.equals("SUCCESS")) {
                if (option.equals("FILE")) {
                    jsonRet.put("status", result);
                    jsonRet.put("file_size", size);
                    jsonRet.put("file_create", createDateStr);
                    jsonRet.put("file_update", createDateStr);
                    jsonRet.put("file_path", path);
                    jsonRet.put("file_name", fileName);
                }
                else if (option.equals("DIR")) {
                    jsonRet.put("status", result);
                    jsonRet.put("subfile_count", size);
                    jsonRet.put("dir_create", createDateStr);
                    jsonRet.put("dir_update", createDateStr);
                    jsonRet.put("dir_path", path);
                    jsonRet.put("dir_name", fileName);
                }
            } else {
                jsonRet.put("status", result);
            }
        } catch (JSONException ex) {
            PLog.printTrace(ex);
        }

        return jsonRet.toString();
    }

    /**
     * Resolves both the root and root + name to canonical paths, which removes . and .. segments
     * and follows symlinks. The target is accepted only if it equals the root or starts with the
     * root plus a separator. With root /r/files, the name /a/b passes, and /../x resolves to /r/x
     * and fails. The name 2/a gives /r/files2/a and fails because the separator is required. An
     * IOException during resolution counts as outside.
     */
    private static boolean isInsideRoot(String root, String name) {
        try {
            File base = new File(root).getCanonicalFile();
            File target = new File(root + name).getCanonicalFile();
            return target.equals(base)
                    || target.getPath().startsWith(base.getPath() + File.separator);
        } catch (java.io.IOException ex) {
            PLog.printTrace(ex);
            return false;
        }
    }

    /**
     * Lists one level only. Subdirectories are added as entries but not opened, and hidden entries
     * are skipped.
     */
    private void listf(String directoryName, ArrayList<File> files) {
        File directory = new File(directoryName);
        // 현재 경로에 있는 file과 directory를 리스트에 넣는다.
        File[] fList = directory.listFiles();
        for (File file : fList) {
            if (!file.isHidden()) {
                files.add(file);
            }
        }
    }

    /**
     * Builds the one-level listing in a new list and logs every absolute path before returning it.
     */
    private ArrayList<File> wn2FileListSub(String directoryName) {
        ArrayList<File> files = new ArrayList<>();
        listf(directoryName, files);
        for (File file : files) {
            Logger.i(file.getAbsolutePath());
        }
        return files;
    }

    /**
     * Lists one directory level as JSON items with name, type, path, alias and source, and asset
     * paths go to IOUtils.getAssetFileList instead. Any exception, including a parse failure, is
     * swallowed and leaves status FAIL with the error FILE/DIR IS NOT EXIST. On success the error
     * key holds ok, and length is the item count as a string.
     */
    public String wn2FileList(String options) {
        JSONArray fileList = null;
        String sourcePath;
        String status = "FAIL";
        String resultCode = "FILE/DIR IS NOT EXIST";

        try {
            JSONObject jsonOption = new JSONObject(options);
            sourcePath = jsonOption.getString("path");

            final String fullPath = IOUtils.getRealPath(callerObject, sourcePath);

            if (IOUtils.isAssetResource(fullPath)) {
                fileList = IOUtils.getAssetFileList(callerObject, fullPath);
                status = "SUCCESS";
                resultCode = "ok";
            }
            else {
                fileList = new JSONArray();
                ArrayList<File> files = wn2FileListSub(fullPath);
                if(files != null) {
                    for(int i=0;i<files.size();i++) {
                        JSONObject jsonItem = new JSONObject();
                        File file = files.get(i);
                        jsonItem.put("name", file.getName());
                        // Anything that is not a directory is reported as FILE.
                        jsonItem.put("type", (file.isDirectory() ? "DIR" : "FILE"));
                        jsonItem.put("path", IOUtils.getRelativePathFromFullpath(file.getAbsolutePath()) );
                        jsonItem.put("alias", IOUtils.getSchemeFromFullpath(file.getAbsolutePath()));
                        jsonItem.put("source", file.getAbsolutePath());

                        fileList.put(jsonItem);
                    }
                    status = "SUCCESS";
                    resultCode = "ok";
                }
            }
        }catch (Exception je) {}

        JSONObject jsonRet = new JSONObject();
        try{
            jsonRet.put("status", status);
            jsonRet.put("error", resultCode);

            if(status.equals("SUCCESS")) {
                jsonRet.put("list", fileList);
                jsonRet.put("length", "" + fileList.length());
            }

            Log.d("NAVITE_INTERFACE", "file list: " + jsonRet.toString());
        }catch(Exception ex){}

        return  jsonRet.toString();
    }

    /**
     * Lists the direct children of a directory under the root. Option FILE lists every entry,
     * directories included, under file_list. DIR lists only directories under dir_list. Any other
     * option lists every entry and then the directories again under all_list. A folder with two
     * files and one subdirectory therefore gives all_count 4 in that mode. The count key always
     * follows the list key.
     */
    public String wnFileIoList(String list_data) {
        String root = FileIoUtil.getRootPath();
        String result = "FILE/DIR IS NOT EXIST";
        String name;
        String option;
        int count = 0;
        JSONArray jsonArray = new JSONArray();
        String count_str = "filecount";
        String list_str = "files";

        // Keeps only directories, for the DIR listing and for the second pass of the combined
        // listing.
        FileFilter dirFilter = new FileFilter() {
            public boolean accept(File file) {
                return !file.isFile() && file.isDirectory();
            }
        };

        try {
            JSONObject jsonList = new JSONObject(list_data);
            name = jsonList.getString("name");
            option = jsonList.getString("option");
            File file = new File(root + name);
            File listDir[];

            // A name outside the root, or a path that does not exist or is not a directory, keeps
            // FILE/DIR IS NOT EXIST.
            if (isInsideRoot(root, name) && file.exists() && file.isDirectory()) {
                if (option.equals("FILE")) {
                    count_str = "file_count";
                    list_str = "file_list";
                    listDir = file.listFiles();
                    for (File tempFile : listDir) {
                        JSONObject jsonFile = new JSONObject();
                        jsonFile.put("file_name", tempFile.getName());
                        jsonArray.put(jsonFile);
                        count++;
                    }
                }
                else if (option.equals("DIR")) {
                    count_str = "dir_count";
                    list_str = "dir_list";
                    listDir = file.listFiles(dirFilter);
                    for (File tempDir : listDir) {
                        JSONObject jsonDir = new JSONObject();
                        jsonDir.put("dir_name", tempDir.getName());
                        jsonArray.put(jsonDir);
                        count++;
                    }
                }
                else {
                    count_str = "all_count";
                    list_str = "all_list";
                    listDir = file.listFiles();
                    for (File tempFile : listDir) {
                        JSONObject jsonFile = new JSONObject();
                        jsonFile.put("file_name", tempFile.getName());
                        jsonArray.put(jsonFile);
                        count++;
                    }
                    listDir = file.listFiles(dirFilter);
                    for (File tempDir : listDir) {
                        JSONObject jsonDir = new JSONObject();
                        jsonDir.put("dir_name", tempDir.getName());
                        jsonArray.put(jsonDir);
                        count++;
                    }
                }
                result = "SUCCESS";
            }
        } catch (JSONException ex) {
            PLog.printTrace(ex);
            result = "SUCCESS";
        }

        JSONObject jsonRet = new JSONObject();
        try {
            if (result.equals("SUCCESS")) {
                jsonRet.put("status", result);
                jsonRet.put(count_str, "" + count);
                jsonRet.put(list_str, jsonArray);
            } else {
                jsonRet.put("status", result);
            }
        } catch (JSONException ex) {
            PLog.printTrace(ex);
        }

        return jsonRet.toString();
    }

    /**
     * Hands the raw option string to FileUtil.decFile and returns its boolean result to the page.
     */
    public boolean wn2DecryptFile(String options) {
        return FileUtil.decFile(options);
    }

    /**
     * Hands the raw option string to FileUtil.encFile; the caller gets no result back.
     */
    public void wn2EncryptFile(String options) {
        FileUtil.encFile(options);
    }

    public String wn2FilePicker(String options) {
        // cache 삭제
        try{
            // Removal errors are ignored, so the picker still opens when the folder is absent or
            // cannot be removed.
            FileIoUtil.removeDir(FileIoUtil.getRootPath() + FileUtil.MCORE_USER_FILES);
        }catch (Exception e){}

        // 파일 선택기 실행
        JSONObject rObj = new JSONObject();
        try {

            JSONObject jsonParam = new JSONObject(options);
            String callback = jsonParam.optString("callback");
            String type = jsonParam.optString("type", "*/*");

            // The name is stored before launch so the result handler can find it. A second picker
            // call before the first result arrives replaces it.
            mCallBackHashMap.put(COMMAND_PICKER, callback);

            final Intent showChoice = new Intent(Intent.ACTION_GET_CONTENT);
            // With multiple selection allowed, the result can come back as ClipData, so the result
            // handler tries getClipData before getData.
            showChoice.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            showChoice.setType(type);
            callerObject.startActivityForResultFromPluginInterface(this, showChoice, REQUEST_CODE_FILE_PICKER);

            // 즉시 return
            rObj.put("status", "PROCESSING");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rObj.toString();
    }
}
