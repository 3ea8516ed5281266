package m.client.android.library.core.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.concurrent.atomic.AtomicInteger;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;

/**
 * Base of the app's activities: reads its Parameters from the "PARAMS" extra and keeps itself in
 * the ActivityHistoryManager stack while it lives.
 */
public abstract class AbstractActivity extends Activity {
	private static final AtomicInteger nextClassId = new AtomicInteger(1);

	private final int classId = nextClassId.getAndIncrement();
	protected Parameters mParams = null;
	private final Parameters mParamsHashMap = new Parameters();
	public IRequestPermissionsListener mRequestPermissionsListener = null;
	public String screenName = "";
	public boolean isClearTop = false;
	public int nLCD_W = 0;
	public int nLCD_H = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mParams = (Parameters) getIntent().getSerializableExtra("PARAMS");
		if (mParams == null)
			mParams = new Parameters();
		super.onCreate(savedInstanceState);

		if (CommonLibHandler.getInstance().getApplicationContext() == null)
			CommonLibHandler.getInstance().setApplicationContext(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		nLCD_W = dm.widthPixels;
		nLCD_H = dm.heightPixels;

		String target = (String) mParams.getParam("TARGET_URL");
		screenName = target != null ? target : getClass().getSimpleName();
		ActivityHistoryManager.getInstance().addActivity(classId, screenName, this);
	}

	@Override
	protected void onDestroy() {
		ActivityHistoryManager.getInstance().removeActivity(this, false);
		super.onDestroy();
	}

	public int getClassId() {
		return classId;
	}

	public Parameters getParameters() {
		return mParams;
	}

	public int getAnimationType() {
		return CommonLibUtil.getAnimationType((String) mParams.getParam("ANI_TYPE"));
	}

	/** Parameters handed back to this activity by the pages it opened */
	public void addParamsHashMap(String paramString) {
		mParamsHashMap.putParams(paramString);
	}

	public String getParamsHashMap() {
		return mParamsHashMap.getParamString();
	}

	/**
	 * Starts an activity for a plug-in: the instance of that plug-in class made for the current
	 * page of the top MainActivity gets the result through PluginManager.
	 */
	public void startActivityForResultFromPlugin(String className, Intent intent, int requestCode) {
		Activity top = ActivityHistoryManager.getInstance().getTopActivity();
		if (top instanceof MainActivity) {
			Object plugin = ((MainActivity) top).getCurrentMPWebView().getWNInterfaceManager().getInterfaceJS().getAddon(className);
			if (plugin instanceof PluginInterface)
				PluginManager.getInstance().setClass((PluginInterface) plugin);
		}
		startActivityForResult(intent, requestCode);
	}

	/** Starts an activity whose result goes to this plug-in through PluginManager */
	public void startActivityForResultFromPluginInterface(PluginInterface plugin, Intent intent, int requestCode) {
		PluginManager.getInstance().setClass(plugin);
		startActivityForResult(intent, requestCode);
	}

	public abstract void requestData(String trCode, String callBackName, DataHandler data, NetReqOptions netReqOptions);

	public abstract void responseData(int nResponseCode, String trCode, String callBackName, String data, NetReqOptions reqOptions);

	public abstract void handlingError(String serverName, String strTrcode, String errorCode, String errorMsg, NetReqOptions netReqOptions);

	public abstract void onRestoreActivity(Parameters parameters);

	public abstract void onApplicationWillTerminate();

	public abstract void onFinishedCaptureView();
}
