/*
 * Exposes two JavaScript-callable methods that open a drawing screen and return its result to the
 * page. Each method parses a JSON argument and fills in defaults. It then starts
 * ImageDrawingActivity (drawing over an existing image file) or PenDrawingActivity (blank canvas)
 * for a result, using a request code from the constants below. When that activity returns
 * RESULT_OK, onPluginActivityResult reads the callback name and values from the host activity's
 * parameters and calls the page's JavaScript function on the UI thread.
 */
package m.client.library.plugin.drawing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONObject;

public class WNInterfaceDrawing extends PluginInterface{
	/**
	 * Each request code is this offset plus the class hash code plus 1, 2 or 3, so the codes
	 * differ from each other within one process. onPluginActivityResult compares incoming codes
	 * against them.
	 */
	private static final int ACTY_OFFSET = 0xFF01;
	public static final int ACTY_IMAGEMEMO = ACTY_OFFSET + WNInterfaceDrawing.class.hashCode() + 1;
	public static final int ACTY_PENSIGNIMAGE = ACTY_OFFSET + WNInterfaceDrawing.class.hashCode() + 2;
	public static final int ACTY_SETTINGS = ACTY_OFFSET + WNInterfaceDrawing.class.hashCode() + 3;

	/**
	 * These three fields are passed to Logger.versionInfo when the plugin is created.
	 */
	String version = "2.1.1.12";
	String date = "2021.01.06";
	String name = "Plug-In Drawing";

	public WNInterfaceDrawing(AbstractActivity callerObject,WebView webView) {
		super(callerObject,webView);
	}

	@Override
	public void onPluginCreate(Activity activity) {
		Logger.versionInfo(name, version, date);
	}

	@Override
	public void onPluginActivityResult(int requestCode, int resultCode, String paramsHashMap) {
		// Results other than RESULT_OK, or results with any other request code, produce no
		// JavaScript callback.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == ACTY_PENSIGNIMAGE || requestCode == ACTY_IMAGEMEMO){
				// The incoming string is replaced by the host activity's parameter map, and
				// CBFUNC, CBSTATUS, CBSAVE and CBSAVEIMAGEPATH are read from it.
				paramsHashMap = callerObject.getParamsHashMap();
				Parameters param = new Parameters(paramsHashMap);
				final String cbFunction = (String)param.getParam("CBFUNC");
				final String cbStatus = (String)param.getParam("CBSTATUS");
				final String cbSave = (String)param.getParam("CBSAVE");
				final String cbSavePath = (String)param.getParam("CBSAVEIMAGEPATH");
				// WebView calls must happen on the UI thread, hence runOnUiThread.
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("savePoint", cbSave);
							jsonObject.put("path", cbSavePath);
						} catch (Exception e1) {
						}
						// With CBFUNC "done" and CBSTATUS "ok", this runs
						// javascript:done("ok",{...}). The status is quoted as a JSON string,
						// while the function name is inserted as-is.
						webView.loadUrl("javascript:" + cbFunction + "(" + JSONObject.quote(cbStatus) + ","+ jsonObject + ");");
					}
				});
			}
		}
	}

	@JavascriptInterface
	public void wn2PluginDrawingCreate(final String jsondata){
		try {
			JSONObject jo = new JSONObject(jsondata);
			Logger.i(jsondata);
			String path = Utils.getJsonObjectToString(jo, "path", null);
			String callback = jo.getString("callback");
			String savePoint = jo.getString("savePoint");

			String format = "PNG";
			if (jo.has("format")) {
				format = jo.getString("format");
				Log.d("WNInterfaceDrawing", "wn2PluginDrawingCreate format:: " + format);
			}
			String privacy = "NO";
			if (jo.has("privacy")) {
				privacy = jo.getString("privacy");
				Log.d("WNInterfaceDrawing", "wn2PluginDrawingCreate privacy:: " + privacy);
			}
			String orientation = "PORT";
			if (jo.has("orientation")) {
				orientation = jo.getString("orientation");
				Log.d("WNInterfaceDrawing", "wn2PluginDrawingCreate orientation:: " + orientation);
			}
			String userInterfaceType = "DEFAULT";
			if(jo.has("userInterfaceType")){
				userInterfaceType = jo.getString("userInterfaceType");
				Log.d("WNInterfaceDrawing", "wn2PluginDrawingCreate userInterfaceType:: " + userInterfaceType);
			}

			// 해당 분기는 이미지를 띄워서 거기에 서명/드로잉 하도록 하는 기능이 되겠습니다.
			if(path!= null && path.length() > 0){
				// A non-empty path that does not exist on disk shows a toast and returns without
				// starting any activity or calling back.
				if(!new File(path).exists()){
					Toast.makeText(callerObject, "file path가 잘못 입력되었습니다!!", Toast.LENGTH_SHORT).show();
					return;	
				}

				Parameters progressProperty = new Parameters();
				// The orientation is sent twice: as the "orientation" extra and as ORIENT_TYPE
				// inside the PARAMS extra.
				progressProperty.putParam("ORIENT_TYPE", orientation);
								
				Log.d("WNInterfaceDrawing", "wn2PluginDrawingCreate ImageDrawingActivity:: " + format);

				// The activity class is resolved by this name at run time through ClassManager
				// rather than referenced directly.
				Class<?> cls = ClassManager.getClass(callerObject.getApplicationContext(), "ImageDrawingActivity");
				Intent intent = new Intent(callerObject, cls);
				intent.putExtra("path", path);
				intent.putExtra("doneCB", callback);	
				intent.putExtra("savePoint", savePoint);
				intent.putExtra("format", format);
				intent.putExtra("privacy", privacy);
				intent.putExtra("orientation", orientation);
				intent.putExtra("userInterfaceType", userInterfaceType);
				intent.putExtra("PARAMS", progressProperty);

				// ACTY_IMAGEMEMO is the code onPluginActivityResult later matches to run the page
				// callback.
				callerObject.startActivityForResultFromPlugin(this.getClass().getName(), intent, ACTY_IMAGEMEMO);
			}
			// 해당 분기는 빈 캔버스위에 서명/드로잉하는 기능이 되겠습니다.
			else{

				Log.d("WNInterfaceDrawing", "wn2PluginDrawingCreate PenDrawingActivity:: " + format);

				// The blank-canvas activity receives no path and no PARAMS extra, and returns
				// under ACTY_PENSIGNIMAGE.
				Class<?> cls = ClassManager.getClass(callerObject.getApplicationContext(), "PenDrawingActivity");
				Intent intent = new Intent(callerObject, cls);
				intent.putExtra("doneCB", callback);	
				intent.putExtra("savePoint", savePoint);
				intent.putExtra("format", format);
				intent.putExtra("privacy", privacy);
				intent.putExtra("orientation", orientation);
				intent.putExtra("userInterfaceType", userInterfaceType);

				callerObject.startActivityForResultFromPlugin(this.getClass().getName(), intent, ACTY_PENSIGNIMAGE);
			}
		} catch (Exception e) {
			// Any exception, including malformed JSON or a missing required key, is reported only
			// by a toast; the page callback is not called.
			e.printStackTrace();
			Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
		}
	}
	
	@JavascriptInterface
	public void wn2PluginDrawingOpen(final String jsondata){
		try {
			JSONObject jo = new JSONObject(jsondata);
			Logger.i(jsondata);
			String path = Utils.getJsonObjectToString(jo, "path", null);
			String callback = jo.getString("callback");
			String savePoint = jo.getString("savePoint");
			String format = "PNG";
			if (jo.has("format")) {
				format = jo.getString("format");
				Log.d("WNInterfaceDrawing", "wn2PluginDrawingCreate format:: " + format);
			}
			String privacy = "NO";
			if (jo.has("privacy")) {
				privacy = jo.getString("privacy");
				Log.d("WNInterfaceDrawing", "wn2PluginDrawingCreate privacy:: " + privacy);
			}
			String orientation = "LAND";
			if (jo.has("orientation")) {
				orientation = jo.getString("orientation");
				Log.d("WNInterfaceDrawing", "wn2PluginDrawingCreate orientation:: " + orientation);
			}
			String userInterfaceType = "DEFAULT";
			if(jo.has("userInterfaceType")){
				userInterfaceType = jo.getString("userInterfaceType");
				Log.d("WNInterfaceDrawing", "wn2PluginDrawingCreate userInterfaceType:: " + userInterfaceType);
			}
			// 해당 분기는 이미지를 띄워서 거기에 서명/드로잉 하도록 하는 기능이 되겠습니다.
			if(path!= null && path.length() > 0){
				// A missing file shows the toast, but as with any failure here, no page callback
				// is sent.
				if(new File(path).exists()){

					Parameters progressProperty = new Parameters();
					progressProperty.putParam("ORIENT_TYPE", orientation);
									
					Log.d("WNInterfaceDrawing", "wn2PluginDrawingCreate ImageDrawingActivity:: " + format);

					Class<?> cls = ClassManager.getClass(callerObject.getApplicationContext(), "ImageDrawingActivity");
					Intent intent = new Intent(callerObject, cls);
					intent.putExtra("path", path);
					intent.putExtra("doneCB", callback);	
					intent.putExtra("savePoint", savePoint);
					intent.putExtra("format", format);
					intent.putExtra("privacy", privacy);
					intent.putExtra("orientation", orientation);
					intent.putExtra("userInterfaceType", userInterfaceType);
					intent.putExtra("PARAMS", progressProperty);

					// Uses the same request code as the image branch of wn2PluginDrawingCreate, so
					// both results are reported the same way.
					callerObject.startActivityForResultFromPlugin(this.getClass().getName(), intent, ACTY_IMAGEMEMO);
				}
				else{
					Toast.makeText(callerObject, "file path가 잘못 입력되었습니다!!", Toast.LENGTH_SHORT).show();				
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
		}
	}
}
