/*
 * Launch activity that stores deep-link data, requests runtime permissions, and, once
 * READ_PHONE_STATE is granted, runs initApp. initApp registers the push service, saves the push
 * IDs to user config and calls CommonLibHandler.processAppInit. initApp runs straight from
 * onCreate when phone state is already granted, and otherwise from onRequestPermissionsResult. A
 * local broadcast receiver listens for the push library's completion results and finishes the
 * activity when a result has code 200. The receiver is registered in initApp and onResume and
 * removed in onPause.
 */
package kr.co.dallerex.efleet.m;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.push.library.PushHandler;
import m.client.push.library.PushManager;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushLog;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Startup extends Activity {
	private String token;
	private String CLASS_TAG = "Startup";
    private static final int MULTIPLE_PERMISSIONS = 101;
    private CommonLibHandler commLibHandle = CommonLibHandler.getInstance();
    private static final String TAG = "Startup";
    private Activity thisObj;

    /**
     * Request code for the single READ_PHONE_STATE request in onCreate. onRequestPermissionsResult
     * has no case for it, so its result triggers nothing.
     */
    final int MY_PERMISSIONS_REQUEST_READ_PHONESTATE = 2011;

    /**
     * Null means no receiver is registered. registerReceiver and unregisterReceiver both rely on
     * this.
     */
    private BroadcastReceiver mLoginBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if(intent != null) {
			String action = intent.getAction();
			Uri uri = intent.getData();

			// For a deep link, the "data" query parameter (null if absent) is stored as
			// G_LINK_DATA, with G_LINK_RUN set to "Y".
			if(uri != null) {
				String data = uri.getQueryParameter("data");

				try {
					CommonLibUtil.setVariable("G_LINK_RUN", "Y");
					CommonLibUtil.setVariable("G_LINK_DATA", data);
				}
				catch(Exception e) {
					e.printStackTrace();
					Toast.makeText(Startup.this, "QUERY PARAM ERROR", Toast.LENGTH_LONG).show();
				}

			}
		}
		else {
			Toast.makeText(Startup.this, "intent is null" , Toast.LENGTH_LONG).show();
		}
        // 권한 체크 실행
        checkPermissions();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONESTATE);
        } else {
            initApp();
        }
	}

    /**
     * Registers the receiver and push service, saves the push ids and starts app init.
     */
    private void initApp() {
        // Registering first means the results of registerPushService are caught. When onResume
        // calls it again, the null guard makes that call a no-op.
        registerReceiver();

        if (PushUtils.checkNetwork(Startup.this)) {
            Handler h = new Handler();
            // Posted to the main looper, so registration runs only after initApp returns. The IDs
            // saved below are read before it runs.
            h.post(new Runnable() {
                @Override
                public void run() {
                    PushManager.getInstance().registerPushService(Startup.this);
                }
            });
        } else {
            PushLog.e(CLASS_TAG, "network is not connected.");
            Toast.makeText(Startup.this, "[" + CLASS_TAG + "] network is not connected.", Toast.LENGTH_SHORT).show();
        }

        PushLog.e("DEVICE", "Push PSID : [" + PushManager.getInstance().getPushPsid(Startup.this) + "]");
        // getToken on FirebaseInstanceId returns null while no token has been generated yet.
        PushLog.e("DEVICE", "Push FCM : [" + FirebaseInstanceId.getInstance().getToken() + "]");
        PushLog.e("DEVICE", "Push CUID : [" + PushManager.getInstance().getPushCuid(Startup.this) + "]");
        PushLog.e("DEVICE", "Push User Info : [" + PushManager.getInstance().getUserInfo(Startup.this) + "]");

        CommonLibUtil.setUserConfigInfomation("PSID", PushManager.getInstance().getPushPsid(Startup.this), getApplicationContext());
        CommonLibUtil.setUserConfigInfomation("FCM_KEY", FirebaseInstanceId.getInstance().getToken(), getApplicationContext());
        CommonLibUtil.setUserConfigInfomation("CUID", PushManager.getInstance().getPushCuid(Startup.this).toString(), getApplicationContext());

        CommonLibUtil.setVariableToStorage("KEY_USE_IMAGE_RATIO", "true", this);
        // App init is started last, after the push IDs are stored.
        CommonLibHandler.getInstance().processAppInit(this);
    }

	/**
	 * fcm token 생성
	 */
	public void getFCMInit() {

		// Subscribes to the "news" topic and saves the current token under SV_FCM_TOKEN. The token
		// may be null if it is not generated yet.
		FirebaseMessaging.getInstance().subscribeToTopic("news");
		token = FirebaseInstanceId.getInstance().getToken();
		Log.i(TAG, "FCM Registration Token: " + token);
		CommonLibUtil.setUserConfigInfomation("SV_FCM_TOKEN", token, getApplicationContext());

	}

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so results are received only while the activity
        // is in the foreground.
        unregisterReceiver();
    }


    /**
     * Gathers every listed permission that is not yet granted and requests them together under
     * MULTIPLE_PERMISSIONS. Returns true only when none are missing.
     */
    private boolean checkPermissions() {
        int result;
        List<String> permissionList = new ArrayList<>();
        for (String pm : permissions) {
            result = ContextCompat.checkSelfPermission(this, pm);
            if (result != PackageManager.PERMISSION_GRANTED) { //사용자가 해당 권한을 가지고 있지 않을 경우 리스트에 해당 권한명 추가
                Log.d("PM", "permission : " + pm);
                permissionList.add(pm);
            }
        }
        if (!permissionList.isEmpty()) { //권한이 추가되었으면 해당 리스트가 empty가 아니므로 request 즉 권한을 요청합니다.
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * 권한 요청 결과 처리
     *
     * @param requestCode  Permission Request Code
     * @param permissions  Permission
     * @param grantResults Grant Results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {
                // An empty result array means the request was interrupted, and it is handled as a
                // denial.
                if (grantResults.length > 0) {
                    boolean phoneStateGranted = false;
                    for (int i = 0; i < permissions.length; i++) {
                        PLog.d("PM", "permission : " + permissions[i] + " / grantResult : " + grantResults[i]);
                        // Results are matched by name against the field array's order: storage
                        // read, storage write, camera, phone state. this is needed because the
                        // parameter shadows the field.
                        if(permissions[i].equals(this.permissions[0])) {
                            // From Android 13 the system denies storage without asking; only an older one's denial ends the app.
                            if(grantResults[i] != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                showNoPermissionToastAndFinish();
                                return;
                            }
                        }else if(permissions[i].equals(this.permissions[1])) {
                            if(grantResults[i] != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                showNoPermissionToastAndFinish();
                                return;
                            }
                        }else if(permissions[i].equals(this.permissions[2])) {
                            // A camera denial ends the activity on every Android version.
                            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                showNoPermissionToastAndFinish();
                                return;
                            }
                        }else if(permissions[i].equals(this.permissions[3])) {
                            // Only a READ_PHONE_STATE grant starts processAppInit. A denial of any
                            // permission finishes the activity with a single toast.
                            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                showNoPermissionToastAndFinish();
                                return;
                            } else {
                                // Init runs after the loop, the same way as in onCreate.
                                phoneStateGranted = true;
                            }
                        }
                    }
                    // If phone state was already granted, it was not part of this request, and
                    // initApp already ran from onCreate. For example, if only camera was missing,
                    // granting it leaves this false.
                    if (phoneStateGranted) {
                        initApp();
                    }

                } else {
                    showNoPermissionToastAndFinish();
                }
                return;
            }
        }
    }

    private void showNoPermissionToastAndFinish() {
        Toast.makeText(this, "권한 요청에 동의 해주셔야 이용 가능합니다. 설정에서 권한 허용 하시기 바랍니다.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The order matters, because onRequestPermissionsResult refers to entries by index 0 to 3.
     */
    private String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE};

    public void registerReceiver() {
        PLog.d("SVC", "registerReceiver();");
        if(mLoginBroadcastReceiver!=null) {
            // 리시버가 중복호출 되지 않도록 한다.
            return;
        }
        IntentFilter filter = new IntentFilter();
        // The action is the package name plus ".ACTION_COMPLETED". LocalBroadcastManager delivers
        // only in-process broadcasts.
        filter.addAction(getPackageName() + ".ACTION_COMPLETED");

        mLoginBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 수신된 결과가 정상적인지 체크해 볼 수 있다.
                if(!PushUtils.checkValidationOfCompleted(intent, context) ){
                    return;
                }

                // Empty defaults keep the equals calls below working when RESULT does not parse.
                // Then no branch sees "200".
                String resultCode = "";
                String resultMsg = "";

                try {
                    JSONObject jsonBody = new JSONObject(intent.getExtras().getString("RESULT"));
                    resultCode = jsonBody.getString("RESULT_CODE");
                    resultMsg = jsonBody.getString("RESULT_MSG");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 공통적으로 BUNDLE 이름을 리턴 받는다.
                String bundleName = intent.getStringExtra("BUNDLE");
                // BUNDLE says which push API call the result answers. Only
                // ".IS_REGISTERED_SERVICE" and ".REG_PUSHSERVICE" are handled, and any other name
                // is ignored.
                if(bundleName.equals(".IS_REGISTERED_SERVICE")) {
                    Logger.e(resultCode);
                    // 푸시서비스 사용여부 조회 API 결과
                    if(intent.getExtras().getString("API_TYPE").equals(PushHandler.getInstance().getPushConfigInfo(getApplicationContext()).getPushType())) {
                        // Finishes only when API_TYPE matches the configured push type and the
                        // code is "200". A mismatch shows RESULT_MSG instead.
                        if(resultCode.equals("200")){
                            Startup.this.finish();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), resultMsg, Toast.LENGTH_LONG).show();
                    }
                } else if(bundleName.equals(".REG_PUSHSERVICE")) {
                    // "200" shows a success toast and finishes. Every other code, "300" to "600"
                    // included, shows the same error toast and the activity stays open.
                    if(resultCode.equals("200")){
                        Toast.makeText(context, "등록 성공!", Toast.LENGTH_SHORT).show();
                        Startup.this.finish();
                    } else if (resultCode.equals("300")) {
                        Toast.makeText(context, "[MainActivity] error code: " + resultCode+ " msg: " + resultMsg, Toast.LENGTH_SHORT).show();
                    } else if (resultCode.equals("400")) {
                        Toast.makeText(context, "[MainActivity] error code: " + resultCode+ " msg: " + resultMsg, Toast.LENGTH_SHORT).show();
                    } else if (resultCode.equals("500")) {
                        Toast.makeText(context, "[MainActivity] error code: " + resultCode+ " msg: " + resultMsg, Toast.LENGTH_SHORT).show();
                    } else if (resultCode.equals("600")) {
                        Toast.makeText(context, "[MainActivity] error code: " + resultCode+ " msg: " + resultMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "[MainActivity] error code: " + resultCode+ " msg: " + resultMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginBroadcastReceiver, filter);
    }

    /**
     * inner 브로드캐스트 리시버 해제
     */
    public void unregisterReceiver() {
        PLog.d("SVC", "unregisterReceiver();");
        if(mLoginBroadcastReceiver!=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginBroadcastReceiver);
            // Resetting to null lets the next registerReceiver build and register a fresh
            // receiver.
            mLoginBroadcastReceiver = null;
        }
    }
}
