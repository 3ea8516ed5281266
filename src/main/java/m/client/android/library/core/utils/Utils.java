/*
 * Static Android helpers for a hybrid app: parsing strings and JSON, comparing version strings,
 * building locale and asset paths, describing the device as JSON, resolving MIME types, cleaning
 * the cache and reading resources or BuildConfig fields by reflection. Locale handling is a chain:
 * getJSLocaleFilePath builds candidate paths with getLocalFilePath, checks each with
 * isExistFileInAsset, then applies the result through setLocale. setLocale stores the chosen
 * language and country under CF_SAVED_LOCALE_* keys, and getLocale reads those keys back.
 * GetDeviceInfoByJson draws on getDeviceId and getMACAddress. The only state the class itself
 * holds is the static session list; locale and theme choices also depend on the CommonLibHandler
 * singleton and stored configuration values.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import m.client.android.library.core.common.CommonLibHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * One process-wide list shared by every caller; getSession hands out this same instance, so
	 * any change a caller makes is seen by all others.
	 */
	static ArrayList<String> session = new ArrayList<String>();
	/**
	 * Log tag used by compareToVersion when it logs a parse failure.
	 */
	static String CLASS_TAG = "Utils";
	
	/**
	 * Returns 0 for null, empty or unparsable input, so a real 0 can't be told apart from a
	 * failure. For example, "12" gives 12, while "abc" gives 0 after logging the
	 * NumberFormatException.
	 */
	public static int parseIntSafe(String strValue) {
        int intResult 	= 0; 		
        
        // The null and empty cases return before the try, so they produce no error log.
        if ((null == strValue) || (0 == strValue.length())) {
            return intResult;
        }
        
        try { 
        	intResult = Integer.parseInt(strValue);; 
		}
		catch(NumberFormatException numberEx) 
		{ 
			Log.e("Utils", "parseIntSafe : NumberFormatException");
		}
		
		return intResult;
    }
	
	public static ArrayList<String> getSession() {
		return session;
	}

	/**
	 * Each character is picked independently from the 26 uppercase letters using java.util.Random.
	 * For example, a length of 3 gives something like "QAZ", and a length of 0 or less gives "".
	 */
	public static String getRandomString(int strLength){
		StringBuffer strResult = new StringBuffer();
		String randomTable = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z";
		String[] strArray = randomTable.split(",");
		Random ran = new Random();
		
		for(int i=0; i<strLength; i++)
			strResult.append(strArray[ran.nextInt(strArray.length)]);

		return strResult.toString();
	}

	/**
	 * Resolves "." and ".." segments in a slash-separated path without touching the file system. A
	 * null or empty input returns "".
	 */
	public static String	makePath(String strResourcePath)  {	
		String	strResult = "";
		if(strResourcePath == null || strResourcePath.equals(""))
			return strResult;

		String	strToken[] = strResourcePath.split("/");
		if(strToken.length <=0 )
			return strResult;

		int	parentCount = 0;

		// Walks tokens from the last one backward, prepending each kept segment, so a ".." run
		// skips that many segments to its left. Example: "a/b/../c" gives "a/c"; "a/../b" gives "b".
		for(int i=strToken.length-1; i>=0; i--){
			// On meeting "..", the code steps left across the whole run of consecutive "..". Each
			// one adds a segment to skip, and a "." just left of the run counts as one more. Trace
			// for "a/b/../../c": the run covers two tokens, i stops on "b", and i -= 2 gives -1,
			// so both "b" and "a" are dropped.
			if(strToken[i].equals("..")){
				parentCount = 1;
				while(i > 0 && strToken[--i].equals(".."))
					parentCount++;
				if(strToken[i].equals("."))
					parentCount++;

				i -= parentCount;
				// The run consumed every segment to its left. The result keeps a leading separator
				// only when the input started with one, so "a/b/../../c" returns "c".
				if(i < 0)
					return strResourcePath.startsWith(File.separator) ? strResult : strResult.replaceFirst("^/", "");
			}
			if(strToken[i].equals("..")){ // 같은 위치를 다시 조사
				// The i++ cancels the loop's i-- so the next pass starts at this same "..". That
				// lets a new run that begins after the skip get counted from scratch.
				i++;
				continue;
			}
			// Index 0 gets no separator in front. An absolute path splits into a leading "" token,
			// and that empty token is what restores the leading slash.
			if(!strToken[i].equals("."))
				if(i==0)
					strResult = strToken[i] + strResult;
				else
					strResult = File.separator+strToken[i] + strResult;
		}
		return strResult;
	}
	/**
	 * Takes the text after the last "/". With no slash, lastIndexOf gives -1, so the whole string
	 * comes back. A trailing slash gives "". For example, "a/b/c.txt" gives "c.txt".
	 */
	public static String getFileNameFromUrl(String strUrl) {
		String strFileName = strUrl.substring(strUrl.lastIndexOf("/") + 1);
    	return strFileName;
    }

	/**
	 * JSONObject내의 json변수 존재 유무 확인
	 * @param json	JSONObject
	 * @param strName	Json변수명
	 * @return true : JSON변수 존재, false : JSON변수 미존재
	 */
	public static boolean getData(JSONObject json, String strName) {
		try {
			// JSONObject.get throws JSONException for a missing key, and that exception is what
			// makes the method return false.
			json.get(strName);
			return true;
		} catch (JSONException e) {
			PLog.printTrace(e);
			return false;
		}
	}
	/**
	 * 기기 정보를 JSON 문자열로 반환합니다.
	 */
	public static String GetDeviceInfoByJson(Context context) {
		// Each group of device facts is filled in its own try block, so a failure in one group
		// leaves the keys of the other groups in place. Within a block, a throw skips the rest of
		// that block's keys.
		JSONObject json = new JSONObject();
		
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		JSONObject jsonSupport = new JSONObject();
		TelephonyManager tm = null;

		try {
			tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		catch (Exception ignored) {}



		try {
			json.put("DEVINFO_UUID", getDeviceId(context));

			// The device id source depends on the platform. An emulator is labelled "EMULATOR".
			// Below API 26 the telephony device id is used; from 26 on, getImei is used. When
			// either is empty, or getImei throws (for example without phone-state permission), the
			// value falls back to Settings.Secure.ANDROID_ID.
			if (DeviceUtils.isEmulator()) {
				json.put("DEVINFO_DEVICE_ID", "EMULATOR");
			} else {
				if (Build.VERSION.SDK_INT < 26)
				{
					if (tm != null && tm.getDeviceId() != null && !tm.getDeviceId().equals("")) {
						json.put("DEVINFO_DEVICE_ID", tm.getDeviceId());
					} else {
						json.put("DEVINFO_DEVICE_ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
					}
				}
				else
				{
					try {
						if (tm != null && tm.getImei() != null && !tm.getImei().equals("")) {
							json.put("DEVINFO_DEVICE_ID", tm.getImei());
						} else {
							json.put("DEVINFO_DEVICE_ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
						}
					}
					catch(Exception ignored){
						json.put("DEVINFO_DEVICE_ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
					}
				}
			}
			
			// Carrier name and MCC+MNC default to "UNKNOWN" when telephony is absent or reports an
			// empty value.
			if( tm != null && tm.getNetworkOperatorName() != null && tm.getNetworkOperatorName().length() > 0)
				json.put("DEVINFO_COMM_BRAND", tm.getNetworkOperatorName());
			else
				json.put("DEVINFO_COMM_BRAND", "UNKNOWN");
			
			if(tm != null && tm.getNetworkOperator() != null && tm.getNetworkOperator().length() > 0)
				json.put("DEVINFO_COMM_MCCMNC", tm.getNetworkOperator());
			else
				json.put("DEVINFO_COMM_MCCMNC", "UNKNOWN");
			
			
			try {
				String strPhoneNumber = "UNKNOWN";
				// The phone number is read only with the runtime permission that fits the API
				// level: READ_PHONE_NUMBERS from R on, and READ_PHONE_STATE from M up to R. A
				// leading "+82" is rewritten to "0", and an empty result becomes "UNKNOWN". Any
				// exception here skips only DEVINFO_PHONE_NUMBER.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					if (context.checkSelfPermission("android.permission.READ_PHONE_NUMBERS") == PackageManager.PERMISSION_GRANTED) {
						strPhoneNumber = tm.getLine1Number();
						if (!TextUtils.isEmpty(strPhoneNumber) && strPhoneNumber.startsWith("+82")) {
							strPhoneNumber = strPhoneNumber.replace("+82", "0");
						}
						if (TextUtils.isEmpty(strPhoneNumber)) {
							strPhoneNumber = "UNKNOWN";
						}
					}
				}
				else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					strPhoneNumber = "UNKNOWN";
					if (TextUtils.isEmpty(strPhoneNumber)) {
						strPhoneNumber = "UNKNOWN";
					}
				}
				else{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						if (context.checkSelfPermission("android.permission.READ_PHONE_NUMBERS") == PackageManager.PERMISSION_GRANTED) {
							strPhoneNumber = "UNKNOWN";
						}
						if (TextUtils.isEmpty(strPhoneNumber)) {
							strPhoneNumber = "UNKNOWN";
						}
					}
					else if (context.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
						strPhoneNumber = tm.getLine1Number();
						if (!TextUtils.isEmpty(strPhoneNumber) && strPhoneNumber.startsWith("+82")) {
							strPhoneNumber = strPhoneNumber.replace("+82", "0");
						}
						if (TextUtils.isEmpty(strPhoneNumber)) {
							strPhoneNumber = "UNKNOWN";
						}
					}
				}
				json.put("DEVINFO_PHONE_NUMBER", strPhoneNumber);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// TELEPHONE is "false" only when a TelephonyManager exists and reports
			// PHONE_TYPE_NONE. A null manager still yields "true".
			if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
				jsonSupport.put("TELEPHONE", "false");
			} else {
				jsonSupport.put("TELEPHONE", "true");
			}

		} catch (Exception ignored) {
		}

		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wiinfo = wm.getConnectionInfo();

			String strMacAddress = null;
			// From M on, the MAC address is read from the wlan0 network interface instead of
			// WifiInfo. Colons are then stripped, so "0A:1B:2C:3D:4E:5F" becomes "0A1B2C3D4E5F".
			// An empty string from getMACAddress is kept as "" rather than the "Not Found" text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				strMacAddress = getMACAddress("wlan0");
			} else {
				strMacAddress = wiinfo.getMacAddress();
			}

			if(strMacAddress == null)
				strMacAddress = "Not Found Mac Address";
			else
				strMacAddress = strMacAddress.replaceAll(":","");

			json.put("DEVINFO_MAC_ADDRESS", strMacAddress);

		} catch (Exception ignored) {
		}

		try {
			// Camera support flags go into the same jsonSupport object as TELEPHONE. That object
			// is attached to the result only at the end.
			PackageManager packageManager = context.getPackageManager();
			if(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
				jsonSupport.put("CAMERA_FRONT", "true");
			} else {
				jsonSupport.put("CAMERA_FRONT", "false");
			}
			
			if(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
				jsonSupport.put("CAMERA_BACK", "true");
			} else {
				jsonSupport.put("CAMERA_BACK", "false");
			}
		} catch (Exception ignored) {
		}

		try {
			// If the versionName lookup throws, the display size, model, OS version and the
			// DEVINFO_SUPPORT object are all left out, because they share this try block.
			json.put("DEVINFO_SOFTWARE_VERSION", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			json.put("DEVINFO_DISP_WIDTH", display.getWidth());
			json.put("DEVINFO_DISP_HEIGHT", display.getHeight());
			json.put("DEVINFO_MODEL", Build.MODEL);
			json.put("DEVINFO_OS_VERSION", String.valueOf(Build.VERSION.SDK_INT));
			json.put("DEVINFO_SUPPORT", jsonSupport);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		
		return json.toString();
	}

    /**
     * A null interfaceName matches the first interface listed. Any exception, a missing interface,
     * or an interface without a hardware address gives "".
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                // Each byte is formatted as two uppercase hex digits followed by ":". Formatter
                // treats a negative byte as unsigned, so -1 prints "FF". The bytes {0x0A, 0x1B}
                // become "0A:1B:", and the last colon is removed next.
                for (int idx=0; idx<mac.length; idx++) buf.append(String.format("%02X:", mac[idx]));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) { } // eat exceptions
        return "";
    }

	/**
	 * Memory 정보를 JSONObject형식으로 Return 합니다.
	 * @return strResult
	 */
	public static String MemoryInfo(Context context){
		JSONObject jsonResult = null;
		
		try {
			long token   = (Runtime.getRuntime().totalMemory()/1024); 
			long remain  = (Runtime.getRuntime().freeMemory()/1024);
			long used    = token - remain;
			jsonResult = new JSONObject();
			jsonResult.put("mem_total", token);
			jsonResult.put("mem_used", used);
			jsonResult.put("mem_free", remain);
			
		} catch(Exception e1){
			try {
				jsonResult = new JSONObject();
				jsonResult.put("mem_total", 0);
				jsonResult.put("mem_used", 0);
				jsonResult.put("mem_free", 0);
			} catch (Exception e2) {
				PLog.printTrace(e2);
			}
			PLog.printTrace(e1);
		}
		
		// 표준 로그를 남기도록 처리
		PLog.i("MEMORY", jsonResult.toString());
		
		return jsonResult.toString();
	}
	
	/**
	 * Returns "" when the package's version name can't be found.
	 */
	public static String getAppVersion(Context context){
		String strResult = "";
		try {
			strResult = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

			PLog.i("Application Info", "App version: "+strResult);
		} catch (PackageManager.NameNotFoundException e) {
			PLog.i("Application Info", "Not Found Version Name");
		}
		
		return strResult;
	}

	/**
	 * 두 version 비교
	 * @param strSourceVersion 기준 version
	 * @param strTargetVersion 비교 대상 version
	 * @return 1 : target이 높음, -1 : source가 높음, 0 : 같음, 99 : 오류
	 */
	public static int compareToVersion(String strSourceVersion, String strTargetVersion) {
		// 99 is the error result, returned for a null argument or a non-numeric part. For example,
		// "1.a" throws NumberFormatException and the catch returns 99.
		int intRet = 99;

		if ((strSourceVersion == null) || (strTargetVersion == null))
			return intRet;

		try {
			String[] strSource = strSourceVersion.split("\\.");
			String[] strTarget = strTargetVersion.split("\\.");

			// The nested conditional always evaluates to the shorter array's length, so only the
			// shared leading parts are compared here.
			int intForCount = strSource.length > strTarget.length ? strTarget.length : strSource.length < strTarget.length ? strSource.length : strSource.length;
			// Parts are compared as integers, not text. For example, "1.2" against "1.10" compares
			// 2 with 10 and returns 1, because the target is higher.
			for (int i = 0; i < intForCount; i++) {
				int intSource = Integer.parseInt(strSource[i]);
				int intTarget = Integer.parseInt(strTarget[i]);

				if (intSource < intTarget) {
					return 1;
				}
				else if (intSource > intTarget) {
					return -1;
				}
			}

			// source 자리수 > target 자리수
			if (strSource.length > intForCount) {
				for (int i = intForCount; i < strSource.length; i++) {
					if (Integer.parseInt(strSource[i]) > 0) {
						return -1;
					}
				}
			}
			// source 자리수 < target 자리수
			if (strTarget.length > intForCount) {
				for (int i = intForCount; i < strTarget.length; i++) {
					if (Integer.parseInt(strTarget[i]) > 0) {
						return 1;
					}
				}
			}

			intRet = 0;
		} catch (Exception e) {
			PLog.i(CLASS_TAG, "compareToVersion Exception Error");
			intRet = 99;
		}
		return intRet;
	}

	/**
	 * Returns {language, country, language-country}, all trimmed and lowercased. English in the US
	 * gives {"en", "us", "en-us"}; with no country, the third entry is just "en".
	 */
	public static String[] getAppLocaleInfo(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// From O on, Locale.getDefault is read instead of the resource configuration. setLocale
		// sets that default, so it reflects the last locale applied there.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			locale = context.getResources().getConfiguration().locale;
		}
		else{
			locale = Locale.getDefault();
		}

		String strLang = locale.getLanguage().trim().toLowerCase();
		String strCountry = locale.getCountry().trim().toLowerCase();
		String strLocale = strLang + (strCountry.equals("") ? "" : "-" + strCountry);
		String[] strLocales = {strLang, strCountry, strLocale};
		return strLocales;
	}


	/**
	 * Finds the first existing lang.js asset by falling back in steps. It tries the full locale
	 * (for example "ko-kr"), then the language alone ("ko"), then the default language and country
	 * from CommonLibHandler, and finally the folder-less "/res/locales/lang.js". strLocaleName
	 * must not be null.
	 */
	public static String getJSLocaleFilePath(Activity activity, String strLocaleName) {
		String strTempLocale = strLocaleName.trim().toLowerCase();
		String strLang = null;
		String strCountry = null;
		int nPos;

		// The value "system" is replaced by the app's current locale, so the same file lookup
		// applies to it.
		if(strTempLocale.equals("system")) { // system
			String[] strAppLocaleInfo = getAppLocaleInfo(activity);
			strLang = strAppLocaleInfo[0];
			strCountry = strAppLocaleInfo[1];
			strTempLocale = strCountry.trim().equals("") ? strLang : strLang + "-" + strCountry;
		}
		else {
			nPos = strTempLocale.indexOf("-");
			if(nPos < 0) {
				strLang = strTempLocale;
				strCountry = "";
			} else {
				strLang = strTempLocale.substring(0, nPos);
				strCountry = strTempLocale.substring(nPos+1);
			}
		}
		PLog.i("WNLoadLocaleInfo", "Locale[" + strTempLocale + "], strLang[" + strLang + "], strCountry[" + strCountry + "]");

		String strTempLocalePath = getLocalFilePath(activity, strTempLocale);
		if(!isExistFileInAsset(activity, strTempLocalePath)) {
			strTempLocalePath = getLocalFilePath(activity, strLang);
			if(!isExistFileInAsset(activity, strTempLocalePath)) {
				// Before the last two tries, the default locale is applied through setLocale, and
				// getAppLocaleInfo then reads that new default back. The folder-less path is
				// returned without checking that it exists.
				setLocale(activity, CommonLibHandler.getInstance().g_strDefaultLang, CommonLibHandler.getInstance().g_strDefaultCountry);
				String[] strAppLocaleInfo = getAppLocaleInfo(activity);
				strTempLocalePath = getLocalFilePath(activity, strAppLocaleInfo[2]);
				if(!isExistFileInAsset(activity, strTempLocalePath))
					strTempLocalePath = getLocalFilePath(activity, "");
				return strTempLocalePath;
			}
		}

		// setLocale receives the parsed country even when only the language-only file was found.
		setLocale(activity, strLang, strCountry);
		return strTempLocalePath;
	}

	/**
	 * The root directory prefix is added only when neither the develop-mode flag nor the
	 * first-executing flag is set. For example, "ko" gives root + "/res/locales/ko/lang.js", and
	 * "" gives the path with no locale folder.
	 */
	public static String getLocalFilePath(Context context, String strLocaleName) {
		StringBuffer strBuffer = new StringBuffer();
		if(!CommonLibHandler.getInstance().g_bDevelopMode && !CommonLibHandler.getInstance().g_bFirstExecuting)
			strBuffer.append(CommonLibHandler.getInstance().g_strRootDir);
		strBuffer.append("/res/locales/");
		if(!strLocaleName.equals("")) {
			strBuffer.append(strLocaleName);
			strBuffer.append("/");
		}
		strBuffer.append("lang.js");
		PLog.i("WNLoadLocaleInfo", "LocalePath["+strBuffer.toString()+"]");
		return strBuffer.toString();
	}

	public static boolean isExistFileInAsset(Context context, String strLocaleFilePath) {
		// Everything before the first "res/" is cut off, so the root prefix from getLocalFilePath
		// is dropped and the path becomes asset-relative. The path must contain "res/"; otherwise
		// substring(-1) throws before the try is reached.
		String strTempLocaleFilePath = strLocaleFilePath.substring(strLocaleFilePath.indexOf("res/"));
		boolean bIsExist = false;

		try {
			// Existence is tested by opening the asset; any exception counts as "not present".
			context.getAssets().open(strTempLocaleFilePath);
			bIsExist = true;
		} catch (Exception e) {}

		return bIsExist;
	}

	/**
	 * Locale 설정
	 * @param strSetLang
	 * @param strSetCountry
	 */
	public static void setLocale(Activity activity, String strSetLang, String strSetCountry) {
		// The country is uppercased for the Locale, but the stored value keeps the caller's case.
		Locale locale = null;
		if(strSetCountry == null || strSetCountry.equals(""))
			locale = new Locale(strSetLang);
		else
			locale = new Locale(strSetLang, strSetCountry.toUpperCase());

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		// Below O, a fresh Configuration carrying only the locale updates the base context's
		// resources. From O on, the existing configurations of both the activity and the
		// application context get the new locale, so both resource sets agree.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			config.locale = locale;
			activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
		}
		else{
			Resources resources = activity.getResources();
			Configuration configuration = resources.getConfiguration();
			configuration.setLocale(locale);
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());

			resources = activity.getApplicationContext().getResources();
			configuration = resources.getConfiguration();
			configuration.setLocale(locale);
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());

		}
		PLog.i("setLocale", "Locale-info set locale[" + locale.getLanguage().toLowerCase() + "]");
		PLog.i("setLocale", "Locale-info set CF_SAVED_LOCALE lang[" + strSetLang + "], country[" + strSetCountry + "]");

		// These stored keys are what getLocale reads back on the saved-locale paths.
		CommonLibUtil.setConfigInfomation("CF_SAVED_LOCALE_LANG", strSetLang, activity);
		CommonLibUtil.setConfigInfomation("CF_SAVED_LOCALE_COUNTRY", strSetCountry, activity);

		// From O on, when the app manifest's "lang" is "system", the applied values are also
		// stored under the LOCALE_SYSTEM_* keys.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(CommonLibHandler.getInstance().g_morpheus_appmanifest != null) {
				String strTempAppLocaleInfo = CommonLibHandler.getInstance().g_morpheus_appmanifest.optJSONObject("manifest").optString("lang");
				if (strTempAppLocaleInfo.equalsIgnoreCase("system")) {
					CommonLibUtil.setConfigInfomation("LOCALE_SYSTEM_LANG", strSetLang, activity);
					CommonLibUtil.setConfigInfomation("LOCALE_SYSTEM_COUNTRY", strSetCountry, activity);
				}
			}
		}
	}

	/**
	 *  저장된 local에 대한 변수값 읽은 반환
	 */
	public static String getLocale(Activity activity) {
		Configuration rc = activity.getResources().getConfiguration();
		Locale locale = rc.locale;
		String strLang;
		String strCountry;

		// For API 10 and below, the saved language and country are reapplied if the current
		// configuration differs. strLang is then cleared on purpose, so the result is built from
		// the saved locale in the fallback step below.
		if (Build.VERSION.SDK_INT <= 10) {
			strLang = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_LANG", activity);
			strCountry = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_COUNTRY", activity);

			Locale savedLocale;
			if (strCountry == null || strCountry.equals("")) {
				savedLocale = new Locale(strLang);
			} else {
				savedLocale = new Locale(strLang, strCountry.toUpperCase());
			}

			if (!locale.equals(savedLocale)) {
				setLocale(activity, strLang, strCountry);
				locale = savedLocale;
			}

			strLang = "";
			strCountry = "";
		} else {
			// Above API 10, the app manifest's "lang" setting picks the source: the stored
			// language and country normally, or the system locale when it is "system". This path
			// needs g_morpheus_appmanifest to be loaded.
			String strTempAppLocaleInfo = CommonLibHandler.getInstance().g_morpheus_appmanifest.optJSONObject("manifest").optString("lang");
			if(!strTempAppLocaleInfo.equalsIgnoreCase("system")) {
				strLang = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_LANG", activity);
				strCountry = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_COUNTRY", activity);
			}
			else {
				strLang = getSystemLocale(activity.getApplicationContext(), "language").toLowerCase();
				strCountry = getSystemLocale(activity.getApplicationContext(), "country").toLowerCase();
			}
		}

		// 언어값이 없으면 현재 Configuration의 locale 사용
		if (TextUtils.isEmpty(strLang)) {
			strLang = locale.getLanguage().toLowerCase();
			strCountry = locale.getCountry().toLowerCase();
		}

		// The language codes "in", "he" and "yi" are mapped to "id", "iw" and "ji". For example,
		// Hebrew in Israel is returned as "iw-il".
		if(strLang.equals("in"))
			strLang = "id";
		else if(strLang.equals("he"))
			strLang = "iw";
		else if(strLang.equals("yi"))
			strLang = "ji";

		PLog.i("setLocale", "Locale-info get strLang[" + strLang + "], strCountry[" + strCountry + "]");

		String strResultLocale = strCountry.trim().equals("") ? strLang : strLang + "-" + strCountry;
		return strResultLocale;
	}

	/**
	 * cache 디렉토리 하위 폴더의 파일 삭제
	 * @param context
	 */
	public static void clearCache(Context context) {
		// Boolean.valueOf is true only for the text "true", ignoring case. In that case, the cache
		// is left untouched.
		boolean bIsCache = Boolean.valueOf(CommonLibUtil.getVariableFromStorage("CACHE_ENABLE", context));
		if(bIsCache){
			Logger.i("CACHE ENABLE");
			return;
		}

		File cache = context.getCacheDir();
		if(cache != null && cache.isDirectory()){
			try{
				// Only files exactly one level below the cache directory are deleted. For example,
				// cache/x/b.tmp is removed, while cache/a.tmp and cache/x/y/c.tmp stay. If
				// listFiles returns null, the failure is caught and logged as a failed clean.
				File[] files = cache.listFiles();
				if(files.length > 0) {
					for(int i=0; i < files.length; i++) {
						File[] files2 = files[i].listFiles();
						if(files2 != null) {
							for(int j=0; j < files2.length; j++) {
								if(files2[j] != null && files2[j].isFile())
									files2[j].delete();
							}
						}
					}
				}
				Log.i("Cache", "cache is cleaned");
 			}catch(Exception e){
 				Log.e("Cache", "failed cache clean");
 			}
		}
	}

	/**
	 * Builds intSize spaces, so 3 gives "   ", and zero or a negative size gives "".
	 */
	public static String getPadding(int intSize) {
		StringBuffer strTemp = new StringBuffer(4);
		for(int i=0; i < intSize; i++){
			strTemp.append(" ");
		}
		return strTemp.toString();
	}

	public static boolean isOdd(int num) {
		return !isEven(num);
	}

	public static boolean isEven(int num) {
		// Tests the lowest bit, which also works for negatives: -3 & 1 is 1, so -3 is odd.
		return (num & 1) == 0;
	}

	
	/**
	 * R.Layout 등에서  데이터를 얻어옴
	 * @param context
	 * @param doc	Document Type
	 * @param idStr	데이터 Key
	 * @return	데이터 반환
	 */
	public static int getDynamicID(Context context, String doc, String idStr)
	{
		int	intResult = 0;

		// The doc "styleable" is resolved by reflection on the app's R$styleable class. Any other
		// doc is looked up with getIdentifier, which returns 0 when the name isn't found.
		if (doc.equals("styleable")) {
			intResult = getResourceAttrDeclareStyleableInt(context, idStr);
		}
		else {
			intResult = context.getResources().getIdentifier(idStr, doc, context.getPackageName());
		}

		return intResult;
	}

	/**
	 * Returns the int[] field named strContent in the app's R$<strType> class, or null.
	 */
	public static int[] getDynamicArray(Context context, String strType, String strContent) {
		return getResourceAttrDeclareStyleableIntArray(context, strType, strContent);
	}

	/**
	 * JSONObject 개체로부터 문자열을 얻어냄.
	 * @param obj		JSONObject 개체
	 * @param key		키값
	 * @param defvalue	기본값
	 * @return			출력값.
	 */
	public static String getJsonObjectToString(final JSONObject obj, final String key, final String defvalue) {
		String value;
		// A missing key or a null object gives defvalue. getString turns non-string values into
		// text, so a stored 5 comes back as "5".
		if ((obj != null) && obj.has(key)) {
			try {
				value = obj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
				return defvalue;
			}
		}
		else {
			return defvalue;
		}

		return value;
	}

    /**
     * Returns null for a null array. Each element goes through optString, so ["a", 1] gives {"a",
     * "1"}.
     */
    public static String[] toStringArray(final JSONArray jsonArray){
		if (jsonArray==null){
			return null;
		}
        try {
            String[] stringArray = new String[jsonArray.length()];

            for(int i =0; i < stringArray.length; i++){
                stringArray[i] = jsonArray.optString(i);
            }
            return stringArray;

        }
        catch (Exception e){
            return null;
        }

    }
	/**
	 * JSONObject 개체로부터 숫자값을 얻어냄.
	 * @param obj		JSONObject 개체
	 * @param key		키값
	 * @param defvalue	기본값
	 * @return			출력값.
	 */
	public static Integer getJsonObjectToInt(final JSONObject obj, final String key, final Integer defvalue) {
		// A missing or null key, or a null object, returns defvalue. A non-Integer value, such as a
		// Long or a String, throws ClassCastException.
		Integer value = null;
		if ((obj != null) && !obj.isNull(key)) {
			try {
				value = (Integer) obj.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (value == null)
		{
			return defvalue;
		}
		else
		{
			return value;
		}
	}
	
	/**
	 * 현재 시간 얻기
	 * @return yyyyMMddkkmmss 형식의 현재 시간
	 */
	public static String getCurrentTime() {
		// Gives 14 digits in the order year, month, day, hour, minute, second, using the default
		// locale and time zone. "kk" counts hours from 1 to 24, so midnight prints as 24, not 00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
		String strTime = sdf.format(Calendar.getInstance().getTime());
		return strTime;
	}

	/**
	 * Returns the language or country for strType "language" or "country", and null for any other
	 * type or for a caught reflection failure. Below N, the configuration comes from the system
	 * through ActivityManagerNative.getDefault; from N on, the context's own configuration is
	 * used.
	 */
	public static String getSystemLocale(Context context, String strType) {
		try {
			Class activityManagerNative = Class.forName("android.app.ActivityManagerNative");
			Method getDefault = activityManagerNative.getMethod("getDefault");
			getDefault.setAccessible(true);
			Object am = getDefault.invoke(activityManagerNative);

			Configuration config;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				Method getConfiguration = activityManagerNative.getMethod("getConfiguration");
				getConfiguration.setAccessible(true);
				config = (Configuration) getConfiguration.invoke(am);
			}
			else{
				config = context.getResources().getConfiguration();
			}

			if(strType.equals("language"))
				return config.locale.getLanguage();
			else if(strType.equals("country"))
				return config.locale.getCountry();

		} catch (ClassNotFoundException e) {
	   		e.printStackTrace();
		} catch (NoSuchMethodException e) {
	   		e.printStackTrace();
		} catch (IllegalAccessException e) {
	   		e.printStackTrace();
		} catch (IllegalArgumentException e) {
	   		e.printStackTrace();
		} catch (InvocationTargetException e) {
	   		e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * 문서 타입 확인
	 * @param context 컨텍스트 개체
	 * @param uri Intent#getData() Intent 데이터
	 * @return Mime Type
	 */
	public static String getMimeType(Context context, Uri uri) {
		String mimeType;

		// The URI must have a scheme. A content URI asks the ContentResolver for its type, and
		// anything else is looked up by file extension. For example, "photo.JPG" is lowercased to
		// "jpg", which gives "image/jpeg". The result is null when nothing is known.
		if(uri.getScheme().equals("content")) {
			ContentResolver cr = context.getContentResolver();
			mimeType = cr.getType(uri);
		}
		else {
			String strFileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strFileExtension.toLowerCase());
		}

		return mimeType;
	}
	
	/**
	 * java의 변수값은 표준 json포맷과 맞지 않기에 데이터의 '"'와 '\'에 대해서 처리 
	 * @param strJson
	 * @return strJson
	 */
	public static String convertStandardJSONString(String strJson) {
		// Escaped "\n" and "\r" pairs are swapped for markers before every backslash is removed,
		// then restored afterwards. Quotes around embedded objects are dropped too. So
		// {"a":"{\"b\":1}"} becomes {"a":{"b":1}}.
		String strTemp = strJson.replace("\\n", "^$n^!");
		strTemp = strTemp.replace("\\r", "^$r^!");
		strTemp = strTemp.replace("\\", "");
		strTemp = strTemp.replace("\"{", "{");
		strTemp = strTemp.replace("}\",", "},");
		strTemp = strTemp.replace("}\"", "}");
		strTemp = strTemp.replace("^$n^!", "\\n");
		strTemp = strTemp.replace("^$r^!", "\\r");
		return strTemp;
	}

	public static String toJS(String data) {
		// Backslashes are doubled first so the escapes added by the later steps aren't doubled
		// again. CRLF is replaced before LF, so it becomes a single "\n", and a lone "\r" is left
		// as is. For example, it's becomes it\'s.
		String strTemp = data.replace("\\", "\\\\");
		strTemp = strTemp.replace("\'", "\\\'");
		strTemp = strTemp.replace("\"", "\\\"");
		strTemp = strTemp.replace("\r\n", "\\n");
		strTemp = strTemp.replace("\n", "\\n");
		return strTemp;
	}

	/**
	 * Walks the tree depth-first and returns files only, never directories. A path that isn't a
	 * readable directory yields an empty list.
	 */
	public static List<File> getListFiles(File strDirPath) {
		List<File> lstResult =  new ArrayList<File>();
		File[] fileList = strDirPath.listFiles();

		if(fileList == null) return lstResult;

		for(File file: fileList) {
			if(file.isDirectory())
				lstResult.addAll(getListFiles(file));
			else
				lstResult.add(file);
		}

		return lstResult;
	}

	/**
	 * 각도 구하기
	 * @param strFilePath
	 * @return orientation
	 */
	public synchronized static int getImageExifOrientation(String strFilePath) {
		int degree = 0;
		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(strFilePath);
		} catch (IOException e) {
			PLog.e("exWNResizeImage", "cannot read exif");
		}

		if (exifInterface != null) {
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch(orientation){
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		}
		Logger.i("degree : " + degree);
		return degree;
	}

	/**
	 * Returns a string value from the application's manifest meta-data, or null when the package,
	 * the bundle or a String value under strKey is missing.
	 */
	public static String getMetadata(Context context , String strKey) {
		String strClientName = null;

		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai != null && ai.metaData != null)
				strClientName = ai.metaData.getString(strKey);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return strClientName;
	}

	/**
	 * Returns the same UUID for the same inputs on every call. From O on, it is a name-based (MD5)
	 * UUID of the ANDROID_ID bytes. Below O, the high half holds ANDROID_ID's hashCode and the low
	 * half holds the telephony device id's hashCode shifted into the upper 32 bits; a null device
	 * id is hashed as the text "null".
	 */
	public static String getDeviceId(Context context) {
        String strUUID;
        String strANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				UUID another = UUID.nameUUIDFromBytes(strANDROID_ID.getBytes("utf8"));
				strUUID = another.toString();
			}
        	else {
        		final String tmDevice = "" + ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				UUID another = new UUID(strANDROID_ID.hashCode(), ((long) tmDevice.hashCode()) << 32);
				strUUID = another.toString();
			}
        } catch (Exception e) {
            try {
            	strUUID = UUID.nameUUIDFromBytes(strANDROID_ID.getBytes("utf8")).toString();
            } catch (UnsupportedEncodingException e1) {
            	strUUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                e1.printStackTrace();
            }
        }
        Logger.i("createMobileDeviceUUID: " +strUUID);
        return strUUID;
    }

	public static ContextThemeWrapper getTheme(Context strContext) {
		ContextThemeWrapper contextThemeWrapper;
		// From KitKat on, the wrapper uses the theme chosen by getContextStyle; older versions
		// always use Theme_Panel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			contextThemeWrapper = new ContextThemeWrapper(strContext, getContextStyle(strContext));
		} else {
			contextThemeWrapper = new ContextThemeWrapper(strContext, android.R.style.Theme_Panel);
		}

		return contextThemeWrapper;
	}


	public static int getContextStyle(Context context) {
		// A KEY_THEME value must be a numeric style resource id. An empty value picks
		// Light_Dialog_Alert on KitKat and later. A non-numeric value throws in parseInt before
		// the assignment, so the DeviceDefault dialog style set first is kept.
		String strDataContextTheme = CommonLibUtil.getVariableFromStorage("KEY_THEME",context);
		int style = android.R.style.Theme_DeviceDefault_Dialog_NoActionBar;

		try {
			if (TextUtils.isEmpty(strDataContextTheme)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					style = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
				} else {
					style = android.R.style.Theme_Panel;
				}
			} else {
				style = Integer.parseInt(strDataContextTheme);
			}

		} catch (Exception e) {
		}
 
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			style =  android.R.style.Theme_Panel;
		}

		return  style;
	}

	/**
	 * Loads <package>.R$<contentText> and returns the public field named STYLEABLE_NAME as int[].
	 * The null receiver works because resource fields are static. A missing class or field, or a
	 * field that isn't an int[], returns null.
	 */
	public static final int[] getResourceAttrDeclareStyleableIntArray(Context context, String contentText, String STYLEABLE_NAME) {
		try {
			Class<?> rStyle = null;
			Class<?> clazz = Class.forName(context.getPackageName() + ".R$" + contentText);
			for (Field f : clazz.getFields()) {
				if(f.getName().equals(STYLEABLE_NAME)) {
					return (int[]) f.get(rStyle);
				}
			}
		} catch (Throwable t) {}
			return null;
	}

	/**
	 * Same lookup on R$styleable, but reads an int field; 0 when the class or field is missing or
	 * not an int.
	 */
	public static final int getResourceAttrDeclareStyleableInt(Context context, String STYLEABLE_NAME) {
		try {
			Class<?> rStyle = null;
			Class<?> clazz = Class.forName(context.getPackageName() + ".R$styleable");
			for (Field f : clazz.getFields()) {
				if(f.getName().equals(STYLEABLE_NAME)) {
					return f.getInt(rStyle);
				}
			}
		} catch (Throwable t) {}
		return 0;
	}

	// 지정한 action과 mime type을 처리하는 앱별 Intent 목록 (excludedComponents에 포함된 이름은 제외)
	public static List<Intent> getShareIntent(Context c, String intentAction, String mimetype, List<String> excludedComponents) {
		Intent it = new Intent(intentAction);
		it.setType(mimetype);
		List<ResolveInfo> resInfo = c.getPackageManager().queryIntentActivities(it, 0);
		List<Intent> intents = new ArrayList<Intent>();

		// No matching activity gives null, not an empty list. With matches, the list can still be
		// empty if every app was excluded.
		if(resInfo == null || resInfo.size()==0){
			return null;
		}

		// One Intent is added per resolved activity, each tied to that activity's package. A
		// package with two matching activities therefore appears twice.
		for (ResolveInfo ri : resInfo) {
			Logger.e(ri.activityInfo.packageName);
			if (excludedComponents == null) {
				Intent target = new Intent(intentAction);
				target.setType(mimetype);
				target.setPackage(ri.activityInfo.packageName);
				intents.add(target);
			} else {
				// An app is added once, and only when it matches none of the exclusions. Matching
				// is case-sensitive on the exclusion text against the lowercased names.
				boolean bExcluded = false;
				for(String excludedComponent :excludedComponents){
					if ((ri.activityInfo.packageName.toLowerCase().contains(excludedComponent))
							|| (ri.activityInfo.name.toLowerCase().contains(excludedComponent))) {
						bExcluded = true;
						break;
					}
				}
				if (!bExcluded) {
					Intent target = new Intent(intentAction);
					target.setType(mimetype);
					target.setPackage(ri.activityInfo.packageName);
					intents.add(target);
				}
			}
		}
		return intents;
	}

	/**
	 * Matches the URL's ending, case-sensitively, against extensionTITLE in order, and returns the
	 * entry at the same index in extensionTEXT. The two arrays must stay aligned one to one. For
	 * example, "clip.webm" gives "video/webm", while "photo.png", "x.JPG" or a URL ending in a
	 * query string gets the default "text/html".
	 */
	public static String getMimeType(String url){
		String type = "text/html";
		String extensionTITLE[] = { ".aac", ".abw", ".arc", ".avi", ".azw",".bin", ".bz", ".bz2", ".csh",".css", ".csv", ".doc", ".epub",".gif", ".htm", ".html", ".ico",".ics", ".jar", ".jpeg", ".jpg", ".js",".json", ".mid", ".midi", ".mpeg", ".mpkg",".odp",".ods",".odt",".oga",".ogv",".ogx", ".pdf",".ppt",".rar",".rtf",".sh",".svg",".swf",".tar",".tif",".tiff",".ttf",".vsd",".wav",".weba",".webm",".webp",".woff",".xhtml",".xls",".xml",".xul",".zip",".3gp",".3g2",".7z" };
		String extensionTEXT[] = { "audio/aac", "application/x-abiword", "application/octet-stream", "video/x-msvideo", "application/vnd.amazon.ebook", "application/octet-stream", "application/x-bzip", "application/x-bzip2", "application/x-csh", "text/css", "text/csv", "application/msword", "application/epub+zip", "image/gif", "text/html", "text/html", "image/x-icon", "text/calendar", "application/java-archive", "image/jpeg", "image/jpeg", "text/javascript", "application/json", "audio/midi", "audio/midi", "video/mpeg", "application/vnd.apple.installer+xml", "application/vnd.oasis.opendocument.presentation", "application/vnd.oasis.opendocument.spreadsheet", "application/vnd.oasis.opendocument.text", "audio/ogg", "video/ogg", "application/ogg", "application/pdf", "application/vnd.ms-powerpoint", "application/x-rar-compressed", "application/rtf", "application/x-sh", "image/svg+xml", "application/x-shockwave-flash", "application/x-tar", "image/tiff", "image/tiff", "application/x-font-ttf", "application/vnd.visio", "audio/x-wav", "audio/webm", "video/webm", "image/webp", "application/x-font-woff",  "application/xhtml+xml", "application/vnd.ms-excel", "application/xml", "application/vnd.mozilla.xul+xml", "application/zip", "video/3gpp", "video/3gpp2", "application/x-7z-compressed" };

		int i = 0;
		for(String strMimeType:extensionTITLE){
			if(url.endsWith(strMimeType)){
				type = extensionTEXT[i];
				Logger.i(type);
				return type;
			}
			i++;
		}

		return type;
	}

	/**
	 * Reads a static field of the app's <package>.BuildConfig by reflection, returning null when
	 * the class or field is missing or not accessible. Primitive values come back boxed, for
	 * example a boolean as Boolean.
	 */
	public static Object getBuildConfigValue (Context context, String fieldName) {
		try {
			Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
			Field field = clazz.getField(fieldName);
			return field.get(null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

}
