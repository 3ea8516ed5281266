/*
 * Shows the document at the intent's "url" extra in a WebView, with a horizontal progress dialog
 * that follows load progress and closes at 100. Layout and view ids are looked up by name at
 * runtime, and orientation and transition animation come from intent extras.
 */
package m.client.library.plugin.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;

public class DocViewerActivity extends Activity {
	private WebView mTitleView;
	private WebView mWebView;
	private ProgressDialog mProgressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		CommonLibUtil.setOrientation(this, getIntent().getStringExtra("orientation"));
		CommonLibUtil.activityAnimation(getIntent().getStringExtra("animation"), this);

		final Resources res = getResources();
		String name, pkg;
		
		pkg = getPackageName();
		name = "layout";
		// Resources are found by name, so the app must ship a layout
		// plugin_docviewer_activity_webview with WebViews titlebar and pdfview. A missing name
		// yields 0, and the lookups that follow fail.
		setContentView(res.getIdentifier("plugin_docviewer_activity_webview", name, pkg));
		
		pkg = getPackageName();
		name = "id";
		mTitleView = (WebView) findViewById(res.getIdentifier("titlebar", name, pkg));
		mTitleView.setVisibility(View.GONE);
		
		name = "id";
		mWebView = (WebView) findViewById(res.getIdentifier("pdfview", name, pkg));
		final String url = getIntent().getStringExtra("url");
		
		mWebView.setWebChromeClient(new MyChromeClient());
		// Color 0 is fully transparent.
		mWebView.setBackgroundColor(0);
		// A plain WebViewClient keeps navigations inside this WebView instead of handing them to
		// another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		
		mProgressDialog = new ProgressDialog(DocViewerActivity.this);
		mProgressDialog.setMessage(" downloading ... ");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.show();
		
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(url);
			}
		});
		
	}

	/**
	 * onFinish closes the progress dialog if one exists and ends the activity.
	 */
	public class titleInterface {
		Context mContext;
        
		titleInterface(Context c) {
            mContext = c;
        }
        
		public void onFinish() {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();  
			}
            finish();
        }
    }
	
	/**
	 * Feeds load progress, from 0 to 100, into the dialog.
	 */
	private class MyChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        	Logger.i(""+newProgress);
            if(mProgressDialog != null){
	            mProgressDialog.setProgress(newProgress);
	            //다운로드 완료후 종료
	            if(newProgress >= 100){
	            	mProgressDialog.dismiss();  
	            }
            }
        }
	}
	
}
