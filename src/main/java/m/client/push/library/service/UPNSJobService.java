/*
 * Maintains one process-wide MQTT connection to the push server, started by actionStart or by the
 * job framework through onStartJob, and kept alive by reconnect scheduling, server reallocation
 * and network listeners. The client, client id, context and connecting flag are static, so every
 * UPNSJobService instance shares them, while retry counters, the timer and the cached config
 * belong to each instance. Most paths lead to reconnectIfNecessary, which either nudges a live
 * client, starts connect on a new thread, or after three tries asks for a new server through
 * actionReallocate. connect builds the client on a pool thread, and its onPostExecute feeds
 * failures into scheduleReconnect, whose timer calls actionReconnect again.
 */
package m.client.push.library.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import m.client.push.library.PushHandler;
import m.client.push.library.PushManager;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.mqtt.UPNSCallback;
import m.client.push.library.network.PushConnectivityManager;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.utils.PushUtils;

import mpush.eclipse.paho.client.mqttv3.MqttClient;
import mpush.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.json.JSONException;
import org.json.JSONObject;

public class UPNSJobService extends JobService {

  /**
   * Read from stored UPNS_PSID on each connect and used as MQTT client id, username and
   * subscription topic.
   */
  public static String mMqttClientId = "";
  /**
   * Shared client; null or disconnected sends reSubscribe and reconnectIfNecessary down the
   * connect path. Assigned on a pool thread in connect and cleared by stop, explicit disconnects
   * and network loss.
   */
  public static MqttClient mConnection = null;

  public static boolean mIsStartForegroundService = false;
  /**
   * Assigned only inside getInstance, so an instance created by the job framework is not the one
   * getInstance returns.
   */
  static UPNSJobService jobService = null;
  /**
   * Screen and package receiver, registered at most once per process on the application context by
   * reconnectIfNecessary.
   */
  static ServiceHandleReceiver mHandlerReceiver = null;
  /**
   * AsyncTask 실행용 스레드 풀 (코어 5개, 최대 50개)
   */
  static Executor THREAD_POOL_EXECUTOR;

  static {
    // With an unbounded LinkedBlockingQueue the pool queues work beyond its 5 core threads rather
    // than growing, and allowCoreThreadTimeOut lets even those exit after 10 idle seconds.
    ThreadPoolExecutor ex = new ThreadPoolExecutor(5, 50, 10, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
    ex.allowCoreThreadTimeOut(true);
    THREAD_POOL_EXECUTOR = ex;
  }

  /**
   * Time of the last accepted actionReconnect; both actionReconnect and the network callback
   * ignore requests within 3000 ms of it.
   */
  static long oldSystemCurrentTime = 0;
  /**
   * Created lazily by setScreenLock and set back to null after each release, so the next screen-on
   * builds a fresh lock.
   */
  static PowerManager.WakeLock wakeLock = null;
  static boolean isScreenOn = false;
  /**
   * Last context handed to any entry point; static helpers such as isNetworkAvailable rely on it
   * being set first.
   */
  private static Context mContext;
  /**
   * Set right after the first server config request from actionReconnect, so later reconnects skip
   * that request for the life of the process whatever its result.
   */
  private static boolean mIsGetServerConfig = false;
  private final String TAG_UPNS = UPNSJobService.class.getSimpleName();
  public AsyncTask<Void, Void, Void> mConnectTask = null;
  private AlarmManager mAlarmManager;
  /**
   * Guards against overlapping connects; set only through tryBeginConnect and cleared when the
   * connect task ends, fails or times out, and by start.
   */
  private static volatile boolean isConnecting = false;
  private boolean restartServiceAlarmFlag = true;
  /**
   * Loaded from the start intent, or from PushHandler when null; being per instance, a fresh
   * instance reloads it.
   */
  private PushConfigInfo mPushConfigInfo = null;
  private final String KEY_UPNSSERVICE_STARTED = "isStarted";
  /**
   * Storage key for the current step of the reconnect delay cycle; a successful subscribe resets
   * it to RETRY_INTERVAL_CNT1.
   */
  private final String KEY_RETRY_INTERVAL = "retryInterval";
  /**
   * Storage key for the reallocate delay bound, cycled by reconnectIfNecessary and reset to
   * REALLOCATE_INTERVAL_CNT1 after a successful subscribe.
   */
  private final String KEY_RETRY_REALLOCATE_INTERVAL = "retryReallocateInterval";
  private long mStartTime = 0; //재접속 예약 시작 시간
  private int mReconnectCount = 0; // reconnectIfNecessary 호출 횟수를 제한하기 위한 count (3회 이상이면 reallocate 호출)
  /**
   * Holds at most one pending reconnect, because scheduleReconnect cancels the previous timer
   * before creating a new one.
   */
  Timer mTimer = null;
  /**
   * Registered by start for connectivity changes. On network gain it reconnects or renews the
   * subscription; on loss it only drops the client reference, which makes later checks take the
   * connect path and build a new client.
   */
  private BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      PushLog.d(TAG_UPNS,
          "[UPNSService] 네트워크 상태:" + isNetworkAvailable() + " :: 브로커 연결상태 :" + mConnection);
      if (isNetworkAvailable()) {

        try {
          reconnectIfNecessary(context);
          reSubscribe();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        if (mConnection != null) {
          try {
            mConnection = null;
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }
      }
    }
  };

  /**
   * Lazily creates a plain instance outside the system's job lifecycle; it still reaches the live
   * connection because the connection and context state are static.
   */
  public static UPNSJobService getInstance() {
    if (jobService == null) {
      PushLog.e("UPNSJOBSERVIE", "CREATE UPNSJOBSERVICE");
      jobService = new UPNSJobService();
    }

    return jobService;
  }

  public AsyncTask getTask() {
    return mConnectTask;
  }

  /**
   * Reads the push config and derives the keep-alive interval; for non-GCM types it fetches server
   * config first when online, or calls start directly when offline. With GCM it only logs.
   */
  public void actionStart(final Context context, Intent intent) {
    mContext = context;
    PushLog.d(TAG_UPNS, TAG_UPNS + " upnsservice actionStart");
    // The intent itself must not be null; the extra is optional, and when absent the config is
    // loaded from PushHandler below.
    if (intent.getSerializableExtra("push_config_info") != null) {
      mPushConfigInfo = (PushConfigInfo) intent
          .getSerializableExtra("push_config_info");
      if (mPushConfigInfo != null) {
        PushUtils.setStringToStorage("RESTART_INTERVAL",
            mPushConfigInfo.getUpnsRestartInterval(), context);
        PushUtils.setStringToStorage("API_TYPE", mPushConfigInfo.getPushType(),
            context);
        PushUtils.setStringToStorage("KEY_RECEIVE_CONFIRM_TYPE",
            mPushConfigInfo.getReceiveConfirmType(), context);
        // The restart interval is read as seconds, so "30" gives 30000 ms. A missing or
        // non-numeric value lands in the catch, which falls back to 60000 ms and reloads the
        // config from PushHandler.
        try {
          PushConstants.KEEP_ALIVE_INTERVAL = Integer
              .parseInt(mPushConfigInfo.getUpnsRestartInterval()) * 1000;
        } catch (Exception e) {
          PushConstants.KEEP_ALIVE_INTERVAL = 60000;
          try {
            PushHandler.getInstance().initPushConfigInfo(mContext);
            mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(mContext);
          } catch (Exception e1) {
            ;
          }
        }
      }
    }

    // Fallback when neither the intent nor the retry above produced a config; file logging is
    // switched on when the config asks for it.
    if (mPushConfigInfo == null) {
      PushHandler.getInstance().initPushConfigInfo(mContext);
      mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(mContext);
      if (mPushConfigInfo != null) {
        if (mPushConfigInfo.getIsFileLog()) {
          PushLog.setUseFileLogging(mContext, "Y", true);
        }
      }
    }

    // Online, start waits for the server config result. Offline, start runs at once; its connect
    // returns at the network check, but the connectivity receiver it registers reconnects once the
    // network returns.
    if (mPushConfigInfo != null && !mPushConfigInfo.getPushType().equals("GCM")) {
      if (PushUtils.checkNetwork(mContext)) {
        Logger.i(" [upnsservice actionStart] network true.");
        new UPNSReceiverService() {
          @Override
          public void taskCompleted(Map<String, String> result) {
            try {
              if (result == null) {
                Logger.i("result is null");
                return;
              }
              PushLog.d(TAG_UPNS, "SERVER CONFIG task Completed! resultCode:: " + result.toString());

              // Only code 200 starts the connection. Code 500 with a stored CUID re-registers the
              // service and user instead of starting; any other code is only logged, and
              // exceptions in this callback are swallowed.
              if (result != null && !result.isEmpty() && result.containsKey("RESULT_CODE")) {
                if (result.get("RESULT_CODE")
                    .equals("200")) {
                  start(context);
                  Logger.i("start");
                } else {
                  Logger.i("result code :" + result.get("RESULT_CODE"));
                  if (result.get("RESULT_CODE")
                      .equals("500")) {
                    String cuid =
                        PushUtils.getStringFromStorage("CUID", context);
                    if (!TextUtils.isEmpty(cuid)) {
                      String cname =
                          PushUtils.getStringFromStorage("CNAME", context);
                      PushManager.getInstance()
                          .registerServiceAndUser(context, cuid, cname);
                    }
                  }
                }
              } else {
                Logger.i("result key is null");
              }
            } catch (Exception e) {
            }
          }
        }.getServerConfig(mContext);
      } else {
        start(context);
      }
    } else {
      PushLog.e("UPNSService", "[UPNSService] UPNS SERVICE ActionStop.");
    }
  }

  /**
   * Throttled entry used by the reconnect timer: with the last accepted call at t=10000, a call at
   * t=12500 returns and one at t=13100 proceeds and records 13100.
   */
  public void actionReconnect(Context context, boolean needServerConfig) {
    mContext = context;

    long current = System.currentTimeMillis();
    if (current - oldSystemCurrentTime <= 3000) {
      Logger.v("not yet time to reconnect.");
      return;
    }

    oldSystemCurrentTime = current;
    if (mPushConfigInfo == null) {
      PushHandler.getInstance().initPushConfigInfo(mContext);
      mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(mContext);
      if (mPushConfigInfo != null) {
        if (mPushConfigInfo.getIsFileLog()) {
          PushLog.setUseFileLogging(mContext, "Y", true);
        }
      }
    }
    // The server config request is fired and not awaited; reconnectIfNecessary runs at once with
    // whatever settings are already stored.
    if (!mIsGetServerConfig && needServerConfig) {
      new UPNSReceiverService() {
        @Override
        public void taskCompleted(Map<String, String> result) {
          try {
            Logger.i(new JSONObject(result).toString(2));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }.getServerConfig(mContext);
      mIsGetServerConfig = true;
    }
    reconnectIfNecessary(context);
  }

  public void actionReconnect(Context context) {
    actionReconnect(context, true);
  }

  public void actionStop() {
    try {
      stop();
    } catch (MqttException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only CHANGED_PSID or CHANGED_UPNS_URL on a live, online connection forces a disconnect and
   * resets the retry count; every other case falls through to reconnectIfNecessary, which keeps an
   * existing connection.
   */
  public void actionReconnect(Context context, String changedType, String changedUrl) {
    mContext = context;

    if (PushUtils.checkNetwork(mContext) && !TextUtils.isEmpty(changedType)) {
      if (mConnection != null && mConnection.isConnected()) {
        try {
          if ("CHANGED_PSID".equals(changedType) || "CHANGED_UPNS_URL"
              .equals(changedType)) {
            mConnection.disconnect(0);
            mConnection = null;
            mReconnectCount = 0;
          }
        } catch (MqttException e) {
          e.printStackTrace();
        }
      }
    }
    reconnectIfNecessary(context);
  }

  public void actionReallocate(final Context context) {
    mContext = context;
    Random random = new Random();
    int intervalCnt = PushUtils.getIntFromStorage(KEY_RETRY_REALLOCATE_INTERVAL,
        mContext, PushConstants.REALLOCATE_INTERVAL_CNT1);
    // random.nextInt(n) + 1 yields 1 to n milliseconds, so a stored bound of 10 gives a delay of 1
    // to 10 ms; the stored bound must be positive or nextInt throws.
    int interval = random.nextInt(intervalCnt) + 1;
    PushLog.d(TAG_UPNS, "[UPNSService] actionReallocate...interval: " + interval);
    Handler handler = new Handler(context.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        reallocate(context);
      }
    }, interval);
  }

  /**
   * Asks the server for reconnect info only when online and a server URL is stored; when the
   * request completes, any live connection is dropped so reconnectIfNecessary connects again with
   * the refreshed settings.
   */
  private void reallocate(final Context context) {
    String serverUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context);
    if (PushUtils.checkNetwork(mContext) && !TextUtils.isEmpty(serverUrl)) {
      new UPNSReceiverService() {
        @Override
        public void taskCompleted(Map<String, String> result) {
          PushLog.d(TAG_UPNS, TAG_UPNS + " RECONNECT_SERVERINFO task Completed! resultCode:: " + result
              .toString());
          if (mConnection != null && mConnection.isConnected()) {
            try {
              mConnection.disconnect(0);
              mConnection = null;
              mReconnectCount = 0;
            } catch (MqttException e) {
              e.printStackTrace();
            }
          }
          reconnectIfNecessary(context);
        }
      }.getReconnectInfo(mContext);
    } else if (TextUtils.isEmpty(serverUrl)) {
      Logger.e("UPNS SERVER INFO( " + "Url" + " ) is NULL");
    } else {
      if (!PushUtils.checkNetwork(mContext)) {
        Logger.e("Network Error: Not connected.");
      }
    }
  }

  /**
   * The context argument is unused; the acknowledgement goes out only while the client is
   * connected and is skipped otherwise.
   */
  public void actionPubAck(Context context, String letter) {
    pubAckToServer(letter);
  }

  public void actionSubscribe(Context context) {
    mContext = context;
    reSubscribe();
  }

  private void pubAckToServer(String letter) {
    try {
      if (mConnection != null && mConnection.isConnected()) {
        mConnection.pubAck(letter);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Renews the QoS 1 subscription on the client id topic when connected; otherwise connect builds
   * a new client, which subscribes on its own 3500 ms after connecting.
   */
  private void reSubscribe() {
    try {
      if (mConnection != null && mConnection.isConnected()) {

        mConnection.subscribe(mMqttClientId, 1);
        Logger.i("subscribe [" + mMqttClientId + "]");
      } else {
        connect(mContext);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 내부 구현 Method
   */
  private void connect(Context context) {
    // Builds and connects a new client on THREAD_POOL_EXECUTOR and blocks the caller up to 6000 ms
    // for it. Checks run in order: service not stopped, no connect in progress, network up, stored
    // PSID present, client not already connected.
    mContext = context;

    // The stored UPNS_STOP flag vetoes every connect, also tearing down any client and stopping
    // the service.
    if (PushUtils.getBoolFromStorage("UPNS_STOP", context, false)) {
      Logger.i("UPNS SERVICE already stopped");
      try {
        stop();
        stopSelf();
      } catch (MqttException e) {
        e.printStackTrace();
      }

      return;
    }

    if (mPushConfigInfo == null) {
      PushHandler.getInstance().initPushConfigInfo(mContext);
      mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(mContext);
    }

    PushLog.d(TAG_UPNS, "[UPNSService] Connecting...");

    // Quick read of the flag; tryBeginConnect below does the atomic check-and-set.
    if (isConnecting) {
      PushLog.d(TAG_UPNS, "[UPNSService] isConnecting..." + isConnecting);
      return;
    }

    if (isNetworkAvailable()) {
      mMqttClientId = PushUtils.getStringFromStorage("UPNS_PSID", mContext);

      PushLog.d(TAG_UPNS, "[UPNSService] connect mMqttClientId: " + mMqttClientId);
      if (TextUtils.isEmpty(mMqttClientId)) {
        PushLog.e(TAG_UPNS, "[UPNSService] psid is null");
        return;
      }
      if (mConnection != null && mConnection.isConnected()) {
        Logger.e("is connect [ connected ]");
        return;
      } else if (!tryBeginConnect()) {
        PushLog.d(TAG_UPNS, "[UPNSService] isConnecting..." + isConnecting);
        return;
      }

      AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
          try {
            boolean isSsl = PushUtils
                .getBoolFromStorage("KEY_IS_UPNS_SSL", mContext, false);
            String upnsUrl = PushUtils
                .getStringFromStorage("UPNS_SERVER_URL", mContext);
            String sslPort = PushUtils.getStringFromStorage("KEY_SSL_PORT", context);
            String tcpPort = PushUtils.getStringFromStorage("KEY_TCP_PORT", context);
            if (isSsl) {
              // ssl
              upnsUrl = upnsUrl.replaceAll("tcp", "ssl");
              if (!TextUtils.isEmpty(sslPort) && !TextUtils.isEmpty(tcpPort)) {
                upnsUrl = upnsUrl.replaceAll(tcpPort, sslPort);
              }
            } else {
              // tcp
              upnsUrl = upnsUrl.replaceAll("ssl", "tcp");
              if (!TextUtils.isEmpty(sslPort) && !TextUtils.isEmpty(tcpPort)) {
                upnsUrl = upnsUrl.replaceAll(sslPort, tcpPort);
              }
            }

            String receiveConfirmType = PushUtils
                .getStringFromStorage("KEY_RECEIVE_CONFIRM_TYPE", mContext,
                    "auto");
            mpush.eclipse.paho.client.mqttv3.internal.logging.PushLog.setDebugOn(PushLog.mDebugOn);
            mpush.eclipse.paho.client.mqttv3.internal.logging.PushLog
                .setUseLogging(PushLog.mDebugOn ? "Y" : "N", mContext);

            PushLog.d(TAG_UPNS, "[UPNSService] Request upns server url:" + upnsUrl);

            if (!TextUtils.isEmpty(upnsUrl)) {
              // A stored confirm type of "manual" selects the four-argument client constructor;
              // the default "auto" uses the three-argument one.
              if (!TextUtils.isEmpty(receiveConfirmType) && "manual".equals(receiveConfirmType)) {
                mConnection = new MqttClient(upnsUrl, mMqttClientId, new MemoryPersistence(), true);
              } else {
                mConnection = new MqttClient(upnsUrl, mMqttClientId, new MemoryPersistence());
              }
              // 브로커에서 날아 오는 메세지를 받아오도록 한다.
              mConnection.setCallback(new UPNSCallback(mContext));

              MqttConnectOptions conOptions = new MqttConnectOptions();
              // With clean session off, the broker keeps the session and subscription for this
              // client id across reconnects.
              conOptions.setCleanSession(false);
              String type = PushUtils
                  .getStringFromStorage("KEY_RECEIVE_CONFIRM_TYPE", mContext,
                      "auto");
              // Connection timeout in seconds; 10 unless a KEY_MQTT_TIMEOUT value is stored.
              int timeout = 10;
              try {
                timeout = PushUtils
                    .getIntFromStorage("KEY_MQTT_TIMEOUT", context,
                        10);
                Logger.i("mqtt timeout : " + timeout + " sec");
              } catch (Exception e) {
                ;
              }

              conOptions.setConnectionTimeout(timeout);
              conOptions.setKeepAliveInterval((int) PushUtils.getMqttKeepAliveTime(mContext));
              conOptions.setKeepAliveWaitSecs((int) PushUtils.getMqttKeepAliveWaitTime(mContext));
              // The password is the hex form of the client id's String.hashCode, so it follows
              // entirely from the PSID.
              String password = Integer.toHexString(mMqttClientId.hashCode());
              conOptions.setUserName(mMqttClientId);
              conOptions.setPassword(password.toCharArray());
              // When the stored ROLLBACK_CON flag is "Y" the literal ROLLBACK_CON replaces the
              // username for this attempt; the flag returns to "N" after a successful subscribe.
              if ("Y"
                  .equals(PushUtils.getStringFromStorage("ROLLBACK_CON", mContext, "N"))) {
                conOptions.setUserName("ROLLBACK_CON");
              }
              // This connect blocks, so reaching the next line means the broker accepted; any
              // failure jumps to the catch below.
              mConnection.connect(conOptions);
              final String finalUpnsUrl = upnsUrl;
              Handler handler = new Handler(Looper.getMainLooper());
              // Subscribes 3500 ms later on the main thread, then resets the reconnect count, the
              // start time and both stored retry steps to their first values, so the next outage
              // starts its cycles fresh.
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  try {
                    mConnection.subscribe(mMqttClientId, 1);
                    mStartTime = 0;
                    mReconnectCount = 0;
                    PushLog.d(TAG_UPNS, "[UPNSService] 접속 성공!! upns server url:" + finalUpnsUrl);
                    PushLog.d(TAG_UPNS,
                        "[UPNSService] 접속 성공!! 접속아이디:" + mMqttClientId + " ::: 구독정보:"
                            + mMqttClientId);
                    PushLog.d(TAG_UPNS,
                        "[UPNSService] 접속 성공!! Keep alive time:" + (int) PushUtils
                            .getMqttKeepAliveTime(mContext));
                    PushLog.d(TAG_UPNS,
                        "[UPNSService] 접속 성공!! Keep alive wait secs:" + (int) PushUtils
                            .getMqttKeepAliveWaitTime(mContext));

                    PushUtils.setStringToStorage("ROLLBACK_CON", "N", mContext);
                    PushUtils.setLongToStorage(KEY_RETRY_INTERVAL, PushConstants.RETRY_INTERVAL_CNT1,
                        mContext);
                    PushUtils.setIntToStorage(KEY_RETRY_REALLOCATE_INTERVAL,
                        PushConstants.REALLOCATE_INTERVAL_CNT1, mContext);
                  } catch (Exception ex) {
                    ex.printStackTrace();
                  }
                }
              }, 3500);
            }
          } catch (Exception e) {
            // Clears the flag so a later call can retry; the reason code is only logged.
            isConnecting = false;
            if (e instanceof MqttException) {
              MqttException mqe = (MqttException) e;
              if (mqe.getReasonCode() == 0x06) {
                PushLog.d(TAG_UPNS,
                    "[UPNSService] ResponseCode: 6 (접속할 다른 서버를 알아내는 로직 구현해야함.)");
              } else if (mqe.getReasonCode() == 0x02) {
                PushLog.d(TAG_UPNS,
                    "[UPNSService] ResponseCode: 2 (해당 클라이언트아이디 허용하지 않음.)");
              }
              PushLog.d(TAG_UPNS, "[UPNSService] ResponseCode: " + mqe.getReasonCode());

              Logger.w(Logger.getTraceLog(e));
            } else {
              Logger.w(Logger.getTraceLog(e));
            }
          }
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          // Runs on the main thread after doInBackground. A failed connect schedules the stepped
          // retry; with no network a 60000 ms retry replaces that timer, and since both calls
          // advance the stored step, a cycle sitting at CNT1 moves to CNT3 in one pass.
          isConnecting = false;
          if (mConnection == null || !mConnection.isConnected()) {
            scheduleReconnect(context);
          }
          if (!isNetworkAvailable()) {
            scheduleReconnect(context, 60000);
          }
        }
      };
      Logger.e(task.getStatus().toString());
      // A freshly created AsyncTask is PENDING, so this branch is skipped and the task starts in
      // the block below.
      if (task.getStatus() != AsyncTask.Status.PENDING) {
        if (Build.VERSION.SDK_INT >= 11) {
          task.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[]{});
        } else {
          task.execute(new Void[]{});
        }
      }
      try {
        PushLog.d(TAG_UPNS, "[UPNSService] Start 상태:" + task.getStatus());
        // get waits up to 6000 ms for doInBackground; on timeout or failure the catch cancels a
        // still-running task, drops the client and schedules a retry only if no connection came
        // up.
        if (task.getStatus() == AsyncTask.Status.PENDING) {
          if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[]{})
                .get(6000L, TimeUnit.MILLISECONDS);
          } else {
            task.execute(new Void[]{}).get(6000L, TimeUnit.MILLISECONDS);
          }
        }
      } catch (Exception e) {
        PushLog.e(TAG_UPNS,
            "[UPNSService] Connection Error: " + e.getMessage() + "::: mConnectTask.getStatus(): "
                + task.getStatus() + " :::mConnection: " + mConnection);
        if (mConnection == null || !mConnection.isConnected()) {
          if (task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
            task = null;
          }
          isConnecting = false;
          mConnection = null;
          Logger.e("scheduleReconnt 01");
          scheduleReconnect(context);
        }
      }

      // Keeps the last task for getTask; it is null when the catch cancelled a running task.
      mConnectTask = task;
    }
  }

  /**
   * Static and synchronized so two threads cannot both see false and start connects at once; only
   * the caller that flipped the flag gets true.
   */
  private static synchronized boolean tryBeginConnect() {
    if (isConnecting) {
      return false;
    }
    isConnecting = true;
    return true;
  }

  /**
   * Each scheduled reconnect needs a new TimerTask because a Timer cannot reuse one; it runs on
   * the Timer's own thread.
   */
  private TimerTask crateTimerTask() {
    return new TimerTask() {

      @Override
      public void run() {
        Intent callupns = new Intent();
        callupns.setClass(mContext, ServiceHandleReceiver.class);
        callupns.setAction(mContext.getPackageName() + ".RESTART_PUSHSERVICE");
        callupns.putExtra("ACTION", ".RESTART_PUSHSERVICE");
        callupns.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionReconnect(mContext);

      }
    };
  }

  /**
   * Schedules one delayed actionReconnect. An interval of -1 uses the stepped delay and any other
   * value is used as given, but the stored step advances on every call: stored CNT1 gives a delay
   * of CNT2 and stores CNT2, the next call uses CNT3, the next CNT1, and any unrecognized stored
   * value restarts at CNT1.
   */
  public void scheduleReconnect(Context context, int interval) {
    mContext = context;
    PushLog.d(TAG_UPNS, "[UPNSService] scheduleReconnect...");
    // mStartTime marks the first retry of an outage and is cleared by a successful subscribe; the
    // elapsed time below is only logged.
    if (mStartTime == 0L) {
      mStartTime = System.currentTimeMillis();
    }

    long ct = System.currentTimeMillis();
    long intervalTime = ct - mStartTime;
    PushLog.d(TAG_UPNS,
        "[UPNSService] (현재시간-시작시간) = 경과시간: (" + ct + "-" + mStartTime + ") =" + intervalTime
            + "ms.");

    long cacuInterval = 0;
    long iv = PushUtils.getLongFromStorage(KEY_RETRY_INTERVAL, mContext, PushConstants.RETRY_INTERVAL_CNT1);

    if (iv == PushConstants.RETRY_INTERVAL_CNT1) {
      cacuInterval = PushConstants.RETRY_INTERVAL_CNT2;
    } else if (iv == PushConstants.RETRY_INTERVAL_CNT2) {
      cacuInterval = PushConstants.RETRY_INTERVAL_CNT3;
    } else {
      cacuInterval = PushConstants.RETRY_INTERVAL_CNT1;
    }
    PushUtils.setLongToStorage(KEY_RETRY_INTERVAL, cacuInterval, mContext);

    try {
      stopTimer();
      TimerTask timerTask = crateTimerTask();
      mTimer = new Timer();

      if (interval == -1) {
        Logger.d("[UPNSService] scheduleReconnect: " + cacuInterval + "ms.");
        mTimer.schedule(timerTask, cacuInterval);
      } else {
        Logger.d("[UPNSService] scheduleReconnect: " + interval + "ms.");
        mTimer.schedule(timerTask, interval);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void stopTimer() {
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
  }

  public void scheduleReconnect(Context context) {
    scheduleReconnect(context, -1);
  }

  /**
   * Uses the static mContext, so some entry point must have set it before the first call.
   */
  public static boolean isNetworkAvailable() {
    PushConnectivityManager pushConnectivityManager = new PushConnectivityManager(mContext);
    return pushConnectivityManager.isConnected(mContext);
  }

  /**
   * Drops a live connection and resets the retry count, then reconnects through
   * reconnectIfNecessary.
   */
  public void cancelReconnect(Context context) {
    mContext = context;
    PushLog.d(TAG_UPNS, "[UPNSService] cancelReconnect...");
    if (mConnection != null && mConnection.isConnected()) {
      try {
        mConnection.disconnect(0);
        mConnection = null;
        mReconnectCount = 0;
      } catch (MqttException e) {
        e.printStackTrace();
      }
    }
    reconnectIfNecessary(context);
  }

  /**
   * Synchronized on this instance. Honors UPNS_STOP, registers the screen receiver once, then
   * nudges a live client, starts a connect, reallocates, or schedules a retry 180000 ms out when
   * offline.
   */
  private synchronized void reconnectIfNecessary(final Context context) {
    //stop 한 상태에서 reconnect 를 호출하면 진행하지 않도록한다.
    if (PushUtils.getBoolFromStorage("UPNS_STOP", context, false)) {
      try {
        stop();
        stopSelf();
        Logger.i("UPNS STOP");
        return;
      } catch (MqttException e) {
        e.printStackTrace();

      }
    }
    mContext = context;
    if (mHandlerReceiver == null) {
      mHandlerReceiver = new ServiceHandleReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.SCREEN_ON");
      filter.addAction("android.intent.action.SCREEN_OFF");
      filter.addAction("android.intent.action.PACKAGE_RESTARTED");

      mContext.getApplicationContext().registerReceiver(mHandlerReceiver, filter);
    }

    PushLog.d(TAG_UPNS, "[UPNSService] reconnectIfNecessary Reconnecting...");
    // A live client only gets sendNotifyAll; no reconnect is attempted.
    if (mConnection != null && mConnection.isConnected()) {
      PushLog.d(TAG_UPNS, "[UPNSService] reconnectIfNecessary else.");
      try {
        mConnection.sendNotifyAll();
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else {
      if (isNetworkAvailable()) {
        PushLog.d(TAG_UPNS, "[UPNSService] Reconnecting...isNetworkAvailable");
        PushLog.d(TAG_UPNS, "[UPNSService] Reconnecting...mReconnectCount: " + mReconnectCount);

        String serverUrl =
            PushUtils.getStringFromStorage("UPNS_SERVER_URL", mContext);
        // Connects directly when isServerVersionOver41 is false, when no URL is stored, or for the
        // first three tries of a run: counts 0, 1 and 2 each start a connect, and the call at 3
        // switches to reallocation and resets the count.
        if (!PushUtils.isServerVersionOver41(mContext) || TextUtils.isEmpty(serverUrl) || mReconnectCount < 3) {
          ++mReconnectCount;
          // A separate thread because connect can block for up to 6000 ms waiting on its task.
          Thread t = new Thread(new Runnable() {
            public void run() {
              connect(mContext);
            }
          });
          t.start();
        } else {
          /*
            - isServerVersionOver41 조건을 만족하고 접속 url이 존재하면
              - 재연결 시도가 3회 이상인 시점마다 reallocate 를 요청한다.
           */
          Random random = new Random();
          // The delay below uses the bound stored before this call, while the next bound in the
          // cycle CNT1, CNT2, CNT3, CNT1 is saved for the following round; actionReallocate then
          // adds a second random delay of its own.
          int intervalCnt = PushUtils.getIntFromStorage(KEY_RETRY_REALLOCATE_INTERVAL,
              mContext, PushConstants.REALLOCATE_INTERVAL_CNT1);
          long cacRealLocate = 0;
          if (intervalCnt == PushConstants.REALLOCATE_INTERVAL_CNT1){
            cacRealLocate = PushConstants.REALLOCATE_INTERVAL_CNT2;
          } else if(intervalCnt == PushConstants.REALLOCATE_INTERVAL_CNT2){
            cacRealLocate = PushConstants.REALLOCATE_INTERVAL_CNT3;
          } else {
            cacRealLocate = PushConstants.REALLOCATE_INTERVAL_CNT1;
          }
          PushUtils.setIntToStorage(KEY_RETRY_REALLOCATE_INTERVAL, (int)cacRealLocate, mContext);
          int interval = random.nextInt(intervalCnt) + 1;
          long timeRange = System.currentTimeMillis();
          mReconnectCount = 0;
          PushLog.d(TAG_UPNS, "[UPNSService] Reconnecting...interval: " + interval);

          Intent callupns = new Intent();
          callupns.setClass(mContext, ServiceHandleReceiver.class);
          callupns.setAction(mContext.getPackageName() + ".RESTART_PUSHSERVICE");
          callupns.putExtra("ACTION", ".REALLOCATE_PUSHSERVICE");
          callupns.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          Handler handler = new Handler(Looper.getMainLooper());
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              actionReallocate(mContext);
            }
          }, interval);
        }
      } else {
        Logger.i("isNetworkAvailable : false");

        // Offline: retry in 180000 ms; the connectivity receiver may reconnect sooner.
        scheduleReconnect(mContext, 180000);
      }
    }
  }

  /**
   * Resets the connecting flag and connects unless already connected, then re-registers the
   * connectivity receiver. Unregistering first keeps repeated starts from stacking registrations,
   * and the error from unregistering one that was never registered is ignored.
   */
  private synchronized void start(Context context) {
    mContext = context;
    // 서비스가 on 상태일때 접속이 끊어지고 리커넥 로직에 의해서 접속이 연결되면
    // 동시에 "접속중"임을 나타내기 위한 플래그를 변경한다.
    PushLog.d(TAG_UPNS, "[UPNSService] Starting service...");

    isConnecting = false;
    if (mConnection != null && mConnection.isConnected()) {
      PushLog.d(TAG_UPNS, "[UPNSService] Attempt to start connection that is already active");
      return;
    }
    // Establish a connection to the MQTT server
    connect(context);

    try {
      if (mConnectReceiver != null) {
        context.getApplicationContext().unregisterReceiver(mConnectReceiver);
      }
    } catch (Exception e) {
      ;
    }
    try {
      context.getApplicationContext().registerReceiver(mConnectReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    } catch (Exception e) {
      ;
    }
  }

  NetworkRequest networkRequest = null;

  /**
   * Builds and caches a request over transport types 0 through end, where end is 4 before O, 5 on
   * O and 6 on O_MR1 and later; any type the builder rejects is skipped. Below Lollipop it returns
   * null.
   */
  NetworkRequest getNetworkRequest(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return null;
    }
    ConnectivityManager systemService = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    if (networkRequest == null) {
      NetworkRequest.Builder builder = new NetworkRequest.Builder();
      int end = 4;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
        end = 6;
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        end = 5;
      }

      for (int i = 0; i <= end; i++) {
        try {
          builder.addTransportType(i);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      networkRequest = builder.build();
    }
    return networkRequest;
  }

  boolean iscallbackregist = false;


  ConnectivityManager.NetworkCallback netCallback = null;

  /**
   * Caches one callback per instance. On a new network it binds the process to it, through
   * bindProcessToNetwork from M or setProcessDefaultNetwork on Lollipop, and only if binding
   * succeeded and no reconnect was accepted in the last 3000 ms does it renew the subscription
   * through the shared instance.
   */
  ConnectivityManager.NetworkCallback getNetworkCallback(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return null;
    }
    final ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (netCallback == null) {
      netCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {

          boolean result = false;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = cm.bindProcessToNetwork(network);
          } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              result = ConnectivityManager.setProcessDefaultNetwork(network);
            }
          }

          if (result) {
            Logger.e("network is actived");
            if (System.currentTimeMillis() - oldSystemCurrentTime <= 3000) {
              Logger.v("not yet time to reconnect.");
            } else {
              getInstance().reSubscribe();
            }
          }

        }
      };
    } // if
    return netCallback;
  }

  /**
   * Starts listening for network availability through a network callback.
   *
   * @param context the context used to get the connectivity manager
   */
  @SuppressLint("MissingPermission")
  public void registerLollipopNetworkReceiver(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }

    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkRequest request = getNetworkRequest(context);
    ConnectivityManager.NetworkCallback netCallback = getNetworkCallback(context);

    // The flag is per instance, so a second instance would register its own callback.
    if (!iscallbackregist) {
      cm.registerNetworkCallback(request, netCallback);
      iscallbackregist = true;
    }
  }

  /**
   * Disconnects with a zero quiesce timeout and clears the shared client; errors are swallowed
   * here, so the callers' MqttException handlers never receive failures from this method.
   */
  public static void stop() throws MqttException {
    try {
      if (mConnection != null) {
        mConnection.disconnect(0);
        mConnection = null;
      }
    } catch (Exception e) {
      ;// 이미 close 된 상태일경우 오류가 발생할 수 있다. 정상동작에는 무방함.
    }
  }

  /**
   * FCM or GCM configs stop the UPNS service instead of connecting. Any exception there, such as a
   * missing config, is ignored and the job falls through to reconnectIfNecessary; returning false
   * tells the job framework no work is still running.
   */
  @Override
  public boolean onStartJob(JobParameters params) {


    try {
      Logger.i("UPNS start job service [" + params.getTag() + "]");
      Logger.i(PushManager.getInstance().getPushConfigInfo(this).getPushType());
      if (PushManager.getInstance().getPushConfigInfo(this).getPushType().equals("FCM") || PushManager
          .getInstance().getPushConfigInfo(this).getPushType().equals("GCM")) {
        PushHandler.getInstance().stopUPNSService(getApplicationContext());
        return false;
      }
    } catch (Exception ignore) {

    }

    reconnectIfNecessary(getApplicationContext());

    return false;
  }

  /**
   * Tears down the client and connectivity receiver; returning false asks the job framework not to
   * retry. Unregistering a receiver that is not registered throws, which the catch absorbs.
   */
  @Override
  public boolean onStopJob(JobParameters params) {
    Logger.e("stop job");
    try {
      stop();
      if (mConnectReceiver != null) {
        unregisterReceiver(mConnectReceiver);
      }
      return false;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  public boolean getIsScreenOn() {
    return isScreenOn;
  }


  /**
   * Holds a screen-dim wake lock while the screen is reported on and releases it 500 ms after it
   * is reported off, unless KEY_USE_SCREEN_LOCK is stored as false; it defaults to true. mContext
   * is filled from the argument only when still null.
   */
  public void setScreenLock(final boolean screenOn, Context context) {
    try {
      if (mContext == null) {
        if (context != null) {
          mContext = context;
        }
      }

      if (!PushUtils.getBoolFromStorage("KEY_USE_SCREEN_LOCK", mContext, true)) {
        return;
      }

      isScreenOn = screenOn;
      if (wakeLock == null && mContext != null) {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
            | PowerManager.ON_AFTER_RELEASE, "MPUSH:POWER");
      }

      if (screenOn) {
        if (wakeLock != null) {
          if (!wakeLock.isHeld()) {
            wakeLock.acquire();
          }
        }
      } else {
        // new Handler() binds to the calling thread's Looper, so this branch needs a looper
        // thread; any exception is swallowed by the outer catch.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (wakeLock != null) {
              if (wakeLock.isHeld()) {
                wakeLock.release();
              }
              wakeLock = null;
            }

          }
        }, 500);
      }
    } catch (Exception e) {
    }
  }

  public void setForegroundService(boolean start) {
    mIsStartForegroundService = start;
  }

  public boolean getIsForegroundService() {
    return mIsStartForegroundService;
  }

  /**
   * Reports true whenever a client object exists, connected or not; the getInstance call creates
   * the shared instance as a side effect.
   */
  public boolean isJobServiceRunning() {
    UPNSJobService upnsservice = UPNSJobService.getInstance();
    if (UPNSJobService.mConnection != null) {
      return true;
    }
    return false;
  }

}
