/*
 * Bridges a hybrid web page to native networking: it clears WebView cookies and caches, turns JSON
 * request strings from the page into NetReqOptions passed to callerObject.requestData, and sends
 * server replies back into the page as calls to its JavaScript functions. It also runs a
 * resource-update handshake. wnRequestAppUpdating checks the license file's MD5, builds a body
 * with version, deploy and rsp fields, and posts it to the resource-update URI. When
 * wnResponseDataToWeb later gets a trCode equal to that URI, it first checks for a forced app
 * update and then either reports the pending files, starts HttpAppUpdatingManager, or reports
 * success. These steps share state across calls: returnAppInfo, returnLoginInfo, ucallBack,
 * extNativeCallBack and flags on commHandle.
 */
package m.client.library.addon.net;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.managers.HttpAppUpdatingManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.AESUtil;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.MD5Util;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one activity and its WebView. wn2NetCookieClear and wn2NetHttpSend return a
 * JSON status string; the other page entry points return nothing or a plain string.
 */
public class WNInterfaceNet extends AbstractInterface {
    
    /**
     * These three banner strings are only written to the log by the constructor and affect no
     * behavior.
     */
    String version = "version  \t\t[ 2.1.4.20 ]";
    String date	  = "release_date \t[ 2021.01.25 ]";
    String name	  = "name\t\t\t[ addon Net ]";
        
    /**
     * The flag is static, so the banner is logged for the first instance only, not once per
     * WebView.
     */
    private static boolean isPrintLog = false; 
    
    public WNInterfaceNet(AbstractActivity caller, WebView wv) {
        super(caller, wv);
        
        if (isPrintLog == false) {
        	Logger.w(version);
        	Logger.w(date);
        	Logger.w(name);
        	isPrintLog = true;
        }
    }
    
    //웹쿠키,웹캐쉬,웹 히스토리,웹저장폼 삭제
    public synchronized String wn2NetCookieClear() {
        
    	// Returns {"status":"SUCCESS"} once cookie removal has been requested and the session
    	// variable blanked; any exception on this thread yields FAIL with a fixed message and no
    	// cause.
    	JSONObject jResult	= new JSONObject();
    	
        try {
        	// 내부에서 웹 캐시 삭제.
        	callerObject .runOnUiThread(new Runnable() {
                public void run() {
                    try {
                    	// WebView methods must be called on the UI thread. This block runs after
                    	// the method has returned, and its exceptions are swallowed, so it never
                    	// affects the returned status.
                    	webView.clearCache(true);
                    	webView.clearHistory();
                    	webView.clearFormData();
                    } catch (Exception e) { }
                };
            });
            
            // 웹쿠키 삭제
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //Android 5.0 미만
                // Before API 21, CookieSyncManager has to be started and synced so the removal
                // reaches persistent storage.
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(callerObject);
                cookieSyncManager.startSync();
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncManager.stopSync();
                cookieSyncManager.sync();
            } else { //Android 5.0 이상
                // On API 21 and later, removal is asynchronous. The result passed back through the
                // callback is not used, and flush then persists the cookie store.
                android.webkit.CookieManager.getInstance().removeAllCookies(new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                    }

                    public void onReceiveValue(Boolean value) {
                        Log.d("onReceiveValue", value.toString());
                    }
                });
                android.webkit.CookieManager.getInstance().flush();
            }
            // Blanks the stored value under the session key, so the native session is dropped
            // along with the web cookies.
            CommonLibUtil.setVariable(CommonLibUtil.getSessionKey(callerObject), "", true);
            
            jResult.put("status", "SUCCESS");            
        } catch (Exception e) {
        	try {
        		jResult.put("status", "FAIL");
				jResult.put("error", "wn2NetCookieClear failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        }
        return jResult.toString();
    }


	/**
	 * Parses the page's JSON request and hands it on. getString throws when a key is absent, so
	 * every key read this way is required; a request without "href", for example, returns FAIL.
	 * PROCESSING only means the request was handed to requestData; the server's answer is not part
	 * of this return value.
	 */
	public synchronized String wn2NetHttpSend(String result) {
        
    	String	retargetURL		= "";
    	    	
    	String	targetServerName	= "";
    	String	trCode				= "";
    	String	method				= "";
    	String	success				= "";
    	String	error				= "";
    	String	data				= "";
    	String	isEncrypt			= "";
    	String	isIndicator			= "";
    	String	indicatorMessage	= "";
    	String	isDummy				= "";
    	String	isCancelable		= "";
    	String	tagId				= "";
    	// The -1 default is only a placeholder, because timeout is read from the required
    	// "timeout" key below.
    	int		timeout				= -1;
    	String	userData			= "{}";
    	String  href				= "";
    	
    	JSONObject	jResult			= new JSONObject();
    	JSONObject	jReqParse		= null;
    	
    	try {
    		// 요청 파라미터     		
    		jReqParse			= new JSONObject(result);

			targetServerName	= jReqParse.getString("server");
			trCode				= jReqParse.getString("path");
			method				= jReqParse.getString("method");
			success				= jReqParse.getString("success");
			error				= jReqParse.getString("error");
			data				= jReqParse.getString("data");

			isEncrypt			= jReqParse.getString("isEncrypt");

			isIndicator			= jReqParse.getString("isIndicator");
			indicatorMessage	= jReqParse.getString("indicatorMessage");

			isDummy				= jReqParse.getString("isDummy");

			// The lower-case "retargetUrl" spelling wins if both are present; with neither, the
			// value stays "".
			if		(jReqParse.has("retargetUrl")) {
				retargetURL	= jReqParse.getString("retargetUrl");
			} else if	(jReqParse.has("retargetURL")) {
				retargetURL	= jReqParse.getString("retargetURL");
			}
			
			isCancelable		= jReqParse.getString("isCancelable");
			tagId				= jReqParse.getString("tagId");

			// "30000" becomes 30000, while "" or "abc" throws NumberFormatException and turns the
			// result into FAIL.
			timeout				= Integer.parseInt(jReqParse.getString("timeout"));
			
			userData			= jReqParse.getString("userData");			

			href				= jReqParse.getString("href");
			
			// PROCESSING is set before sending. wnRequestJsonDataToServer catches its own
			// exceptions, so a failure inside it does not change this status.
			jResult.put("status", "PROCESSING");
			
			// The page's "data" value becomes the msg argument, and the success value is passed as
			// the callback name.
			wnRequestJsonDataToServer(targetServerName, trCode, success, data, isEncrypt, isIndicator, indicatorMessage, 
					   isDummy, retargetURL, isCancelable, tagId, timeout, userData, method, href);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jResult.put("status", "FAIL");
				jResult.put("error",  "wn2NetHttpSend failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
    	
    	return jResult.toString();
    }
    
    
    /**
     * Builds the HTTP request. An empty msg sends a null DataHandler instead of an empty body; a
     * null msg throws and is only logged.
     */
    public synchronized void wnRequestJsonDataToServer(String targetServerName, String trCode, String success, String msg, String isEncrypt, String isIndicator, String indicatorMessage, 
    													String isDummy, String retargetURL, String isCancelable, String tagId, 
    													int timeout, String userData, String method, String href) {
		try {
			
			// 요청 데이터 처리 .. 
			DataHandler reqHandler = null;
			if (msg.length()>0) {
				reqHandler = new DataHandler(msg);
			}
			
			// 요청 옵션 셋팅
			NetReqOptions netReqOptions = new NetReqOptions(isEncrypt.equals("Y"), isIndicator.equals("Y"), indicatorMessage, 
					isDummy.equals("Y"), callerObject.getClassId(), targetServerName, retargetURL, "", isCancelable.equals("Y"),
					tagId, timeout, method, userData, href);
			
			// 서비스 요청
			callerObject.requestData(trCode, success, reqHandler, netReqOptions);
		} catch (Exception e) {
			// Any failure is logged only; neither the page nor the caller gets a signal.
			PLog.printTrace(e);
		}
    }

    //소켓 데이터 서버에 리퀘스트 함.
    public synchronized void wn2NetSocketSend(String result) {
       
    	// Socket variant of wn2NetHttpSend with different rules. The path key is "trcode", only
    	// the lower-case "retargetUrl" is read, timeout is optional and defaults to "-1", and
    	// nothing is returned to the page.
    	String	targetServerName	= "";
    	String	trCode				= "";
    	String	success				= "";
    	String	data				= "";
    	String	templeteData		= "";
    	String	isEncrypt			= "";
    	String	isIndicator			= "";
    	String	indicatorMessage	= "";
    	String	isDummy				= "";
    	String	retargetURL			= "";
    	String	isCancelable		= "";
    	String	tagId 				= "";
    	String	timeout 			= "";
    	String	userData			= "{}";
    	
    	try {
    		JSONObject	jReqParse	= new JSONObject(result);
			
    		targetServerName	= jReqParse.getString("server");
			trCode				= jReqParse.getString("trcode");
			success				= jReqParse.getString("success");
			data				= jReqParse.getString("data");
			templeteData		= jReqParse.getString("templeteData");
			isEncrypt			= jReqParse.getString("isEncrypt");
			isIndicator			= jReqParse.getString("isIndicator");
			indicatorMessage	= jReqParse.getString("indicatorMessage");
			isDummy				= jReqParse.getString("isDummy");
			
			if (jReqParse.has("retargetUrl")) {
				retargetURL		= jReqParse.getString("retargetUrl");
			}

			isCancelable		= jReqParse.getString("isCancelable");
			tagId				= jReqParse.getString("tagId");
			// Timeout stays a string here. Integer.valueOf in the 14-argument overload converts
			// it, and a non-numeric value is only logged there, so nothing is sent.
			timeout 			= jReqParse.has("timeout") ? jReqParse.getString("timeout") : "-1";
			userData			= jReqParse.getString("userData");
			
			wnRequestSocketDataToServer(targetServerName, trCode, success, data, templeteData, isEncrypt, isIndicator, indicatorMessage,
					isDummy, retargetURL, isCancelable, tagId, userData, timeout);
				
		} catch (JSONException e) {
			// A missing required key ends here with a stack trace: nothing is sent and the page is
			// not told.
			e.printStackTrace();
		}
    }
    
    
    /**
     * Fills the omitted options with isDummy "N", an empty retarget URL and timeout "-1". It
     * prints the server name and userData to standard output after the request is issued.
     */
    public synchronized void WNRequestSocketDataToServer(String targetServerName, String trCode, String success, String msg, String templateName, String isEncrypt, String isIndicator, String indicatorMessage, String isCancelable, String tagId, String userData) {
		
    	wnRequestSocketDataToServer(targetServerName, trCode, success, msg, templateName, isEncrypt, isIndicator, indicatorMessage, "N", "", isCancelable, tagId, userData, "-1");
    	
    	System.out.println("targetServerName: " + targetServerName);
    	System.out.println("userData: "         + userData);
    	
	}
    
    
    /**
     * Same as the 14-argument form with timeout "-1", meaning no explicit timeout value.
     */
    public synchronized void wnRequestSocketDataToServer(String targetServerName, String trCode, String success, String msg, String templateName, String isEncrypt, String isIndicator, String indicatorMessage, String isDummy, String retargetURL, String isCancelable, String tagId, String userData) {
		
    	wnRequestSocketDataToServer(targetServerName, trCode, success, msg, templateName, isEncrypt, isIndicator, indicatorMessage, isDummy, retargetURL, isCancelable, tagId, userData, "-1");
	}
    
    
    /**
     * Full socket request. It always uses POST with an empty href, and templateName goes into the
     * NetReqOptions template slot that HTTP requests leave empty.
     */
    public synchronized void wnRequestSocketDataToServer(String targetServerName, String trCode, String success, String msg, String templateName, String isEncrypt, String isIndicator, String indicatorMessage, String isDummy, String retargetURL, String isCancelable, String tagId, String userData, String timeout) {
        
		try {
			// 요청 데이터 처리 .. 
			DataHandler reqHandler = null;
			// Same empty-data rule as the HTTP path: "" sends a null handler.
			if (msg.length()>0) {
				reqHandler = new DataHandler(msg);
			}
					
			// 요청 옵션 셋팅
			NetReqOptions reqOpts = new NetReqOptions(isEncrypt.equals("Y"), isIndicator.equals("Y"), indicatorMessage, 
					isDummy.equals("Y"), callerObject.getClassId(), targetServerName, retargetURL, templateName, isCancelable.equals("Y"), tagId, Integer.valueOf(timeout), "POST", userData, "");
			
			// 서비스 요청
			callerObject.requestData(trCode, success, reqHandler, reqOpts);
			
		} catch (Exception e) {
			PLog.printTrace(e);
		}	
	}
    
    /**
     * Returns "" when jObj is null or the key is absent or JSON null. A non-string value such as
     * the number 3 makes the cast throw ClassCastException, which is not caught here and reaches
     * the caller.
     */
    private String getJsonObjectToString(JSONObject jObj, String name, String defaultValue) {
    	String resultVale    = "";
    	
    	if ( jObj!=null && !jObj.isNull(name) ) {
			try {
				resultVale = (String)jObj.get(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	
    	return resultVale==null ? defaultValue : resultVale;
    }
    
    /**
     * Chooses between two paths by trCode: the resource-update handshake, or forwarding the reply
     * to the page's WNResponseJsonDataFromServer function on the UI thread.
     */
    public void wnResponseDataToWeb(final String trCode, final String callBackFuncName, final String jsonData, final NetReqOptions netReqOptions) {
    	
    	// If no server info is found, the get below throws, the catch logs it, and the URI stays
    	// "rsc.auto_update".
    	HashMap<String, Object> serverInfoHashMap = commHandle.getSelectedNetInfo(netReqOptions.targetServerName);
    	   
        Logger.i(""+NetDefine.useTimeout);
        
        // 리소스 업데이트 URI (서버 정보에 없으면 기본값 사용)
        String RESOURCE_UPDATE_URI    		= "rsc.auto_update";
        
        try{
        	RESOURCE_UPDATE_URI				= (String)serverInfoHashMap.get("RESOURCEUPDATEURI");
        	
        	if(RESOURCE_UPDATE_URI==null || RESOURCE_UPDATE_URI.length()<1) {
        		RESOURCE_UPDATE_URI			= "rsc.auto_update";
            }
        }catch( Exception ex){
        	PLog.i("NAVITE_INTERFACE",""+ex.toString());
        }
                
        JSONObject jObj      = null;
        JSONObject jObjBody      = null;
        // The match is exact and case-sensitive, so any other trCode takes the plain response path
        // at the end.
        if ((trCode.equals(RESOURCE_UPDATE_URI))) {        	
			 try {
				jObj	= new JSONObject(jsonData);
				 
				JSONObject vo 					= null;
	    		// returnAppInfo refers to the parsed object itself, so every put below changes the
	    		// shared value that later runnables and the resource phase send to the page.
	    		returnAppInfo             		= jObj;
				
				JSONObject appVersionInfo 		= new JSONObject();
				
				boolean hasLoginInfo            = false;
				// A loginInfo field selects the CBLogin* page callbacks and is kept in
				// returnLoginInfo for them.
				if (jObj.has("loginInfo")) {
					hasLoginInfo  				= true;
					returnLoginInfo 			= jObj.getJSONObject("loginInfo");
				}

		    	// The callback is created once and then reused, so later calls keep the login flag
		    	// chosen when it was first built.
		    	if(ucallBack == null)
		    	{
		    		ucallBack 					= createResUpdateCallback(hasLoginInfo);
		    	}  
		    	
		    	Object objAppVersionInfo 		= null;
				// app_version_info may be an object or an array; only the first array element is
				// used. If it is absent, jObjBody stays null and every version below reads as "".
				if (jObj.has("app_version_info")) 
				{
					objAppVersionInfo  			= jObj.get("app_version_info");
				}else{
					Logger.e("*************** app_version_info is null ***************");
				}
				
				if(objAppVersionInfo !=null) {
					if(objAppVersionInfo instanceof JSONObject) {
						jObjBody 				= (JSONObject)  jObj.get("app_version_info");
					}else {
						JSONArray tempArr 		= (JSONArray)  jObj.get("app_version_info");
						jObjBody 				= (JSONObject) tempArr.get(0);
					}
					
				}
				
				if(!jObj.isNull("notice")){
					vo 	= (JSONObject)  jObj.get("notice");
				}
				
				// Anonymous runnables can only capture final locals, hence this copy.
				final boolean isLoginUpdate     = hasLoginInfo;
				
				String client_app_version           = Utils.getAppVersion(callerObject);
				String current_app_version          = getJsonObjectToString(jObjBody, "current_app_version", "");
				String required_app_version         = getJsonObjectToString(jObjBody, "required_app_version", "");
				String download_market_url          = getJsonObjectToString(jObjBody, "download_market_url", "");
				
				
				// This nested object replaces the server's own app_version_info inside
				// returnAppInfo.
				appVersionInfo.put("client_app_version", client_app_version);
				appVersionInfo.put("current_app_version", current_app_version);
				appVersionInfo.put("required_app_version", required_app_version);
				appVersionInfo.put("download_market_url", download_market_url);
				returnAppInfo.put("app_version_info",appVersionInfo);
				
				if (vo != null) {
					returnAppInfo.put("notice", vo);
				}
				
		    	if (jObj.has("notice_list")) {
		    		returnAppInfo.put("notice_list", jObj.get("notice_list"));
				}
		    	
				// 기존 형식도 유지한다.
		    	returnAppInfo.put("client_app_version", client_app_version);
		    	returnAppInfo.put("current_app_version", current_app_version);
		    	returnAppInfo.put("required_app_version", required_app_version);
		    	returnAppInfo.put("download_market_url", download_market_url);
				
				
				// Only a positive result other than 99 is treated as a forced app update; zero, a
				// negative value or 99 falls through to the resource check.
				int updateFlag = Utils.compareToVersion(client_app_version, required_app_version);
				if(updateFlag>0 && updateFlag!=99){
					try {
						Logger.i(returnAppInfo.toString(2));
					} catch (Exception e) {
					}
					// tagId "Y" asks for a check-only report. The ...Check callbacks are used, and
					// app_version_info and update_files are removed from the payload first.
					if (!TextUtils.isEmpty(netReqOptions.tagId) && netReqOptions.tagId.equals("Y")) {
						if (!returnAppInfo.isNull("app_version_info")) {
							returnAppInfo.remove("app_version_info");
						}
						if (!returnAppInfo.isNull("update_files")) {
							returnAppInfo.remove("update_files");
						}
						callerObject.runOnUiThread(new Runnable() {
							public void run() 
							{
								if (webView != null) {
									if (isLoginUpdate) {
										// JSONObject.quote makes the JSON text a JavaScript string
										// literal, and JSON.parse rebuilds it as an object inside
										// the page.
										webView.loadUrl("javascript:CBLoginUpdateResourceCheck('FORCED_APP_UPDATING', JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"), JSON.parse("+JSONObject.quote(returnLoginInfo.toString())+"));");
									} else {
										webView.loadUrl("javascript:CBUpdateResourceCheck('FORCED_APP_UPDATING' , JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"));");
									}									
								} else {
									// With no WebView, the result goes to the native callback
									// registered by wnRequestAppUpdating.
									extNativeCallBack.cbUpdateResourceFiles("FORCED_APP_UPDATING", returnAppInfo.toString());
								}
							};
						});
					} else {
						callerObject.runOnUiThread(new Runnable() {
							public void run() 
							{
								if (webView != null) {
									if (isLoginUpdate) {
										webView.loadUrl("javascript:CBLoginUpdateResourceFiles('FORCED_APP_UPDATING', JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"), JSON.parse("+JSONObject.quote(returnLoginInfo.toString())+"));");
									} else {
										webView.loadUrl("javascript:CBUpdateResourceFiles('FORCED_APP_UPDATING' , JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"));");
									}									
								} else {
									extNativeCallBack.cbUpdateResourceFiles("FORCED_APP_UPDATING", returnAppInfo.toString());
								}
							};
						});
					}
					// Returning here skips the resource-file check entirely for a forced app
					// update.
					return;
				}
				
			}  catch (Exception exception) {
				// Any failure in the version check, such as malformed JSON, is logged and the
				// resource check still runs.
				exception.printStackTrace();
				PLog.i("NAVITE_INTERFACE","APP VERSION CHECK AUTO_UPDATE 를 지원하지 않습니다.");
			}
			
			// 강제 앱 업데이트가 아니면 리소스 업데이트 체크
			
			 try {	
				// The license flag is set before parsing, so it stays set even if the rest of this
				// block fails.
				commHandle.g_bIsCheckedLicense = true;
				// The response is parsed again. returnAppInfo still holds the object from the
				// version phase, if that phase got as far as assigning it.
				jObj	= new JSONObject(jsonData);
				
				JSONArray jObjBody_update_files = null;
				boolean hasLoginInfo   			= false;
				if (jObj.has("update_files")) 
				{
					// Without update_files the array stays null. Its length call then throws into
					// the catch at the end, and the page gets no callback.
					jObjBody_update_files 		= (JSONArray) jObj.get("update_files");
				}
				
				if (jObj.has("loginInfo")) {
					hasLoginInfo  				= true;
					returnLoginInfo 			= jObj.getJSONObject("loginInfo");
				}
				
				final boolean isLoginUpdate     = hasLoginInfo; 
				
				final JSONObject[] updateFiles 	= new JSONObject[jObjBody_update_files.length()];
				
				// 다운로드 할 총 파일 사이즈 추가
				long totalFileSize = 0;
				// Sizes that are missing or unparsable are skipped. For example, "100", "" and
				// "250" give 350.
				for (int i = 0; i < jObjBody_update_files.length(); i++) {
					updateFiles[i] = jObjBody_update_files.getJSONObject(i);
					try {
						totalFileSize += Long.parseLong(updateFiles[i].optString("total_file_size"));
					} catch(Exception e) {						
					}
				};

				// Versions are compared as strings, so the order is numeric only at equal width:
				// "000009" sorts before "000010", but "9" sorts after "10". An entry without a
				// version makes compare throw.
				Arrays.sort(updateFiles, new Comparator<JSONObject>(){
					@Override
					public int compare(JSONObject a, JSONObject b) {						
						String ver1 = null;
						String ver2 = null;
						try {
							ver1 = a.getString("version");
							ver2 = b.getString("version");
						} catch (Exception e) {
						}				
						
						return ver1.compareTo(ver2);
					}
				});
				
				// 파일내역만 가져오도록 하겠다.
				if (!TextUtils.isEmpty(netReqOptions.tagId) && netReqOptions.tagId.equals("Y")) {
					returnAppInfo.put("total_file_size", String.valueOf(totalFileSize));
					
					if (!returnAppInfo.isNull("app_version_info")) {
						returnAppInfo.remove("app_version_info");
					}
					if (!returnAppInfo.isNull("update_files")) {
						returnAppInfo.remove("update_files");
					}
					
					String currentVersion = null;;
					// The stored resource version is zero-padded to six digits: "123" becomes
					// "000123" and an empty value becomes "000000". A non-numeric value throws.
					if (TextUtils.isEmpty(CommonLibUtil.getConfigInfomation("CF_CURRENT_VERSION", callerObject))) {
						currentVersion = String.format("%06d", Long.parseLong("0"));
					} else {
						currentVersion = String.format("%06d", Long.parseLong(CommonLibUtil.getConfigInfomation("CF_CURRENT_VERSION", callerObject)));
					}
					
					if (updateFiles.length > 0) {		
						// After the sort, the last file carries the greatest version, which is
						// reported as the download target.
						returnAppInfo.put("download_res_version", updateFiles[updateFiles.length-1].getString("version"));
						returnAppInfo.put("current_res_version", currentVersion);
						returnAppInfo.put("update", true);
					} else {
						returnAppInfo.put("download_res_version", currentVersion);
						returnAppInfo.put("current_res_version", currentVersion);
						returnAppInfo.put("update", false);	
						
						// With nothing to download, the app version code is recorded,
						// first-execution is cleared and commHandle's root directory is reset
						// before the context is applied again.
						int currentVersionCode = 0;
						try {
							// If the package lookup fails, "0" is stored as the version code.
							currentVersionCode = callerObject.getPackageManager().getPackageInfo(callerObject.getPackageName(), 0).versionCode;
						} catch (Exception e) {
							PLog.e("NAVITE_INTERFACE", "versionCode error.");
						}
				    	CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSIONCODE", String.valueOf(currentVersionCode), callerObject);
				    	CommonLibUtil.setConfigInfomation("CF_IS_FIRST_EXECUTING", "N", callerObject);
				    	commHandle.g_bFirstExecuting = false;					
				    	commHandle.g_strRootDir = null;
				    	commHandle.setApplicationContext(callerObject);	
					}
					
					try {
						Logger.i(returnAppInfo.toString(2));
					} catch (Exception e) {
					}
					callerObject.runOnUiThread(new Runnable() {
						public void run() {
							if (webView != null) {
								if (isLoginUpdate) {
									webView.loadUrl("javascript:CBLoginUpdateResourceCheck('IS_RESOURCE_UPDATE', JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"), JSON.parse("+JSONObject.quote(returnLoginInfo.toString())+"));");	
								} else {
									webView.loadUrl("javascript:CBUpdateResourceCheck('IS_RESOURCE_UPDATE' , JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"));");	
								}									
							} else {
								extNativeCallBack.cbUpdateResourceFiles("IS_RESOURCE_UPDATE", returnAppInfo.toString());
							}
						};
					});
					
					// In check-only mode nothing is downloaded.
					return;
				}
			
				if(updateFiles.length>0)
				{
					// The sorted list goes to HttpAppUpdatingManager together with the shared
					// ucallBack, which was created in the version phase or by
					// wnRequestAppUpdating.
					new HttpAppUpdatingManager(updateFiles, commHandle.g_strRootDir, netReqOptions.targetServerName, ucallBack, callerObject);
				}else {
					int currentVersionCode = 0;
					try {
						currentVersionCode = callerObject.getPackageManager().getPackageInfo(callerObject.getPackageName(), 0).versionCode;
					} catch (Exception e) {
						PLog.e("NAVITE_INTERFACE", "versionCode error.");
					}
					
					CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSIONCODE", String.valueOf(currentVersionCode), callerObject);
			    	CommonLibUtil.setConfigInfomation("CF_IS_FIRST_EXECUTING", "N", callerObject);
			    	commHandle.g_bFirstExecuting = false;
			    	commHandle.g_strRootDir = null;
			    	commHandle.setApplicationContext(callerObject);
			    	
			    	callerObject.runOnUiThread(new Runnable() {
						public void run() {
							// startPageUpdateFlag turns the first report into SUCCESS_AND_REFRESH
							// and is cleared afterwards, so later reports say SUCCESS.
							if(commHandle.startPageUpdateFlag)
							{
								if(webView!=null) {
									if (isLoginUpdate) {	
										webView.loadUrl("javascript:CBLoginUpdateResourceFiles('SUCCESS_AND_REFRESH' , JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"), JSON.parse("+JSONObject.quote(returnLoginInfo.toString())+"));");
									} else {
										webView.loadUrl("javascript:CBUpdateResourceFiles('SUCCESS_AND_REFRESH' , JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"));");
									}									
								}else                          
								{
									extNativeCallBack.cbUpdateResourceFiles("SUCCESS_AND_REFRESH", returnAppInfo.toString());
								}
								commHandle.startPageUpdateFlag= false;
							}else
							{							
								if (webView != null) {
									if (isLoginUpdate) {
										webView.loadUrl("javascript:CBLoginUpdateResourceFiles('SUCCESS' , JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"), JSON.parse("+JSONObject.quote(returnLoginInfo.toString())+"));");
									} else {
										webView.loadUrl("javascript:CBUpdateResourceFiles('SUCCESS' , JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"));");
									}									
								} else {
									extNativeCallBack.cbUpdateResourceFiles("SUCCESS", returnAppInfo.toString());
								}
							}
						};
					});			    	
					
				}
			
			} catch (Exception exception) {
				// Errors in the resource phase are only logged; the page receives no failure
				// callback from this method.
				PLog.printTrace(exception);
				PLog.i("NAVITE_INTERFACE","Resource Update 중 오류가 발생하였습니다.");
			}
			
        } else {        	
        	callerObject.runOnUiThread(new Runnable() {
        		public void run() {

        			String __tagId 				= "";
        			String __userData			= "{}";

        			// Without options, the page receives an empty tagId and "{}" userData.
        			if(netReqOptions!=null) {
        				__tagId		= netReqOptions.tagId;
        				__userData	= netReqOptions.userData;
        			}

					StringBuffer javascript = new StringBuffer();
					
					// When enabled, the call is wrapped in a 500 ms setTimeout, and the string
					// then carries the javascript: prefix.
					if (NetDefine.useTimeout) {
						javascript.append("javascript:setTimeout( function() {");
					}
					
					// callBackFuncName is inserted unquoted, as a JavaScript expression; the other
					// arguments are quoted literals. For example, trCode "a", callback onDone and
					// data {"x":1} give WNResponseJsonDataFromServer("a", onDone, "{\"x\":1}", "",
					// "{}").
					javascript.append("WNResponseJsonDataFromServer(");
					javascript.append(JSONObject.quote(trCode));
					javascript.append(", ");
					javascript.append(callBackFuncName);
					javascript.append(", ");
					javascript.append(JSONObject.quote(jsonData));
					javascript.append(", ");
					javascript.append(JSONObject.quote(__tagId));
					javascript.append(", ");
					javascript.append(JSONObject.quote(__userData));
					javascript.append(");");
					
					if (NetDefine.useTimeout) {
						javascript.append("}, 500);");
					}
					
					if (webView != null) {
						// evaluateJavascript exists from API 19; the value the script returns is
						// only logged.
						if (Build.VERSION.SDK_INT >= 19) {
							webView.evaluateJavascript(javascript.toString(), new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String value) {
									if (value != null) {
										Logger.v(value);
									}
								}
							});
						} else {
							webView.loadUrl(javascript.toString());
						}
					} else {
						// If this bridge has no WebView, the activity's WebView is used when the
						// caller is a MainActivity; otherwise the reply is dropped.
						if (callerObject instanceof MainActivity && ((MainActivity)callerObject).getWebView() != null) {
							if (Build.VERSION.SDK_INT >= 19) {
								((MainActivity)callerObject).getWebView().evaluateJavascript(javascript.toString(), new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String value) {
										if (value != null) {
											Logger.v(value);
										}
									}
								});
							} else {
								((MainActivity)callerObject).getWebView().loadUrl(javascript.toString());
							}
						}
					}
				
        		};
        	});
        }
    }

    /**
     * Socket replies use the same argument layout, sent to WNResponseSocketDataFromServer. They
     * always go through loadUrl with no delay option.
     */
    public void wnResponseSocketDataToWeb(final String trCode, final String callBackFuncName, final String jsonData, final NetReqOptions netReqOptions) {
    	
    	callerObject.runOnUiThread(new Runnable() {
    		public void run() {

    			String __tagId = "";
    			String __userData			= "{}";

    			if(netReqOptions!=null) {
    				__tagId		= netReqOptions.tagId;
    				__userData	= netReqOptions.userData;
    			}

				StringBuffer javascript = new StringBuffer();
				javascript.append("javascript:WNResponseSocketDataFromServer(");
				javascript.append(JSONObject.quote(trCode));
				javascript.append(", ");
				javascript.append(callBackFuncName);
				javascript.append(", ");
				javascript.append(JSONObject.quote(jsonData));
				javascript.append(", ");
				javascript.append(JSONObject.quote(__tagId));
				javascript.append(", ");
				javascript.append(JSONObject.quote(__userData));
				javascript.append(");");

				if (webView != null) {
					webView.loadUrl(javascript.toString());
				} else {
					if (callerObject instanceof MainActivity && ((MainActivity)callerObject).getWebView() != null) {
						((MainActivity)callerObject).getWebView().loadUrl(javascript.toString()); 
					}
				}
    		};
    	});
    }
    
    /**
     * Always returns "SUCCESS"; the reset itself reports no errors.
     */
    public String wn2NetResetResourceVersion() {
		wnResetResourceVersion();

		Logger.i("SUCCESS RESOURCE RESET");

		return "SUCCESS";
    }

    /**
     * Sets the stored resource version back to commHandle's default app version, clears the
     * version list and version code, and marks first execution again on the shared handler.
     */
    public void wnResetResourceVersion() {
		PLog.i("ResetResourceVersion", "CF_CURRENT_VERSION ["+CommonLibUtil.getConfigInfomation("CF_CURRENT_VERSION", callerObject)+"] to ["+commHandle.g_strDefaultAppVersion+"]");
		CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION", commHandle.g_strDefaultAppVersion, callerObject);
		CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION_LIST", "", callerObject);
		CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSIONCODE", "", callerObject);
		CommonLibUtil.setConfigInfomation("CF_IS_FIRST_EXECUTING", "Y", callerObject);
		CommonLibHandler.getInstance().g_bFirstExecuting = true;
	}
    
	/**
	 * Uses the handler's default update server and deploy mode, with no native callback and no
	 * tag.
	 */
	public void wn2NetResUpdate() {
		wnRequestAppUpdating(commHandle.m_strUpdateServerName, commHandle.g_bDeployMode, null, "", "", "", "");
	}

	/**
	 * The page's "check" value is passed on as tagId, so "Y" makes the response check-only. A
	 * missing server or mode falls back to the handler defaults, and malformed JSON falls back to
	 * the no-argument form.
	 */
	public void wn2NetResUpdate(String result) {
		JSONObject	jParam		= null;
		String		server		= "";
		String		mode		= "";
		String		check		= "";
				
		try {
			jParam		= new JSONObject(result);
			
			server		= jParam.optString("server");
			mode		= jParam.optString("mode");
			check		= jParam.optString("check");
			
			if(TextUtils.isEmpty(server) && TextUtils.isEmpty(mode)) {
				wnRequestAppUpdating(commHandle.m_strUpdateServerName, commHandle.g_bDeployMode, null, "", "", "", check);
			} else {
				server	= TextUtils.isEmpty(server)	? commHandle.m_strUpdateServerName	: server;
				mode	= TextUtils.isEmpty(mode)	? commHandle.g_bDeployMode			: mode;
				
				Logger.i("CUSTOM TARGET SERVER NAME [" + server + "]");
				Logger.i("CUSTOM DEPLOYMODE [" + mode + "]");
				
				wnRequestAppUpdating(server, mode, null, "", "", "", check);
			}
		} catch (JSONException e) {
			wn2NetResUpdate();
		}
	}
	
	public void wnRequestAppUpdating(String targetServerName, String deploy)
	{
		wnRequestAppUpdating(targetServerName, deploy, null, "", "", "", "");
	}
	
	/**
	 * An empty deploy leaves the manifest mode in charge. A non-empty loginInfo switches the
	 * request body to the login form.
	 */
	public void wnLoginUpdateResources(String targetServerName, String loginInfo) {
		wnRequestAppUpdating(targetServerName, "", null, "", "", loginInfo, "");
	}
	                                            
	/**
	 * Asks for version data on a fixed URI with a page callback. Any missing key ends the request
	 * silently.
	 */
	public void wnRequestAppVersion(String param)
	{
		try{
			JSONObject jParam = new JSONObject(param);						
			wnRequestAppUpdating(jParam.getString("targetServerName"), jParam.getString("mode"), null, "/rest/api/res/version" , jParam.getString("callbackFunction"), "", "");
		}catch(Exception ex){
		}
		
	}
	
	public void wnRequestAppUpdating(String targetServerName, String deploy, CommonLibUtil.ResourceApdateCallBack callBack)
	{
		wnRequestAppUpdating(targetServerName, deploy, callBack, "", "", "", "");
	}
	
	/**
	 * Main update request. It verifies the license, builds the request body and posts it with
	 * requestData. Failures go to ucallBack.onFail with a code instead of being thrown.
	 */
	public void wnRequestAppUpdating(String targetServerName, String deploy, CommonLibUtil.ResourceApdateCallBack callBack, String resourceUpdateURI, String callbackFunc, String loginInfo, String tagId) {
		String currentVersion 		= ""; 
		boolean isLoginUpdate       = false;
		JSONObject object 	        = null;
		
		// 로그인 정보까지 처리하는 경우
		if (loginInfo!=null && loginInfo.length()>0) {
			isLoginUpdate           = true;
		}
		
		Log.i("UpdateResource", "Start updating resource files..");
		
		// This is replaced on every call, with null by every overload except the one that takes a
		// callback.
		extNativeCallBack = callBack;
		if(ucallBack == null) {
    		ucallBack = createResUpdateCallback(isLoginUpdate);
    	}  
		
		try
		{
			// A missing or unreadable license asset lands in the outer catch as
			// LICENSE_IS_NOT_EXISTENCE.
			byte[] license = FileUtil.readFileFromAsset(callerObject,commHandle.g_strLicenseFilePath);			
			
			// The hashes are upper-cased, so the comparison ignores case. On a mismatch nothing is
			// sent.
			if(!commHandle.g_strLMD5.toUpperCase().equals(MD5Util.getMD5Hash(license).toUpperCase()))	{
				ucallBack.onFail("BROKEN_INTEGRITY_OF_LICENSE", null);
				return;
			}
			
			try {
				currentVersion = CommonLibUtil.getVariableFromStorage("CF_CURRENT_VERSION", callerObject.getApplicationContext());
				
			 	String resPartitionCount            = CommonLibUtil.getVariableFromStorage("CF_CURRENT_PARTITION_COUNT", callerObject.getApplicationContext());
			 	
			 	// An empty partition count is stored as "0". A non-numeric stored value makes
			 	// parseInt throw, which is reported as NORMAL_ERROR.
			 	if (resPartitionCount.equals("")) {
			 		CommonLibUtil.setVariableToStorage("CF_CURRENT_PARTITION_COUNT", "0",callerObject);
			 		resPartitionCount   = "0";
			 	}
				
			 	gUpdatedpartitionCount = Integer.parseInt(resPartitionCount);
				
	            
				PLog.i("UpdateResource", "CF_CURRENT_VERSION ["+currentVersion+"]");
				PLog.i("UpdateResource", "CF_CURRENT_VERSION ["+currentVersion+"]");
				PLog.i("UpdateResource_partition_count", "CF_CURRENT_PARTITION_COUNT ["+resPartitionCount+"]");
				
				
				// DEV 가 아니면 모두 운영(1)으로 처리
				String bDeploy = "1";
	  	  		
				if(commHandle.g_bDeployMode.trim().toUpperCase().equals("DEV")==true) {
					bDeploy = "0";
				}else if(commHandle.g_bDeployMode.trim().toUpperCase().equals("REAL")==true) {
					bDeploy = "1";
				}
	        
				PLog.i("UpdateResource", "Manifest deploy ["+commHandle.g_bDeployMode+"] ["+bDeploy+"]");
				
				// Web API 에서도 deploy 정보를 설정 할수 있도록 함
				if(!TextUtils.isEmpty(deploy)) {
					if(deploy.trim().toUpperCase().equals("DEV")) {
						bDeploy = "0";
						PLog.i("UpdateResource", "Web API deploy ["+deploy+"] ["+bDeploy+"]");
					}else if(deploy.trim().toUpperCase().equals("REAL")) {
						bDeploy = "1";
						
						PLog.i("UpdateResource", "Web API deploy ["+deploy+"] ["+bDeploy+"]");
					}
				}
				
				String tmpArray[] = commHandle.g_arrDummy.replace("[" , "").replace("]" , "").split(",");
				
				String g_strSN          = commHandle.g_strSN; 
		    	// rsp is the AES encryption of 16 random characters followed by the handler's
		    	// serial value.
		    	String rspSrc           = Utils.getRandomString(16) + g_strSN;
		    	AESUtil aes             = new AESUtil();     
		    	String rsp              = aes.encrypt(rspSrc);    	
		    	
		    	object                  = new JSONObject();	    	
		    	
		    	// A login request sends loginInfo and the stored version list, storing "[]" when
		    	// the list is empty; otherwise only the current version is sent. An invalid
		    	// loginInfo string throws and is reported as NORMAL_ERROR.
		    	if (isLoginUpdate) { // 추가로 로그인상태인지 아닌지 구별해서 필드 추가함.
		    		object.put("loginInfo", new JSONObject(loginInfo));
		    		
		    		String currentVersionList           = CommonLibUtil.getVariableFromStorage("CF_CURRENT_VERSION_LIST", callerObject.getApplicationContext());
		    		
		    		if(currentVersionList==null || currentVersionList.length()<1) {
		    			currentVersionList = "[]";
		    			
		    			CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION_LIST", "[]", callerObject);
		    		}
		    		
					object.put("update_check_files", new JSONArray(currentVersionList));
				} else {
					object.put("version", currentVersion);
				}	    	
		    	object.put("deploy", bDeploy);
		    	object.put("rsp", rsp);
		    	
		    	PLog.i("IF", "Request infos["+object.toString()+"]");
		    	
		    	String _targetServerName = targetServerName;
		    	String RESOURCE_UPDATE_URI    = "rsc.auto_update";

		    	HashMap<String, Object> serverInfoHashMap 	= commHandle.getSelectedNetInfo(_targetServerName);
		    	try{

		    		// The URI is chosen in order: an explicit argument, then the server's
		    		// RESOURCEUPDATEURI, then "rsc.auto_update".
		    		if(resourceUpdateURI!=null && resourceUpdateURI.length()>0) {
		    			RESOURCE_UPDATE_URI				= resourceUpdateURI;
		    		} else {
		    			RESOURCE_UPDATE_URI				= (String)serverInfoHashMap.get("RESOURCEUPDATEURI");	    			
		    		}

		    		if(RESOURCE_UPDATE_URI==null || RESOURCE_UPDATE_URI.length()<1) {
		    			RESOURCE_UPDATE_URI    		= "rsc.auto_update";
		    		}
		    	}catch( Exception ex){
		    		PLog.i("NAVITE_INTERFACE",""+ex.toString());
		    	}

	    		/**
	             * 데이터 처리
	             */
		    	@SuppressWarnings("deprecation")
		    	DataHandler dataHandler                = new DataHandler(object.toString());
		    	// Encryption and the indicator are off even though an indicator message is passed.
		    	// The request is cancelable and uses POST with no explicit timeout.
		    	NetReqOptions opts                     = new NetReqOptions(false, false, 
		    												CommonLibUtil.getResourceString(callerObject, "mp_addon_net_ext_resource_update_checking"), 
		    												false, callerObject.getClassId(), 
		    												targetServerName, "", "", true, tagId, -1, "POST", "{}", "");
		    	
		    	// callbackFunc is used only together with a custom URI; otherwise the callback
		    	// name is "C". wnResponseDataToWeb takes its update branch only for the server's
		    	// configured URI, so a custom URI that differs from it is handled as an ordinary
		    	// page response.
		    	if(resourceUpdateURI!=null && resourceUpdateURI.length()>0 && callbackFunc!=null && callbackFunc.length()>0) {
		    		callerObject.requestData(RESOURCE_UPDATE_URI, callbackFunc, dataHandler, opts);
		    	}else {
		    		callerObject.requestData(RESOURCE_UPDATE_URI, "C", dataHandler, opts);
		    	}
			} catch (Exception e) {
	    		e.printStackTrace();
	    		ucallBack.onFail("NORMAL_ERROR", e);
			}
		} catch (Exception e1) {
    		e1.printStackTrace();
    		ucallBack.onFail("LICENSE_IS_NOT_EXISTENCE", e1);
	    }
	}
	
}
