/*
 * Serves one current-position request from a web page and reports it by running a JavaScript
 * callback in the WebView. The constructor reads timeout, maximumAge, enableHighAccuracy and the
 * callback name from a JSON options string. getCurrentPosition checks that GPS is on, starts a
 * timeout timer, registers GPS and network listeners, and on the UI thread reports the freshest
 * cached fix at once. A listener update is reported, and then stopLocationManager removes both
 * listeners so that later updates are ignored. If nothing was reported before the timer fires, a
 * TIMEOUT failure is sent. When GPS is off, a dialog either opens the location settings or reports
 * that GPS will not be used.
 */
package m.client.library.plugin.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONObject;

public class MyLocationManager {

	private Activity callerObject = null;
	private LocationManager mlocManager;
	/**
	 * Defaults used when the options string cannot be parsed: a 5000 ms timeout and a maximumAge
	 * of 0.
	 */
	private long mTimeout = 5000;
	private long mMaximumAge = 0;
	private String mEnableHighAccuracy = null;
	private LocationPreference mPref = null;

	/**
	 * Static, so the last non-null location seen by any instance survives across requests and
	 * serves as the fallback when the system has no cached fix.
	 */
	static Location _loc;
	
	/**
	 * Static name of the JavaScript function that receives every result; each instance that parses
	 * its options replaces it for all instances.
	 */
	public static String mCallback;

	/**
	 * Set once a location has been reported; the timeout task checks it to decide whether to send
	 * TIMEOUT.
	 */
	private boolean isGottenLocationInfo = false;
	protected Timer timerTimeout = new Timer();
	private LocationListener mGpsLocListener = null;
	private LocationListener mNetLocListener = null;
	private Boolean whatFun = true;
	/**
	 * Minimum distance in metres and minimum interval in milliseconds, passed to
	 * requestLocationUpdates.
	 */
	final float MIN_DISTANCE = 10;
	final long  MIN_BW_TIME = 100;
	private final WebView webView;
	
	WNInterfaceLocation mPluginLocationInterface;

	public MyLocationManager(Activity callerObject, WebView webView, String options, WNInterfaceLocation mPluginLocationInterface) {
		this.callerObject = callerObject;
		this.webView = webView;
		this.mPluginLocationInterface = mPluginLocationInterface;
		

		mPref = new LocationPreference(callerObject);


		// On any parse failure, such as a missing key or a non-numeric timeout, the defaults stay
		// in place and the callback name keeps its previous value.
		try {
			JSONObject mJson = new JSONObject(options);
			mTimeout = Long.parseLong(mJson.getString("timeout"));
			mMaximumAge = Long.parseLong(mJson.getString("maximumAge"));
			mEnableHighAccuracy = mJson.getString("enableHighAccuracy");
			mCallback = mJson.getString("callback");
		} catch (Exception e) {
			stopLocationManager();
			return;
		}
		

	}


	public void getCurrentPosition() {
		
		// When GPS is off, only the dialog is shown and nothing else starts; the request resumes
		// only if the user enables GPS and the plugin's activity result calls this method again.
		if(!checkGpsService()) return;
		
			PLog.i("MyLocationManager", "MyLocationManager checkGpsService in");

			isGottenLocationInfo = false;
			// Runs on the Timer's own thread after mTimeout ms and reports TIMEOUT only if nothing
			// was reported by then.
			timerTimeout.schedule(new TimerTask() {
				@Override
				public void run() {
					stopLocationUpdateAndTimer();
				}
			}, mTimeout);

			mlocManager = (LocationManager)callerObject.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			mGpsLocListener = new MyLocationListener();
			mNetLocListener = new MyLocationListener();
			// Each provider reports into its own listener; the first one to deliver a fix stops
			// both.
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_BW_TIME, MIN_DISTANCE, mGpsLocListener);
			mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,MIN_BW_TIME,MIN_DISTANCE,mNetLocListener);

			// Sends an answer straight away from cached fixes instead of waiting for a listener.
			// When the system has no cached fix, the static _loc from an earlier request is used;
			// if both are null, returnCurrentLocation sends nothing and the listeners or the
			// timeout answer instead.
			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					LocationManager locationManager = (LocationManager) callerObject.getSystemService(Context.LOCATION_SERVICE);
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					locationManager.getBestProvider(criteria, true);
					Location myLocation = getLastBestLocation(locationManager);
					if(myLocation==null)
						myLocation = _loc;
					
					Logger.i(myLocation+"");
					
					returnCurrentLocation(myLocation);
				}
			});
		
	}

	/**
	 * Reports a TIMEOUT failure on the UI thread unless a location was already reported, and then
	 * removes the listeners in either case. The failure JSON is wrapped in single quotes, so the
	 * callback receives it as a string.
	 */
	private void stopLocationUpdateAndTimer() {
		if (!isGottenLocationInfo) {
			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					JSONObject mJson = new JSONObject();

					try {
						mJson.put("status", "Fail");
						mJson.put("message", "TIMEOUT");

						StringBuffer returnValue = new StringBuffer().append("javascript:" + mCallback + "('").append(mJson.toString()).append("');");
						webView.loadUrl(returnValue.toString());
					} catch (Exception e) {
						stopLocationManager();
						return;
					}
				}
			});
		}
		stopLocationManager();
	}


	/**
	 * Returns the fix with the later timestamp, preferring GPS only when it is strictly newer; a
	 * missing fix counts as time 0. For example, GPS at 2000 and network at 1500 give 500 > 0, so
	 * GPS is chosen. Equal times or no GPS fix return the network fix, and with neither fix the
	 * result is null.
	 */
	private Location getLastBestLocation(LocationManager mlocManager) {
        Location locationGPS = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = 0;
        if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }

        long NetLocationTime = 0;

        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        if ( 0 < GPSLocationTime - NetLocationTime ) {
            return locationGPS;
        }
        else {
            return locationNet;
        }
}

	private void returnCurrentLocation( final Location loc) {
		
		PLog.i("MyLocationManager", "returnCurrentLocation : loc "+ loc);
		
		// Any non-null fix is cached, even when it will not be reported.
		if (loc != null) {
			_loc = loc;
		}
		
		// Nothing is reported once stopLocationManager has cleared the listeners.
		if(loc == null || mGpsLocListener == null || mNetLocListener == null) { 
			return;
		}

		isGottenLocationInfo = true;


		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				String strLatitude = String.valueOf(loc.getLatitude());
				String strLongitude = String.valueOf(loc.getLongitude());

				PLog.i("MyLocationManager", "onLocationChanged[My current location is: " +  "latitude = "+loc.getLatitude()+"longitude = "+loc.getLongitude()+"]");

				JSONObject mJson = new JSONObject();
				JSONObject mJsonCoord = new JSONObject();
				try {
					mJson.put("status", "SUCCESS");
					mJson.put("message", "SUCCESS");

					mJsonCoord.put("latitude", strLatitude);
					mJsonCoord.put("longitude", strLongitude);

					mJson.put("coords", mJsonCoord);

					// The JSON object is appended unquoted, so the callback receives an object
					// literal with latitude and longitude as strings.
					StringBuffer returnValue = new StringBuffer("javascript:");
					returnValue.append(mCallback + "(");
					returnValue.append(mJson.toString());
					returnValue.append(")");

					PLog.i("MyLocationManager", "MyLocationManager returnCurrentLocation return value:: " +  returnValue.toString());
					PLog.i("MyLocationManager", "MyLocationManager returnCurrentLocation isGottenLocationInfo:: " +  isGottenLocationInfo);

					webView.loadUrl(returnValue.toString());

				}  catch(Exception e) {
					Log.d("MyLocationManager", "loadurl view changed!");
					stopLocationManager();

				}
			}
		});
	}

	/**
	 * Ranks a candidate fix against the current best, first by age (a gap beyond mMaximumAge
	 * decides outright) and then by accuracy and provider. Example with mMaximumAge 1000: a fix
	 * 500 ms newer with accuracy 15 against 10 has accuracyDelta 5, so it fails the first two
	 * accuracy tests but passes the third if both fixes share a provider. With mMaximumAge 0, any
	 * newer fix wins. The accuracy difference is truncated to int.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		
		PLog.i("MyLocationManager", "isBetterLocation: "+ location +" / "+ currentBestLocation); 
		
		if (location == null) {
			return false;
		}

		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > mMaximumAge;
		boolean isSignificantlyOlder = timeDelta < -mMaximumAge;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 10;

		boolean isFromSameProvider=isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Null-safe provider comparison in which two nulls count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		
		PLog.i("MyLocationManager", "isSameProvider: "+ provider1 +" / "+ provider2); 
		
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}


	/**
	 * Returns true at once when GPS is on. Otherwise it shows a non-cancelable dialog and returns
	 * false without waiting. The buttons record the user's choice in LocationPreference and then
	 * either open the system location settings or report that GPS will not be used.
	 */
	private boolean checkGpsService() {
		String myProvider;
		myProvider = LocationManager.GPS_PROVIDER;
		boolean gpsStatus = false;

		LocationManager alm = (LocationManager) callerObject.getSystemService(Context.LOCATION_SERVICE);
		gpsStatus = alm.isProviderEnabled(myProvider);

			// GPS Enabled
			if(gpsStatus == true) {
				return true;
			}
			// GPS Disabled. Service setting
			else {
				String alertTitle = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "alert_title");
				String checkGpsAlertMessage = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "check_gps_alert_message");
				String positiveButton = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "gps_on");
				String negativeButton = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "gps_off");

				AlertDialog.Builder dialog = new AlertDialog.Builder(Utils.getTheme(callerObject));

				dialog.setTitle(alertTitle);
				dialog.setMessage(checkGpsAlertMessage);
				dialog.setCancelable(false);
				dialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mPref.put(LocationPreference.KEY_AGREEMENT, true);
						// Registers the plugin with PluginManager before it starts the settings
						// screen with the ACTY_LOCATION request code, which
						// WNInterfaceLocation.onPluginActivityResult checks.
						PluginManager.getInstance().setClass(mPluginLocationInterface);
						callerObject.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), WNInterfaceLocation.ACTY_LOCATION);
					}
				}).setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
							mPref.put(LocationPreference.KEY_AGREEMENT, false);
							notUseGpsService();
					}
				});

				AlertDialog alert = dialog.create();
				alert.show();

			}

			return false;
	}

	/**
	 * Removes any listeners, then shows a confirmation dialog whose button sends the "Not Use Gps
	 * Service" failure to the page.
	 */
	private void notUseGpsService() {
		
		PLog.i("MyLocationManager", "notUseGpsService"); 
		
		stopLocationManager();
		String alertTitle = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "alert_title");
		String notUseGpsAlertMessage = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "not_use_alert_message");
		String confirmButton = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "confirm_button");

		AlertDialog.Builder dialog = new AlertDialog.Builder(Utils.getTheme(callerObject));

		dialog.setTitle(alertTitle);
		dialog.setMessage(notUseGpsAlertMessage);
		dialog.setCancelable(false);
		dialog.setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				notUseGpsCallback();
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Also called from WNInterfaceLocation when GPS is still off after the user returns from
	 * settings. The result is posted to the UI thread because WebView.loadUrl must run there.
	 */
	public void notUseGpsCallback() {

		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				JSONObject mJson = new JSONObject();

				try {
					mJson.put("status", "Fail");
					mJson.put("message", "Not Use Gps Service");

					StringBuffer returnValue = new StringBuffer().append("javascript:" + mCallback + "('").append(mJson.toString()).append("');");
					webView.loadUrl(returnValue.toString());

				} catch (Exception e) {
					stopLocationManager();
					return;
				}
			}
		});

	}

	/**
	 * Clearing mlocManager is what makes MyLocationListener ignore callbacks that arrive after the
	 * stop.
	 */
	public void stopLocationManager() {
		PLog.i("MyLocationManager", "stopLocationManager..");
		
		if(mGpsLocListener != null) {
			mlocManager.removeUpdates(mGpsLocListener);
			mGpsLocListener = null;
		}
		if(mNetLocListener != null) {
			mlocManager.removeUpdates(mNetLocListener);
			mNetLocListener = null;
		}
		
		mlocManager = null;
	}


	/**
	 * Receives updates for one provider: an update hands the fix to returnCurrentLocation and then
	 * stops both listeners, and an exception during reporting still leads to the stop.
	 */
	public class MyLocationListener implements LocationListener{

		public void onLocationChanged(Location loc) {

			if(mlocManager == null) {

				return;
			}

			PLog.i("MyLocationManager", "MyLocationListener2 onLocationChanged");

			try {
				returnCurrentLocation(loc);
				stopLocationManager();
			} catch(Exception e) {
				Log.d("MyLocationListener", "MyLocationListener: Already screen changed. ");
				stopLocationManager();

			}
		}

		public void onProviderDisabled(String provider){
			

			PLog.i("MyLocationManager", "MyLocationListener2 onProviderDisabled"); 

				PLog.i("MyLocationManager", "Gps Disabled..["+provider+"]");


		
		}


		/**
		 * Only logs; enabling a provider does not restart a request.
		 */
		public void onProviderEnabled(String provider){
			
			PLog.i("MyLocationManager", "MyLocationListener2 onProviderEnabled");

			PLog.i("MyLocationManager", "Gps Enabled..");
			callerObject.runOnUiThread(new Runnable() {
				public void run() {
			
					PLog.i("onProviderEnabled", "onProviderEnabled GPS_ENABLED GPS.");

				}
			});
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			PLog.i("onStatusChanged", "onStatusChanged.");
		}

	}



}
