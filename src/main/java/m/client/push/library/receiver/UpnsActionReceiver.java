/*
 * Receives broadcasts whose "BUNDLE" string extra names a push operation and hands each to either
 * UPNSJobService or a UPNSReceiverService subclass. Most branches build an anonymous
 * UPNSReceiverService whose taskCompleted callback answers with a "<package>.ACTION_COMPLETED"
 * broadcast carrying API_TYPE "UPNS", a BUNDLE name equal to the request name without its "UPNS_"
 * prefix (".UPNS_REG_USER" becomes ".REG_USER"), and RESULT as the result map's string form. Push
 * configuration is initialised first; a missing BUNDLE falls back to a subscribe. Every failure
 * inside onReceive is caught and logged, so no exception leaves the receiver.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Map;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.service.UPNSReceiverService;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpnsActionReceiver extends BroadcastReceiver {

    /**
     * Log tag used by the PushLog calls in the completion callbacks.
     */
    private static final String TAG = UpnsActionReceiver.class
            .getSimpleName();
    /**
     * Stored on each onReceive so the anonymous callbacks, which may run after onReceive returns,
     * can build and send their reply broadcasts; it holds the context of the most recent call on
     * this receiver instance.
     */
    private Context mContext;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Must be set before any service is created, because every reply callback below reads
        // mContext rather than the parameter.
        mContext = context;

        try {
            // Runs before any branch, so every operation below, including the early subscribe,
            // happens after the configuration is loaded.
            PushHandler.getInstance().initPushConfigInfo(context);

            String BUNDLE = intent.getStringExtra("BUNDLE");

            // A broadcast without a BUNDLE extra is treated as a subscribe request; it returns
            // without any ACTION_COMPLETED reply.
            if(BUNDLE == null){
                Logger.i("[UpnsActionReceiver] Empty Bundle !!");
                UPNSJobService.getInstance().actionSubscribe(context);
                return;
            }
            String LocalBroadCastIntent = intent.getStringExtra("LOCAL_BROADCAST");

            Logger.v(LocalBroadCastIntent);

            // A null action throws here; the outer catch logs it and no operation is dispatched.
            Logger.i(intent.getAction().toString());

            // getExtras() cannot be null at this point, since the BUNDLE extra was read from it
            // above.
            Logger.i(intent.getExtras().toString());

            // The action is only checked for logging; dispatch below depends on BUNDLE alone, so
            // an unexpected action still runs the requested operation.
            if (intent.getAction().equals(context.getPackageName() + ".ACTION_UPNS")) {

            } else {
                Logger.i("[UpnsActionReceiver] Not Support Action : " + context.getPackageName() + ".ACTION_UPNS");
            }


            // The BUNDLE chain is compared with equals, so names must match exactly, including the
            // leading dot.
            if (BUNDLE.equals(".UPNS_IS_REGISTERED_SERVICE")) {

                // The cast assumes the sender put a PushServiceInfo under this key; a different
                // type raises ClassCastException, which the outer catch logs.
                PushServiceInfo info = (PushServiceInfo) intent
                        .getSerializableExtra("upns_checkon_info");
                UPNSReceiverService Service = new UPNSReceiverService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        Logger.w(result.toString());
                        // Reply shape shared by the callbacks: listeners filter on the
                        // ACTION_COMPLETED action and tell operations apart by the BUNDLE extra.
                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        intent.putExtra("BUNDLE", ".IS_REGISTERED_SERVICE");
                        // RESULT is the map's string form, so listeners receive text rather than a
                        // structured map.
                        intent.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(mContext, intent);
                    }

                };
                // Only starts the check; the answer arrives later through taskCompleted above.
                Service.checkOnService(context, info);

            } else if (BUNDLE.equals(".UPNS_REG_PUSHSERVICE")) {

                PushServiceInfo info = (PushServiceInfo) intent
                        .getSerializableExtra("regist_push_info");
                UPNSReceiverService Service = new UPNSReceiverService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        PushLog.d(TAG,
                                "[UpnsActionReceiver] ACTION_REG_PUSHSERVICE task Completed! taskNo: " + result.toString());
                        intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                        intent.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(mContext, intent);
                    }

                };
                // The registration outcome is reported through the ".REG_PUSHSERVICE" reply built
                // in taskCompleted.
                Service.registService(context, info);

            } else if (BUNDLE.equals(".UPNS_UNREG_PUSHSERVICE")) {
                UPNSReceiverService unRegService = new UPNSReceiverService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        PushLog.d(TAG,
                                "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: " + result.toString());

                        intent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
                        intent.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(mContext, intent);
                    }
                };
                // Takes no info extra; unregistration needs only the context.
                unRegService.unRegistService(context);
            } else if (BUNDLE.equals(".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE")) {
                // Same unregistration as the branch above, but the callback only logs, so no
                // ACTION_COMPLETED reply is broadcast for this request.
                UPNSReceiverService unRegService = new UPNSReceiverService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        PushLog.d(TAG,
                                "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: " + result.toString());

                    }
                };
                unRegService.unRegistService(context);
            } else if (BUNDLE.equals(".UPNS_REG_SERVICE_AND_USER")) {

                PushServiceInfo info = (PushServiceInfo) intent
                        .getSerializableExtra("regist_push_info");
                UPNSReceiverService Service = new UPNSReceiverService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        PushLog.d(TAG,
                                "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: " + result.toString());

                        intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                        intent.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(mContext, intent);
                    }

                };
                // Registers both service and user in one request, answered with
                // ".REG_SERVICE_AND_USER".
                Service.registServiceAndUser(context, info);
            } else if (BUNDLE.equals(".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE")) {

                // Performs the same registerServiceAndUser call as the previous branch; only the
                // reply's BUNDLE differs (".REG_SERVICE_AND_USER_FOR_CHANGE"), letting listeners
                // separate the two flows.
                PushServiceInfo info = (PushServiceInfo) intent
                        .getSerializableExtra("regist_push_info");
                UPNSReceiverService Service = new UPNSReceiverService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        PushLog.d(TAG,
                                "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: " + result.toString());

                        intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE");
                        intent.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(mContext, intent);
                    }

                };
                Service.registServiceAndUser(context, info);
            } else if (BUNDLE.equals(".UPNS_REG_USER")) {

                final PushServiceInfo info = (PushServiceInfo) intent
                        .getSerializableExtra("regist_push_info");
                UPNSReceiverService Service = new UPNSReceiverService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        PushLog.d(TAG,
                                "[UpnsActionReceiver] ACTION_REG_USER task Completed! package Name: ");

                        intent.putExtra("BUNDLE", ".REG_USER");
                        intent.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(mContext, intent);

                    }

                };
                // The user registration reply carries ".REG_USER" once taskCompleted runs.
                Service.registPushUser(context, info);

            } else if (BUNDLE.equals(".UPNS_UNREG_USER")) {

                PushServiceInfo info = (PushServiceInfo) intent
                        .getSerializableExtra("regist_push_info");
                UPNSReceiverService Service = new UPNSReceiverService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        PushLog.d(TAG,
                                "[UpnsActionReceiver] ACTION_UNREG_USER task Completed! taskNo: " + result.toString());

                        intent.putExtra("BUNDLE", ".UNREG_USER");
                        intent.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(mContext, intent);
                    }

                };
                // Reads the same "regist_push_info" key as registration, so senders use one key
                // for both.
                Service.unregistPushUser(context, info);

            } else if (BUNDLE.equals(".UPNS_SEND_MESSAGE")) {
                // Message details arrive as a SendMessageInfo under "send_msg_info".
                SendMessageInfo msgInfo = (SendMessageInfo) intent
                        .getSerializableExtra("send_msg_info");
                UPNSReceiverService Service = new UPNSReceiverService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        PushLog.d(TAG,
                                "[UpnsActionReceiver] ACTION_SEND_MESSAGE task Completed! taskNo: " + result.toString());

                        intent.putExtra("BUNDLE", ".SEND_MESSAGE");
                        intent.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(mContext, intent);

                    }

                };
                // The send result comes back as a ".SEND_MESSAGE" reply.
                Service.sendMessage(context, msgInfo);

            } else if (BUNDLE.equals(".UPNS_READ_CONFIRM")) {
                // Read confirmations use "read_msg_info"; receive confirmations below use
                // "receive_msg_info" with the same ReadMessageInfo type.
                ReadMessageInfo msgInfo = (ReadMessageInfo) intent
                        .getSerializableExtra("read_msg_info");

                UPNSReceiverService Service = new UPNSReceiverService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        PushLog.d(TAG,
                                "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());

                        intent.putExtra("BUNDLE", ".READ_CONFIRM");
                        intent.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(mContext, intent);
                    }

                };
                // Read acknowledgement is sent through the service; the reply is tagged
                // ".READ_CONFIRM".
                Service.sendReadAck(context, msgInfo);
            } else if (BUNDLE.equals(".UPNS_RECEIVE_CONFIRM")) {
                ReadMessageInfo msgInfo = (ReadMessageInfo) intent
                        .getSerializableExtra("receive_msg_info");

                // Status "1" acknowledges through UPNSJobService.actionPubAck with the message's
                // unique key and sends no reply; any other status, including null, goes through
                // sendSentAck and is answered with ".RECEIVE_CONFIRM". A missing msgInfo throws
                // here and is logged by the outer catch.
                if ("1".equals(msgInfo.getStatus())) {
                    UPNSJobService.getInstance().actionPubAck(mContext, msgInfo.getMsgUniqueKey());
                } else {
                    UPNSReceiverService Service = new UPNSReceiverService() {

                        @Override
                        public void taskCompleted(Map<String, String> result) {
                            Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                            intent.putExtra("API_TYPE", "UPNS");
                            PushLog.d(TAG,
                                    "[UpnsActionReceiver] ACTION_UPNS_RECEIVE_CONFIRM task Completed! taskNo: " + result.toString());

                            intent.putExtra("BUNDLE", ".RECEIVE_CONFIRM");
                            intent.putExtra("RESULT", result.toString());

                            PushUtils.sendBroadcast(mContext, intent);
                        }

                    };
                    Service.sendSentAck(context, msgInfo);
                }
            } else if (BUNDLE.equals(".UPNS_REG_GROUP")) {
                // The group description is passed on as a raw string, unparsed.
                String groupInfo = intent.getStringExtra("group_info");

                UPNSReceiverService Service = new UPNSReceiverService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        PushLog.d(TAG,
                                "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());

                        intent.putExtra("BUNDLE", ".REG_GROUP");
                        intent.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(mContext, intent);
                    }

                };
                // Group registration answers with ".REG_GROUP".
                Service.regGroup(context, groupInfo);
            } else if (BUNDLE.equals(".UPNS_UNREG_GROUP")) {
                String groupInfo = intent.getStringExtra("group_info");

                UPNSReceiverService Service = new UPNSReceiverService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        PushLog.d(TAG,
                                "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());

                        intent.putExtra("BUNDLE", ".UNREG_GROUP");
                        intent.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(mContext, intent);

                    }

                };
                // Group removal answers with ".UNREG_GROUP".
                Service.unregGroup(context, groupInfo);

            } else if (BUNDLE.equals(".UPNS_SUBSCRIBE")) {
                // Clears UPNS_STOP before subscribing; ServiceHandleReceiver returns early on boot
                // and screen events while that flag is true, so clearing it lets those handlers
                // act again.
                PushUtils.setBoolToStorage("UPNS_STOP", false, context);
                // Uses mContext, which was set to this call's context at the top of onReceive.
                UPNSJobService.getInstance().actionSubscribe(mContext);

            } else if (BUNDLE.equals(".UPNS_INITBADGENO")) {
                // Stays null if the badge_info text is not valid JSON; the JSONException is
                // printed and the null value is passed on to initBadgeNo.
                JSONObject jsonInfo = null;
                try {
                    jsonInfo = new JSONObject(intent.getStringExtra("badge_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UPNSReceiverService Service = new UPNSReceiverService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        Intent intent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        PushLog.d(TAG, "[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! result.toString(): " + result.toString());
                        intent.putExtra("BUNDLE", ".INITBADGENO");
                        intent.putExtra("RESULT", result.toString());
                        // Reply is tagged ".INITBADGENO" with the same ACTION_COMPLETED shape as
                        // the other operations.
                        PushUtils.sendBroadcast(mContext, intent);
                    }

                };
                Service.initBadgeNo(context, jsonInfo);
            } else if (BUNDLE.equals(".UPNS_APPALIVE")) {
                // As with badge_info, a parse failure leaves jsonInfo null and it is still passed
                // to reqAppAvlie.
                JSONObject jsonInfo = null;
                try {
                    jsonInfo = new JSONObject(intent.getStringExtra("app_alive_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UPNSReceiverService Service = new UPNSReceiverService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        Logger.d("[UpnsActionReceiver] ACTION_UPNS_APPALIVE task Completed! taskNo: " + result.toString());
                        // Instead of broadcasting a reply, completion records an app-alive update
                        // under the key "UPNS_APPALIVE_UPDATE"; it uses the captured context
                        // parameter rather than mContext.
                        PushUtils.setAppAliveUpdate(context, "UPNS_APPALIVE_UPDATE");

                    }

                };
                // The request is sent with the parsed app_alive_info object.
                Service.reqAppAvlie(context, jsonInfo);
            } else if (BUNDLE.equals(".ALARM_ON")) {
                // 화면이 꺼져 있으면 잠시 켠 뒤 1초 후에 다시 해제


                if(!UPNSJobService.getInstance().getIsScreenOn()){
                    // Turns the screen on only when UPNSJobService reports it off; if it is
                    // already on, nothing is acquired here.
                    UPNSJobService.getInstance().setScreenLock(true, context);
                    Logger.i("SCREEN ON");
                }


                // The no-argument Handler binds to the calling thread's Looper, so the delayed
                // release runs on the thread that delivered this broadcast.
                android.os.Handler mHandler = new android.os.Handler();
                // After 1000 ms the release runs regardless of which branch ran above; it calls
                // setScreenLock(false) only if the screen is then reported on.
                mHandler.postDelayed(new Runnable() {
                    public void run() {

                        if(UPNSJobService.getInstance().getIsScreenOn()) {
                            UPNSJobService.getInstance().setScreenLock(false, context);
                            Logger.i("SCREEN OFF");
                        }
                    }
                }, 1000);

            } else {
                // Unknown BUNDLE names are only logged; the sender gets no reply.
                PushLog.d(TAG,
                        "[UpnsActionReceiver] Not supported UPNS action!");
            }

        }catch (Exception ex){
            // Catches everything thrown while dispatching, such as casts, missing extras or a null
            // action, logs the trace, and lets onReceive return normally.
            Logger.getTraceLog(ex);
        }
    }

}
