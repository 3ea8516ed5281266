/*
 * Reports device network connectivity for the push library through Android's ConnectivityManager.
 * The constructor takes a one-time snapshot of the active network's type into per-type flags,
 * which the getters return without refreshing. isConnected instead queries the system on every
 * call, choosing an API by SDK level.
 */
package m.client.push.library.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import m.client.push.library.common.Logger;

public class PushConnectivityManager {
	private ConnectivityManager connectivityManager;
	private NetworkInfo networkInfo;

	private boolean isWifiConn = false;
	private boolean isMobileConn = false;
	private boolean isWibroConn = false;
	private boolean isConnected = false;
	private boolean isBluetoothConn = false;

	public PushConnectivityManager(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The snapshot is taken only here, so the flags reflect the network state at construction
		// time.
		checkNetwork(context);
	}

	private void checkNetwork(Context context) {
		int[] networkTypes = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX, ConnectivityManager.TYPE_BLUETOOTH};
		// Any exception leaves every flag at its false default.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			for (int networkType : networkTypes) {
				// Only the active network is examined, so at most one flag is set; for example, an
				// active Wi-Fi network sets isWifiConn alone.
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.getType() == networkType) {
					if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) isMobileConn = networkInfo.isConnected();
					else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) isWifiConn = networkInfo.isConnected();
					else if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) isWibroConn = networkInfo.isConnected();
					else if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) isBluetoothConn = networkInfo.isConnected();
				}
			}
		}catch(Exception e){}
	}

	public boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// From API 21, each Network is looked up individually; older levels read the
		// getAllNetworkInfo array. Either branch returns true at the first network in CONNECTED
		// state, not only the active one.
		if (Build.VERSION.SDK_INT >= 21) {
			for(Network network : cm.getAllNetworks()) {
				if(network != null) {
					NetworkInfo ni = cm.getNetworkInfo(network);
					if(ni != null && ni.getState() != null)
						if(ni.getState().equals(NetworkInfo.State.CONNECTED)) return true;
				}
			}
		}else {
			if (cm != null) {
				NetworkInfo[] info = cm.getAllNetworkInfo();
				if (info != null) {
					for (NetworkInfo ni : info) {
						if(ni != null)
							if (ni.getState() == NetworkInfo.State.CONNECTED) {
								Logger.d("NETWORKNAME: " +ni.getTypeName());
								return true;
							}
					}
				}
			}
		}
		// Reached when no network is CONNECTED, or on older SDKs when the manager or the array is
		// null.
		return false;
	}

	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Returns the constructor's snapshot; a new instance is needed to observe later changes.
	 */
	public boolean isWifiConnected() {
		return this.isWifiConn;
	}

	public boolean isMobileConnected() {
		return this.isMobileConn;
	}

	public boolean isWibroConnected() {
		return this.isWibroConn;
	}

}
