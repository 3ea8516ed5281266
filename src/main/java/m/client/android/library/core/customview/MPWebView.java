/*
 * A WebView subclass that holds per-page metadata for other code to read back: a name, the base
 * directory of the loaded file, animation and orientation codes, a key/value Parameters store and
 * a WNInterfaceManager reference. Its loadUrl override holds back javascript: URLs while the
 * keyboard is kept for a focused edit text. After each load it makes the background transparent
 * and picks a layer type, either from the per-view hardware flag or from the global
 * CommonLibHandler setting. Every parameter accessor except initParameters uses the store
 * directly, so initParameters must run before them.
 */
package m.client.android.library.core.customview;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

public class MPWebView extends WebView {
	private String name = "";
	private String filePath = "";
	private int animationType = 1;
	private int orientationType = 0;
	
	protected Parameters parameters = null;
	private Context mContext;

	private WNInterfaceManager wnInterfaceMananger = null;
	private boolean onHwAccelerate = false;

	public MPWebView(Context context) {
		super(context);
		mContext = context;
	}

	public MPWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MPWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setFilePath(String filePath) {
		// Keeps everything before the last path segment, e.g. "www/html/index.html" splits to a
		// last part "index.html", whose index 9 gives "www/html/"; an empty string gives "".
		String[] paths = filePath.split("/");
		this.filePath = filePath.substring(0, filePath.indexOf(paths[paths.length - 1]));
	}
	
	public String getFilePath() {
		return this.filePath;
	}

	private String getForegroundActivityPackageName(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager
				.getRunningTasks(1);
		ComponentName componentName = taskInfo.get(0).topActivity;
		String currentPKG = componentName.getPackageName();
		return currentPKG;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void loadUrl(String url) {
		// getHitTestResult can throw NullPointerException here, in which case htResult stays null
		// and the URL is loaded normally.
		HitTestResult htResult = null;
		try {
			htResult = getHitTestResult();
		} catch(NullPointerException npe) {
		}
	
		try {
			// While an edit text keeps the keyboard, javascript urls are not loaded
			if (CommonLibHandler.getInstance().getIsKeepKeyboardEditText()
					&& url.startsWith("javascript:")
					&& (htResult != null && htResult.getType() == HitTestResult.EDIT_TEXT_TYPE)) {
			} else { 
				super.loadUrl(url);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// A value of 0 is a fully transparent colour, which lets views behind the page show
		// through.
		this.setBackgroundColor(0);

		// The per-view flag takes priority over the global setting and always forces a hardware
		// layer.
		if (this.onHwAccelerate == true) {
			this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			if (this.isHardwareAccelerated()) {
				PLog.d("MPWebView", "on Hardware Accelerate");
			}
		} else {
			// setLayerType exists from API 11; a global value other than "hardware" or "software"
			// leaves the layer type unchanged.
			if (Build.VERSION.SDK_INT >= 11) {
				if (CommonLibHandler.getInstance().getHardWareAccelerated().equals("hardware")) {
					this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				} else if (CommonLibHandler.getInstance().getHardWareAccelerated().equals("software")) {
					this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}
		}
	}

	/**
	 * The first call builds the store from the string; later calls merge more parameters into the
	 * same store.
	 */
	public void initParameters(final String strParam) {
		if (parameters == null) {
			parameters = new Parameters(strParam);
		} else {
			parameters.putParams(strParam);
		}
	}

	public String getParameter(final String key) {
		// A missing key is returned as "" rather than null, so callers need no null check.
		String rtnValue = (String) parameters.getParam(key);
		if(rtnValue == null) {
			rtnValue = "";
		}
		return rtnValue;
	}

	/**
	 * Same store write as putParameter.
	 */
	public void setParameter(final String key, final String value) {
		parameters.putParam(key, value);
	}
	
	public void putParameter(final String key, final String value) {
		parameters.putParam(key, value);
	}
	
	public void putParameters(final String value) {
		parameters.putParams(value);
	}
	
	public String listAllParameters() {
		String rtnValue = parameters.listAllParameters();
		if (rtnValue == null) {
			rtnValue = "";
		}
		return rtnValue;
	}

	public void removeParameter(final String key) {
		parameters.remove(key);
	}

	public void removeAllParameter() {
		parameters.removeAll();
	}
	
	/**
	 * Returns the live store itself, so changes made through it show up in this view.
	 */
	public Parameters getParameter() {
		return parameters;
	}
	
	public void setAnimationType(int animationType) {
		this.animationType = animationType;
	}
	
	/**
	 * Converts the textual name to the numeric code with CommonLibUtil before storing it.
	 */
	public void setAnimationType(String animationType) {
		this.animationType = CommonLibUtil.getAnimationType(animationType);
	}
	
	public int getAnimationType() {
		return this.animationType;
	}
	
	public void setOrientationType(int orientationType) {
		this.orientationType = orientationType;
	}
	
	/**
	 * Routes through the int setter so both overloads store the same kind of value.
	 */
	public void setOrientationType(String orientationType) {
		this.setOrientationType(CommonLibUtil.getOrientation(orientationType));
	}

	public int getOrientationType() {
		return this.orientationType;
	}

	public void setWNInterfaceManager(WNInterfaceManager wnInterfaceMananger) {
		this.wnInterfaceMananger = wnInterfaceMananger;
	}
	
	public WNInterfaceManager getWNInterfaceManager() {
		return this.wnInterfaceMananger;
	}

	public void setHwAccelerateFlag(boolean flag) {
		this.onHwAccelerate = flag;
	}
}
