/*
 * Plays a video from the "url" parameter in a CustomVideoView with a MediaController, covering
 * loading and mid-playback buffering with a non-cancelable progress dialog. onCreate wires
 * everything: the error listener flags failure, the completion listener closes the activity only
 * after such a failure, and the prepared listener dismisses the dialog and starts or pauses at the
 * stored position. Three buttons switch between full-screen and aspect-ratio display or close the
 * activity. A touch shows a menu overlay that a Handler hides after a delay, coordinated through
 * the static mShowing flag. The playback position survives recreation through the saved-state
 * Bundle.
 */
package m.client.library.addon.media;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.addon.media.CustomVideoView.DisplayMode;

public class MediaPlayActivity extends AbstractActivity {

	private MediaController		 	mediaControls;
	private CustomVideoView 		mCustomVideoView;
	private ProgressDialog 			progressDialog;
	private LinearLayout 			mMenuLayout;
	private ImageButton 			mFullScreenBtn;
	private ImageButton 			mOriginScreenBtn;
	private ImageButton 			mCancelBtn;

	/**
	 * Static so that the static MessageHandler can clear it; it is therefore shared by every
	 * instance of this activity.
	 */
	private static boolean          mShowing;
	/**
	 * Delay in milliseconds before the touch-revealed menu is hidden again.
	 */
	private static final int        sDefaultTimeout = 3000;
	private static final int        MENU_FADE_OUT   = 1;

	private Handler                 mHandler;

	/**
	 * Playback offset in milliseconds to resume from; 0 means a fresh start, which makes the
	 * prepared listener autoplay.
	 */
	private int 	position = 0;
	/**
	 * Set only by the error listener; read by the completion listener to decide whether to close.
	 */
	private boolean mIsError = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String videoUrl = (String) mParams.getParam("url");
		String title = (String) mParams.getParam("mode");

		Resources r = getResources();
		int layout_id = r.getIdentifier("activity_media_player", "layout", getPackageName());
		setContentView(layout_id);

		if (mediaControls == null) {
			mediaControls = new MediaController(this);
		}

		int view_id = r.getIdentifier("customVideoView", "id", getPackageName());
		mCustomVideoView = (CustomVideoView) findViewById(view_id);
		mCustomVideoView.setBackgroundColor(Color.BLACK);

		int layout_menu_id = r.getIdentifier("menuLayout", "id", getPackageName());
		mMenuLayout = (LinearLayout) findViewById(layout_menu_id);
		// The Handler is created on the UI thread, so the delayed hide message later runs there
		// and may touch the layout.
		mHandler = new MessageHandler(mMenuLayout);

		// Show progress dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Buffering...");
		progressDialog.setCancelable(false);
		// Shown before the URI is set, so the screen is covered from the start; only the prepared,
		// error or buffering-end callbacks dismiss it.
		progressDialog.show();

		try {
			mCustomVideoView.setMediaController(mediaControls);
			mCustomVideoView.setVideoURI(Uri.parse(videoUrl));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mCustomVideoView.requestFocus();
		
		//Video error
		mCustomVideoView.setOnErrorListener(new OnErrorListener() {
		    public boolean onError(MediaPlayer mp, int what, int extra) {
		    	mIsError = true;
		    	progressDialog.dismiss();
		        // Returning false leaves the error unhandled, so playback is treated as ended and
		        // the completion listener below sees mIsError and closes.
		        return false;
		    }			    
		});

	    // close the player when playback ends after an error.
	    mCustomVideoView.setOnCompletionListener(new OnCompletionListener() {
	    	 public void onCompletion(MediaPlayer mediaPlayer) {
	    		 // A normal end of playback keeps the activity open.
	    		 if(mIsError) finish();	    		 
	    	 }
	    });

	    // start or resume playback once the video is prepared.
	    mCustomVideoView.setOnPreparedListener(new OnPreparedListener() {
	    	public void onPrepared(final MediaPlayer mediaPlayer) {
	    		mediaPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
	    			@Override
	    			public void onVideoSizeChanged(MediaPlayer arg0, int arg1, int arg2) {
					}
				});

				progressDialog.dismiss();
				mCustomVideoView.setBackgroundColor(Color.TRANSPARENT);
				// Seeking before starting lets a restored offset take effect: after recreation
				// with position 45000 the video seeks to 45 s and stays paused, while position 0
				// starts playing at once.
				mCustomVideoView.seekTo(position);
				if(position == 0) {
					mCustomVideoView.start();
				} else {
					mCustomVideoView.pause();
				}
				
				// Registered only after preparation, so buffering that happens later during
				// playback re-shows the dialog until buffering ends; returning false marks the
				// event as not consumed.
				mediaPlayer.setOnInfoListener(new OnInfoListener(){
			        @Override
			        public boolean onInfo(MediaPlayer mp, int what, int extra) {
			            switch (what) {
			                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			                	progressDialog.show();
			                    break;
			                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			                	progressDialog.dismiss();
			                    break;
			            }
			            return false;
			        }
			    });
			}
		});

		// full screen btn click event.
		layout_menu_id = r.getIdentifier("fullscreenBtn", "id", getPackageName());
		mFullScreenBtn = (ImageButton) findViewById(layout_menu_id);
		mFullScreenBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the status bar; the two screen buttons swap visibility so only one of them
				// is shown at a time.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);				
				mCustomVideoView.setFitsSystemWindows(true);				
				mCustomVideoView.setDisplayMode(DisplayMode.FULL_SCREEN);
				mFullScreenBtn.setVisibility(View.GONE);
				mOriginScreenBtn.setVisibility(View.VISIBLE);
			}
		});

		layout_menu_id = r.getIdentifier("originscreenBtn", "id", getPackageName());
		mOriginScreenBtn = (ImageButton) findViewById(layout_menu_id);
		mOriginScreenBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mCustomVideoView.setDisplayMode(DisplayMode.KEEP_ASPECT_RATIO);
				mFullScreenBtn.setVisibility(View.VISIBLE);
				mOriginScreenBtn.setVisibility(View.GONE);	
			}
		});

		layout_menu_id = r.getIdentifier("cancelBtn", "id", getPackageName());
		mCancelBtn = (ImageButton) findViewById(layout_menu_id);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "Position", the same key onRestoreInstanceState reads back.
        savedInstanceState.putInt("Position", mCustomVideoView.getCurrentPosition());
        mCustomVideoView.pause();
    }
     
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 when the key is absent, which would make the prepared listener autoplay
        // from the start.
        position = savedInstanceState.getInt("Position");
        // The prepared listener seeks to position again, so the offset also applies if the video
        // is only prepared after this point.
        mCustomVideoView.seekTo(position);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //There nothing to do when configuration changed.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first touch while the menu is hidden schedules the hide; later touches do not
        // extend the timeout until the handler has cleared mShowing.
        if (!mShowing) {
        	mMenuLayout.setVisibility(View.VISIBLE);
            hiddenMenu(sDefaultTimeout);
            mShowing = true;
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * Any pending hide message is removed before a new one is queued, so at most one is pending; a
     * timeout of 0 queues nothing and leaves the menu visible.
     */
    public void hiddenMenu(int timeoutMille) {
        Message msg = mHandler.obtainMessage(MENU_FADE_OUT);
        if (timeoutMille != 0) {
        	mHandler.removeMessages(MENU_FADE_OUT);
        	mHandler.sendMessageDelayed(msg, timeoutMille);
        }
    }
    
    public boolean isShowing() {
        return mShowing;
    }
 
    /**
     * Being static it keeps no reference to the activity, only to the menu layout, and it reaches
     * mShowing because that field is static too.
     */
    private static class MessageHandler extends Handler {
        private final LinearLayout mLayout;
         
        MessageHandler(LinearLayout layout) {
            mLayout = layout;
        }
 
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MENU_FADE_OUT:
            	mLayout.setVisibility(View.GONE);
                mShowing = false;
            }
        }
    }

    /**
     * Decodes a representative frame of the local file and returns its width when param equals
     * "width", otherwise its height. Every failure, including a null frame or a null param, is
     * caught, so the result is then 0. The retriever and the stream are released in the finally
     * block whatever happens.
     */
    public int getVideoWidthOrHeight(File file , String param) throws IOException {
        MediaMetadataRetriever media = null;
        FileInputStream is = null;
    	int intResult = 0;

    	try {
    		media = new MediaMetadataRetriever();
            is = new FileInputStream(file.getAbsolutePath());
            // The retriever reads from the stream's file descriptor, so the stream must stay open
            // until the frame has been taken.
            media.setDataSource(is.getFD());
            Bitmap bitMap = media.getFrameAtTime();

            if(param.equals("width")){
                intResult = bitMap.getWidth();
            }else{
                intResult = bitMap.getHeight();
            }
        } catch(FileNotFoundException e){
             e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(RuntimeException e) {
            e.printStackTrace();
        } finally {
            if(media != null){
                media.release();
            }
            if(is != null){
                try {
                    is.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return intResult;
    }

	/**
	 * These AbstractActivity callbacks are left empty; the player does no network or capture work.
	 */
	@Override
	public void handlingError(String title, String body1, String cancelBtnLabel,
						String body2, NetReqOptions opts) {

	}

	@Override
	public void requestData(String actionKey, String pageCode, DataHandler dataHandler, NetReqOptions opts) {

	}

	@Override
	public void responseData(int what, String responseTag, String pageCode, String jsonString, NetReqOptions opts) {

	}

	@Override
	public void onApplicationWillTerminate() {

	}

	@Override
	public void onRestoreActivity(Parameters params) {

	}

	@Override
	public void onFinishedCaptureView() {

	}
}
