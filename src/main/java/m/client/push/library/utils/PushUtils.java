/*
 * Keeps the push library's settings in SharedPreferences files named after the app package, and
 * builds device, app and registration data on top of them. The KEY_IS_ENCRYPTION flag picks the
 * storage file. When it is false, values go to the plain ".USER_PUSH_CONFIG" file. Otherwise they
 * go to ".PUSH_CONFIG_40", reads fall back to the older ".PUSH_CONFIG", and string entries are
 * AES-encrypted while KEY_IS_SECURITY is on. Intents are routed by action suffix to local
 * broadcast receivers, which are created by class name and cached in static maps, or else to
 * system broadcasts. FCM tokens are fetched and registered on a background task. Recently seen
 * message sequence numbers are recorded so repeats can be detected.
 */
package m.client.push.library.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import m.client.push.library.PushHandler;
import m.client.push.library.PushManager;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.network.PushConnectivityManager;
import m.client.push.library.receiver.FcmActionReceiver;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.receiver.UpnsActionReceiver;
import m.client.push.library.service.GCMReceiverService;
import m.client.push.library.service.LogNetworkManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PushUtils {
    /**
     * In-memory store for setVariable/getVariable; nothing in it is persisted, and while security
     * is on both its keys and values are held in encrypted form.
     */
    public static HashMap<String, String> mHashMap = new HashMap<>();
    /**
     * Set by setStbId and by setEtcParamSettings; createStbDeviceUUID reads it before falling back
     * to the stored STB_ID.
     */
    public static String mStdId;
    /**
     * Returned by getStbDeviceId, which getDeviceId uses as the id when the configured device type
     * is "stb".
     */
    public static String mStbDeviceId;
    public static boolean isJsonType;
    /**
     * When true, newToken and its error path also send error logs through LogNetworkManager.
     */
    public static boolean mIsSendLog;

    /**
     * Two-argument form with "" as the default; PHONENUM reads as "" while USE_PHONE_NUMBER is
     * off, and any exception also yields "".
     */
    public static String getStringFromStorage(String key, Context context) {
        try {
            if (!TextUtils.isEmpty(key)) {
                if (key.equals("PHONENUM")) {
                    if (!getUsePhoneNumber(context)) {
                        return "";
                    }
                }
            }
            return getStringFromStorage(key, context, "");
        } catch (Exception e) {
            Logger.getTraceLog(e);
            return "";
        }
    }

    /**
     * Legacy settings file consulted on reads when a key is missing from ".PUSH_CONFIG_40"; the
     * setters here never write to it, so it only shrinks in relevance as keys get rewritten.
     */
    private static SharedPreferences getOldSharedPreferences(Context context) {
        if (context == null) return null;
        return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Three read paths: a plain read from the user file when encryption is disabled; otherwise a
     * read from ".PUSH_CONFIG_40" with fallback to the old file, either with the plain key when
     * security is off or with an encrypted key and decrypted value when it is on.
     */
    public static String getStringFromStorage(String key, Context context, String defValue) {
        if (context == null) {
            return defValue;
        }

        // The flag itself is read from the user file with a default of true, so an app that never
        // set it uses the versioned file.
        if (!getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
            return getUserStringFromStorage(key, context, defValue);
        }

        try {
            SharedPreferences shared;
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);
            if (!isSecurity(context)) {
                return shared.contains(key) ? shared.getString(key, defValue) : PushUtils.getOldSharedPreferences(context).getString(key, defValue);
            }
            try {
                PushAESUtil aes = PushAESUtil.getInstance(context);
                // The key is encrypted before lookup because setStringToStorage stores it in
                // encrypted form, and the stored value is decrypted on the way out.
                String decryptKey = aes.encrypt(key);
                return shared.contains(decryptKey) ? aes.decrypt(shared.getString(decryptKey, defValue)) : aes.decrypt(PushUtils.getOldSharedPreferences(context).getString(decryptKey, defValue));
            } catch (Exception e) {
                PushLog.d("getStringFromStorage", "getStringFromStorage packge: " + context.getPackageName() + " - key: " + key + " - value: " + defValue);
            }
            // Reached after encryption or decryption throws; the key is then looked up in plain
            // form, first in the new file and then in the old one.
            return shared.contains(key) ? shared.getString(key, defValue) : PushUtils.getOldSharedPreferences(context).getString(key, defValue);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return defValue;
    }

    /**
     * Write counterpart of getStringFromStorage: with encryption disabled the pair goes to the
     * user file, otherwise to ".PUSH_CONFIG_40", encrypted when KEY_IS_SECURITY is on (default
     * true).
     */
    public static void setStringToStorage(String key, String value, Context context) {
        if (!getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
            setUserStringToStorage(key, value, context);
            return;
        }

        SharedPreferences shared;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = shared.edit();
            if (isSecurity(context)) {
                PushAESUtil aes = PushAESUtil.getInstance(context);
                try {
                    key = aes.encrypt(key);
                    value = aes.encrypt(value);
                } catch (Exception e) {
                    PushLog.d("setStringToStorage", "setStringToStorage packge: " + " - key: " + key + " - value: " + value);
                }
            }
            editor.putString(key, value);
            // commit() writes synchronously, so a value set here is on disk before the method
            // returns; its boolean result is not checked.
            editor.commit();
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }

    /**
     * Plain string write to ".USER_PUSH_CONFIG"; the typed setters in this file route here when
     * KEY_IS_ENCRYPTION is false.
     */
    public static void setUserStringToStorage(String key, String value, Context context) {
        SharedPreferences shared;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = shared.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }

    /**
     * Plain string read from ".USER_PUSH_CONFIG"; a null context or any other exception yields
     * defValue.
     */
    public static String getUserStringFromStorage(String key, Context context, String defValue) {
        SharedPreferences shared = null;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", context.MODE_MULTI_PROCESS);
            return shared.getString(key, defValue);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return defValue;
    }

    /**
     * Plain boolean write to the user file; this is also where KEY_IS_ENCRYPTION itself would be
     * stored.
     */
    public static void setUserBooleanToStorage(String key, boolean value, Context context) {
        SharedPreferences shared;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = shared.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }

    /**
     * Reads straight from the user file without checking KEY_IS_ENCRYPTION, which lets the other
     * accessors use it to read that flag without recursing.
     */
    public static boolean getUserBooleanFromStorage(String key, Context context, boolean defValue) {
        SharedPreferences shared = null;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", context.MODE_MULTI_PROCESS);
            return shared.getBoolean(key, defValue);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return defValue;
    }

    /**
     * Plain int write to ".USER_PUSH_CONFIG".
     */
    public static void setUserIntToStorage(String key, int value, Context context) {
        SharedPreferences shared;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = shared.edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }

    /**
     * Plain int read from the user file; defValue on failure.
     */
    public static int getUserIntFromStorage(String key, Context context, int defValue) {
        SharedPreferences shared = null;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", context.MODE_MULTI_PROCESS);
            return shared.getInt(key, defValue);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return defValue;
    }

    /**
     * Plain long write to ".USER_PUSH_CONFIG".
     */
    public static void setUserLongToStorage(String key, long value, Context context) {
        SharedPreferences shared;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = shared.edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }

    /**
     * Plain long read from the user file; defValue on failure.
     */
    public static long getUserLongFromStorage(String key, Context context, long defValue) {
        SharedPreferences shared = null;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", context.MODE_MULTI_PROCESS);
            return shared.getLong(key, defValue);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return defValue;
    }

    /**
     * A missing key reads as 0.
     */
    public static int getIntFromStorage(String key, Context context) {
        try {
            return getIntFromStorage(key, context, 0);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return 0;
    }

    /**
     * Ints are not encrypted even when KEY_IS_SECURITY is on; the key is looked up in the new file
     * and then in the old one.
     */
    public static int getIntFromStorage(String key, Context context, int defValue) {
        if (!getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
            return getUserIntFromStorage(key, context, defValue);
        }
        SharedPreferences shared;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);
            return shared.contains(key) ? shared.getInt(key, defValue) : PushUtils.getOldSharedPreferences(context).getInt(key, defValue);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return defValue;
    }

    /**
     * Writes to the user file or to ".PUSH_CONFIG_40" according to KEY_IS_ENCRYPTION; the value is
     * stored unencrypted in both cases.
     */
    public static void setIntToStorage(String key, int value, Context context) {
        if (!getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
            setUserIntToStorage(key, value, context);
            return;
        }
        SharedPreferences shared;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = shared.edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }

    /**
     * A missing key reads as 0, which the keep-alive getters below treat as "use the default".
     */
    public static long getLongFromStorage(String key, Context context) {
        try {
            return getLongFromStorage(key, context, 0);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return 0;
    }

    /**
     * Same two-file lookup as the int reader; longs are stored unencrypted.
     */
    public static long getLongFromStorage(String key, Context context, long defValue) {
        if (!getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
            return getUserLongFromStorage(key, context, defValue);
        }
        SharedPreferences shared;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);
            return shared.contains(key) ? shared.getLong(key, defValue) : PushUtils.getOldSharedPreferences(context).getLong(key, defValue);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return defValue;
    }

    /**
     * Long counterpart of setIntToStorage, also stored unencrypted.
     */
    public static void setLongToStorage(String key, long value, Context context) {
        if (!getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
            setUserLongToStorage(key, value, context);
            return;
        }

        SharedPreferences shared;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = shared.edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }


    /**
     * A missing key reads as true, not false, so flags read through this overload are on until
     * they are explicitly cleared.
     */
    public static boolean getBoolFromStorage(String key, Context context) {
        try {
            return getBoolFromStorage(key, context, true);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return true;
    }

    /**
     * Booleans are not encrypted; the lookup goes to the new file and then to the old one, and
     * isSecurity reads its own flag through here.
     */
    public static boolean getBoolFromStorage(String key, Context context, boolean defValue) {
        if (!getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
            return getUserBooleanFromStorage(key, context, defValue);
        }
        SharedPreferences shared;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);
            return shared.contains(key) ? shared.getBoolean(key, defValue) : PushUtils.getOldSharedPreferences(context).getBoolean(key, defValue);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return defValue;
    }

    /**
     * Boolean counterpart of setIntToStorage; the value is stored unencrypted.
     */
    public static void setBoolToStorage(String key, boolean value, Context context) {
        if (!getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
            setUserBooleanToStorage(key, value, context);
            return;
        }

        SharedPreferences shared;
        try {
            shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = shared.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }

    /**
     * Returns the cached number, fetching it from TelephonyManager the first time; while
     * phone-number use is disabled the cached value is wiped and "" is returned.
     */
    public static String getPhoneNumber(Context context) {
        if (context == null) {
            return "";
        }

        if (!getUsePhoneNumber(context)) {
            PushUtils.setStringToStorage("PHONENUM", "", context.getApplicationContext());
            return "";
        }

        String phoneNum = PushUtils.getStringFromStorage("PHONENUM", context.getApplicationContext());
        if (TextUtils.isEmpty(phoneNum)) {
            try {
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getLine1Number can throw a SecurityException when the phone permission is
                // missing; the catch below then returns "" without caching anything.
                if (telManager.getLine1Number() != null) {
                    phoneNum = telManager.getLine1Number();
                }
                // An empty result is cached as "", so the next call queries the telephony service
                // again.
                PushUtils.setStringToStorage("PHONENUM", phoneNum, context.getApplicationContext());
            } catch (Exception e) {
                return "";
            }
        }
        return phoneNum;
    }

    /**
     * Computes the device id once and caches it under DEVICE_ID; later calls return the stored
     * value whatever the device type is at that time.
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }

        String deviceid = "";
        String deviceType = PushHandler.getInstance().getPushConfigInfo(context).getDeviceType();
        deviceid = PushUtils.getStringFromStorage("DEVICE_ID", context);
        if (TextUtils.isEmpty(deviceid)) {
            // "mobile" and unrecognised device types share the same choice by SDK level,
            // "mobile_old" uses the raw ANDROID_ID, and "stb" uses the id handed in through
            // setStbDeviceId.
            if (deviceType.equals("mobile")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    deviceid = createMobileDeviceUUID(context);
                } else {
                    deviceid = createMobileDeviceUUIDA_Over_PI(context);
                }
            } else if (deviceType.equals("mobile_old")) {
                deviceid = createMobileDeviceUUID_OLD(context);
            } else if (deviceType.equals("stb")) {
                deviceid = getStbDeviceId();
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    deviceid = createMobileDeviceUUID(context);
                } else {
                    deviceid = createMobileDeviceUUIDA_Over_PI(context);
                }
            }
            setStringToStorage("DEVICE_ID", deviceid, context);
        }
        Logger.i("getDeviceId: " + deviceid);
        return deviceid;
    }

    /**
     * Returns ANDROID_ID unchanged, with no hashing.
     */
    public static String createMobileDeviceUUID_OLD(Context context) {
        if (context == null) {
            return "";
        }

        String deviceid;
        deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Logger.i("createMobileDeviceUUID_OLD: " + deviceid);
        return deviceid;
    }

    /**
     * Builds a name-based UUID from the UTF-8 bytes of ANDROID_ID, so the same ANDROID_ID always
     * yields the same id; the raw ANDROID_ID is the fallback if the encoding is refused.
     */
    public static String createMobileDeviceUUIDA_Over_PI(Context context) {
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID deviceUuid = null;
        String deviceid = "";
        try {
            deviceUuid = UUID.nameUUIDFromBytes(ANDROID_ID.getBytes("utf8"));
            deviceid = deviceUuid.toString();
        } catch (UnsupportedEncodingException e) {
            deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            e.printStackTrace();
        }
        return deviceid;
    }

    /**
     * Used below Android P; the id mixes ANDROID_ID with the telephony device id and SIM serial,
     * and falls back to the name-based UUID when telephony access throws.
     */
    public static String createMobileDeviceUUID(Context context) {
        if (context == null) {
            return "";
        }
        UUID deviceUuid;
        String deviceid;
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Prefixing with "" turns a null result into the text "null" instead of throwing, so a
            // missing SIM still produces a hash.
            final String tmDevice = "" + telephonyManager.getDeviceId();
            final String tmSerial = "" + telephonyManager.getSimSerialNumber();
            // The high 64 bits are the ANDROID_ID hash, sign-extended. The low 64 bits are the
            // device-id hash shifted into the upper half, ORed with the serial hash. A negative
            // serial hash sign-extends to ones across the upper half as well, so a serial hash of
            // -1 makes the low word -1 whatever the device hash is.
            deviceUuid = new UUID(ANDROID_ID.hashCode(),
                    ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            deviceid = deviceUuid.toString();
        } catch (Exception e) {
            try {
                deviceUuid = UUID.nameUUIDFromBytes(ANDROID_ID.getBytes("utf8"));
                deviceid = deviceUuid.toString();
            } catch (UnsupportedEncodingException e2) {
                deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                e2.printStackTrace();
            }
        }

        Logger.i("createMobileDeviceUUID: " + deviceid);
        return deviceid;
    }

    /**
     * Needs an STB id, from memory or else from stored STB_ID; without one it returns "" and does
     * no telephony work.
     */
    public static String createStbDeviceUUID(Context context) {
        if (context == null) {
            return "";
        }

        String deviceid = "";
        String stbid = PushUtils.getStdId();
        if (TextUtils.isEmpty(stbid)) {
            stbid = PushUtils.getStringFromStorage("STB_ID", context);
        }

        if (TextUtils.isEmpty(stbid)) {
            return deviceid;
        }

        UUID deviceUuid = null;
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Logger.i("#######################################################");
        Logger.i("createStbDeviceUUID: androidId:: " + ANDROID_ID);
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String tmDevice = "" + telephonyManager.getDeviceId();
            final String tmSerial = "" + telephonyManager.getSimSerialNumber();
            deviceUuid = new UUID(ANDROID_ID.hashCode(),
                    ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            Logger.i("createStbDeviceUUID: Created deviceUuid:: " + deviceUuid.toString());
            deviceid = deviceUuid.toString();
            if (!TextUtils.isEmpty(stbid)) {
                // A UUID string has groups of 8-4-4-4-12 characters, so substring(9, 18) is
                // "bbbb-cccc" and becomes 8 characters once the dash is removed. Characters 1 to
                // 13 of the STB id follow it. An STB id shorter than 14 characters throws, and the
                // catch returns "".
                deviceid = deviceid.substring(9, 18).replace("-", "") + stbid.substring(1, 14).replace("-", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        Logger.i("createStbDeviceUUID: deviceUuid+stbId:: " + deviceid);
        Logger.i("#######################################################");
        return deviceid;
    }

    /**
     * Precedence is: PACKAGE_NAME_REPLACE, the cached PACKAGE_NAME, the license file, then the
     * asset manifest. The computed value is cached even when it is empty, so an empty result is
     * looked up again on the next call.
     */
    public static String getAppId(Context context) {
        String appid = PushUtils.getStringFromStorage("PACKAGE_NAME_REPLACE", context);

        if (!TextUtils.isEmpty(appid)) {
            return appid;
        }

        appid = PushUtils.getStringFromStorage("PACKAGE_NAME", context);
        if (TextUtils.isEmpty(appid)) {
            appid = FileUtils.getAppIdFromLicense(context);
            if (TextUtils.isEmpty(appid)) {
                appid = getAppIdFromManifest(context);
            }
            setStringToStorage("PACKAGE_NAME", appid, context);
        }

        return appid;
    }

    /**
     * Stores the value under CBS_LASTCONNECTION_INTERVAL through the encryption-aware long setter.
     */
    public static void setLastConnInterval(long time, Context context) {
        setLongToStorage("CBS_LASTCONNECTION_INTERVAL", time, context);
    }

    public static void setMqttKeepAliveTime(long time, Context context) {
        setLongToStorage("KEY_MQTT_KEEPALIVE_INTERVAL", time, context);
    }

    /**
     * A stored 0, or a missing key, reads as 180.
     */
    public static long getMqttKeepAliveTime(Context context) {
        long time = getLongFromStorage("KEY_MQTT_KEEPALIVE_INTERVAL", context);
        if (time == 0) {
            time = 180;
        }
        return time;
    }

    public static void setMqttKeepAliveWaitSecs(long time, Context context) {
        setLongToStorage("KEY_MQTT_KEEPALIVE_WAITSECS", time, context);
    }

    /**
     * A stored 0, or a missing key, reads as 10.
     */
    public static long getMqttKeepAliveWaitTime(Context context) {
        long time = getLongFromStorage("KEY_MQTT_KEEPALIVE_WAITSECS", context);
        if (time == 0) {
            time = 10;
        }
        return time;
    }

    public static void setKeepAliveTime(long time, Context context) {
        setLongToStorage("KEEPALIVE_INTERVAL", time, context);
    }

    /**
     * A stored 0 falls back to PushConstants.KEEP_ALIVE_INTERVAL.
     */
    public static long getKeepAliveTime(Context context) {
        long time = getLongFromStorage("KEEPALIVE_INTERVAL", context);
        if (time == 0) {
            time = PushConstants.KEEP_ALIVE_INTERVAL;
        }
        return time;
    }

    /**
     * Looks through up to 100 running services for one in this package whose class name ends with
     * ".UPNSService"; any failure reports false.
     */
    public static boolean isServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(100);
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).service.getPackageName().equals(context.getPackageName())) {
                    if (services.get(i).service
                            .getClassName().endsWith(".UPNSService")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }

        return false;
    }

    /**
     * True when the top task's package is this app; getForegroundActivityPackageName returns "" on
     * failure, which compares unequal and yields false.
     */
    public static boolean isRunningPushApps(Context context) {
        boolean value = false;

        try {
            String activityName = getForegroundActivityPackageName(context);
            if (activityName.equals(context.getPackageName())) {
                value = true;
            }
        } catch (Exception e) {

        }

        return value;
    }

    /**
     * 3.1 이상의 단말인지 체크
     *
     * @return 3.1 이상이면 true
     */
    public static boolean higherVersion3dot1() {
        String osVersion = Build.VERSION.RELEASE;
        int INDEX_MINOR_VERSION = 2;
        float sdkVersion = 0;
        // Takes the first three characters, e.g. "4.4.2" gives "4.4"; a shorter release such as
        // "4.4" or "10" is parsed whole, and an empty one leaves the version at 0.
        if (osVersion != null && osVersion.length() >= 5) {
            String majorMinorVersion = osVersion.substring(0, INDEX_MINOR_VERSION + 1);
            sdkVersion = Float.parseFloat(majorMinorVersion);
        } else if (osVersion != null) {
            String majorMinorVersion = osVersion.substring(0, osVersion.length());
            if (majorMinorVersion != null && majorMinorVersion.length() >= 1) {
                sdkVersion = Float.parseFloat(majorMinorVersion);
            }
        }
        // Worked cases: "2.3.7" parses as 2.3 and gives false; "4.4.2" parses as 4.4 and "10"
        // parses as 10.0, and both give true.
        if (sdkVersion >= 3.1f) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks only the top level of the assets folder by exact file name; a listing failure counts
     * as "not present".
     */
    public static boolean checkIfInAssets(Context context, String fileName) {
        if (context == null) {
            return false;
        }
        boolean fileExist = false;
        AssetManager assetManager = context.getAssets();
        List<String> list = null;
        try {
            list = Arrays.asList(assetManager.list(""));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (list != null && list.contains(fileName)) {
            fileExist = true;
        }
        return fileExist;
    }

    /**
     * Uses the top activity of the first running task; any exception, such as an empty task list,
     * gives "".
     */
    public static String getForegroundActivityPackageName(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return am.getRunningTasks(1).get(0).topActivity.getPackageName();
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return "";
    }

    /**
     * STBPush Method - 네트워크의 상태를 체크 후 Error값 리턴 추가
     *
     * @param context
     * @return
     */
    public static boolean checkNetwork(Context context) {
        // When there is no connection, it broadcasts an ACTION_COMPLETED intent with BUNDLE
        // ".NETWORK_CHECK" and RESULT_CODE "600" before returning false. An exception while
        // checking is logged and treated as connected.
        try {
            PushConnectivityManager pcm = new PushConnectivityManager(context);
            if (pcm.isConnected(context) == false) {
                String errMsg = "Not connected.";
                PushLog.d("checkNetwork", "Network Error: " + errMsg);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("RESULT_CODE", "600");
                    jsonObject.put("RESULT_MSG", "\"Network Error : Not Connected\"");
                    Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                    intent.putExtra("BUNDLE", ".NETWORK_CHECK");
                    intent.putExtra("RESULT", jsonObject.toString());
                    intent.putExtra("API_TYPE", PushHandler.getInstance().getPushConfigInfo(context).getPushType());
                    PushUtils.sendBroadcast(context, intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return true;
    }

    /**
     * Returns the in-memory STB id, which is null until setStbId runs in this process.
     */
    public static String getStdId() {
        return mStdId;
    }

    public static void setStbId(String stbId) {
        PushLog.d("setStbId", "setStbId: " + stbId);
        mStdId = stbId;
    }

    public static String getStbDeviceId() {
        PushLog.d("mStbDeviceId", "getStbDeviceId: " + mStbDeviceId);
        return mStbDeviceId;
    }

    public static void setStbDeviceId(String mStbDeviceId) {
        PushUtils.mStbDeviceId = mStbDeviceId;
    }

    /**
     * Only for device type "stb": reads eth0's address file and keeps the first 17 characters, the
     * length of "aa:bb:cc:dd:ee:ff"; missing files or other devices give "".
     */
    public static String getStbDeviceMacAddress(Context context) {
        if (context == null) {
            return "";
        }

        String deviceType = PushHandler.getInstance().getPushConfigInfo(context).getDeviceType();
        if (deviceType.equals("stb")) {
            try {
                String fileName = "/sys/class/net/eth0/address";
                String macAddress = loadFileAsString(fileName).toLowerCase().substring(0, 17);
                return macAddress;
            } catch (Exception e) {
                PushLog.d("getStbDeviceMacAddress", "/sys/class/net/eth0/address not found.");
            }
        }
        return "";
    }

    /**
     * Reads the whole file in 1024-character chunks and concatenates them; I/O errors propagate to
     * the caller.
     */
    private static String loadFileAsString(String filePath) throws java.io.IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * Copies each non-empty CUID, CNAME, STB_ID and DEVICE_ID from the JSON into storage, and
     * mirrors STB_ID and DEVICE_ID into the static fields. A failure on one key stops the keys
     * after it.
     */
    public static void setEtcParamSettings(Context context, JSONObject valid) {
        if (valid == null || context == null) {
            return;
        }

        try {
            String cuid = valid.has("CUID") ? valid.getString("CUID") : "";
            if (!TextUtils.isEmpty(cuid)) {
                PushUtils.setStringToStorage("CUID", cuid, context);
            }

            String cname = valid.has("CNAME") ? valid.getString("CNAME") : "";
            if (!TextUtils.isEmpty(cname)) {
                PushUtils.setStringToStorage("CNAME", cname, context);
            }

            String stbId = valid.has("STB_ID") ? valid.getString("STB_ID") : "";
            if (!TextUtils.isEmpty(stbId)) {
                PushUtils.setStringToStorage("STB_ID", stbId, context);
                PushUtils.setStbId(stbId);
            }

            String deviceId = valid.has("DEVICE_ID") ? valid.getString("DEVICE_ID") : "";
            if (!TextUtils.isEmpty(deviceId)) {
                PushUtils.setStringToStorage("DEVICE_ID", deviceId, context);
                PushUtils.setStbDeviceId(deviceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Re-stores the plain values of the sensitive keys in encrypted form, once.
    public static void encryptSharedInfo(Context context) {
        if (context == null) {
            return;
        }

        if (!isSecurity(context)) {
            return;
        }

        SharedPreferences shared = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);
        PushAESUtil aes = PushAESUtil.getInstance(context);
        // The full map is used only to skip migration when the file is empty.
        Map<String, ?> map = shared.getAll();
        String[] keys = new String[]{"CUID", "CNAME", "UPNS_PSID", "GCM_PSID", "DEVICE_ID", "PHONENUM", "RECEIVER_SERVER_URL", "UPNS_SERVER_URL"};
        try {
            // ENCRYPT_VERSION is stored unencrypted in the same file and marks the migration as
            // done once it reaches 1.
            int version = shared.getInt("ENCRYPT_VERSION", 0);
            if (version < 1) {
                // An empty file leaves the version at 0, so the migration is attempted again on a
                // later call.
                if (map != null && map.size() > 0) {
                    SharedPreferences.Editor editor = shared.edit();
                    for (String key : keys) {
                        String value = shared.getString(key, "");
                        if (!TextUtils.isEmpty(value)) {
                            // The encrypted pair and the removal of the plain key go into one
                            // editor, so the commit swaps them together.
                            editor.putString(aes.encrypt(key), aes.encrypt(value));
                            editor.remove(key);
                        }
                    }
                    editor.putInt("ENCRYPT_VERSION", 1);
                    editor.commit();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get application version
     *
     * @param context
     * @return
     */
    public static String getApplictionVersion(Context context) {
        // Falls back to "UNKNOWN" when the package cannot be found.
        String version = "UNKNOWN";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * UPNC counts as UPNS here; a null type throws.
     */
    public static boolean isUpns(String type) {
        return (type.equals("UPNS") || type.equals("UPNC"));
    }

    /**
     * Registration counts as done when CUID and the relevant push ids are stored. Property push
     * type "ALL" needs both PSIDs. Otherwise "GCM" needs GCM_PSID, and any other value needs
     * UPNS_PSID.
     */
    public static boolean isDoneRegisterService(Context context, String pushType) {
        if (context == null) {
            return false;
        }

        String cuid = "";
        String upnspsid = "";
        String gcmpsid = "";

        cuid = getStringFromStorage("CUID", context, "");
        upnspsid = getStringFromStorage("UPNS_PSID", context, "");
        gcmpsid = getStringFromStorage("GCM_PSID", context, "");

        if (PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("ALL")) {
            if (cuid.equals("") || upnspsid.equals("") || gcmpsid.equals("")) {
                return false;
            }
        } else {
            if (pushType.equals("GCM")) {
                if (cuid.equals("") || gcmpsid.equals("")) {
                    return false;
                }
            } else {
                if (cuid.equals("") || upnspsid.equals("")) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reads KEY_IS_SECURITY through getBoolFromStorage with a default of true, so encryption is on
     * unless it has been cleared.
     */
    private static boolean isSecurity(Context context) {
        return getBoolFromStorage("KEY_IS_SECURITY", context, true);
    }

    /**
     * Initialises the push config if needed, then checks with the configured type, or with "ALL"
     * when the property push type says so.
     */
    public static boolean isDoneRegisterService(Context context) {
        if (context == null) {
            return false;
        }

        if (PushHandler.getInstance().getPushConfigInfo(context) == null) {
            PushHandler.getInstance().initPushConfigInfo(context);
        }

        String pushType = PushHandler.getInstance().getPushConfigInfo(context).getPushType();
        if (PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("ALL")) {
            pushType = "ALL";
        }
        return isDoneRegisterService(context, pushType);
    }

    /**
     * Keeps the pair in the process-wide map only; under security both parts are encrypted, and if
     * encryption throws the remaining parts are stored as they stand.
     */
    public static void setVariable(Context context, String key, String value) {

        if (context == null) {
            return;
        }

        if (isSecurity(context)) {
            PushAESUtil aes = PushAESUtil.getInstance(context);
            try {
                key = aes.encrypt(key);
                value = aes.encrypt(value);
            } catch (Exception e) {
                PushLog.d("setStringToStorage", "setStringToStorage packge: " + " - key: " + key + " - value: " + value);
            }
        }

        if (mHashMap == null) {
            mHashMap = new HashMap<>();
        }
        mHashMap.put(key, value);
    }

    /**
     * Encrypts the key the way setVariable does and decrypts the hit; the value argument comes
     * back unchanged when nothing is stored.
     */
    public static String getVariable(Context context, String key, String value) {

        if (context == null) {
            return "";
        }

        if (isSecurity(context)) {
            PushAESUtil aes = PushAESUtil.getInstance(context);
            try {
                key = aes.encrypt(key);
                if (mHashMap != null) {
                    if (mHashMap.containsKey(key)) {
                        value = aes.decrypt(mHashMap.get(key));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }

        if (mHashMap != null) {
            if (mHashMap.containsKey(key)) {
                value = mHashMap.get(key);
            }
        }
        return value;
    }

    /**
     * Stores the current wall-clock time in milliseconds under the given key.
     */
    public static void setAppAliveUpdate(Context context, String key) {
        if (context == null) {
            return;
        }

        long time = System.currentTimeMillis();
        PushUtils.setLongToStorage(key, time, context);
    }

    /**
     * True once more than 86,400,000 ms (24 hours) have passed since the stored time; a key never
     * set reads as 0 and so returns true.
     */
    public static boolean getIsAppAliveUpdateTime(Context context, String key) {
        if (context == null) {
            return false;
        }

        boolean result = false;
        long time = PushUtils.getLongFromStorage(key, context, 0);
        long now = System.currentTimeMillis();
        if (now > time + (24 * 60 * 60 * 1000)) {
            result = true;
        }
        return result;
    }

    /**
     * Accepts an intent only if its API_TYPE matches the configured push type, it has a BUNDLE
     * extra, and its action contains ".ACTION_COMPLETED".
     */
    public static boolean checkValidationOfCompleted(Intent intent, Context context) {
        PushLog.d("MainActivity", "[MainActivity] register action:: " + intent.getAction());
        if (context == null) {
            return false;
        }

        Logger.d(PushHandler.getInstance().getPushConfigInfo(context).getPushType());
        String apiType = intent.getExtras().getString("API_TYPE");
        String pushType = PushHandler.getInstance().getPushConfigInfo(context).getPushType();
        if (!TextUtils.isEmpty(pushType)) {
            // UPNC is normalised to UPNS, so with config "UPNC" an intent whose API_TYPE is "UPNS"
            // passes.
            if (!TextUtils.isEmpty(pushType) && "UPNC".equals(pushType)) {
                pushType = "UPNS";
            }
        }
        if (apiType == null || !apiType.equals(pushType)) {
            Logger.i("worng push type");
            return false;
        }
        if (intent.getStringExtra("BUNDLE") == null) {
            Logger.i("Not Support Bundle ");
            return false;
        }

        if (!intent.getAction().contains(".ACTION_COMPLETED")) {
            Logger.i("worng packege name");
            return false;
        }

        return true;
    }

    /**
     * Returns defvalue for a null object or a missing key, and also when getString throws.
     */
    public static String getJsonString(JSONObject content, String key, String defvalue) {
        if (content == null) {
            return defvalue;
        }
        if (content.has(key)) {
            try {
                return content.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defvalue;
    }

    /**
     * Stored through the encryption-aware boolean setter; getPhoneNumber reads this flag.
     */
    public static void setUsePhoneNumber(Context context, boolean enable) {
        if (context == null) {
            return;
        }

        PushUtils.setBoolToStorage("USE_PHONE_NUMBER", enable, context);
    }

    /**
     * Defaults to true, both for a null context and for an unset key.
     */
    public static boolean getUsePhoneNumber(Context context) {
        if (context == null) {
            return true;
        }

        return PushUtils.getBoolFromStorage("USE_PHONE_NUMBER", context, true);
    }

    /**
     * Turns JSON values that hold embedded JSON text back into nested objects. For example,
     * {"a":"{\"b\":1}"} becomes {"a":{"b":1}}.
     */
    public static String convertStandardJSONString(String data_json_str) {
        data_json_str = data_json_str.replace("\\n", "^$n^!"); // \n, \r 이 그대로 전달 되도록 임시 변환.
        data_json_str = data_json_str.replace("\\r", "^$r^!");
        // Drops every remaining backslash, including escapes inside ordinary string values; only
        // the \n and \r pairs protected above survive.
        data_json_str = data_json_str.replace("\\", "");
        data_json_str = data_json_str.replace("\"{", "{");
        data_json_str = data_json_str.replace("}\",", "},");
        data_json_str = data_json_str.replace("}\"", "}");
        data_json_str = data_json_str.replace("^$n^!", "\\n"); // 임시 변환해놓은 \n, \r 을 복원.
        data_json_str = data_json_str.replace("^$r^!", "\\r");

        return data_json_str;

    }

    /**
     * Maps "4.0EE" to "4.0" and parses the rest as a double: "4.1" gives true, while "4.0" and
     * unparseable text give false.
     */
    public static boolean isServerVersionOver41(Context context) {
        if (context == null) {
            return false;
        }

        try {
            String server_version = PushHandler.getInstance().getPushConfigInfo(context).getVersion();
            server_version = "4.0EE".equals(server_version) ? "4.0" : server_version;
            if (Double.parseDouble(server_version) > 4.0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Deletes every file in the app's shared_prefs directory, not only the files this class
     * writes.
     */
    public static void removeSharedPreferences(Context context) {
        if (context == null) {
            return;
        }

        File dir = new File(context.getFilesDir().getParent() + "/shared_prefs/");
        String[] children = dir.list();
        for (int i = 0; i < children.length; i++) {
            new File(dir, children[i]).delete();
        }
    }

    /**
     * Receiver key mapped to the receiver instance already registered with LocalBroadcastManager;
     * it stops the same key from being registered twice.
     */
    private static HashMap<String, BroadcastReceiver> mLocalBroadCast = new HashMap<String, BroadcastReceiver>();
    /**
     * Receiver key mapped to the class name that registerAndLocalBroadcast creates on demand.
     */
    private static HashMap<String, String> mPathLocalBroadCast = new HashMap<String, String>();

    /**
     * Fills in default receiver class names only for keys that are not already mapped. In GCM/FCM
     * mode only the FCM receiver is added, so "service-handler-path" stays unmapped unless it was
     * set earlier.
     */
    private static void initReceiver(Context context, boolean isGcm) {
        if (context == null) {
            return;
        }
        String[] pathKey = null;

        if (!isGcm) {
            pathKey = new String[]{
                    "service-handler-path",
                    "fcm-action-receiver-path",
                    "upns-action-receiver-path"
            };

            String[] path = new String[]{
                    ServiceHandleReceiver.class.getCanonicalName(),
                    FcmActionReceiver.class.getCanonicalName(),
                    UpnsActionReceiver.class.getCanonicalName()
            };

            for (int i = 0; i < pathKey.length; i++) {
                String key = pathKey[i];
                if (!getPathBroadCasstReceiver().containsKey(key)) {
                    getPathBroadCasstReceiver().put(key, path[i]);
                    Logger.v(path[i]);
                }
            }

        } else {

            pathKey = new String[]{
                    "fcm-action-receiver-path",
            };

            String[] path = new String[]{
                    FcmActionReceiver.class.getCanonicalName()
            };

            for (int i = 0; i < pathKey.length; i++) {
                String key = pathKey[i];
                if (!getPathBroadCasstReceiver().containsKey(key)) {
                    getPathBroadCasstReceiver().put(key, path[i]);
                    Logger.v(path[i]);
                }
            }
        }
    }

    private static void initRegisterLocalBroadCast(Context context) {
        if (context == null) {
            return;
        }

        BroadcastReceiver[] receiver = new BroadcastReceiver[]{
                new UpnsActionReceiver(),
                new FcmActionReceiver()
        };

        String[] intentFilter = new String[]{
                ".ACTION_UPNS",
                ".ACTION_GCM"
        };

        String[] key = new String[]{
                "upns-action-receiver-path",
                "fcm-action-receiver-path"
        };

        for (int i = 0; i < receiver.length; i++) {
            BroadcastReceiver receiverClass = receiver[i];
            IntentFilter filter = new IntentFilter();
            filter.addAction(context.getPackageName() + intentFilter[i]);
            if (!getObjectBroadCasstReceiver().containsKey(key[i])) {
                Logger.i(receiverClass.getClass().getName() + "filter [" + filter.getAction(0) + "]");
                LocalBroadcastManager.getInstance(context).registerReceiver(receiverClass, filter);
                getObjectBroadCasstReceiver().put(key[i], receiverClass);
            }
        }
    }

    /**
     * Routes by action: UPNS and GCM actions go to local receivers. ACTION_COMPLETED goes to
     * manifest-listed local receivers and as a system broadcast. Other actions go to the service
     * handler when its path is known.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        if (context == null) {
            return;
        }

        try {
            // Used only for logging; it is wrapped so that an intent without extras can still be
            // dispatched.
            Bundle bundle = intent.getExtras();
            String value = bundle.getString("BUNDLE");
            Logger.d("action : [" + intent.getAction() + "] bundle ["
                    + value + "]" + "event type ["
                    + intent.getExtras().getString("API_TYPE") + "]");
        } catch (Exception e) {
        }

        PushConfigInfo info = PushHandler.getInstance().getPushConfigInfo(context);
        // FCM is handled like GCM when choosing the receiver set.
        boolean checkIsGcmType = info.getPushType().equals("GCM") || info.getPushType().equals("FCM") ? true : false;
        initReceiver(context, checkIsGcmType);


        try {
            if (intent.getAction().contains(".ACTION_UPNS")) {
                registerAndLocalBroadcast(context, intent, "upns-action-receiver-path", new String[]{".ACTION_UPNS"});
            } else if (intent.getAction().contains(".ACTION_GCM")) {
                registerAndLocalBroadcast(context, intent, "fcm-action-receiver-path", new String[]{".ACTION_GCM"});
            } else if (intent.getAction().contains(".ACTION_COMPLETED")) {
                // The system broadcast follows regardless of the result; the local broadcast below
                // is a fallback for when no manifest-listed receiver handled the intent.
                boolean result = registerAndBroadCastForAndroidManifest(context, ".ACTION_COMPLETED", intent);

                // With usePermission, only receivers that hold the package's MPUSH_PERMISSION get
                // the intent, as an ordered broadcast.
                if (info.usePermission()) {
                    context.sendOrderedBroadcast(intent, context.getPackageName() + ".permission.MPUSH_PERMISSION");
                } else {
                    context.sendBroadcast(intent);
                }
                if (!result) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

            } else if (!TextUtils.isEmpty(getPathBroadCasstReceiver().get("service-handler-path"))) {
                registerAndLocalBroadcast(context, intent, "service-handler-path", new String[]{".START_PUSHSERVICE", ".STOP_PUSHSERVICE", ".STOP_PUSHSERVICE"});
            }
        } catch (Exception e) {
            // Any routing failure falls back to a system broadcast, using the permission rule from
            // above.
            if (info.usePermission()) {
                try {
                    context.sendOrderedBroadcast(intent, context.getPackageName() + ".permission.MPUSH_PERMISSION");
                } catch (Exception e2) {
                    Logger.getTraceLog(e2);
                }
            } else {
                try {
                    context.sendBroadcast(intent);
                } catch (Exception e2) {
                    Logger.getTraceLog(e2);
                }
            }
        }
    }

    /**
     * Tries three routes in turn, each marking the intent LOCAL_BROADCAST=TRUE. First, classes
     * listed for actionKey[0]. Second, a receiver already cached under key. Third, the class named
     * in the path map, created, registered for the package-prefixed actions and cached. Failures
     * are logged, not thrown.
     */
    public static void registerAndLocalBroadcast(Context context, Intent intent, String key, String[] actionKey) throws Exception {
        try {
            PushManager.getInstance().getPushConfigInfo(context);
            String localpath = getPathBroadCasstReceiver().get(key);
            Logger.v(key + " path: " + localpath);
            intent.putExtra("LOCAL_BROADCAST", "TRUE");

            // Keyed by the first action suffix, for example ".ACTION_UPNS", not by the receiver
            // key.
            ArrayList<String> path = getPathAndroidManifestReceiver(actionKey[0]);
            if (path != null && path.size() > 0) {
                for (String localpathAndroidManifest : path) {
                    BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(localpathAndroidManifest).newInstance();
                    IntentFilter filter = new IntentFilter();
                    if (actionKey != null) {
                        for (String akey : actionKey) {
                            filter.addAction(context.getPackageName() + akey);
                        }
                    } else {
                        filter.addAction(context.getPackageName() + key);
                    }

                    // Only the first instance registers under key, since the cache check then
                    // succeeds. The intent is still sent once per listed class name.
                    if (!getObjectBroadCasstReceiver().containsKey(key)) {
                        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
                        getObjectBroadCasstReceiver().put(key, receiver);
                    }
                    Logger.v(receiver.getClass().getName());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                return;
            }

            // A receiver cached under key is registered already, so the intent is just sent.
            if (getObjectBroadCasstReceiver().containsKey(key)) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                return;
            }

            if (!TextUtils.isEmpty(localpath)) {
                if (getObjectBroadCasstReceiver().get(key) == null) {
                    BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(localpath).newInstance();
                    IntentFilter filter = new IntentFilter();
                    if (actionKey != null) {
                        for (String akey : actionKey) {
                            filter.addAction(context.getPackageName() + akey);
                        }
                    } else {
                        filter.addAction(context.getPackageName() + key);
                    }
                    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
                    Logger.v(receiver.getClass().getName());
                    getObjectBroadCasstReceiver().put(key, receiver);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }

    /**
     * defaultValue covers both a missing key and a JSONException.
     */
    public static String getStringJson(JSONObject json, String key, String defaultValue) {
        String value = defaultValue;
        try {
            value = json.has(key) ? json.getString(key) : defaultValue;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    public static String getStringJson(JSONObject json, String key) {
        return getStringJson(json, key, "");
    }

    /**
     * Returns the first launcher activity in this package, or null when none is found.
     */
    public static String getLauncherClassName(Context context) {
        if (context == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Action suffix mapped to receiver class names, as filled through
     * putPathAndroidManifestReceiver.
     */
    static HashMap<String, ArrayList<String>> mPathMessageArrived = new HashMap<String, ArrayList<String>>();
    /**
     * Action suffix mapped to the receiver instances registered for it by
     * registerAndBroadCastForAndroidManifest.
     */
    static HashMap<String, List<BroadcastReceiver>> mObjectMessageArrived = new HashMap<String, List<BroadcastReceiver>>();
    /**
     * SEQNO and RCV_TIME are the field names of each record in the stored KEY_FCM_SEQNOS array.
     */
    static final String SEQNO = "id";
    static final String RCV_TIME = "time";
    static String TAG_UPNS = ".UPNS_";
    static String TAG_GCM = ".GCM_";

    public static HashMap<String, String> getPathBroadCasstReceiver() {
        return mPathLocalBroadCast;
    }

    public static HashMap<String, BroadcastReceiver> getObjectBroadCasstReceiver() {
        return mLocalBroadCast;
    }

    public static ArrayList<String> getPathAndroidManifestReceiver(String key) {
        return mPathMessageArrived.get(key);
    }

    public static void putPathAndroidManifestReceiver(String key, ArrayList<String> localpath) {
        mPathMessageArrived.put(key, localpath);
    }

    public static List<BroadcastReceiver> getObjectAndroidManifestReceiver(String key) {
        return mObjectMessageArrived.get(key);
    }

    public static List<BroadcastReceiver> putObjectAndroidManifestReceiver(String key, List<BroadcastReceiver> brc) {
        return mObjectMessageArrived.put(key, brc);
    }

    /**
     * Registers the listed receivers the first time a key is used, then sends the intent locally;
     * it returns true when at least one receiver is registered for the key. A key with no class
     * list ends in the catch and returns false.
     */
    public static boolean registerAndBroadCastForAndroidManifest(Context context, String key, Intent intent) {
        if (context == null) {
            return false;
        }

        try {
            PushManager.getInstance().getPushConfigInfo(context);

            ArrayList<String> path = getPathAndroidManifestReceiver(key);
            List<BroadcastReceiver> objectlocal = getObjectAndroidManifestReceiver(key);
            if (objectlocal == null) {
                objectlocal = new ArrayList<BroadcastReceiver>();
            }
            Logger.v("localpath : " + path);
            Logger.v("action : " + key);

            // Registration happens only while the cached list is empty, so later calls reuse the
            // existing receivers.
            if (objectlocal.size() <= 0) {
                for (String localpath : path) {
                    try {
                        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(localpath).newInstance();
                        if (!objectlocal.contains(receiver)) {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(context.getPackageName() + key);
                            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
                            Logger.i(receiver.getClass().getName());
                            objectlocal.add(receiver);
                            putObjectAndroidManifestReceiver(key, objectlocal);
                        }

                    } catch (ClassNotFoundException e) {
                        Logger.e("wrong localpath & fail : " + localpath);
                    }
                }
            }

            if (objectlocal != null && objectlocal.size() > 0) {
                Logger.i("send localbroadcast data");
                intent.putExtra("LOCAL_BROADCAST", "TRUE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                return true;
            }

            // ACTION_COMPLETED is excluded because sendBroadcast's ACTION_COMPLETED branch calls
            // this method, which would otherwise recurse.
            if (!key.contains(".ACTION_COMPLETED")) {
                sendBroadcast(context, intent);
            }
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }

        return false;
    }

    /**
     * Shows a toast only when KEY_IS_TOKEN_ACQUIRE_INFO is set; that flag defaults to false.
     */
    public static void showFailAcquireToken(Context context) {
        if (context == null) {
            return;
        }

        if (getBoolFromStorage("KEY_IS_TOKEN_ACQUIRE_INFO", context, false)) {
            try {
                // Posts the toast to the main looper so it can be shown from a worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Failed to acquire fcm token", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                Logger.getTraceLog(e);
            }
        }
    }

    /**
     * _function       : newToken<br>
     * _description    : 새로운 토큰 발급 요청 Google Play Service에 접근 할 수 없으므로 백그라운드에서 호출<br>
     * _parameters     : Context(Android Context)<br>
     */
    public static void newToken(final Context context) {
        // Runs on the thread pool because getFcmToken blocks. It needs a CUID, fetches the token,
        // and registers it only when it differs from a GCM_PSID that is already stored. The
        // outcome is reported as an ACTION_COMPLETED broadcast.
        if (context == null) {
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Log.d("Push Utils", "new Token");
                    PushHandler.getInstance().initPushConfigInfo(context);
                    String cuid = PushUtils.getStringFromStorage("CUID", context);
                    if (TextUtils.isEmpty(cuid)) {
                        Logger.e("CUID IS NULL");
                        return null;
                    }
                    FirebaseApp.initializeApp(context);
                    String token = PushUtils.getFcmToken(context, null);
                    if (TextUtils.isEmpty(token)) {
                        if (mIsSendLog) {
                            LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm token is null"));
                        }
                        Logger.d("Refreshed token: " + token);
                        return null;
                    } else {
                        Logger.d("Refreshed token: " + token);
                    }
                    String gcmPsid = PushUtils.getStringFromStorage("GCM_PSID", context, "");
                    // An unchanged token needs no new registration.
                    if (!TextUtils.isEmpty(gcmPsid) && gcmPsid.equals(token)) {
                        Logger.e("TOKEN IS SAME");
                        return null;
                    }
                    PushConfigInfo info = PushManager.getInstance().getPushConfigInfo(context);
                    if (info == null) {
                        return null;
                    }

                    if (TextUtils.isEmpty(token)) {
                        if (mIsSendLog) {
                            LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm goken is null"));
                        }
                    } else {
                        // The token is non-empty here; an empty stored GCM_PSID means there is no
                        // earlier registration, so this path refreshes existing registrations and
                        // leaves first-time ones alone.
                        if (TextUtils.isEmpty(PushUtils.getStringFromStorage("GCM_PSID", context))) {
                            Logger.i("old psid : " + PushUtils.getStringFromStorage("GCM_PSID", context));
                            return null;
                        }
                    }
                    // The new token is saved before the server call, so a repeat call with the
                    // same token stops at the "TOKEN IS SAME" check.
                    PushUtils.setStringToStorage("GCM_PSID", token, context);
                    PushServiceInfo pushServiceInfo = new PushServiceInfo();
                    pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
                    pushServiceInfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
                    // Under the "ALL" property with a "device" server policy, the registration is
                    // sent as GUEST regardless of the stored user.
                    if (PushManager.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("ALL")) {
                        if (info.getServerPolicy().trim().equals("device")) {
                            pushServiceInfo.setCuid("GUEST");
                            pushServiceInfo.setCname("GUEST");
                        }
                    }
                    pushServiceInfo.setAppId(PushUtils.getAppId(context));
                    pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
                    pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
                    pushServiceInfo.setPnsid("GCM");
                    pushServiceInfo.setPsid(token);

                    // REG_SERVICE_ONLY registers the service only and reports ".REG_PUSHSERVICE";
                    // any other type registers service and user and reports
                    // ".REG_SERVICE_AND_USER".
                    if (PushHandler.sGcmRegType == PushHandler.REG_SERVICE_ONLY) {
                        new GCMReceiverService() {
                            @Override
                            public void taskCompleted(Map<String, String> result) {
                                PushLog.d("GCMInstanceIDListenerService", "[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString());
                                Intent intent = new Intent(
                                        context.getPackageName()
                                                + ".ACTION_COMPLETED");
                                intent.putExtra("API_TYPE", "GCM");
                                intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                                intent.putExtra("RESULT", result.toString());
                                PushUtils.sendBroadcast(context, intent);
                            }
                        }.registService(context, pushServiceInfo);
                    } else {
                        new GCMReceiverService() {

                            @Override
                            public void taskCompleted(Map<String, String> result) {
                                Logger.i("GCMInstanceIDListenerService[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString());
                                Intent intent = new Intent(
                                        context.getPackageName()
                                                + ".ACTION_COMPLETED");
                                intent.putExtra("API_TYPE", "GCM");
                                intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                                intent.putExtra("RESULT", result.toString());
                                PushUtils.sendBroadcast(context, intent);
                            }
                        }.registServiceAndUser(context, pushServiceInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mIsSendLog) {
                        LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(e));
                    }
                    // Any failure in the chain can surface as the optional failure toast.
                    showFailAcquireToken(context);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Keeps the last 10 UPNS sequence numbers as a comma-separated string. For example, a stored
     * "1,...,10" plus "11" becomes "2,...,11", and adding an id that is already present rewrites
     * the list unchanged.
     */
    public static void setPushSeqNos(Context context, String seqno) {
        if (context == null) {
            return;
        }

        try {
            String seqnos = PushUtils.getStringFromStorage("KEY_UPNS_SEQNOS", context, "");
            StringBuffer sb = new StringBuffer();
            if (TextUtils.isEmpty(seqnos))
                sb.append(seqno);
            else {
                String[] array = seqnos.split(",");
                ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(array));
                if (!arrayList.contains(seqno)) {
                    arrayList.add(seqno);
                    if (arrayList.size() > 10) {
                        arrayList.remove(0);
                    }
                }

                // Joins the list with commas and no trailing separator.
                for (int i = 0; i < arrayList.size() - 1; i++) {
                    sb.append(arrayList.get(i));
                    sb.append(",");
                }
                sb.append(arrayList.get(arrayList.size() - 1));
            }

            PushUtils.setStringToStorage("KEY_UPNS_SEQNOS", sb.toString(), context);

        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }

    /**
     * An empty id or "0" never counts as seen, so such messages are not treated as repeats.
     */
    public static boolean isSavedSeqNos(Context context, String seqno) {
        if (context == null) {
            return false;
        }

        if (TextUtils.isEmpty(seqno) || seqno.equals("0")) {
            return false;
        }

        String seqnos = PushUtils.getStringFromStorage("KEY_UPNS_SEQNOS", context, "");
        try {
            if (!TextUtils.isEmpty(seqnos)) {
                String[] array = seqnos.split(",");   //문자열로 자름
                ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(array));  //List 변환
                if (arrayList.contains(seqno)) {
                    return true;
                }
            }

        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
        return false;
    }

    /**
     * Whole hours by integer division: a gap of 23 h 59 min gives 23 and is not over 24, while a
     * saved time of 0 counts as over.
     */
    public static boolean isOverPeriodTime(int periodHour, long previousSavedMillis) {
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - previousSavedMillis;
        int hour = (int) (timeDiff / (60 * 60 * 1000));
        return hour >= periodHour;
    }

    /**
     * Stores a JSON array of {id, time} records, with the newest first. Older records survive only
     * if they are under 24 hours old, have a non-empty id and differ from the new id, so the list
     * is bounded by age, not by count.
     */
    public static void setFCMSeqNos(Context context, String seqno) {
        if (context == null) {
            return;
        }

        JSONObject item = new JSONObject();
        try {
            item.put(SEQNO, seqno);
            item.put(RCV_TIME, System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String jsonString = PushUtils.getStringFromStorage("KEY_FCM_SEQNOS", context, "");
            PushLog.d("get fcm seqnos ", jsonString);
            JSONArray arr = null;
            if (!TextUtils.isEmpty(jsonString)) {
                // Malformed stored JSON throws, and the catch then leaves the stored list as it
                // was.
                arr = new JSONArray(jsonString);
            } else {
                arr = new JSONArray();
            }

            JSONArray newArr = new JSONArray();
            newArr.put(item);

            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    long recTime = obj.optLong(RCV_TIME);
                    String seqNo = obj.optString(SEQNO);
                    if (!isOverPeriodTime(24, recTime) && !TextUtils.isEmpty(seqNo) && !seqNo.equals(seqno)) {
                        newArr.put(obj);
                    }
                }
            }

            PushLog.d("fcm seqnos", newArr.toString());
            PushUtils.setStringToStorage("KEY_FCM_SEQNOS", newArr.toString(), context);
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }

    /**
     * Matches against every stored record without checking its age, so expired ids still count
     * until the next setFCMSeqNos prunes them.
     */
    public static boolean isSavedFCMSeqNos(Context context, String seqno) {
        if (context == null) {
            return false;
        }

        if (TextUtils.isEmpty(seqno) || seqno.equals("0")) {
            return false;
        }

        boolean isSave = false;

        String jsonString = PushUtils.getStringFromStorage("KEY_FCM_SEQNOS", context, "");

        try {
            if (TextUtils.isEmpty(jsonString)) {
                return isSave;
            }

            JSONArray arr = new JSONArray(jsonString);
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) {
                        String optSeqNo = obj.optString(SEQNO);
                        if (seqno.equals(optSeqNo)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }

        return isSave;
    }

    /**
     * Parses an XML asset, whose path can be overridden through KEY_MANIFEST_FILE in the user
     * file, and returns the text of its first project-id element; "" is returned when it is
     * missing or unreadable.
     */
    public static String getAppIdFromManifest(final Context context) {
        String appId = "";
        InputStream inManifest = null;
        String file = "res/Manifest.xml";
        file = PushUtils.getUserStringFromStorage("KEY_MANIFEST_FILE", context, file);

        if (TextUtils.isEmpty(file)) {
            file = "res/Manifest.xml";
        }

        try {
            inManifest = context.getAssets().open(file);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder;
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(inManifest));
            doc.getDocumentElement().normalize();
            try {
                NodeList nodeList = doc.getElementsByTagName("project-id");
                if (nodeList != null && nodeList.item(0) != null) {
                    // A project-id element with no child text throws here, which leads to the
                    // delayed toast on the main thread.
                    appId = nodeList.item(0).getChildNodes().item(0).getNodeValue();
                    Logger.i("project id : " + nodeList);
                }
            } catch (Exception e) {
                Logger.e("project number is empty");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "project number is empty", Toast.LENGTH_LONG).show();
                    }
                }, 100);
            }

        } catch (SAXException | IOException | ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            if (inManifest != null) {
                try {
                    inManifest.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return appId;
    }

    /**
     * Returns "GUEST" for GCM/FCM under the "ALL" property unless the server policy is "user";
     * otherwise it returns the stored CUID, or vaule when none is stored.
     */
    public static String getCUID(Context context, String vaule, String pushType) {

        PushConfigInfo info = PushHandler.getInstance().getPushConfigInfo(context);
        boolean usePushType = info.getPropertyPushType().equals("ALL") ? true : false;
        if (usePushType && !info.getServerPolicy().equals("user") && (pushType.equals("GCM") || pushType.equals("FCM"))) {
            return "GUEST";
        }
        return PushUtils.getStringFromStorage("CUID", context, vaule);
    }

    /**
     * Defaults to false.
     */
    public static boolean isRefreshTokenRegist(Context context) {
        return PushUtils.getBoolFromStorage("KEY_REFRESH_TOKEN_REGIST", context, false);
    }

    public static void setRefreshTokenRegist(Context context, boolean value) {
        Logger.i("refresh token : " + value);
        PushUtils.setBoolToStorage("KEY_REFRESH_TOKEN_REGIST", value, context);
    }

    /**
     * Stored through the encryption-aware boolean setter; it is read elsewhere in the library.
     */
    public static void setBroadcastFcm(Context context, boolean value) {
        Logger.i("setBroadcastFcm : " + value);
        PushUtils.setBoolToStorage("KEY_BROADCAST_FCM", value, context);
    }

    /**
     * Blocking: Tasks.await and getToken must not run on the main thread. Without a sender id it
     * waits for the default instance-id token. With one, it makes up to six getToken calls back to
     * back, stopping at the first non-empty token. Failures leave "".
     */
    public static String getFcmToken(Context context, PushConfigInfo info) {
        String token = "";
        String senderId;
        if (info == null) {
            info = PushHandler.getInstance().getPushConfigInfo(context);
        }
        senderId = info.getGcmSenderId();

        if (TextUtils.isEmpty(senderId)) {
            Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
            try {
                Tasks.await(task);
                token = task.getResult().getToken();
                Logger.e(token);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                token = FirebaseInstanceId.getInstance().getToken(info.getGcmSenderId(), "FCM");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(token)) {
                for (int i = 0; i < 5; i++) {
                    try {
                        token = FirebaseInstanceId.getInstance().getToken(info.getGcmSenderId(), "FCM");

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (!TextUtils.isEmpty(token)) {
                        break;
                    }
                }
            }
        }

        return token;
    }
}
