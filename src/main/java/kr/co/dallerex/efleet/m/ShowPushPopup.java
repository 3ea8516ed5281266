/*
 * Shows an incoming push as a pop-up dialog that can appear over the lock screen, and passes the
 * push data on to PushMessageActivity when the user presses the view button. onCreate and
 * onNewIntent both call init, which reads the push extras from the current intent, starts an
 * optional background fetch of the message text, then builds and shows the dialog. The displayed
 * text is held in mMessage. The fetch's Handler rewrites it, fills in variables, and sets it on
 * the dialog that is already showing.
 */
package kr.co.dallerex.efleet.m;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;

import kr.co.dallerex.efleet.m.notification.HttpGetStringThread;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPushPopup extends Activity{
   /**
    * Kept so that a later init can dismiss the previous dialog and the fetch handler can update
    * its text.
    */
   private AlertDialog myAlertDialog;
   private Window window;
   private MediaPlayer mAudia = null;
   /**
    * Starts as the raw EXT extra and is replaced by the fetched text. It is both the dialog body
    * and the EXT extra handed to PushMessageActivity.
    */
   private String mMessage;

   boolean isPlay = false;
   
   @Override
      protected void onNewIntent(Intent intent) {
         System.out.println("ShowPushPopup onNewIntent()");
      // Without setIntent, init would read the extras of the intent that first created the
      // activity instead of the new push.
      setIntent(intent);
        init();
      }
   
   @Override
      protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // A window feature has to be requested before content is added, so this precedes init
         // showing the dialog.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         init();
      }
   
   private void init(){
      // Dismissing first keeps a single dialog on screen when onNewIntent delivers a second push.
      if(myAlertDialog != null){
         if(myAlertDialog.isShowing())
            myAlertDialog.dismiss();
      }
      
      window = getWindow();
      // These flags let the pop-up show above the keyguard and wake the screen.
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      Intent intent = getIntent();
      
      final String title   = intent.getStringExtra("TITLE");   //다이얼로그의 메시지 타이틀
      final String message = intent.getStringExtra("MESSAGE");
      final String ext = intent.getStringExtra("EXT"); // PUSH의 EXT
      final String jsonData   = intent.getStringExtra("JSON");
      final String psid   = intent.getStringExtra("PSID");
      final String pushType   = intent.getStringExtra("PUSH_TYPE");
      
		// This runs before the builder reads mMessage, so the dialog first shows the raw EXT
		// value. EXT must be present, because the method calls contains on it.
		getMessageFromExtUrl(ext,jsonData);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(ShowPushPopup.this);
       
            builder.setPositiveButton("보기", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // Forwards the push extras with EXT set to the current mMessage, which is the
                  // fetched text if it has already arrived. The pop-up then finishes so it does
                  // not stay behind.
                  Intent popIntent = new Intent(ShowPushPopup.this, PushMessageActivity.class);
                  popIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                  popIntent.putExtra("JSON", jsonData);
                  popIntent.putExtra("PSID", psid);
                  popIntent.putExtra("EXT", mMessage);
                  popIntent.putExtra("TITLE", title);
                  popIntent.putExtra("PUSH_TYPE", pushType);
                 
                  startActivity(popIntent);
				  finish();
               }
            });
            builder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  try {
                	  if ("UPNS".equals(pushType)) {
                	  }
                  } catch(Exception e) { e.printStackTrace(); }
                  
                  finish();
               }
            });
            builder.setTitle(title);
            // Takes mMessage as it is now; a later asynchronous update of mMessage also sets the
            // text on the dialog.
            builder.setMessage(mMessage);
            
         myAlertDialog = builder.create();
         myAlertDialog.show();
         
   }
   
   /**
    * 화면 밝기 조절
    * @param level
    */
   public void setBright(float level) {
	   Window window = getWindow();
	   WindowManager.LayoutParams params = window.getAttributes();
	   // Window brightness runs from 0 (dark) to 1 (full). A negative value follows the user's
	   // preferred brightness.
	   params.screenBrightness = level;
	   window.setAttributes(params);
	}
	 
	public void play() {
	      try {
	         // Each call builds a new player for the default notification sound and prepares it
	         // synchronously.
	         mAudia = new MediaPlayer();
	         Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	         mAudia.setDataSource(defaultUri.toString());
	         mAudia.prepare();
	         mAudia.setLooping(false);
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	      mAudia.start();
	}

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }
   
   /**
    * Stores message in mMessage at once. Only when message contains "http" is it treated as a URL
    * and fetched on HttpGetStringThread. The Handler is bound to the calling thread's looper, so
    * when it is called from init, the reply runs on the UI thread and may touch the dialog.
    */
   @SuppressLint("HandlerLeak")
   public void getMessageFromExtUrl(String message, final String jsonData) {
	   
	   mMessage = message;
	   
		if(message.contains("http")) {
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// Only replies with what 0 that carry a non-null String are applied. Otherwise
					// mMessage keeps the URL.
					if(msg.what == 0) {
						String resultMessage = (String) msg.obj;
						System.out.println("getMessageFromExtUrl:: " + resultMessage);
						
						if(resultMessage != null ) {
							
							// Every "https" becomes "http", and every single backslash becomes
							// "/". For example, "a\b" becomes "a/b".
							resultMessage = resultMessage.replaceAll("https", "http").replaceAll("\\\\", "/");
							try {
								// If jsonData does not parse, the catch skips the assignment
								// below, and the dialog keeps showing the URL.
								JSONObject jsonData1 = new JSONObject(jsonData);
								if(jsonData1.has("TYPE")) {
									if(jsonData1.getString("TYPE").equals("R")) {
										String var = jsonData1.getString("VAR");
										System.out.println("getMessageFromExtUrl:: var: " + var);
										
										// 치환 변수
										HashMap<String, String> hashMap = new HashMap<String, String>();
										if(var != null) {
											
											// For example, VAR "Kim|3" maps %VAR1% to "Kim" and
											// %VAR2% to "3". Trailing empty fields are dropped by
											// split.
											String[] vars = var.split("\\|");
											for (int i = 0; i < vars.length; i++) {
												hashMap.put("%VAR"+(i+1)+"%", vars[i]);
												Log.d("test", "%VAR"+(i+1)+"% " + hashMap.get("%VAR"+(i+1)+"%"));
											}
											
											// HashMap iteration order is unspecified. If one value
											// contains another key, the result can depend on that
											// order.
											for (String key : hashMap.keySet()) {
												// replace treats key and value literally, so '$' or
												// '\' in a variable value is kept as it is.
												resultMessage = resultMessage.replace(key, hashMap.get(key));
												
												Log.d("test", "message: " + resultMessage);
											}
										}
									}
								}
								
								// This is also reached when TYPE is absent or not "R", in which
								// case only the https and backslash rewrite applies.
								mMessage = resultMessage;
								if(myAlertDialog != null) {
									myAlertDialog.setMessage(mMessage);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					}
				}
			};
			
			HttpGetStringThread add = new HttpGetStringThread(handler, message);
			add.start();
		}
   }
}
