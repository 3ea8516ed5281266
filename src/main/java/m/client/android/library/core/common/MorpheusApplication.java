/*
 * Process-wide application object that publishes itself through getInstance once onCreate runs and
 * keeps a WebServer thread running from onCreate until onTerminate.
 */
package m.client.android.library.core.common;

import android.app.Application;

import m.client.android.library.core.lws.webserver.WebServer;

public abstract class MorpheusApplication extends Application {
	static MorpheusApplication instance; 
	
	public static MorpheusApplication getInstance() {
		return instance;
	}
	
	private WebServer wserver = null;
	
	public void onCreate() {
		super.onCreate();
		
		// getInstance returns null before this runs.
		this.instance = this;
		
		wserver = new WebServer(this);
		wserver.startThread();
	}	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		wserver.stopThread();
	}
}
