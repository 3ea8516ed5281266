/*
 * Hosts web pages in an MPWebView inside a ViewFlipper and passes Android lifecycle, key, network
 * and media events into JavaScript calls on the current page. onCreate builds the layout, either
 * from a named layout resource when one exists or in code. It then picks the page from the
 * TARGET_URL parameter and loads it through the view's WNInterfaceManager. Most results travel
 * back the same way: a handler turns native data into a JSON object and, on the UI thread, loads a
 * "javascript:" URL naming a callback stored in mParams. currentMPWebView, msc, mCropedPath and
 * the scanning flags are shared state that later callbacks read, so each request and its result
 * are expected to pair up in order. In old version mode, lifecycle hooks are also forwarded by
 * reflection to the class named in g_strExtWNIClassPackageName.
 */
package m.client.android.library.core.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.LoadingProgressDialog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.PermissionUtil;
import m.client.android.library.core.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AbstractActivity {

    private String CLASS_TAG = "MainActivity";

    /** Basic Value */
    private CommonLibHandler commHandle = CommonLibHandler.getInstance();
    /**
     * Scrolling text view of the stack-info overlay; it stays null unless showDiaplayStackInfo
     * ran, and displayStackInfo does nothing while it is null.
     */
    private TextView tv = null;
    /**
     * Script URL stored by mediaScanner(String); when it is non-empty, mScanReceiver loads it once
     * the scanner finishes and then resets it to empty.
     */
    private String takeMidea_jsonStr = "";

    /**
     * Path that mScanReceiver looks up in the MediaStore when no script is pending; it is used as
     * a LIKE pattern exactly as stored.
     */
    private String takeMidea_path = "";
    /**
     * Stays true until mediaScanner_init registers mScanReceiver; onDestroy unregisters the
     * receiver only when this is false, which keeps registering and unregistering paired.
     */
    private boolean mScanning_set = true;
    /**
     * Set by mediaScanner(String) and cleared by mScanReceiver, so a scanner-finished broadcast
     * triggers a page callback only after such a request.
     */
    private boolean mScanning = false;
    /**
     * Created in mediaScanner_init and shown while a scan runs; it stays null until that init
     * call, and mediaScanner(String) relies on it existing.
     */
    private ProgressDialog mScanningProgressDialog;

    /**
     * When true, onCreate leaves the theme unchanged; it has to be set before onCreate reaches the
     * theme check to have any effect.
     */
    protected boolean mTransparentMode = false;

    /**
     * Host fragments from allowsAnyHTTPSCertificateForHost; while null, checkExceptForSsl matches
     * no page.
     */
    protected String[] mHostExceptforSsl = null;

    /**
     * Splits a comma-separated list: "hostA, hostB" becomes ["hostA", " hostB"], and the leading
     * space is removed later by trim in checkExceptForSsl. A null or empty argument keeps any
     * earlier list. It only affects pages whose onCreate runs after this call.
     */
    protected void allowsAnyHTTPSCertificateForHost(String hosts)  {
    	if(!TextUtils.isEmpty(hosts))
    		mHostExceptforSsl = hosts.split(",") ;
    }

    private boolean checkExceptForSsl(String url) {
    	if(mHostExceptforSsl == null)
    		return false;

    	for ( String host :mHostExceptforSsl) {
			if ( TextUtils.isEmpty(host) == false && url.contains(host.trim())) {
				return true;
			}
    	}
    	return false;
    }
    /**
     * Result of checkExceptForSsl for this activity's TARGET_URL; onCreate computes it and
     * setWebView hands it to the WNInterfaceManager. Later changes to the host list do not update
     * it.
     */
    private boolean mIsExceptforSsl = false;

	/**
	 * Dialog passed in through setLoadingProgressDialog, which dismisses any previous dialog
	 * before storing the new one.
	 */
	private LoadingProgressDialog loadingProgressDialog = null;

	/** Basic Weblayout */
	private FrameLayout stackLayout = null;
	/**
	 * Root container, either found in the named layout resource or built in onCreate; it holds the
	 * optional header and bottom bars and the flipper.
	 */
	private RelativeLayout mainLayout = null;
	/**
	 * Holds the page web views; onDestroy, onActivityResult, displayStackInfo and getStack2JSON
	 * walk its children and treat the MPWebView ones as pages.
	 */
	private ViewFlipper subViewFlipper = null;
	/**
	 * Set through setFakeImageView; onCreate checks it to decide whether to add the web view to
	 * the flipper and which load status to record.
	 */
	private ImageView fakeImgView = null;
	
	/**
	 * Built only in the code-built layout and only when g_nBottomHeight is positive; otherwise it
	 * stays null, and getBottomLayout returns it as is.
	 */
	private LinearLayout bottomLayout = null;
    private LinearLayout headerLayout = null;

    /**
     * Set by onUserLeaveHint and cleared by onRestart, so the page's onResume() script runs only
     * after an onPause() was sent.
     */
    private boolean isActInBackground = false;

	/** internal resource id value */
	static final String MCORE_LAYOUT_MAIN = "mcore_main_layout";
	/**
	 * Resource names resolved at run time through Utils.getDynamicID; a result above zero means
	 * the resource exists in the app.
	 */
	static final String MCORE_ID_MAIN_LAYOUT = "mainLayout";
	static final String MCORE_ID_WEB_VIEW = "mcore_webview";

	/** user defined UAS */
	private String userAgentString = "";
	/**
	 * Overlay column holding the button and the stack text; the button hides it and onResume shows
	 * it again.
	 */
	LinearLayout layout;

	/**
	 * Navigation action code from the ACTION_TYPE parameter; getStack2JSON parses it with
	 * Integer.parseInt, so it must hold a decimal integer.
	 */
	public String actionType = "0";
	/**
	 * Animation name from ANI_TYPE, applied at the end of onCreate through
	 * CommonLibUtil.activityAnimation.
	 */
	public String animationType = "DEFAULT";

	/**
	 * Reflection cache for invokeDynamicClassMethod: the extension class and one instance of it,
	 * built on first use in old version mode.
	 */
	private Class<?> klass = null;
	private Object extWNInterface = null;

	/**
	 * Time in milliseconds since the epoch, set at construction and by resetElapsedTime;
	 * getElapsedTime returns it unchanged, so callers subtract it from the current time
	 * themselves.
	 */
	private long m_lElapsedTime = System.currentTimeMillis();
	/**
	 * MediaScannerConnection shared with MediaScanManager: onActivityResult creates it, the client
	 * scans through it, and onScanCompleted disconnects it and sets it back to null.
	 */
	private MediaScannerConnection msc = null;
	
	/**
	 * Optional Handler from setEventHandler; onUserInteraction posts to it.
	 */
	private Handler mEventHandler = null;

	/**
	 * Builds the UI and starts the first load, and the order matters. The loading progress and the
	 * theme come before any content view. requestWindowFeature runs before setContentView, as the
	 * platform requires. The flipper is added after the header and bottom bars so its ABOVE and
	 * BELOW rules can refer to their ids. The web view is created and loaded before the content
	 * view is set. Exceptions during setup are logged, and creation continues with the extension
	 * hook and the animation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonLibUtil.showLoadingProgress(this);
		// The platform light no-title theme is applied only when no user theme is set and
		// transparent mode is off.
		if (CommonLibHandler.getInstance().getIsUserTheme() == false && !mTransparentMode)
			this.setTheme(android.R.style.Theme_Light_NoTitleBar);
		PLog.v(CLASS_TAG, "-- onCreate() [" + (String) mParams.getParam("TARGET_URL") + "]");
		PLog.v(CLASS_TAG, "-- onCreate() intent getData["+ getIntent().getDataString() + "]");

		// Computed before setWebView so the WNInterfaceManager built there gets this activity's
		// SSL flag.
		mIsExceptforSsl = checkExceptForSsl((String)mParams.getParam("TARGET_URL"));

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Cleared so that onUserLeaveHint and onRestart treat leaving this screen as going to the
		// background until something sets the flag again.
		this.commHandle.willMoveOtherActivity = false;
		// Cleared here so that setWebView installs this activity's own view as the current one.
		this.currentMPWebView = null;

		if(mParams.getParam("ACTION_TYPE") != null)
			this.actionType = (String) mParams.getParam("ACTION_TYPE");

		try {
			CommonLibUtil.setOrientation(this, (String) mParams.getParam("ORIENT_TYPE"));

			// A positive id means the app ships the named layout; that layout then supplies
			// mainLayout and the web view, and the code-built bars are skipped.
			int layoutID = Utils.getDynamicID(this, "layout", MCORE_LAYOUT_MAIN);
			
			if(layoutID > 0) {
				this.setContentView(layoutID);
				this.mainLayout = (RelativeLayout) this.findViewById(Utils.getDynamicID(this, "id", MCORE_ID_MAIN_LAYOUT));
			}
			else {
				this.mainLayout = new RelativeLayout(this);
				RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				this.mainLayout.setLayoutParams(mainLayoutParams);
				
				// The header and bottom bars are built only for positive heights from the shared
				// handler; the fixed ids 0xf000 and 0xf001 let the flipper's layout rules refer to
				// them.
				if(this.commHandle.g_nBottomHeight > 0) {
					this.bottomLayout = new LinearLayout(this);
	                this.bottomLayout.setId(0xf000);
	                RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.commHandle.g_nBottomHeight);
	                bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	                this.bottomLayout.setLayoutParams(bottomLayoutParams);
	                this.mainLayout.addView(this.bottomLayout);
				}
				
				if(this.commHandle.g_nHeaderHeight > 0) {
					this.headerLayout = new LinearLayout(this);
	                this.headerLayout.setId(0xf001);
	                RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.commHandle.g_nHeaderHeight);
	                headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	                this.headerLayout.setLayoutParams(headerLayoutParams);
	                this.mainLayout.addView(this.headerLayout);
				}
			}

			this.subViewFlipper = new ViewFlipper(this);
			// Makes the flipper fill the space between the bars: ABOVE the bottom bar and BELOW
			// the header, for whichever of them exists.
			RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			if(this.bottomLayout != null)
				LayoutParams.addRule(RelativeLayout.ABOVE, this.bottomLayout.getId());
			
			if(this.headerLayout != null)
				LayoutParams.addRule(RelativeLayout.BELOW, this.headerLayout.getId());
			
			this.subViewFlipper.setLayoutParams(LayoutParams);
			this.mainLayout.addView(this.subViewFlipper);

			MPWebView mpWebView = this.setWebView();
		
			// The page starts loading before the view is placed in the flipper.
			this.processingStart(mpWebView);

			// With no fake image view set, the page counts as loading (status 0), and the web view
			// joins the flipper in the code-built layout only, because in the resource layout it
			// is already in the view tree. Otherwise status 1 is recorded and the view is not
			// added.
			if (this.fakeImgView == null)
			{
				this.commHandle.g_nPageLoadStatus = 0;
				if(this.subViewFlipper != null && layoutID <= 0)
					this.subViewFlipper.addView(mpWebView);
			}
			else {
				this.commHandle.g_nPageLoadStatus = 1;
			}			
				
			// With stack info on, showDiaplayStackInfo wraps mainLayout and sets the content view
			// itself. Otherwise the code-built layout is set here, and the resource layout was
			// already set above.
			if(this.commHandle.g_bIsDiaplayStackInfo)
				this.showDiaplayStackInfo();
			else
			{
				if(layoutID <= 0)
					this.setContentView(this.mainLayout);
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		// Extension hook for old version mode; outside that mode it returns at once.
		this.invokeDynamicClassMethod("onExtendCreate", null);
		
		if(mParams.getParam("ANI_TYPE") != null)
			this.animationType = (String)mParams.getParam("ANI_TYPE");
		CommonLibUtil.activityAnimation(this.animationType, this);
	}

	/**
	 * Returns the web view for this activity and makes it the current one. In the resource layout
	 * the view with the named id is used. If either id is missing, a new MPWebView that fills its
	 * parent is created and left for onCreate to add. Its name is set to TARGET_URL and its
	 * parameters come from PARAMETERS. It gets a WNInterfaceManager built with the name "Native"
	 * and the SSL flag. g_strAddUserAgent is appended to the default user agent, and the result is
	 * stored for getUserAgentString.
	 */
	protected MPWebView setWebView() {
		int layoutID = Utils.getDynamicID(this, "layout", MCORE_LAYOUT_MAIN);
		int id = Utils.getDynamicID(this, "id", MCORE_ID_WEB_VIEW);

		MPWebView mpWebView = null;

		// Both the layout id and the web view id must resolve; the cast assumes the view with that
		// id is an MPWebView.
		if(id > 0 && layoutID > 0)
		{
			mpWebView = (MPWebView) this.mainLayout.findViewById(id);
		}
		else {
			mpWebView = new MPWebView(this);
			FrameLayout.LayoutParams mWebViewLParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			mpWebView.setLayoutParams(mWebViewLParams);
		}
			
		this.setCurrentMPWebView(mpWebView);

		mpWebView.setName((String)mParams.getParam("TARGET_URL"));
		mpWebView.initParameters((String)mParams.getParam("PARAMETERS"));

		// Setting webview
		mpWebView.setWNInterfaceManager(new WNInterfaceManager("Native", this, mpWebView, false, mIsExceptforSsl));
		// Appends to the existing string, so the added suffix ends up after the default user agent
		// text.
		mpWebView.getSettings().setUserAgentString(mpWebView.getSettings().getUserAgentString() + CommonLibHandler.getInstance().g_strAddUserAgent);

		this.setUserAgentString(mpWebView.getSettings().getUserAgentString());

		return mpWebView;
	}

	/**
	 * Turns on hardware acceleration before the first load. Below API 11 it only logs. In
	 * "hardware" mode both the whole window and the web view's layer are accelerated. In any other
	 * mode only the window is accelerated, and only when the PARAMETERS text contains exactly
	 * "__HARDWARE_ACCELERATE_FOR_ACTIVITY__=Y"; the web view is then told through
	 * setHwAccelerateFlag instead of getting a layer type.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setHardwareAccelerate(MPWebView mpWebView)
	{
		if (Build.VERSION.SDK_INT < 11)
		{
			PLog.w(CLASS_TAG, "Not supported android version " + Build.VERSION.SDK_INT);
			return;
		}
		
		if (CommonLibHandler.getInstance().getHardWareAccelerated().equals("hardware"))
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			mpWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		}
		else
		{
			if ((String) mParams.getParam("PARAMETERS") != null) {
				String str = (String) mParams.getParam("PARAMETERS");
				if (str.isEmpty() == false) {
					if (str.contains("__HARDWARE_ACCELERATE_FOR_ACTIVITY__=Y")) {
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
						mpWebView.setHwAccelerateFlag(true);
					}
				}	
			}
		}
	}

	/**
	 * Wraps mainLayout in a FrameLayout and lays an overlay on top: a bottom-aligned column with a
	 * button that hides the overlay and a scrolling text view capped at half the screen height
	 * (nLCD_H / 2). It sets the content view to the wrapper itself, so onCreate must not set
	 * mainLayout afterwards. It then fills the text through displayStackInfo.
	 */
	private void showDiaplayStackInfo()
	{
		this.stackLayout = new FrameLayout(this);
		FrameLayout.LayoutParams stackLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		this.stackLayout.setLayoutParams(stackLayoutParams);
		this.stackLayout.addView(this.mainLayout);

		layout = new LinearLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.BOTTOM);
		layout.setBackgroundColor(android.R.color.transparent);

		tv = new TextView(this);
		FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(tvParams);
		tv.setMovementMethod(new ScrollingMovementMethod());
		tv.setTextColor(Color.parseColor("#000000"));
		// The alpha prefix c0 makes the white background translucent, so the page stays partly
		// visible behind the dark text.
		tv.setBackgroundColor(Color.parseColor("#c0ffffff"));
		tv.setMaxHeight(nLCD_H / 2);

		TextView btn = new TextView(this);
		// The button is a fixed 70 pixels high, without density scaling.
		FrameLayout.LayoutParams btParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 70);
		btn.setLayoutParams(btParams);
		btn.setTextColor(Color.parseColor("#ffffff"));
		btn.setText("확인");
		btn.setBackgroundColor(Color.parseColor("#c0000000"));
		btn.setGravity(Gravity.CENTER);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Hides only the overlay; onResume makes it visible again.
				layout.setVisibility(View.GONE);
			}
		});

		layout.addView(btn);
		layout.addView(tv);
		this.stackLayout.addView(layout);

		this.setContentView(this.stackLayout);
		this.displayStackInfo();
	}

	public void setUserAgentString(String userAgentString) {
		this.userAgentString = userAgentString;
	}

	public String getUserAgentString() {
		return this.userAgentString;
	}

	/**
	 * Handler that receives a message on every user interaction; passing null turns that off.
	 */
	public void setEventHandler(Handler eventHandler) {
		this.mEventHandler = eventHandler;
	}
	
	/**
	 * Null unless onCreate built a bottom bar in the code-built layout.
	 */
	public LinearLayout getBottomLayout() {
		return this.bottomLayout;
	}
	
	public LinearLayout getHeaderLayout() {
		return this.headerLayout;
	}
	
	private void processingStart(MPWebView mpWebView) {

		PLog.i(CLASS_TAG, "-- Orientation type[" + (String) mParams.getParam("ORIENT_TYPE") + "]");
		PLog.i(CLASS_TAG, "-- Will Load Page[" + (String) mParams.getParam("TARGET_URL") + "], Parameter[" + mParams.getParamString() + "]");

		// MPWebView 가 초기 생성될때 하드웨어 가속을 설정 할수 있도록 함
		setHardwareAccelerate(mpWebView);

		String url = (String) mParams.getParam("TARGET_URL");
		if( url == null )
		{
			Activity activity = ActivityHistoryManager.getInstance().getTopActivity();
			if ( activity instanceof MainActivity)
			{
				MainActivity actv = (MainActivity)activity;
				url = actv.screenName;
			}
		}

		if (url.startsWith("http://") || url.startsWith("https://")) {
			try
			{
				// Remote Page Load
				Parameters paramForRemote = new Parameters(mParams.getParamString());
				String paramString = (String)paramForRemote.getParam("PARAMETERS");

				PLog.i(CLASS_TAG, "-- Will Load Remoe Page [" + (String) mParams.getParam("TARGET_URL") + "?" + paramString);
				if ( TextUtils.isEmpty(paramString) == false)
				{
					mpWebView.setFilePath(url);
					mpWebView.getWNInterfaceManager().loadWebpage((String) mParams.getParam("TARGET_URL") + "?" + (String)paramForRemote.getParam("PARAMETERS"));
				}
				else
				{
					mpWebView.setFilePath(url);
					mpWebView.getWNInterfaceManager().loadWebpage((String) mParams.getParam("TARGET_URL"));
				}
			}
			catch (Exception e)
			{
				PLog.printTrace(e);
			}
		} else {
			mpWebView.setFilePath(url);
			mpWebView.getWNInterfaceManager().loadWebpage((String) mParams.getParam("TARGET_URL"));
		}
	}

	/**
	 * Stops cookie syncing, which onResume restarts, then runs the extension pause hook.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PLog.i(CLASS_TAG, "-- onPause() [" + (String) mParams.getParam("TARGET_URL") + "]");
		CookieSyncManager.getInstance().stopSync();
		this.invokeDynamicClassMethod("onExtendPause", null);
	}

	/**
	 * Runs the extension stop hook and hides the loading progress that onCreate showed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		PLog.i(CLASS_TAG, "-- onStop() [" + (String) mParams.getParam("TARGET_URL") + "]");
		this.invokeDynamicClassMethod("onExtendStop", null);
		CommonLibUtil.hideLoadingProgress(this);
	}

	/**
	 * Clears willMoveOtherActivity so the next leave counts as going to the background. It also
	 * restarts cookie syncing, shows the stack overlay again if that feature is on, and removes
	 * any loading dialog the history manager holds.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		this.commHandle.willMoveOtherActivity = false;
		PLog.i(CLASS_TAG, "-- onResume() [" + (String) mParams.getParam("TARGET_URL") + "]");
		CookieSyncManager.getInstance().startSync();
		if (this.commHandle.g_bIsDiaplayStackInfo)
		{
			if(this.layout != null)
				this.layout.setVisibility(View.VISIBLE);
		}

		ActivityHistoryManager.getInstance().removeLoadingDialog();

		this.invokeDynamicClassMethod("onExtendResume", null);
	}

	/**
	 * CookieSyncManager.createInstance must run before getInstance, which onPause, onResume and
	 * onDestroy call; calling it here covers every path into onResume. The orientation from
	 * ORIENT_TYPE is applied again on each start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		PLog.i(CLASS_TAG, "-- onStart() [" + (String) mParams.getParam("TARGET_URL") + "]");
		CookieSyncManager.createInstance(this);

		CommonLibUtil.setOrientation(this, (String) mParams.getParam("ORIENT_TYPE"));

		this.invokeDynamicClassMethod("onExtendStart", null);
	}

	/**
	 * Runs only when the last leave was a move to the background, set by onUserLeaveHint, and not
	 * a move to another screen of this app. It then tells the page through onResume() and clears
	 * the flag, so each onPause() sent to the page is matched by one onResume().
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		PLog.i(CLASS_TAG, "-- onRestart() [" + (String) mParams.getParam("TARGET_URL") + "]");

		PLog.i(CLASS_TAG, "-- onRestart() intent STR1[" + getIntent().getStringExtra("STR1") + "]");
		PLog.i(CLASS_TAG, "-- onRestart() intent STR2[" + getIntent().getStringExtra("STR2") + "]");
		PLog.i(CLASS_TAG, "-- onRestart() intent getData[" + getIntent().getDataString() + "]");
		
		if(!this.commHandle.willMoveOtherActivity && this.isActInBackground) {
			this.isActInBackground = false;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getCurrentWebView().loadUrl("javascript:onResume();");
				}
			});
		}

		this.invokeDynamicClassMethod("onExtendRestart", null);

		CommonLibUtil.hideLoadingProgress(this);
	}

	/**
	 * Reloads only when the extension hook returns true (which it always does outside old version
	 * mode) and the shared handler has no application context. In that case the context is stored,
	 * mParams is replaced with the PARAMS extra of the new intent, and processingStart loads its
	 * TARGET_URL into the current web view.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// internal procedure
		PLog.i(CLASS_TAG, "-- onNewIntent() [" + (String) mParams.getParam("TARGET_URL") + "]");
		if( this.invokeDynamicClassMethod("onExtendNewIntent", intent ))
		{
	        if (commHandle.getApplicationContext() == null)
	        {
	        	Context context = getApplicationContext();
	        	commHandle.setApplicationContext(context);
	            mParams = (Parameters)intent.getSerializableExtra("PARAMS");
	            PLog.i(CLASS_TAG, "-- onNewIntent Load URL[" + (String) mParams.getParam("TARGET_URL") + "]");
	            processingStart(this.getCurrentWebView());
	        }
		}
	}

	/**
	 * Called when the user leaves by their own action. Unless willMoveOtherActivity marks an
	 * in-app move, the page gets onPause() and isActInBackground is set for onRestart.
	 */
	@Override
	protected void onUserLeaveHint() {
		PLog.i(CLASS_TAG, "-- onUserLeaveHint[" + (String) mParams.getParam("TARGET_URL") + "]");
		
		if(!this.commHandle.willMoveOtherActivity) {
			this.isActInBackground = true;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getCurrentWebView().loadUrl("javascript:onPause();");
				}
			});
		}

		this.invokeDynamicClassMethod("onExtendUserLeaveHint", null);
	}

	/**
	 * Runs onDestroyPage() in every page of the flipper. Because onDestroy runs on the UI thread,
	 * runOnUiThread executes the loop at once, before the cleanup below. It then closes the scan
	 * dialog and unregisters mScanReceiver, but only if mediaScanner_init registered it. Finally
	 * it runs the extension hook, clears the cache, and calls super last.
	 */
	@Override
	protected void onDestroy() {
		PLog.i(CLASS_TAG, "-- onDestroy() [" + (String) mParams.getParam("TARGET_URL") + "]");
		CookieSyncManager.getInstance().stopSync();
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewFlipper webViewFlipper = getSubViewFlipper();
				for ( int i=0; i <webViewFlipper.getChildCount(); i++)
				{
					View view = webViewFlipper.getChildAt(i);
					if ( view instanceof MPWebView)
					{
						MPWebView mpWebView = (MPWebView) view;
						PLog.i(CLASS_TAG, "-- javascript:onDestroyPage(); [" + mpWebView.getName() + "]");
						mpWebView.loadUrl("javascript:onDestroyPage();");
					}
				}
			}
		});

		if(!mScanning_set)
		{
		    if ( mScanningProgressDialog != null ) {   mScanningProgressDialog.dismiss(); mScanningProgressDialog.cancel(); }
			unregisterReceiver(mScanReceiver);
		}

		this.invokeDynamicClassMethod("onExtendDestroy", null);
		Utils.clearCache(this.getApplicationContext());
		super.onDestroy();
	}

	/**
	 * Puts the locale stored under CF_SAVED_LOCALE_LANG and CF_SAVED_LOCALE_COUNTRY onto the new
	 * configuration before super sees it, so that locale stays in effect whatever the system
	 * reports. It then sets the default locale and updates the base resources. Finally it
	 * refreshes nLCD_W and nLCD_H from the new display metrics; showDiaplayStackInfo uses nLCD_H.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		String _locLang = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_LANG", this);
		String _locCountry = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_COUNTRY", this);
		PLog.i("onConfigurationChanged", "_locLang::"+_locLang);
		PLog.i("onConfigurationChanged", "_locCountry::"+_locCountry);
		Locale locale2 = new Locale(_locLang, _locCountry);

		newConfig.locale = locale2;
		super.onConfigurationChanged(newConfig);

		PLog.i("onConfigurationChanged", "Now ORIENTATION[" + newConfig.orientation + "]");

		Locale.setDefault(newConfig.locale);

		getBaseContext().getResources().updateConfiguration(newConfig,getResources().getDisplayMetrics());

		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		nLCD_W = dm.widthPixels;
		nLCD_H = dm.heightPixels;

		this.invokeDynamicClassMethod("onExtendConfigurationChanged", newConfig);
	}

	/**
	 * Hands the request to the shared handler, which resolves the server from its network info. A
	 * false return means no server was found, and the page is then told through handlingError with
	 * trcode "-1" and a localized message.
	 */
	@Override
	public void requestData(String trCode, String callBackName, DataHandler data, NetReqOptions netReqOptions) 
	{
		if (CommonLibHandler.getInstance().requestDataUsingNetworkInfo(trCode, callBackName, data, this, netReqOptions) == false) {
			PLog.e(CLASS_TAG, "[요청 서버 이름이 없습니다.]");

			String errMsg = CommonLibUtil.getResourceString(this, "mp_cannot_find_server_name");
			handlingError("", "-1", "", errMsg, netReqOptions);
		}
	}

	/**
	 * Delivers network results to the current page as the JSON array [trCode, callBackName, data].
	 * Code 0 goes through the asynchronous wnResponseDataToWeb call and code 1 through the direct
	 * wnResponseSocketDataToWeb call. Other codes and null data are dropped. The method is
	 * synchronized, so responses arriving on several threads are handed over one at a time.
	 */
	@Override
	public synchronized void responseData(int nResponseCode, String trCode, String callBackName, String data, NetReqOptions reqOptions) 
	{
		if ( data != null)
		{
			try
			{
				JSONArray params = new JSONArray();
				params.put(trCode);
				params.put(callBackName);
				params.put(data);

				switch (nResponseCode)
				{
					case 0:
						MPWebView webView = getCurrentMPWebView();
						webView.getWNInterfaceManager().getInterfaceJS().asyncCommonInterface("wnResponseDataToWeb", params.toString(), reqOptions);
						break;
					case 1:
						MPWebView socketWebView = getCurrentMPWebView();
						socketWebView.getWNInterfaceManager().getInterfaceJS().wnCommonInterface("wnResponseSocketDataToWeb", params.toString(), reqOptions);
						break;
				}
			}
			catch (Exception e)
			{
				PLog.printTrace(e);
			}
		}
	}

	/**
	 * Builds one script call and runs it, on the UI thread, in the top activity's current web
	 * view. If the failing request was the resource update (trCode equal to the server's
	 * RESOURCEUPDATEURI, or "rsc.auto_update" if none is set), it calls
	 * CBUpdateResourceFilesOnNetworkError. Otherwise an errorHandler named in the request's
	 * userData JSON gets the code and message. Failing both, CBCommonNetworkHandlingError gets all
	 * six values. Old version mode skips the first two routes.
	 */
	@Override
	public void handlingError(String serverName, String strTrcode, String errorCode, String errorMsg, NetReqOptions netReqOptions) 
	{
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				String errorHandler = "";
				String targetTrCode = "rsc.auto_update";
				String targetTag = "";
				String userDataJson = "{}";
				
				if (netReqOptions != null) {
					targetTag = netReqOptions.tagId;
					userDataJson = netReqOptions.userData;
				}
				
				// A userData object without an errorHandler key makes getString throw, and the
				// handler name then stays empty.
				if(userDataJson != null && userDataJson.length() > 0) {
					JSONObject json;
					try {
						json = new JSONObject(userDataJson);						
						errorHandler = json.getString("errorHandler");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// netReqOptions can be null here; the resulting exception is caught, and the
				// default update trCode is kept.
				try {
					String updateTrCode = (String) commHandle.getSelectedNetInfo(netReqOptions.targetServerName).get("RESOURCEUPDATEURI");
	
					if(updateTrCode != null && updateTrCode.length() > 0)
						targetTrCode = updateTrCode;
				}
				catch (Exception e) {
					PLog.i(CLASS_TAG, "handlingError ::" + e.toString());		
					e.printStackTrace();
				}
				
				boolean oldYn = commHandle.m_bIsOldVersion;
				
				StringBuffer buf = new StringBuffer();
				// Every value goes through JSONObject.quote, so quotes or backslashes in server
				// messages end up as valid JavaScript string literals.
				if (strTrcode.equals(targetTrCode) && !oldYn) {
					buf.append("javascript:");
					buf.append("CBUpdateResourceFilesOnNetworkError");
					buf.append("(");
					buf.append(JSONObject.quote(errorCode));
					buf.append(", ");
					buf.append(JSONObject.quote(errorMsg));
					buf.append(");");
				}
				else if(errorHandler != null && errorHandler.length() > 0 && !oldYn)
				{
					buf.append("javascript:");
					buf.append(errorHandler);
					buf.append("(");
					buf.append(JSONObject.quote(errorCode));
					buf.append(", ");
					buf.append(JSONObject.quote(errorMsg));
					buf.append(");");
				}
				else {
					buf.append("javascript:");
					buf.append("CBCommonNetworkHandlingError");
					buf.append("(");
					buf.append(JSONObject.quote(serverName));
					buf.append(", ");
					buf.append(JSONObject.quote(strTrcode));
					buf.append(", ");
					buf.append(JSONObject.quote(errorCode));
					buf.append(", ");
					buf.append(JSONObject.quote(errorMsg));
					buf.append(", ");
					buf.append(JSONObject.quote(targetTag));
					buf.append(", ");	// '' 으로 묶일 경우 ' 문자가 들어가면 에러가 발생하기 때문에 Jsonstring으로 붙임
					buf.append(JSONObject.quote(userDataJson));
					buf.append(");");
				}
	
				// Uses the top activity rather than this one, so the error reaches whatever screen
				// is showing; the cast requires that activity to be a MainActivity.
				MainActivity ctx = (MainActivity) ActivityHistoryManager.getInstance().getTopActivity();
				MPWebView mpWebView = ctx.getCurrentWebView();
				// evaluateJavascript exists from API 19; older versions run the script by loading
				// it as a URL.
				if(Build.VERSION.SDK_INT >= 19)
					mpWebView.evaluateJavascript(buf.toString(), null);
				else
					mpWebView.loadUrl(buf.toString());
			}
		});	
	}

	/**
	 * Sends a key event to the page as onKey('{"key":...,"event":...}') after a 100 ms setTimeout.
	 * Old version mode sends nothing, and keys that getKeyNameFromKeyCode maps to "undefined" are
	 * skipped. For example, a volume-up keydown sends {"key":"volume_up","event":"keydown"}, while
	 * a letter key sends nothing. Each caller still passes the event on to the platform.
	 */
	public void onKeyToScript(int keyCode, KeyEvent event, String eventName) {
		
		//CAUTION!! Listener관련하여 JAVA와 WEBVIEW 간의 비동기 처리시 타이밍 문제가 발생하여 기능 수행이 되지 않는 경우가 있어서 interval을 줌
		if(CommonLibHandler.getInstance().m_bIsOldVersion)
			return;
		
		String keyName = this.getKeyNameFromKeyCode(keyCode);
		String scriptMsg = null;
		
		if(!keyName.equalsIgnoreCase("undefined")) {
			JSONObject config = new JSONObject();
			try {
				config.put("key", keyName);
				config.put("event", eventName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			scriptMsg = "javascript:setTimeout(function () { onKey(\'" + config.toString() + "\'); }, 100);";
		}
		
		if(scriptMsg != null) {
			final String finalMsg = scriptMsg;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.getCurrentWebView().loadUrl(finalMsg);
				}
			});
		}
	}

	/**
	 * Returns false for every event.
	 */
	public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent event) {
		return false;
	}

	/**
	 * Reports the key to the page first, then lets the platform handle it as usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		this.onKeyToScript(keyCode, event, "keydown");
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * In old version mode, a long back press calls onBackKeyLongPress() in the page and consumes
	 * the event, while other keys fall through to super. Otherwise the long press is reported
	 * through onKeyToScript and then passed to super.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if(CommonLibHandler.getInstance().m_bIsOldVersion) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getCurrentWebView().loadUrl("javascript:setTimeout(function () { onBackKeyLongPress(); }, 100);");
					}
				});

				return true;		
			}
		} else {		
			this.onKeyToScript(keyCode, event, "keylongpress");
		}

		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		this.onKeyToScript(keyCode, event, "keyup");
		
		// The menu key also calls onOptionMenu() in the page, in both modes.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getCurrentWebView().loadUrl("javascript:setTimeout(function () { onOptionMenu(); }, 100);");
				}
			});
		}
		
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// Repeated key events reach the page with the event name "keymultiple".
		this.onKeyToScript(keyCode, event, "keymultiple");
		
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	/**
	 * super.onBackPressed is not called, so this override does not finish the activity on back. In
	 * old version mode the page's onHistoryBackPage() runs after 500 ms, followed by the extension
	 * hook. Otherwise back reaches the page only through the key callbacks above.
	 */
	@Override
	public void onBackPressed() {
		if (CommonLibHandler.getInstance().m_bIsOldVersion) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getCurrentWebView().loadUrl("javascript:setTimeout(function () { onHistoryBackPage(); }, 500);");
				}
			});
			this.invokeDynamicClassMethod("onExtendBackPressed", null);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Posts a message with what 0 and the object "onUserInteraction" each time the user
		// interacts, when a handler is set.
		if (this.mEventHandler != null) {
			Message msg = this.mEventHandler.obtainMessage(0, "onUserInteraction");
			this.mEventHandler.sendMessage(msg);
		}
	}
	
	public void onPageFinished(WebView view, String url) {
		PLog.d(CLASS_TAG, "onPageFinished");

	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) 
	{
		PLog.d(CLASS_TAG, "onPageStarted");
	}

    /**
     * Keeps file, http, https and about:blank URLs in the web view by returning false. Any other
     * scheme, for example "tel:123", goes to an ACTION_VIEW activity under request code 61463, and
     * the load is cancelled. If no activity can be started, it returns false so the web view tries
     * the URL itself.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
		PLog.d(CLASS_TAG, "shouldOverrideUrlLoading");
		if (url.startsWith("file://") || url.startsWith("http://") ||
			url.startsWith("https://") || url.startsWith("about:blank")) {
			return false;
		}

		try {
            startActivityForResult(new Intent("android.intent.action.VIEW", Uri.parse(url)), 61463);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

	/**
	 * Reacts according to the kind of failing URL. For an asset or file URL whose file is missing,
	 * it redefines onHistoryBackPage() in the page so a back action calls
	 * Native.wnActionHistoryBack; a file that exists leaves the page alone. For http and https it
	 * replaces the page with a small HTML error page showing a GO BACK button and the HTML-encoded
	 * description and URL. Exceptions are swallowed, and the error is logged in every case.
	 */
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		try {
			if (failingUrl.startsWith("file:///android_asset")) {
				String assetPath = failingUrl.replace("file:///android_asset/", "");
				AssetManager assets = getAssets();
				try {
					assets.open(assetPath).close();
				} catch (IOException e) {
					view.loadUrl("javascript:function onHistoryBackPage() { Native.wnActionHistoryBack('', 'DEFAULT'); }");
					e.printStackTrace();
				}
			}
			else if (failingUrl.startsWith("file://")) {
				String path = Uri.parse(failingUrl).getPath();
				if (!new File(path).exists()) {
					view.loadUrl("javascript:function onHistoryBackPage() { Native.wnActionHistoryBack('', 'DEFAULT'); }");
				}
			}
			else if (failingUrl.toLowerCase().startsWith("http://") || failingUrl.toLowerCase().startsWith("https://")) {
				view.loadData("<html><body><button onclick=\"(function(){ if(Native.wnGetTabPageCount() > 1) Native.wnActionHistoryBack('', 'DEFAULT'); else Native.wnActionHistoryBack('', 'DEFAULT'); })(); return false;\">GO BACK</button><br>"
						+ TextUtils.htmlEncode(String.valueOf(description)) + " : " + TextUtils.htmlEncode(failingUrl) + "</body></html>", "text/html", "utf-8");
			}
		} catch (Exception e) {
		}
		PLog.e(CLASS_TAG, "onReceivedError:" + errorCode + ":" + description);
	}

	public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) 
	{
	}

	/**
	 * Returns the stored start time, not a duration.
	 */
	public long getElapsedTime() {
		return this.m_lElapsedTime;
	}

	public void resetElapsedTime() {
		this.m_lElapsedTime = System.currentTimeMillis();
	}
	
	private void makeFakeViewImage(Bitmap bitmap)
	{
	}

	/**
	 * Maps seven hardware keys to the names the page receives; every other code gives "undefined",
	 * which onKeyToScript treats as no event.
	 */
	public String getKeyNameFromKeyCode(int keyCode) {
		String keyName = "undefined";
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_MENU:		// 메뉴키
			keyName = "menu";
			break;
		case KeyEvent.KEYCODE_HOME:		// 홈키
			keyName = "home";
			break;
		case KeyEvent.KEYCODE_BACK:		// 백키
			keyName = "back";
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:		// 소리크게
			keyName = "volume_up";
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:		// 소리작게
			keyName = "volume_down";
			break;
		case KeyEvent.KEYCODE_CAMERA:		// 카메라 버튼
			keyName = "camera";
			break;
		case KeyEvent.KEYCODE_POWER:	// 전원
			keyName = "power";
			break;
		}
		
		return keyName;
	}

	@Override
	public void onFinishedCaptureView() {
	}

	@Override
	public void onRestoreActivity(Parameters parameters) {
	}

	/**
	 * MediaScannerConnection client for a captured photo or movie. onActivityResult builds one per
	 * capture and connects msc with it. Once connected it scans the original path, and
	 * onScanCompleted renames, copies or looks up the file. It then builds a result JSON and calls
	 * TakeMovie_Callback or TakePhoto_Callback in the page after 200 ms. mIsInternal means the
	 * file should end up in app-private storage instead of where the camera wrote it.
	 */
	public class MediaScanManager implements MediaScannerConnection.MediaScannerConnectionClient {
		
		private ProgressDialog mProgressDialog;
		private String mMediaType;
		private String mOrgPath;
		private String mNewPath;
		private boolean mIsInternal = false;
		
		public MediaScanManager(String mediaType, String orgPath, String newPath, boolean isInternal) {
			// The dialog is created on the constructor's thread, which is the UI thread when
			// onActivityResult builds the client.
			mProgressDialog = new ProgressDialog(MainActivity.this);
			mMediaType = mediaType;
			mOrgPath = orgPath;
			mNewPath = newPath;
			mIsInternal = isInternal;			
		}
		
		@Override
		public void onMediaScannerConnected() {
			// Uses the activity's msc rather than a connection of its own, so msc must still be
			// this client's connection when this runs.
			msc.scanFile(mOrgPath, Utils.getMimeType(mOrgPath));
		}

		/**
		 * Renames only when the source file and its parent exist; otherwise, or when renameTo
		 * fails, it returns false and leaves the file in place.
		 */
		private boolean rename(File from, File to) {
			if ( from.getParentFile().exists() && from.exists() ) {
				return from.renameTo(to);
			}
			
			return false;
		}
		
		/**
		 * Scanner callbacks run off the UI thread, which is why the dialogs and the page call go
		 * through runOnUiThread. For an unrecognized media type, or a movie whose original file is
		 * gone, the callback receives an empty object {}.
		 */
		@Override
		public void onScanCompleted(String path, Uri uri) {
			JSONObject objList = new JSONObject();
			
			if (mMediaType.equals("MOVIE"))
			{
			    File oldFile = new File(mOrgPath);
					
				if (oldFile.exists()) 
				{
					String newPath;
					String copyPath;
					// A mNewPath without a separator is a bare name: mOrgPath "/d/c/v1.3gp" with
					// mNewPath "trip" gives "/d/c/trip.mp4". A mNewPath with a separator is a full
					// destination for the copy below instead.
					if (!TextUtils.isEmpty(mNewPath)) 
					{
						if ( mNewPath.indexOf(File.separator) < 0 )
						{
							String[] sp = mOrgPath.split(File.separator);
							newPath = mOrgPath.substring(0, mOrgPath.indexOf(sp[sp.length - 1])) + mNewPath + ".mp4";
							copyPath = null;
						}					
						else 
						{
							copyPath = mNewPath;
							newPath = null;
						}

						// The scanned path is renamed only for external storage; internal files
						// are copied below instead.
						if (!mIsInternal && newPath != null)
						{
							if (rename(new File(path), new File(newPath)))
								oldFile = new File(newPath);
						}
					} 
					else
					{
						// Without a new name, ".3gp" or ".mov" is swapped for ".mp4", so
						// "/d/c/v1.mov" becomes "/d/c/v1.mp4"; any other extension is kept.
						if (mOrgPath.contains(".3gp")) {
							newPath = mOrgPath.replace(".3gp", ".mp4");
						} else if (mOrgPath.contains(".mov")) {
							newPath = mOrgPath.replace(".mov", ".mp4");
						} else {
							newPath = null;
						}
						copyPath = null;
					}
					
					File newFile = null;
					if ( newPath != null )
					{
						newFile = new File(newPath);
						// If the rename fails, the original file is kept, so the result still
						// describes an existing file.
						if ( oldFile.renameTo(newFile) == false)
							newFile = oldFile;
					}
					else
					{
						newFile = oldFile;
					}

					// Copy path: shows a wait dialog, copies the file and then deletes the
					// original, makes a thumbnail, and reports the copy.
					if (copyPath != null)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressDialog.setMessage(CommonLibUtil.getResourceString(MainActivity.this, "mp_please_wait"));
								mProgressDialog.show();
							}
						});
						
						try {
							if (mIsInternal)
							{
								// For internal storage, the external files dir prefix is swapped
								// for this app's files dir, so "<ext>/m/v.mp4" becomes
								// "<files>/m/v.mp4".
								copyPath = mNewPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), MainActivity.this.getFilesDir().getAbsolutePath());
							}

							// Equal paths are skipped so the file is not copied onto itself and
							// then deleted.
							if (!mOrgPath.equals(copyPath))
							{
								FileIoUtil.copyFile(mOrgPath, copyPath, "YES");
								FileIoUtil.removeFile(mOrgPath);
							}

							if (mIsInternal) {
								// The scanned entry for the original is removed from the
								// MediaStore, because the file now lives in private storage.
								deleteFileFromMediaStore(getContentResolver(), new File(path));
							}
							
							CommonLibUtil.createVideoThumbnail(MainActivity.this, copyPath);
							
							newFile = new File(copyPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressDialog.dismiss();
								mProgressDialog.cancel();
							}
						});
					}


						// Dates use yyyyMMddHHmmss in the device's default time zone; webpath and
						// path both get the relative path.
						try {
							String fileSize = String.valueOf(newFile.length());

							Date data = new Date(newFile.lastModified());
							SimpleDateFormat sdtFormat = new SimpleDateFormat("yyyyMMddHHmmss");
							String contentDate = sdtFormat.format(data);
							
							String fileName = newFile.getName();
							String source = newFile.getAbsolutePath();
							String filePath = IOUtils.getRelativePathFromFullpath(source);
							String alias = IOUtils.getSchemeFromFullpath(source);
														
							objList.put("status", "SUCCESS");
							objList.put("source", source);
							objList.put("alias", alias);
							objList.put("webpath", filePath);
							objList.put("path", filePath);
							objList.put("size", fileSize);					
							objList.put("created", contentDate);
							objList.put("updated", contentDate);
							objList.put("name", fileName);
						} catch (JSONException e) {
							try {
								objList.put("status", "FAIL");
								objList.put("error", e.getLocalizedMessage());
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						} 
				}
			} 
			else if (mMediaType.equals("PHOTO"))
			{
				// Internal photos under the external files dir are moved into this app's files
				// dir, and internal photos elsewhere are reported where they are. External photos
				// leave targetFile null and are described from their MediaStore entry below.
				File targetFile = null;
				if (mIsInternal)
				{
					if (mOrgPath.contains(CommonLibHandler.getInstance().getExternalFilesDir()) )
					{
						String destPath = mOrgPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), MainActivity.this.getFilesDir().getAbsolutePath());

						Logger.i(CommonLibHandler.getInstance().getExternalFilesDir());
						Logger.i(CommonLibHandler.getInstance().getInternalFilesDir());
						Logger.i(MainActivity.this.getFilesDir().getAbsolutePath());
						
						try {
							if (!mOrgPath.equals(destPath))
							{
								FileIoUtil.copyFile(mOrgPath, destPath, "YES");
								FileIoUtil.removeFile(mOrgPath);
							}
							targetFile = new File(destPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						finally {
							// finally sets the target even when the copy failed, so the result
							// points at destPath whether or not the move happened.
							targetFile = new File(destPath);
						}
					}
					else
					{
						Logger.i("ori file :" + mOrgPath);
						targetFile = new File(mOrgPath);
					}
				}

				if (targetFile != null)
				{					
					try {
						String source = targetFile.getAbsolutePath();
						String filePath = IOUtils.getRelativePathFromFullpath(source);
						String alias = IOUtils.getSchemeFromFullpath(source);
						objList.put("status", "SUCCESS");
						objList.put("source", source);
						objList.put("alias", alias);
						objList.put("webpath", filePath);
						objList.put("path", filePath);
						objList.put("path", filePath);
						objList.put("name", targetFile.getName());

						SimpleDateFormat sdtFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						// A lastModified below 1000000000000 is taken as seconds and scaled to
						// milliseconds, so 1500000000 becomes 1500000000000. The value is
						// formatted with milliseconds as yyyyMMddHHmmssSSS.
						long lastModified = targetFile.lastModified() < 1000000000000L ? targetFile.lastModified() * 1000 : targetFile.lastModified();
						objList.put("created", sdtFormat.format(lastModified));
						objList.put("updated", sdtFormat.format(lastModified));
						objList.put("size", targetFile.length() + "");
						objList.put("orientation", Utils.getImageExifOrientation(source)+"");
					} catch (JSONException e) {
						try {
							objList.put("status", "FAIL");
							objList.put("error", e.getLocalizedMessage());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}					
				} 
				else 
				{
					// The query may fail or find no row; then the original path is reported, and
					// name, size and date are read from the file itself.
					Cursor mediaCursor = null;
					try 
					{
						mediaCursor = getMediaInfo(uri);
					}
					catch (Exception e)
					{
						
					}
					
					String filePath = "";
					if ( mediaCursor == null || mediaCursor.getCount() == 0)
					{
						filePath = mOrgPath;
					}
				    else if(mediaCursor.getCount() > 0){
						mediaCursor.moveToFirst();
						// Column indexes follow the projection order in getMediaInfo(Uri).
						filePath = mediaCursor.getString(0);
					}
					
					try {
						String webPath = IOUtils.getRelativePathFromFullpath(filePath);
						String alias = IOUtils.getSchemeFromFullpath(filePath);
						objList.put("status", "SUCCESS");
						objList.put("source", filePath);
						objList.put("alias", alias);
						objList.put("webpath", webPath);
						objList.put("path", webPath);
						
						if (mediaCursor != null && mediaCursor.getCount() > 0)
						{
							objList.put("name", mediaCursor.getString(1));
							SimpleDateFormat sdtFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
							// Applies the same seconds-to-milliseconds rule to the cursor's date
							// column.
							long lastModified = mediaCursor.getLong(2) < 1000000000000L ? mediaCursor.getLong(2) * 1000 : mediaCursor.getLong(2);
							objList.put("saveDate", sdtFormat.format(lastModified));           //날짜변경
							objList.put("size", mediaCursor.getLong(3));
							objList.put("orientation", mediaCursor.getLong(4));					
						}						
						else 
						{
							File targetFile1 = new File(filePath);
							objList.put("name", targetFile1.getName());
							SimpleDateFormat sdtFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
							long lastModified = targetFile1.lastModified() < 1000000000000L ? targetFile1.lastModified() * 1000 : targetFile1.lastModified();
							objList.put("saveDate", sdtFormat.format(lastModified));           //날짜변경
							objList.put("size", targetFile1.length());
							objList.put("orientation", Utils.getImageExifOrientation(filePath));
						}
					} catch (JSONException e) {
						try {
							objList.put("status", "FAIL");
							objList.put("error", e.getLocalizedMessage());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					} 
					
					if (mediaCursor != null)
						mediaCursor.close();
				}
			}
			
			// The callback name comes from mParams, and the result is passed as a JavaScript
			// object literal after a 200 ms delay.
			StringBuffer buf = new StringBuffer();
			buf.append("javascript:setTimeout(function () {");
	        
			if (mMediaType.equals("MOVIE"))
			{
				buf.append((String)mParams.getParam("TakeMovie_Callback"));
				buf.append("( ");
			}
			else if (mMediaType.equals("PHOTO"))
			{
				buf.append((String)mParams.getParam("TakePhoto_Callback"));
				buf.append("( ");
			}

			buf.append(objList.toString());
			buf.append(")");
			buf.append("}, 200);");
	
			final String resultString = buf.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MPWebView mpWebView = getCurrentWebView();
					mpWebView.loadUrl(resultString);
				}
			});
			
			if (uri != null)
			{
				PLog.i("TAG", "onScanCompleted(" + path + ", " + uri.toString() + ")");
			}
			
			// Disconnecting and clearing msc ends this request; the next capture builds a new
			// connection.
			if (msc != null)
			{
				msc.disconnect();
				msc = null;
			}
		}
	}
	
	/**
	 * Asks the system to index a file and then notifies the listener. From API 19 it broadcasts a
	 * scan request for the URI and calls onScanCompleted at once, without waiting for the scan and
	 * without calling onMediaScannerConnected. Before API 19 it registers a receiver and
	 * broadcasts a media-mounted event for the whole external storage. That receiver reports
	 * scanner start and finish and unregisters itself when the scan finishes.
	 */
	public void mediaScanner(Uri uri, onMediaScannerLisenter lisenter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			i.setData(uri);
			sendBroadcast(i);
			lisenter.onScanCompleted();
		} else{
			// Stored in a field so the receiver can unregister itself; a second call before the
			// first scan finishes replaces it.
			mMediaScanBroadcast = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					PLog.d(CLASS_TAG, "intent: " + intent.getAction());
					if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
						if (lisenter != null) {
							PLog.d(CLASS_TAG, "ACTION_MEDIA_SCANNER_STARTED");
							lisenter.onMediaScannerConnected();
						}
					} else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
						if (lisenter != null) {
							PLog.d(CLASS_TAG, "ACTION_MEDIA_SCANNER_FINISHED");
							lisenter.onScanCompleted();
						}
						unregisterReceiver(mMediaScanBroadcast);
					}
				}
			};
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
	        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
	        iFilter.addDataScheme("file");
	        registerReceiver(mMediaScanBroadcast, iFilter);
			Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())); 
			sendBroadcast(intent);
		}
	}

	/**
	 * Builds the same result as MediaScanManager.onScanCompleted, but is driven by the listener of
	 * mediaScanner(Uri, ...) and uses the handler's internal files dir. It runs on whichever
	 * thread calls the listener, which is the UI thread from API 19, and reports through
	 * TakeMovie_Callback or TakePhoto_Callback after 200 ms. Unlike the scan client, a photo whose
	 * internal move fails reports FAIL with "File Not Found.". contentUri is only logged.
	 */
	private void processAfterScanning(String mediaType, String orgPath, String newPath, boolean isInternal, Uri contentUri)
	{
		PLog.d(CLASS_TAG, "mMediaType: " + mediaType + ", mIsInternal " + isInternal);
		PLog.d(CLASS_TAG, "mOrgPath: " + orgPath + ", contentUri " + contentUri);
		final ProgressDialog mProgressDialog = new ProgressDialog(this);
		JSONObject objList = new JSONObject();
		String copyPath = null;
		File targetFile = null;

		if (mediaType.equals("MOVIE"))
		{
			File oldFile = new File(orgPath);

			if (oldFile.exists())
			{
				String renamePath;
				if (!TextUtils.isEmpty(newPath))
				{
					// "/d/c/v1.3gp" with the bare name "trip" gives "/d/c/trip.mp4"; a value with
					// a separator becomes the copy destination instead.
					if (newPath.indexOf(File.separator) < 0)
					{
						String[] sp = orgPath.split(File.separator);
						renamePath = orgPath.substring(0, orgPath.indexOf(sp[sp.length - 1])) + newPath + ".mp4";
					}
					else
					{
						renamePath = null;
						copyPath = newPath;
					}
				}
				else if (orgPath.contains(".3gp")) {
					renamePath = orgPath.replace(".3gp", ".mp4");
				} else if (orgPath.contains(".mov")) {
					renamePath = orgPath.replace(".mov", ".mp4");
				} else {
					renamePath = null;
				}

				File newFile;
				if (renamePath != null)
				{
					newFile = new File(renamePath);
					if (oldFile.renameTo(newFile) == false)
						newFile = oldFile;
				}
				else
				{
					newFile = oldFile;
				}

				if (copyPath != null)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.setMessage(CommonLibUtil.getResourceString(MainActivity.this, "mp_please_wait"));
							mProgressDialog.show();
						}
					});

					try {
						if (isInternal)
						{
							// For internal storage, both the external files dir and the camera
							// folder "/storage/emulated/0/DCIM/Camera" map to the internal files
							// dir, so "/storage/emulated/0/DCIM/Camera/v.mp4" becomes
							// "<internal>/v.mp4".
							copyPath = newPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), CommonLibHandler.getInstance().getInternalFilesDir());
							copyPath = copyPath.replace("/storage/emulated/0/DCIM/Camera", CommonLibHandler.getInstance().getInternalFilesDir());
							PLog.d(CLASS_TAG, "copyPath: " + copyPath);
						}

						if (!orgPath.equals(copyPath))
						{
							FileIoUtil.copyFile(orgPath, copyPath, "YES");
							FileIoUtil.removeFile(orgPath);
						}

						CommonLibUtil.createVideoThumbnail(this, copyPath);

						newFile = new File(copyPath);
					} catch (IOException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.dismiss();
							mProgressDialog.cancel();
						}
					});
				}

				try {
					String fileSize = String.valueOf(newFile.length());

					Date data = new Date(newFile.lastModified());
					SimpleDateFormat sdtFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					String contentDate = sdtFormat.format(data);

					String fileName = newFile.getName();
					String source = newFile.getAbsolutePath();
					String filePath = IOUtils.getRelativePathFromFullpath(source);
					String alias = IOUtils.getSchemeFromFullpath(source);

					objList.put("status", "SUCCESS");
					objList.put("source", source);
					objList.put("alias", alias);
					objList.put("webpath", filePath);
					objList.put("path", filePath);
					objList.put("size", fileSize);
					objList.put("created", contentDate);
					objList.put("updated", contentDate);
					objList.put("name", fileName);
				} catch (JSONException e) {
					try {
						objList.put("status", "FAIL");
						objList.put("error", e.getLocalizedMessage());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		else if (mediaType.equals("PHOTO"))
		{
			if (isInternal)
			{
				// A path without the external prefix is unchanged by replace, so source equals
				// destination and no copy is made.
				String destPath = orgPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), CommonLibHandler.getInstance().getInternalFilesDir());

				Logger.i(CommonLibHandler.getInstance().getExternalFilesDir());
				Logger.i(CommonLibHandler.getInstance().getInternalFilesDir());

				try {
					if (!orgPath.equals(destPath))
					{
						FileIoUtil.copyFile(orgPath, destPath, "YES");
						FileIoUtil.removeFile(orgPath);
					}
					targetFile = new File(destPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				try {
					targetFile = new File(orgPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (targetFile != null)
			{
				try {
					String source = targetFile.getAbsolutePath();
					String filePath = IOUtils.getRelativePathFromFullpath(source);
					String alias = IOUtils.getSchemeFromFullpath(source);
					objList.put("status", "SUCCESS");
					objList.put("source", source);
					objList.put("alias", alias);
					objList.put("webpath", filePath);
					objList.put("path", filePath);
					objList.put("path", filePath);
					objList.put("name", targetFile.getName());

					SimpleDateFormat sdtFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
					// Applies the same seconds-to-milliseconds rule, then formats the value as
					// yyyyMMddHHmmssSSS.
					long lastModified = targetFile.lastModified() < 1000000000000L ? targetFile.lastModified() * 1000 : targetFile.lastModified();
					objList.put("created", sdtFormat.format(lastModified));
					objList.put("updated", sdtFormat.format(lastModified));
					objList.put("size", targetFile.length() + "");
					// Orientation is sent as an empty string in this path.
					objList.put("orientation", "");
				} catch (JSONException e) {
					try {
						objList.put("status", "FAIL");
						objList.put("error", e.getLocalizedMessage());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			else
			{
				try {
					objList.put("status", "FAIL");
					objList.put("error", "File Not Found.");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		StringBuffer buf = new StringBuffer();
		buf.append("javascript:setTimeout(function () {");

		if (mediaType.equals("MOVIE"))
		{
			buf.append((String)mParams.getParam("TakeMovie_Callback"));
			buf.append("( ");
		}
		else if (mediaType.equals("PHOTO"))
		{
			buf.append((String)mParams.getParam("TakePhoto_Callback"));
			buf.append("( ");
		}

		buf.append(objList.toString());
		buf.append(")");
		buf.append("}, 200);");

		final String resultString = buf.toString();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MPWebView mpWebView = getCurrentWebView();
				mpWebView.loadUrl(resultString);
			}
		});
	}
	
	/**
	 * Receiver for the pre-API-19 path of mediaScanner(Uri, ...), kept here so it can unregister
	 * itself.
	 */
	private BroadcastReceiver mMediaScanBroadcast;
	
	/**
	 * Callback pair for mediaScanner(Uri, ...); onMediaScannerConnected is called only on the
	 * pre-API-19 path.
	 */
	public interface onMediaScannerLisenter
	{
		public void onMediaScannerConnected();
		public void onScanCompleted();
	}
	
	/**
	 * Handles only PermissionUtil.REQUEST_PERMISSION_STATE. The listener inherited from
	 * AbstractActivity hears granted when verifyPermissions accepts the results, and denied
	 * otherwise. Other request codes are ignored, and super is not called.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PLog.d(CLASS_TAG, "AbstractActivity onRequestPermissionsResult");
		if (requestCode == PermissionUtil.REQUEST_PERMISSION_STATE) {
			if (mRequestPermissionsListener != null) {
				if(PermissionUtil.verifyPermissions(grantResults)){
					mRequestPermissionsListener.permissionGranted();
				} else {
					mRequestPermissionsListener.permissionDenied();
				}
			}
		}
	}

	/**
	 * Central handler for activity results. It first lets the interface script object see the
	 * result and removes the loading dialog. It restores back parameters into mParams and every
	 * page, and fires onRestorePage() unless the page was reached by clear-top. Successful results
	 * then become page callbacks by request code, while cancelled ones report CANCEL or only log.
	 * Plugins get the result next, and in old version mode the extension class gets it too.
	 * Several codes start a second step (a crop or a media scan) whose own result comes back here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Exceptions from the interface are swallowed so the rest of the handling still runs.
		try {
			getCurrentMPWebView().getWNInterfaceManager().getInterfaceJS().onActivityResult(requestCode, resultCode, intent);
		}
		catch (Exception e) {

		}

		ActivityHistoryManager.getInstance().removeLoadingDialog();

		PLog.i(CLASS_TAG, "-- onActivityResult() [" + (String) mParams.getParam("TARGET_URL") + "], requestCode[" + requestCode
						+ "], resultCode[" + resultCode + "]");

		this.commHandle = CommonLibHandler.getInstance();

		// param 회복
		String returnString = this.getParamsHashMap();
		// The back parameter is read once and cleared, so it applies to a single result.
		// restoreStr joins it to the current parameters with "%26" and only decides whether the
		// log banner line is printed.
		String restoreParm = this.commHandle.getBackParameter();
		this.commHandle.setBackParameter("");
		String restoreStr = "";
		if(returnString != null && !returnString.equals(""))
			restoreStr = returnString + "%26";
		if(restoreParm != null && !restoreParm.equals("")) {

			restoreStr = restoreStr + restoreParm;
			this.addParamsHashMap(restoreParm);
			ViewFlipper vif = this.getSubViewFlipper();
			for (int i = 0; i < vif.getChildCount(); i++) {
				View view = vif.getChildAt(i);
				if (view instanceof MPWebView) {
					MPWebView tmpWebView = (MPWebView) view;
					tmpWebView.putParameters(restoreParm);
				}
			}
		}

		//returnString + restorePageUrlString 값 확인용
		try {
			if (restoreStr != null && !restoreStr.equals(""))
				PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
			PLog.i(CLASS_TAG, "// Activity Restore Parameter[" + (restoreParm.trim().equals("")?"":restoreParm) + "]");
			PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
		}
		catch (Exception e) {
			PLog.printTrace(e);
		}

		// If UI_THREAD is stored as "N" (in any case), onRestorePage() runs directly on this
		// thread. Any other value posts it, and that path also clears the web view cache unless
		// CACHE_ENABLE is "true", ignoring case.
		String UI_THREAD = CommonLibUtil.getVariableFromStorage("UI_THREAD", this.getApplicationContext());
		if(UI_THREAD != null && UI_THREAD.equalsIgnoreCase("N")) {
			if(!super.isClearTop) {
				this.getCurrentWebView().loadUrl("javascript:onRestorePage();");
			}
			else Logger.i("is ClearTop");
		} else {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean isCache = Boolean.valueOf(CommonLibUtil.getVariableFromStorage("CACHE_ENABLE", getCurrentWebView().getContext()));
					if(!isCache)
						getCurrentWebView().clearCache(true);

					if (!isClearTop)
						getCurrentWebView().loadUrl("javascript:onRestorePage();");
					else
						Logger.i(getWebView().getName() + " [ is Clear top ]");
				}
			});
		}
		// Cleared after use, so the clear-top skip applies to this one result only.
		isClearTop = false;

		if (resultCode == RESULT_OK)
		{
			switch (requestCode) 
			{
				// Reports the picked item. It is read as a photo first and as a movie if that
				// finds nothing, and the status is FAIL when both are empty. The result goes to
				// GetMedia_Callback without delay.
				case 61466:
					Logger.i(intent.getData().toString());

					JSONArray strListData  = CommonLibUtil.getJSONdata(this, intent.getData(), "PHOTO");
					JSONObject objList = new JSONObject();
					String mediaStatus = "SUCCESS";

					try {
						// isNull(0) is also true for an empty array, so an empty photo list
						// triggers the movie lookup.
						if(strListData == null || strListData.isNull(0)) {
							JSONArray movieListData = CommonLibUtil.getJSONdata(this, intent.getData(), "MOVIE");

							if(movieListData != null && !movieListData.isNull(0)) {
								Logger.e(movieListData.length() + "");
								strListData = movieListData;
							} else {
								mediaStatus = "FAIL";
							}
						}

						objList.put("status", mediaStatus);
						objList.put("files", strListData);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					StringBuffer buf = new StringBuffer();

					buf.append("javascript:");
			        buf.append((String)mParams.getParam("GetMedia_Callback"));
			        buf.append("( ");

					buf.append(objList.toString());
					buf.append(")");

					PLog.d("TAG", buf.toString());
					final String jsonStr = buf.toString();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MPWebView mpWebView = getCurrentWebView();
							mpWebView.loadUrl(jsonStr);
						}
					});

					break;

				// Camera photo result. TakePhoto_EDIT is reset to "N" before it is checked, so a
				// crop started here does not ask for another crop when its own result returns.
				// With editing on, a crop that writes over TakePhoto_URI starts under 61465; if no
				// crop activity exists, the photo is scanned at once. Without editing, IS_MAM "Y"
				// scans through mediaScanner(Uri, ...) and processAfterScanning; every other case
				// uses a MediaScanManager on msc.
				case 61448:
					boolean IS_MAM = false;

					if (mParams.getParam("IS_MAM") != null && ((String)mParams.getParam("IS_MAM")).equals("Y")) {
						IS_MAM = true;
					}

					ArrayList<String> needMediaScanPath = new ArrayList<String>();
					if (IS_MAM)
					{
						String orgPath = (String)mParams.getParam("TakePhoto_URI");
						String enableEdit = (String)mParams.getParam("TakePhoto_EDIT");

						mParams.putParam("TakePhoto_EDIT", "N");
						if (!TextUtils.isEmpty(enableEdit) && enableEdit.equals("Y")) {
							Uri contentUri = null;
							// mkdirs makes sure the folder of the output file exists before the
							// crop writes to it.
							if (orgPath.length() != 0) 
							{
								new File(orgPath).getParentFile().mkdirs();
								contentUri = FileUtil.getUri(getApplicationContext(), orgPath);
							}
							
							// crop returns false when no activity handles the crop intent or
							// starting it fails.
							if (crop(contentUri, 61465, true) == false)
							{
								// Any earlier connection is dropped before a new one is bound to
								// this capture, so msc serves one scan at a time.
								if (msc != null)
								{
									msc.disconnect();
									msc = null;
								}
								
								if (msc == null)
								{
									String target = (String)mParams.getParam("TARGET_STORAGE");
									boolean saveInternalStorage = false;
									// Internal when TARGET_STORAGE is set and is not "EXTERNAL" in
									// any case: "INTERNAL" gives true, while "external", "" or
									// null give false.
									saveInternalStorage = (target != null && !target.equals("") && !target.equalsIgnoreCase("EXTERNAL")) ? true : false;
									MediaScanManager isc = new MediaScanManager("PHOTO", orgPath, orgPath, saveInternalStorage);
									msc = new MediaScannerConnection(this, isc);
								}

								msc.connect();
							}
							
						} 
						else 
						{					
							String target = (String)mParams.getParam("TARGET_STORAGE");
							boolean saveInternalStorage = false;
							saveInternalStorage = (target != null && !target.equals("") && !target.equalsIgnoreCase("EXTERNAL")) ? true : false;
							
							final String path = orgPath;
							File file = new File(path);
							Uri contentUri = FileUtil.getUri(getApplicationContext(), path);
							
							PLog.d("MainActivity", "contentUri: " + contentUri.toString());
							final boolean internal = saveInternalStorage;
							MainActivity.this.mediaScanner(contentUri, new onMediaScannerLisenter() 
							{
								@Override
								public void onScanCompleted() {
									processAfterScanning("PHOTO", path, path, internal, contentUri);
								}

								@Override
								public void onMediaScannerConnected() {
								}
							});

						}
					} 
					else 
					{
						String tempFile = (String)mParams.getParam("TakePhoto_URI");
						String enableEdit = (String)mParams.getParam("TakePhoto_EDIT");

						mParams.putParam("TakePhoto_EDIT", "N");
						if (!TextUtils.isEmpty(enableEdit) && enableEdit.equals("Y")) {
							Uri contentUri = null;
							if (tempFile.length() != 0) 
							{
								new File(tempFile).getParentFile().mkdirs();
								contentUri = FileUtil.getUri(getApplicationContext(), tempFile);
							}
							
							if (crop(contentUri, 61465, true) == false)
							{
								if (msc != null)
								{
									msc.disconnect();
									msc = null;
								}
								
								if (msc == null)
								{
									String target = (String)mParams.getParam("TARGET_STORAGE");
									boolean saveInternalStorage = false;
									saveInternalStorage = (target != null && !target.equals("") && !target.equalsIgnoreCase("EXTERNAL")) ? true : false;
									MediaScanManager isc = new MediaScanManager("PHOTO", tempFile, tempFile, saveInternalStorage);
									msc = new MediaScannerConnection(this, isc);
								}

								msc.connect();
							}
							
						} 
						else 
						{
							if (msc != null)
							{
								msc.disconnect();
								msc = null;
							}
							
							if (msc == null)
							{
								String target = (String)mParams.getParam("TARGET_STORAGE");
								boolean saveInternalStorage = false;
								saveInternalStorage = (target != null && !target.equals("") && !target.equalsIgnoreCase("EXTERNAL")) ? true : false;
								MediaScanManager isc = new MediaScanManager("PHOTO", tempFile, tempFile, saveInternalStorage);
								msc = new MediaScannerConnection(this, isc);
							}

							msc.connect();							
						}
					}
					
					break;
				// Movie capture result. The file path comes from the returned intent: the real
				// path from getRealPathFromURI is preferred over the URI text with "file:"
				// removed. A missing intent or URI ends handling of this case. The new name or
				// destination comes from TakeMovie_URI.
				case 61449:
					if (mParams.getParam("IS_MAM") != null && ((String)mParams.getParam("IS_MAM")).equals("Y")) {
						String target = (String)mParams.getParam("TARGET_STORAGE");
						boolean saveInternalStorage = false;
						saveInternalStorage = (target != null && !target.equals("") && !target.equalsIgnoreCase("EXTERNAL")) ? true : false;
						
						if (intent == null || intent.getData() == null)
							break;
						String tempPath = intent.getData().toString();
						if (intent.getData() != null)
						{
							tempPath = tempPath.replace("file:", "");
						}
						
						try {
							// A failure here is ignored, and the stripped URI text is kept.
							tempPath = CommonLibUtil.getRealPathFromURI(this, intent.getData());
						}
						catch (Exception e)
						{
							
						}
						
						final String orgPath = tempPath;
						PLog.d("MainActivity", "contentUri: " + orgPath);

						final String newPath = (String)mParams.getParam("TakeMovie_URI");
						final boolean internal = saveInternalStorage;
						
						File file = new File(orgPath);
						Uri contentUri = FileUtil.getUri(getApplicationContext(), orgPath);
						PLog.d("MainActivity", "contentUri2: " + contentUri.toString());
						MainActivity.this.mediaScanner(contentUri, new onMediaScannerLisenter() {
							@Override
							public void onScanCompleted() {
								processAfterScanning("MOVIE", orgPath, newPath, internal, contentUri);
							}

							@Override
							public void onMediaScannerConnected() {
							}
						});
					} else {
						if (msc != null)
						{
							msc.disconnect();
							msc = null;
						}
						
						if (msc == null)
						{
							if (intent == null || intent.getData() == null)
								break;
							String tempPath = intent.getData().toString();
							if (intent.getData() != null)
							{
								tempPath = tempPath.replace("file:", "");
							}

							try {
								tempPath = CommonLibUtil.getRealPathFromURI(this, intent.getData());
							}
							catch (Exception e)
							{
								
							}
							
							PLog.d("MainActivity", "contentUri: " + tempPath);
							
							String newPath = (String)mParams.getParam("TakeMovie_URI");
							
							String target = (String)mParams.getParam("TARGET_STORAGE");
							// This branch compares case-sensitively, so only exactly "EXTERNAL"
							// (or an empty value) keeps external storage.
							boolean saveInternalStorage = !TextUtils.isEmpty(target) && !target.equals("EXTERNAL");
							
							MediaScanManager isc = new MediaScanManager("MOVIE", tempPath, newPath, saveInternalStorage);
							msc = new MediaScannerConnection(this, isc);
						}

						msc.connect();
					}
			
					break;
				// Picked photo. With TakePhoto_EDIT "Y", a crop to a new "_crop.jpg" file starts
				// under 61467, and reporting waits for that result. Otherwise the photo is
				// reported through GetPhoto_Callback. Status is SUCCESS when the array's JSON text
				// is longer than "[]", meaning the array is not empty.
				case 61444:
					String enableCrop = (String)mParams.getParam("TakePhoto_EDIT");
					if (!TextUtils.isEmpty(enableCrop) && enableCrop.equals("Y")) {
						if (crop(intent.getData(), 61467, false))
							break;
					}

					JSONArray strData1 = CommonLibUtil.getJSONdata(this, intent.getData(), "PHOTO");
					JSONObject objData1 = new JSONObject();

					try {
						objData1.put("status", (strData1.toString().length() > 2)?"SUCCESS":"FAIL");
						objData1.put("files", strData1);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					StringBuffer buf1 = new StringBuffer();
					buf1.append("javascript:");
					buf1.append((String)mParams.getParam("GetPhoto_Callback"));
					buf1.append("( ");

					buf1.append(objData1.toString());
					buf1.append(")");

					PLog.d("TAG", buf1.toString());
					final String jsonStr1 = buf1.toString();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MPWebView mpWebView = getCurrentWebView();
							mpWebView.loadUrl(jsonStr1);
						}
					});
					break;
				// Picked movie, reported the same way through GetMovie_Callback, with no delay.
				case 61445:
					JSONArray strMovieData = CommonLibUtil.getJSONdata(this, intent.getData(), "MOVIE");
					JSONObject objMovieData = new JSONObject();

					try {
						objMovieData.put("status", (strMovieData.toString().length() > 2)?"SUCCESS":"FAIL");
						objMovieData.put("files", strMovieData);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					StringBuffer movieBuf = new StringBuffer();
					movieBuf.append("javascript:");
					movieBuf.append((String)mParams.getParam("GetMovie_Callback"));
					movieBuf.append("( ");

					movieBuf.append(objMovieData.toString());
					movieBuf.append(")");

					PLog.d("TAG", movieBuf.toString());
					final String movieJsonStr = movieBuf.toString();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MPWebView mpWebView = getCurrentWebView();
							mpWebView.loadUrl(movieJsonStr);
						}
					});
					break;
				// Recorded voice. The path comes from the TakeVoice_PATH extra and is moved to the
				// internal files dir unless TARGET_STORAGE is empty or exactly "EXTERNAL". The
				// callback fires only when the final file exists, so a failed move sends nothing
				// to the page.
				case 61450:
					String voicePath = intent.getStringExtra("TakeVoice_PATH");
					String voiceTarget = (String)mParams.getParam("TARGET_STORAGE");
					File voiceFile = null;

					if (!TextUtils.isEmpty(voiceTarget) && !voiceTarget.equals("EXTERNAL")) {
						String internalVoicePath = voicePath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), CommonLibHandler.getInstance().getInternalFilesDir());
						try {
							FileIoUtil.copyFile(voicePath, internalVoicePath, "YES");
							FileIoUtil.removeFile(voicePath);
							voiceFile = new File(internalVoicePath);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						voiceFile = new File(voicePath);
					}

					if (voiceFile != null && voiceFile.exists()) {
						JSONObject objVoice = new JSONObject();
						try {
							String fileSize = String.valueOf(voiceFile.length());
							Date data = new Date(voiceFile.lastModified());
							String contentDate = new SimpleDateFormat("yyyyMMddHHmmss").format(data);
							String fileName = voiceFile.getName();
							String source = voiceFile.getAbsolutePath();
							String alias = IOUtils.getSchemeFromFullpath(source);
							String filePath = IOUtils.getRelativePathFromFullpath(source);
							objVoice.put("status", "SUCCESS");
							objVoice.put("source", source);
							objVoice.put("alias", alias);
							objVoice.put("path", filePath);
							objVoice.put("size", fileSize);
							objVoice.put("created", contentDate);
							objVoice.put("updated", contentDate);
							objVoice.put("name", fileName);
						} catch (Exception e) {
							try {
								objVoice.put("status", "FAIL");
								objVoice.put("error", e.getLocalizedMessage());
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}

						final String callbackString = new StringBuffer("javascript:")
								.append((String)mParams.getParam("TakeVoice_Callback")).append("(")
								.append(objVoice.toString()).append(")").toString();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MPWebView mpWebView = getCurrentWebView();
								mpWebView.loadUrl(callbackString);
							}
						});
					}
					break;
				// Picked voice files; unlike the photo and movie cases, "files" holds the array as
				// JSON text rather than as an array.
				case 61454:					
					
					JSONArray strData2  = CommonLibUtil.getJSONdata(this, intent.getData(), "VOICE");
					JSONObject objData2 = new JSONObject();

					try {
						objData2.put("status", (strData2.toString().length() > 2)?"SUCCESS":"FAIL");
						objData2.put("files", strData2.toString());
					} catch (JSONException e2) {
						e2.printStackTrace();
					}

					StringBuffer buf2 = new StringBuffer();
					buf2.append("javascript:");
					buf2.append((String)mParams.getParam("GetVoice_Callback"));
					buf2.append("( ");

					buf2.append(objData2.toString());
					buf2.append(")");

					PLog.d("TAG", buf2.toString());
					final String jsonStr2 = buf2.toString();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MPWebView mpWebView = getCurrentWebView();
							mpWebView.loadUrl(jsonStr2);
						}
					});
					break;
				// Passes the result to wnCBSecurityKeyboard on a new instance of the extension
				// class. It then focuses the web view and hides the soft keyboard, and that focus
				// handling runs even if the reflection failed.
				case 61453:
					try {
						Class<?> klass = Class.forName(commHandle.g_strExtWNIClassPackageName);
						Constructor<?> c = klass.getConstructor(
								new Class[]{AbstractActivity.class, WebView.class});
						Object nativeObj = c.newInstance(
								new Object[]{this, this.getCurrentWebView()});
						Method method = klass.getMethod("wnCBSecurityKeyboard", Intent.class);
						method.invoke(nativeObj, intent);
					} catch (Exception e) {
						PLog.printTrace(e);
					}
					getCurrentWebView().setFocusable(true);
				    getCurrentWebView().setFocusableInTouchMode(true);
				    getCurrentWebView().requestFocus(android.view.View.FOCUS_DOWN);
				    InputMethodManager imeb = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				    imeb.hideSoftInputFromWindow(getCurrentWebView().getWindowToken(), 0);
					break;

				// The crop output at mCropedPath, set by crop(), is scanned; CropMediaScanner then
				// reports it through GetPhoto_Callback.
				case 61467:
					File croppedFile =  new File(mCropedPath);
					new CropMediaScanner(this, croppedFile);
					break;

				// The called activity returns a JSON object whose "callback" field names the page
				// function. When path is non-empty, path, alias and source are written back
				// unchanged, and the whole object is passed to that function.
				case 61468:

					String strData  = intent.getStringExtra("CROP_RESULT_OBJ");
					String callBack = "";
					JSONObject obj  = null;
					try {
						obj = new JSONObject(strData);

						String path = Utils.getJsonObjectToString(obj, "path", "");
						String alias = Utils.getJsonObjectToString(obj, "alias", "");
						String source = Utils.getJsonObjectToString(obj, "source", "");
						callBack = Utils.getJsonObjectToString(obj, "callback", "");
						if (path.length() > 0) {
							obj.put("path", path);
							obj.put("alias", alias);
							obj.put("source", source);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					StringBuffer cropbuf = new StringBuffer();
					cropbuf.append("javascript:");
					cropbuf.append(callBack);
					cropbuf.append("( ");
					
					cropbuf.append(obj.toString());
					cropbuf.append(")");
			        
					PLog.d("TAG", cropbuf.toString());
					final String resultCropString = cropbuf.toString();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MPWebView mpWebView = getCurrentWebView();
							mpWebView.loadUrl(resultCropString);
						}
					});
					
					break;
				// Image list from the "images" extra. Null, empty or "[]" reports CANCEL; anything
				// else reports SUCCESS with the parsed array, through PhotoList_Callback.
				case 61446:
					String images = intent.getStringExtra("images");
					JSONObject objList1 = new JSONObject();
					
					try {
						if(images != null && !images.equals("") && !images.equals("[]")) {
							objList1.put("status", "SUCCESS");
							JSONArray jsonData1 = new JSONArray(images);
							objList1.put("files", jsonData1);
						}
						else {
							objList1.put("status", "CANCEL");
							objList1.put("error", "canceled");
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					StringBuffer buf3 = new StringBuffer();
					buf3.append("javascript:");
					buf3.append((String)mParams.getParam("PhotoList_Callback"));
					buf3.append("(");
			        
					buf3.append(objList1.toString());
					buf3.append(")");
			        
					final String resultStringList = buf3.toString();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MPWebView mpWebView = getCurrentWebView();
							mpWebView.loadUrl(resultStringList);
						}
					});
					
					break;
				
				// Crop result for a camera photo edited in place, so TakePhoto_URI now holds the
				// cropped image; it is scanned and reported as in the non-edit path of the camera
				// case.
				case 61465:
					if (mParams.getParam("IS_MAM") != null && ((String)mParams.getParam("IS_MAM")).equals("Y")) {
						String target = (String)mParams.getParam("TARGET_STORAGE");
						boolean saveInternalStorage = false;
						saveInternalStorage = (target != null && !target.equals("") && !target.equalsIgnoreCase("EXTERNAL")) ? true : false;
						
						final String path = (String)mParams.getParam("TakePhoto_URI");
						final boolean internal = saveInternalStorage;
						
						File file = new File(path);
						Uri contentUri = FileUtil.getUri(getApplicationContext(), path);
						PLog.d("MainActivity", "contentUri: " + contentUri.toString());
						MainActivity.this.mediaScanner(contentUri, new onMediaScannerLisenter() {
							@Override
							public void onScanCompleted() {
								processAfterScanning("PHOTO", path, path, internal, contentUri);
							}
							@Override
							public void onMediaScannerConnected() {

							}
						});
					} else {
						String newPath = (String)mParams.getParam("TakePhoto_URI");

						if (msc != null)
						{
							msc.disconnect();
							msc = null;
						}
						
						if (msc == null)
						{
							String type = (String)mParams.getParam("TARGET_STORAGE");
							boolean saveInternalStorage = (type != null && !type.equals("") && !type.equalsIgnoreCase("EXTERNAL")) ? true : false;
							MediaScanManager isc = new MediaScanManager("PHOTO", newPath, newPath, saveInternalStorage);
							msc = new MediaScannerConnection(this, isc);
						}

						msc.connect();
					}

					break;

				default:
					PLog.i(CLASS_TAG, "// Here is default of MainActivity");
					break;
			}
		}
		else {
			// Non-OK results: the capture cases report CANCEL to their callbacks, and the other
			// listed codes only log a label.
			switch (requestCode) {
				case 61448:
					
					// If the expected folder does not exist, list() returns null, and the
					// resulting exception is only logged.
					final String path = (String)mParams.getParam("TakePhoto_URI");
					
					try {
						String target = (String)mParams.getParam("TARGET_STORAGE");
						
						// "INTERNAL" swaps the external files dir for the internal one; any other
						// value, or none, keeps the path.
						String tempPath = !TextUtils.isEmpty(target) ? (target.equals("INTERNAL") ? path.replace(CommonLibHandler.getInstance().getExternalFilesDir(), CommonLibHandler.getInstance().getInternalFilesDir()) : path) : path;  
						
						File file = new File(tempPath);
						if (file.getParentFile() != null && file.getParentFile().list().length == 0)
						{
							file.getParentFile().delete();
						}
						//Device 에서 취소시 파일이 빈상태로 존재 하기 때문에 디렉토리가 빈상태라면 삭제한다. 
					}
					catch (Exception e)
					{
						Log.e(CLASS_TAG, "error: " + e.getMessage());
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONObject objData1 = new JSONObject();
							
							try {
								objData1.put("status", "CANCEL");
								objData1.put("error", "canceled");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							StringBuffer buf1 = new StringBuffer();
							buf1.append("javascript:");
							buf1.append((String)mParams.getParam("TakePhoto_Callback"));
							buf1.append("( ");

							buf1.append(objData1.toString());
							buf1.append(")");

							final String strJson = buf1.toString();
							
							MPWebView mpWebView = getCurrentWebView();
							mpWebView.loadUrl(strJson);
						}
					});
					 
					 break;
				// Same cleanup for the movie path, but here the internal mapping applies when
				// TARGET_STORAGE is exactly "EXTERNAL", and other values keep the path.
				case 61449:
							
					final String path1 = (String)mParams.getParam("TakeMovie_URI");
					
					try {						
						String target = (String)mParams.getParam("TARGET_STORAGE");
						
						String tempPath = !TextUtils.isEmpty(target) ? (target.equals("EXTERNAL") ? path1.replace(CommonLibHandler.getInstance().getExternalFilesDir(), CommonLibHandler.getInstance().getInternalFilesDir()) : path1) : path1;  
						
						File file = new File(tempPath);
						if (file.getParentFile() != null && file.getParentFile().list().length == 0)
						{
							file.getParentFile().delete();
						}
						//Device 에서 취소시 파일이 빈상태로 존재 하기 때문에 디렉토리가 빈상태라면 삭제한다. 
					}
					catch (Exception e)
					{
						Log.e(CLASS_TAG, "error: " + e.getMessage());
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONObject objData1 = new JSONObject();
							
							try {
								objData1.put("status", "CANCEL");
								objData1.put("error", "canceled");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							StringBuffer buf1 = new StringBuffer();
							buf1.append("javascript:");
							buf1.append((String)mParams.getParam("TakeMovie_Callback"));
							buf1.append("( ");

							buf1.append(objData1.toString());
							buf1.append(")");
							final String strJson1 = buf1.toString();
							
							MPWebView mpWebView = getCurrentWebView();
							mpWebView.loadUrl(strJson1);
						}
					});
					 
					 break;

				// A cancelled voice recording reports CANCEL to TakeVoice_Callback.
				case 61450:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONObject objData2 = new JSONObject();
							
							try {
								objData2.put("status", "CANCEL");
								objData2.put("error", "canceled");
							} catch (JSONException e2) {
								e2.printStackTrace();
							}

							StringBuffer buf2 = new StringBuffer();
							buf2.append("javascript:");
							buf2.append((String)mParams.getParam("TakeVoice_Callback"));
							buf2.append("(");
							buf2.append(objData2.toString());
							buf2.append(")");
							PLog.d("ACTY_TAKE_VOICE", "ACTY_TAKE_VOICE:: result cancel..." + buf2.toString());

							MPWebView mpWebView = getCurrentWebView();
							mpWebView.loadUrl(buf2.toString());
						}
					});
					break;

				// This code and the ones below it only log a label on cancel.
				case 61457:
					PLog.i("onActivityResult", "SYS_CALL");
					break;

				case 61458:
					PLog.i("onActivityResult", "SYS_CALL_MARKET");
					break;

				case 61459:
					PLog.i("onActivityResult", "SYS_ANOTHER_APP");
					break;

				case 61460:
					PLog.i("onActivityResult", "SYS_CONNECT_MAP");
					break;

				case 61461:
					PLog.i("onActivityResult", "SYS_SEND_MAIL");
					break;

				case 61462:
					PLog.i("onActivityResult", "SYS_SEND_MSG");
					break;

				case 61463:
					PLog.i("onActivityResult", "SYS_URL");
					break;
			}
		}

		// Plugins see every result after this class has handled it, together with the current web
		// view.
		PluginManager.getInstance().pluginActivityResult(requestCode, resultCode, intent, this, currentMPWebView);
		
		// Outside old version mode, handling ends here.
		if(CommonLibHandler.getInstance().m_bIsOldVersion == false)
			return;
		
		// In old version mode, a fresh instance of the extension class receives
		// onExtendActivityResult with boxed Integer arguments; this is separate from the cached
		// instance that invokeDynamicClassMethod uses.
		try {
			Class<?> klass = Class.forName(commHandle.g_strExtWNIClassPackageName);
			Constructor<?> c = klass.getConstructor(
					new Class[]{AbstractActivity.class, WebView.class});
			Object nativeObj = c.newInstance(
					new Object[]{this, this.getCurrentWebView()});
			Method method = klass.getMethod("onExtendActivityResult",  Integer.class, Integer.class, Intent.class);
			method.invoke(nativeObj, requestCode, resultCode, intent);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	/**
	 * Deletes the MediaStore row whose DATA column equals the file's canonical path, in the
	 * "external" files collection. If nothing was deleted and the absolute path differs, for
	 * example through a symlink, it tries the absolute path too. A failing getCanonicalPath falls
	 * back to the absolute path.
	 */
	public void deleteFileFromMediaStore(final ContentResolver contentResolver, final File file) {
		String canonicalPath;
		try {
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			canonicalPath = file.getAbsolutePath();
		}
		final Uri uri = MediaStore.Files.getContentUri("external");
		final int result = contentResolver.delete(uri,
				MediaStore.Files.FileColumns.DATA + "=?", new String[]
						{ canonicalPath });
		if (result == 0) {
			final String absolutePath = file.getAbsolutePath();
			if (!absolutePath.equals(canonicalPath)) {
				contentResolver.delete(uri,
						MediaStore.Files.FileColumns.DATA + "=?", new String[]
								{ absolutePath });
			}
		}
	}

	/**
	 * Starts a crop activity for the image and returns true if one launched. Candidates come from
	 * queryIntentActivities for the crop action. Read and write access to the URI is granted to
	 * the first candidate and to the chosen one, which is the first whose class name contains a
	 * fixed marker, or else the first. With returnOrgUri the crop writes over the source URI;
	 * otherwise it writes "<name>_crop.jpg" beside the source and stores that path in mCropedPath
	 * for the 61467 result.
	 */
	public boolean crop(Uri mUri, int mRequestCode, boolean returnOrgUri)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(mUri, "image/*");
    	
    	List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(intent, 0);

    	if (list != null && list.size() > 0)
    	{
    		grantUriPermission(list.get(0).activityInfo.packageName, mUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				    | Intent.FLAG_GRANT_READ_URI_PERMISSION);

	        if (list.size() == 0)
	        {
	        	return false;
	        }
	        else 
	        {
	        	intent.putExtra("crop", "true");
		        intent.putExtra("scale", true);			        
		        
		        if (!returnOrgUri)
				{
		        	// If the real-path lookup finds nothing, the URI's own path is used.
		        	String filePath = CommonLibUtil.getRealPathFromURI(this, mUri);
					if (TextUtils.isEmpty(filePath))
					{
						filePath = mUri.getPath();
					}
				
					File fileFrom = new File(filePath);
					PLog.d("MainActivity", "crop filePath: " + fileFrom.getParentFile().getAbsolutePath());
					
					String justName = fileFrom.getName();
					// Strips only the last extension: "IMG_1.jpg" gives "IMG_1" and "a.b.png"
					// gives "a.b". A name with no dot, or only a leading dot, is kept whole, so
					// ".x" gives ".x_crop.jpg".
					int lastPos = justName.lastIndexOf(".");
					
					if (lastPos > 0)
					{
						justName = justName.substring(0, lastPos);
					}
					
				    PLog.d("MainActivity", "crop justName: " + justName);
				    File fileTo = new File(fileFrom.getParentFile().getAbsolutePath(), justName + "_crop.jpg"); 
				    // From API 24 the intent itself also carries read and write grants for its
				    // URIs.
				    if (android.os.Build.VERSION.SDK_INT >= 24) {
				    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    	intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				    }
				        
				    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getUri(getApplicationContext(), fileTo.getAbsolutePath())); 
				    mCropedPath = fileTo.getAbsolutePath();
				} 
				else 
				{
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri); 
				}
		        
			    intent.putExtra("return-data", false); 
			    
			    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 
			    
			    try 
			    {
					// The explicit component goes on a copy, so the chosen activity handles the
					// request directly without a chooser.
					Intent croppedIntent = new Intent(intent);
					ResolveInfo resolveInfo= list.get(0);

					// google 크롭 앱이 있으면 우선 사용
					for(ResolveInfo info : list)
					{
						if(info.activityInfo.name.contains("google")){
							resolveInfo = info;
							break;
						}
					}

					grantUriPermission(resolveInfo.activityInfo.packageName, mUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);

					croppedIntent.setComponent( new ComponentName(
							resolveInfo.activityInfo.packageName,
							resolveInfo.activityInfo.name));
					startActivityForResult(croppedIntent, mRequestCode);
				    
				    return true;
				    
			    } catch (Exception e) {
			    	return false;
			    }	        	
	        }
    	} 
    	else 
    	{
    		return false;
    	}
	}
	
	/**
	 * Scans one file and reports it to GetPhoto_Callback. Connecting in the constructor starts the
	 * chain: onMediaScannerConnected calls scanFile, and onScanCompleted builds the result from
	 * the MediaStore URI and then disconnects.
	 */
	public class CropMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mConnection;
		private File mTargetFile;
		
		public CropMediaScanner(Context context, File targetFile) {
			mTargetFile = targetFile;
	        mConnection = new MediaScannerConnection(context, this);
	        mConnection.connect();
		}
		
		@Override
		public void onMediaScannerConnected() {
				// A null MIME type leaves the scanner to infer the type from the file extension.
				mConnection.scanFile(mTargetFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			
			JSONArray strData = CommonLibUtil.getJSONdata(MainActivity.this, uri, "PHOTO");
			JSONObject objData = new JSONObject();
			
			try {
				// The status is SUCCESS when the array's JSON text is longer than "[]", meaning at
				// least one entry was found.
				objData.put("status", (strData.toString().length() > 2)?"SUCCESS":"FAIL");
				objData.put("files", strData);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			StringBuffer buf = new StringBuffer();
			buf.append("javascript:");
			buf.append((String)mParams.getParam("GetPhoto_Callback"));
			buf.append("( ");
			
			buf.append(objData.toString());
			buf.append(")");
	        
			PLog.d("TAG", buf.toString());
			final String jsonStr = buf.toString();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MPWebView mpWebView = getCurrentWebView();
					mpWebView.loadUrl(jsonStr);
				}
			});
			
			mConnection.disconnect();
		}
	}
	
	/**
	 * Variant of crop that offers a chooser. Utils.getShareIntent builds crop intents for a fixed
	 * package list. Each intent gets the URI, the grant flags, JPEG output and the same
	 * "_crop.jpg" target as crop(). The first intent becomes the chooser's main intent and the
	 * rest become its initial intents. Every loop pass writes the same path into mCropedPath.
	 */
	private void crop_ori(Uri mUri, int mRequestCode, boolean returnOrgUri)
	{
		List<String> packageList = new ArrayList<String>();
		packageList.add("com.google.android.apps.photos");
		List<Intent> intentList = Utils.getShareIntent(getApplicationContext(), "com.android.camera.action.CROP", "image/*", packageList);

		List<Intent> riList = new ArrayList<Intent>();

        for (Intent intent : intentList ) {
        	
        	intent.setDataAndType(mUri, "image/*");
            intent.putExtra("scale", true);
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

			if (!returnOrgUri)
			{
		        String filePath = CommonLibUtil.getRealPathFromURI(this, mUri);
				
				File fileFrom = new File(filePath);
				PLog.d("MainActivity", "crop filePath: " + fileFrom.getParentFile().getAbsolutePath());
				
				String justName = fileFrom.getName();
				int lastPos = justName.lastIndexOf(".");
				
				if (lastPos > 0)
				{
					justName = justName.substring(0, lastPos);
				}
				
			    PLog.d("MainActivity", "crop justName: " + justName);
			    File fileTo = new File(fileFrom.getParentFile().getAbsolutePath(), justName + "_crop.jpg"); 
			        
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getUri(getApplicationContext(), fileTo.getAbsolutePath())); 
			    mCropedPath = fileTo.getAbsolutePath();
			}
			else
			{
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
			}

            riList.add(intent);
        }

        // remove(0) takes the first intent out of the list so the chooser does not show it twice.
        Intent mainIntent = Intent.createChooser(riList.remove(0), "선택");
        mainIntent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, riList.toArray(new Parcelable[0]));
        startActivityForResult(mainIntent, mRequestCode);
	}

	public RelativeLayout getMainLayout() {
		return this.mainLayout;
	}

	public ViewFlipper getSubViewFlipper() {
		return this.subViewFlipper;
	}
	
	public ImageView getFakeImageView() {
		return this.fakeImgView;
	}
	
	public void setFakeImageView(ImageView fImgView) {
		this.fakeImgView = fImgView;
	}

	/**
	 * Returns the same view as getWebView.
	 */
	public MPWebView getCurrentWebView() {
		MPWebView mpWebView = getWebView();

		return mpWebView;
	}

	/**
	 * Returns the current MPWebView. When none is set, for example after onDetachedFromWindow, it
	 * returns a new one built on the application context, and this method does not place it in any
	 * layout. Each call also sets a transparent background on the returned view.
	 */
	public MPWebView getWebView() {
		MPWebView mpWebView = null;
		MPWebView currentMPWebView = getCurrentMPWebView();

		if (currentMPWebView != null && !((Object) currentMPWebView instanceof ImageView)) {
			mpWebView = currentMPWebView;
		}
		else
		{
			mpWebView = new MPWebView(getApplicationContext());
		}

		mpWebView.setBackgroundColor(Color.TRANSPARENT);

		return mpWebView;
   }

	/**
	 * Null when no web view is current.
	 */
	public WNInterfaceManager getCurrentWNInterfaceManager() {
		MPWebView mpWebView = getCurrentMPWebView();
		if (mpWebView != null) {
			return mpWebView.getWNInterfaceManager();
		}

		return null;
	}

	/**
	 * Dismisses the previous dialog before storing the new one, so at most one is kept.
	 */
	public void setLoadingProgressDialog(LoadingProgressDialog loadingProgressDialog) {
		if (this.loadingProgressDialog != null) {
			this.loadingProgressDialog.dismiss();
			this.loadingProgressDialog = null;
		}
		this.loadingProgressDialog = loadingProgressDialog;
	}

	public LoadingProgressDialog getLoadingProgressDialog() {
		return this.loadingProgressDialog;
	}
	
	/**
	 * The projection order is fixed because callers read by index: 0 data path, 1 display name, 2
	 * date modified, 3 size, 4 orientation.
	 */
	private Cursor getMediaInfo(Uri contentUri) {
		String[] proj = { 
				MediaStore.Images.Media.DATA, 
				MediaStore.Images.Media.DISPLAY_NAME, 
				MediaStore.Images.Media.DATE_MODIFIED, 
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.ImageColumns.ORIENTATION
		}; 
		
		return getContentResolver().query(contentUri, proj, null, null, null);
	}
	
	/**
	 * Same columns, matched on DATA with LIKE in the external images table; the path itself is the
	 * pattern, so % and _ in it act as wildcards.
	 */
	private Cursor getMediaInfo(String filePath) {
		String[] proj = {  
				MediaStore.Images.Media.DATA, 
				MediaStore.Images.Media.DISPLAY_NAME, 
				MediaStore.Images.Media.DATE_MODIFIED, 
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.ImageColumns.ORIENTATION
		}; 
		
		String[] selectionArgs = new String[] {  
				filePath
		};
		
		return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA+" like ?", selectionArgs , null);
	}
	
	/**
	 * Output path set by crop() or crop_ori() and read when the 61467 result arrives.
	 */
	private String mCropedPath = null;

	/**
	 * Reacts only to scanner-finished broadcasts, and only while mScanning is set. A pending
	 * script from mediaScanner(String) is loaded as it is. Otherwise the MediaStore entry for
	 * takeMidea_path is sent as the second argument of TakePhoto_Callback, with the status as the
	 * first, as in TakePhoto_Callback('SUCCESS', "{\"path\":...}"). mScanning is cleared in both
	 * cases.
	 */
	BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {
			if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
				if( mScanningProgressDialog != null ) { mScanningProgressDialog.dismiss(); mScanningProgressDialog.cancel(); }

				if(mScanning)
				{
					if( takeMidea_jsonStr.length() > 0 )
					{
						runOnUiThread(new Runnable() {
				            public void run() {
								MainActivity.this.getCurrentWebView().loadUrl(takeMidea_jsonStr);
								takeMidea_jsonStr = "";
				            }
				        });
					}
					else
					{
					//CallBack_ 실행
				        JSONObject objData = new JSONObject();
				        Cursor mediaCursor = getMediaInfo(takeMidea_path);
				        String status = "FAIL";
				        if ( mediaCursor.getCount() > 0)
				        {
				        	try {
		        	            // 미디어 정보 취득
								mediaCursor.moveToFirst();
								objData.put("path", mediaCursor.getString(0));
								objData.put("name", mediaCursor.getString(1));
								SimpleDateFormat sdtFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
								long lastModified = mediaCursor.getLong(2) < 1000000000000L ? mediaCursor.getLong(2) * 1000 : mediaCursor.getLong(2);
								objData.put("saveDate", sdtFormat.format(lastModified));           //날짜변경
								objData.put("size", mediaCursor.getLong(3));
								objData.put("orientation", mediaCursor.getLong(4));
								status = "SUCCESS";
							} catch (JSONException e) {
								PLog.printTrace(e);
							} 				        	
				        }
				        
				        if(mediaCursor != null) {
				        	mediaCursor.close();
				        }
				        
						StringBuffer buf = new StringBuffer();
						buf.append("javascript:");
						buf.append((String)mParams.getParam("TakePhoto_Callback"));
						buf.append("( '");
						buf.append(status);
						buf.append("', ");
						String temp = objData.toString();
						// quote turns the object text into a JavaScript string literal, so the
						// page receives a string that it has to parse itself.
						temp = JSONObject.quote(temp);
						buf.append(temp);
						buf.append(")");
						final String jsonStr = buf.toString();
						
						runOnUiThread(new Runnable() {
				            public void run() {
								MPWebView mpWebView = getCurrentWebView();
								mpWebView.loadUrl(jsonStr);
				            }
				        });
					}
					mScanning = false;
				}
			}
		}
	};

	/**
	 * Registers mScanReceiver and creates the scan dialog once; later calls do nothing. It must
	 * run before mediaScanner(String).
	 */
	public void mediaScanner_init(){
		if(mScanning_set)
		{
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
			iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			iFilter.addDataScheme("file");
			registerReceiver(mScanReceiver, iFilter);
			this.mScanningProgressDialog = new ProgressDialog(this);
			mScanning_set = false;
		}
	}
	
	/**
	 * Shows a non-cancelable dialog and broadcasts a media-mounted event for the whole external
	 * storage, with the script in a JSON_DATA extra. mScanReceiver dismisses the dialog and runs
	 * the script when the scanner finishes.
	 */
	public void mediaScanner(String jsonStr){
		
		mScanning = true;
		takeMidea_jsonStr = jsonStr;
		
		mScanningProgressDialog.setMessage(CommonLibUtil.getResourceString(this, "mp_media_scanning"));
		mScanningProgressDialog.setCancelable(false);
		
		mScanningProgressDialog.show();
		Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())); 
		intent.putExtra("JSON_DATA", jsonStr);
		sendBroadcast(intent);
	}
	
	/**
	 * If super throws, flipping stops and the exception is dropped. The current web view is then
	 * destroyed and cleared, so later getWebView calls return new views that are not on screen.
	 */
	@Override  
	public void onDetachedFromWindow(){   
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			this.getSubViewFlipper().stopFlipping();
		} 

		if ( this.currentMPWebView != null)
		{
			currentMPWebView.destroy();
			currentMPWebView = null;
		}
	} 

	private MPWebView currentMPWebView;
	public void setCurrentMPWebView(MPWebView webView)
	{
		currentMPWebView = webView;
	}

	public MPWebView getCurrentMPWebView() {
		return currentMPWebView;
	}

	/**
	 * Lists the activity stack from the top down, numbered from the count down to 1, with
	 * g_strHTMLDirForWeb removed from names (as a regex, through replaceAll). For each
	 * MainActivity whose flipper has more than two children, children from the last down to index
	 * 1 are listed: 3 children print (2) and (1), and 2 children print none. It does nothing
	 * unless stack info is on and the text view exists.
	 */
	public void displayStackInfo() {
		if (this.commHandle.g_bIsDiaplayStackInfo) 
		{
			if (this.tv != null) 
			{
				if (this.layout != null) this.layout.setVisibility(View.VISIBLE);
				int stackCount = ActivityHistoryManager.getInstance().getActivityHistoryCount();
				StringBuffer buf = new StringBuffer();
				
				for (int i = stackCount - 1; i >= 0; i--) 
				{
					buf.append("[" + (i + 1) + "] " + ActivityHistoryManager.getInstance().getCurrentAcitvityName(i).replaceAll(this.commHandle.g_strHTMLDirForWeb, "") + "\n");
					Activity activity = ActivityHistoryManager.getInstance().getCurrentActivityByIndex(i);
					if (activity instanceof MainActivity) 
					{
						ViewFlipper vif = ((MainActivity) activity).getSubViewFlipper();
						if (vif != null) 
						{
							if (vif.getChildCount() - 1 > 1) 
							{
								for (int j = vif.getChildCount() - 1; j > 0; j--) 
								{
									buf.append("   ->(" + j + ") " + ((MPWebView) vif.getChildAt(j)).getName().replaceAll(this.commHandle.g_strHTMLDirForWeb, "") + "\n");
								}
							}
						}
					}
				}
				
				this.tv.setText(buf.toString());
				this.tv.refreshDrawableState();
			}
		}
	}
	
	/**
	 * Describes this activity as JSON. key is TARGET_URL normalized by
	 * PathUtils.getRegularPageName; path, alias and source come from its real path; action comes
	 * from actionType. tabs lists each MPWebView in the flipper with its parameters and
	 * orientation. A JSONException stops filling, but the partly filled object is still returned.
	 */
	public JSONObject getStack2JSON()
	{
		JSONObject stack = new JSONObject();
		
		try {
			String inputPath = PathUtils.getRegularPageName((String)this.getParameters().getParam("TARGET_URL"));
			String fullPath = IOUtils.getRealPath(this, inputPath);
			stack.put("key", inputPath);
			stack.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
			stack.put("alias", IOUtils.getSchemeFromFullpath(fullPath));
			stack.put("source", fullPath);
			stack.put("action", CommonLibUtil.getActionTypeString(Integer.parseInt(this.actionType)));
			ViewFlipper vif = this.getSubViewFlipper();
			
			if ( vif != null) {
				int count = vif.getChildCount();
				JSONArray tabs = new JSONArray();
				for ( int i = 0; i < count; i++)
				{
					View view = vif.getChildAt(i);
					if (view instanceof MPWebView) {
						JSONObject tab = new JSONObject();
						
						String inputName = PathUtils.getRegularPageName(((MPWebView) view).getName());
						String fullPathTab = IOUtils.getRealPath(this, inputName);
						
						tab.put("key", inputName);
						tab.put("path", IOUtils.getRelativePathFromFullpath(fullPathTab));
						tab.put("alias", IOUtils.getSchemeFromFullpath(fullPathTab));
						tab.put("source", fullPathTab);
						tab.put("param", ((MPWebView) view).getParameter().toJSON());
						tab.put("orient", CommonLibUtil.getOrientation(((MPWebView) view).getOrientationType()));
						tabs.put(tab);
					}
				}
				stack.put("tabs", tabs);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return stack;
	}
	
	/**
	 * Forwards application termination to the extension hook.
	 */
	@Override
	public void onApplicationWillTerminate() {
		this.invokeDynamicClassMethod("onExtendApplicationWillTerminate", null);
	}

	/**
	 * Calls a lifecycle hook on the extension class named by g_strExtWNIClassPackageName, but only
	 * in old version mode; otherwise it returns true at once. The class and one instance, built
	 * with this activity and its current web view, are cached in klass and extWNInterface on first
	 * use. A non-null arg selects the one-parameter overload, typed Configuration for a
	 * Configuration and Intent for anything else. Reflection errors are logged and leave the
	 * result true; otherwise the hook's return value is cast to Boolean.
	 */
	@SuppressWarnings("unchecked")
	private boolean invokeDynamicClassMethod(String methodName, Object arg)
	{
        PLog.i(CLASS_TAG, "-- onResume() [m_bIsOldVersion: " + CommonLibHandler.getInstance().m_bIsOldVersion + "]");

		if (CommonLibHandler.getInstance().m_bIsOldVersion == false) return true;
		
		Object obj = new Boolean(true);
		try {
			if (this.extWNInterface == null || klass == null) {
                PLog.i(CLASS_TAG, "-- onResume() [extWNInterface: is null]");

				this.klass = Class.forName(commHandle.g_strExtWNIClassPackageName);
				Constructor<?> c = klass.getConstructor(new Class[] {AbstractActivity.class, WebView.class});
				this.extWNInterface = c.newInstance(new Object[] { this, this.getCurrentWebView() });
			}
			
			if ( arg != null)
			{
				Method targetMethod = null;
				Class<?> classType = Intent.class;
				
				if ( arg instanceof Configuration ) classType = Configuration.class;
					
				targetMethod = klass.getMethod(methodName, classType);
                PLog.i(CLASS_TAG, "-- onResume() [targetMethod1: " + targetMethod.getName() + "]");

				obj = targetMethod.invoke(this.extWNInterface, arg);
			}
			else
			{
				Method targetMethod = klass.getMethod(methodName);
                PLog.i(CLASS_TAG, "-- onResume() [targetMethod2: " + targetMethod.getName() + "]");

				obj = targetMethod.invoke(this.extWNInterface);
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		
		return (Boolean) obj;
	}

	/**
	 * Saves the value stored under the session key into the bundle under that same key, so
	 * onRestoreInstanceState can put it back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		String oldPhoneNumber = CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(getApplicationContext()), true);
		outState.putString(CommonLibUtil.getSessionKey(getApplicationContext()), oldPhoneNumber);

		PLog.i(CLASS_TAG, "-- onSaveInstanceState() [" + outState + "]");
	}

	/**
	 * Writes the saved value back under the session key after super has restored the view state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		PLog.i(CLASS_TAG, "-- onSaveInstanceState() [" + savedInstanceState + "]");

		super.onRestoreInstanceState(savedInstanceState);

		String oldPhoneNumber = savedInstanceState.getString(CommonLibUtil.getSessionKey(getApplicationContext()));
		CommonLibUtil.setVariable(CommonLibUtil.getSessionKey(getApplicationContext()), oldPhoneNumber, true);

	}
}
