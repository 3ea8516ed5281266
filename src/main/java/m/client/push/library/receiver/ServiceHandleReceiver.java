package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.utils.PushUtils;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Drives the UPNS job lifecycle from system and app broadcasts. The persisted "UPNS_STOP" flag
 * gates the boot, screen and restart paths, so a stopped service stays stopped until START or a
 * subscribe clears it.
 */
public class ServiceHandleReceiver extends BroadcastReceiver {

    // A tag for identifying this job in the JobManager
    static final String JOB_TAG = "UPNS";

    static long oldTime;
    /**
     * Static because the system creates a new receiver instance per broadcast; it lasts only as
     * long as the process, and null means no START or boot scheduling has happened in this
     * process.
     */
    private static FirebaseJobDispatcher jobDispatcher = null;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        PushConfigInfo mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(context);

        boolean isStop = PushUtils.getBoolFromStorage("UPNS_STOP", context, false);

        String LocalBroadCastIntent = intent.getStringExtra("LOCAL_BROADCAST");

        Logger.v(LocalBroadCastIntent);


        try{
            if (intent != null) {
                Logger.i(intent.getAction());
            }
        }catch (Exception ex){
            // No Log
        }

        // With no config, an empty push type or "GCM", UPNS is not in use: the stop flag is
        // persisted and every action except STOP returns here, so the dispatch below never runs.
        if (mPushConfigInfo == null ||
                TextUtils.isEmpty(mPushConfigInfo.getPushType()) ||
                        mPushConfigInfo.getPushType().equals("GCM")) {
            try{
                String str = (mPushConfigInfo == null) ? "info null" : "info : not null";
                Logger.i(str);
                Logger.i(mPushConfigInfo.getPushType());
                PushUtils.setBoolToStorage("UPNS_STOP", true, context);
            }catch (Exception ex){
                // No Log
            }
            // Not configured for UPNS, but an explicit STOP_PUSHSERVICE still stops everything
            if (intent.getAction().equals(context.getPackageName() + ".STOP_PUSHSERVICE")) {
                Logger.i("[ServiceHandleReceiver] Stop Intent received!");
                try {
                    UPNSJobService.stop();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                if (jobDispatcher == null) {
                    Logger.e("stop");
                    jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                }
                // 잡서비스들을 모두 제거
                jobDispatcher.cancelAll();
                jobDispatcher = null;
                PushUtils.setBoolToStorage("UPNS_STOP", true, context);
                return;
            }
            return;
        }

        int reStartInterval = PushConstants.KEEP_ALIVE_INTERVAL;

        // The job window runs from the interval to 60 seconds past it; for example, a value of 300
        // gives a window of 300 to 360 seconds.
        try {
            // A missing or non-numeric interval falls back to the default instead of aborting the
            // receive.
            reStartInterval =
                    Integer.parseInt(mPushConfigInfo.getUpnsRestartInterval());

        } catch (Exception e) {
            reStartInterval = PushConstants.KEEP_ALIVE_INTERVAL;
        }
        // 최대 기다리는 시간(초) -> 기본 윈도우 시간 + restart_interval
        final int MAX_RESTART_INTERVAL = reStartInterval + 60;


        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            PushLog.i("ServiceHandleReceiver",
                    "[ServiceHandleReceiver] BOOT_COMPLETED Intent received!");

            // isStop 값이 true 일땐 부트 컴플릿으로 진입해서
            // 서비스가 중단된것이므로 리턴
            // 서비스를 시작하는 명령을 반드시 명시적으로 해주어야만
            // 잡이 스케쥴링 됨
            if (isStop) {
                return;
            }


            // The connection is started right away rather than waiting for the first job window.
            UPNSJobService.getInstance().actionStart(context, intent);


            FirebaseJobDispatcher jobDispatcher;
            // Cancelling first, together with setReplaceCurrent, keeps at most one job under
            // JOB_TAG even when boot and package-replaced both arrive.
            if (ServiceHandleReceiver.jobDispatcher != null) {
                ServiceHandleReceiver.jobDispatcher.cancelAll();
            } else {
                ServiceHandleReceiver.jobDispatcher =
                        new FirebaseJobDispatcher(new GooglePlayDriver(context));
            }


            Bundle myExtrasBundle = new Bundle();
            myExtrasBundle.putString(
                    "ACTION",
                    ".START_PUSHSERVICE");


            // This local only aliases the static dispatcher; the START branch uses the static
            // field directly.
            jobDispatcher = ServiceHandleReceiver.jobDispatcher;

            Job job = jobDispatcher.newJobBuilder()
                    // the JobService that will be called
                    .setService(UPNSJobService.class)
                    // uniquely identifies the job
                    .setTag(JOB_TAG)
                    // recurring job
                    .setRecurring(true)
                    // keep the job across device reboots
                    .setLifetime(2)
                    // start between the restart interval and 60 seconds after it
                    .setTrigger(Trigger.executionWindow(reStartInterval, MAX_RESTART_INTERVAL))

                    // overwrite an existing job with the same tag
                    .setReplaceCurrent(true)
                    // retry with exponential backoff
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    // constraints that need to be satisfied for the job to run
                    .setConstraints(
                            // any network
                            2,
                            // only when the device is charging

                            4
                    )
                    .setExtras(myExtrasBundle)
                    .build();
            // mustSchedule throws when the driver refuses the job, so the stop flag below is
            // cleared only after scheduling succeeds.
            jobDispatcher.mustSchedule(job);
            // 서비스를 시작하면 stop 은 false 로 세팅
            PushUtils.setBoolToStorage("UPNS_STOP", false, context);
            Logger.i("restart interval : " + reStartInterval);
            Logger.i("max restart interval : " + MAX_RESTART_INTERVAL);


        } else if (
                // 스크린 on/off 또는 사용자가 화면을 잠금 해제할때
                intent.getAction().equals(Intent.ACTION_USER_PRESENT)
                        || intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
                        || intent.getAction().equals(Intent.ACTION_SCREEN_ON)
                ) {
            // Screen and unlock events only reconnect while the service is not stopped; they never
            // schedule a job.
            if (isStop == true) {
                Logger.e("service stop");
                return;
            }

            Bundle myExtrasBundle = new Bundle();
            myExtrasBundle.putString(
                    "ACTION",
                    ".RESTART_PUSHSERVICE");

            UPNSJobService.getInstance().actionReconnect(context);

        } else if (intent.getAction().equals(context.getPackageName() + ".START_PUSHSERVICE")) {
            // 시작 명령
            // 액션으로 start_pushservice 가 들어왔을때 재연결을 시도
            UPNSJobService.getInstance().actionReconnect(context);


            // Same cancel-then-schedule as the boot path; START also clears the stop flag, undoing
            // an earlier STOP.
            if (jobDispatcher != null) {
                jobDispatcher.cancelAll();
            } else {
                jobDispatcher =
                        new FirebaseJobDispatcher(new GooglePlayDriver(context));
            }

            com.firebase.jobdispatcher.Job job = jobDispatcher.newJobBuilder()
                    // the JobService that will be called
                    .setService(UPNSJobService.class)
                    // uniquely identifies the job
                    .setTag(JOB_TAG)
                    // recurring job
                    .setRecurring(true)
                    // keep the job across device reboots
                    .setLifetime(2)
                    // start between the restart interval and 60 seconds after it
                    .setTrigger(Trigger.executionWindow(reStartInterval, MAX_RESTART_INTERVAL))

                    // overwrite an existing job with the same tag
                    .setReplaceCurrent(true)
                    // retry with exponential backoff
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    // constraints that need to be satisfied for the job to run
                    .setConstraints(
                            // any network
                            2,
                            // only when the device is charging

                            4
                    )
                    .build();
            jobDispatcher.mustSchedule(job);
            Logger.i("restart interval : " + reStartInterval);
            Logger.i("max restart interval : " + MAX_RESTART_INTERVAL);
            PushUtils.setBoolToStorage("UPNS_STOP", false, context);
        } else if (intent.getAction().equals(context.getPackageName() + ".STOP_PUSHSERVICE")) {
            // The connection is stopped first, then all jobs are cancelled and the dispatcher
            // dropped, so RESTART intents are ignored until the next START.
            Logger.i("[ServiceHandleReceiver] Stop Intent received!");
            try {
                UPNSJobService.stop();
                Logger.i("UPNSJobSerive stop");
            } catch (MqttException e) {
                e.printStackTrace();
            }
            // A fresh dispatcher is built here only to cancel jobs scheduled by an earlier
            // process, since the static one is gone after a restart.
            if (jobDispatcher == null) {
                Logger.e("stop");
                jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            }
            // 잡서비스들을 모두 제거
            jobDispatcher.cancelAll();
            jobDispatcher = null;
            Logger.i(".STOP_PUSHSERVICE");
            PushUtils.setBoolToStorage("UPNS_STOP", true, context);
            Logger.i("UPNSJobSerive stop");
        } else if (intent.getAction().equals(context.getPackageName() + ".RESTART_PUSHSERVICE")) {
            Logger.i("[ServiceHandleReceiver] Reconnect Intent received!");

            // RESTART depends on the static dispatcher, so after the process is recreated it does
            // nothing until a START or boot path runs again.
            if (jobDispatcher == null) {
                // start 커맨드가 없이 재시작 커맨드만 들어왔을땐 리턴
                return;
            }

            // isStop 값이 true 일땐 커넥션을 맺지 않고 리턴
            if (isStop == true) {
                Logger.v("upns_stop");
                return;
            }


            // The extra selects the sub-action; .KEEPALIVE_PUSHSERVICE is accepted but does
            // nothing, and an empty extra leaves the branch with no action.
            String action = intent.getExtras().getString(
                    "ACTION");
            // 추가 액션정보가 존재할때는 액션수행 후 리턴
            if (!TextUtils.isEmpty(action)) {
                PushLog.i("ServiceHandleReceiver",
                        "[extra] " + action);


                if (action.equals(".RESTART_PUSHSERVICE")) {
                    UPNSJobService.getInstance().actionReconnect(context);

                } else if (action.equals(".KEEPALIVE_PUSHSERVICE")) {


                } else if (action.equals(".REALLOCATE_PUSHSERVICE")) {
                    UPNSJobService.getInstance().actionReallocate(context);
                }
                return;
            }


        }
    }
}
