/*
 * Bridges calls from a web page to native media features: video and audio playback, photo, video
 * and voice capture, media pickers, folder and file listings, deletion, copying into the shared
 * media folder, image resizing, file inspection and cropping. Most entry points store callback
 * names and options on the calling activity's parameter set and ask the library controller to move
 * to a numbered action. Others do the work at once and answer by loading a "javascript:" URL on
 * the WebView from the UI thread. The single-JSON wn2 methods parse their argument, call a
 * positional worker and return a JSON status that is usually PROCESSING, while the real outcome
 * reaches the named callback later. A privacy flag chooses between the internal and external base
 * folders held on the shared CommonLibHandler instance.
 */
package m.client.library.addon.media;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.addon.media.crop.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file WNInterfaceMedia.java
 * @addtogroup addon.media
 * @{
 */

/**
 * @brief 공통 라이브러리 네이티브 함수 중 미디어 처리 담당.
 */

public class WNInterfaceMedia extends AbstractInterface {

    /* 필요한 권한 조회 */
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    private static final int REQUEST_MEDIA_STATE = 0;
    /**
     * Matched against the trimmed media-division argument next to the literal "VOICE", so either
     * word selects the voice branch in the picker, listing, folder and removal methods.
     */
    static String AUDIO = "AUDIO";
    /**
     * Static, so every instance in the process shares it: the first constructor call logs the
     * banner and sets the flag, and later instances log nothing.
     */
    private static boolean isPrintLog = false;
    /**
     * Banner strings that the constructor logs once; they play no part in media handling.
     */
    String version = "version  \t\t[ 2.1.5.23 ]";
    String date = "release_date \t[ 2021.01.06 ]";
    String name = "name\t\t\t[ addon Media]";

    /**
     * @param activity AbstractActivity
     * @param webView  WebView
     * @fn public WNInterfaceMedia(AbstractActivity activity, WebView webView)
     * @brief 최초 생성 시 애드온 버전 정보를 로그로 출력
     */
    public WNInterfaceMedia(AbstractActivity activity, WebView webView) {
        super(activity, webView);
        if (isPrintLog == false) {
            Logger.w(version);
            Logger.w(date);
            Logger.w(name);
            isPrintLog = true;
        }
    }

    /**
     * @param path     PATH
     * @param checkLib 동영상 재생 방법 선택
     *                 "WEB", "YOUTUBE" ==> 내부 웹 브라우저에 의한 오픈
     *                 "NATIVE" ==> 네이티브 동영상 뷰어에 의한 오픈
     * @fn public void wnShowVideo(String path, String checkLib)
     * @brief wn2ShowVideo 와 동일
     */
    public void wnShowVideo(String path, String checkLib) {
        // Forwards unchanged, so "NATIVE" goes to the native viewer in ORIGIN mode and "WEB" or
        // "YOUTUBE" go to the internal browser.
        wn2ShowVideo(path, checkLib);
    }

    /**
     * @param strJson : JSON Format String.
     * {
     *   "path" : "filename Path(like media, ext, local, document)",
     *   "playType" : "WEB|NATIVE"
     * }
     * @return JSON Format String.
     * @fn public String wn2MediaPlay(String strJson)
     * @brief 경로에 "audio"가 포함되면 오디오, 그 외에는 동영상을 재생한다.
     */
    public String wn2MediaPlay(String strJson) {
        // The returned status stays PROCESSING on success because playback happens in another
        // screen. Only a parse failure turns it into FAIL with the exception message.
        JSONObject result = new JSONObject();
        try {
            result.put("status", "PROCESSING");
            String path = "";
            String playType = "";
            if (!TextUtils.isEmpty(strJson)) {
                JSONObject json = new JSONObject(strJson);
                // Both keys are required whenever a JSON string is given: a missing one makes
                // getString throw, and the catch reports FAIL. An empty or null argument skips
                // parsing, and an empty path is then played as video.
                path = json.getString("path");
                playType = json.getString("playType");
            }
            // Routing is a case-sensitive substring test: "/media/audio/a.mp3" goes to
            // wn2PlayAudio, while ".../Audio/a.mp3" or any other path goes to wn2ShowVideo. A
            // playType that neither player handles does nothing but still returns PROCESSING.
            if (path.contains("audio")) {
                wn2PlayAudio(path, playType);
            } else {
                wn2ShowVideo(path, playType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.put("status", "FAIL");
                result.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * @param path     Video URL
     * @param checkLib 재생방법 구분 WEB|YOUTUBE|NATIVE
     * @fn public void wn2ShowVideo(String path, String checkLib)
     * @brief "ORIGIN" 모드로 동영상 재생
     */
    public void wn2ShowVideo(String path, String checkLib) {
        // Supplies the fixed viewer mode "ORIGIN" for callers that do not choose one.
        wn2ShowVideo(path, "ORIGIN", checkLib);
    }

    /**
     * @param path     Video URL
     * @param mode     동영상 뷰어 모드
     * @param checkLib 재생방법 구분 WEB|YOUTUBE|NATIVE
     * @fn public void wn2ShowVideo(String path, String mode, String checkLib)
     * @brief 동영상 재생
     */
    public void wn2ShowVideo(String path, String mode, String checkLib) {
        // Only the exact, case-sensitive values "NATIVE", "WEB" and "YOUTUBE" act; anything else,
        // including null, returns without doing anything.
        if ("NATIVE".equals(checkLib)) {
            Parameters param = new Parameters();
            param.putParam("url", CommonLibUtil.isLocalSchema(path) ? ("file://" + IOUtils.getRealPath(this.callerObject, path)) : path);
            param.putParam("mode", mode);
            CommonLibHandler.getInstance().getController().actionMoveActivity(61451, CommonLibUtil.getActionType(null),
                    this.callerObject, null, param);
        } else if ("WEB".equals(checkLib) || "YOUTUBE".equals(checkLib)) {
            // Both web types open the same internal browser, which URL-encodes the query values;
            // the mode argument has no effect on this branch.
            wnInternalWebBrowserCall(path, "UTF-8");
        }
    }

    /**
     * @param path     Audio URL
     * @param checkLib 재생방법 구분 WEB|NATIVE
     * @fn public void wnPlayAudio(String path, String checkLib)
     * @brief 오디오 재생
     */
    public void wnPlayAudio(String path, String checkLib) {
        if ("NATIVE".equals(checkLib)) {
            Parameters param = new Parameters();
            param.putParam("url", CommonLibUtil.isLocalSchema(path) ? ("file://" + path) : path);
            CommonLibHandler.getInstance().getController().actionMoveActivity(61464, CommonLibUtil.getActionType(null),
                    this.callerObject, null, param);
        } else if ("WEB".equals(checkLib)) {
            wnInternalWebBrowserCall(path, "UTF-8");
        }
    }

    /**
     * @param path     Audio URL
     * @param checkLib 재생방법 구분 WEB|NATIVE
     * @fn public void wn2PlayAudio(String path, String checkLib)
     * @brief 오디오 재생
     */
    public void wn2PlayAudio(String path, String checkLib) {
        // Same routing as wnPlayAudio, but local-scheme aliases are resolved to real paths first.
        // Audio has no YOUTUBE branch, so that value does nothing here.
        if ("NATIVE".equals(checkLib)) {
            Parameters param = new Parameters();
            param.putParam("url", CommonLibUtil.isLocalSchema(path) ? ("file://" + IOUtils.getRealPath(this.callerObject, path)) : path);
            CommonLibHandler.getInstance().getController().actionMoveActivity(61464, CommonLibUtil.getActionType(null),
                    this.callerObject, null, param);
        } else if ("WEB".equals(checkLib)) {
            wnInternalWebBrowserCall(path, "UTF-8");
        }
    }

    /**
     * @param strPath   사진을 저장할 경로, media, document, local, ext 사용가능
     * @param strFunc   사진촬영 완료 후 호출될 JavaScript 함수
     * @param FlashFlag 저장할 사진 파일 이름
     * @return void
     * @fn public void wnTakePhoto(String strPath, String strFunc, String FlashFlag)
     * @brief 사진 촬영 화면 호출
     */
    public void wnTakePhoto(String strPath, String strFunc, String FlashFlag) {
        // Defaults privacy to "NO", which selects external storage further down.
        wnTakePhoto(strPath, strFunc, FlashFlag, "NO");
    }

    public void wnTakePhoto(String strPath, String strFunc, String FlashFlag, String privacy) {
        wn2TakePhoto(strPath, strFunc, FlashFlag, privacy);
    }

    /**
     * Prepares the capture request rather than taking the photo. The callback name, target URI and
     * storage choice are written to the caller's own parameter set, and the controller is asked
     * for action 61448 with a null param object, so those stored values are the only request data
     * this call supplies.
     */
    public void wn2TakePhoto(String strPath, String strFunc, String FlashFlag, String privacy) {
        //사진촬영시작시 카메라 Catching에 남아있는 카메라 객체 제거
        if (CommonLibHandler.camera != null) {
            // Both steps are needed: release() alone would leave a stale reference in the shared
            // static field, and nulling alone would leave the object unreleased.
            CommonLibHandler.camera.release();
            CommonLibHandler.camera = null;
        }

        //Path 존재여부 판단 및 URI설정
        if (TextUtils.isEmpty(strPath)) {
            // An empty or null path becomes the root "/" before the name is built.
            strPath = "/";
        }
        String strURI = "";
        //디바이스에 저장할 이미지의 이름 설정---> COMMON 인 경우엔 미디어 경로 사용
        if ("COMMON".equals(strPath) == false) {
            strURI = CommonLibUtil.getNameWithNumber(strPath, "PHOTO", FlashFlag);
            // replaceAll treats "//" as a regex matching two slashes, which collapses the pairs
            // produced when joining parts: "/photo//a.jpg" becomes "/photo/a.jpg".
            strURI = strURI.replaceAll("//", "/");
        } else {
            strURI = CommonLibUtil.getMeidaPath(FlashFlag, ".jpg", "Y");
        }

        //Parameter 설정
        this.callerObject.getParameters().putParam("TakePhoto_Callback", strFunc);
        // wn2MediaPhoto writes the same TakePhoto_Callback and TakePhoto_URI keys, so both entry
        // points prepare the same kind of request.
        this.callerObject.getParameters().putParam("TakePhoto_URI", strURI);
        // Privacy rule used throughout this class: any value other than null, the empty string or
        // exactly "NO" chooses internal storage, so "YES", "Y" and even lowercase "no" all select
        // INTERNAL.
        if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        } else {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        }

        //Action 발생(PhotoActivity 호출)
        CommonLibHandler.getInstance().getController().actionMoveActivity(61448,
                CommonLibUtil.getActionType(null), this.callerObject, null, null);
    }

    /**
     * @param strPath 동영상 저장할 위치, MEDIA, LOCAL, EXTERNAL 사용가능
     * @param strFunc 동영상 촬영 완료 후 호출될 javascript 함수
     * @param quality 저장할 동영상 파일 이름
     * @return
     * @fn public void wnTakeMovie(String strPath, String strFunc, String quality)
     * @brief 동영상 촬영 화면 호출
     */
    public void wnTakeMovie(String strPath, String strFunc, String quality) {
        // Defaults privacy to "NO", which means external storage.
        wnTakeMovie(strPath, strFunc, quality, "NO");
    }

    public void wnTakeMovie(String strPath, String strFunc, String quality, String privacy) {
        wn2TakeMovie(strPath, strFunc, quality, privacy);
    }

    public void wn2TakeMovie(String strPath, String strFunc, String quality, String privacy) {
        // Defaults the isMAM flag to "N".
        wn2TakeMovie(strPath, strFunc, quality, privacy, "N");
    }

    /**
     * Same hand-off as wn2TakePhoto but for video: the callback, URI, isMAM flag and storage
     * choice go on the caller's parameters, and action 61449 is requested with a null param
     * object.
     */
    public void wn2TakeMovie(String strPath, String strFunc, String quality, String privacy, String isMAM) {
        //사진촬영시작시 카메라 Catching에 남아있는 카메라 객체 제거
        if (CommonLibHandler.camera != null) {
            CommonLibHandler.camera.release();
            CommonLibHandler.camera = null;
        }

        //Path 존재여부 판단 및 URI설정
        if (strPath.length() == 0) {
            strPath = "/";
        }
        String strURI = "";

        //디바이스에 저장할 동영상의 이름 설정---> COMMON 인 경우엔 전달된 이름 그대로 사용
        if ("COMMON".equals(strPath) == false) {
            strURI = CommonLibUtil.getNameWithNumber(strPath, "MOVIE", quality);
            strURI = strURI.replaceAll("//", "/");
        } else {
            // With "COMMON", the quality argument itself is stored as the URI, with no
            // media-folder prefix or extension added.
            strURI = quality;
        }

        this.callerObject.getParameters().putParam("TakeMovie_Callback", strFunc);
        this.callerObject.getParameters().putParam("TakeMovie_URI", strURI);
        // IS_MAM is passed through as given, so the capture screen receives whatever value the
        // caller sent.
        this.callerObject.getParameters().putParam("IS_MAM", isMAM);
        if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        } else {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        }

        CommonLibHandler.getInstance().getController().actionMoveActivity(61449, CommonLibUtil.getActionType(null),
                this.callerObject, null, null);
    }

    /**
     * @param strURL   웹 브라우저를 통해 접근할 URL
     * @param encoding UTF-8 or DB2KSC 중 1가지
     * @return void
     * @fn public void wnInternalWebBrowserCall(String strURL, String encoding)
     * @brief 내부 웹 브라우저를 통해 URL에 접근한다. Simple Back/Forward 버튼이 제공됨
     */
    public void wnInternalWebBrowserCall(String strURL, String encoding) {
        Logger.i("url :  " + strURL + ", encoding : " + encoding);
        // The URL is rebuilt with each query value percent-encoded in the given charset, while
        // parameter names stay raw. Example: "page?q=a b&n=1" becomes "page?q=a+b&n=1". Only the
        // first two '?'-separated tokens are used.
        StringBuffer encodedUrl = new StringBuffer();
        try {
            StringTokenizer st = new StringTokenizer(strURL, "?");
            encodedUrl.append(st.nextToken()).append("?");
            if (st.hasMoreTokens()) {
                st = new StringTokenizer(st.nextToken(), "&");
                StringBuffer params = new StringBuffer();
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    // Each pair is cut at its first '='. A pair with no '=' makes substring(0, -1)
                    // throw, and the catch only logs it. The URL then keeps just the part before
                    // the query plus the '?' appended above, because collected params are appended
                    // only after the loop finishes.
                    String param = token.substring(0, token.indexOf('='));
                    String value = token.substring(token.indexOf('=') + 1);
                    params.append(param).append("=").append(URLEncoder.encode(value, encoding)).append("&");
                }
                // Removes the trailing '&' the loop leaves after the last pair.
                if (params.length() > 0) params.deleteCharAt(params.length() - 1);
                encodedUrl.append(params.toString());
            } else {
                // With no query part, this removes the '?' appended above, so "page" stays "page".
                encodedUrl.deleteCharAt(encodedUrl.length() - 1);
            }
        } catch (Exception e) {
            PLog.printTrace(e);
        }

        String temp = encodedUrl.toString();
        Parameters param = new Parameters();
        param.putParam("url", temp.startsWith("http") ? temp : "http://" + temp);
        CommonLibHandler.getInstance().getController().actionMoveActivity(61452, 0, this.callerObject,
                "SLIDE_LEFT", param);
    }

    /**
     * @param path     녹음 파일 저장 경로
     * @param filename 녹음 파일 이름
     * @param strFunc  녹음 종료시 호출될 javascript 함수
     * @fn public void wnTakeVoice(String path, String filename, String strFunc)
     * @brief 지정한 이름(filename)으로 녹음 시작한다.
     */
    public void wnTakeVoice(String path, String filename, String strFunc) {
        // Delegates to wn2TakeVoice, not to the four-argument wnTakeVoice below; both bodies do
        // the same thing.
        wn2TakeVoice(path, filename, strFunc, "NO");
    }

    public void wnTakeVoice(String path, String filename, String strFunc, String privacy) {
        // An empty or null file name falls back to "sample_1", so calls without a name all pass
        // that same name on.
        if (TextUtils.isEmpty(filename)) {
            filename = "sample_1";
        }
        // Unlike the camera methods, the path and file name travel in the action's own Parameters
        // object, while the callback and storage choice go on the caller's parameters.
        Parameters param = new Parameters();
        param.putParam("path", path);
        param.putParam("FileName", filename);

        Log.d("NAVITE_INTERFACE", "TakeVoice_Callback:: " + strFunc);
        this.callerObject.getParameters().putParam("TakeVoice_Callback", strFunc);
        if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        } else {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        }

        CommonLibHandler.getInstance().getController().actionMoveActivity(61450, CommonLibUtil.getActionType(null),
                this.callerObject, null, param);
    }

    /**
     * Parses the JSON form. "path", "filename" and "callback" are required when a string is given;
     * "privacy" is optional and defaults to "NO" (external). Parse errors are only printed, so no
     * callback fires and nothing is returned to the page.
     */
    public void wn2MediaTakeVoice(String str) {
        try {
            String privacy = "NO";
            String filename = "";
            String path = "";
            String strFunc = "";
            if (!TextUtils.isEmpty(str)) {
                JSONObject obj = new JSONObject(str);

                if (obj.has("privacy")) {
                    privacy = obj.getString("privacy");
                }
                path = obj.getString("path");
                filename = obj.getString("filename");
                strFunc = obj.getString("callback");
            }
            wn2TakeVoice(path, filename, strFunc, privacy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void wn2TakeVoice(String path, String filename, String strFunc) {
        wn2TakeVoice(path, filename, strFunc, "NO");
    }

    /**
     * Same body as the four-argument wnTakeVoice. Action 61450 is the code that every
     * voice-recording entry point in this class uses.
     */
    public void wn2TakeVoice(String path, String filename, String strFunc, String privacy) {
        if (TextUtils.isEmpty(filename)) {
            filename = "sample_1";
        }
        Parameters param = new Parameters();
        param.putParam("path", path);
        param.putParam("FileName", filename);
        Log.d("NAVITE_INTERFACE", "TakeVoice_Callback:: " + strFunc);
        this.callerObject.getParameters().putParam("TakeVoice_Callback", strFunc);
        if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        } else {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        }

        CommonLibHandler.getInstance().getController().actionMoveActivity(61450, CommonLibUtil.getActionType(null),
                this.callerObject, null, param);
    }

    /**
     * @param selectDivision SINGLE_CHOICE: 단일 선택, MULTI_CHOICE: 다중 선택
     * @param mediaDivision  PHOTO: 사진, MOVIE/VIDEO: 동영상, VOICE/AUDIO: 녹음 파일
     * @param strFunc        선택된 미디어파일이 파라미터값으로 넘어올 Javascript 함수
     * @return void
     * @fn public void wnGetCommonMediaFiles(String selectDivision, String mediaDivision, String strFunc)
     * @brief 미디어 Picker를 호출, 선택된 파일 strFunc으로 전달
     */
    public void wnGetCommonMediaFiles(String selectDivision, String mediaDivision, String strFunc) {
        // Legacy picker dispatcher: it trims both arguments, stores the callback under a key
        // specific to the media kind and opens the matching picker action. Unlike the wn2
        // variants, it sets no mediaType parameter. Multiple choice handles only PHOTO, other
        // combinations do nothing, and a null argument throws on trim().
        if ("SINGLE_CHOICE".equals(selectDivision.trim())) {
            if ("PHOTO".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("GetPhoto_Callback", strFunc);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61444, CommonLibUtil.getActionType(null),
                        this.callerObject, null, null);

            } else if ("MOVIE".equals(mediaDivision.trim())
                    || "VIDEO".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("GetMovie_Callback", strFunc);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61445, CommonLibUtil.getActionType(null),
                        this.callerObject, null, null);
            } else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("GetVoice_Callback", strFunc);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61454, CommonLibUtil.getActionType(null),
                        this.callerObject, null, null);
            }
        } else if ("MULTI_CHOICE".equals(selectDivision.trim())) {
            if ("PHOTO".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("PhotoList_Callback", strFunc);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61446, CommonLibUtil.getActionType(null),
                        this.callerObject, null, null);
            }
        }
    }

    /**
     * Returns PROCESSING at once, and picked files reach the callback later. path, mode, mediaType
     * and callback are required; maxCount is optional with a default of "0".
     */
    public String wn2MediaPicker(String str) {
        // NOTE: 미디어 Picker 호출
        //----- Json 파라미터 예시
        //{
        //  "path"      : "PATH",
        //  "mediaType" : "ALL||PHOTO||VIDEO",
        //  "mode"      : "SINGLE||MULTI",
        //  "column"    : "3",
        //  "detail"    : "Y||N",
        //  "zoom"      : "Y||N",
        //  "maxCount"  : "0~N",
        //  "callback"  : "CALLBACK FUNC"
        //}
        JSONObject result = new JSONObject();
        try {
            result.put("status", "PROCESSING");
            String path = "";
            String mode = "";
            String mediaType = "";
            String columns = "3";
            String maxCount = "0";
            String zoom = "N";
            String detail = "N";
            String callback = "";
            // zoom, column, detail 이 없으면 이전 버전 방식으로 처리
            int old = 0;
            if (!TextUtils.isEmpty(str)) {
                JSONObject json = new JSONObject(str);
                path = json.getString("path");
                mode = json.getString("mode");
                mediaType = json.getString("mediaType");
                callback = json.getString("callback");
                maxCount = getJsonString(json, "maxCount", "0");

                // zoom, column and detail are read in order. If any is missing, the throw sends
                // the request to the old-style dispatcher instead, which does not receive path.
                try {
                    zoom = json.getString("zoom");
                    columns = json.getString("column");
                    detail = json.getString("detail");
                } catch (Exception e) {
                    e.printStackTrace();
                    PLog.d("NAVITE_INTERFACE", "Old Version.");
                    old = 1;
                    wn2GetCommonMediaFiles_old(mode, mediaType, maxCount, callback);
                }
            }

            // Runs when all optional keys were present, or when the argument was empty. In the
            // empty case every value keeps its default, and selectDivision "" matches no branch,
            // so picker action 61446 still opens with an empty callback.
            if (old == 0) {
                wn2GetCommonMediaFiles(path, mode, mediaType, columns, zoom, detail, maxCount, callback, str);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.put("status", "FAIL");
                result.put("error", "Media picker is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Reads an optional string: a null object or an absent key yields def. If getString throws,
     * the default is kept and the stack trace is printed.
     */
    private String getJsonString(JSONObject json, String key, String def) {
        String value = def;
        if (json != null && json.has(key)) {
            try {
                value = json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public void wn2GetCommonMediaFiles_old(String selectDivision, String mediaDivision, String strFunc) {
        // Defaults maxCount to "0".
        wn2GetCommonMediaFiles_old(selectDivision, mediaDivision, "0", strFunc);
    }

    /**
     * Old dispatcher used when the picker JSON lacks zoom, column or detail. It accepts
     * "SINGLE_CHOICE" or "SINGLE" and "MULTI_CHOICE" or "MULTI". Single ALL opens its own action
     * with the GetMedia_Callback key, and multiple PHOTO or ALL both open the multi-image picker
     * with maxCount; other combinations do nothing.
     */
    public void wn2GetCommonMediaFiles_old(String selectDivision, String mediaDivision, String maxCount, String strFunc) {
        PLog.d("NAVITE_INTERFACE", "choiceDivision: " + selectDivision + ", mediaDivision: " + mediaDivision + ", maxCount :" + maxCount);
        if ("SINGLE_CHOICE".equals(selectDivision.trim()) || "SINGLE".equals(selectDivision.trim())) {
            if ("PHOTO".equals(mediaDivision.trim())) {

                this.callerObject.getParameters().putParam("mediaType", "single_image");
                this.callerObject.getParameters().putParam("GetPhoto_Callback", strFunc);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61444,
                        CommonLibUtil.getActionType(null), this.callerObject, null, null);

            } else if ("MOVIE".equals(mediaDivision.trim())
                    || "VIDEO".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("mediaType", "single_video");
                this.callerObject.getParameters().putParam("GetMovie_Callback", strFunc);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61445, CommonLibUtil.getActionType(null),
                        this.callerObject, null, null);
            } else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("GetVoice_Callback", strFunc);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61454, CommonLibUtil.getActionType(null),
                        this.callerObject, null, null);
            } else if ("ALL".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("GetMedia_Callback", strFunc);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61466, CommonLibUtil.getActionType(null),
                        this.callerObject, null, null);

            }

        } else if ("MULTI_CHOICE".equals(selectDivision.trim()) || "MULTI".equals(selectDivision.trim())) {
            if ("PHOTO".equals(mediaDivision.trim())
                    || "ALL".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("mediaType", "multi_image");
                this.callerObject.getParameters().putParam("PhotoList_Callback", strFunc);
                this.callerObject.getParameters().putParam("maxCount", maxCount);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61446, CommonLibUtil.getActionType(null),
                        this.callerObject, null, null);
            }
        }
    }

    public void wn2GetCommonMediaFiles(String path, String selectDivision, String mediaDivision, String columns, String zoom, String detail, String strFunc) {
        wn2GetCommonMediaFiles(path, selectDivision, mediaDivision, columns, zoom, detail, "0", strFunc, "");
    }

    /**
     * Writes the display options, maxCount and the raw request JSON to the caller's parameters,
     * then chooses the picker. Single PHOTO/VIDEO and multiple PHOTO/ALL/VIDEO only set mediaType
     * and fall through to the shared picker. Single VOICE/AUDIO and ALL open their own actions
     * immediately and set isGoGet to -1 to skip it.
     */
    public void wn2GetCommonMediaFiles(String path, String selectDivision, String mediaDivision, String columns, String zoom, String detail, String maxCount, String strFunc, String obj) {
        PLog.d("NAVITE_INTERFACE", "choiceDivision: " + selectDivision + ", mediaDivision: " + mediaDivision + ", maxCount : " + maxCount);
        this.callerObject.getParameters().putParam("path", path);
        this.callerObject.getParameters().putParam("detailMode", detail);
        this.callerObject.getParameters().putParam("zoomMode", zoom);
        this.callerObject.getParameters().putParam("columns", columns);
        this.callerObject.getParameters().putParam("maxCount", maxCount);
        this.callerObject.getParameters().putParam("object", obj);

        // 0 이면 미디어 Picker 창 호출
        int isGoGet = 0;
        if ("SINGLE_CHOICE".equals(selectDivision.trim()) || "SINGLE".equals(selectDivision.trim())) {
            if ("PHOTO".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("mediaType", "single_image");
                isGoGet = 0;
            } else if ("MOVIE".equals(mediaDivision.trim())
                    || "VIDEO".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("mediaType", "single_video");
                isGoGet = 0;

            } else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("GetVoice_Callback", strFunc);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61454, CommonLibUtil.getActionType(null),
                        this.callerObject, null, null);
                isGoGet = -1;
            } else if ("ALL".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("GetMedia_Callback", strFunc);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61466, CommonLibUtil.getActionType(null),
                        this.callerObject, null, null);
                isGoGet = -1;
            }

        } else if ("MULTI_CHOICE".equals(selectDivision.trim()) || "MULTI".equals(selectDivision.trim())) {
            if ("PHOTO".equals(mediaDivision.trim())
                    || "ALL".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("mediaType", "multi_image");
                isGoGet = 0;
            } else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("mediaType", "multi_video");
                isGoGet = 0;
            }
        }

        // Because isGoGet starts at 0, any combination not matched above, such as MULTI with VOICE
        // or an unknown mode, also opens picker action 61446, keeping whatever mediaType the
        // caller's parameters already held.
        if (isGoGet == 0) {
            this.callerObject.getParameters().putParam("PhotoList_Callback", strFunc);
            CommonLibHandler.getInstance().getController().actionMoveActivity(61446, CommonLibUtil.getActionType(null),
                    this.callerObject, null, null);
        }
    }

    /**
     * @param strTargetPath 조회 대상이 되는 미디어 경로
     * @param mediaDivision PHOTO: 사진, MOVIE/VIDEO: 동영상, VOICE/AUDIO: 녹음 파일
     * @param callBack      strTargetPath에 포함된 미디어 정보값이 넘겨져 올 Javascript 함수
     * @fn public void wnGetMediaFolderInfo(String strTargetPath, String mediaDivision, String callBack)
     * @brief 조회를 원하는 path에 대한 미디어(MEDIA, VIDEO, VOICE) 내 폴더 및 파일 정보의 리스트를 콜백 함수의 리턴값으로 전달
     */
    public void wnGetMediaFolderInfo(String strTargetPath, String mediaDivision, String callBack) {
        // Defaults privacy to "NO", so the external media folders are searched.
        wnGetMediaFolderInfo(strTargetPath, mediaDivision, callBack, "NO");
    }

    /**
     * The search folder is the per-kind base path plus strTargetPath without its first character:
     * "/trip" under the photo base becomes base + "trip". strTargetPath must be non-empty, and
     * mediaDivision must be one of the listed kinds, because only those branches assign
     * mediaSearchDir.
     */
    public void wnGetMediaFolderInfo(String strTargetPath, String mediaDivision, final String callBack, String privacy) {
        File mediaSearchDir = null;
        if ("PHOTO".equals(mediaDivision.trim())) {
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strPhotoForNativeInternal + strTargetPath.substring(1));
            } else {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strPhotoForNative + strTargetPath.substring(1));
            }
        } else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strVideoForNativeInternal + strTargetPath.substring(1));
            } else {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strVideoForNative + strTargetPath.substring(1));
            }
        } else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strRecForNativeInternal + strTargetPath.substring(1));
            } else {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strRecForNative + strTargetPath.substring(1));
            }
        }

        // The two filters split a listing into subfolders and plain files. Used together, they
        // count the files one level inside each subfolder.
        FileFilter dirFilter = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory())
                    return true;
                return false;
            }
        };

        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory())
                    return false;
                return true;
            }
        };

        // When the target is missing or not a directory, no callback is sent at all.
        if (mediaSearchDir.isDirectory()) {
            File[] dirFile = mediaSearchDir.listFiles(dirFilter);

            JSONObject jsonFolderFileList = new JSONObject();
            JSONArray jsonFileList = new JSONArray();
            try {
                // Output shape: {"mediaFolderInfo":[{"name":"trip","subFileCnt":3}]}. A subfolder
                // whose listing returns null reports 0, and files in deeper folders are not
                // counted.
                for (int k = 0; k < dirFile.length; k++) {
                    JSONObject data = new JSONObject();
                    File[] files = dirFile[k].listFiles(fileFilter);

                    data.put("name", dirFile[k].getName());
                    data.put("subFileCnt", files == null ? 0 : files.length);
                    jsonFileList.put(data);
                }
                jsonFolderFileList.put("mediaFolderInfo", jsonFileList);
            } catch (JSONException e) {
                PLog.printTrace(e);
            }

            // The JSON object is inserted as a JavaScript object literal, and callBack is inserted
            // unescaped, so it must be a plain function name.
            final StringBuffer script = new StringBuffer("javascript:")
                    .append(callBack).append("( ").append(jsonFolderFileList.toString()).append(")");
            // loadUrl is posted to the UI thread, so this method returns before the callback
            // script runs.
            this.callerObject.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            Log.d("NAVITE_INTERFACE", "callFunction:: " + script.toString());
                            webView.loadUrl(script.toString());
                        }
                    }
            );
        }
    }


    /**
     * All four keys are required when a string is given, so the "YES" privacy default is always
     * overwritten then. With an empty argument, the empty path makes substring(1) throw inside the
     * worker; that exception lands in this catch and no callback is sent.
     */
    public void wn2MediaGetFoldersInfo(String str) {
        try {
            String path = "";
            String media = "";
            String strFunc = "";
            String privacy = "YES";
            if (!TextUtils.isEmpty(str)) {
                JSONObject json = new JSONObject(str);
                media = json.getString("media");
                path = json.getString("path");
                strFunc = json.getString("callback");
                privacy = json.getString("privacy");
            }
            wn2GetMediaFolderInfo(path, media, strFunc, privacy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as wnGetMediaFolderInfo, except that an unrecognised mediaDivision falls back to the
     * photo folders and the callback call has no space after the opening parenthesis.
     */
    public void wn2GetMediaFolderInfo(String strTargetPath, String mediaDivision, final String callBack, String privacy) {

        File mediaSearchDir = null;
        if ("PHOTO".equals(mediaDivision.trim())) {
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strPhotoForNativeInternal + strTargetPath.substring(1));
            } else {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strPhotoForNative + strTargetPath.substring(1));
            }
        } else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strVideoForNativeInternal + strTargetPath.substring(1));
            } else {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strVideoForNative + strTargetPath.substring(1));
            }
        } else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strRecForNativeInternal + strTargetPath.substring(1));
            } else {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strRecForNative + strTargetPath.substring(1));
            }
        } else {
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strPhotoForNativeInternal + strTargetPath.substring(1));
            } else {
                mediaSearchDir = new File(CommonLibHandler.getInstance().g_strPhotoForNative + strTargetPath.substring(1));
            }
        }

        FileFilter dirFilter = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory())
                    return true;
                return false;
            }
        };

        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory())
                    return false;
                return true;
            }
        };

        if (mediaSearchDir.isDirectory()) {
            File[] dirFile = mediaSearchDir.listFiles(dirFilter);

            JSONObject jsonFolderFileList = new JSONObject();
            JSONArray jsonFileList = new JSONArray();
            try {
                for (int k = 0; k < dirFile.length; k++) {
                    JSONObject data = new JSONObject();
                    File[] files = dirFile[k].listFiles(fileFilter);

                    data.put("name", dirFile[k].getName());
                    data.put("subFileCnt", files == null ? 0 : files.length);
                    jsonFileList.put(data);
                }
                jsonFolderFileList.put("mediaFolderInfo", jsonFileList);
            } catch (JSONException e) {
                PLog.printTrace(e);
            }

            final StringBuffer script = new StringBuffer("javascript:")
                    .append(callBack).append("(").append(jsonFolderFileList.toString()).append(")");
            this.callerObject.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            Log.d("NAVITE_INTERFACE", "callFunction:: " + script.toString());
                            webView.loadUrl(script.toString());
                        }
                    }
            );
        }
    }

    /**
     * Unpacks the JSON and returns whatever wn2RemoveMediaFiles returns. With an empty argument
     * nothing is removed and PROCESSING is returned. mediaType and removeFiles are required;
     * callback and privacy are optional, and privacy defaults to "YES" (internal folders).
     */
    public String wn2MediaRemove(String str) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "PROCESSING");
            String mediaType = "";
            String strFunc = "";
            String privacy = "YES";
            if (!TextUtils.isEmpty(str)) {
                JSONObject json = new JSONObject(str);
                mediaType = json.getString("mediaType");
                // removeFiles 항목이 없으면 예외 발생
                json.getString("removeFiles");

                if (json.has("callback")) {
                    strFunc = json.getString("callback");
                }
                if (json.has("privacy")) {
                    privacy = json.getString("privacy");
                }
                return wn2RemoveMediaFiles(json, mediaType, strFunc, privacy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.put("status", "FAIL");
                result.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * @param jsonFileList  삭제 대상이 되는 미디어 파일 리스트 ({"files": [...]})
     * @param mediaDivision PHOTO: 사진, MOVIE/VIDEO: 동영상, VOICE/AUDIO: 녹음 파일
     * @param strFunc       파일 삭제 결과를 전달 받을 Javascript 함수
     * @fn public void wnRemoveMediaFilesInfo(String jsonFileList, String mediaDivision, String strFunc)
     * @brief 전달된 미디어 파일(또는 폴더)을 삭제하고 결과를 콜백 함수로 전달
     */
    public void wnRemoveMediaFilesInfo(String jsonFileList, String mediaDivision, String strFunc) {
        wnRemoveMediaFilesInfo(jsonFileList, mediaDivision, strFunc, "NO");
    }

    /**
     * Deletes each listed file or folder from disk and its MediaStore rows, then calls strFunc
     * with 'SUCCESS', or with 'FAIL' if the JSON could not be read. Entries that do not exist or
     * that resolve outside their base folder are skipped without changing the result.
     */
    public void wnRemoveMediaFilesInfo(String jsonFileList, String mediaDivision, String strFunc, String privacy) {
        String ret = "SUCCESS";
        String strMediaPath = null;
        try {
            JSONObject obj = new JSONObject(jsonFileList);
            StringBuffer strWhere = new StringBuffer();
            Uri mediaContentUri = null;
            if ("PHOTO".equals(mediaDivision.trim())) {
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    strMediaPath = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
                } else {
                    strMediaPath = CommonLibHandler.getInstance().g_strPhotoForNative;
                }
                // The MediaStore table matches the media kind, and rows are matched on the DATA
                // column, which holds each file's absolute path.
                mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                strWhere.append(MediaStore.MediaColumns.DATA);
            } else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    strMediaPath = CommonLibHandler.getInstance().g_strVideoForNativeInternal;
                } else {
                    strMediaPath = CommonLibHandler.getInstance().g_strVideoForNative;
                }
                mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                strWhere.append(MediaStore.MediaColumns.DATA);
            } else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    strMediaPath = CommonLibHandler.getInstance().g_strRecForNativeInternal;
                } else {
                    strMediaPath = CommonLibHandler.getInstance().g_strRecForNative;
                }
                mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                strWhere.append(MediaStore.MediaColumns.DATA);
            }

            // Drops the base path's last character, so a base ending in a separator joined with an
            // entry starting with one gives a single separator: base ".../photo/" plus "/a.jpg"
            // gives ".../photo/a.jpg". Only the three listed kinds assign strMediaPath.
            strMediaPath = strMediaPath.substring(0, strMediaPath.length() - 1);
            strWhere.append(" like ? ");

            JSONArray jsonArr = obj.getJSONArray("files");
            String filePath = "";
            for (int i = 0; i < jsonArr.length(); i++) {
                filePath = jsonArr.getString(i);
                File mediaFile = null;
                String baseDir = null;
                // Absolute paths already under the app's external or internal files directory are
                // used as given; any other entry is treated as relative to the media base.
                if (filePath.startsWith(CommonLibHandler.getInstance().getExternalFilesDir())) {
                    baseDir = CommonLibHandler.getInstance().getExternalFilesDir();
                } else if (filePath.startsWith(CommonLibHandler.getInstance().getInternalFilesDir())) {
                    baseDir = CommonLibHandler.getInstance().getInternalFilesDir();
                }
                if (baseDir != null) {
                    mediaFile = new File(filePath);
                } else {
                    baseDir = strMediaPath;
                    mediaFile = new File(strMediaPath + filePath);
                }
                // Skips entries that resolve outside their base. For example, "/../x.jpg"
                // canonicalises to a sibling of the media folder and is passed over silently.
                if (!isWithinDirectory(baseDir, mediaFile)) {
                    continue;
                }
                if (mediaFile.exists()) {
                    if (mediaFile.isDirectory()) {
                        // Deleting a folder removes the tree first, then every MediaStore row
                        // whose path starts with the folder path, using LIKE with a trailing %.
                        delDir(mediaFile);
                        this.callerObject.getContentResolver().delete(mediaContentUri, strWhere.toString(),
                                new String[]{mediaFile.getAbsolutePath() + "%"});
                    } else {
                        // For a single file the LIKE pattern has no added wildcard, so it matches
                        // that path, except that any '_' or '%' in the name still act as LIKE
                        // wildcards.
                        mediaFile.delete();
                        this.callerObject.getContentResolver().delete(mediaContentUri, strWhere.toString(),
                                new String[]{mediaFile.getAbsolutePath()});
                    }
                } else {
                    continue;
                }
            }
        } catch (JSONException e) {
            ret = "FAIL";
            PLog.printTrace(e);
        }

        // The callback receives a quoted string, for example strFunc('SUCCESS'), and is skipped
        // when no callback name was given.
        if (TextUtils.isEmpty(strFunc) == false) {
            final StringBuffer script = new StringBuffer("javascript:")
                    .append(strFunc).append("( '").append(ret).append("')");
            this.callerObject.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            Logger.e(script.toString());
                            webView.loadUrl(script.toString());
                        }
                    }
            );
        }
    }

    /**
     * JSON-based twin of wnRemoveMediaFilesInfo. It reads paths from "removeFiles", resolves each
     * through IOUtils.getRealPath, falls back to the photo folders and table for unknown kinds,
     * and reports to the callback with a JSON string. The returned JSON is PROCESSING, or FAIL
     * with the message if the list could not be read.
     */
    private String wn2RemoveMediaFiles(JSONObject option, String mediaDivision, String strFunc, String privacy) {
        JSONObject result = new JSONObject();
        String ret = "SUCCESS";
        String strMediaPath = null;
        try {
            result.put("status", "PROCESSING");
            StringBuffer strWhere = new StringBuffer();
            Uri mediaContentUri = null;
            if ("PHOTO".equals(mediaDivision.trim())) {
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    strMediaPath = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
                } else {
                    strMediaPath = CommonLibHandler.getInstance().g_strPhotoForNative;
                }
                mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                strWhere.append(MediaStore.MediaColumns.DATA);
            } else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    strMediaPath = CommonLibHandler.getInstance().g_strVideoForNativeInternal;
                } else {
                    strMediaPath = CommonLibHandler.getInstance().g_strVideoForNative;
                }
                mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                strWhere.append(MediaStore.MediaColumns.DATA);
            } else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    strMediaPath = CommonLibHandler.getInstance().g_strRecForNativeInternal;
                } else {
                    strMediaPath = CommonLibHandler.getInstance().g_strRecForNative;
                }
                mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                strWhere.append(MediaStore.MediaColumns.DATA);
            } else {
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    strMediaPath = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
                } else {
                    strMediaPath = CommonLibHandler.getInstance().g_strPhotoForNative;
                }
                mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                strWhere.append(MediaStore.MediaColumns.DATA);
            }

            strMediaPath = strMediaPath.substring(0, strMediaPath.length() - 1);
            strWhere.append(" like ? ");

            JSONArray jsonArr = option.getJSONArray("removeFiles");
            String filePath = "";
            for (int i = 0; i < jsonArr.length(); i++) {
                filePath = jsonArr.getString(i);
                // Aliases are resolved before the base check, so an alias that maps under the
                // app's files directory is treated as an absolute path.
                filePath = IOUtils.getRealPath(this.callerObject, filePath);
                File mediaFile = null;
                String baseDir = null;
                if (filePath.startsWith(CommonLibHandler.getInstance().getExternalFilesDir())) {
                    baseDir = CommonLibHandler.getInstance().getExternalFilesDir();
                } else if (filePath.startsWith(CommonLibHandler.getInstance().getInternalFilesDir())) {
                    baseDir = CommonLibHandler.getInstance().getInternalFilesDir();
                }
                if (baseDir != null) {
                    mediaFile = new File(filePath);
                } else {
                    baseDir = strMediaPath;
                    mediaFile = new File(strMediaPath + filePath);
                }
                if (!isWithinDirectory(baseDir, mediaFile)) {
                    continue;
                }
                if (mediaFile.exists()) {
                    if (mediaFile.isDirectory()) {
                        delDir(mediaFile);
                        this.callerObject.getContentResolver().delete(mediaContentUri, strWhere.toString(),
                                new String[]{mediaFile.getAbsolutePath() + "%"});
                    } else {
                        mediaFile.delete();
                        this.callerObject.getContentResolver().delete(mediaContentUri, strWhere.toString(),
                                new String[]{mediaFile.getAbsolutePath()});
                    }
                } else {
                    continue;
                }
            }
        } catch (JSONException e) {
            ret = "FAIL";
            PLog.printTrace(e);
            try {
                result.put("status", "FAIL");
                result.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(strFunc) == false) {
            JSONObject resultStatus = new JSONObject();
            try {
                resultStatus.put("status", ret);
                if (ret.equals("FAIL")) {
                    resultStatus.put("error", "Remove failed.");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // The status object is wrapped in single quotes, so the page receives a string such as
            // '{"status":"SUCCESS"}' and must parse it itself.
            final StringBuffer script = new StringBuffer("javascript:")
                    .append(strFunc).append("('").append(resultStatus.toString()).append("')");
            this.callerObject.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            webView.loadUrl(script.toString());
                        }
                    }
            );
        }
        // The returned value is built separately from the callback and does not report skipped
        // entries.
        return result.toString();
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the test. A
     * separator is appended to the base before the prefix check, so base "/data/photo" accepts
     * "/data/photo/a.jpg" and the base itself, but not "/data/photo2/a.jpg". Any IOException
     * counts as outside.
     */
    private static boolean isWithinDirectory(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Depth-first: each subdirectory is emptied by recursion before it is deleted, and the folder
     * itself is removed last. delete() results are ignored, so an entry that cannot be removed
     * stays in place without notice.
     */
    private void delDir(File file) {
        File[] files = file.listFiles();
        for (File file1 : files) {
            if (file1.isDirectory()) {
                delDir(file1);
            }
            file1.delete();
        }
        file.delete();
    }

    /**
     * Defaults privacy to "NO", which means the external folders.
     */
    public void wnGetMediaFilesInfo(String strTargetPath, String mediaDivision, String strFunc) {
        wnGetMediaFilesInfo(strTargetPath, mediaDivision, strFunc, "NO");
    }

    /**
     * @param strTargetPath 조회 대상이 되는 미디어 경로
     * @param mediaDivision PHOTO: 사진, MOVIE/VIDEO: 동영상, VOICE/AUDIO: 녹음 파일
     * @param strFunc       파일 정보를 전달 받을 Javascript 함수
     * @fn public void wnGetMediaFilesInfo(String strTargetPath, String mediaDivision, String strFunc)
     * @brief mediaType에 따른 미디어 파일 리스트를 콜백 함수의 리턴값으로 전달. 전달 정보는 strTargetPath에 명시된 한 단계 밑의 폴더 목록과 파일 정보이다
     * PHOTO : name, path, saveDate, size
     * MOVIE : name, path, duration, startDate, endDate, size
     * VOICE : name, path, duration, startDate, endDate, size
     */

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void wnGetMediaFilesInfo(String strTargetPath, String mediaDivision, final String strFunc, String privacy) {
        // The reply is built in two passes over one folder. The first takes MediaStore rows whose
        // file lies directly in the folder; the second lists the folder and each immediate
        // subfolder on disk. strFunc then gets a status string ('SUCCESS', 'FAIL' or 'EMPTY') and
        // an object holding the mediaFileInfo array.
        String[] columns = null;

        Uri mediaContentUri = null;
        boolean isPhoto = false;

        StringBuffer selection = new StringBuffer();
        StringBuffer path = new StringBuffer();
        if ("PHOTO".equals(mediaDivision.trim())) {
            mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            isPhoto = true;
            // Photo queries use the Video column constants. DATA, DISPLAY_NAME, DATE_MODIFIED and
            // SIZE come from the shared MediaColumns names, so they address the same columns in
            // the images table.
            selection.append(MediaStore.Video.VideoColumns.DATA);
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                path.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
            } else {
                path.append(CommonLibHandler.getInstance().g_strPhotoForNative);
            }

            // 사진 정보 folder 내에 있는 정보만 가져온다.
            columns = new String[]{
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.SIZE
            };
        } else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
            mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            selection.append(MediaStore.Video.VideoColumns.DATA);
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                path.append(CommonLibHandler.getInstance().g_strVideoForNativeInternal);
            } else {
                path.append(CommonLibHandler.getInstance().g_strVideoForNative);
            }

            // 동영상 정보 folder 내에 있는 정보만 가져온다.
            columns = new String[]{
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns.DURATION
            };
        } else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
            mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selection.append(MediaStore.Audio.AudioColumns.DATA);
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                path.append(CommonLibHandler.getInstance().g_strRecForNativeInternal);
            } else {
                path.append(CommonLibHandler.getInstance().g_strRecForNative);
            }

            // 음성 정보 folder 내에 있는 정보만 가져온다.
            columns = new String[]{
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.DATE_MODIFIED,
                    MediaStore.Audio.AudioColumns.SIZE,
                    MediaStore.Audio.AudioColumns.DURATION};
        }

        // The target's first "/" is removed and the rest appended: "/trip" adds "trip", while
        // exactly "/" adds nothing and searches the base folder itself.
        if ("/".equals(strTargetPath) == false) {
            path.append(strTargetPath.replaceFirst("/", ""));
        }

        selection.append(" like ?");

        // LIKE "path/%" matches files at any depth under the folder. Deeper matches are filtered
        // out below by comparing each file's parent with the search path.
        Cursor c = this.callerObject.getContentResolver().query(mediaContentUri, columns, selection.toString(), new String[]{path.toString() + "/%"}, null);
        c.moveToFirst();

        JSONObject jsonFolderInfo = new JSONObject();
        JSONArray jsonFileInfo = new JSONArray();
        String ret = "SUCCESS";

        try {
            if (c.getCount() > 0) {
                String media_uri;
                File target;

                SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat dtTime = new SimpleDateFormat("HHmmssSSS");

                do {
                    JSONObject data = new JSONObject();
                    media_uri = c.getString(0);
                    target = new File(media_uri);
                    // The parent check is exact string equality, so the search path must not end
                    // with a separator for rows to match. Rows whose files no longer exist on disk
                    // are dropped.
                    if (target.exists() && path.toString().equals(target.getParent())) {

                        data.put("path", c.getString(0));
                        data.put("name", c.getString(1));
                        data.put("size", c.getLong(3));

                        if (isPhoto) {
                            long saveTime = c.getLong(2);
                            // Values below 10^12 are taken as seconds and scaled to milliseconds,
                            // so 1600000000 becomes 1600000000000; values already in milliseconds
                            // stay unchanged.
                            if (saveTime < 1000000000000L) {
                                saveTime *= 1000L;
                            }

                            data.put("saveDate", dayTime.format(saveTime));

                        } else {
                            // Subtracts nine hours (32,400,000 ms) from the stored duration before
                            // formatting it as HHmmssSSS in the default time zone.
                            data.put("duration", dtTime.format(c.getLong(4) - (9 * 60 * 60 * 1000)));
                            long eTime = c.getLong(2);
                            if (eTime < 1000000000000L) {
                                eTime *= 1000L;
                            }
                            data.put("endDate", dayTime.format(eTime));
                            // The start is derived as the modification time minus the duration,
                            // taking the modification time as the end of recording.
                            data.put("startDate", dayTime.format(eTime - c.getLong(4)));
                        }
                        jsonFileInfo.put(data);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception ee) {
            PLog.printTrace(ee);
            ret = "FAIL";
        } finally {
            // Closed in finally, so an error inside the loop still releases the cursor; ret
            // becomes FAIL, but the filesystem pass still runs.
            c.close();
        }

        String strMediaPath = path.toString();
        File mediaSearchDir = new File(strMediaPath);

        FileFilter dirFilter = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                return false;
            }
        };

        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory())
                    return false;
                return true;
            }
        };
        // Skipped when the folder is missing. In that case mediaFileInfo is never added, and the
        // callback gets an empty object, with 'EMPTY' unless MediaStore rows matched.
        if (mediaSearchDir.isDirectory()) {
            // 디렉토리 만을 가져옴
            File[] dirFile = mediaSearchDir.listFiles(dirFilter);

            SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMddHHmmss");

            // Lists every entry, folders included, so each subfolder also gets a record here with
            // the folder path, its name and its length().
            File[] normalFile = mediaSearchDir.listFiles();

            try {
                for (int j = 0; j < normalFile.length; j++) {
                    JSONObject data = new JSONObject();
                    // path holds the containing folder, not the file; the full location is path
                    // joined with name.
                    data.put("path", path.toString());
                    data.put("name", normalFile[j].getName());
                    data.put("size", normalFile[j].length());
                    long saveTime = normalFile[j].lastModified();
                    if (saveTime < 1000000000000L) {
                        saveTime *= 1000L;
                    }
                    if (isPhoto) {
                        data.put("saveDate", dayTime.format(saveTime));
                    } else {
                        // For non-photo kinds the retriever reads the duration. If that fails or
                        // returns null, parseLong throws and the record falls back to a saveDate
                        // only.
                        try {
                            Log.d("NAVITE_INTERFACE", "searchPathm dirFile[j].getName():: " + path + "/" + normalFile[j].getName());
                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                            metaRetriever.setDataSource(path + "/" + normalFile[j].getName());
                            String durationMs = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                            Locale loc = Locale.getDefault();
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS", loc);
                            TimeZone tz = TimeZone.getDefault();

                            // Subtracting the default zone's raw offset cancels the formatter's
                            // standard zone shift, so 83,000 ms prints as 00:01:23.000. Durations
                            // of a day or more wrap, because only hours and smaller fields are
                            // printed.
                            String duration = formatter.format(new Date(Long.parseLong(durationMs) - tz.getRawOffset()));
                            data.put("duration", duration);
                            long rTime = saveTime - Long.parseLong(durationMs);
                            long uTime = saveTime;
                            data.put("startDate", dayTime.format(rTime));
                            data.put("endDate", dayTime.format(uTime));
                            metaRetriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                            data.put("saveDate", dayTime.format(saveTime));
                        }
                    }
                    jsonFileInfo.put(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Adds a name-only record "sub/file" for each plain file one level down; deeper
                // levels are not listed.
                for (int k = 0; k < dirFile.length; k++) {
                    File[] subFiles = dirFile[k].listFiles(fileFilter);

                    for (int i = 0; i < subFiles.length; i++) {
                        JSONObject data = new JSONObject();
                        data.put("name", dirFile[k].getName() + "/" + subFiles[i].getName());
                        jsonFileInfo.put(data);
                    }
                }

                jsonFolderInfo.put("mediaFileInfo", jsonFileInfo);
            } catch (JSONException e) {
                PLog.printTrace(e);
                ret = "FAIL";
            }
        }

        // 파일 정보가 하나도 없으면 EMPTY 로 전달
        if (jsonFileInfo.length() <= 0) {
            // EMPTY replaces SUCCESS or FAIL whenever both passes added nothing.
            ret = "EMPTY";
        }

        // The status goes as a quoted string and the info as an object literal, for example cb(
        // 'SUCCESS',{"mediaFileInfo":[...]}).
        final StringBuffer script = new StringBuffer("javascript:")
                .append(strFunc).append("( '").append(ret).append("',").append(jsonFolderInfo.toString()).append(")");
        this.callerObject.runOnUiThread(
                new Runnable() {
                    public void run() {
                        Log.d("NAVITE_INTERFACE", "callFunction:: " + script.toString());
                        webView.loadUrl(script.toString());
                    }
                }
        );
    }

    /**
     * Returns PROCESSING, and results go to the callback. path, mediaType and callback are
     * required. privacy is optional but defaults to "YES", so this entry searches internal folders
     * unless "NO" is sent, unlike the three-argument wn2GetMediaFilesInfo.
     */
    public String wn2MediaInfo(String str) {
        // NOTE: wn2GetMediaFilesInfo를 수행하는 함수
        //----- Json 파라미터 예시
        //{
        //  "path"      : "PATH",
        //  "mediaType" : "ALL||PHOTO||VIDEO",
        //  "callback"  : "FUNC"
        //}
        JSONObject result = new JSONObject();
        try {
            result.put("status", "PROCESSING");
            String path = "";
            String mediaType = "";
            String strFunc = "";
            String privacy = "YES";
            if (!TextUtils.isEmpty(str)) {
                JSONObject json = new JSONObject(str);
                path = json.getString("path");
                mediaType = json.getString("mediaType");
                strFunc = json.getString("callback");

                if (json.has("privacy")) {
                    privacy = json.getString("privacy");
                }
            }
            wn2GetMediaFilesInfo(path, mediaType, strFunc, privacy);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.put("status", "FAIL");
                result.put("error", "Error message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }

    public void wn2GetMediaFilesInfo(String strTargetPath, String mediaDivision, String strFunc) {
        Log.d("wn2GetMediaFilesInfo", "wn2GetMediaFilesInfo");
        // Defaults privacy to "NO", which means external folders.
        wn2GetMediaFilesInfo(strTargetPath, mediaDivision, strFunc, "NO");
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void wn2GetMediaFilesInfo(String strTargetPath, String mediaDivision, final String strFunc, String privacy) {
        String[] columns = null;

        Uri mediaContentUri = null;
        boolean isPhoto = false;

        StringBuffer selection = new StringBuffer();
        StringBuffer searchPath = new StringBuffer();

        if ("PHOTO".equals(mediaDivision.trim())) {
            mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            isPhoto = true;
            selection.append(MediaStore.Video.VideoColumns.DATA);
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
            } else {
                searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
            }

            // 사진 정보 folder 내에 있는 정보만 가져온다.
            columns = new String[]{
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns.ORIENTATION
            };
        } else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
            mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            selection.append(MediaStore.Video.VideoColumns.DATA);
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchPath.append(CommonLibHandler.getInstance().g_strVideoForNativeInternal);
            } else {
                searchPath.append(CommonLibHandler.getInstance().g_strVideoForNative);
            }

            // 동영상 정보 folder 내에 있는 정보만 가져온다.
            columns = new String[]{
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns.DURATION
            };
        } else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
            mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selection.append(MediaStore.Audio.AudioColumns.DATA);
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchPath.append(CommonLibHandler.getInstance().g_strRecForNativeInternal);
            } else {
                searchPath.append(CommonLibHandler.getInstance().g_strRecForNative);
            }

            // 음성 정보 folder 내에 있는 정보만 가져온다.
            columns = new String[]{
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.DATE_MODIFIED,
                    MediaStore.Audio.AudioColumns.SIZE,
                    MediaStore.Audio.AudioColumns.DURATION};
        } else {
            mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            isPhoto = true;
            selection.append(MediaStore.Video.VideoColumns.DATA);
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
            } else {
                searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
            }
            columns = new String[]{
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns.ORIENTATION // 회전방향
            };
        }

        if ("/".equals(strTargetPath) == false) {
            searchPath.append(strTargetPath.replaceFirst("/", ""));
        }
        Log.d("wn2GetMediaFilesInfo", "wn2GetMediaFilesInfo searchPath:: " + searchPath);
        selection.append(" like ?");

        Cursor c = this.callerObject.getContentResolver().query(mediaContentUri, columns, selection.toString(), new String[]{searchPath.toString() + "/%"}, null);
        c.moveToFirst();

        JSONObject jsonFolderInfo = new JSONObject();
        JSONArray jsonFileInfo = new JSONArray();
        // ret holds only the error text, while status carries SUCCESS or FAIL. An empty result
        // sets FAIL with "Empty.", unlike the 'EMPTY' status of the older method.
        String ret = "failed.";
        String status = "SUCCESS";
        try {
            if (c.getCount() > 0) {
                String mediaUri = "";
                File fileUri = null;
                String newRawUri = "";
                SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat dtTime = new SimpleDateFormat("HHmmssSSS");
                do {
                    JSONObject data = new JSONObject();
                    mediaUri = c.getString(0);
                    fileUri = new File(mediaUri);

                    if (fileUri.exists() && searchPath.toString().equals(fileUri.getParent())) {
                        newRawUri = c.getString(0);

                        // IOUtils derives the relative path and scheme alias from the absolute
                        // path, so the page can address the file by alias or by full path.
                        String strRelativePath = IOUtils.getRelativePathFromFullpath(newRawUri);
                        String strScheme = IOUtils.getSchemeFromFullpath(newRawUri);
                        data.put("source", newRawUri);
                        data.put("fullpath", newRawUri);
                        data.put("alias", strScheme);
                        data.put("path", strRelativePath);
                        data.put("name", c.getString(1));
                        data.put("size", c.getLong(3));

                        if (isPhoto) {
                            long eTime = c.getLong(2);
                            if (eTime < 1000000000000L) {
                                eTime *= 1000L;
                            }
                            // A photo row has only a modification time, so created and updated
                            // both carry it.
                            data.put("created", dayTime.format(eTime));
                            data.put("updated", dayTime.format(eTime));

                            String s = Utils.getImageExifOrientation(newRawUri)+"";
                            data.put("orientation", s);
                        } else {
                            // As in the older method, the duration has nine hours subtracted
                            // before formatting, and created is the modification time minus the
                            // duration.
                            data.put("duration", dtTime.format(c.getLong(4) - (9 * 60 * 60 * 1000)));
                            long eTime = c.getLong(2);
                            if (eTime < 1000000000000L) {
                                eTime *= 1000L;
                            }
                            data.put("updated", dayTime.format(eTime));
                            data.put("created", dayTime.format(eTime - c.getLong(4)));
                        }
                        jsonFileInfo.put(data);
                    }
                } while (c.moveToNext());
            }

        } catch (Exception ee) {
            PLog.printTrace(ee);
            ret = "failed";
            status = "FAIL";
        } finally {
            c.close();
        }

        String strMediaPath = searchPath.toString();
        Log.d("NAVITE_INTERFACE", "searchPath.toString(): " + searchPath.toString());
        File mediaSearchDir = new File(strMediaPath);

        FileFilter dirFilter = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    Log.d("NAVITE_INTERFACE", "callFunction:: dirFileter true");
                    return true;
                }
                Log.d("NAVITE_INTERFACE", "callFunction:: dirFileter false");
                return false;
            }
        };

        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    Log.d("NAVITE_INTERFACE", "callFunction:: fileFileter false");
                    return false;
                }
                Log.d("NAVITE_INTERFACE", "callFunction:: fileFileter true");
                return true;
            }
        };

        // Filesystem pass. When the folder is missing it is skipped, "files" is never put, and
        // only status and error are sent.
        if (mediaSearchDir.isDirectory()) {
            // 디렉토리 만을 가져옴
            File[] dirFile = mediaSearchDir.listFiles(dirFilter);
            Log.d("NAVITE_INTERFACE", "list.length: " + dirFile.length);
            SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMddHHmmss");
            File[] normalFile = mediaSearchDir.listFiles();
            try {
                for (int j = 0; j < normalFile.length; j++) {
                    JSONObject data = new JSONObject();
                    String newRawUri = normalFile[j].getAbsolutePath();
                    String strRelativePath = IOUtils.getRelativePathFromFullpath(newRawUri);
                    String strScheme = IOUtils.getSchemeFromFullpath(newRawUri);
                    data.put("source", newRawUri);
                    data.put("alias", strScheme);
                    data.put("path", strRelativePath);
                    data.put("fullpath", newRawUri);
                    data.put("name", normalFile[j].getName());
                    data.put("size", normalFile[j].length());

                    // 이미지의 경우 Rotatation 정보 Get
                    String s = Utils.getImageExifOrientation(newRawUri)+"";
                    // Orientation is looked up for every entry, including folders and non-image
                    // files, and stored as a string.
                    data.put("orientation", s);
                    long eTime = normalFile[j].lastModified();
                    if (eTime < 1000000000000L) {
                        eTime *= 1000L;
                    }
                    if (isPhoto) {
                        data.put("updated", dayTime.format(eTime));
                    } else {
                        try {
                            // 음성/동영상 파일에 대한 세부 Data 정보 제공 하기 위한 로직
                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                            // The file is opened by folder plus name. If opening or parsing fails,
                            // only updated is set for that record, which also happens for
                            // subfolder entries.
                            metaRetriever.setDataSource(searchPath + "/" + normalFile[j].getName());
                            // STEP 1. Duration Get
                            String durationMs = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            Locale loc = Locale.getDefault();
                            // TimeZone을 변환
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS", loc);
                            TimeZone tz = TimeZone.getDefault();
                            // Same raw-offset correction as the older method: 83,000 ms prints as
                            // 00:01:23.000.
                            String duration = formatter.format(new Date(Long.parseLong(durationMs) - tz.getRawOffset()));
                            data.put("duration", duration);

                            // STEP 2. Start Time Get
                            long rTime = eTime - Long.parseLong(durationMs);
                            data.put("created", dayTime.format(rTime));

                            // STEP 3. end Time Get
                            long uTime = eTime;
                            data.put("updated", dayTime.format(uTime));
                            metaRetriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                            data.put("updated", dayTime.format(eTime));
                        }
                    }
                    jsonFileInfo.put(data);
                }
            } catch (JSONException e) {
                Log.d("NAVITE_INTERFACE", e.getLocalizedMessage());
            }

            try {
                // Adds name-only "sub/file" records for plain files one level down.
                for (int k = 0; k < dirFile.length; k++) {
                    File[] subFiles = dirFile[k].listFiles(fileFilter);
                    for (int i = 0; i < subFiles.length; i++) {
                        JSONObject data = new JSONObject();
                        data.put("name", dirFile[k].getName() + "/" + subFiles[i].getName());
                        jsonFileInfo.put(data);
                    }
                }
                jsonFolderInfo.put("files", jsonFileInfo);
            } catch (JSONException e) {
                PLog.printTrace(e);
                ret = "failed";
                status = "FAIL";
            }
        }

        // An empty array marks the reply FAIL even when nothing failed, so the page sees status
        // "FAIL" with error "Empty.".
        if (jsonFileInfo.length() <= 0) {
            ret = "Empty.";
            status = "FAIL";
        }

        try {
            jsonFolderInfo.put("status", status);
            if (status.equals("SUCCESS") == false) {
                jsonFolderInfo.put("error", ret);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Single-argument callback carrying the whole object, for example
        // cb({"files":[...],"status":"SUCCESS"}).
        final StringBuffer script = new StringBuffer("javascript:")
                .append(strFunc).append("(").append(jsonFolderInfo.toString()).append(")");
        this.callerObject.runOnUiThread(
                new Runnable() {
                    public void run() {
                        Log.d("NAVITE_INTERFACE", "callFunction:: " + script.toString());
                        webView.loadUrl(script.toString());
                    }
                }
        );
    }

    public static boolean isUrlScheme(String path) {
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://") || path.startsWith("content://")) {
            return true;
        }
        return false;
    }

    /**
     * @param str JSON Format String (path, filename, mediaType, direction, overwrite, allowEdit, saveAlbum, callback)
     * @return JSON Format String.
     * @fn public String wn2MediaCamera(String str)
     * @brief mediaType 이 PHOTO 이면 사진 촬영, 그 외에는 동영상 촬영 화면 호출
     */
    public String wn2MediaCamera(String str) {
        // Returns PROCESSING when a capture screen is requested. It returns FAIL if parsing
        // throws, or if the target is an asset resource or contains "/res". Every listed key is
        // required when a string is given; an empty argument keeps the defaults and an empty path.
        JSONObject result = new JSONObject();
        try {
            result.put("status", "PROCESSING");
            String path = "";
            String mediaType = "PHOTO";
            String filename = "";
            String direction = "BACK";
            String overwrite = "Y";
            String allowEdit = "Y";
            String saveAlbum = "Y";
            String strFunc = "";
            if (!TextUtils.isEmpty(str)) {
                JSONObject json = new JSONObject(str);
                path = json.getString("path");
                filename = json.getString("filename");
                mediaType = json.getString("mediaType");
                direction = json.getString("direction");
                overwrite = json.getString("overwrite");
                allowEdit = json.getString("allowEdit");
                saveAlbum = json.getString("saveAlbum");
                strFunc = json.getString("callback");
            }

            if (IOUtils.isAssetResource(IOUtils.getRealPath(callerObject, path)) || path.contains("/res")) {
                result.put("status", "FAIL");
                result.put("error", "Can't create file or directory in the area!!");
            } else {
                // Only the exact, case-sensitive "PHOTO" selects photo capture; any other
                // mediaType records video.
                if (mediaType.equals("PHOTO")) {
                    wn2MediaPhoto(path, strFunc, filename, direction, overwrite, allowEdit, saveAlbum);
                } else {
                    wn2MediaMovie(path, strFunc, filename, direction, overwrite, allowEdit, saveAlbum);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.put("status", "FAIL");
                result.put("error", "failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Decides where the photo goes, then stores the capture options on the caller's parameters
     * before requesting action 61448. With saveAlbum "Y", the file is named in the shared media
     * path and external storage is targeted. Otherwise the name is built under path and internal
     * storage is chosen.
     */
    public void wn2MediaPhoto(String path, String strFunc, String filename, String direction, String overwrite, String allowEdit, String saveAlbum) {
        if (CommonLibHandler.camera != null) {
            CommonLibHandler.camera.release();
            CommonLibHandler.camera = null;
        }

        // Empty paths and paths under "/media/photo" reset path to "/" and leave saveAlbum as
        // given. Other media or ext locations force saving to the album.
        if (!TextUtils.isEmpty(path) && path.startsWith("/media/photo") == false) {
            if (IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path) || IOUtils.isExtLink(path) || path.contains("ext://")) {
                saveAlbum = "Y";
            }
        } else {
            path = "/";
        }

        String strURI = "";
        //디바이스에 저장할 이미지의 이름 설정---> saveAlbum 이 Y 인 경우엔 미디어 경로 사용
        if (saveAlbum.equals("Y") == false) {
            strURI = CommonLibUtil.getNameWithNumber(path, "PHOTO",
                    filename, overwrite);
            strURI = strURI.replaceAll("//", "/");
            PLog.d("NAVITE_INTERFACE", "image file name:: " + strURI);
        } else {
            strURI = CommonLibUtil.getMeidaPath(filename, ".jpg", overwrite);
            PLog.d("NAVITE_INTERFACE", "getMeidaPath name:: " + strURI);
        }

        //Parameter 설정
        this.callerObject.getParameters().putParam("path", path);
        this.callerObject.getParameters().putParam("TakePhoto_Callback", strFunc);
        this.callerObject.getParameters().putParam("TakePhoto_URI", strURI);
        this.callerObject.getParameters().putParam("TakePhoto_Direction", direction);
        this.callerObject.getParameters().putParam("TakePhoto_EDIT", allowEdit);
        // Storage follows saveAlbum here, not the privacy rule used by wn2TakePhoto: "Y" means
        // EXTERNAL, anything else INTERNAL.
        this.callerObject.getParameters().putParam("TARGET_STORAGE", saveAlbum.equals("Y") ? "EXTERNAL" : "INTERNAL");
        CommonLibHandler.getInstance().getController().actionMoveActivity(61448, CommonLibUtil.getActionType(null), this.callerObject, null, null);
    }

    public void wn2MediaMovie(String path, String strFunc, String filename, String direction, String overwrite, String allowEdit, String saveAlbum) {
        wn2MediaMovie(path, strFunc, filename, direction, overwrite, allowEdit, saveAlbum, "N");
    }

    /**
     * Video variant. Only media links or media paths outside /media/video force the album; there
     * is no ext check. With saveAlbum "Y", the file name is stored unchanged as the URI.
     */
    public void wn2MediaMovie(String path, String strFunc, String filename, String direction, String overwrite, String allowEdit, String saveAlbum, String isMAM) {
        if (CommonLibHandler.camera != null) {
            CommonLibHandler.camera.release();
            CommonLibHandler.camera = null;
        }

        if (!TextUtils.isEmpty(path) && path.startsWith("/media/video") == false) {
            if (IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path)) {
                saveAlbum = "Y";
            }
        } else {
            path = "/";
        }

        String strURI = "";
        //디바이스에 저장할 Video의 이름 설정---> saveAlbum 이 Y 인 경우엔 전달된 이름 그대로 사용

        if (saveAlbum.equals("Y") == false) {
            strURI = CommonLibUtil.getNameWithNumber(path, "MOVIE", filename, overwrite);
            strURI = strURI.replaceAll("//", "/");
        } else {
            strURI = filename;
        }

        this.callerObject.getParameters().putParam("TakeMovie_Callback", strFunc);
        this.callerObject.getParameters().putParam("TakeMovie_URI", strURI);
        this.callerObject.getParameters().putParam("TakeMovie_Direction", direction);
        this.callerObject.getParameters().putParam("IS_MAM", isMAM);
        this.callerObject.getParameters().putParam("TARGET_STORAGE", saveAlbum.equals("Y") ? "EXTERNAL" : "INTERNAL");
        CommonLibHandler.getInstance().getController().actionMoveActivity(61449, CommonLibUtil.getActionType(null), this.callerObject, null, null);
    }

    /**
     * Returns PROCESSING when recording is requested. Assets, ext links, media links and "/res"
     * paths are rejected with FAIL. All four keys are required, and the catch reports FAIL without
     * printing the exception.
     */
    public String wn2MediaRecord(String str) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "PROCESSING");
            String path = "";
            String filename = "";
            String overwrite = "Y";
            String strFunc = "";
            if (!TextUtils.isEmpty(str)) {
                JSONObject json = new JSONObject(str);
                path = json.getString("path");
                filename = json.getString("filename");
                overwrite = json.getString("overwrite");
                strFunc = json.getString("callback");
            }
            if (IOUtils.isAssetResource(IOUtils.getRealPath(callerObject, path)) || IOUtils.isExtLink(path) || IOUtils.isMediaLink(path) || path.contains("/res")) {
                result.put("status", "FAIL");
                result.put("error", "Can't create file or directory in the area!!");
            } else {
                wn2MediaVoice(path, filename, strFunc, overwrite);
            }
        } catch (Exception e) {
            try {
                result.put("status", "FAIL");
                result.put("error", "Recoding is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result.toString();
    }

    /**
     * Strips the scheme from path before passing it on, defaults the name to "sample_1" and
     * forwards overwrite. Storage is EXTERNAL only for a non-empty path outside /media/voice that
     * looks like a media or ext location; everything else records to internal storage.
     */
    public void wn2MediaVoice(String path, String filename, String strFunc, String overwrite) {
        if (TextUtils.isEmpty(filename)) {
            filename = "sample_1";
        }
        Parameters param = new Parameters();
        param.putParam("path", IOUtils.removeSCHEME(path));
        param.putParam("FileName", filename);
        param.putParam("overwrite", overwrite);

        PLog.d("NAVITE_INTERFACE", "TakeVoice_Callback:: " + strFunc);
        this.callerObject.getParameters().putParam("TakeVoice_Callback", strFunc);
        boolean isSDCARDPath = !TextUtils.isEmpty(path) && !path.startsWith("/media/voice") &&
                (IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path) || IOUtils.isExtLink(path) || path.contains("ext://"));
        this.callerObject.getParameters().putParam("TARGET_STORAGE", isSDCARDPath ? "EXTERNAL" : "INTERNAL");

        CommonLibHandler.getInstance().getController().actionMoveActivity(61450, CommonLibUtil.getActionType(null),
                this.callerObject, null, param);
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none: "a/b/c.mp4"
     * gives "c.mp4", and a trailing slash gives an empty name.
     */
    public String getFileNameFromPath(String path) {
        if (path.contains("/")) {
            return path.substring(path.lastIndexOf("/") + 1);
        } else {
            return path;
        }
    }

    /**
     * Copies a file into the shared media folder, has it indexed and reports the new location to
     * the callback, while returning PROCESSING immediately. path and callback are required; isMAM
     * is optional with a default of "N".
     */
    public String wn2MediaAlbum(String str) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "PROCESSING");
            String path = "";
            String destPath = "";
            String isMAM = "N";
            String strFunc = "";
            if (!TextUtils.isEmpty(str)) {
                JSONObject json = new JSONObject(str);
                path = json.getString("path");
                strFunc = json.getString("callback");
                if (json.has("isMAM")) {
                    isMAM = json.getString("isMAM");
                }
            }
            String strMediaPath = IOUtils.getRealPath(callerObject, path);
            String fileNameWithExtension = getFileNameFromPath(strMediaPath);

            PLog.d("fileNameWithExtension", "fileNameWithExtension: " + fileNameWithExtension);

            // The name is split at the first dot, so "clip.final.mp4" gives name "clip" and
            // extension ".final.mp4". A name with no dot makes substring throw, which the outer
            // catch reports as FAIL without calling the callback.
            int endIndex = fileNameWithExtension.indexOf(".");
            String fileName = fileNameWithExtension.substring(0, endIndex);
            String extension = fileNameWithExtension.substring(endIndex, fileNameWithExtension.length());

            destPath = CommonLibUtil.getMeidaPath(fileName, extension, "Y");

            File r = null;
            try {
                // If the copy throws IOException, it is only printed and r stays null, so the
                // following r.getPath() throws and the outer catch returns FAIL without calling
                // the callback.
                FileIoUtil.copyFile(strMediaPath, destPath, "YES");
                r = new File(destPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any isMAM value other than empty or "N" switches from MediaScanner to a broadcast.
            // On API 19 and later that is ACTION_MEDIA_SCANNER_SCAN_FILE with the file URI; on
            // older systems it is ACTION_MEDIA_MOUNTED for the whole external storage.
            if (TextUtils.isEmpty(isMAM) == false && isMAM.equals("N") == false) {
                File file = new File(r.getPath());
                Uri fileUri = FileUtil.getUri(callerObject.getApplicationContext(), file.getAbsolutePath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent ScanningIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    ScanningIntent.setData(fileUri);
                    this.callerObject.sendBroadcast(ScanningIntent);
                } else {
                    this.callerObject.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            } else {
                MediaScanner.newInstance(this.callerObject).mediaScanning(r.getPath());
            }


            // Callback payload: status SUCCESS plus the copy's relative path, alias and absolute
            // source path.
            JSONObject strJson = new JSONObject();
            strJson.put("status", "SUCCESS");
            strJson.put("path", IOUtils.getRelativePathFromFullpath(destPath));
            strJson.put("alias", IOUtils.getSchemeFromFullpath(destPath));
            strJson.put("source", destPath);

            final StringBuffer script = new StringBuffer().append("javascript:").append(strFunc).append("(").append(strJson.toString()).append(")");
            this.callerObject.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            Log.d("NAVITE_INTERFACE", "wn2MediaAlbum callback:: " + script.toString());
                            webView.loadUrl(script.toString());
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.put("status", "FAIL");
                result.put("error", "Error message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Builds a JSON string with resultCode, resultMsg and path. A JSON error is logged and yields
     * whatever fields were put before it.
     */
    private String getJSONResult(String resultCode, String resultMsg, String path) {
        JSONObject resultJSon = new JSONObject();
        try {
            resultJSon.put("resultCode", resultCode);
            resultJSon.put("resultMsg", resultMsg);
            resultJSon.put("path", path);
        } catch (JSONException e) {
            PLog.d("exWNResizeImage", e.getMessage());
        }
        return resultJSon.toString();
    }

    /**
     * Rotates around the bitmap centre with filtering. When a new bitmap is produced the input is
     * recycled, so callers must keep only the returned one. For zero degrees, a null bitmap or an
     * OutOfMemoryError, the input comes back unrotated.
     */
    private synchronized Bitmap exWNResizeImageUtilGetRotatedBitmap(Bitmap bitmap, int degrees) {
        if (degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (bitmap != b2) {
                    bitmap.recycle();
                    bitmap = b2;
                }
            } catch (OutOfMemoryError ex) {
                PLog.e("exWNResizeImage", "OutOfMemoryError");
            }
        }

        return bitmap;
    }

    /**
     * Returns 90, 180 or 270 for the matching EXIF values and 0 for everything else. That includes
     * flipped orientations, missing tags, unreadable files, and names not ending in "jpg" or
     * "jpeg" (case-sensitive) or "raw" (any case).
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private synchronized int exWNResizeImageUtilGetExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;
        if (filepath.endsWith("jpg") || filepath.endsWith("jpeg") || filepath.toLowerCase().endsWith("raw")) {
            try {
                exif = new ExifInterface(filepath);
            } catch (IOException e) {
                PLog.e("exWNResizeImage", "cannot read exif");
            }
            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                if (orientation != -1) {
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            degree = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            degree = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            degree = 270;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return degree;
    }

    /**
     * Resizes an image to the requested dimensions, applies its EXIF rotation and writes PNG or
     * JPEG to the destination. The saved path is reported both in the return value and to the
     * callback; failures are only returned, never sent to the callback.
     */
    public String wn2MediaOptimize(String str) {
        String strSrcPath = "";
        String strDestPath = "";
        String strFunc = "";
        String strWidth = "0";
        String strHeight = "0";
        String strQuality = "1.0";
        String strIsOverWrite = "false";
        String strFormat = "png";

        JSONObject result = new JSONObject();
        JSONObject jsonObjectDimension = null;
        try {
            result.put("status", "PROCESSING");
            if (TextUtils.isEmpty(str) == false) {
                JSONObject jsonObject = new JSONObject(str);
                String source = getJsonString(jsonObject, "source", "");
                strFunc = getJsonString(jsonObject, "callback", "");
                strDestPath = getJsonString(jsonObject, "destination", "");
                // Lowercased here and later read with Boolean.parseBoolean, so only "true", in any
                // case, enables overwriting.
                strIsOverWrite = getJsonString(jsonObject, "overwrite", "false").toLowerCase();

                String jsonDimension = getJsonString(jsonObject, "dimension", "");
                // dimension must be a nested JSON string. If it is absent, new JSONObject("")
                // throws, the outer catch clears the source path, and the request later fails when
                // the source file is opened.
                jsonObjectDimension = new JSONObject(jsonDimension);
                // A missing width or height defaults to "auto", which keeps the aspect ratio
                // below.
                strWidth = getJsonString(jsonObjectDimension, "width", "auto").toLowerCase();
                strHeight = getJsonString(jsonObjectDimension, "height", "auto").toLowerCase();
                strQuality = getJsonString(jsonObject, "quality", "1.0");
                strFormat = getJsonString(jsonObject, "format", "png").toLowerCase();

                Logger.d(jsonObject.toString(2));
                // 파라미터를 모두 읽은 경우에만 원본 경로 사용
                strSrcPath = source;
            }

            Logger.e("quality : " + strQuality);

            try {
                // Fractional sizes are truncated at the dot: "120.7" becomes "120".
                if (TextUtils.isEmpty(strWidth) == false && strWidth.contains(".")) {
                    Logger.e(strWidth);
                    strWidth = strWidth.substring(0, strWidth.indexOf("."));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (TextUtils.isEmpty(strHeight) == false && strHeight.contains(".")) {
                    Logger.e(strHeight);
                    strHeight = strHeight.substring(0, strHeight.indexOf("."));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Source aliases are resolved to a real path only after every parameter has been read.
            strSrcPath = IOUtils.getRealPath(this.callerObject, strSrcPath);
            Logger.d(strSrcPath);
        } catch (Exception e) {
            e.printStackTrace();
            strSrcPath = "";
        }

        // The destination alias is resolved with the application context, even when parsing failed
        // above.
        strDestPath = IOUtils.getRealPath(this.callerObject.getApplicationContext(), strDestPath);

        File fDestCheck = new File(strDestPath);
        // An existing destination is deleted first when overwrite is true. Otherwise it is
        // replaced by a new temp file name with the same extension, created in the temp directory
        // and then rewritten from "/cache" to "/files". The destination must contain a '.' for the
        // extension cut.
        if (fDestCheck.exists()) {
            if (!Boolean.parseBoolean(strIsOverWrite)) {
                String extension = strDestPath.substring(strDestPath.lastIndexOf("."));
                File temp = null;
                try {
                    temp = File.createTempFile("TEMP", extension);
                    strDestPath = temp.getCanonicalPath().replace("/cache", "/files");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                FileIoUtil.removeFile(strDestPath);
            }
        }

        // Creates the destination's parent folder when missing; the path must contain '/'.
        String strFolder = strDestPath.substring(0, strDestPath.lastIndexOf("/"));
        File fPath = new File(strFolder);
        if (!fPath.exists()) {
            fPath.mkdirs();
        }

        try {
            JSONObject jsonBitmapSize = new JSONObject(getBitmapOfWidthHeight(strSrcPath));
            String strSrcWidth = getJsonString(jsonBitmapSize, "width", "0");
            String strSrcHeight = getJsonString(jsonBitmapSize, "height", "0");

            int nSrcWidth = Integer.valueOf(strSrcWidth);
            int nSrcHeight = Integer.valueOf(strSrcHeight);

            // auto, auto 처리
            if (strWidth.equals("auto") && strHeight.equals("auto")) {
                strWidth = strSrcWidth;
                strHeight = strSrcHeight;
            } else if (strWidth.equals("auto")) {
                strWidth = String.valueOf((Integer.valueOf(strHeight) * nSrcWidth) / nSrcHeight);
            } else if (strHeight.equals("auto")) {
                strHeight = String.valueOf((Integer.valueOf(strWidth) * nSrcHeight) / nSrcWidth);
            }

            int nWidth = Integer.valueOf(strWidth);
            int nHeight = Integer.valueOf(strHeight);

            Double dQuality = Double.valueOf(strQuality);
            // quality is a fraction, so "0.8" becomes 80; it only affects JPEG output.
            int nQuality = (int) (dQuality * 100.0);
            Logger.e("dQuality" + dQuality);
            Logger.e("nQuality" + dQuality);

            double sampleSize = 0.0;
            // The larger of the two scale ratios is truncated to an int for inSampleSize. A
            // downscale such as 450/1200 = 0.375 gives 0, which the decoder treats as 1 (full
            // resolution), while a ratio of 2.5 gives 2.
            sampleSize = nWidth / (double) nSrcWidth;
            double sampleSizeHeight = nHeight / (double) nSrcHeight;
            double sampleSizeWidth = sampleSize;
            if (sampleSize < sampleSizeHeight) {
                sampleSizeWidth = sampleSizeHeight;
            }

            InputStream inputStream = new FileInputStream(strSrcPath);
            Bitmap resizedBitmap = null;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = (int) sampleSizeWidth;
            // Decodes with that subsampling; the final pixel size is set later by
            // createScaledBitmap.
            resizedBitmap = BitmapFactory.decodeStream(inputStream, null, opt);
            int nRotateDegree = 0;

            try {
                OutputStream os = new FileOutputStream(strDestPath);
                // The rotation comes from the source file's EXIF tag, not from the decoded bitmap.
                nRotateDegree = exWNResizeImageUtilGetExifOrientation(strSrcPath);
                PLog.d("exWNResizeImage", "GetExifOrientation:" + nRotateDegree);
                if (nRotateDegree != 0) {
                    // 회전된 이미지 생성
                    resizedBitmap = exWNResizeImageUtilGetRotatedBitmap(resizedBitmap, nRotateDegree);
                }
                Bitmap exifResizedBitmap = null;
                // A 90 or 270 degree turn swaps the target size, so a requested 450x300 becomes a
                // bitmap 300 wide and 450 high.
                if (nRotateDegree == 90 || nRotateDegree == 270) {
                    // 회전되었을 경우 가로, 세로를 바꿔서 크기를 맞춘다.
                    exifResizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, nHeight, nWidth, true);
                } else {
                    exifResizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, nWidth, nHeight, true);
                }

                // createScaledBitmap can return the same bitmap when the size already matches, so
                // the old one is recycled only when a new one was made.
                if (resizedBitmap != exifResizedBitmap) {
                    resizedBitmap.recycle();
                }
                resizedBitmap = exifResizedBitmap;
                // Only "png" and "jpg" produce output; for any other format nothing is written to
                // the stream.
                if (strFormat.toLowerCase().equals("png") || strFormat.toLowerCase().equals("jpg")) {
                    if (strFormat.toLowerCase().equals("png")) {
                        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    } else if (strFormat.toLowerCase().equals("jpg")) {
                        // A quality outside 0..100, such as "1.5" giving 150, is replaced by 50.
                        if (nQuality < 0 || nQuality > 100) {
                            Logger.e("quality must be 0..100, but this quality is : " + nQuality);
                            nQuality = 50;
                        }
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, os);
                    }
                }

                os.flush();
                os.close();

                PLog.d("exWNResizeImage", " save image: " + strDestPath);
                resizedBitmap.recycle();
                resizedBitmap = null;
                System.gc();
                inputStream.close();

                // For non-PNG output the orientation tag is written with the rotation in degrees
                // as text, such as "90", or "0" when no rotation was applied.
                if (strFormat.equalsIgnoreCase("png") == false) {
                    ExifInterface exif = new ExifInterface(strDestPath);
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(nRotateDegree));
                    exif.saveAttributes();
                }

                result.put("status", "SUCCESS");
                result.put("path", IOUtils.getRelativePathFromFullpath(strDestPath));
                result.put("alias", IOUtils.getSchemeFromFullpath(strDestPath));
                result.put("source", strDestPath);
                result.put("fullpath", strDestPath);

                // The callback gets the same result object the method returns, passed as a literal
                // argument.
                final StringBuffer script = new StringBuffer("javascript:")
                        .append(strFunc).append("( ").append(result.toString()).append(")");
                this.callerObject.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                webView.loadUrl(script.toString());
                            }
                        }
                );

            } catch (Exception e) {
                // Errors after the output stream was opened are reported with a save-error message
                // in the return value only.
                e.printStackTrace();
                result.put("status", "FAIL");
                result.put("error", "이미지를 저장중 오류가 발생하였습니다.");
            }
        } catch (IOException e) {
            // Reached when the source cannot be opened for reading; the message says the file
            // could not be found.
            try {
                result.put("status", "FAIL");
                result.put("error", "파일을 찾을 수 없습니다.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            try {
                result.put("status", "FAIL");
                result.put("error", "이미지를 저장중 오류가 발생하였습니다.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Reads only the image header (inJustDecodeBounds), so no pixels are allocated, and returns
     * width and height as strings. For a file the decoder cannot read, BitmapFactory leaves both
     * at -1 without throwing.
     */
    private String getBitmapOfWidthHeight(String filePath) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            json.put("width", String.valueOf(options.outWidth));
            json.put("height", String.valueOf(options.outHeight));
        } catch (Exception ex) {
            json.put("width", "0");
            json.put("height", "0");
        }
        return json.toString();
    }

    /**
     * Synchronous: returns file details directly, with no callback. Basic fields come from IOUtils
     * file info for an asset or a regular file, and pixel size comes from the image header. For
     * video MIME types, duration, size and rotation are replaced with MediaMetadataRetriever
     * values.
     */
    public String wn2MediaGet(String str) {
        JSONObject result = new JSONObject();

        try {
            String path = "";
            String type = "";
            if (!TextUtils.isEmpty(str)) {
                JSONObject json = new JSONObject(str);
                path = json.getString("path");
            }
            String filepath = IOUtils.getRealPath(this.callerObject, path);
            result.put("error", "");
            result.put("status", "SUCCESS");

            JSONObject fileInfo = null;
            if (IOUtils.isAssetResource(filepath) == false) {
                fileInfo = new JSONObject(IOUtils.getFileInfo(filepath));
            } else {
                fileInfo = new JSONObject(IOUtils.getAssetFileInfo(callerObject.getApplicationContext(), filepath));
            }
            result.put("created", getJsonString(fileInfo, "created", ""));
            result.put("updated", getJsonString(fileInfo, "updated", ""));
            result.put("path", getJsonString(fileInfo, "path", ""));
            result.put("alias", getJsonString(fileInfo, "alias", ""));
            result.put("source", getJsonString(fileInfo, "source", ""));
            result.put("name", getJsonString(fileInfo, "name", ""));
            result.put("size", getJsonString(fileInfo, "size", ""));
            // fullpath repeats the source value.
            result.put("fullpath", getJsonString(fileInfo, "source", ""));
            // Image orientation is stored as an integer, while the video branch overwrites it with
            // a string.
            result.put("orientation", exWNResizeImageUtilGetExifOrientation(filepath));
            result.put("duration", "0"); //default 값으로 0 지정

            String bitmapSize = getBitmapOfWidthHeight(filepath);

            JSONObject fileInfo2 = new JSONObject(bitmapSize);
            result.put("pixelWidth", getJsonString(fileInfo2, "width", "0"));
            result.put("pixelHeight", getJsonString(fileInfo2, "height", "0"));
            // The MIME type is guessed from the file extension, and format is its subtype, so
            // "image/jpeg" gives "jpeg". An unknown extension leaves type and format empty.
            String mimeType = getMimeType(Uri.fromFile(new File(filepath)));
            String ext = "";
            if (mimeType != null) {
                try {
                    String[] mti = mimeType.split("/");
                    ext = mti[mti.length - 1];
                } catch (Exception e) {
                    Logger.e("unknown mimetype");
                }
                if (mimeType.contains("image/")) {
                    type = "PHOTO";
                } else if (mimeType.contains("video/")) {
                    type = "VIDEO";
                    // Any failure reading video metadata keeps the image-based values: duration
                    // "0", the header size and the EXIF orientation.
                    try {
                        JSONObject json = new JSONObject(getVideoInfo(filepath));
                        result.put("duration", getJsonString(json, "duration", "0"));
                        result.put("pixelHeight", getJsonString(json, "height", "0"));
                        result.put("pixelWidth", getJsonString(json, "width", "0"));
                        result.put("orientation", getJsonString(json, "rotation", "0"));

                    } catch (Exception e) {

                    }
                }
            }
            result.put("type", type);
            result.put("format", ext);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.put("status", "FAIL");
                result.put("error", e.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }

    private String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = callerObject.getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Reads the duration in milliseconds and the video height, width and rotation as strings,
     * possibly null; release() in finally frees the retriever after the reads.
     */
    private String getVideoInfo(String filepath) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(filepath);
        String height = "";
        String width = "";
        String duration = "";
        String rotation = "";

        JSONObject json = new JSONObject();
        try {
            duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            json.put("duration", duration);
            json.put("height", height);
            json.put("width", width);
            json.put("rotation", rotation);

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            mmr.release();
        }
        return json.toString();
    }

    /**
     * Starts the crop screen with the raw request JSON under "req-json-object" and request code
     * 61468. The cropped result is not part of this return, which is PROCESSING unless starting
     * the activity throws.
     */
    public String wn2MediaCrop(String str) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "PROCESSING");
            final Intent intent = new Intent(callerObject, CropImageActivity.class);
            intent.putExtra("req-json-object", str);
            callerObject.startActivityForResult(intent, 61468);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.put("status", "FAIL");
                result.put("error", "포멧 오류");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }
}
