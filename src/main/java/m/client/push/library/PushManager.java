/*
 * Serves as the push library's entry point for the app: one shared instance whose public methods
 * make sure push configuration is loaded, adjust stored settings or parameters, and then pass the
 * work to the PushHandler singleton. The flag mIsInitialised records whether config info has been
 * loaded. Most methods load it on first use, and every unregister path clears it so the next call
 * loads it again. Server URLs, IDs, flags and purchased campaign ids are kept in storage through
 * PushUtils, so values written by one call are read by later ones. Session and purchase updates
 * run on a background AsyncTask that posts JSON and hands the parsed reply to a listener supplied
 * by the caller, and purchase replies also add to a bounded list of campaign ids.
 */
package m.client.push.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import m.client.push.library.common.CheckUpPushAgent;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.network.PushNetworkManager;
import m.client.push.library.network.UMPCNetworkCallbackListener;
import m.client.push.library.service.ReceiverService;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
    /**
     * Shared by every caller of getInstance, so they all see the same mIsInitialised flag; it is
     * created on the first getInstance call.
     */
    private static PushManager mPushInstance = null;
    private static final String TAG = PushManager.class.getSimpleName();
    
    /**
     * Becomes true only inside initPushConfigInfo, after PushHandler has been asked to load
     * config. The unregisterPushService overloads set it back to false, so the next guarded call
     * reloads config.
     */
    private boolean mIsInitialised = false;

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static PushManager getInstance() {
        if (mPushInstance == null) {
            mPushInstance = new PushManager();
        }
        return mPushInstance;
    }

    @Override
    protected void finalize() throws Throwable {
        // When this instance is collected, the config info held by PushHandler is removed too, so
        // a later instance starts with a fresh load instead of reusing it.
        PushHandler.getInstance().removePushConfigInfo();
        super.finalize();
    }

    /**
     * Initialize SDK without custom parameters.
     * @param context
     */
    public void initPushServer(Context context) {
        // Passes a null parameter object. setCustomParams then stores no server URLs and only logs
        // "null", and the remaining setup runs with null params.
        initPushServer(context, (JSONObject) null);
    }

    /**
     * Initialize SDK and store the given stbId.
     * @param context
     */
    @Deprecated
    public void initPushServer(Context context, JSONObject customParams, String stbId) {
        // A non-empty stbId is written both to storage under "STB_ID" and through
        // PushUtils.setStbId. A null or empty stbId is only logged, and initialization continues
        // either way.
        if (!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        } else {
            PushLog.e(TAG, "[initPushServer] stbId is null.");
        }
        initPushServer(context, customParams);
    }

    /**
     * Initialize SDK.
     *
     * @param context
     */
    public void initPushServer(Context context, JSONObject customParams) {
        // Custom server URLs are applied before the initialised check. Calling this again with new
        // params therefore still updates the stored URLs, even though the rest of the method
        // returns early.
        setCustomParams(context, customParams);

        // Once config has been loaded, later calls skip encryption, the manifest and parameter
        // loading, and the storing of extra settings.
        if (mIsInitialised) {
            PushLog.d(TAG, "[initPushServer] Already Registered.");
            return;
        } else {
            // getPushConfigInfo loads the config and sets mIsInitialised to true, so any later
            // initPushServer call stops at the check above.
            this.getInstance().getPushConfigInfo(context);
        }

        // The first full initialization does three things in order: it passes shared info to
        // PushUtils.encryptSharedInfo, reloads the handler config with customParams, and then
        // stores the remaining params through setEtcParamSettings.
        PushUtils.encryptSharedInfo(context);

        loadManifestSettings(context, customParams);

        PushUtils.setEtcParamSettings(context, customParams);
    }

    // SERVER INFO
    private void setCustomParams(Context context, JSONObject customParams) {
        // With null params nothing is stored or changed, and only the log step below runs.
        if (customParams != null) {
            PushLog.i("SERVER_INFO [PARAMS]",customParams.toString());

            try {
                // A missing key leaves an empty string, and that empty string is still written to
                // storage. A params object without these keys therefore overwrites any custom URLs
                // stored earlier.
                String upmcServerUrl = "";
                String upnsServerUrl = "";

                if (customParams.has("CUSTOM_RECEIVER_SERVER_URL"))
                    upmcServerUrl = customParams.getString("CUSTOM_RECEIVER_SERVER_URL");
                if (customParams.has("CUSTOM_UPNS_SERVER_URL"))
                    upnsServerUrl = customParams.getString("CUSTOM_UPNS_SERVER_URL");

                PushUtils.setStringToStorage("CUSTOM_RECEIVER_SERVER_URL", upmcServerUrl, context);
                PushUtils.setStringToStorage("CUSTOM_UPNS_SERVER_URL", upnsServerUrl, context);

                // Only a non-empty receiver URL changes the config. It is normalised to end with a
                // slash, so "server/api" becomes "server/api/" before it is set on the config and
                // stored under "RECEIVER_SERVER_URL".
                if (TextUtils.isEmpty(upmcServerUrl) == false) {
                    if (!upmcServerUrl.endsWith("/")) {
                        upmcServerUrl += "/";
                    }
                    // If PushHandler returns no config, the receiver URL stays only under
                    // "CUSTOM_RECEIVER_SERVER_URL" and the stored "RECEIVER_SERVER_URL" is left as
                    // it was.
                    PushConfigInfo pushConfigInfo = PushHandler.getInstance().getPushConfigInfo(context);
                    if (pushConfigInfo != null) {
                        PushLog.i("SERVER_INFO", "UPMC SET [" + upmcServerUrl + "]");
                        pushConfigInfo.setReceiverServerUrl(upmcServerUrl);
                        PushUtils.setStringToStorage("RECEIVER_SERVER_URL", upmcServerUrl, context);
                    }
                } else {
                    // The custom UPNS URL is not applied to the config here; it is only written to
                    // storage above.
                    PushLog.i("SERVER_INFO", "UPMC CUSTOM URL is NULL");
                }
            } catch (JSONException e) {
                // getString throws when a present key holds a value it cannot return as a string.
                // Any URL stored before the failure stays stored, and the method goes on to the
                // logging below.
                PushLog.e("PushHandler", "[initPushConfigInfo] Check user settings.");
            }
        }

        try {
            // toString(2) pretty-prints with two-space indentation for the log. Its JSONException
            // is only printed and has no other effect.
            if (customParams != null)
                PushLog.i("custom setting info", customParams.toString(2));
            else
                PushLog.i("custom setting info", "null");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads config on first use through initPushConfigInfo, then returns whatever PushHandler
     * currently holds for this context.
     */
    public PushConfigInfo getPushConfigInfo(Context context) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        return PushHandler.getInstance().getPushConfigInfo(context);
    }

    /**
     * Only the handler's no-params init runs here. It is the single place that marks this instance
     * as initialised.
     */
    private void initPushConfigInfo(Context context) {
        PushHandler.getInstance().initPushConfigInfo(context);
        mIsInitialised = true;
    }

    private void loadManifestSettings(Context context, JSONObject customParams) {
        // Uses the two-argument handler init so customParams can affect the config. Unlike
        // initPushConfigInfo, it leaves the flag untouched.
        PushHandler.getInstance().initPushConfigInfo(context, customParams);
    }

    /*
     * void changePushService(Context, JSONObject)
     *
     * [DESCRIPTION]
     * - change push service using the EDIT_PUSH_TYPE value of customParams
     */
    public void changePushService(Context context, JSONObject customParams) {
        // Only logging depends on this lookup. A missing EDIT_PUSH_TYPE key throws a JSONException
        // that is printed, and the change is still passed to the handler with the same params.
        try {
            PushLog.e(TAG, "[changePushService] "+customParams.getString("EDIT_PUSH_TYPE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PushHandler.getInstance().changePushService(context, customParams);
    }

    /*
     * void startPushService()
     *
     * [DESCRIPTION]
     * startPushService
     */
    public void startPushService(Context context) {
        PushHandler.getInstance().startPushService(context);
    }

    /*
     * void stopPushService()
     *
     * [DESCRIPTION]
     * stopPushService
     */
    public void stopPushService(Context context) {
        PushHandler.getInstance().stopPushService(context);
    }

    /**
     * Used when registration is already done. It looks up the registered service and then reports
     * the app as alive, with no new registration request.
     */
    private void checkOnService(Context context) {
        PushHandler.getInstance().getResigterService(context);
        PushHandler.getInstance().reqAppAlive(context);
    }

    /*
     * void registerPushServer()
     *
     * [DESCRIPTION]
     * Register Push Service
     */
    public void registerPushService(Context context) {
        // The network check comes first. Without a connection the method returns before loading
        // config or contacting any server, and the caller gets only a log line.
        if (PushUtils.checkNetwork(context) == false) {
            PushLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }
        // The stored registration state decides between a full registration through PushHandler
        // and the lighter check-and-alive path.
        if (PushUtils.isDoneRegisterService(context) == false) {
            PushHandler.getInstance().registerPushService(context);
        } else {
            // already registered: check the registration and report the app as alive
            this.getInstance().checkOnService(context);
        }
    }

    /**
     * Register push service after storing the given stbId.
     *
     * @param context
     * @param stbId
     */
    @Deprecated
    public void registerPushService(Context context, String stbId) {
        // Same guard order as the one-argument overload: network first, then config. Nothing is
        // stored if the device is offline.
        if (PushUtils.checkNetwork(context) == false) {
            PushLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }
        // The stbId is stored before the shared registration path runs, so that registration can
        // use it. A null or empty value is only logged.
        if (!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        } else {
            PushLog.e(TAG, "[registerPushService] stbId is null.");
        }

        // Passes the work to the one-argument overload. That overload checks the network and
        // initialisation again, and both checks pass quickly here.
        registerPushService(context);
    }

    /**
     * Register push service after storing the given stbId.
     *
     * @param context
     * @param stbId
     */
    @Deprecated
    public void registerPushService(Context context, String stbId, String customParams) {
        if (PushUtils.checkNetwork(context) == false) {
            PushLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }
        // As in the other deprecated overloads, the stbId is saved before registering, and an
        // empty value only produces an error log.
        if (!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        } else {
            PushLog.e(TAG, "[registerPushService] stbId is null.");
        }
        try {
            // An empty string becomes null params. A string that is not valid JSON throws, and the
            // catch then registers without any params.
            registerPushService(context, TextUtils.isEmpty(customParams) ? null : new JSONObject(customParams));
        } catch (JSONException e) {
            e.printStackTrace();
            registerPushService(context);
        }
    }

    /**
     * Register push service with custom parameters.
     *
     * @param context
     * @param customParams
     */
    public void registerPushService(Context context, JSONObject customParams) {
        if (PushUtils.checkNetwork(context) == false) {
            PushLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // The extra params are stored before registering. Unlike the one-argument overload, this
        // always runs the full handler registration and never checks isDoneRegisterService.
        PushUtils.setEtcParamSettings(context, customParams);

        PushHandler.getInstance().registerPushService(context);
    }

    /*
     * void unregisterPushService()
     *
     * [DESCRIPTION]
     * - UNResgister Push Service
     */
    public void unregisterPushService(Context context) {
        // Config is loaded first so the handler has it for the unregister request.
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        PushHandler.getInstance().unregisterPushService(context);
        // Clearing the flag means the next guarded method loads config again through
        // initPushConfigInfo.
        mIsInitialised = false;
    }

    /**
     * Unregister push service after storing the given stbId.
     *
     * @param context
     * @param stbId
     */
    @Deprecated
    public void unregisterPushService(Context context, String stbId) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // The stbId is stored before the unregister call, so the handler can use it. A null or
        // empty value is only logged.
        if (!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        } else {
            PushLog.e(TAG, "[unregisterPushService] stbId is null.");
        }

        PushHandler.getInstance().unregisterPushService(context);
        mIsInitialised = false;
    }

    /**
     * Unregister push service with custom parameters.
     *
     * @param context
     * @param customParams
     */
    public void unregisterPushService(Context context, JSONObject customParams) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // The params are stored before unregistering, so the handler's request can use them; the
        // flag is then cleared as in the other overloads.
        PushUtils.setEtcParamSettings(context, customParams);

        PushHandler.getInstance().unregisterPushService(context);
        mIsInitialised = false;
    }

    /*
     * void registerPushUser(Context, String, String)
     *
     * [DESCRIPTION]
     * - Register Push User
     */
    @Deprecated
    public void registerPushUser(Context context, String cuid, String cname) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // The user ids are passed as given, with no network check and no fallback to stored
        // values.
        PushHandler.getInstance().registPushUser(context, cuid, cname);
    }

    /*
     * void registerPushUser(Context, JSONObject)
     *
     * [DESCRIPTION]
     * - Register Push User
     * - customParams : CUID, CNAME
     */
    public void registerPushUser(Context context, JSONObject customParams) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }
        try {
            // The params are stored before the user fields are read. A missing CUID or CNAME is
            // sent as an empty string, and any JSONException skips the handler call.
            PushUtils.setEtcParamSettings(context, customParams);

            String cuid = "";
            String cname = "";
            if (customParams.has("CUID"))
                cuid = customParams.getString("CUID");
            if (customParams.has("CNAME"))
                cname = customParams.getString("CNAME");

            PushHandler.getInstance().registPushUser(context, cuid, cname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * void unregisterPushUser(Context, String, String)
     *
     * [DESCRIPTION]
     * - Unresigter Push User
     */
    public void unregisterPushUser(Context context, String cuid, String cname) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // The user ids are passed as given, with no network check.
        PushHandler.getInstance().unregistPushUser(context, cuid, cname);
    }

    /*
     * void unregisterPushUser(Context, JSONObject)
     *
     * [DESCRIPTION]
     * - Unresigter Push User
     * - customParams : CUID, CNAME
     */
    public void unregisterPushUser(Context context, JSONObject customParams) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }
        try {
            // Unlike registerPushUser, the params are not stored through setEtcParamSettings here.
            // Missing CUID or CNAME values go to the handler as empty strings.
            String cuid = "";
            String cname = "";
            if (customParams.has("CUID"))
                cuid = customParams.getString("CUID");
            if (customParams.has("CNAME"))
                cname = customParams.getString("CNAME");

            PushHandler.getInstance().unregistPushUser(context, cuid, cname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * void registerServiceAndUser(Context, String, String)
     *
     * [DESCRIPTION]
     * - register Push User and Service
     */
    public void registerServiceAndUser(Context context, String cuid, String cname) {
        if (PushUtils.checkNetwork(context) == false) {
            PushLog.e(TAG, "[registerServiceAndUser] network is not connected.");
            return;
        }
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // Service and user registration go to the handler in a single call, after the network and
        // config checks.
        PushHandler.getInstance().registerServiceAndUser(context, cuid, cname);
    }

    /**
     * Register push service and user after storing the given stbId.
     *
     * @param context
     * @param cuid
     * @param cname
     * @param stbId
     */
    @Deprecated
    public void registerServiceAndUser(Context context, String cuid, String cname, String stbId) {
        if (PushUtils.checkNetwork(context) == false) {
            PushLog.e(TAG, "[registerServiceAndUser] network is not connected.");
            return;
        }
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // The stbId is stored before passing to the three-argument overload, which checks the
        // network and config again.
        if (!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        } else {
            PushLog.e(TAG, "[registerServiceAndUser] stbId is null.");
        }

        registerServiceAndUser(context, cuid, cname);
    }

    /*
     * void registerServiceAndUser(Context, JSONObject)
     *
     * [DESCRIPTION]
     * - register Push User and Service
     * - customParams : CUID, CNAME
     */
    public void registerServiceAndUser(Context context, JSONObject customParams) {
        if (PushUtils.checkNetwork(context) == false) {
            PushLog.e(TAG, "[registerServiceAndUser] network is not connected.");
            return;
        }

        try {
            // The incoming params are logged before config is loaded.
            if (customParams != null)
                PushLog.i("custom setting info", customParams.toString(2));
            else
                PushLog.i("custom setting info", "null");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        try {
            // SERVER INFO
            setCustomParams(context, customParams);

            PushUtils.setEtcParamSettings(context, customParams);

            // Missing CUID or CNAME values become empty strings. A JSONException at any step
            // inside this try skips the registration completely.
            String cuid = "";
            String cname = "";
            if (customParams.has("CUID"))
                cuid = customParams.getString("CUID");
            if (customParams.has("CNAME"))
                cname = customParams.getString("CNAME");

            PushHandler.getInstance().registerServiceAndUser(context, cuid, cname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send a push message through UPNS.
     *
     * @param applicationId
     * @param title
     * @param targetCuidList : falls back to the stored CUID when empty
     * @param param1
     */
    public void sendPushMessage(Context context, String applicationId, String title, String targetCuidList, String param1, String param2) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }
        if (TextUtils.isEmpty(targetCuidList)) {
            // An empty target list is replaced by the CUID stored for this device.
            targetCuidList = PushUtils.getStringFromStorage("CUID", context);
        }
        // Values go to the twelve-argument handler method by position: the targets as cuid, the
        // package name as sender, applicationId as psids, fixed url, menuid, badgereset, msgtype,
        // databack and grouping values, and param1 as pushKey.
        PushHandler.getInstance().sendPushMessage(context, targetCuidList, context.getPackageName(), applicationId, "alert.aif", "", "E", "device-android", title, "3", "N", param1);
    }

    /**
     * Send a push message through UPNS.
     *
     * @param applicationId
     * @param title
     * @param targetCuidList : falls back to the stored CUID when empty
     * @param param1
     */
    public void sendPushMessage(Context context, String applicationId, String title, String targetCuidList, String param1) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }
        if (TextUtils.isEmpty(targetCuidList)) {
            targetCuidList = PushUtils.getStringFromStorage("CUID", context);
        }
        // Sends exactly the same handler call as the six-argument overload, with param1 as the
        // push key.
        PushHandler.getInstance().sendPushMessage(context, targetCuidList, context.getPackageName(), applicationId, "alert.aif", "", "E", "device-android", title, "3", "N", param1);
    }

    /**
     * Send a push message through UPNS.
     *
     * @param applicationId
     * @param title
     * @param targetCuidList : falls back to the stored CUID when empty
     */
    @Deprecated
    public void sendPushMessage(Context context, String applicationId, String title, String targetCuidList) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        if (TextUtils.isEmpty(targetCuidList)) {
            targetCuidList = PushUtils.getStringFromStorage("CUID", context);
        }
        // Uses the same positional mapping as the overloads above, but with a fixed push key
        // instead of one passed by the caller.
        PushHandler.getInstance().sendPushMessage(context, targetCuidList, context.getPackageName(), applicationId, "alert.aif", "", "E", "device-android", title, "3", "N", "0002");
    }

    /*
     * public void sendPushMessage()
     *
     * [DESCRIPTION]
     * - Send push message
     * - uses the stored CUID when cuid is empty
     */
    public void sendPushMessage(Context context, String cuid, String sender, String psids, String url, String menuid, String badgereset, String msgtype, String title, String databack, String grouping, String pushKey) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        if (TextUtils.isEmpty(cuid)) {
            cuid = PushUtils.getStringFromStorage("CUID", context);
        }

        // Every field is passed unchanged; only an empty cuid is replaced by the stored CUID.
        PushHandler.getInstance().sendPushMessage(context, cuid, sender, psids, url, menuid, badgereset, msgtype, title, databack, grouping, pushKey);
    }

    /*
     * public void sendPushMessage()
     *
     * [DESCRIPTION]
     * - Send push message
     * - uses the stored CUID when cuid is empty
     */
    public void sendPushMessage(Context context, String cuid, String sender, String psids, String url, String menuid, String badgereset, String msgtype, String title, String databack, String grouping, String pushKey, String senderServerURL) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        if (TextUtils.isEmpty(cuid)) {
            cuid = PushUtils.getStringFromStorage("CUID", context);
        }

        // Same as the twelve-argument overload, plus senderServerURL, which goes to the matching
        // handler overload.
        PushHandler.getInstance().sendPushMessage(context, cuid, sender, psids, url, menuid, badgereset, msgtype, title, databack, grouping, pushKey, senderServerURL);
    }

    /* void upnsMessageReceiveConfirm(Context, String)
     *
     * [DESCRIPTION]
     * - UPNS receive confirm, only when the receive confirm type is set and not "auto"
     */
    public void upnsMessageReceiveConfirm(Context context, String msgUniqueKey) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // The confirm type comes from the loaded config. An empty value or "auto" means no manual
        // confirm is sent from here.
        String upnsStatus = this.getPushConfigInfo(context).getReceiveConfirmType();

        if (TextUtils.isEmpty(upnsStatus) || "auto".equals(upnsStatus)) {
            PushLog.d(TAG, "[upnsMessageReceiveConfirm] Not Supported type.");
        } else {
            // The message info carries status "1". In this file the receive confirm uses "2" and
            // the read confirm uses "3".
            ReadMessageInfo readMessageInfo = new ReadMessageInfo();
            readMessageInfo.setStatus("1");
            readMessageInfo.setMsgUniqueKey(msgUniqueKey);
            readMessageInfo.setPnsid("UPNS");

            // The action is built from the app's own package name, and the BUNDLE extra tells the
            // receiver which UPNS operation is meant. The same scheme is used by upnsSubscribe.
            Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
            intent.putExtra("BUNDLE", ".UPNS_RECEIVE_CONFIRM");
            intent.putExtra("receive_msg_info", readMessageInfo);
            PushUtils.sendBroadcast(context, intent);
        }
    }

    /* void upnsSubscribe()
     *
     * [DESCRIPTION]
     * - UPNS subscribe
     */
    // [ ACTION_UPNS ] BUNDLE = .UPNS_SUBSCRIBE
    public void upnsSubscribe(Context context) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // The subscribe broadcast is sent before the push service is started through the handler.
        Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
        intent.putExtra("BUNDLE", ".UPNS_SUBSCRIBE");
        PushUtils.sendBroadcast(context, intent);

        PushHandler.getInstance().startPushService(context);
    }

    /* void pushMessageReceiveConfirm(Context, String)
     *
     * [DESCRIPTION]
     * - Push message receive confirm
     */
    public void pushMessageReceiveConfirm(Context context, String pushMessage) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }
        try {
            // A pushMessage that is not valid JSON throws here. The catch at the end swallows it,
            // and no confirm is sent.
            JSONObject data = new JSONObject(pushMessage);

            ReadMessageInfo readMessageInfo = new ReadMessageInfo();

            String CUID = "";
            String PSID = "";
            String MESSAGEID = "";
            String SEQNO = "";
            String SENDERCODE = "";
            String SENDDATE = "";

            // The shape of the payload picks the source. Without an "mps" object, the fields are
            // read from top-level upper-case keys. With one, they are read from that nested
            // object, and PSID and CUID are taken from storage instead of from the payload.
            if (!data.has("mps")) {//UPNS
                CUID = PushUtils.getStringJson(data, "CUID");
                PSID = PushUtils.getStringJson(data, "PSID");
                MESSAGEID = PushUtils.getStringJson(data, "MESSAGEID");
                SEQNO = PushUtils.getStringJson(data, "SEQNO");
                SENDERCODE = PushUtils.getStringJson(data, "SENDERCODE");
                SENDDATE = PushUtils.getStringJson(data, "SENDDATE");
                PushUtils.getStringJson(data, "DB_IN", "");

                readMessageInfo.setPnsid("UPNS");
            } else {//GCM
                data = data.getJSONObject("mps");

                PSID = PushUtils.getStringFromStorage("GCM_PSID", context);
                CUID = PushUtils.getStringFromStorage("CUID", context);
                MESSAGEID = PushUtils.getStringJson(data, "messageuniquekey");
                SEQNO = PushUtils.getStringJson(data, "seqno");
                SENDERCODE = PushUtils.getStringJson(data, "sender");
                SENDDATE = PushUtils.getStringJson(data, "senddate");
                PushUtils.getStringJson(data, "db_in");

                readMessageInfo.setPnsid("GCM");
            }

            // The app id and the config version come from the local app and config, not from the
            // message.
            readMessageInfo.setAppId(PushUtils.getAppId(context));
            readMessageInfo.setStatus("2");
            readMessageInfo.setSeqNo(SEQNO);
            readMessageInfo.setSenderCode(SENDERCODE);
            readMessageInfo.setSendDate(SENDDATE);
            readMessageInfo.setMsgUniqueKey(MESSAGEID);

            readMessageInfo.setPsid(PSID);
            readMessageInfo.setCuid(CUID);

            // The version is read from the handler's config at the time of the call.
            readMessageInfo.setVersion(PushHandler.getInstance().getPushConfigInfo(context).getVersion());

            PushHandler.getInstance().pushMessageReceiveConfirm(context, readMessageInfo);
        } catch (Exception e) {
            // Any exception, including a missing config or a malformed "mps" value, is printed,
            // and no receive confirm goes out.
            e.printStackTrace();
        }
    }

    /* void pushMessageReadConfirm(Context, String)
     	*
     	* [DESCRIPTION]
     	* - Push message read confirm
     	*/
    public void pushMessageReadConfirm(Context context, String pushMessage) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // Passes "-1" as the badge number. Only "1" makes the overload read the badge from the
        // payload, so "-1" is forwarded unchanged.
        pushMessageReadConfirm(context, pushMessage, "-1");
    }

    public void pushMessageReadConfirm(Context context, String pushMessage, String currentBadgeNo) {
        if (mIsInitialised == false) {
            // Unlike most methods, this one runs the full initPushServer without params, not just
            // the config load.
            this.getInstance().initPushServer(context);
        }

        ReadMessageInfo readMessageInfo = new ReadMessageInfo();

        try {
            // Invalid JSON throws here and is caught at the end, so no read confirm is sent.
            JSONObject data = new JSONObject(pushMessage);

            String CUID = "";
            String PSID = "";
            String SEQNO = "";
            String MESSAGEID = "";
            String SENDERCODE = "";
            String SENDDATE = "";
            String DB_IN = "";

            if (!data.has("mps")) {//UPNS
                CUID        = PushUtils.getStringJson(data, "CUID");
                PSID        = PushUtils.getStringJson(data, "PSID");
                MESSAGEID   = PushUtils.getStringJson(data, "MESSAGEID");
                SEQNO       = PushUtils.getStringJson(data, "SEQNO");
                SENDERCODE  = PushUtils.getStringJson(data, "SENDERCODE");
                SENDDATE    = PushUtils.getStringJson(data, "SENDDATE");
                DB_IN       = PushUtils.getStringJson(data, "DB_IN");
                // Only the value "1" is replaced by the payload's BADGENO, with "0" when it is
                // missing. For example, "1" with BADGENO "5" becomes "5", while "-1" stays "-1". A
                // null currentBadgeNo throws here, and the catch swallows it.
                if (currentBadgeNo.equals("1")) {
                    currentBadgeNo = PushUtils.getStringJson(data, "BADGENO", "0");
                }

                readMessageInfo.setPnsid("UPNS");
            } else {//GCM
                data = data.getJSONObject("mps");

                PSID = PushUtils.getStringFromStorage("GCM_PSID", context);
                CUID = PushUtils.getStringFromStorage("CUID", context);
                MESSAGEID = PushUtils.getStringJson(data, "messageuniquekey");
                SEQNO = PushUtils.getStringJson(data, "seqno");
                SENDERCODE = PushUtils.getStringJson(data, "sender");
                SENDDATE = PushUtils.getStringJson(data, "senddate");
                DB_IN = PushUtils.getStringJson(data, "db_in");

                // Only the "mps" shape carries a push key into the read confirm.
                readMessageInfo.setPushKey(PushUtils.getStringJson(data, "pushkey"));

                // The same "1" rule applies in this branch, but the badge is read from the
                // lower-case "badgeno" key of the nested object.
                if (currentBadgeNo.equals("1")) {
                    currentBadgeNo = PushUtils.getStringJson(data, "badgeno", "0");
                }

                readMessageInfo.setPnsid("GCM");
            }

            readMessageInfo.setCuid(CUID);
            readMessageInfo.setPsid(PSID);
            readMessageInfo.setSeqNo(SEQNO);
            readMessageInfo.setAppId(PushUtils.getAppId(context));
            readMessageInfo.setSenderCode(SENDERCODE);
            readMessageInfo.setSendDate(SENDDATE);
            readMessageInfo.setDbIn(DB_IN);
            readMessageInfo.setStatus("3");
            readMessageInfo.setCurrentBadgeNo(currentBadgeNo);
            readMessageInfo.setMsgUniqueKey(MESSAGEID);

            // The receiver URL, UPNS URL and restart interval are copied from the current config
            // into the message, so the handler gets them together with it.
            readMessageInfo.setReceivertServerUrl(PushHandler.getInstance().getPushConfigInfo(context).getReceiverServerUrl());
            readMessageInfo.setUpnsServerUrl(PushHandler.getInstance().getPushConfigInfo(context).getUpnsServerUrl());
            readMessageInfo.setUpnsRestartInterval(PushHandler.getInstance().getPushConfigInfo(context).getUpnsRestartInterval());

            PushHandler.getInstance().pushMessageReadConfirm(context, readMessageInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the keep alive interval.
     *
     * @param time
     */
    public void setKeepAliveInterval(Context context, long time) {
        // The time is passed to the handler unchanged. This method performs no initialised check.
        PushHandler.getInstance().setKeepAliveInterval(context, time);
    }

    /**
     * Set the MQTT keep alive interval.
     *
     * @param time
     */
    public void setMqttKeepAliveInterval(Context context, long time) {
        // The time is passed to the handler unchanged. This method performs no initialised check.
        PushHandler.getInstance().setMqttKeepAliveInterval(context, time);
    }

    /**
     * Check whether the UPNS push agent is installed.
     */
    public boolean isInstalledPushAgent(Context context) {
        CheckUpPushAgent cuPushAgent = new CheckUpPushAgent(context);
        // The agent package name comes from the config PushHandler already holds. This method
        // performs no initialised check.
        String packageName = PushHandler.getInstance().getPushConfigInfo(context).getAgentPackageName();

        return cuPushAgent.isInstalledPushAgent(packageName);
    }

    /**
     * Install the UPNS push agent.
     */
    public void installPushAgent(Context context) {
        CheckUpPushAgent cuPushAgent = new CheckUpPushAgent(context);

        // The APK name comes from the handler's config, and the install itself is handed to
        // CheckUpPushAgent.
        String agentApkName = PushHandler.getInstance().getPushConfigInfo(context).getAgentApkName();

        cuPushAgent.installPushAgent(agentApkName);
    }

    /**
     * Run the UPNS push agent.
     */
    public void runPushAgent(Context context) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // Config is loaded first so the handler has the agent settings.
        PushHandler.getInstance().runPushAgent(context);
    }

    /**
     * Stop the UPNS push agent.
     */
    public void stopPushAgent(Context context) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        PushHandler.getInstance().stopPushAgent(context);
    }

    /**
     * get PSID
     *
     * @param context
     * @return
     */
    public String getPushPsid(Context context) {
        if (mIsInitialised == false) {
            // Runs the full initPushServer on first use, like the three-argument read confirm,
            // before asking the handler for the PSID.
            this.getInstance().initPushServer(context);
        }
        return PushHandler.getInstance().getPushPsid(context);
    }

    /**
     * get CUID
     *
     * @param context
     * @return
     */
    public String getPushCuid(Context context) {
        if (mIsInitialised == false) {
            // Runs the full initPushServer on first use before asking the handler for the CUID.
            this.getInstance().initPushServer(context);
        }
        return PushHandler.getInstance().getPushCuid(context);
    }

    /**
     * Set the current callback activity.
     *
     * @param activityName
     */
    public void setCurrentCallback(Context context, String activityName) {
        // Stored through the handler with no initialised check.
        PushHandler.getInstance().setCurrentCallback(context, activityName);
    }

    /**
     * Get the current callback activity.
     *
     * @return activityName
     */
    public String getCurrentCallback(Context context) {
        return PushHandler.getInstance().getCurrentCallback(context);
    }

    /**
     * store user info
     *
     * @param context
     * @param aType
     * @param aName
     * @param aValue
     */
    public void setUserInfo(Context context, String aType, String aName, String aValue) {
        // The type, name and value are passed to the handler unchanged. getUserInfo and
        // removeUserInfo below read and clear what is stored.
        PushHandler.getInstance().setUserInfo(context, aType, aName, aValue);
    }

    public JSONObject getUserInfo(Context context) {
        return PushHandler.getInstance().getUserInfo(context);
    }

    public void removeUserInfo(Context context) {
        PushHandler.getInstance().removeUserInfo(context);
    }

    public String getPushJsonData(Context context) {
        // The four JSON-data methods below pass straight to the handler for storing, reading,
        // removing and checking push data.
        return PushHandler.getInstance().getPushJsonData(context);
    }

    public void setPushJsonData(Context context, String data) {
        PushHandler.getInstance().setPushJsonData(context, data);
    }

    public void removePushJsonData(Context context) {
        PushHandler.getInstance().removePushJsonData(context);
    }

    public String hasPushJsonData(Context context) {
        return PushHandler.getInstance().hasPushJsonData(context);
    }

    /**
     * Turn push debug logging on or off.
     */
    public void setPushDebugOn(boolean debugOn) {
        // Changes PushLog's debug setting, which is not tied to this instance.
        PushLog.setDebugOn(debugOn);
    }

    /**
     * Register User Group
     */
    public void registerUserGroup(Context context, String userGroup) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // The group name is forwarded once config is loaded.
        PushHandler.getInstance().registerUserGroup(context, userGroup);
    }

    /**
     * Unregister User Group
     */
    public void unregisterUserGroup(Context context, String userGroup) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        PushHandler.getInstance().unregisterUserGroup(context, userGroup);
    }

    /**
     * Check whether the GCM token has changed; the result is delivered to the handler.
     */
    public void isGCMTokenChanged(Context context, Handler handler) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }
        // The handler delivers the result through the given Handler, so the caller receives it as
        // a message and not as a return value.
        PushHandler.getInstance().isGCMTokenChanged(context, handler);
    }

    /**
     * Initialize the badge number (values below 0 become "0", above 999 become "1000").
     */
    public void initBadgeNo(Context context, String badgeNo) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        try {
            // Clamps the number before it is stored. For example, "-3" becomes "0", "1500" becomes
            // "1000", and "42" is kept. A non-numeric string throws, is printed, and is then
            // passed to the handler as given.
            int bcount = Integer.valueOf(badgeNo);

            if (bcount < 0)
                badgeNo = "0";
            if (bcount > 999)
                badgeNo = "1000";
        } catch (Exception e) {
            e.printStackTrace();
        }

        PushHandler.getInstance().initBadgeNo(context, badgeNo);
    }

    /**
     * Set the device launcher badge count.
     */
    public void setDeviceBadgeCount(Context context, String badgeNo) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        // Sends a launcher badge broadcast with the package and launcher class. Integer.parseInt
        // throws NumberFormatException for a non-numeric badgeNo, and nothing here catches it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", PushUtils.getLauncherClassName(context));
        intent.putExtra("badge_count", Integer.parseInt(badgeNo));
        context.sendBroadcast(intent);
    }

    /**
     * Push Registered/Fail check at CDP (UPNS)
     */
    public int getPushRegStatus(Context context) {
        // The codes are 0, 1 and 2, picked in that priority order below.
        int bStatus; // 0: registered | 1: registering | 2: not registered
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        String psid = PushUtils.getStringFromStorage("UPNS_PSID", context);

        // A registration task that is still running wins over a stored PSID. A device that is
        // re-registering while an old PSID is stored still reports 1.
        if (ReceiverService.mPushRegTask != null && ReceiverService.mPushRegTask.getStatus() == AsyncTask.Status.RUNNING) {
            bStatus = 1;
        } else if (!TextUtils.isEmpty(psid)) {
            bStatus = 0;
        } else {
            bStatus = 2;
        }

        return bStatus;
    }

    /**
     * Check whether a UPNS PSID is stored (UPNS)
     */
    public boolean checkUpnsId(Context context) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        String psid = PushUtils.getStringFromStorage("UPNS_PSID", context);

        // True only when a non-empty UPNS PSID is stored.
        return !TextUtils.isEmpty(psid);
    }

    /**
     * Update Session Server
     */
    public void updateSession(Context context, String loginId, UMPCNetworkCallbackListener listener) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }
        try {
            // The timeout defaults to 10000 and the URL to an empty string. With no stored URL the
            // method returns and the listener is never called.
            int timeout = PushUtils.getIntFromStorage("UMPC_UMPC_TIMEOUT", context, 10000);
            String umpcServerUrl = PushUtils.getStringFromStorage("UMPC_SERVER_URL", context, "");

            if (TextUtils.isEmpty(umpcServerUrl)) {
                return;
            }

            Map<String, String> map = new HashMap<>();

            // The path is appended directly, so the stored URL needs a trailing slash. For
            // example, "server/" gives "server/mobile/last-session".
            map.put("url", umpcServerUrl + "mobile/last-session");
            map.put("timeout", timeout + "");
            map.put("appId", PushUtils.getAppId(context));
            map.put("cuid", loginId);
            // From Honeycomb on, the thread pool executor runs this task alongside other
            // AsyncTasks instead of in the serial default queue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                UMPCNetworkTask mUMPCNetworkTask = new UMPCNetworkTask(context);
                mUMPCNetworkTask.setListener(listener);
                mUMPCNetworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map);
            } else {
                UMPCNetworkTask mUMPCNetworkTask = new UMPCNetworkTask(context);
                mUMPCNetworkTask.setListener(listener);
                mUMPCNetworkTask.execute(map);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Update Session Server
     */
    public void updateSession(Context context, JSONObject customParams, UMPCNetworkCallbackListener listener) {
        if (mIsInitialised == false) {
            initPushConfigInfo(context);
        }

        Map<String, String> map = new HashMap<>();
        // optString returns "" and optInt returns 0 for missing keys, so the storage fallbacks
        // below apply. A missing cuid is sent as an empty string.
        String umpcUrl = customParams.optString("url");
        int timeout = customParams.optInt("timeout");
        String cuid = customParams.optString("cuid");

        if (TextUtils.isEmpty(umpcUrl)) {
            umpcUrl = PushUtils.getStringFromStorage("UMPC_SERVER_URL", context, "");
        }

        // Zero or negative timeouts are replaced by the stored value, which defaults to 10000.
        if (timeout <= 0) {
            timeout = PushUtils.getIntFromStorage("UMPC_UMPC_TIMEOUT", context, 10000);
        }

        map.put("url", umpcUrl + "mobile/last-session");
        map.put("timeout", timeout + "");
        map.put("appId", PushUtils.getAppId(context));
        map.put("cuid", cuid);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            UMPCNetworkTask mUMPCNetworkTask = new UMPCNetworkTask(context);
            mUMPCNetworkTask.setListener(listener);
            mUMPCNetworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map);
        } else {
            UMPCNetworkTask mUMPCNetworkTask = new UMPCNetworkTask(context);
            mUMPCNetworkTask.setListener(listener);
            mUMPCNetworkTask.execute(map);
        }
    }

    public void updatePurchase(Context platform, String campaignId, String loginId, UMPCNetworkCallbackListener listener) {
        if (mIsInitialised == false) {
            initPushConfigInfo(platform);
        }
        try {
            // Same defaults as updateSession. An empty stored URL returns without calling the
            // listener.
            int timeout = PushUtils.getIntFromStorage("UMPC_UMPC_TIMEOUT", platform, 10000);
            String umpcServerUrl = PushUtils.getStringFromStorage("UMPC_SERVER_URL", platform, "");

            if (TextUtils.isEmpty(umpcServerUrl)) {
                return;
            }

            Map<String, String> map = new HashMap<>();

            map.put("url", umpcServerUrl + "mobile/purchase");
            map.put("timeout", timeout + "");
            map.put("appId", PushUtils.getAppId(platform));
            map.put("cuid", loginId);
            map.put("id", campaignId);

            // Purchases already recorded are kept as a comma-separated list. For example, with
            // "a,b,c" stored and campaignId "b", the listener gets code 201 and no request is
            // sent.
            String sCampaignIds = PushUtils.getStringFromStorage("UMPC_CAMPAIN_IDS", platform, "");
            if (TextUtils.isEmpty(sCampaignIds) == false) {
                String[] aCampaignIds = sCampaignIds.split(",");
                ArrayList<String> arrCampaignIds = new ArrayList<>(Arrays.asList(aCampaignIds));
                if (arrCampaignIds.contains(campaignId)) {
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("code", 201);
                        ret.put("message", "campain id " + campaignId + " is already purchase");

                        // This duplicate result reaches the listener synchronously on the calling
                        // thread, while server replies arrive later through onPostExecute.
                        listener.onResult(ret);
                        return;
                    } catch (JSONException e) {

                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                UMPCNetworkTask mUMPCNetworkTask = new UMPCNetworkTask(platform);
                mUMPCNetworkTask.setListener(listener);
                mUMPCNetworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map);
            } else {
                UMPCNetworkTask mUMPCNetworkTask = new UMPCNetworkTask(platform);
                mUMPCNetworkTask.setListener(listener);
                mUMPCNetworkTask.execute(map);
            }
        } catch (Exception e) {

        }
    }

    public void updatePurchase(Context platform, JSONObject customParams, UMPCNetworkCallbackListener listener) {
        if (mIsInitialised == false) {
            initPushConfigInfo(platform);
        }

        Map<String, String> map = new HashMap<>();
        // Missing fields fall back as in updateSession: "" for strings and 0 for the timeout.
        String umpcServerUrl = customParams.optString("url");
        int timeout = customParams.optInt("timeout");
        String loginId = customParams.optString("cuid");
        String campaignId = customParams.optString("id");

        // The duplicate check runs before the URL fallback, so a campaign already recorded gets
        // code 201 even when no server URL is set.
        String sCampaignIds = PushUtils.getStringFromStorage("UMPC_CAMPAIN_IDS", platform, "");
        if (TextUtils.isEmpty(sCampaignIds) == false) {
            String[] aCampaignIds = sCampaignIds.split(",");
            ArrayList<String> arrCampaignIds = new ArrayList<>(Arrays.asList(aCampaignIds));
            if (arrCampaignIds.contains(campaignId)) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("code", 201);
                    ret.put("message", "campain id " + campaignId + " is already purchase");

                    listener.onResult(ret);
                    return;
                } catch (JSONException e) {

                }
            }
        }

        if (TextUtils.isEmpty(umpcServerUrl)) {
            umpcServerUrl = PushUtils.getStringFromStorage("UMPC_SERVER_URL", platform, "");
        }

        // Zero or negative timeouts are replaced by the stored value, which defaults to 10000.
        if (timeout <= 0) {
            timeout = PushUtils.getIntFromStorage("UMPC_UMPC_TIMEOUT", platform, 10000);
        }

        map.put("url", umpcServerUrl + "mobile/purchase");
        map.put("timeout", timeout + "");
        map.put("appId", PushUtils.getAppId(platform));
        map.put("cuid", loginId);
        map.put("id", campaignId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            UMPCNetworkTask mUMPCNetworkTask = new UMPCNetworkTask(platform);
            mUMPCNetworkTask.setListener(listener);
            mUMPCNetworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map);
        } else {
            UMPCNetworkTask mUMPCNetworkTask = new UMPCNetworkTask(platform);
            mUMPCNetworkTask.setListener(listener);
            mUMPCNetworkTask.execute(map);
        }
    }

    public void setManifestFile(Context platform, String fileName) {
        if (mIsInitialised == false) {
            initPushConfigInfo(platform);
        }

        // The name is stored in user storage with a "res/" prefix. For example, "push.xml" becomes
        // "res/push.xml".
        PushUtils.setUserStringToStorage("KEY_MANIFEST_FILE", "res/" + fileName, platform);
    }

    public boolean getIsUpnsStop(Context platform) {
        if (mIsInitialised == false) {
            initPushConfigInfo(platform);
        }

        // Returns false when nothing has been stored under "UPNS_STOP".
        return PushUtils.getBoolFromStorage("UPNS_STOP", platform, false);
    }


    /**
     * Takes one map: "url" and "timeout" control the request, and every other entry becomes the
     * JSON body. The parsed reply goes to the listener on completion.
     */
    class UMPCNetworkTask extends AsyncTask<Map<String, String>, Integer, JSONObject> {
        UMPCNetworkCallbackListener mListener;
        Context mContext;

        public UMPCNetworkTask(Context context) {
            mContext = context;
        }

        public void setListener(UMPCNetworkCallbackListener listener) {
            mListener = listener;
        }

        @Override
        protected JSONObject doInBackground(Map<String, String>... params) {
            PushNetworkManager networkManager = new PushNetworkManager();

            Map<String, String> map = params[0];
            String url = "";
            int timeout = 0;

            // Map.getOrDefault exists only from API 24. Older devices start from 30000 and keep it
            // when the timeout is missing or not a number.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                url = map.get("url");
                timeout = Integer.parseInt(map.getOrDefault("timeout", "30000"));
            } else {
                url = map.get("url");
                timeout = 30000;

                try {
                    timeout = Integer.parseInt(map.get("timeout"));
                } catch (Exception e) {

                }
            }

            networkManager.setTimeout(timeout);
            // The map is the same object as params[0], so removing the URL and timeout keeps them
            // out of the body. "id" stays in the body and is read again below.
            params[0].remove("url");
            params[0].remove("timeout");

            JSONObject ret = null;
            try {
                // JSONObject(Map) turns the remaining entries, such as appId, cuid and id, into
                // the posted body.
                String response = networkManager.postJSON(url, new JSONObject(params[0]), mContext, "application/json; charset=utf-8");
                ret = new JSONObject(response);
                // The URL and id are added to the reply so onPostExecute can recognise purchase
                // calls and which campaign they were for. Both are removed again before the
                // listener sees the result.
                ret.put("url", url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Session updates carry no id, so "-1" is used instead.
                    ret.put("id", map.getOrDefault("id", "-1"));
                } else {
                    try {
                        ret.put("id", map.get("id"));
                    } catch (Exception e) {
                        ret.put("id", "-1");
                    }
                }
            } catch (IOException e) {
                // A network failure becomes a result with code 9999 and the exception message. A
                // reply that is not JSON leaves ret null, and the listener is then never called.
                try {
                    ret = new JSONObject();
                    ret.put("code", 9999);
                    ret.put("message", e.getMessage());
                } catch (Exception ee) {
                }
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result ends the task here, and the listener is not called.
            if (result == null) {
                return;
            }

            // Only replies that carry a URL containing "mobile/purchase" are recorded. The error
            // result built for IOException has no URL, and the server's code is not checked.
            if (result.optString("url").contains("mobile/purchase")) {
                String campaignId = result.optString("id");
                String sCampaignIds = PushUtils.getStringFromStorage("UMPC_CAMPAIN_IDS", mContext, "");
                StringBuffer saCampaignIds = new StringBuffer();
                if (TextUtils.isEmpty(sCampaignIds)) {
                    saCampaignIds.append(campaignId);
                } else {
                    String[] aCampaignIds = sCampaignIds.split(",");
                    ArrayList<String> arrCampaignIds = new ArrayList<>(Arrays.asList(aCampaignIds));
                    // A new id is appended, and the oldest is dropped when there are more than 10.
                    // For example, ten stored ids plus an eleventh remove the first one.
                    if (arrCampaignIds.contains(campaignId) == false) {
                        arrCampaignIds.add(campaignId);
                        // keep only the most recent 10 campaign ids
                        if (arrCampaignIds.size() > 10) {
                            arrCampaignIds.remove(0);
                        }
                    }
                    // Joins the list with commas: each entry but the last is followed by a comma,
                    // and the last is appended after the loop.
                    for (int i = 0; i < arrCampaignIds.size() - 1; i++) {
                        saCampaignIds.append(arrCampaignIds.get(i));
                        saCampaignIds.append(",");
                    }

                    saCampaignIds.append(arrCampaignIds.get(arrCampaignIds.size() - 1));
                }
                PushUtils.setStringToStorage("UMPC_CAMPAIN_IDS", saCampaignIds.toString(), mContext);
            }

            try {
                // Removes the URL and id added in doInBackground, so the listener gets only the
                // server's fields.
                result.remove("url");
                result.remove("id");
            } catch (Exception e) {

            }

            // onPostExecute runs on the main thread, so the listener is called there.
            mListener.onResult(result);
        }
    }
}
