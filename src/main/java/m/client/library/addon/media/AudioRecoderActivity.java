/*
 * Records audio with AudioRecorder into the folder and file name given by the "path", "FileName"
 * and "overwrite" params. The screen switches between two children of the menu view, one for idle
 * and one for recording. Stop ends the recording and hands the file to a media scanner, whose
 * completion shows a toast, returns the path as "TakeVoice_PATH" with RESULT_OK and finishes. Back
 * or cancel during recording stops it and deletes the file and its folders up to the recording
 * root, then sets RESULT_CANCELED. Layout and view ids are resolved by name at runtime, so initID
 * must run before the layout is set.
 */
package m.client.library.addon.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.AudioRecorder;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

public class AudioRecoderActivity extends AbstractActivity {
	
	/**
	 * Stay 0 until initID resolves them by resource name.
	 */
	private int LAYOUT_RECORDER = 0;
	private int ID_MENU = 0;
	private int ID_START = 0;
	private int ID_STOP = 0;
	private int ID_CANCEL = 0;
	
	private AudioRecorder mRecorder = null;
	/**
	 * Path returned by start, read by stop and by the back-press cleanup, and cleared after each
	 * stop.
	 */
	private String mFileName = null;
	
	private String mName = null;
	private String mfileName = null;
	private String mOverwrite = "Y";
	
	private ViewGroup mMenu = null; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout id is still 0 before this call, so it must come before setContentView.
		initID(this);
		
		// 제목 표시줄없애기
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LAYOUT_RECORDER);
				
		mMenu = (ViewGroup) findViewById(ID_MENU);
		
		Log.d("onScanCompleted", "voice::"+"onCreate: ");
		// Child 0 shows while idle and child 1 while recording; start and stop swap them.
		mMenu.getChildAt(0).setVisibility(View.VISIBLE);
		mMenu.getChildAt(1).setVisibility(View.GONE);
		
		mName = (String)mParams.getParam("path");
		mfileName = (String)mParams.getParam("FileName");
		mOverwrite = (String)mParams.getParam("overwrite");
		
		mRecorder = new AudioRecorder(this, mName, mfileName, mOverwrite);
		
		// START 버튼을 눌렀을 때 호출
		findViewById(ID_START).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// If start throws, the menu stays in its idle state and mFileName
							// keeps its old value.
							mFileName = mRecorder.start();
							
							mMenu.getChildAt(0).setVisibility(View.GONE);
							mMenu.getChildAt(1).setVisibility(View.VISIBLE);
							
						} catch (Exception e) {
							PLog.printTrace(e);
						}
						
					}
				});

		// STOP 버튼을 눌렀을 때 호출
		findViewById(ID_STOP).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					actionStop();
				} catch (IOException e) {
					PLog.printTrace(e);
				}
				
			}
		});
		
		// CANCEL 버튼을 눌렀을 때 호출
		findViewById(ID_CANCEL).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel takes the same path as the back key, including cleanup of a recording in
				// progress.
				onBackPressed();
				
			}
		});
		
	}
	
	/**
	 * Connects in its constructor and scans the path once connected. On completion it disconnects
	 * and shows the toast on the UI thread, then sets the result and finishes. The context must be
	 * an Activity because of the casts.
	 */
	class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		

		private MediaScannerConnection mMediaScannerConnection;
		private String mPath;
		private Context mContext = null;

		public MediaScanner(Context ctx, String strPath) {
			mPath = strPath;
			mContext = ctx;
			mMediaScannerConnection = new MediaScannerConnection(mContext, this);
			mMediaScannerConnection.connect();
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mMediaScannerConnection.disconnect();

			// Collapses doubled slashes, so "/a//b.m4a" becomes "/a/b.m4a".
			String result = path.replace("//", "/");

			// Show MessageBox.
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String toastStr = CommonLibUtil.getResourceString(
							mContext, "mp_addon_audiorecoder_save_complete");
					Toast.makeText(mContext, (CharSequence)toastStr, Toast.LENGTH_SHORT).show();
				}
			});

			Intent returnBack = new Intent();
			// The caller reads the saved file's path under this key.
			returnBack.putExtra("TakeVoice_PATH", result);
			((Activity) mContext).setResult(RESULT_OK, returnBack);
			
			
			// Immediate feedback.
			((Activity) mContext).finish();
		}

		@Override
		public void onMediaScannerConnected() {
			// Scan the recorded file.
			mMediaScannerConnection.scanFile(mPath, null);
		}
	}

	/**
	 * Action For STOP Button.
	 * @throws IOException
	 */
	private void actionStop() throws IOException {
		// 녹음 중지
		mRecorder.stop();
		
		// mFileName의 파일 MediaScanner에 등록
		MediaScanner ms = new MediaScanner(this, mFileName);
		// The scanner keeps its own copy of the path, so clearing it here does not affect the
		// scan.
		mFileName = null;
		
		mMenu.getChildAt(0).setVisibility(View.VISIBLE);
		mMenu.getChildAt(1).setVisibility(View.GONE);
	}
	
	private void initID(Context ctx) {
		Resources res = ctx.getResources();
		

		// getIdentifier gives 0 for any name missing from the package.
		this.LAYOUT_RECORDER = res.getIdentifier("addon_media_audiorecorder", "layout", ctx.getPackageName());
		this.ID_MENU = res.getIdentifier("menu", "id", ctx.getPackageName());
		this.ID_START = res.getIdentifier("start", "id", ctx.getPackageName());
		this.ID_STOP = res.getIdentifier("stop", "id", ctx.getPackageName());
		this.ID_CANCEL = res.getIdentifier("cancel", "id", ctx.getPackageName());
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Cleanup runs only when a recording is in progress.
		if (mRecorder.isRecording()) {
			// StopRecording For Stop.
			try {
				mRecorder.stop();
				
				// Get Rec file instance.
				File recFile = new File(mFileName);
				// Get Rec part path.
				String directoryPath = CommonLibHandler.getInstance().g_strRecForNative;
				// Drops the last character, so a root held as "/x/rec/" compares equal to the
				// File.getPath() form "/x/rec".
				directoryPath = directoryPath.substring(0, CommonLibHandler.getInstance().g_strRecForNative.length() - 1);

				// Compare each other and get go up.
				while(directoryPath.equals(recFile.getPath()) == false) {
					recFile.delete();
					recFile = recFile.getParentFile();
				}
			} catch (IOException e) {
				PLog.printTrace(e);
			}
		}

		// Cancled.
		setResult(RESULT_CANCELED);
	}

	/**
	 * These AbstractActivity callbacks are left empty on this screen.
	 */
	@Override
	public void onFinishedCaptureView() {
	}

	@Override
	public void onApplicationWillTerminate() {
	}

	@Override
	public void requestData(String URL, String method,
			DataHandler responseHandler, NetReqOptions receiveData) {
	}

	@Override
	public void responseData(int status, String id, String json, String rawData,
			NetReqOptions receiveData) {
	}

	@Override
	public void handlingError(String type, String strIntegratedStaus,
			String message, String id, NetReqOptions receiveData) {
	}

	@Override
	public void onRestoreActivity(Parameters param) {
	}

}
