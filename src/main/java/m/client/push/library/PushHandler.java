/*
 * Holds one process-wide handler that reads push settings from an XML asset into a static
 * PushConfigInfo and then turns each public request (register, unregister, send, confirm, badge,
 * heartbeat, group) into a broadcast Intent. Each Intent's action is a package name plus
 * ACTION_UPNS or ACTION_GCM, and a BUNDLE extra names the operation. Routing depends on two fields
 * set during parsing: the property push type (ALL, UPNS or GCM as written) and the effective push
 * type (UPNS, GCM, or UPNC when data encryption is on). Many methods build the config lazily when
 * it is null, directly or through checkAllowCuid, while sendPushMessage and getPushPsid expect it
 * to exist already. FCM token work runs on AsyncTask threads, static timestamps throttle repeated
 * registration, and values that other components read are also written to storage through
 * PushUtils.
 */
package m.client.push.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.service.GCMReceiverService;
import m.client.push.library.service.LogNetworkManager;
import m.client.push.library.utils.FileUtils;
import m.client.push.library.utils.PushAESUtil;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Suppresses lint API-level warnings for the class; the executeOnExecutor calls below are already
 * guarded by SDK_INT checks.
 */
@SuppressLint("NewApi")
public class PushHandler 
{
	/**
	 * Values for sGcmRegType: registerPushService sets SERVICE_ONLY before a GCM-only
	 * registration, and registerServiceAndUser and registerServiceAndUserForChange set
	 * SERVICE_AND_USER before a GCM service-and-user registration.
	 */
	public static int REG_SERVICE_ONLY = 1;
	public static int REG_SERVICE_AND_USER = 2;
	public static int sGcmRegType = REG_SERVICE_ONLY;
	
	/**
	 * Static, so every caller shares one config; it stays null until a parse of the manifest asset
	 * succeeds, and removePushConfigInfo drops it.
	 */
	private static PushConfigInfo mPushConfigInfo;
	
	/**
	 * Makes the library banner print once per process, even if initPushConfigInfo runs again after
	 * removePushConfigInfo.
	 */
	static boolean isPrintLog = false;
	/**
	 * Set at the end of initPushConfigInfo whether or not parsing succeeded; while it is true,
	 * later init calls only apply the JSON URL overrides and return.
	 */
	public static boolean isPushInit = false;
	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance the
	 * class hands out.
	 */
	private static PushHandler pushHandlerInstance = null;
	
	/**
	 * Time in milliseconds of the last accepted registerPushService pass; starting at 0 lets the
	 * first call through the REGISTER_DELAY check.
	 */
	static long oldTime = 0;
	/**
	 * Same throttle as oldTime but kept apart for registerUpnsServiceAndUser, so the two paths do
	 * not block each other.
	 */
	static long oldUpnsTime = 0;
	
	/**
	 * Log tag used only for the one-time banner lines.
	 */
	String TAG = "UPNS";
	private PushHandler()
	{

	}
	
	/******************************************
	 * Public Interface
	 ******************************************/
	
	/**
	 * 
	 * Use this function to get PushHandler Instance
	 * @return PushHandler instance.
	 */
	public static PushHandler getInstance()
	{
		// The instance is created on the first call and reused afterwards.
		if (pushHandlerInstance == null)
		{
			pushHandlerInstance = new PushHandler();
		}

		return pushHandlerInstance;
	}
	
	/**
	 * Use this function to get PushConfigInfo instance
	 * @param context - Context
	 * @return PushConfigInfo - DTO (configuration information)
	 */
	public PushConfigInfo getPushConfigInfo(Context context)
	{
		// If the asset cannot be opened or parsed, mPushConfigInfo is never assigned and
		// isPushInit is still set, so this keeps returning null until removePushConfigInfo resets
		// the flag.
		if (mPushConfigInfo == null)
		{
			initPushConfigInfo(context);
		}
		
		return mPushConfigInfo;
	}

	/**
	 * Use this function remove PushConfigInfo instance
	 * - When settings are changed, the old configuration are removed.
	 * @return None
	 */
	public void removePushConfigInfo()
	{
		// Clears the object and the init flag, so the next init call rebuilds it.
		if (mPushConfigInfo != null) {
			mPushConfigInfo = null;
		}
		isPushInit = false;
	}
	
	/**
	 * Use this function to init PushConfigInfo instance
	 * @param context - Context
	 * @return None
	 */
	public void initPushConfigInfo(Context context) {
		initPushConfigInfo(context, null);
	}

	/**
	 * Use this function to init PushConfigInfo instance
	 * @param context - Context
	 * @param jsonConfig - (referred to the push developer guide)JSONObject used to change the core configuration
	 * @return None
	 */
	public void initPushConfigInfo(Context context, JSONObject jsonConfig)
	{	
		// The banner goes to the Android log once per process, before any configuration work.
		if (!isPrintLog) {
			Log.i(TAG, "============================ Push Library Info ============================");
			Log.i(TAG, "Push Library Release Version : 5.1.1.60");
			Log.i(TAG, "Push Library Release Date : 2021.07.16");
			Log.i(TAG, "Push Library Release TYPE : FCM");
			Log.i(TAG, "===========================================================================");

			isPrintLog = true;
		}
		
		// This block runs even when the config is already built, so a caller can change server
		// URLs on a live config; a key missing from the JSON is stored as an empty string, which
		// clears an earlier override.
		if (jsonConfig != null) 
		{
			String receiver_server_url = "";
			String upns_server_url = "";
			
			try 
			{
				if (jsonConfig.has("CUSTOM_RECEIVER_SERVER_URL")) 
				{
					receiver_server_url = jsonConfig.getString("CUSTOM_RECEIVER_SERVER_URL");
				}

				if (jsonConfig.has("CUSTOM_UPNS_SERVER_URL")) 
				{
					upns_server_url = jsonConfig.getString("CUSTOM_UPNS_SERVER_URL");
				} 					
				
				// These stored overrides are read again further down when the receiver, upns and
				// umpc elements are parsed, so they also win over the XML on a later full init.
				PushUtils.setStringToStorage("CUSTOM_RECEIVER_SERVER_URL", receiver_server_url, context);
				PushUtils.setStringToStorage("CUSTOM_UPNS_SERVER_URL", upns_server_url, context);	

				//전문서버 URL 세팅
				if (mPushConfigInfo != null && !TextUtils.isEmpty(receiver_server_url)) 
				{
					// Normalizes the URL to end with a slash, so a value ending in "/api" becomes
					// "/api/" and paths can be appended directly.
					if (!receiver_server_url.endsWith("/")) 
					{
						receiver_server_url = receiver_server_url + "/";
					}
					// Only the receiver URL is applied at once; the UPNS override is only stored
					// here and takes effect on the next full parse.
					mPushConfigInfo.setReceiverServerUrl(receiver_server_url);
					PushUtils.setStringToStorage("RECEIVER_SERVER_URL", receiver_server_url, context);
				}
				Log.i("Push", "CUSTOM URL SETTIING[" + receiver_server_url + "]");
			} 
			catch (JSONException e) 
			{
				// Only getString can throw here; the failure is logged and the rest of init still
				// runs.
				PushLog.e("PushHandler", "[initPushConfigInfo] Check user settings.");
			}
		}
		
		// Everything below builds a fresh config from the XML asset and runs only on the first
		// call or after isPushInit is cleared.
		if (isPushInit) 
		{
			return;
		}
		
		//AndroidManifest 정보의 broadcast 수신 서비스명을 취득한다.
		String[] checkBR = {
				"UPNS_MESSAGE_ARRIVED", "GCM_MESSAGE_ARRIVED",
				"ACTION_COMPLETED", "ACTION_GCM",
				"ACTION_UPNS"
		};

		// Looks up each listed broadcast action (prefixed with a dot) through AndroidXMLDecompress
		// and caches the receivers it returns in PushUtils, so later lookups skip the manifest
		// read.
		AndroidXMLDecompress axml = new AndroidXMLDecompress(context);
	
		for(String receiver:checkBR)
		{
			// Only actions with no cached entry are looked up, so a repeated init does not
			// overwrite earlier results.
			if (PushUtils.getPathAndroidManifestReceiver("."+receiver) == null)
			{
				PushUtils.putPathAndroidManifestReceiver("."+receiver, (ArrayList) axml.getReceivers(new String[]{"."+receiver}));
			}
		}
		
		InputStream inputStream = null;
		try 
		{
			// The asset path can be overridden in user storage; an empty stored value falls back
			// to res/Manifest.xml.
			String manifest = PushUtils.getUserStringFromStorage("KEY_MANIFEST_FILE", context, "res/Manifest.xml");
			if (TextUtils.isEmpty(manifest)) 
			{
				manifest = "res/Manifest.xml";
			}
			// If the asset is missing, the exception reaches the outer catch, mPushConfigInfo is
			// left as it was, and isPushInit is still set at the end.
			inputStream = context.getAssets().open(manifest);

			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(inputStream));
			// normalize() merges adjacent text nodes, so the item(0) text reads below see each
			// tag's whole value rather than a fragment.
			document.getDocumentElement().normalize();

			// The new config starts with UPNS for both push types; the receiver section below
			// replaces them with the configured type.
			mPushConfigInfo = new PushConfigInfo();
			mPushConfigInfo.setPushType("UPNS");
			mPushConfigInfo.setPropertyPushType("UPNS");
			
			try 
			{
				// Reads the text of the first security-indexes element; a missing element or empty
				// text throws and lands in the default branch below.
				String securityindexes = document.getElementsByTagName("security-indexes").item(0).getChildNodes().item(0).getNodeValue();
				mPushConfigInfo.setSecurityIndexes(securityindexes);
				mPushConfigInfo.setIsSecurityIndexes(true);
				
			} 
			catch (Exception e) 
			{
				// Without the tag, a built-in index list is used, the config is marked as not
				// using custom indexes, and KEY_IS_SECURITY is stored as false.
				PushLog.d("init", "security-indexes defalut setting.");
				mPushConfigInfo.setSecurityIndexes("0x4ba 0x36e 0x72f 0x7ab 0x243 0x276 0x4fa 0x77d 0x598 0x72e 0x21b 0x5de 0x267 0x296 0x5f2 0x694");
				mPushConfigInfo.setIsSecurityIndexes(false);
				PushUtils.setBoolToStorage("KEY_IS_SECURITY", false, context);
			}
				
			String NMS_APP_ID = "";
			boolean isProdyCode = false;
			NodeList pc = null;
			try 
			{
				// A project-id element marks an FCM-only setup: isProdyCode later forces the push
				// type to GCM and skips the storage migration step.
				pc = document.getElementsByTagName("project-id");
				if (pc != null && pc.item(0) != null) 
				{
					NMS_APP_ID = pc.item(0).getChildNodes().item(0).getNodeValue();
					Logger.i("project code :: " + NMS_APP_ID);
					isProdyCode = true;
				}
				else
				{
					// Without a project-id, the app id comes from the license file; the result is
					// stored under PACKAGE_NAME after the umpc section.
					NMS_APP_ID = FileUtils.getAppIdFromLicense(context);
				}
			} 
			catch (Exception e) 
			{
				NMS_APP_ID = FileUtils.getAppIdFromLicense(context);
			}
			
			//로그 설정
			try 
			{
				// Searches the whole document, so item(0) is the first log element anywhere in the
				// file; a value of "y" in any case turns on debug logging and the full logger
				// level.
				NodeList log = document.getElementsByTagName("log");
				if (log != null && log.item(0) != null) 
				{
					boolean isDebugOn = false;
					String value = log.item(0).getChildNodes().item(0).getNodeValue();
					if (value.equalsIgnoreCase("y")) 
					{
						isDebugOn = true;
					}
					PushLog.setDebugOn(isDebugOn);
					
					if (isDebugOn) 
					{
						PushLog.setUseLogging("Y", context);
						Logger.setLevel = PushLog.ALL;
					}
					else
					{
						PushLog.setUseLogging("N", context);
					}
				}
						
				// With no option element at all, storage encryption defaults to on.
				NodeList optionsNode = document.getElementsByTagName("option");
				
				if (optionsNode == null || optionsNode.getLength() == 0) 
				{
					PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", true, context);
				}
				
				// Each option element rewrites the same storage keys, so when several exist the
				// last one's values win.
				for (int i = 0; i < optionsNode.getLength(); i++) 
				{
					Element element = (Element) optionsNode.item(i);

					try
					{
						// Only a non-empty value other than "y" (for example "n") turns storage
						// encryption off; a missing tag or empty text keeps it on.
						String encrypt = element.getElementsByTagName("storage-encrypt").item(0).getChildNodes().item(0).getNodeValue();
						if (!TextUtils.isEmpty(encrypt) && !encrypt.equalsIgnoreCase("y")) 
						{
							PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", false, context);
						}
						else
						{
							PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", true, context);
						}
					} 
					catch (Exception e)
					{
						PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", true, context);
					}

					try
					{
						// The hostname is stored as given, or as an empty string when the tag is
						// missing or empty.
						String hostname = element.getElementsByTagName("openssl-hostname").item(0).getChildNodes().item(0).getNodeValue();
						if(TextUtils.isEmpty(hostname)) 
						{
							PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME", "", context);
						}
						else 
						{
							PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME", hostname, context);
						}
					}
					catch (Exception e)
					{
						PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME", "", context);
					}
					
					//refresh-token
					try
					{
						// Only "y" after trimming and lowercasing enables refresh-token
						// registration; registerGcmServiceAndUser then deletes the stored FCM
						// instance id before getting a new token.
						String isRefresh = element.getElementsByTagName("refresh-token").item(0).getChildNodes().item(0).getNodeValue();
						
						if(TextUtils.isEmpty(isRefresh)) 
						{
							PushUtils.setRefreshTokenRegist(context, false);
						}
						else if(isRefresh.trim().toLowerCase().equals("y"))
						{
							PushUtils.setRefreshTokenRegist(context, true);
						}
						else 
						{
							PushUtils.setRefreshTokenRegist(context, false);
						}
					}
					catch (Exception e)
					{
						PushUtils.setRefreshTokenRegist(context, false);
					}
					//FCM Broadcast
					try
					{
						// Same "y" rule as refresh-token, stored through
						// PushUtils.setBroadcastFcm; any other value, empty text or a missing tag
						// stores false.
						String isFcmBroadcast = element.getElementsByTagName("broadcast-fcm").item(0).getChildNodes().item(0).getNodeValue();
						
						if(TextUtils.isEmpty(isFcmBroadcast)) 
						{
							PushUtils.setBroadcastFcm(context, false);
						}
						else if(isFcmBroadcast.trim().toLowerCase().equals("y"))
						{
							PushUtils.setBroadcastFcm(context, true);
						}
						else 
						{
							PushUtils.setBroadcastFcm(context, false);
						}
					}
					catch (Exception e)
					{
						PushUtils.setBroadcastFcm(context, false);
					}
				}
				
				//데이터 암호화 AES
				if (!isProdyCode) 
				{
					// Migration runs only when no project-id was found: encryption off copies the
					// old encrypted store once through decryptProcess, while encryption on clears
					// KEY_IS_MIGRATION so a later switch to off migrates again.
					if (!PushUtils.getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) 
					{
						decryptProcess(context);
					}
					else
					{
						PushUtils.setUserBooleanToStorage("KEY_IS_MIGRATION", false, context);
					}
				}
				
				// Each receiver element rewrites the same config fields, so the last receiver
				// element decides when there are several.
				for (int i = 0; i < document.getElementsByTagName("receiver").getLength(); i++) {
					
					Element element = (Element) document.getElementsByTagName("receiver").item(i);
					
					//file 로그 설정
					try 
					{
						// "y" in any case turns file logging on; any other value disables it.
						String value = element.getElementsByTagName("file-log").item(0).getChildNodes().item(0).getNodeValue();
						mPushConfigInfo.setFileLog(value.toLowerCase().equals("y"));
						PushLog.d("init", "file log :"+mPushConfigInfo.getIsFileLog());
						
						if (mPushConfigInfo.getIsFileLog()) {
							PushLog.setUseFileLogging(context, "Y", true);
						} else {
							PushLog.setUseFileLogDisable();
						}
					} 
					catch (Exception e) 
					{
						PushLog.d("init", "allow-guest defalut setting : true");
						// A missing file-log tag leaves file logging off in the config.
						mPushConfigInfo.setFileLog(false);						
					}
					
					try 
					{
						// allow-guest controls checkAllowCuid: "y" allows empty or GUEST user ids,
						// other values reject them, and a missing tag allows them.
						String value = element.getElementsByTagName("allow-guest").item(0).getChildNodes().item(0).getNodeValue();
						mPushConfigInfo.setAllowGuest(value.toLowerCase().equals("y"));
						PushLog.d("init", "allow-guest :"+mPushConfigInfo.getAllowGuest());
					} 
					catch (Exception e) 
					{
						PushLog.d("init", "allow-guest defalut setting : true");
						mPushConfigInfo.setAllowGuest(true);
					}	

					String dataEncValue = "n";
					//pushtype
					String pushType = PushUtils.getStringFromStorage("EDIT_PUSH_TYPE", context);
					if (isProdyCode) 
					{
						pushType = "GCM";
					}
					
					if (TextUtils.isEmpty(pushType)) 
					{								
						// This read is not wrapped in its own try, so a missing android-push-type
						// tag ends parsing through the outer catch and leaves the remaining
						// receiver, umpc and upns settings unset.
						pushType = element.getElementsByTagName("android-push-type").item(0).getChildNodes().item(0).getNodeValue();
						PushLog.d("android - push - type ", "pushtype [" + pushType + "]");
					}
					else
					{
						PushLog.d("android - push - type  EDIT_PUSH_TYPE", "pushtype [" + pushType + "]");
					}
					
					// FCM is stored as GCM so every later comparison only has to check "GCM".
					if (pushType.equals("FCM")) 
					{
						pushType = "GCM";
					}
					
					// For ALL the effective type becomes UPNS while the property type keeps ALL;
					// for example android-push-type ALL gives push type UPNS and property type
					// ALL.
					if (pushType.equals("ALL")) 
					{
						mPushConfigInfo.setPushType("UPNS");
					}
					else
					{
						mPushConfigInfo.setPushType(pushType);
					}
					
					mPushConfigInfo.setPropertyPushType(pushType);
					PushLog.d("android - push - type  ", "setpushtype [" + mPushConfigInfo.getPushType() + "]");
					PushLog.d("android - push - type  ", "propertyPushType [" + mPushConfigInfo.getPropertyPushType() + "]");
					
					try 
					{
						// A missing data-encryption tag leaves the value at "n".
						dataEncValue = element.getElementsByTagName("data-encryption").item(0).getChildNodes().item(0).getNodeValue();
					} 
					catch (Exception e) 
					{
						// data-encryption 태그가 없으면 "n"으로 둔다.
					}
					
					//data encryption
					if (!TextUtils.isEmpty(dataEncValue) && dataEncValue.toLowerCase().trim().equals("y")) 
					{
						// Data encryption replaces whatever effective type was chosen above with
						// UPNC, so a GCM setting with data-encryption "y" also ends as UPNC.
						mPushConfigInfo.setPushType("UPNC");
						mPushConfigInfo.setDataEnc(true);
					}
					
					// The final effective type is stored under API_TYPE for other components.
					PushUtils.setStringToStorage("API_TYPE", mPushConfigInfo.getPushType(), context);
					PushLog.d("init", "data-encryption : "+dataEncValue);
					
					try 
					{
						String page = element.getElementsByTagName("page").item(0).getChildNodes().item(0).getNodeValue();
						// A leading slash is dropped, so "/index.html" is stored as "index.html".
						if(page.startsWith("/"))
						{
							page = page.substring(1, page.length());
						}
						mPushConfigInfo.setPushPage(page);
					} 
					catch (Exception e) 
					{
						PushLog.v("PushHandler", "page tag default setting.");
						mPushConfigInfo.setPushPage("");
					}	
					
					String serverUrl = "";
					try 
					{
						// A missing server tag leaves an empty URL, which the slash rule below
						// turns into "/"; a stored custom receiver URL replaces either value.
						serverUrl = element.getElementsByTagName("server").item(0).getChildNodes().item(0).getNodeValue();	
					} 
					catch (Exception e) 
					{
						PushLog.e("PushHandler", "Not exist upmc server tag.");	
					}
					if(!PushUtils.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL", context, "").equals(""))
					{
						serverUrl = PushUtils.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL", context);
					}
					
					if(!serverUrl.endsWith("/")){
						serverUrl = serverUrl + "/";
					}

					mPushConfigInfo.setReceiverServerUrl(serverUrl);
					
					PushUtils.setStringToStorage("RECEIVER_SERVER_URL", serverUrl, context);

					String logServerUrl = "";
					try 
					{
						logServerUrl = element.getElementsByTagName("log-server").item(0).getChildNodes().item(0).getNodeValue();	
					} 
					catch (Exception e) 
					{
						PushLog.i("PushHandler", "Not exist log server tag.");	
					}
					

					if(!PushUtils.getStringFromStorage("CUSTOM_LOG_SERVER_URL", context, "").equals(""))
					{
						logServerUrl = PushUtils.getStringFromStorage("CUSTOM_LOG_SERVER_URL", context);
					}

					// Only a non-empty log server URL is normalized with a trailing slash and
					// stored under LOG_SERVER_URL.
					if (!TextUtils.isEmpty(logServerUrl))
					{
						if (!logServerUrl.endsWith("/")){
							logServerUrl = logServerUrl + "/";
						}

						mPushConfigInfo.setLogServerUrl(logServerUrl);
						PushUtils.setStringToStorage("LOG_SERVER_URL", logServerUrl, context);
					}
					else
					{
						PushUtils.setStringToStorage("", logServerUrl, context);
					}
					
					NodeList timeout = element.getElementsByTagName("timeout");
					if (timeout != null && timeout.item(0) != null) 
					{
						// The timeout is kept as text in the config and as an int in storage; a
						// non-numeric value throws from parseInt and ends parsing through the
						// outer catch.
						String value = timeout.item(0).getChildNodes().item(0).getNodeValue();
						mPushConfigInfo.setTimeout(value);
						PushUtils.setIntToStorage("KEY_RECEIVER_SERVER_TIMEOUT", Integer.parseInt(value), context);
					}
					
					// A log element inside the receiver is applied after the document-wide one, so
					// its value decides the debug setting.
					NodeList receiverLog = element.getElementsByTagName("log");
					if (receiverLog.item(0) != null) 
					{
						boolean isDebugOn = false;
						String value = receiverLog.item(0).getChildNodes().item(0).getNodeValue();
						if (value.equalsIgnoreCase("y")) 
						{
							isDebugOn = true;
						}
						PushLog.setDebugOn(isDebugOn);
						if (isDebugOn) 
						{
							PushLog.setUseLogging("Y", context);
							Logger.setLevel = PushLog.ALL;
						}
						else
						{
							PushLog.setUseLogging("N", context);
						}
					}
						
					try 
					{
						String value = element.getElementsByTagName("device-type").item(0).getChildNodes().item(0).getNodeValue();
						// device-type defaults to "mobile"; registerUpnsService treats "stb"
						// specially by sending the set-top box id as the name.
						mPushConfigInfo.setDeviceType(value);
					} 
					catch (Exception e) 
					{
						PushLog.e("PushHandler", "device-type tag default setting.");
						mPushConfigInfo.setDeviceType("mobile");
					}	
					
					try 
					{
						String value = element.getElementsByTagName("version").item(0).getChildNodes().item(0).getNodeValue();
						// A missing version tag falls back to a fixed default string; the value is
						// sent with the register requests.
						mPushConfigInfo.setVersion(value);
					} 
					catch (Exception e) 
					{
						PushLog.e("PushHandler", "version tag default setting.");
						mPushConfigInfo.setVersion("4.0");
					}
					
					try 
					{
						String value = element.getElementsByTagName("customer-code").item(0).getChildNodes().item(0).getNodeValue();
						// A missing customer-code tag leaves an empty code.
						mPushConfigInfo.setCustomerCode(value);
					} 
					catch (Exception e) 
					{
						PushLog.i("PushHandler", "customer-code tag default setting.");
						mPushConfigInfo.setCustomerCode("");
					}
					
					try 
					{
						String value = element.getElementsByTagName("policy").item(0).getChildNodes().item(0).getNodeValue();
						// The policy defaults to "user"; other values make the GCM paths of ALL
						// setups send GUEST instead of the real user id.
						mPushConfigInfo.setServerPolicy(value);
					}
					catch (Exception e)
					{
						PushLog.e("PushHandler", "policy tag default setting.");
						mPushConfigInfo.setServerPolicy("user");
					}
					
					//show info
					try 
					{
						boolean isShowFailAcquireInfo = false;
						// Only "y" in any case stores true; any other value or a missing tag
						// stores false under KEY_IS_TOKEN_ACQUIRE_INFO.
						String value = element.getElementsByTagName("show-fail-acquire-token").item(0).getChildNodes().item(0).getNodeValue();
						if (value.toLowerCase().equals("y")) 
						{
							isShowFailAcquireInfo = true;
						}
						
						PushUtils.setBoolToStorage("KEY_IS_TOKEN_ACQUIRE_INFO", isShowFailAcquireInfo, context);
						PushLog.i("PushHandler", "show token info : "+isShowFailAcquireInfo);
						
					}
					catch (Exception e)
					{
						PushUtils.setBoolToStorage("KEY_IS_TOKEN_ACQUIRE_INFO", false, context);
					}
					
					//sender id setting
					try 
					{
	
						// Sender ids are read only for a GCM or FCM effective type or an ALL
						// property type; gcm-sender-id is tried first and fcm-sender-id is used
						// when the former is absent or empty.
						if (mPushConfigInfo.getPushType().equals("GCM")
								|| mPushConfigInfo.getPushType().equals("FCM")
								|| mPushConfigInfo.getPropertyPushType().equals("ALL"))
						{
							NodeList senderProjectNumberList = element.getElementsByTagName("gcm-sender-id");
							if (senderProjectNumberList == null || senderProjectNumberList.getLength() <= 0) 
							{
								senderProjectNumberList = element.getElementsByTagName("fcm-sender-id");
							}
							
							if (TextUtils.isEmpty(senderProjectNumberList.item(0).getChildNodes().item(0).getNodeValue())) 
							{
								senderProjectNumberList = element.getElementsByTagName("fcm-sender-id");
							}
							
							String value = senderProjectNumberList.item(0).getChildNodes().item(0).getNodeValue();
							mPushConfigInfo.setGcmSenderId(value);
							// The sender id is also copied into the static
							// PushConstants.GCM_SENDER_ID for code that reads it from there.
							PushConstants.GCM_SENDER_ID = value;
						}
					}
					catch (Exception e)
					{
	
						try 
						{
							// When the lookup above throws, for example because gcm-sender-id has
							// no text node, fcm-sender-id is read directly; if that also fails,
							// only an error is logged.
							String value = element.getElementsByTagName("fcm-sender-id").item(0).getChildNodes().item(0).getNodeValue();
							mPushConfigInfo.setGcmSenderId(value);
							PushConstants.GCM_SENDER_ID = value;
						}
						catch (Exception ex)
						{
							Logger.e("Not declared SENDER ID");
						}
					}
			
					try 
					{
						boolean usePhoneNumber = false;
						// Only "y" in any case enables use of the phone number; any other value or
						// a missing tag disables it.
						String value = element.getElementsByTagName("use-phone_number").item(0).getChildNodes().item(0).getNodeValue();
						if (value.toLowerCase().equals("y")) 
						{
							usePhoneNumber = true;
						}
	
						PushUtils.setUsePhoneNumber(context, usePhoneNumber);
					}
					catch (Exception e)
					{
						PushLog.e("PushHandler", "use-phone_number tag default setting. = false");
						PushUtils.setUsePhoneNumber(context, false);
					}
					
					try
					{
						String value = element.getElementsByTagName("use-permission").item(0).getChildNodes().item(0).getNodeValue();
						// The receive-permission flag is true only for "Y" in any case; a missing
						// tag stores false.
						boolean useReceivePermission = "Y".equalsIgnoreCase(value);
						mPushConfigInfo.setUsePermission(useReceivePermission);
						PushLog.d("PushHandler", "useReceivePermission: "+value);
					}
					catch (Exception e)
					{
						PushLog.d("PushHandler", "use-permission tag default setting. useReceivePermission: N");
						mPushConfigInfo.setUsePermission(false);
					}
				}
				
				// Each umpc element is handled in turn, so with several the last one's server URL
				// and timeout remain in storage.
				for (int i = 0; i < document.getElementsByTagName("umpc").getLength(); i++) 
				{
					String serverUrl = ""; 
					
					Element element = (Element) document.getElementsByTagName("umpc").item(i);
					try 
					{
						serverUrl = element.getElementsByTagName("server").item(0).getChildNodes().item(0).getNodeValue();
					} 
					catch (Exception e) 
					{
						PushLog.e("PushHandler", "Not exist umpc server tag.");
					}	
					
					try 
					{
						// A stored CUSTOM_UMPC_SERVER_URL replaces the XML server value before the
						// trailing slash is added.
						if (!TextUtils.isEmpty(PushUtils.getStringFromStorage("CUSTOM_UMPC_SERVER_URL", context, ""))) 
						{
							serverUrl = PushUtils.getStringFromStorage("CUSTOM_UMPC_SERVER_URL", context);
						}
						
						if(!serverUrl.endsWith("/"))
						{
							serverUrl = serverUrl + "/";
						}
						
						if (!TextUtils.isEmpty(serverUrl)) 
						{
							PushUtils.setStringToStorage("UMPC_SERVER_URL", serverUrl, context);
							PushLog.i("PushHandler", "umpc url : "+serverUrl);
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
					try 
					{
						// The timeout is trimmed and parsed as an int; a missing tag or
						// non-numeric text stores 30000 instead.
						serverUrl = element.getElementsByTagName("timeout").item(0).getChildNodes().item(0).getNodeValue();
						PushUtils.setIntToStorage("UMPC_UMPC_TIMEOUT", Integer.parseInt(serverUrl.trim()), context);
					} 
					catch (Exception e) 
					{
						PushUtils.setIntToStorage("UMPC_UMPC_TIMEOUT", 30000, context);
					}	
				}
				
				// Stores the project id, or the license app id when no project-id was found, under
				// PACKAGE_NAME.
				PushUtils.setStringToStorage("PACKAGE_NAME", NMS_APP_ID, context);
				
				// The upns section is parsed only when the effective type is not GCM, so a GCM
				// setup keeps the built-in UPNS defaults.
				if (!mPushConfigInfo.getPushType().equals("GCM")) 
				{
					for (int i = 0; i < document.getElementsByTagName("upns").getLength(); i++) 
					{
						Element element = (Element) document.getElementsByTagName("upns").item(i);
						
						if(element == null)
						{
							continue;
						}
						
						//---------------------------UPNS inapp || agent TYPE 설정----------------------------------//
						//Manifest.xml 설정정보에서 agent-classpath를 얻어오기 위한 설정
						// <agent-service-type>agent</agent-service-type> : agent 
						// <agent-service-type>inapp</agent-service-type> : inapp
						NodeList serviceTypeInfo = element.getElementsByTagName("agent-service-type");
						// The agent-service-type element must be present in each upns element: if
						// it is absent, item(0) is null, the read throws, and the outer catch ends
						// parsing.
						if (serviceTypeInfo != null) 
						{
							mPushConfigInfo.setUpnsServiceType(serviceTypeInfo.item(0).getChildNodes().item(0).getNodeValue());
						}
						
						// In agent mode the agent's apk name, package name and classpath are read;
						// getReceivedPackageName later addresses UPNS intents to that package.
						if ("agent".equals(mPushConfigInfo.getUpnsServiceType())) 
						{
							NodeList classpath = element.getElementsByTagName("agent-apk-name");
							if (classpath != null) 
							{
								mPushConfigInfo.setAgentApkName(classpath.item(0).getChildNodes().item(0).getNodeValue());
							}
							
							NodeList packageName = element.getElementsByTagName("agent-package-name");
							if (packageName != null) 
							{
								mPushConfigInfo.setAgentPackageName(packageName.item(0).getChildNodes().item(0).getNodeValue());
							}
							
							classpath = element.getElementsByTagName("agent-classpath");
							if (classpath != null) 
							{
								mPushConfigInfo.setUpnsClassPath(classpath.item(0).getChildNodes().item(0).getNodeValue());
							}	
						}
						//----------------------------------------------------------------------------//
						
						if (mPushConfigInfo.getPushType().equals("GCM")) {
							continue;
						}
						
						try 
						{
							// A missing agent-server-url tag leaves the config's UPNS URL as it
							// was; a stored CUSTOM_UPNS_SERVER_URL replaces it either way.
							mPushConfigInfo.setUpnsServerUrl(element.getElementsByTagName("agent-server-url").item(0).getChildNodes().item(0).getNodeValue());
						} 
						catch (Exception e) 
						{
							PushLog.d("PushHandler", "Not exist agent-server-url tag.");
						}
						
						if(!PushUtils.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", context, "").equals("")){
							mPushConfigInfo.setUpnsServerUrl(PushUtils.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", context));
						}
						// The restart interval is in seconds: "60" gives a keep-alive time of 60 *
						// 1000 = 60000 ms; without the tag "60" is used, and the MQTT keep-alive
						// wait is 10 seconds in both cases.
						NodeList agent_wifi_interval = element.getElementsByTagName("agent-restart-interval"); 
						if ((agent_wifi_interval != null) && (agent_wifi_interval.item(0) != null)) 
						{
							String value = agent_wifi_interval.item(0).getChildNodes().item(0).getNodeValue();
							mPushConfigInfo.setUpnsRestartInterval(value);
							
							try
							{
								// A non-numeric interval skips only the keep-alive time; the raw
								// text is still stored under RESTART_INTERVAL.
								long interval = Long.parseLong(value);
								Logger.e("restart interval : "+ interval);
								PushUtils.setKeepAliveTime(interval*1000, context);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							PushUtils.setStringToStorage("RESTART_INTERVAL", value, context);
							PushUtils.setMqttKeepAliveWaitSecs(10L, context);
						}
						else
						{
							PushUtils.setStringToStorage("RESTART_INTERVAL", "60", context);
							Logger.i("restart interval (default setting) :"+ 60);
							PushUtils.setKeepAliveTime(60*1000, context);
							PushUtils.setMqttKeepAliveWaitSecs(10L, context);
						}	
						
						NodeList agent_receive_confirm = element.getElementsByTagName("agent-receive-confirm"); 
						if ((agent_receive_confirm != null) && (agent_receive_confirm.item(0) != null)) 
						{
							String value = agent_receive_confirm.item(0).getChildNodes().item(0).getNodeValue();
							// The confirm type is stored only when the tag exists, so an earlier
							// stored value stays when it is missing.
							mPushConfigInfo.setReceiveConfirmType(value);
							PushUtils.setStringToStorage("KEY_RECEIVE_CONFIRM_TYPE", value, context);
						}
						
						try
						{
							String tmp = element.getElementsByTagName("reconnect-interval").item(0).getChildNodes().item(0).getNodeValue();
							
							// A missing tag or bad value throws into the catch, which keeps the
							// PushConstants defaults and logs them.
							onReconnectAndReallocateSetting(tmp);
							
							PushLog.d("PushHandler", "reconnect-interval: " + 
									" reconnect-interval1: " + PushConstants.RETRY_INTERVAL_CNT1 + 
									" reconnect-interval2: " + PushConstants.RETRY_INTERVAL_CNT2 + 
									" reconnect-interval3: " + PushConstants.RETRY_INTERVAL_CNT3);
						} 
						catch (Exception e)
						{
							PushLog.d("PushHandler", "reconnect-interval tag default setting: "+
							" reconnect-interval1: "+PushConstants.RETRY_INTERVAL_CNT1+
							" reconnect-interval2: "+PushConstants.RETRY_INTERVAL_CNT2+
							" reconnect-interval3: "+PushConstants.RETRY_INTERVAL_CNT3);
						}
						
						try
						{
							String tmp = element.getElementsByTagName("reallocate-interval").item(0).getChildNodes().item(0).getNodeValue();
							// Uses the same one-or-three-values format as reconnect-interval, but
							// fills the REALLOCATE_INTERVAL constants.
							onReallocateSetting(tmp);
							
							PushLog.d("PushHandler", "reallocate-interval: " + 
									" reallocate-interval1: " + PushConstants.REALLOCATE_INTERVAL_CNT1 + 
									" reallocate-interval2: " + PushConstants.REALLOCATE_INTERVAL_CNT2 + 
									" reallocate-interval3: " + PushConstants.REALLOCATE_INTERVAL_CNT3);
						} 
						catch (Exception e)
						{
							PushLog.d("PushHandler", "reallocate-interval tag default setting: "+
									" reallocate-interval1: "+PushConstants.REALLOCATE_INTERVAL_CNT1+
									" reallocate-interval2: "+PushConstants.REALLOCATE_INTERVAL_CNT2+
									" reallocate-interval3: "+PushConstants.REALLOCATE_INTERVAL_CNT3);
						}
						
						try
						{
							String tmp = element.getElementsByTagName("retry-regist-count").item(0).getChildNodes().item(0).getNodeValue();
							// The retry count is kept as text in PushConstants.MAX_ATTEMPTS
							// without checking that it is a number.
							PushConstants.MAX_ATTEMPTS = tmp;
						} 
						catch (Exception e)
						{
							PushLog.d("PushHandler", "retry-regist-count tag default setting. retry-regist-count: "+ PushConstants.MAX_ATTEMPTS);
						}
						
						try 
						{
							String mqttTimeout = element.getElementsByTagName("mqtt-timeout").item(0).getChildNodes().item(0).getNodeValue();
							
							if(TextUtils.isEmpty(mqttTimeout)) 
							{
								mqttTimeout = String.valueOf(10);
							}
							int mqttTimeoutSec = Integer.parseInt(mqttTimeout);
							// Timeouts are at least 4 seconds: "2" becomes 4, empty text becomes
							// 10, and non-numeric text falls to the catch, which stores 10.
							if(mqttTimeoutSec <= 4)
							{
								mqttTimeoutSec = 4;
							}
							
							PushUtils.setIntToStorage("KEY_MQTT_TIMEOUT", mqttTimeoutSec, context);
							PushLog.d("PushHandler", "mqtt-timeout: " + mqttTimeout);
						}
						catch (Exception e)
						{
							PushLog.d("PushHandler", "mqtt-timeout tag default setting. mqtt-timeout: 10");
							PushUtils.setIntToStorage("KEY_MQTT_TIMEOUT", 10, context);
						}
					}
				}
					
			} 
			catch (Exception e)
			{
				// Any failure after the config object exists ends parsing here but keeps the
				// partly filled config.
				e.printStackTrace();
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		finally 
		{
			// The asset stream is closed whether parsing succeeded or not.
			if (inputStream != null) 
			{
				try 
				{
					inputStream.close();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Set even after a failed parse, so a retry needs removePushConfigInfo or clearing
		// isPushInit as changePushService does.
		isPushInit = true;
	}
	
	/**
	 * 암호화 정보 마이그레이션 처리
	 * @param context - Context
	 * @return None
	 */
	private void decryptProcess(Context context)
	{
		// KEY_IS_MIGRATION makes the copy run at most once until initPushConfigInfo clears the
		// flag when storage encryption is on.
		if (!PushUtils.getUserBooleanFromStorage("KEY_IS_MIGRATION", context, false)) 
		{
			try 
			{
				// Reads the older PUSH_CONFIG_40 preferences file of this package;
				// MODE_MULTI_PROCESS asks Android to reload it across processes.
				SharedPreferences lpush = context.getApplicationContext()
						.getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
				Map<String, ?> infos = lpush.getAll();
				
				if (infos == null) 
				{
					PushUtils.setUserBooleanToStorage("KEY_IS_MIGRATION", true, context);
				}
				else
				{
					// Each entry is copied by type into user storage; entries of other types, such
					// as float or string set, are skipped.
					for (String key : infos.keySet()) 
					{
						Object obj = infos.get(key);
						try 
						{
							PushAESUtil aesUtil = PushAESUtil.getInstance(context);
							if (obj instanceof String) 
							{
								String value = lpush.getString(key, "");
								if (!TextUtils.isEmpty(key)) 
								{
									try 
									{
										// Both the value and the key are decrypted; if the key
										// fails to decrypt after the value succeeded, the
										// decrypted value is stored under the raw key.
										value = aesUtil.decrypt(value);
										PushUtils.setUserStringToStorage(aesUtil.decrypt(key), value, context);
									} 
									catch (Exception e)
									{
										// Falls back to copying the key and value unchanged when
										// decryption throws.
										PushUtils.setUserStringToStorage(key, value, context);
									}
								}
							}
							else if (obj instanceof Boolean) 
							{
								// Non-string entries were stored unencrypted, so they are copied
								// without going through PushAESUtil.
								PushUtils.setUserBooleanToStorage(key, lpush.getBoolean(key, false), context);
							}
							else if (obj instanceof Integer) 
							{
								PushUtils.setUserIntToStorage(key, lpush.getInt(key, 0), context);
							}
							else if (obj instanceof Long) 
							{
								PushUtils.setUserLongToStorage(key, lpush.getLong(key, 0L), context);
							}
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
					
					// Marked done after the loop even if single entries failed, so those entries
					// are not retried.
					PushUtils.setUserBooleanToStorage("KEY_IS_MIGRATION", true, context);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * [Use UPNS && FCM] 사용자가 사용중인 푸시 정보를 다른 푸쉬로 변경한다.<br>
	 * - UPNS -> FCM or FCM -> UPNS<br>
	 * @param context - Context
	 * @param reConfig - (referred to the push developer guide)This json object is used to change the core configuration
	 * @return None
	 */
	public void changePushService(final Context context, JSONObject reConfig)
	{
		// Builds the config first so the current effective type can be compared with the requested
		// one.
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}

		try 
		{
			String oldPushType = mPushConfigInfo.getPushType();
			
			// getString throws when EDIT_PUSH_TYPE is missing; the catch at the end then logs it
			// and nothing changes.
			String pushType = reConfig.getString("EDIT_PUSH_TYPE");
			
			// An empty type, or one equal to the current effective type, leaves the setup as it
			// is; for example UPNS to UPNS returns here.
			if (TextUtils.isEmpty(pushType) || pushType.equals(oldPushType)) 
			{
				PushLog.e("PushHandler", "changePushService editPushType: " + pushType);
				PushLog.e("PushHandler", "changePushService savedPushType: " + oldPushType);
				return;
			}
			
			// Stored before re-init so that initPushConfigInfo picks up the new type through its
			// EDIT_PUSH_TYPE lookup.
			PushUtils.setStringToStorage("EDIT_PUSH_TYPE", pushType, context);

			// A GCM setup releases its FCM registration, a UPNS setup sends the UPNS for-change
			// unregister, and any other type, such as UPNC, does both.
			if ("GCM".equals(oldPushType)) 
			{
				unregisterGcmServiceForChange(context);
			}
			else if ("UPNS".equals(oldPushType))
			{
				unregisterUpnsServiceForChange(context);
			}
			else
			{
				unregisterGcmServiceForChange(context);
				unregisterUpnsServiceForChange(context);
			}

			// The config is read again so that the stored EDIT_PUSH_TYPE takes effect.
			isPushInit = false;
			initPushConfigInfo(context);

			String userId = "";
			String cname = "";
			// The user id and name come from reConfig when given, otherwise from storage with
			// GUEST as the default.
			if (reConfig.has("CUID")) {
				userId = reConfig.getString("CUID");
			} else {
				userId = PushUtils.getStringFromStorage("CUID", context, "GUEST");
			}

			if (reConfig.has("CNAME")) {
				cname = reConfig.getString("CNAME");
			} else {
				cname = PushUtils.getStringFromStorage("CNAME", context, "GUEST");
			}

			// With allow-guest off and no real user id, the switch stops after unregistering and
			// does not register again.
			if (!checkAllowCuid(context, userId)) {
				return;
			}

			final String registId = userId;
			final String registName = cname;
			
			// new Handler() binds to the calling thread's Looper, so this must be called from a
			// thread with a Looper; registration runs 500 ms later, after the unregister work has
			// started.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run() 
				{
					registerServiceAndUserForChange(context, registId, registName);
				}
			}, 500);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * UPNS Service를 시작한다.
	 * - Manifest.xml 에서 지정한 UPNS인 경우에만 동작한다.
	 * @param context - Context
	 * @return None
	 */
	public void startPushService(Context context)
	{
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		
		// Starts only for non-GCM types and only once a UPNS server URL is stored; the whole
		// config travels as the push_config_info extra.
		if (!mPushConfigInfo.getPushType().equals("GCM")
			// UPNS URL 정보가 저장된 경우에만 서비스를 시작한다.
			&& PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null) != null)
		{
			Intent pushServiceIntent = new Intent(context.getPackageName() + ".START_PUSHSERVICE");
			pushServiceIntent.putExtra("push_config_info", mPushConfigInfo);
			PushUtils.sendBroadcast(context, pushServiceIntent);
		}
	}
	
	/**
	 * UPNS Service를 중지한다.
	 * - Manifest.xml 에서 지정한 UPNS인 경우에만 동작한다.
	 * @param context - Context
	 * @return None
	 */
	public void stopPushService(Context context)
	{
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}

		Logger.i("stop service");

		// Only non-GCM types send the stop broadcast, since a GCM setup has no UPNS service to
		// stop.
		if (!mPushConfigInfo.getPushType().equals("GCM") 
				&& !mPushConfigInfo.getPushType().equals("FCM")) {
			Intent intent = new Intent(context.getPackageName() + ".STOP_PUSHSERVICE");
			PushUtils.sendBroadcast(context, intent);
		}
	}
	
	/**
	 * stop upns service
	 * - if use GCM, unregister upns service
	 * @param context
	 */
	public void stopUPNSService(Context context)
	{
		if (mPushConfigInfo == null) 
		{
			initPushConfigInfo(context);
		}

		Logger.i("stop upns service");
		
		//GCM | FCM
		try 
		{
			// Sends the stop broadcast only for GCM or FCM effective types; any exception, for
			// example a null push type, is ignored.
			if (mPushConfigInfo.getPushType().equals("GCM") 
					|| mPushConfigInfo.getPushType().equals("FCM")) 
			{
				Intent intent = new Intent(context.getPackageName() + ".STOP_PUSHSERVICE");
				PushUtils.sendBroadcast(context, intent);
			}
		} 
		catch (Exception e) 
		{

		}
	}
	
	/**
	 * 저장된 CUID, CNAME으로 단말을 서버에 등록한다.<br>
	 * @param context
	 */
	public void registPushUser(Context context)
	{
		// Uses the stored user id and name, each defaulting to GUEST when nothing is stored.
		String userId = PushUtils.getStringFromStorage("CUID", context, "GUEST");
		String cname = PushUtils.getStringFromStorage("CNAME", context, "GUEST");
		registPushUser(context, userId, cname);
	}
	
	/**
	 * 단말을 서버에 등록한다.<br>
	 * - ALL 타입인 경우<br>
	 * 		정책이 USER이면 GCM으로 등록한 뒤, UPNS(UPNS or UPNC)로 등록한다.<br>
	 * - 그 외의 경우<br>
	 * 		설정된 푸시 타입(UPNS 또는 GCM)으로 USER(CUID, PNSID)를 등록한다.<br>
	 *
	 * @param context
	 * @param uid - 단말에 등록할 CUID<BR>
	 * @param uname - 단말에 등록할 CNAME<BR>
	 */
	public void registPushUser(Context context, String uid, String uname)
	{
		// checkAllowCuid also builds the config when it is null, so the push type reads below have
		// a config to use.
		if (!checkAllowCuid(context, uid)) {
			return;
		}

		// ALL with the "user" policy registers with GCM and then UPNS; ALL with another policy
		// registers with UPNS only; an effective UPNS type goes to UPNS, and any other type to the
		// GCM variant.
		if (mPushConfigInfo.getPropertyPushType().equals("ALL"))
		{
			if (mPushConfigInfo.getServerPolicy().equals("user")) {
				registGcmPushUser(context, uid, uname);
			}

			registUpnsPushUser(context, uid, uname);
		} 
		else if (mPushConfigInfo.getPushType().equals("UPNS"))
		{
			registUpnsPushUser(context, uid, uname);
		}
		else
		{
			registGcmPushUser(context, uid, uname);
		}
	}

	/**
	 * UPNS or UPNC로 User를 등록한다.
	 * @param context
	 * @param uid
	 * @param uname
	 */
	private void registUpnsPushUser(Context context, String uid, String uname) 
	{
		if (!checkAllowCuid(context, uid)) {
			return;
		}

		// The payload bundles app, device and user ids with the server URLs and restart interval
		// the UPNS receiver needs.
		PushServiceInfo psinfo = new PushServiceInfo();
		psinfo.setAppId(PushUtils.getAppId(context));
		psinfo.setDeviceId(PushUtils.getDeviceId(context));
		psinfo.setCuid(uid);
		psinfo.setCname(uname);
		psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());	
		psinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		psinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
		
		Intent intent;
		
		// Both branches send the same .UPNS_REG_USER request and differ only in the PNSID, UPNS or
		// UPNC, with the PSID read from UPNS_PSID.
		if (mPushConfigInfo.getPushType().equals("UPNS")) 
		{
			psinfo.setPnsid("UPNS");
			psinfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_REG_USER");
		}
		else
		{	
			psinfo.setPnsid("UPNC");
			psinfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_REG_USER");
		}
		
		intent.putExtra("regist_push_info", psinfo);
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * GCM으로 User를 등록한다.
	 * @param context
	 * @param uid
	 * @param uname
	 */
	private void registGcmPushUser(Context context, String uid, String uname) 
	{
		if (!checkAllowCuid(context, uid)) {
			return;
		}

		PushServiceInfo psinfo = new PushServiceInfo();
		psinfo.setAppId(PushUtils.getAppId(context));
		psinfo.setDeviceId(PushUtils.getDeviceId(context));
		psinfo.setCuid(uid);
		psinfo.setCname(uname);
		psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());	
		psinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		psinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
		psinfo.setPnsid("GCM");
		// The GCM request uses the FCM token stored under GCM_PSID as its PSID.
		psinfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
		
		Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_REG_USER");
		intent.putExtra("regist_push_info", psinfo);
		PushUtils.sendBroadcast(context, intent);
	}
	
	/**
	 * 저장된 CUID, CNAME으로 단말을 서버에서 등록 해제한다.<br>
	 *
	 * @param context
	 */
	public void unregistPushUser(Context context)
	{
		// Same stored defaults as registPushUser, so unregistering with nothing stored targets the
		// GUEST user.
		String userId = PushUtils.getStringFromStorage("CUID", context, "GUEST");
		String cname = PushUtils.getStringFromStorage("CNAME", context, "GUEST");
		unregistPushUser(context, userId, cname);
	}
	
	/**
	 * 단말을 서버에서 등록 해제한다.<br>
	 * - ALL 타입인 경우<br>
	 * 		정책이 USER이면 GCM에서 등록 해제한 뒤, UPNS(UPNS or UPNC)에서 등록 해제한다.<br>
	 * - 그 외의 경우<br>
	 * 		설정된 푸시 타입(UPNS 또는 GCM)에서 USER(CUID, PNSID)를 등록 해제한다.<br>
	 *
	 * @param context
	 * @param uid
	 * @param uname
	 */
	public void unregistPushUser(Context context, String uid, String uname)
	{
		if (!checkAllowCuid(context, uid)) {
			return;
		}

		// Mirrors registPushUser: ALL with the "user" policy leaves GCM and then UPNS, ALL with
		// another policy leaves UPNS only, and the effective type decides otherwise.
		if (mPushConfigInfo.getPropertyPushType().equals("ALL")) 
		{
			if (mPushConfigInfo.getServerPolicy().equals("user")) 
			{
				unregistGcmPushUser(context, uid, uname);
			}

			unregistUpnsPushUser(context, uid, uname);
		}
		else if (mPushConfigInfo.getPushType().equals("UPNS")) 
		{
			unregistUpnsPushUser(context, uid, uname);
		}
		else
		{
			unregistGcmPushUser(context, uid, uname);
		}
	}

	/**
	 * UPNS or UPNC로 User를 등록해제한다.
	 * @param context
	 */
	private void unregistUpnsPushUser(Context context, String uid, String uname) 
	{
		if (!checkAllowCuid(context, uid)) {
			return;
		}

		PushServiceInfo psinfo = new PushServiceInfo();
		psinfo.setAppId(PushUtils.getAppId(context));
		psinfo.setDeviceId(PushUtils.getDeviceId(context));
		psinfo.setCuid(uid);
		psinfo.setCname(uname);
		psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		psinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		psinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

		Intent intent;
		
		// As with registration, only the PNSID differs between UPNS and UPNC; the request name is
		// .UPNS_UNREG_USER in both.
		if (mPushConfigInfo.getPushType().equals("UPNS")) 
		{
			psinfo.setPnsid("UPNS");
			psinfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_UNREG_USER");
		}
		else
		{	
			psinfo.setPnsid("UPNC");
			psinfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_UNREG_USER");
		}
		intent.putExtra("regist_push_info", psinfo);
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * GCM으로 User를 등록해제한다.
	 */
	private void unregistGcmPushUser(Context context, String uid, String uname) 
	{
		if (!checkAllowCuid(context, uid)) {
			return;
		}

		// Builds the GCM unregister payload with the token stored under GCM_PSID and sends it as
		// .GCM_UNREG_USER on ACTION_GCM.
		PushServiceInfo psinfo = new PushServiceInfo();
		psinfo.setAppId(PushUtils.getAppId(context));
		psinfo.setDeviceId(PushUtils.getDeviceId(context));
		
		if (mPushConfigInfo.getServerPolicy().equals("user")) 
		{
			psinfo.setCuid(uid);
		}
		else
		{
			
			psinfo.setCuid("GUEST");
			Logger.w("UnRegister GCM [ GUEST ]");
		}
		psinfo.setCuid(uid);
		psinfo.setCname(uname);
		psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());	
		psinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		psinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
		psinfo.setPnsid("GCM");
		psinfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));

		Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_UNREG_USER");
		intent.putExtra("regist_push_info", psinfo);
		PushUtils.sendBroadcast(context, intent);
	}
	
	/**
	 * GCM, UPNS(UPNS or UPNC)로 단말을 등록한다.<br>
	 * - ALL 타입인 경우<br>
	 * 		등록 간격(REGISTER_DELAY)이 지났으면 GCM과 UPNS로 등록한다.<br>
	 * - UPNS 계열인 경우<br>
	 * 		UPNS, UPNC(암호화 설정에 따라)로 등록한다.<br>
	 * - 그 외의 경우<br>
	 * 		GCM으로 등록한다.<br>
	 *
	 * @param context
	 */
	public void registerPushService(Context context)
	{
		if (mPushConfigInfo == null) 
		{
			initPushConfigInfo(context);
		}
		
		// ALL setups are throttled: with oldTime at 0 the first call registers with both GCM and
		// UPNS, and a second call within REGISTER_DELAY ms returns without sending anything.
		if (mPushConfigInfo.getPropertyPushType().equals("ALL")) 
		{
			long currentTime = System.currentTimeMillis();
			if (currentTime - oldTime <= PushConstants.REGISTER_DELAY) 
			{
				Logger.v("not yet time to regServiceAndUser.");
				return;
			}
			oldTime = currentTime;
			registerGcmService(context);
			registerUpnsService(context);
		}
		else if (PushUtils.isUpns(mPushConfigInfo.getPushType()))
		{
			// For UPNS-family types the registration is sent before the time check, so the check
			// never blocks it and only decides whether oldTime moves forward.
			registerUpnsService(context);
			long currentTime = System.currentTimeMillis();
			if (currentTime - oldTime <= PushConstants.REGISTER_DELAY) 
			{
				Logger.v("not yet time to regServiceAndUser.");
				return;
			}
			oldTime = currentTime;
		}
		else
		{
			// GCM-only setups register the service alone and are not throttled here.
			sGcmRegType = REG_SERVICE_ONLY;
			registerGcmService(context);
		}
	}

	/**
	 * GCM, UPNS(UPNS or UPNC)로 단말을 등록해제한다.<br>
	 * - ALL 타입인 경우<br>
	 * 		GCM과 UPNS(UPNS or UPNC)를 등록해제 한다.<br>
	 * - 그 외의 경우<br>
	 * 		설정된 푸시 타입(UPNS 또는 GCM)에서 등록해제한다.<br>
	 *
	 * @param context
	 */
	public void unregisterPushService(Context context)
	{
		if (mPushConfigInfo == null) 
		{
			initPushConfigInfo(context);
		}

		// ALL leaves both services; a type PushUtils.isUpns accepts leaves UPNS only, and any
		// other type leaves GCM only.
		if (mPushConfigInfo.getPropertyPushType().equals("ALL")) 
		{
			unregisterGcmService(context);
			unregisterUpnsService(context);
		}
		else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) 
		{
			unregisterUpnsService(context);
		}
		else
		{
			unregisterGcmService(context);
		}
	}
	
	/**
	 * UPNS 단말을 (UPNS or UPNC)로 등록한다.
	 * @param context
	 */
	private void registerUpnsService(Context context) 
	{
		// In inapp mode the local UPNS service is started first when it is not running and a UPNS
		// server URL is stored.
		if (getPushConfigInfo(context).getUpnsServiceType().equals("inapp")) 
		{
			if (!PushUtils.isServiceRunning(context)) 
			{
				// UPNS URL 정보가 저장된 경우에만 서비스를 시작한다.
				if (PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null) != null)
				{
					startPushService(context);
				}	
				PushLog.d("PushHandler", "registerUpnsService start pushservice!!");
			}
		}

		PushServiceInfo psinfo = new PushServiceInfo();
		psinfo.setAppId(PushUtils.getAppId(context));
		psinfo.setDeviceId(PushUtils.getDeviceId(context));
		psinfo.setPhoneNum(PushUtils.getPhoneNumber(context));
	
		psinfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		
		String pnsid = "UPNS";
		// The PNSID is UPNS for ALL setups and the effective type otherwise; with data encryption
		// on it becomes UPNC unless the effective type is GCM.
		if ("ALL".equals(mPushConfigInfo.getPropertyPushType())) 
		{
			pnsid = "UPNS";
		}
		else
		{
			pnsid = mPushConfigInfo.getPushType();
		}
		
		if (mPushConfigInfo.getPushType().equals("GCM") || !mPushConfigInfo.getIsDataEnc())
		{
			psinfo.setPnsid(pnsid);
		}
		else
		{
			psinfo.setPnsid("UPNC");
		}
		
		// The user id and name come from storage with GUEST as the default, and the allow-guest
		// check runs after the payload is built.
		String cuid = PushUtils.getStringFromStorage("CUID", context, "GUEST");
		psinfo.setCuid(cuid);
		String cname = PushUtils.getStringFromStorage("CNAME", context, "GUEST");
		psinfo.setCname(cname);
		psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		psinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		psinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
		psinfo.setServerPolicy(mPushConfigInfo.getServerPolicy());
		
		if (!checkAllowCuid(context, psinfo.getCuid())) {
			return;
		}
		
		psinfo.setVersion(mPushConfigInfo.getVersion());
		
		// For stb devices the name sent is the box id from PushUtils.getStdId, or the stored
		// STB_ID when that is empty; with neither, the stored name stays.
		if (mPushConfigInfo.getDeviceType().equals("stb")) 
		{
			String stdid = PushUtils.getStdId();
			
			if (TextUtils.isEmpty(stdid)) 
			{
				stdid = PushUtils.getStringFromStorage("STB_ID", context);
			}
			if (!TextUtils.isEmpty(stdid)) 
			{
				psinfo.setCname(stdid);
			}
		}
		
		// In agent mode the request goes to the agent's package, otherwise to this app's package.
		String packageName = getReceivedPackageName(context);
       
		//Agent에서 앱으로 Intent를 수신할 수 있도록 PackageName 설정 (agent 모드)
		Intent intent = null;
		intent =new Intent(packageName + ".ACTION_UPNS");
	
		intent.putExtra("BUNDLE", ".UPNS_REG_PUSHSERVICE");
		intent.putExtra("regist_push_info", psinfo);
		PushLog.d("PushHandler", "registerUpnsService sendBroadcast!!");
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * UPNS 단말을 등록해제한다.
	 * @param context
	 */
	private void unregisterUpnsService(Context context) 
	{	
		// Always addressed to this app's package, even in agent mode.
		Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_UNREG_PUSHSERVICE");
		PushUtils.sendBroadcast(context, intent);
	}

	private void unregisterUpnsServiceForChange(Context context) 
	{	
		// Differs from unregisterUpnsService only in its request name, which tells the receiver
		// the unregister is part of a push type change.
		Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE");
		PushUtils.sendBroadcast(context, intent);
	}
	
	/**
	 * 단말의 서비스 등록정보를 확인한다.
	 * @param context
	 */
	public void getResigterService(Context context) 
	{
		if (mPushConfigInfo == null) 
		{
			initPushConfigInfo(context);
		}

		// ALL queries both UPNS and GCM, an effective GCM type queries GCM only, and any other
		// type, including UPNC, queries UPNS only.
		if (mPushConfigInfo.getPropertyPushType().equals("ALL")) 
		{	
			getUpnsRegisterService(context);
			getGCMRegisterService(context);
		}
		else if (mPushConfigInfo.getPushType().equals("GCM")) 
		{
			getGCMRegisterService(context);
		}
		else
		{
			getUpnsRegisterService(context);
		}
	}
	
	/**
	 * 단말의 서비스 등록정보를 확인한다.
	 * @param context
	 */
	private void getUpnsRegisterService(Context context) 
	{
		PushServiceInfo psinfo = new PushServiceInfo();
		psinfo.setAppId(PushUtils.getAppId(context));
		
		String pnsid = "UPNS";
		// Uses the same PNSID choice as registerUpnsService, so the query names the service the
		// device registered with.
		if ("ALL".equals(mPushConfigInfo.getPropertyPushType())) 
		{
			pnsid = "UPNS";
		}
		else
		{
			pnsid = mPushConfigInfo.getPushType();
		}
		
		if (mPushConfigInfo.getPushType().equals("GCM") || !mPushConfigInfo.getIsDataEnc())
		{
			psinfo.setPnsid(pnsid);
		}
		else
		{
			psinfo.setPnsid("UPNC");
		}
		

		psinfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		
		psinfo.setCuid(PushUtils.getStringFromStorage("CUID", context));
		psinfo.setDeviceId(PushUtils.getDeviceId(context));
		psinfo.setPhoneNum(PushUtils.getPhoneNumber(context));
		psinfo.setCname(PushUtils.getStringFromStorage("CNAME", context));
		psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		
		// With allow-guest off and no stored user id, no query is sent.
		if (!checkAllowCuid(context, psinfo.getCuid())) {
			return;
		}
		
		String packageName = getReceivedPackageName(context);
		       
		//Agent에서 앱으로 Intent를 수신할 수 있도록 PackageName 설정 (agent 모드)
		Intent intent = new Intent(packageName + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_IS_REGISTERED_SERVICE");
		intent.putExtra("upns_checkon_info", psinfo);
		PushLog.d("PushHandler", "[getUpnsRegisterService] getRegister upns service sendBroadcast!!");
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * 단말의 서비스 등록정보를 확인한다.
	 * @param context
	 */
	private void getGCMRegisterService(Context context) 
	{
		PushServiceInfo psinfo = new PushServiceInfo();
		psinfo.setAppId(PushUtils.getAppId(context));
		psinfo.setPnsid("GCM");
		psinfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
		// The user id for the GCM query comes from PushUtils.getCUID with an empty default and the
		// GCM type.
		String cuid = PushUtils.getCUID(context, "", "GCM");
		psinfo.setCuid(cuid);
		psinfo.setDeviceId(PushUtils.getDeviceId(context));
		psinfo.setPhoneNum(PushUtils.getPhoneNumber(context));
		psinfo.setCname(PushUtils.getStringFromStorage("CNAME", context));
		psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());

		if (!checkAllowCuid(context, psinfo.getCuid())) {
			return;
		}

		//Agent에서 앱으로 Intent를 수신할 수 있도록 PackageName 설정 (agent 모드)
		String packageName = getReceivedPackageName(context);
		
		// Addressed like the UPNS query, to the agent package in agent mode, and carried under the
		// same upns_checkon_info extra key.
		Intent intent = new Intent(packageName + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_IS_REGISTERED_SERVICE");
		intent.putExtra("upns_checkon_info", psinfo);
		PushLog.d("PushHandler", "[getGCMRegisterService] getRegister gcm service sendBroadcast!!");
		PushUtils.sendBroadcast(context, intent);
	}

	public void registerServiceAndUser(Context context, String uid, String uname)
	{
		if (mPushConfigInfo == null) 
		{
			initPushConfigInfo(context);
		}

		if (!checkAllowCuid(context, uid)) {
			return;
		}

		// For ALL, the GCM side gets the real user only under the "user" policy and GUEST/GUEST
		// otherwise, while the UPNS side always gets the given user.
		if (mPushConfigInfo.getPropertyPushType().equals("ALL"))
		{
			if (mPushConfigInfo.getServerPolicy().equals("user"))
			{
				registerGcmServiceAndUser(context, uid, uname);
			}
			else
			{
				registerGcmServiceAndUser(context, "GUEST", "GUEST");
			}
			registerUpnsServiceAndUser(context, uid, uname);
		}
		else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) 
		{
			registerUpnsServiceAndUser(context, uid, uname);
		}
		else
		{
			// Marks the GCM registration as service-and-user before starting the token task.
			sGcmRegType = REG_SERVICE_AND_USER;
			registerGcmServiceAndUser(context, uid, uname);
		}
	}
	
	public void registerServiceAndUserForChange(Context context, String uid, String uname)
	{
		if (!checkAllowCuid(context, uid)) {
			return;
		}

		// Unlike registerServiceAndUser, ALL always passes the real user here;
		// registerGcmServiceAndUserForChange swaps in GUEST itself when the policy is not "user".
		if (mPushConfigInfo.getPropertyPushType().equals("ALL"))
		{
			registerGcmServiceAndUserForChange(context, uid, uname);
			registerUpnsServiceAndUserForChange(context, uid, uname);
		}
		else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) 
		{
			registerUpnsServiceAndUserForChange(context, uid, uname);
		}
		else
		{
			sGcmRegType = REG_SERVICE_AND_USER;
			registerGcmServiceAndUserForChange(context, uid, uname);
		}
	}
	
	private void registerUpnsServiceAndUser(Context context, String uid, String uname)
	{
		if (!checkAllowCuid(context, uid)) {
			return;
		}

		// Throttled by its own timestamp: a second call within REGISTER_DELAY ms of the last
		// accepted one returns before anything is sent.
		long currentTime = System.currentTimeMillis();
		if (currentTime - oldUpnsTime <= PushConstants.REGISTER_DELAY) 
		{
			Logger.v("not yet time to regServiceAndUser.");
			return;
		}
		oldUpnsTime = currentTime;

		if (getPushConfigInfo(context).getUpnsServiceType().equals("inapp")) 
		{
			if (!PushUtils.isServiceRunning(context)) 
			{
				if (PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null) != null) 
				{
					startPushService(context);
				}

				PushLog.d("PushHandler", "[registerUpnsServiceAndUser] start pushservice!!");
			}
		}
		
		// The name is stored before the request, so later stored-value paths send the same CNAME.
		PushUtils.setStringToStorage("CNAME", uname, context);

		PushServiceInfo psinfo = new PushServiceInfo();
		psinfo.setAppId(PushUtils.getAppId(context));
		psinfo.setCuid(uid);
		psinfo.setDeviceId(PushUtils.getDeviceId(context));	
		psinfo.setPhoneNum(PushUtils.getPhoneNumber(context));
		
		psinfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		
		// Same PNSID rule as registerUpnsService: ALL uses UPNS, other setups use the effective
		// type, and data encryption switches to UPNC unless the type is GCM.
		String pnsid = "UPNS";
		if("ALL".equals(mPushConfigInfo.getPropertyPushType())) 
		{
			pnsid = "UPNS";
		}
		else
		{
			pnsid = mPushConfigInfo.getPushType();
		}
		
		if(mPushConfigInfo.getPushType().equals("GCM") || !mPushConfigInfo.getIsDataEnc())
		{
			psinfo.setPnsid(pnsid);
		}
		else
		{
			psinfo.setPnsid("UPNC");
		}

		psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		psinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		psinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
		psinfo.setVersion(mPushConfigInfo.getVersion());
		psinfo.setCname(uname);
		
		String packageName = getReceivedPackageName(context);
		//Agent에서 앱으로 Intent를 수신할 수 있도록 PackageName 설정 (agent 모드)
		Intent intent = null;
		intent = new Intent(packageName + ".ACTION_UPNS");
	
		intent.putExtra("BUNDLE", ".UPNS_REG_SERVICE_AND_USER");
		intent.putExtra("regist_push_info", psinfo);
		PushLog.d("PushHandler", "[registerUpnsServiceAndUser] sendBroadcast!!");
		PushUtils.sendBroadcast(context, intent);
	}

	private void registerUpnsServiceAndUserForChange(Context context, String uid, String uname)
	{
		// Has no REGISTER_DELAY throttle, so a push type change always sends its registration.
		if (!checkAllowCuid(context, uid)) {
			return;
		}

		if (getPushConfigInfo(context).getUpnsServiceType().equals("inapp")) 
		{
			if (!PushUtils.isServiceRunning(context)) 
			{
				if (PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null) != null) 
				{
					startPushService(context);
				}

				PushLog.d("PushHandler", "[registerUpnsServiceAndUserForChange] start pushservice!!");
			}
		}
		
		PushUtils.setStringToStorage("CNAME", uname, context);

		PushServiceInfo psinfo = new PushServiceInfo();
		psinfo.setAppId(PushUtils.getAppId(context));
		psinfo.setCuid(uid);
		psinfo.setDeviceId(PushUtils.getDeviceId(context));	
		psinfo.setPhoneNum(PushUtils.getPhoneNumber(context));
		
		psinfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		
		String pnsid = "UPNS";
		if("ALL".equals(mPushConfigInfo.getPropertyPushType())) 
		{
			pnsid = "UPNS";
		}
		else
		{
			pnsid = mPushConfigInfo.getPushType();
		}
		
		if(mPushConfigInfo.getPushType().equals("GCM") || !mPushConfigInfo.getIsDataEnc())
		{
			psinfo.setPnsid(pnsid);
		}
		else
		{
			psinfo.setPnsid("UPNC");
		}

		psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		psinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
		psinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
		psinfo.setVersion(mPushConfigInfo.getVersion());
		psinfo.setCname(uname);
		
		String packageName = getReceivedPackageName(context);
		//Agent에서 앱으로 Intent를 수신할 수 있도록 PackageName 설정 (agent 모드)
		Intent intent = null;
		intent = new Intent(packageName + ".ACTION_UPNS");
	
		// The for-change request name lets the receiver tell this registration apart from a normal
		// service-and-user registration.
		intent.putExtra("BUNDLE", ".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE");
		intent.putExtra("regist_push_info", psinfo);
		PushLog.d("PushHandler", "[registerUpnsServiceAndUserForChange] sendBroadcast!!");
		PushUtils.sendBroadcast(context, intent);
	}
	
	
	private String getReceivedPackageName(Context context) {
		//Agent에서 앱으로 Intent 를 수신할 수 있도록 PackageName 설정 (agent 모드)
		String packageName = context.getPackageName();
		// Agent mode only changes the target package; this is the one place the agent package is
		// chosen for UPNS requests.
		if(getPushConfigInfo(context).getUpnsServiceType().equals("agent"))
		{
			packageName = getPushConfigInfo(context).getAgentPackageName();
		}
		return packageName;
	}
	
	private void registerGcmService(Context context)
	{
		if(mPushConfigInfo == null) 
		{
			initPushConfigInfo(context);
		}
		
		// FCM token lookup blocks, so it runs in doInBackground; the result string is always empty
		// and unused.
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) 
			{
				String msg = "";
				try 
				{
					boolean isNetConnect = PushUtils.checkNetwork(context);
					if (isNetConnect) 
					{
						// Gets the FCM token through PushUtils using the current config; an empty
						// token is logged and still sent as the PSID.
						String regId = PushUtils.getFcmToken(context, mPushConfigInfo);
						if (TextUtils.isEmpty(regId) && PushUtils.mIsSendLog) 
						{
							LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm token is null"));
						}
						PushLog.d("PushHandler", "registerGcmService regId:: " + regId);
			
						PushServiceInfo psinfo = new PushServiceInfo();
						psinfo.setAppId(PushUtils.getAppId(context));
						psinfo.setDeviceId(PushUtils.getDeviceId(context));	
						psinfo.setPhoneNum(PushUtils.getPhoneNumber(context));
						psinfo.setPsid(regId);
						psinfo.setPnsid("GCM");
						psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
						psinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
						psinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
						psinfo.setServerPolicy(mPushConfigInfo.getServerPolicy());
					
						
						// Sends .GCM_REG_PUSHSERVICE without the user fields; unlike the
						// service-and-user path, the token is not stored here.
						Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
						intent.putExtra("BUNDLE", ".GCM_REG_PUSHSERVICE");
						intent.putExtra("regist_push_info", psinfo);
						PushUtils.sendBroadcast(context, intent);
					} 
					else 
					{
						// Without a network nothing is sent and only an error is logged.
						Logger.e("Network is Not Support");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (PushUtils.mIsSendLog)
					{
						LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(e));
					}
					// Any failure is reported to the log server when sending logs is enabled, and
					// showFailAcquireToken is called.
					PushUtils.showFailAcquireToken(context);
				}

				return msg;
			}
		 };
		 // From API 11, executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in parallel with
		 // other AsyncTasks instead of one by one.
		 if (Build.VERSION.SDK_INT >= 11)
		 {
			 asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		 }
		 else
		 {
			 asyncTask.execute(new Void[] {null, null, null});
		 }
	}
	
	public void registerGcmServiceAndUser(Context context, String uid, String uname)
	{
		if(mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params)  
			{
				String msg = "";
				try
				{
					boolean isNetConnect = PushUtils.checkNetwork(context);
					if (isNetConnect) 
					{
						PushLog.d("PushHandler","Firebase App Init");
						// Firebase must be initialized before FirebaseInstanceId is used in this
						// background thread.
						FirebaseApp.initializeApp(context);
						// With refresh-token on and a token already stored, deleteInstanceId
						// invalidates it so the lookup below returns a new token.
						if(PushUtils.isRefreshTokenRegist(context)) 
						{
							Logger.i("delete fcm token");
							String oldToken = PushUtils.getStringFromStorage("GCM_PSID", context, "");
							
							if(!TextUtils.isEmpty(oldToken)) 
							{
								Logger.i("old token : " + oldToken );
								FirebaseInstanceId.getInstance().deleteInstanceId();
							}
						}
						
						PushLog.d("PushHandler","Firebase App Init end ");
						String regId = PushUtils.getFcmToken(context, mPushConfigInfo);
						PushLog.d("PushHandler", "[registerGcmServiceAndUser] regId: " + regId);
						if (TextUtils.isEmpty(regId)) 
						{
							if (PushUtils.mIsSendLog) 
							{
								LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm token is null"));
							}
							Logger.e("fcm token is null");
						}
						
						// The user id and name are stored only for GCM setups; for other types the
						// UPNS paths own those values.
						if(mPushConfigInfo.getPushType().equals("GCM")){
							PushUtils.setStringToStorage("CUID", uid, context);
							PushUtils.setStringToStorage("CNAME", uname, context);
						}

						// The token is stored even when empty, so a failed lookup overwrites the
						// previous GCM_PSID.
						PushUtils.setStringToStorage("GCM_PSID", regId, context);
						
						PushServiceInfo psinfo = new PushServiceInfo();
						psinfo.setAppId(PushUtils.getAppId(context));
						psinfo.setCuid(uid);
						psinfo.setCname(uname);
						psinfo.setDeviceId(PushUtils.getDeviceId(context));	
						psinfo.setPhoneNum(PushUtils.getPhoneNumber(context));
						
						psinfo.setPsid(regId);
						psinfo.setPnsid("GCM");
						psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
						psinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
						psinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
						psinfo.setVersion(mPushConfigInfo.getVersion());
					
						Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
						intent.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER");
						intent.putExtra("regist_push_info", psinfo);
						PushUtils.sendBroadcast(context, intent);
					} 
					else 
					{
						Logger.e("Network is Not Support");
					}
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					if (PushUtils.mIsSendLog)
					{
						LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(e));
					}
					PushUtils.showFailAcquireToken(context);
				}
				return msg;
			}
		};
		if (Build.VERSION.SDK_INT >= 11)
		{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else
		{
			asyncTask.execute(new Void[] {null, null, null});
		}
	}
	
	private void registerGcmServiceAndUserForChange(final Context context, final String uid, final String uname)
	{
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) 
			{
				String msg = "";
				try 
				{
					// The config is built inside the background thread, because this path can run
					// with no earlier init.
					if(mPushConfigInfo == null) 
					{
						initPushConfigInfo(context);
					}
					
					boolean isNetConnect = PushUtils.checkNetwork(context);
					if (isNetConnect)
					{
						String regId = PushUtils.getFcmToken(context, mPushConfigInfo);
						PushLog.d("PushHandler", "[registerGcmServiceAndUserForChange] regId: " + regId);
						if (TextUtils.isEmpty(regId))
						{
							if (PushUtils.mIsSendLog) 
							{
								LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm token is null"));
							}
							Logger.e("fcm token is null");
						}
						
						if(mPushConfigInfo.getPushType().equals("GCM")) 
						{
							PushUtils.setStringToStorage("CUID", uid, context);
							PushUtils.setStringToStorage("CNAME", uname, context);
						}
						
						PushUtils.setStringToStorage("GCM_PSID", regId, context);
						
						PushServiceInfo psinfo = new PushServiceInfo();
						psinfo.setAppId(PushUtils.getAppId(context));
						
						// Under a policy other than "user" the GCM side registers as GUEST while
						// the given name is still sent.
						if(mPushConfigInfo.getServerPolicy().equals("user")) 
						{
							psinfo.setCuid(uid);
						}
						else
						{
							
							psinfo.setCuid("GUEST");
							Logger.w("UnRegister GCM [ GUEST ]");
						}
						psinfo.setCname(uname);
						psinfo.setDeviceId(PushUtils.getDeviceId(context));	
						psinfo.setPhoneNum(PushUtils.getPhoneNumber(context));
						
						psinfo.setPsid(regId);
						psinfo.setPnsid("GCM");
						psinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
						psinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
						psinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
						psinfo.setVersion(mPushConfigInfo.getVersion());
						Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
						intent.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER_FOR_CHANGE");
						intent.putExtra("regist_push_info", psinfo);
						PushUtils.sendBroadcast(context, intent);
					} 
					else 
					{
						Logger.e("Network is Not Support");
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					if (PushUtils.mIsSendLog)
					{
						LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(e));
					}
					PushUtils.showFailAcquireToken(context);
				}
				return msg;
			}
		 };
		 if (Build.VERSION.SDK_INT >= 11)
		 {
			 asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		 }
		 else 
		 {
			 asyncTask.execute(new Void[] {null, null, null});
		 }
	}
	
	/**
	 * FCM 토큰을 삭제하고 GCM 서비스를 등록해제한다.
	 * @param context
	 */
	private void unregisterGcmService(final Context context) 
	{
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) 
			{
				
				String msg = "";
				try 
				{
					if(mPushConfigInfo == null) 
					{
						initPushConfigInfo(context);
					}
					
					FirebaseApp.initializeApp(context);
					// The FCM instance id is deleted first; deleteInstanceId blocks and throws
					// IOException, which the catch below logs, skipping the server unregister.
					FirebaseInstanceId.getInstance().deleteInstanceId();
					String psid = PushUtils.getStringFromStorage("GCM_PSID", context);
					PushServiceInfo psinfo = new PushServiceInfo();
					// The payload is built with GUEST unless the policy is "user", mirroring
					// registration.
					if(mPushConfigInfo.getServerPolicy().equals("user")) 
					{
						psinfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
					}
					else
					{
						psinfo.setCuid("GUEST");
						Logger.w("UnRegister GCM [ GUEST ]");
					}
					psinfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
					psinfo.setAppId(PushUtils.getAppId(context));
					psinfo.setDeviceId(PushUtils.getDeviceId(context));
					psinfo.setPhoneNum(PushUtils.getPhoneNumber(context));
					psinfo.setPnsid("GCM");
					psinfo.setPsid(psid);
				
					// GCMReceiverService performs the server unregistration; its completion
					// callback broadcasts ACTION_COMPLETED with API_TYPE GCM and the result map as
					// text.
					new GCMReceiverService() 
					{
						@Override
						public void taskCompleted(Map<String, String> resultMap) 
						{
							PushLog.d("unregisterGcmService", "[unregisterGcmService] task Completed! resultCode : "+resultMap.toString());
							Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							intent.putExtra("API_TYPE", "GCM");
							intent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
							intent.putExtra("RESULT", resultMap.toString());
							
							PushUtils.sendBroadcast(context, intent);
						}
					}.unRegistService(context);
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
				return msg;
			}
		 };
		 if (Build.VERSION.SDK_INT >= 11)
		 {
			 asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		 }
		 else
		 {
			 asyncTask.execute(new Void[] {null, null, null});
		 }
	}
	
	private void unregisterGcmServiceForChange(final Context context) 
	{
		
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) 
			{
				String msg = "";
				
				try 
				{
					if(mPushConfigInfo == null) 
					{
						initPushConfigInfo(context);
					}
					
					FirebaseApp.initializeApp(context);
					FirebaseInstanceId.getInstance().deleteInstanceId();
					String psid = PushUtils.getStringFromStorage("GCM_PSID", context);
					
					PushServiceInfo psinfo = new PushServiceInfo();
					if(mPushConfigInfo.getServerPolicy().equals("user")) 
					{
						psinfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
					}
					else
					{
						psinfo.setCuid("GUEST");
						Logger.w("UnRegister GCM [ GUEST ]");
					}
					psinfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
					psinfo.setAppId(PushUtils.getAppId(context));
					psinfo.setDeviceId(PushUtils.getDeviceId(context));
					psinfo.setPhoneNum(PushUtils.getPhoneNumber(context));
					psinfo.setPnsid("GCM");
					psinfo.setPsid(psid);
				
					// Same steps as unregisterGcmService, but the completion callback only logs,
					// so no ACTION_COMPLETED broadcast follows a push type change.
					new GCMReceiverService() 
					{

						@Override
						public void taskCompleted(Map<String, String> resultMap) 
						{
							PushLog.d("unregisterGcmServiceForChange", "[unregisterGcmServiceForChange] task Completed! resultCode : "+resultMap.toString());
							
						}
					}.unRegistService(context);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				return msg;
			}
		 };
		 if (Build.VERSION.SDK_INT >= 11) 
		 {
			 asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		 }
		 else 
		 {
			 asyncTask.execute(new Void[] {null, null, null});
		 }
	}
	
	/**
	 * 푸시 메시지 전송을 요청한다.<br>SendMessageInfo 객체를 이용하여 푸시메시지 전송을 요청한다.<br>
	 * useBadgeNo는 "1"로 전송된다.
	 * @param context
	 * @param cuid
	 * @param appid
	 * @param message
	 * @param sound
	 * @param sendDate
	 * @param type
	 * @param sender
	 * @param ext
	 * @param priority
	 * @param ispublicpush
	 * @param _ext
	 */
	public void sendPushMessage(final Context context, 
							 	 final String cuid, final String appid, final String message, final String sound, final String sendDate,
							 	 final String type, final String sender, final String ext, final String priority, final String ispublicpush, final String _ext) 
	{
		// Sends with a useBadgeNo of "1" and otherwise the same arguments.
		getInstance().sendPushMessage(context, cuid, appid, message, sound, sendDate, type, sender, ext, priority, ispublicpush, _ext, "1");
	}
	
	/**
	 * 푸시 메시지 전송을 요청한다.<br>SendMessageInfo 객체를 이용하여 푸시메시지 전송을 요청한다.
	 * @param context
	 * @param cuid
	 * @param appid
	 * @param message
	 * @param sound
	 * @param sendDate
	 * @param type
	 * @param sender
	 * @param ext
	 * @param priority
	 * @param ispublicpush
	 * @param _ext
	 * @param useBadgeNo
	 */
	public void sendPushMessage(final Context context, 
								 final String cuid, final String appid, final String message, final String sound, final String sendDate,
								 final String type, final String sender, final String ext, final String priority, final String ispublicpush, final String _ext, final String useBadgeNo) 
	{
		// The config must already be built; any non-GCM type goes to UPNS with UPNS_PSID and its
		// own type as PNSID, so UPNC setups send as UPNC.
		if (!mPushConfigInfo.getPushType().equals("GCM")) 
		{
			SendMessageInfo sinfo = new SendMessageInfo();
			sinfo.setCuid(cuid);
			sinfo.setAppId(PushUtils.getAppId(context));
			sinfo.setMessage(message);
			sinfo.setSound(sound);
			sinfo.setSendDate(sendDate);
			sinfo.setType(type);
			sinfo.setSender(sender);
			sinfo.setExt(ext);
			sinfo.setPriority(priority);
			sinfo.setIsPublicPush(ispublicpush);
			// The _ext argument is stored as the service code, while ext is stored as ext.
			sinfo.setServiceCode(_ext);
			sinfo.setUseBadgeNo(useBadgeNo);
	
			sinfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
			sinfo.setPnsid(mPushConfigInfo.getPushType());
			sinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			sinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
			sinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
			
			Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_SEND_MESSAGE");
			intent.putExtra("send_msg_info", sinfo);
			PushUtils.sendBroadcast(context, intent);
		}
		else
		{
			SendMessageInfo sinfo = new SendMessageInfo();
			sinfo.setCuid(cuid);
			sinfo.setAppId(PushUtils.getAppId(context));
			sinfo.setMessage(message);
			sinfo.setSound(sound);
			sinfo.setSendDate(sendDate);
			sinfo.setType(type);
			sinfo.setSender(sender);
			sinfo.setExt(ext);
			sinfo.setPriority(priority);
			sinfo.setIsPublicPush(ispublicpush);
			sinfo.setServiceCode(_ext);
			sinfo.setUseBadgeNo(useBadgeNo);
			sinfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
			sinfo.setPnsid("GCM");
			sinfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			sinfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
			sinfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
			
			// GCM setups send through ACTION_GCM with the FCM token from GCM_PSID.
			Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_SEND_MESSAGE");
			intent.putExtra("send_msg_info", sinfo);
			PushUtils.sendBroadcast(context, intent);
		}
	}
	
	/**
	 * 푸시메시지 수신확인을 요청한다.<br>
	 * ReadMessageInfo 객체를 이용하여 푸시메시지 수신이 확인되었음을 PushServer에 요청한다.
	 * @param context
	 * @param rcvInfo
	 */
	public void pushMessageReceiveConfirm(Context context, ReadMessageInfo rcvInfo)
	{
		Intent intent;
		
		// The route follows the message's own PNSID rather than the config: "GCM" goes to GCM, any
		// other value, UPNC included, to UPNS; a null PNSID throws.
		if (rcvInfo.getPnsid().equals("GCM"))
		{
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_RECEIVE_CONFIRM");
		}
		else
		{
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_RECEIVE_CONFIRM");
		}
		intent.putExtra("receive_msg_info", rcvInfo);
		PushUtils.sendBroadcast(context, intent);
	}
	
	/**
	 * 푸시메시지 읽음확인을 요청한다.<br>
	 * ReadMessageInfo 객체를 이용하여 푸시메시지 읽음이 확인되었음을 PushServer에 요청한다.
	 * @param context
	 * @param rcvInfo
	 */
	public void pushMessageReadConfirm(Context context, ReadMessageInfo rcvInfo)
	{
		Intent intent;
		
		// Same routing rule as pushMessageReceiveConfirm, with the read request name and the
		// read_msg_info extra.
		if (rcvInfo.getPnsid().equals("GCM"))
		{
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_READ_CONFIRM");
		}
		else
		{
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_READ_CONFIRM");
		}
		
		intent.putExtra("read_msg_info", rcvInfo);
		PushUtils.sendBroadcast(context, intent);
	}
	
	/**
	 * keepalive interval 시간을 설정한다.
	 * @param c
	 * @param i
	 */
	public void setKeepAliveInterval(Context c, long i)
	{
		// Stored as given; initPushConfigInfo stores this value in milliseconds, for example 60
		// seconds as 60000.
		PushUtils.setKeepAliveTime(i, c);
	}
	
	/**
	 * mqtt keepalive interval 시간을 설정한다.
	 * @param c
	 * @param i
	 */
	public void setMqttKeepAliveInterval(Context c, long i)
	{
		// Passed to PushUtils.setMqttKeepAliveTime without conversion.
		PushUtils.setMqttKeepAliveTime(i, c);
	}
	
	/**
	 * UPNS service를 동작시킨다.
	 * - UPNS service가 동작하지 않는 경우에만 동작한다.
	 * @param context
	 */
	public void runPushAgent(Context context)
	{
		// Acts only when PushUtils reports the UPNS service as not running.
		if (!PushUtils.isServiceRunning(context))
		{
			if(getPushConfigInfo(context).getUpnsServiceType().equals("agent"))
			{
				String packageName = getPushConfigInfo(context).getAgentPackageName();
				// In agent mode the agent package's START_PUSHSERVICE action is started as a
				// service; in inapp mode startPushService is used once a UPNS server URL is
				// stored.
				context.startService(new Intent(packageName + ".START_PUSHSERVICE"));
			}
			else
			{
				if (PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null) != null) 
				{
					startPushService(context);
				}
			}
		}
	}
	
	/**
	 * UPNS service를 중지한다.
	 * @param context
	 */
	public void stopPushAgent(Context context)
	{
		// Acts only when PushUtils.isServiceRunning returns false; agent mode stops the agent's
		// START_PUSHSERVICE service, inapp mode sends the stop broadcast.
		if (!PushUtils.isServiceRunning(context))
		{
			if(getPushConfigInfo(context).getUpnsServiceType().equals("agent"))
			{
				String packageName = getPushConfigInfo(context).getAgentPackageName();
				context.stopService(new Intent(packageName + ".START_PUSHSERVICE"));
			}
			else
			{
				stopPushService(context);
			}
		}
	}
	
	public String getPushPsid(Context context)
	{
		String psid = null;
		// Needs the config already built: a GCM setup returns the FCM token, any other type the
		// UPNS PSID.
		if (mPushConfigInfo.getPushType().equals("GCM"))
		{
			psid = PushUtils.getStringFromStorage("GCM_PSID", context);
		}
		else
		{
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
		}
		
		return psid;
	}
	
	public String getPushCuid(Context context)
	{
		return PushUtils.getStringFromStorage("CUID", context);
	}
	
	public void setCurrentCallback(Context context, String classPath)
	{
		// Stores the class path under CALLBACK, where getCurrentCallback reads it back.
		PushUtils.setStringToStorage("CALLBACK", classPath, context);
	}
	
	public String getCurrentCallback(Context context)
	{
		return PushUtils.getStringFromStorage("CALLBACK", context);
	}

	public void setUserInfo(Context context, String cuid, String cname, String phoneNumber)
	{
		// Stores the three values without validation; null or empty values are written as given.
		PushUtils.setStringToStorage("CUID", cuid, context);
		PushUtils.setStringToStorage("CNAME", cname, context);
		PushUtils.setStringToStorage("PHONENUM", phoneNumber, context);
	}
	
	public void removeUserInfo(Context context)
	{
		PushUtils.getStringFromStorage("CUID", context);
		PushUtils.getStringFromStorage("CNAME", context);
		PushUtils.getStringFromStorage("PHONENUM", context);
	}
	
	public JSONObject getUserInfo(Context context)
	{
		// Returns the stored user fields under CLIENT_* keys plus the PSID for the current type; a
		// failure logs and returns whatever was added so far.
		JSONObject json = new JSONObject();
		
		try 
		{
			json.put("CLIENT_UID", PushUtils.getStringFromStorage("CUID", context));
			json.put("CLIENT_NAME", PushUtils.getStringFromStorage("CNAME", context));
			json.put("CLIENT_PHONENUMBER", PushUtils.getStringFromStorage("PHONENUM", context));
			json.put("CLIENT_PSID", getPushPsid(context));
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * push jsondata get
	 * @param context
	 * @return
	 */
	public String getPushJsonData(Context context) 
	{
		// Returns whatever was last saved under JSON_DATA.
		return PushUtils.getStringFromStorage("JSON_DATA", context);
	}
	
	/**
	 * push jsondata set
	 * @param context
	 * @param jsonData
	 */
	public void setPushJsonData(Context context, String jsonData) 
	{
		PushUtils.setStringToStorage("JSON_DATA", jsonData, context);
	}
	
	/**
	 * push jsondata 존재 여부 체크
	 * @param context
	 * @return
	 */
	public String hasPushJsonData(Context context) 
	{
		// Returns the text "SUCCESS" when JSON_DATA holds a non-empty value and "FAIL" otherwise.
		String result = "FAIL";
		String jsonData = PushUtils.getStringFromStorage("JSON_DATA", context);

		if (!TextUtils.isEmpty(jsonData)) 
		{
			result = "SUCCESS";
		}
		return result;
	}
	
	/**
	 * push jsondata 삭제
	 * @param context
	 */
	public void removePushJsonData(Context context) 
	{
		// Stores an empty string instead of deleting the key, which hasPushJsonData then reports
		// as "FAIL".
		PushUtils.setStringToStorage("JSON_DATA", "", context);
	}
	
	public void registerUserGroup(Context context, String group)
	{
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		
		Intent intent;
		
		// ALL and UPNS setups register groups through UPNS; any other type, including GCM and
		// UPNC, goes through GCM.
		if (mPushConfigInfo.getPropertyPushType().equals("ALL") || mPushConfigInfo.getPushType().equals("UPNS"))
		{
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_REG_GROUP");
		}
		else
		{
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_REG_GROUP");
		}
		
		intent.putExtra("group_info", group);
		PushUtils.sendBroadcast(context, intent);
	}
	
	public void unregisterUserGroup(Context context, String group)
	{
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		
		Intent intent;
		
		// Same routing as registerUserGroup, with the unregister request names.
		if (mPushConfigInfo.getPropertyPushType().equals("ALL") || mPushConfigInfo.getPushType().equals("UPNS"))
		{
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_UNREG_GROUP");
		}
		else
		{
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_UNREG_GROUP");
		}
		
		intent.putExtra("group_info", group);
		PushUtils.sendBroadcast(context, intent);
	}
	
	/**
	 * GCM Token 정보와 기 저장된 GCM token정보를 비교한다.
	 * @param context
	 * @param handler
	 */
	public void isGCMTokenChanged(final Context context, final Handler handler)
	{
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			// Written in doInBackground and read in onPostExecute on the main thread after the
			// task finishes.
			boolean isChanged = false;
			@Override
			protected String doInBackground(Void... params)  
			{
				
				String msg = "";
				try 
				{
					boolean isNetConnect = PushUtils.checkNetwork(context);
					if (isNetConnect)
					{
						// The token lookup gets no config, unlike the registration paths.
						String regId = PushUtils.getFcmToken(context, null);		
						if (TextUtils.isEmpty(regId) && PushUtils.mIsSendLog) 
						{
							LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm token is null"));
						}
						
						String oldRegId = PushUtils.getStringFromStorage("GCM_PSID", context);
						PushLog.d("PushHandler", "[isGCMTokenChanged] regId: " + regId);
						PushLog.d("PushHandler", "[isGCMTokenChanged] oldRegId: " + oldRegId);
						// A token that differs from GCM_PSID counts as changed; if the lookup
						// returns null, equals throws and the catch reports it as unchanged.
						if (!regId.equals(oldRegId)) 
						{
							isChanged = true;
							if (TextUtils.isEmpty(regId) && PushUtils.mIsSendLog) 
							{
								LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("getToken : null"));
							}
						}
					} 
					else 
					{
						Logger.e("Network is Not Support");
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					if (PushUtils.mIsSendLog) 
					{
						// Reports the stack trace array's text form to the log server when sending
						// logs is enabled.
						LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog(e.getStackTrace().toString()));
					}
					PushUtils.showFailAcquireToken(context);
				}
				return msg;
			}
			@Override
			protected void onPostExecute(String result)
			{
				// Posts what 1 when the token changed and what 2 otherwise, including no network
				// or a failure; the handler must not be null.
				if(isChanged == true) 
				{
					Message msg = handler.obtainMessage(1, 0);
					handler.sendMessage(msg);
				}
				else
				{
					Message msg = handler.obtainMessage(2, 0);
					handler.sendMessage(msg);
				}
				return;
			}
			
		 };
		 if (Build.VERSION.SDK_INT >= 11)
		 {
			 asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		 }
		 else
		 {
			 asyncTask.execute(new Void[] {null, null, null});
		 }
		 
	}
	
	/**
	 * 뱃지 초기화 요청을 전송한다.
	 * - ALL 타입인 경우 UPNS 요청 후 50ms 뒤에 GCM 요청을 전송한다.
	 * @param context
	 * @param badgeNo
	 */
	public void initBadgeNo(final Context context, String badgeNo)
	{
		if (mPushConfigInfo == null) 
		{
			initPushConfigInfo(context);
		}
		
		// ALL sends the UPNS reset now and the GCM reset 50 ms later on the caller's Looper
		// thread.
		if (mPushConfigInfo.getPropertyPushType().equals("ALL")) 
		{
			initBadgeNoUPNS(context, badgeNo);

			Handler handler  = new Handler();
			handler.postDelayed(new Runnable() 
			{
				@Override
				public void run()
				{
					initBadgeNoGCM(context, badgeNo);
				}
			}, 50);

		}
		else if (mPushConfigInfo.getPushType().equals("UPNS")) 
		{
			initBadgeNoUPNS(context, badgeNo);
		}
		else
		{
			initBadgeNoGCM(context, badgeNo);
		}
	}
	
	/**
	 * GCM application badgeno를 초기화한다.
	 */
	private void initBadgeNoGCM(Context context, String badgeNo) 
	{	
		// Nothing is sent unless PushUtils reports the GCM service as registered.
		if (!PushUtils.isDoneRegisterService(context, "GCM")) 
		{
			Logger.e("[initBadgeNoUPNS] unregister service");
			return;
		}
		
		Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_INITBADGENO");
		// The badge request is a JSON text such as {"PNSID":"GCM","BADGENO":"0"} carried in the
		// badge_info extra.
		JSONObject json = new JSONObject();
		try 
		{
			json.put("PNSID", "GCM");
			json.put("BADGENO", badgeNo);
		} 
		catch (JSONException e) 
		{

			e.printStackTrace();
		}
		
		intent.putExtra("badge_info", json.toString());
		PushUtils.sendBroadcast(context, intent);
	}
	
	/**
	 * UPNS application badgeno를 초기화한다.
	 */
	private void initBadgeNoUPNS(Context context, String badgeNo) 
	{
		// Nothing is sent unless PushUtils reports the UPNS service as registered.
		if (!PushUtils.isDoneRegisterService(context, "UPNS")) 
		{
			Logger.e("[initBadgeNoUPNS] unregister service");
			return;
		}
		
		Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_INITBADGENO");
		JSONObject json = new JSONObject();
		try 
		{
			json.put("PNSID", "UPNS");
			json.put("BADGENO", badgeNo);
		} 
		catch (JSONException e)
		{

			e.printStackTrace();
		}
		
		intent.putExtra("badge_info", json.toString());
		PushUtils.sendBroadcast(context, intent);
	}
	
	/**
	 * HeartBeat(app alive) 전송
	 */
	public void reqAppAlive(Context context)
	{
		if (mPushConfigInfo == null) 
		{
			initPushConfigInfo(context);
		}
		
		// ALL sends both heartbeats, GCM first; an effective UPNS type sends UPNS only and any
		// other type GCM only.
		if (mPushConfigInfo.getPropertyPushType().equals("ALL")) 
		{
			reqAppAliveGCM(context);
			reqAppAliveUPNS(context);
		}
		else if (mPushConfigInfo.getPushType().equals("UPNS")) 
		{
			reqAppAliveUPNS(context);
		}
		else
		{
			reqAppAliveGCM(context);
		}
	}
	
	private void reqAppAliveUPNS(Context context) 
	{	
		if (!PushUtils.isDoneRegisterService(context, "UPNS")) 
		{
			Logger.e("[reqAppAliveUPNS]unregister service");
			return;
		}
		Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_APPALIVE");
		// The heartbeat payload carries only the PNSID, as JSON text in app_alive_info.
		JSONObject json = new JSONObject();
		try 
		{
			json.put("PNSID", "UPNS");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		intent.putExtra("app_alive_info", json.toString());
		PushUtils.sendBroadcast(context, intent);
		
	}

	private void reqAppAliveGCM(Context context) 
	{
		if (!PushUtils.isDoneRegisterService(context, "GCM")) 
		{
			Logger.e("[reqAppAliveGCM] unregister service");
			return;
		}

		// GCM heartbeats are also rate-limited through the GCM_APPALIVE_UPDATE check in PushUtils,
		// so calls before that time pass send nothing.
		if (!PushUtils.getIsAppAliveUpdateTime(context, "GCM_APPALIVE_UPDATE")) 
		{
			Logger.e("[reqAppAliveGCM] not yet app alive update");
			return;
		}
		Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_APPALIVE");
		JSONObject json = new JSONObject();
		try 
		{
			json.put("PNSID", "GCM");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		intent.putExtra("app_alive_info", json.toString());
		PushUtils.sendBroadcast(context, intent);
		
	}

	/**
	 * 설정된 allow guest 값에 따른 체크 여부
	 * @param context
	 * @param userId
	 * @return
	 */
	private boolean checkAllowCuid(Context context, String userId)
	{
		// Builds the config when needed, which is why callers that skip their own init can still
		// read it after this check.
		if (mPushConfigInfo == null)
		{
			initPushConfigInfo(context);
		}

		// Rejects only when allow-guest is off and the id is null, empty or "guest" in any case,
		// so "Guest" fails while "guest01" passes; with allow-guest on every id passes.
		if (!mPushConfigInfo.getAllowGuest() && (TextUtils.isEmpty(userId) || userId.toLowerCase().equals("guest")))
		{
			Logger.i("CUID IS Empty : " + userId);
			return false;
		}

		return true;
	}

	/**
	 * Reconnect Interval Value
	 * 값이 1개인 경우 세 재접속 간격 모두에 그 값을 적용하고,
	 * 값이 3개 이상인 경우 앞의 3개 값을 순서대로 적용한다.<br>
	 * @param tmp - "10" , "10,30,60"
	 */
	private void onReconnectAndReallocateSetting(String tmp)
	{
		// Values are seconds: "10" sets all three retry intervals to 10000 ms, "10,30,60" sets
		// 10000, 30000 and 60000, and two values such as "10,30" change nothing.
		String[] times = tmp.split(",");
		if (times != null)
		{
			if (times.length == 1)
			{
				tmp = times[0].trim();
				PushConstants.RETRY_INTERVAL_CNT1 = Integer.parseInt(tmp) * 1000;
				PushConstants.RETRY_INTERVAL_CNT2 = Integer.parseInt(tmp) * 1000;
				PushConstants.RETRY_INTERVAL_CNT3 = Integer.parseInt(tmp) * 1000;
			}
			else if (times.length > 2)
			{
				// All three values are parsed before any is assigned, so a non-numeric entry
				// throws to the caller and leaves the old intervals; entries beyond the third are
				// ignored.
				int time1 = Integer.parseInt(times[0].trim());
				int time2 = Integer.parseInt(times[1].trim());
				int time3 = Integer.parseInt(times[2].trim());
				PushConstants.RETRY_INTERVAL_CNT1 = time1 * 1000; //0
				PushConstants.RETRY_INTERVAL_CNT2 = time2 * 1000; //1
				PushConstants.RETRY_INTERVAL_CNT3 = time3 * 1000; //2
			}
		}
	}

	/**
	 * Reallocate Interval Value
	 * @param tmp - "10" , "10,30,60"
	 */
	private void onReallocateSetting(String tmp)
	{
		// Same format as the reconnect setting: one value fills all three reallocate intervals,
		// three or more use the first three, and two change nothing.
		String[] times = tmp.split(",");
		if (times != null)
		{
			if (times.length == 1)
			{
				tmp = times[0].trim();
				PushConstants.REALLOCATE_INTERVAL_CNT1 = Integer.parseInt(tmp) * 1000;
				PushConstants.REALLOCATE_INTERVAL_CNT2 = Integer.parseInt(tmp) * 1000;
				PushConstants.REALLOCATE_INTERVAL_CNT3 = Integer.parseInt(tmp) * 1000;
			}
			else if (times.length > 2)
			{
				// Parsing ahead of assignment means a bad entry leaves all three reallocate
				// intervals as they were.
				int time1 = Integer.parseInt(times[0].trim());
				int time2 = Integer.parseInt(times[1].trim());
				int time3 = Integer.parseInt(times[2].trim());
				PushConstants.REALLOCATE_INTERVAL_CNT1 = time1 * 1000; //0
				PushConstants.REALLOCATE_INTERVAL_CNT2 = time2 * 1000; //1
				PushConstants.REALLOCATE_INTERVAL_CNT3 = time3 * 1000; //2
			}
		}
	}
}
