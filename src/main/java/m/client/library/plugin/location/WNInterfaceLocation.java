/*
 * Exposes the location request to JavaScript in the WebView and routes the location-settings
 * activity result back to the active MyLocationManager. Each call to
 * wn2PluginLocationGetCurrentPosition creates a new manager and keeps it in locationManager, which
 * onPluginActivityResult later uses to retry the request or report failure.
 */
package m.client.library.plugin.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceLocation extends PluginInterface{

	String version = "version [ 2.0.0.8 ]";
	String date = "release_date\t[ 2020.01.22 ]";
	String name = "name\t[ Plug-In Location ]";


	/**
	 * Request code for the location settings screen, built from this class's hash code plus a
	 * fixed offset; checkGpsService starts settings with it and onPluginActivityResult matches it.
	 */
	public static final int ACTY_LOCATION	=	WNInterfaceLocation.class.hashCode() + 0xFF01;
	
	private MyLocationManager locationManager = null;

	public WNInterfaceLocation(AbstractActivity callerObject, WebView webView) {
		super(callerObject, webView);
	}
	
	@Override
	public void onPluginCreate(Activity activity) {
		// Version
		Logger.w("==================================\n" + name + "\n" + version + "\n" + date);
	}

	@Override
	public void onPluginActivityResult(int requestCode, int resultCode, String data) {
		Logger.e("" + requestCode);
	}

	@Override
	public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
		super.onPluginActivityResult(requestCode, resultCode, data);
		
		// After the user returns from settings, GPS is checked again: if it is on, the same
		// manager restarts its request, and otherwise the page gets the not-used failure.
		if(requestCode == ACTY_LOCATION) {
			LocationManager alm = (LocationManager) callerObject.getSystemService(Context.LOCATION_SERVICE);
			boolean gpsStatus = alm.isProviderEnabled("gps");
			
			if (gpsStatus) {
				locationManager.getCurrentPosition();
			}
			else {
				locationManager.notUseGpsCallback();
			}
		}
	}

	@JavascriptInterface
	public String wn2PluginLocationGetCurrentPosition(String options) {
		 
		PLog.i("MyLocationManager", "MyLocationManager jsonData:: "+ options);

		JSONObject mJson = new JSONObject();

		try {
			locationManager = new MyLocationManager(callerObject, webView, options, this);
			locationManager.getCurrentPosition();

			mJson.put("status", "SUCCESS");
		} catch (JSONException e) {
			try {
				mJson.put("status", "FAIL");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return mJson.toString();
	}

}
