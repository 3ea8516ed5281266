/*
 * Keeps the app-wide configuration and state in one lazily made instance. processAppInit sets the
 * context, parses assets/res/Manifest.xml into a JSON tree (toJSON) and into fields (loadConfig),
 * re-derives the page and media paths from the loaded flags, and opens MainActivity on the start
 * page through Controller. Pages then read the fields directly. Requests go through
 * requestDataUsingNetworkInfo, which looks the server up in netConnInfos and reuses one network
 * manager per server name. decryptHtmlFromFilePathBytes supplies page bytes and prefers an
 * encrypted copy.
 */
package m.client.android.library.core.common;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import m.client.android.library.core.control.Controller;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.networks.socket.SocketNetworkManager;
import m.client.android.library.core.utils.AESUtil;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.MainActivity;

/**
 * Holds the app configuration read from assets/res/Manifest.xml, the paths derived from it and
 * the shared state of the pages, and starts the app on its start page (processAppInit).
 */
public class CommonLibHandler {
	private static final String CLASS_TAG = "CommonLibHandler";
	/**
	 * Path inside the app's assets, opened with AssetManager.open.
	 */
	public static final String CONFIG_FILE = "res/Manifest.xml";

	private static CommonLibHandler instance;

	public static Camera camera = null;

	/** The app config as JSON, root "manifest" */
	public JSONObject g_morpheus_appmanifest = null;

	/** Pages and paths */
	public String g_strHTMLDirForWeb = "file:///android_asset/res/";
	public String g_strPixAssetsDirForWeb = "file:///android_asset/";
	/**
	 * Null means the paths are still to be derived: setApplicationContext fills it, with a
	 * trailing "/", and the resource update callback resets it to force a new derivation.
	 */
	public String g_strRootDir = null;
	public boolean g_bIsMultiPath = false;
	public String g_strStartPageName = "index.html";

	/** Modes */
	public boolean g_bDevelopMode = false;
	/**
	 * Defaults to true; loadConfig sets it from the stored CF_IS_FIRST_EXECUTING flag, and while
	 * it is true the pages load from the assets.
	 */
	public boolean g_bFirstExecuting = true;
	public boolean m_bIsOldVersion = false;
	public String m_strUpdateTarget = "";
	public String g_bDeployMode = "REAL";
	public String m_strUpdateServerName = "";
	public String g_strDefaultAppVersion = "000000";
	public boolean g_bIsPowerSaveMode = false;

	/** UI */
	public int g_nBottomHeight = 0;
	public int g_nHeaderHeight = 0;
	public String g_strAddUserAgent = "";
	public boolean g_bIsDiaplayStackInfo = false;
	public boolean g_bShowProgressDialog = false;
	private boolean userTheme = false;
	private String hardwareAccelerated = "";
	private boolean keepKeyboardEditText = false;
	private boolean useYouTube = false;
	public String g_strDefaultLang = "ko";
	public String g_strDefaultCountry = "";
	public String g_strExtWNIClassPackageName = "";

	/** Network */
	public HashMap<String, Object> netConnInfos = new HashMap<String, Object>();
	/**
	 * One manager per server name, made on first use by getNetworkManager; loadConfig clears it
	 * together with netConnInfos.
	 */
	private HashMap<String, Object> networkManagers = new HashMap<String, Object>();
	public String g_strNetworkDataType = "json";
	public boolean g_bUsingHttpCookie = true;
	public boolean g_bIsSelfCertificated = false;
	private String openSSLHostName = "";
	private boolean md5Validation = true;

	/** Identity */
	public String g_strAppVersion = "";
	public String g_strAppName = "";
	public String g_strAppID = "";
	public String g_strDeviceID = "";
	public String g_strDeviceModelName = Build.MODEL;
	public String g_strDeviceOsVersion = Build.VERSION.RELEASE;
	public String g_strAppSystemName = "Android";

	/** Licence, update and resource key */
	public String g_strLicenseFilePath = "";
	public String g_strLMD5 = "";
	public String g_strSN = "";
	public String g_arrDummy = "";
	public boolean g_bIsCheckedLicense = false;
	public String g_strAESKey = null;

	/** Local web server */
	public int g_nPort = 0;

	/** Media folders, each ending in "/" */
	public String g_strPhotoForNative = "";
	public String g_strPhotoForNativeInternal = "";
	public String g_strVideoForNative = "";
	public String g_strVideoForNativeInternal = "";
	public String g_strRecForNative = "";
	public String g_strRecForNativeInternal = "";

	/** State */
	public boolean willMoveOtherActivity = false;
	public int g_nPageLoadStatus = 0;
	public boolean isNotPageLoadFinished = false;
	public boolean startPageUpdateFlag = false;
	private String backParameter = "";
	private CopyOnWriteArrayList<String> loadUrls = new CopyOnWriteArrayList<String>();
	/**
	 * Null until setApplicationContext runs; the files-folder getters without a context argument
	 * need it set.
	 */
	private Context applicationContext = null;

	private CommonLibHandler() {
	}

	public static synchronized CommonLibHandler getInstance() {
		if (instance == null)
			instance = new CommonLibHandler();
		return instance;
	}

	/**
	 * Reads the config, fills the fields and opens MainActivity on the start page.
	 */
	public void processAppInit(Activity activity) {
		// Set before loading so a context is in place; the paths derived by this call still use
		// the default flags.
		setApplicationContext(activity.getApplicationContext());
		try {
			loadConfig(activity);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		// Clearing the root folder makes the next call derive the paths again, now with the
		// develop-mode and first-run flags that the config has set.
		g_strRootDir = null;
		setApplicationContext(activity.getApplicationContext());
		if (g_morpheus_appmanifest != null)
			Utils.getJSLocaleFilePath(activity, g_morpheus_appmanifest.optJSONObject("manifest").optString("lang", "system"));

		// config never returns null, so with no startpage section the defaults PORT and an empty
		// PARAMETERS apply.
		JSONObject startPage = config("startpage");
		Parameters params = new Parameters();
		params.putParam("TARGET_URL", g_strStartPageName);
		params.putParam("ORIENT_TYPE", startPage.optString("orient", "PORT"));
		// Action type 0 opens a new screen.
		params.putParam("ACTION_TYPE", "0");
		params.putParam("ANI_TYPE", "NONE");
		params.putParam("PARAMETERS", startPage.optString("parameters", ""));
		getController().actionMoveActivity(Controller.ACTION_MOVE_WEB_PAGE, 0, activity, "NONE", params);
	}

	/**
	 * Reads assets/res/Manifest.xml into g_morpheus_appmanifest and the fields.
	 */
	private void loadConfig(Context context) throws Exception {
		InputStream in = context.getAssets().open(CONFIG_FILE);
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			// The root is stored under its own tag name, so a <manifest> root yields {"manifest":
			// {...}} and every section below is read under that key.
			g_morpheus_appmanifest = new JSONObject().put(root.getTagName(), toJSON(root));
		} finally {
			in.close();
		}

		JSONObject manifest = g_morpheus_appmanifest.optJSONObject("manifest");
		JSONObject app = config("app");
		g_strAppName = app.optString("name", g_strAppName);
		g_strAppID = app.optString("id", context.getPackageName());
		g_strAppVersion = app.optString("version", g_strAppVersion);
		g_strDefaultAppVersion = app.optString("resource-version", g_strDefaultAppVersion);
		g_strExtWNIClassPackageName = app.optString("extend-class", "");
		// Flags like this one count "y" in any case as on and anything else, including absence, as
		// off.
		m_bIsOldVersion = "y".equalsIgnoreCase(app.optString("old-version"));
		g_strDeviceID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		g_bDevelopMode = "y".equalsIgnoreCase(manifest.optString("develop-mode"));
		g_bIsPowerSaveMode = "y".equalsIgnoreCase(manifest.optString("power-save-mode"));
		g_bDeployMode = manifest.optString("deploy-mode", g_bDeployMode);
		m_strUpdateTarget = manifest.optString("update-target", "");
		String lang = manifest.optString("default-lang", "ko");
		int pos = lang.indexOf('-');
		// Splits at the first hyphen: "ko-KR" gives language "ko" and country "KR"; "en" gives
		// "en" and an empty country.
		g_strDefaultLang = pos < 0 ? lang : lang.substring(0, pos);
		g_strDefaultCountry = pos < 0 ? "" : lang.substring(pos + 1);

		JSONObject startPage = config("startpage");
		g_strStartPageName = startPage.optString("name", g_strStartPageName);

		JSONObject ui = config("ui");
		g_nHeaderHeight = ui.optInt("header-height", 0);
		g_nBottomHeight = ui.optInt("bottom-height", 0);
		g_strAddUserAgent = ui.optString("user-agent", "");
		g_bIsDiaplayStackInfo = "y".equalsIgnoreCase(ui.optString("display-stack"));
		g_bShowProgressDialog = "y".equalsIgnoreCase(ui.optString("progress-dialog"));
		userTheme = "y".equalsIgnoreCase(ui.optString("user-theme"));
		hardwareAccelerated = ui.optString("hardware-accelerated", "");
		keepKeyboardEditText = "y".equalsIgnoreCase(ui.optString("keep-keyboard"));
		useYouTube = "y".equalsIgnoreCase(ui.optString("youtube"));

		JSONObject network = config("network");
		g_strNetworkDataType = network.optString("data-type", g_strNetworkDataType);
		// These two flags default to on and are off only for "n" in any case.
		g_bUsingHttpCookie = !"n".equalsIgnoreCase(network.optString("http-cookie"));
		g_bIsSelfCertificated = "y".equalsIgnoreCase(network.optString("self-certificated"));
		openSSLHostName = network.optString("openssl-hostname", "");
		md5Validation = !"n".equalsIgnoreCase(network.optString("md5-validation"));
		m_strUpdateServerName = network.optString("update-server", "");
		// Both maps are emptied before a reload, so a server dropped from the config disappears
		// together with its cached manager.
		netConnInfos.clear();
		networkManagers.clear();
		for (JSONObject server : list(network, "net-server")) {
			HashMap<String, Object> info = new HashMap<String, Object>();
			for (Iterator<String> keys = server.keys(); keys.hasNext();) {
				String key = keys.next();
				// Tag names are upper-cased, so <url> becomes URL and <name> becomes NAME, the
				// keys getNetworkManager reads; nested content is stored as its JSON text.
				info.put(key.toUpperCase(), server.optString(key));
			}
			// A second server with the same name replaces the first.
			netConnInfos.put(server.optString("name"), info);
		}

		JSONObject licence = config("license");
		g_strLicenseFilePath = licence.optString("file", "");
		g_strLMD5 = licence.optString("md5", "");
		g_strSN = licence.optString("sn", "");
		g_arrDummy = licence.optString("dummy", "");

		// Values the code reads from the variable storage start from the config once.
		JSONObject storage = config("storage");
		for (Iterator<String> keys = storage.keys(); keys.hasNext();) {
			String key = keys.next();
			// Only keys with nothing stored get the config value, so values written at run time
			// survive later starts.
			if (TextUtils.isEmpty(CommonLibUtil.getVariableFromStorage(key, context)))
				CommonLibUtil.setVariableToStorage(key, storage.optString(key), context);
		}
		// Anything but a stored "N" counts as a first run; the resource update callback stores "N"
		// after a successful update.
		g_bFirstExecuting = !"N".equals(CommonLibUtil.getConfigInfomation("CF_IS_FIRST_EXECUTING", context));
	}

	/**
	 * Returns one section of the manifest, or an empty object when the config or the section is
	 * absent, so callers can chain optX calls with their defaults.
	 */
	private JSONObject config(String name) {
		JSONObject manifest = g_morpheus_appmanifest == null ? null : g_morpheus_appmanifest.optJSONObject("manifest");
		JSONObject value = manifest == null ? null : manifest.optJSONObject(name);
		return value == null ? new JSONObject() : value;
	}

	/**
	 * toJSON gives a JSONObject for a single element and a JSONArray for repeated ones; this turns
	 * both into an array, e.g. two <net-server> tags give two entries, one gives one and none
	 * gives none.
	 */
	private static JSONObject[] list(JSONObject parent, String name) {
		Object value = parent.opt(name);
		if (value instanceof JSONObject)
			return new JSONObject[] { (JSONObject) value };
		JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
		JSONObject[] result = new JSONObject[array.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.optJSONObject(i);
		return result;
	}

	/**
	 * An element with child elements becomes a JSONObject (repeated names become a JSONArray);
	 * an element with text only becomes its trimmed text.
	 */
	private static Object toJSON(Element element) throws JSONException {
		JSONObject json = new JSONObject();
		boolean hasChild = false;
		// Only element children count; text beside child elements, comments and attributes are
		// dropped.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			hasChild = true;
			Element child = (Element) node;
			// accumulate stores the first value as is and turns the key into a JSONArray on the
			// second, e.g. <s>a</s><s>b</s> gives {"s":["a","b"]}.
			json.accumulate(child.getTagName(), toJSON(child));
		}
		// An element with no child elements becomes its trimmed text, whether or not it has any.
		return hasChild ? json : element.getTextContent().trim();
	}

	/**
	 * Keeps the application context and, when the root folder is not set, derives the paths:
	 * pages come from the assets on a first run or in develop mode, else from the root folder
	 * that resource updates unpack into.
	 */
	public void setApplicationContext(Context context) {
		// Stores the application context where the given context has one, else the given context
		// itself.
		applicationContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
		// The paths are derived only once per cleared root folder; later calls just replace the
		// context.
		if (g_strRootDir != null)
			return;
		g_strRootDir = applicationContext.getFilesDir().getAbsolutePath() + "/";
		if (g_bDevelopMode || g_bFirstExecuting)
			g_strHTMLDirForWeb = "file:///android_asset/res/";
		else
			g_strHTMLDirForWeb = "file://" + g_strRootDir + "res/";

		// The "external" media folders fall back to internal storage when no external files folder
		// is available.
		String external = getExternalFilesDir();
		String internal = getInternalFilesDir();
		g_strPhotoForNative = external + "/photo/";
		g_strVideoForNative = external + "/video/";
		g_strRecForNative = external + "/rec/";
		g_strPhotoForNativeInternal = internal + "/photo/";
		g_strVideoForNativeInternal = internal + "/video/";
		g_strRecForNativeInternal = internal + "/rec/";
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public String getInternalFilesDir() {
		return applicationContext.getFilesDir().getAbsolutePath();
	}

	public String getExternalFilesDir() {
		return getExternalFilesDir(applicationContext);
	}

	public String getExternalFilesDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		// Context.getExternalFilesDir returns null when shared storage is unavailable, hence the
		// fallback to the internal files folder.
		return dir == null ? context.getFilesDir().getAbsolutePath() : dir.getAbsolutePath();
	}

	public String getInternalFileDir(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	public boolean isPowerSaveMode() {
		return g_bIsPowerSaveMode;
	}

	public boolean getIsUserTheme() {
		return userTheme;
	}

	public String getHardWareAccelerated() {
		return hardwareAccelerated;
	}

	public boolean getIsKeepKeyboardEditText() {
		return keepKeyboardEditText;
	}

	public boolean getIsUseYouTube() {
		return useYouTube;
	}

	public boolean getMd5Validation() {
		return md5Validation;
	}

	public String getOpenSSLHostName() {
		return openSSLHostName;
	}

	/**
	 * Checks a host against the comma-separated openssl-hostname list, trimmed and ignoring case:
	 * with "a.com, b.com" the host "B.com" matches; an empty host or an empty list matches
	 * nothing.
	 */
	public boolean isOpenSSLHostName(String host) {
		if (TextUtils.isEmpty(host) || TextUtils.isEmpty(openSSLHostName))
			return false;
		for (String name : openSSLHostName.split(",")) {
			if (host.trim().equalsIgnoreCase(name.trim()))
				return true;
		}
		return false;
	}

	public Controller getController() {
		return Controller.getInstance();
	}

	public String getBackParameter() {
		return backParameter;
	}

	public void setBackParameter(String backParameter) {
		this.backParameter = backParameter;
	}

	public CopyOnWriteArrayList<String> getLoadUrls() {
		return loadUrls;
	}

	/**
	 * The page at a local path: its ".enc" twin decrypted with AESUtil, or else the plain file;
	 * null when there is neither.
	 */
	public byte[] decryptHtmlFromFilePathBytes(String path) throws Exception {
		// Both the plain file and its ".enc" copy are looked up under this absolute path.
		String filePath = "/" + PathUtils.removeLocalScheme(path);
		File enc = new File(filePath + ".enc");
		// The encrypted copy takes precedence over a plain file beside it.
		if (enc.exists()) {
			InputStream in = new FileInputStream(enc);
			try {
				return new AESUtil().decryptToBytes(in);
			} finally {
				in.close();
			}
		}
		// isFile rather than exists, so a directory yields null.
		return new File(filePath).isFile() ? FileUtil.readFile(filePath) : null;
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getSelectedNetInfo(String serverName) {
		// Null for a server name the config does not list.
		return (HashMap<String, Object>) netConnInfos.get(serverName);
	}

	/**
	 * The network manager of a server: the class named under MANAGER, made once per server and
	 * set up with the server's URL, agent, timeout, encoding and resource update URI.
	 */
	public synchronized Object getNetworkManager(HashMap<String, Object> serverInfo) {
		// The cache key is the server's NAME; the method is synchronized so concurrent callers get
		// one instance per server.
		String name = (String) serverInfo.get("NAME");
		Object manager = networkManagers.get(name);
		if (manager != null)
			return manager;
		try {
			// The class is loaded by name and made with its no-argument constructor; a failure
			// returns null without caching, so the next call tries again.
			manager = Class.forName((String) serverInfo.get("MANAGER")).newInstance();
		} catch (Exception e) {
			PLog.printTrace(e);
			return null;
		}
		// Managers that are not AsyncHttpNetwork are cached as made, without this setup.
		if (manager instanceof AsyncHttpNetwork) {
			// An empty or missing TIMEOUT gives 30000.
			String timeout = (String) serverInfo.get("TIMEOUT");
			((AsyncHttpNetwork) manager).initFoundationInfo((String) serverInfo.get("URL"), (String) serverInfo.get("AGENT"),
					TextUtils.isEmpty(timeout) ? 30000 : Integer.parseInt(timeout), (String) serverInfo.get("ENCODING"),
					(String) serverInfo.get("RESOURCEUPDATEURI"));
		}
		networkManagers.put(name, manager);
		return manager;
	}

	/**
	 * Sends a request to the server named in the options through that server's network manager.
	 * Returns false when the config has no such server.
	 */
	public boolean requestDataUsingNetworkInfo(String trCode, String callBackName, DataHandler data, MainActivity activity,
			m.client.android.library.core.model.NetReqOptions options) {
		HashMap<String, Object> serverInfo = options == null ? null : getSelectedNetInfo(options.targetServerName);
		if (serverInfo == null)
			return false;
		Object manager = getNetworkManager(serverInfo);
		// The socket type is checked before the HTTP type.
		if (manager instanceof SocketNetworkManager) {
			((SocketNetworkManager) manager).requestData(trCode, data, callBackName, activity, options);
			return true;
		}
		// A manager of neither type, or null when it could not be made, gives false.
		if (!(manager instanceof AsyncHttpNetwork))
			return false;
		((AsyncHttpNetwork) manager).requestData(trCode, data, callBackName, activity, options);
		return true;
	}
}
