/*
 * Exposes file-transfer calls to JavaScript in a WebView: HTTP upload and download, FTP upload,
 * download and directory listing, and cancelling an HTTP download. Each entry method parses one
 * JSON string from the page and returns a JSON status at once, either "PROCESSING" or "FAIL". It
 * then hands the work to a transfer manager along with an anonymous callback. The callbacks build
 * a "javascript:name(args);" URL from the finish or progress function name the page supplied and
 * load it into the WebView. HTTP downloads also share a static manager reference used for
 * cancelling, and a progress dialog that is created and dismissed only on the UI thread.
 */
package m.client.library.addon.netext;

import android.app.ProgressDialog;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.managers.HttpBinaryTransManager;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceNetExt extends AbstractInterface {
    /**
     * Identification strings that the constructor writes to the warning log; nothing else in the
     * class reads them.
     */
    String version = "version  \t\t[ 2.1.4.21 ]";
    String date = "release_date \t[ 2021.04.12 ]";
    String name = "name\t\t\t[ addon NetExt ]";

    /**
     * Static, so it is shared by every instance in the process. Only the first constructor call
     * logs the three identification lines, and later instances skip the block.
     */
    private static boolean isPrintLog = false;

    public WNInterfaceNetExt(AbstractActivity caller, WebView webView) {
        super(caller, webView);
        if (!isPrintLog){
            Logger.w(version);
            Logger.w(date);
            Logger.w(name);
            isPrintLog = true;
        }
    }


    /**
     * Starts an HTTP file upload. All ten keys (url, headers, parameters, files, timeout,
     * encoding, progress, finish, isAsync, useIndicator) are required. A missing key throws
     * JSONException before anything is sent, and the call then returns
     * {"status":"FAIL","error":"Upload is failed."}. Otherwise it returns {"status":"PROCESSING"}
     * immediately, and the outcome reaches the page only through the finish and progress functions
     * it named.
     */
    @JavascriptInterface
    public String wn2NetHttpFileUpload(String jsonData) {
        String strURL = null;
        String strRequestContentType = null;
        String strRequestBody = null;
        String strRequestFiles = null;
        String strTime = null;
        String strEncoding = null;
        String strProgressCallback = null;
        String strFinishCallback = null;
        String strIsAsync = null;
        String strUseIndicator = null;

        JSONObject jsonReturn = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            strURL = jsonObject.getString("url");
            strRequestContentType = jsonObject.getString("headers");
            strRequestBody = jsonObject.getString("parameters");
            strRequestFiles = jsonObject.getString("files");
            strTime = jsonObject.getString("timeout");
            strEncoding = jsonObject.getString("encoding");
            strProgressCallback = jsonObject.getString("progress");
            strFinishCallback = jsonObject.getString("finish");
            strIsAsync = jsonObject.getString("isAsync");
            strUseIndicator = jsonObject.getString("useIndicator");

            // This is set only after every key has been read, so a PROCESSING reply means the
            // input parsed completely.
            jsonReturn.put("status", "PROCESSING");
        } catch (JSONException e) {
            try {
                jsonReturn.put("status", "FAIL");
                jsonReturn.put("error", "Upload is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonReturn.toString();
        }

        // The anonymous callback below needs effectively-final copies to capture. The originals
        // are assigned inside the try block after being initialised to null, so they cannot be
        // captured directly.
        String finalStrFinishCallback = strFinishCallback;
        String finalStrProgressCallback = strProgressCallback;
        HttpBinaryTransManager.HttpBinaryTransCallBack httpCallback = new HttpBinaryTransManager.HttpBinaryTransCallBack() {

            // Reports failure by calling the finish function with the error type. For example,
            // finish "done" and type T give javascript:done({"status":"FAIL","error":"Error Type:
            // T"});.
            @Override
            public void onFail(final String type) {
                JSONObject jsonErrorData = new JSONObject();
                try {
                    jsonErrorData.put("status", "FAIL");
                    jsonErrorData.put("error", "Error Type: " + type);

                    final StringBuffer sbuff = new StringBuffer();
                    sbuff.append("javascript:");
                    sbuff.append(finalStrFinishCallback);
                    sbuff.append("(");
                    sbuff.append(jsonErrorData.toString());
                    sbuff.append(");");

                    Log.d("NAVITE_INTERFACE", "onFail:: " + sbuff.toString());

                    // WebView methods must be called on the UI thread, so the finished script is
                    // posted through the activity rather than loaded from whatever thread delivers
                    // the callback.
                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(sbuff.toString());
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // statusCode is the fixed string "200", not a value taken from the response. header
            // and resultString go in as plain strings, so JSONObject escapes any quotes in them
            // and the page receives them as text to parse itself.
            @Override
            public void onSuccess(String header, String resultString) {
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("status", "SUCCESS");
                    jsonData.put("statusCode", "200");
                    jsonData.put("header", header);
                    jsonData.put("body", resultString);

                    // The payload is serialized here, before the post, so the Runnable captures
                    // only the finished string.
                    final String strScript = jsonData.toString();
                    // The full reply, including the response body, is written to the debug log.
                    Log.d("NAVITE_INTERFACE", "onSuccess:: " + strScript);

                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + finalStrFinishCallback + "("
                                    + strScript + ");");
                        }
                    });
                } catch (Exception e) {
                    // Any failure while building the reply is only logged, and the page then gets
                    // no finish call for this transfer.
                    PLog.printTrace(e);
                }
            }

            // Forwards the four counters unchanged as separate numeric arguments. For example,
            // progress "prog" with 1, 3, 512, 2048 becomes javascript:prog(1, 3, 512, 2048);.
            @Override
            public void onProgress(int transFilePos, int totalTransFilePos, int transTxtPos, int totalTransTxtPos) {
                final StringBuffer sbuff = new StringBuffer();
                sbuff.append("javascript:");
                sbuff.append(finalStrProgressCallback);
                sbuff.append("(");
                sbuff.append(transFilePos);
                sbuff.append(", ");
                sbuff.append(totalTransFilePos);
                sbuff.append(", ");
                sbuff.append(transTxtPos);
                sbuff.append(", ");
                sbuff.append(totalTransTxtPos);
                sbuff.append(");");

                Log.d("NAVITE_INTERFACE", "onProgress:: " + sbuff.toString());

                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(sbuff.toString());
                    }
                });
            }
        };

        boolean isAsync;
        // Only the exact string "Y" sets isAsync to true; "y", "yes" or any other value gives
        // false. The indicator flag below follows the same rule.
        if (strIsAsync.equals("Y")) {
            isAsync = true;
        } else {
            isAsync = false;
        }


        boolean showIndicator;
        if (strUseIndicator.equals("Y")) {
            showIndicator = true;
        } else {
            showIndicator = false;
        }

        // The new manager is not stored anywhere, so the callback is its only link back to the
        // page and wn2NetHttpFileTransCancel cannot reach it. In the argument order, encoding
        // comes before timeout.
        new HttpBinaryTransManager(strURL, strRequestContentType, strRequestBody, strRequestFiles, isAsync, showIndicator, httpCallback, callerObject, strEncoding, strTime);

        // Returns the PROCESSING reply built during parsing; the transfer result is delivered
        // separately through the callbacks.
        return jsonReturn.toString();
    }

    /**
     * Starts an FTP upload described by connectionInfo and files. The keys progress, finish and
     * willWaitResult must also be present, or the call returns FAIL. This path has no progress
     * callback, so the progress name is only checked for presence.
     */
    @JavascriptInterface
    public String wn2NetFtpFileUpload(String jsonData) {
        String strConnInfo = null;
        String strPutFile = null;
        String strWillWait = null;
        String strFinishCallback = null;


        JSONObject jsonReturn = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            strConnInfo = jsonObject.getString("connectionInfo");
            strPutFile = jsonObject.getString("files");
            // "progress" is required but not used for uploads
            jsonObject.getString("progress");
            strFinishCallback = jsonObject.getString("finish");
            strWillWait = jsonObject.getString("willWaitResult");

            jsonReturn.put("status", "PROCESSING");
        } catch (JSONException e) {
            try {
                jsonReturn.put("status", "FAIL");
                jsonReturn.put("error", "Upload is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonReturn.toString();
        }

        String finalStrFinishCallback = strFinishCallback;
        // Only onFail and onSuccess are overridden here, whereas the FTP download callback also
        // overrides onProgress.
        FtpTransManager.FtpTransCallBack ftpTransCallBack = new FtpTransManager.FtpTransCallBack() {
            // Unlike the HTTP path, "status" carries the manager's errorCode rather than the word
            // "FAIL". Page code therefore has to treat any status other than "SUCCESS" as an
            // error.
            @Override
            public void onFail(final String errorCode) {
                PLog.i("Net", "ftp binary trans fail!!!!!!!!!");

                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("status", errorCode);
                    jsonData.put("error", "Upload is failed.");

                    final StringBuffer sbuff = new StringBuffer();
                    sbuff.append("javascript:");
                    sbuff.append(finalStrFinishCallback);
                    sbuff.append("(");
                    sbuff.append(jsonData.toString());
                    sbuff.append(");");

                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(sbuff.toString());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The parameters string is only logged. The page receives just {"status":"SUCCESS"}
            // with no detail about the uploaded files.
            @Override
            public void onSuccess(String parameters) {
                PLog.i("Net", "ftp binary trans success!! resultString[" + parameters + "]");
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("status", "SUCCESS");

                    final String strScript = jsonData.toString();
                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + finalStrFinishCallback + "("
                                    + strScript + ");");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        boolean isWillWaitResult;
        // Matching is exact and case-sensitive: only "TRUE" sets the flag, so "true" or "Y" give
        // false. Both FTP download paths below use the same test.
        if (strWillWait.equals("TRUE")) {
            isWillWaitResult = true;
        } else {
            isWillWaitResult = false;
        }

        // transfer type: file upload
        int ftpBinaryTransType = 0;
        // The instance is not kept, so the callback is the only route back to the page.
        new FtpTransManager(strConnInfo, strPutFile, isWillWaitResult
                , ftpTransCallBack, callerObject, ftpBinaryTransType);

        return jsonReturn.toString();
    }

    /**
     * Starts an FTP download of the entries in files, using connectionInfo. It needs the same keys
     * as the FTP upload, but here the progress function is actually used. A parse failure returns
     * {"status":"FAIL","error":"Download is failed."}.
     */
    @JavascriptInterface
    public String wn2NetFtpFileDownload(String jsonData) {
        String strConnInfo = null;
        String strGetFile = null;
        String strWillWait = null;

        String strProgressCallback = null;
        String strFinishCallback = null;

        JSONObject jsonReturn = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            strConnInfo = jsonObject.getString("connectionInfo");
            strGetFile = jsonObject.getString("files");
            strProgressCallback = jsonObject.getString("progress");
            strFinishCallback = jsonObject.getString("finish");
            strWillWait = jsonObject.getString("willWaitResult");

            jsonReturn.put("status", "PROCESSING");
        } catch (JSONException e) {
            try {
                jsonReturn.put("status", "FAIL");
                jsonReturn.put("error", "Download is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonReturn.toString();
        }

        String finalStrFinishCallback = strFinishCallback;
        String finalStrProgressCallback = strProgressCallback;
        FtpTransManager.FtpTransCallBack ftpDownLoadCallBack = new FtpTransManager.FtpTransCallBack() {

            // As with the FTP upload, "status" holds the manager's errorCode. This catch takes any
            // Exception, so an error while building the script is logged and the finish call is
            // skipped.
            @Override
            public void onFail(final String errorCode) {
                PLog.i("Net", "ftp binary download fail!!!!!!!!!");
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("status", errorCode);
                    jsonData.put("error", "Download is failed.");

                    final StringBuffer sbuff = new StringBuffer();
                    sbuff.append("javascript:");
                    sbuff.append(finalStrFinishCallback);
                    sbuff.append("(");
                    sbuff.append(jsonData.toString());
                    sbuff.append(");");

                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(sbuff.toString());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the status is sent to the page; the parameters string goes to the log alone.
            @Override
            public void onSuccess(String parameters) {
                PLog.i("Net", "ftp binary download success!! resultString[" + parameters + "]");
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("status", "SUCCESS");

                    final String strScript = jsonData.toString();
                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + finalStrFinishCallback + "("
                                    + strScript + ");");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Uses the same four-number format as the HTTP upload progress, for example
            // javascript:prog(2, 5, 100, 400);.
            @Override
            public void onProgress(int transFilePos, int totalTransFilePos, int transTxtPos, int totalTransTxtPos) {
                final StringBuffer sbuff = new StringBuffer();
                sbuff.append("javascript:");
                sbuff.append(finalStrProgressCallback);
                sbuff.append("(");
                sbuff.append(transFilePos);
                sbuff.append(", ");
                sbuff.append(totalTransFilePos);
                sbuff.append(", ");
                sbuff.append(transTxtPos);
                sbuff.append(", ");
                sbuff.append(totalTransTxtPos);
                sbuff.append(");");

                webView.loadUrl(sbuff.toString());
            }
        };

        boolean isWillWaitResult;
        if (strWillWait.equals("TRUE")) {
            isWillWaitResult = true;
        } else {
            isWillWaitResult = false;
        }

        // transfer type: file download
        int ftpBinaryTransType = 1;
        new FtpTransManager(strConnInfo, strGetFile, isWillWaitResult
                , ftpDownLoadCallBack, callerObject, ftpBinaryTransType);

        return jsonReturn.toString();
    }

    /**
     * Requests a listing of path on the FTP server described by connectionInfo. The progress key
     * must exist, but the resulting array is delivered only through the finish function.
     */
    @JavascriptInterface
    public String wn2NetFtpListDownload(String jsonData) {
        String strConnInfo = null;
        String strPath = null;
        String strWillWait = null;
        String strFinishCallback = null;


        JSONObject jsonReturn = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            strConnInfo = jsonObject.getString("connectionInfo");
            strPath = jsonObject.getString("path");
            // "progress" is required but not used for list downloads
            jsonObject.getString("progress");
            strFinishCallback = jsonObject.getString("finish");
            strWillWait = jsonObject.getString("willWaitResult");

            jsonReturn.put("status", "PROCESSING");
        } catch (JSONException e) {
            try {
                jsonReturn.put("status", "FAIL");
                jsonReturn.put("error", "Download is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonReturn.toString();
        }

        String finalStrFinishCallback = strFinishCallback;
        FtpTransManager.FtpTransCallBack ftpDownLoadCallBack = new FtpTransManager.FtpTransCallBack() {

            @Override
            public void onFail(final String errorCode) {
                PLog.i("Net", "ftp download list trans fail!!!!!!!!!");
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("status", errorCode);
                    jsonData.put("error", "Download is failed.");

                    final StringBuffer sbuff = new StringBuffer();
                    sbuff.append("javascript:");
                    sbuff.append(finalStrFinishCallback);
                    sbuff.append("(");
                    sbuff.append(jsonData.toString());
                    sbuff.append(");");

                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(sbuff.toString());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // parameters must be JSON array text such as ["a.txt","b.txt"]. It is parsed and
            // nested under "list", giving {"status":"SUCCESS","list":["a.txt","b.txt"]}. If it is
            // not a valid array, the JSONException is caught and logged, and the finish function
            // is never called for this request.
            @Override
            public void onSuccess(String parameters) {
                PLog.i("Net", "ftp download list trans success!! resultString[" + parameters + "]");
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("status", "SUCCESS");
                    jsonData.put("list", new org.json.JSONArray(parameters));

                    final String strScript = jsonData.toString();
                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + finalStrFinishCallback + "("
                                    + strScript + ");");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        boolean isWillWaitResult;
        if (strWillWait.equals("TRUE")) {
            isWillWaitResult = true;
        } else {
            isWillWaitResult = false;
        }

        // transfer type: list download
        int ftpBinaryTransType = 2;
        new FtpTransManager(strConnInfo, strPath, isWillWaitResult
                , ftpDownLoadCallBack, callerObject, ftpBinaryTransType);

        return jsonReturn.toString();
    }

    /**
     * Starts an HTTP download into a directory. url, directory, method, headers, parameters,
     * timeout, isOverwrite, finish, progress and useIndicator are required. encoding is optional
     * and defaults to "UTF-8". The whole request JSON is written to the error log on entry.
     */
    @JavascriptInterface
    public String wn2NetHttpFileDownload(String jsonData) {
        Log.e("NAVITE_INTERFACE", jsonData);

        String strURL = null;
        String strDirectoryName = null;
        String strMethod = null;
        String strHeaders = null;
        String strParameters = null;
        String strTimeout = null;
        String strEncoding = "UTF-8";
        String strProgressCallback = null;
        String strFinishCallback = null;
        // The "N" value is never used as a fallback: isOverwrite is read with getString, so a
        // missing key fails the call instead.
        String strIsOverWrite = "N";

        JSONObject jsonReturn = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            strURL = jsonObject.getString("url");
            strDirectoryName = jsonObject.getString("directory");
            strMethod = jsonObject.getString("method");
            strHeaders = jsonObject.getString("headers");
            strParameters = jsonObject.getString("parameters");
            strTimeout = jsonObject.getString("timeout");
            if (jsonObject.has("encoding")) {
                strEncoding = jsonObject.getString("encoding");
            }
            strIsOverWrite = jsonObject.getString("isOverwrite");
            strFinishCallback = jsonObject.getString("finish");
            strProgressCallback = jsonObject.getString("progress");

            String showIndicator = jsonObject.getString("useIndicator");

            jsonReturn.put("status", "PROCESSING");

            // The dialog is shown only after every key has parsed, so a parse error never opens a
            // new one. Both onSuccess and onFail dismiss it.
            if (showIndicator.equals("Y")) {
                showDownloadProgressDialog(null, "Downloading...", true, false);
            }
        } catch (JSONException e) {
            // Dismisses any dialog still open from an earlier download before reporting FAIL. The
            // dismissal is posted to the UI thread and may run after this method has returned.
            downloadProgressClear();
            try {
                jsonReturn.put("status", "FAIL");
                jsonReturn.put("error", "Download is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonReturn.toString();
        }

        String finalStrFinishCallback = strFinishCallback;
        String finalStrProgressCallback = strProgressCallback;
        HttpDownloadManager.HttpDownloadInterface httpDownLoadCallBack = new HttpDownloadManager.HttpDownloadInterface() {
            // Dismisses the indicator first, then sends statusCode as a number, header as its JSON
            // text and fileInfo as a nested object. For example:
            // javascript:done({"status":"SUCCESS","statusCode":200,"header":"{...}","fileInfo":{...}});.
            @Override
            public void onSuccess(int statusCode, JSONObject header, JSONObject fileInfo) {
                downloadProgressClear();
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("status", "SUCCESS");
                    jsonData.put("statusCode", statusCode);
                    jsonData.put("header", header.toString());
                    jsonData.put("fileInfo", fileInfo);

                    Log.e("NAVITE_INTERFACE", "onSuccess:: " + fileInfo.toString());

                    final StringBuffer sbuff = new StringBuffer();
                    sbuff.append("javascript:");
                    sbuff.append(finalStrFinishCallback);
                    sbuff.append("(");
                    sbuff.append(jsonData.toString());
                    sbuff.append(");");

                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(sbuff.toString());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // statusCode takes whatever code the manager passes. resultData is sent under "header"
            // as JSON text rather than as a nested object.
            @Override
            public void onFail(int onSuccess_httpCode, JSONObject resultData) {
                downloadProgressClear();
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("status", "FAIL");
                    jsonData.put("statusCode", onSuccess_httpCode);
                    jsonData.put("error", "Download is fail.");
                    jsonData.put("header", resultData.toString());

                    final StringBuffer sbuff = new StringBuffer();
                    sbuff.append("javascript:");
                    sbuff.append(finalStrFinishCallback);
                    sbuff.append("(");
                    sbuff.append(jsonData.toString());
                    sbuff.append(");");

                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(sbuff.toString());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Sends downloadedSize and fileSize as two numeric arguments. For example, progress
            // "prog" with 524288 and 1048576 gives javascript:prog(524288, 1048576);.
            @Override
            public void onProgress(long downloadedSize, long fileSize) {
                final StringBuffer sbuff = new StringBuffer();
                sbuff.append("javascript:");
                sbuff.append(finalStrProgressCallback);
                sbuff.append("(");
                sbuff.append(downloadedSize);
                sbuff.append(", ");
                sbuff.append(fileSize);
                sbuff.append(");");

                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(sbuff.toString());
                    }
                });
            }
        };

        // Assigned to the static field, so a later download from any instance replaces the
        // reference, and cancel then reaches only the newest manager.
        mDownloadManager = new HttpDownloadManager(callerObject, httpDownLoadCallBack,
                strURL,
                strDirectoryName,
                strMethod,
                strHeaders,
                strParameters,
                strEncoding,
                strTimeout,
                strIsOverWrite);

        return jsonReturn.toString();
    }

    /**
     * Static and shared by all instances, and null until the first HTTP download starts. Only HTTP
     * downloads set it, so uploads and FTP transfers are outside the cancel call's reach.
     */
    private static HttpDownloadManager mDownloadManager;

    /**
     * Asks the most recently started download manager to stop the transfer for url. Because the
     * catch takes any Exception rather than only JSONException, two cases both return
     * {"status":"FAIL","error":"Cancel action failed."}. One is a missing url; the other is a call
     * made before any download exists, while the manager is still null.
     */
    @JavascriptInterface
    public String wn2NetHttpFileTransCancel(String jsonData) {
        String strURL;

        JSONObject jsonReturn = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            strURL = jsonObject.getString("url");

            mDownloadManager.stopDownload(strURL);

            // SUCCESS means only that stopDownload returned without throwing. It does not confirm
            // that a matching transfer was found.
            jsonReturn.put("status", "SUCCESS");

            PLog.d("NAVITE_INTERFACE", "wn2NetHttpFileTransCancel:: " + jsonReturn.toString());
        } catch (Exception e) {
            try {
                jsonReturn.put("status", "FAIL");
                jsonReturn.put("error", "Cancel action failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return jsonReturn.toString();
    }


    /**
     * Instance field that is read and written only inside Runnables posted to the UI thread, so
     * its null check and assignment run on one thread.
     */
    ProgressDialog progressDialog = null;

    /**
     * Posts the work to the UI thread. The null check makes a repeat request a no-op while a
     * dialog is up, so this instance holds at most one dialog at a time.
     */
    public void showDownloadProgressDialog(final String title, final String msg, final boolean indeterminate, final boolean cancelable) {
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(callerObject, title, msg, indeterminate, cancelable);
                }
            }
        });
    }

    /**
     * Also posted to the UI thread. Resetting the field to null lets the next download create a
     * fresh dialog. If dismiss throws, the failure is logged and the field stays set, so a later
     * show request is skipped.
     */
    private void downloadProgressClear() {
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                        PLog.printTrace(e);
                    }
                }
            }
        });
    }
}
