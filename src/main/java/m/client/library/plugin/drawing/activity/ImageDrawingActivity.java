/*
 * Loads an image file into an editable bitmap, lets the user draw freehand strokes on it, rotate
 * it and change the pen colour and width, then saves it through ImageSaveManager and reports the
 * outcome to the caller through Controller.actionHistoryBack. onCreate reads the intent extras and
 * the stored pen settings, decodes a downsampled copy of the file, scales and EXIF-rotates it into
 * mBitmap, and installs a MyView through setScreenLayout. MyView rescales mBitmap to its size in
 * onSizeChanged and binds mCanvas to it, so each finished stroke is painted into mBitmap for good.
 * The activity and its inner view share mBitmap, mPaint, nLCD_W and nLCD_H. clear rebuilds the
 * view and the paint, then either rotates the current bitmap or reloads it from the file.
 */
package m.client.library.plugin.drawing.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.drawing.ImageSaveManager;
import m.client.library.plugin.drawing.WNInterfaceDrawing;

/**
 * Full-screen drawing screen; the outer fields below are read and replaced directly by the inner
 * MyView, so bitmap and paint replacements here take effect in the view on its next draw or touch.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImageDrawingActivity extends AbstractActivity {
	
	/**
	 * Last accepted point of the stroke in progress; touch_start sets it, touch_move updates it
	 * only past TOUCH_TOLERANCE, and touch_up ends the path there.
	 */
	private float mX, mY;
	/**
	 * Degrees applied to the current bitmap by each spin action, through clear(true).
	 */
	private final static int ROTATE_VALUE = 90;
	/**
	 * Drawing surface holding the image plus every committed stroke; MyView's mCanvas paints into
	 * it, ImageSaveManager receives it, and onDestroy recycles it.
	 */
	private Bitmap mBitmap;
	/**
	 * Decoded source before scaling and rotation; rotate recycles it whenever it produces a new
	 * bitmap, so it must not be drawn after being passed in.
	 */
	Bitmap _bit;
	View view;
	
	private Paint mPaint;
	/**
	 * ScaleListener, attached here, keeps mScaleFactor within 0.7 to 3.0 and stores the gesture
	 * focus in mScaleFocusX and mScaleFocusY.
	 */
	private ScaleGestureDetector mScaleDetector;
	private float mScaleFactor = 1.f;

	private float mScaleFocusX;
	private float mScaleFocusY;
	
	/**
	 * Default pen is opaque red, 10 pixels wide; onCreate overrides these from the stored
	 * IMAGEMEMO_* values and onActivityResult from the settings screen.
	 */
	int red = 255;
	int green = 0;
	int blue = 0;
	int trans = 255;
	int width = 10;
	
	/**
	 * Filled from the intent in onCreate: the image file path, the caller's callback name, the
	 * save location key and the output format passed to ImageSaveManager.
	 */
	String path = "";
	String cbFunction = "";
	String savePoint = "";
	String format = "";
	
        /**
         * Replaced by the intent extras in onCreate; privacy "YES" selects the sign_nomedia folder
         * and a .nomedia marker when saving.
         */
        String privacy = "NO";
        String orientation = "PORT";
    String userInterfaceType = "DEFAULT";
    
	/**
	 * Chooses between action-bar menu items and on-screen buttons; both routes lead to the same
	 * four actions.
	 */
	int screenMode = PenDrawingActivity.ACTION_MENU_MODE;
    
    /**
     * Stays 0 in this class, so rotate(_bit, currentAngle, ...) takes the zero-degree branch and
     * only scales _bit to nLCD_W by nLCD_H.
     */
    private int currentAngle = 0;

	/**
	 * When true, MyView treats touches as pan and pinch zoom instead of drawing; nothing in this
	 * class sets it.
	 */
	private boolean zoomFlag = false;
	
	/**
	 * Pixel size of the file, read from its header only when KEY_USE_IMAGE_RATIO is enabled.
	 */
	double oriImageWidth = 0;
	double oriImageHeight = 0;
	
	/**
	 * When true the view is laid out at exactly nLCD_W by nLCD_H, and onSizeChanged forces the
	 * bitmap to that size whatever size the view reports.
	 */
	boolean mIsFixedLayout = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				// A stored value of "true" or "false", in any case, adds or clears FLAG_SECURE,
				// which keeps the window out of screenshots; an empty or other value leaves the
				// window flags alone, and failures are ignored.
				String screenSettings = CommonLibUtil.getVariableFromStorage("FLAG_SEURE", this);
				if (!TextUtils.isEmpty(screenSettings)) {
					if(screenSettings.toLowerCase().equals("true")) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
					} else if(screenSettings.toLowerCase().equals("false")) {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
					}
				}
			}
		} catch (Exception e) {
		}
		
		path = getIntent().getStringExtra("path");
		Logger.i("### onCreate path:: "+path);
		cbFunction = getIntent().getStringExtra("doneCB");
		savePoint = getIntent().getStringExtra("savePoint");
		format = getIntent().getStringExtra("format");
                privacy = getIntent().getStringExtra("privacy");
                orientation = getIntent().getStringExtra("orientation");
		
		userInterfaceType = getIntent().getStringExtra("userInterfaceType");
		
		// Any value other than "DEFAULT" selects button mode.
		if(userInterfaceType.equals("DEFAULT")) {
			screenMode = PenDrawingActivity.ACTION_MENU_MODE;
		}else {
			screenMode = PenDrawingActivity.BUTTON_MENU_MODE;
		}
				
		if(screenMode == PenDrawingActivity.ACTION_MENU_MODE) {
			getActionBar().show();
		}

		try {

			// A stored value that is not a number throws NumberFormatException, caught below,
			// which shows the load-failure dialog and aborts setup.
			String red = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_RED", this);
			if (red != null && red.length() > 0) this.red = Integer.parseInt(red);
			
			String green = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_GREEN", this);
			if (green != null && green.length() > 0) this.green = Integer.parseInt(green);
			
			String blue = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_BLUE", this);
			if (blue != null && blue.length() > 0) this.blue= Integer.parseInt(blue);
			
			String trans = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_TRANS", this);
			if (trans != null && trans.length() > 0) this.trans= Integer.parseInt(trans);
			
			String width = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_WIDTH", this);
			if (width != null && width.length() > 0) this.width= Integer.parseInt(width);
			
			CommonLibUtil.setOrientation(this, orientation);
			
			String useImageRatioStr = CommonLibUtil.getVariableFromStorage("KEY_USE_IMAGE_RATIO", this);
			// The target box is shrunk to the image's aspect ratio; for a 1080x1920 target and a
			// 4000x3000 image, ratioW is 0.27 and ratioH 0.64, so nLCD_W becomes 1080 and nLCD_H
			// 810, and decoding and layout below use that size.
			if (!TextUtils.isEmpty(useImageRatioStr) && Boolean.valueOf(useImageRatioStr)) {
				mIsFixedLayout = true;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decoding reads the width and height from the file header without
				// allocating pixel memory.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				
				oriImageWidth = options.outWidth;
				oriImageHeight = options.outHeight;
				
				double ratioW = (double)nLCD_W / (double)oriImageWidth;
				double ratioH = (double)nLCD_H / (double)oriImageHeight;
				
				// The smaller ratio is used so the whole image fits the screen.
				double ratio = Math.min(ratioW, ratioH);
				
				nLCD_H = (int)(oriImageHeight * ratio);
				nLCD_W = (int)(oriImageWidth  * ratio);
			}
			
		} catch(OutOfMemoryError oome) {
			oome.printStackTrace();
			cancleAlert();
			return;
		} catch(Exception e) {
			e.printStackTrace();
			cancleAlert();
			return;
		}
		
		try {
			// The view is created before mBitmap is built, which works because its onSizeChanged,
			// the first code that reads mBitmap, runs on the layout pass after onCreate returns.
			setScreenLayout();
			
		    // Downsamples by a power of two so the decoded bitmap is near the target size rather
		    // than full resolution.
		    _bit = decodeSampledBitmapFromFile(path, nLCD_W, nLCD_H);
		    
		    // Round joins and caps keep the quadratic segments of a stroke looking continuous.
		    mPaint = new Paint();
	        mPaint.setAntiAlias(true);
	        mPaint.setDither(true);
	        mPaint.setColor(Color.argb(trans, this.red, green, blue));
	        mPaint.setStyle(Paint.Style.STROKE);
	        mPaint.setStrokeJoin(Paint.Join.ROUND);
	        mPaint.setStrokeCap(Paint.Cap.ROUND);
	        mPaint.setStrokeWidth(width);

	        if(mScaleDetector != null) {
	        	mScaleDetector = null;
	        }
	        mScaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
	        
	        if(mBitmap != null) {
	        	mBitmap = null; 
	        }
	        mBitmap =  Bitmap.createBitmap(nLCD_W, nLCD_H, Bitmap.Config.ARGB_8888);
	        
			// The EXIF orientation tag gives the rotation needed to show the photo upright; a
			// missing tag counts as normal, which maps to 0 degrees.
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
			int exifDegree = exifOrientationToDegrees(orientation);
			
			Log.d("ImageDrawingActivity", "exifDegree::"+exifDegree);
			
		    // First call scales _bit to the target and recycles it if a copy was made; second call
		    // turns it by the EXIF angle, and a 90 or 270 degree turn swaps the sides, so 1080x810
		    // becomes 810x1080.
		    mBitmap =  rotate(_bit, currentAngle, nLCD_W, nLCD_H);
		    mBitmap = rotate(mBitmap, exifDegree, nLCD_W, nLCD_H);
		} catch(OutOfMemoryError oome) {
			oome.printStackTrace();
			cancleAlert();
			return;
		} catch(Exception e) {
			e.printStackTrace();
			cancleAlert();
			return;
		}
	}
	
	private void setScreenLayout() {
		// Button mode inflates plugin_drawing_drawinglayout, looked up by name in the host
		// package, and wires its cancel, option, save and spin buttons to the same actions as menu
		// items 1 to 4 before adding a fresh MyView to main_layout.
		if(screenMode == PenDrawingActivity.BUTTON_MENU_MODE) {
			
    		Resources res = getResources();
    		int plugin_drawing_drawinglayout = res.getIdentifier("plugin_drawing_drawinglayout", "layout", getPackageName());
    		int cancel = res.getIdentifier("cancel", "id", getPackageName());
    		int option = res.getIdentifier("option", "id", getPackageName());
    		int save = res.getIdentifier("save", "id", getPackageName());
    		int spin = res.getIdentifier("spin", "id", getPackageName());
    		int main_layout = res.getIdentifier("main_layout", "id", getPackageName());
    		
    		setContentView(plugin_drawing_drawinglayout);
    		
    		Button btnCancle = (Button)findViewById(cancel);
    		btnCancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(android.view.View v) {
					// Cancel discards all strokes by reloading the image from the file.
					clear(false);
				}
			});
    		Button btnSettings = (Button)findViewById(option);
    		btnSettings.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(android.view.View v) {
					moveSettingActivity();
				}
			});
    		Button btnSave = (Button)findViewById(save);
    		btnSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(android.view.View v) {
					// Save shows the same confirm dialog as the back key.
					onBackPressed();
				}
			});
    		Button btnSpin = (Button)findViewById(spin);
    		btnSpin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(android.view.View v) {
					// Spin rotates the current bitmap, strokes included, by ROTATE_VALUE.
					clear(true);
				}
			});

    		// A new view is built on every call; clear relies on this to drop the in-progress path
    		// and get a fresh canvas.
    		view = new MyView(this);
    		
    		if (mIsFixedLayout) {
    			view.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
    		} else {
    			view.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));	
    		}
    		
        	LinearLayout dv = (LinearLayout) findViewById(main_layout);
			dv.addView(view);
			Logger.i("### setLayout => view.getHeight():: "+view.getHeight());
    	} else {
			view = new MyView(this);
			// With a fixed layout the view is centred at exactly nLCD_W by nLCD_H, so
			// onSizeChanged normally receives that size; otherwise it fills the window.
			if (mIsFixedLayout) {
    			
    			LinearLayout linearLayout = new LinearLayout(this);
    			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
    			linearLayout.setOrientation(LinearLayout.VERTICAL);
    			linearLayout.setGravity(Gravity.CENTER);
    			
    			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(nLCD_W, nLCD_H);
    			layoutParams.gravity = Gravity.CENTER;
    			
    			linearLayout.addView(view, layoutParams);
    			setContentView(linearLayout);
    			
    		} else {
    			setContentView(view);	
    		}
		}
	}
	
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Returns the largest power of two whose halved dimensions still exceed the request; for a
	    // 4000x3000 image and a 1080x810 request, halves are 2000 and 1500, the loop doubles once
	    // to 2, and 1500 / 2 = 750 stops it, giving a 2000x1500 decode.
	    int height = options.outHeight;
	    int width = options.outWidth;
	    
		Log.d("ImageDrawingActivity", "height: "+height+"width: "+width);
		Log.d("ImageDrawingActivity", "reqHeight: "+reqHeight+"reqWidth: "+reqWidth); 
	    
	    int inSampleSize = 1;
	
	    // An image no larger than the request in both sides keeps sample size 1.
	    if (height > reqHeight || width > reqWidth) {
	
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    
		Log.d("ImageDrawingActivity", "calculateInSampleSize: "+inSampleSize);
	
	    return inSampleSize;
	}

	public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {

	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);

	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(path, options);
	}
	
	public void cancleAlert() {
		// Non-cancelable failure dialog; confirming returns to the previous screen through the
		// controller with empty parameters, so no callback status is sent.
		new AlertDialog.Builder(Utils.getTheme(this)).setTitle( CommonLibUtil.getResourceString(ImageDrawingActivity.this, "mp_ok") ).setMessage(
				CommonLibUtil.getResourceString(this, "plugin_drawing_cannot_loading", "Image를 정상적으로 읽어오지 못했습니다!"))
				.setPositiveButton(CommonLibUtil.getResourceString(ImageDrawingActivity.this, "mp_yes"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Parameters backParam = new Parameters();
						Controller.getInstance().actionHistoryBack(backParam, "DEFALUT");
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Parameters backParam = new Parameters();
						Controller.getInstance().actionHistoryBack(backParam, "DEFALUT");
					}
				}).setCancelable(false).show();
	}
	
	public void settingsChanged(){
		// Only strokes drawn after this call, plus the path still in progress, use the new colour
		// and width; committed strokes are already pixels in mBitmap.
		mPaint.setColor(Color.argb(trans, red, green, blue));
        mPaint.setStrokeWidth(width);
        
	}
    
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 4 must match the cases in onOptionsItemSelected; in button mode no items
        // are added.
        boolean result = super.onCreateOptionsMenu(menu);
        if (screenMode == PenDrawingActivity.ACTION_MENU_MODE) {
            MenuItem itemCancel = menu.add(0, 1, Menu.NONE, CommonLibUtil.getResourceString(ImageDrawingActivity.this, "cancel_label", "취소"));
            MenuItem itemEdit = menu.add(0, 2, Menu.NONE, CommonLibUtil.getResourceString(ImageDrawingActivity.this, "plugin_drawing_edit", "편집"));
            MenuItem itemSave = menu.add(0, 3, Menu.NONE, CommonLibUtil.getResourceString(ImageDrawingActivity.this, "save_label", "저장"));
            MenuItem itemSpin = menu.add(0, 4, Menu.NONE, CommonLibUtil.getResourceString(ImageDrawingActivity.this, "spin_label", "회전"));
    
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                itemCancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                itemEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                itemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                itemSpin.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        return true;
        } else return result;
        }
        
        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        return true;
        }
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection, known id or not, is reported as handled by returning true.
        switch (item.getItemId()) {
            case 1 :
                clear(false);
                break;
            case 2 :
                moveSettingActivity();
                break;
            case 3 :
                onBackPressed();
                break;
            case 4 :
                clear(true);
                break;
            default :
                break;
        }
        
        return true;
    }
	
    public void clear(boolean click) {
        // Both paths first rebuild the view and paint, so the in-progress path is dropped and the
        // pen keeps the current colour and width.
        if (view != null) {
        view = null;
        }

                Logger.i("### clear");
                setScreenLayout();
        
                if (mPaint != null) { mPaint = null; }
                mPaint = new Paint();
                mPaint.setAntiAlias(true);
                mPaint.setDither(true);
                mPaint.setColor(Color.argb(trans, red, green, blue));
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeJoin(Paint.Join.ROUND);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                mPaint.setStrokeWidth(width);
        
                // true rotates mBitmap, keeping committed strokes, and the new view's
                // onSizeChanged then rescales the result to its size; false reloads the file,
                // which discards every stroke.
                if (click) {
                Logger.i("### clear ROTATE_VALUE90");
            mBitmap = rotate(mBitmap, ROTATE_VALUE, nLCD_W, nLCD_H);
        } else {
            Logger.i("### clear else");
            _bit = decodeSampledBitmapFromFile(path, nLCD_W, nLCD_H);
            
                    try {
            
    			// If reading EXIF fails, the IOException is only logged and mBitmap keeps its
    			// previous contents.
    			ExifInterface exif = new ExifInterface(path);
    			int oreintation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    			int exifDegree = exifOrientationToDegrees(oreintation);
    			
    			Log.d("ImageDrawingActivity", "exifDegree::"+exifDegree);
    		
            mBitmap = rotate(_bit, currentAngle, nLCD_W, nLCD_H);
                    mBitmap = rotate(mBitmap, exifDegree, nLCD_W, nLCD_H);
                    
                    } catch(IOException e) {
                    e.printStackTrace();
                    }
    		// rotate has already recycled _bit if it produced a new bitmap, so only the reference
    		// remains to be dropped.
    		_bit = null;    	
       }
	}

    public Bitmap rotate(Bitmap src, int degree, int fixedWidth, int fixedHeight) {
    // A non-zero degree rotates about the centre and ignores the fixed size; zero scales to
    // fixedWidth by fixedHeight; a null src is returned as null. On success a replaced src is
    // recycled, so callers must use only the return value; on OutOfMemoryError src comes back
    // untouched.
    Bitmap bit = null;
    PLog.i("rotate", "degrees => "+degree);
    if (degree != 0 && src != null) {
    Matrix m = new Matrix();
    m.setRotate(degree, (float)src.getWidth()/2, (float)src.getHeight()/2);
    try {
    Bitmap b2 = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    // createBitmap and createScaledBitmap can return the source object itself, so recycling is
    // limited to the case where a new bitmap was made.
    if (src != b2) {
                src.recycle();
                    bit = b2;
    } else bit = src;
    } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return src;
    }
    } else if (degree == 0 && src != null) {
    try {
    Bitmap b2 = Bitmap.createScaledBitmap(src, fixedWidth, fixedHeight, true);
    if (src != b2) {
                    src.recycle();
                    bit = b2;
    } else bit = src;
    } catch (OutOfMemoryError e) {
        e.printStackTrace();
        return src;
    }
    } else bit = src;
    return bit;
    }
	
	public void moveSettingActivity() {
		// Sends the current values as strings; the result arrives in onActivityResult under
		// request code ACTY_SETTINGS.
		Intent intent = new Intent(ImageDrawingActivity.this, ClassManager.getClass(getApplicationContext(), "SettingActivity"));
		intent.putExtra("RED", ""+red);
		intent.putExtra("GREEN", ""+green);
		intent.putExtra("BLUE", ""+blue);
		intent.putExtra("TRANS", ""+trans);
		intent.putExtra("LINE_WIDTH", ""+width);
		startActivityForResult(intent,WNInterfaceDrawing.ACTY_SETTINGS);
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Factors multiply across gesture events; 2.5 times a 1.5 step gives 3.75, clamped to
			// 3.0.
			mScaleFactor *= detector.getScaleFactor();
			
			mScaleFocusX = detector.getFocusX();
			mScaleFocusY = detector.getFocusY();
			
			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(0.7f, Math.min(mScaleFactor, 3.0f));

			return true;
		}
	}
	
	@Override
	public void onBackPressed() {
		String strMsg = CommonLibUtil.getResourceString(ImageDrawingActivity.this, "plugin_drawing_confirm_save", "저장 하시겠습니까?");
		new AlertDialog.Builder(Utils.getTheme(this))
	    .setTitle(CommonLibUtil.getResourceString(ImageDrawingActivity.this, "mp_notice"))
	    .setMessage(strMsg)
	    .setPositiveButton(CommonLibUtil.getResourceString(ImageDrawingActivity.this, "save_label"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	dialog.dismiss();
				String strTitle = CommonLibUtil.getResourceString(ImageDrawingActivity.this, "plugin_drawing_saving", "저장중..");
				String strMsg = CommonLibUtil.getResourceString(ImageDrawingActivity.this, "plugin_drawing_saving_image", "이미지를 저장중입니다.");
				final ProgressDialog progressDialog = ProgressDialog.show(ImageDrawingActivity.this, strTitle, strMsg);
				final Parameters backParam = new Parameters();
				backParam.putParam("CBFUNC", cbFunction);
				
				// The default target is Pictures/<app name>/sign, or sign_nomedia when privacy is
				// "YES"; APPOUTSIDE and APPINSIDE switch to a sign folder under the app's external
				// or internal files directory, and any other savePoint keeps the Pictures path.
				String folderName = privacy.equals("YES") ? "sign_nomedia" : "sign";
				String dstPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()+File.separator+CommonLibHandler.getInstance().g_strAppName+File.separator+folderName+File.separator; 
				try {
					if(savePoint.equals("APPOUTSIDE")) {
						dstPath = CommonLibHandler.getInstance().getExternalFilesDir(ImageDrawingActivity.this.getApplicationContext())+File.separator+"sign"+File.separator;
					} else if(savePoint.equals("APPINSIDE")) {
						dstPath = CommonLibHandler.getInstance().getInternalFileDir(ImageDrawingActivity.this.getApplicationContext())+File.separator+"sign"+File.separator;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				File d= new File(dstPath);
				// mkdirs leaves existing folders in place; its result is not checked.
				d.mkdirs();
				
				// A .nomedia file in the folder tells the Android media scanner to skip its
				// images, so saved drawings stay out of gallery apps; it is created in whichever
				// folder was chosen.
				if (privacy.equals("YES")) {
					// make nomedia
					File f = new File(dstPath + ".nomedia");

					if(!f.exists()) {
						try {
							f.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}					
					}
				}
				
				ImageSaveManager.ImageSaveCallBack imageCallback = new ImageSaveManager.ImageSaveCallBack() {
					
					@Override
					public void onSuccess(String imagePath) {
						progressDialog.dismiss();
						// An empty path reported as success is still sent to the caller as FAIL.
						if(imagePath.length() > 0) {
							backParam.putParam("CBSTATUS", "SUCCESS");
							backParam.putParam("CBSAVE", savePoint);	
							backParam.putParam("CBSAVEIMAGEPATH", imagePath);
						} else {
							backParam.putParam("CBSTATUS", "FAIL");
							backParam.putParam("CBSAVE", savePoint);	
							backParam.putParam("CBSAVEIMAGEPATH", imagePath);
						}
						// 이전 웹으로 결과 리턴
						Controller controller = Controller.getInstance();
						controller.actionHistoryBack(backParam, "DEFAULT");
						
					}
					
					@Override
					public void onFail(String imagePath, Exception e) {
						progressDialog.dismiss();
						backParam.putParam("CBSTATUS", "FAIL");
						backParam.putParam("CBSAVE", savePoint);	
						backParam.putParam("CBSAVEIMAGEPATH", "");
						// 이전 웹으로 결과 리턴
						Controller controller = Controller.getInstance();
						controller.actionHistoryBack(backParam, "DEFAULT");
					}
				};
				// The save runs on ImageSaveManager with this screen's mBitmap, which already holds
				// every committed stroke.
				ImageSaveManager imageSave = new ImageSaveManager(ImageDrawingActivity.this, dstPath, mBitmap, format, imageCallback);
				imageSave.start();
	        }
	     })
	    .setNegativeButton(CommonLibUtil.getResourceString(ImageDrawingActivity.this, "cancel_label"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	// Declining sends CANCEL with an empty image path and saves nothing.
	        	dialog.dismiss();
				Parameters backParam = new Parameters();
				backParam.putParam("CBFUNC", cbFunction);
				backParam.putParam("CBSTATUS", "CANCEL");
				backParam.putParam("CBSAVE", savePoint);	
				backParam.putParam("CBSAVEIMAGEPATH", "");
				// 이전 웹으로 결과 리턴
				Controller controller = Controller.getInstance();
				controller.actionHistoryBack(backParam, "DEFAULT");
	        }
	     }).show();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, whatever the request code; the new values come from the
		// shared back-parameter string of CommonLibHandler, not from the result intent.
		if(resultCode == RESULT_OK) {
			try {
				CommonLibHandler handler =  CommonLibHandler.getInstance();
				String backParams = handler.getBackParameter();
				Parameters param = new Parameters(backParams);

				String newRed = (String) param.getParam("RED");
				String newGreen = (String) param.getParam("GREEN");
				String newBlue = (String) param.getParam("BLUE");
				String newTrans = (String) param.getParam("TRANS");
				String newLineWidth = (String) param.getParam("LINE_WIDTH");
				
				// A missing or non-numeric value throws and the exception is swallowed; fields
				// parsed before it keep their new values, but nothing is stored and the paint
				// stays unchanged.
				red = Integer.parseInt(newRed);
				green = Integer.parseInt(newGreen);
				blue = Integer.parseInt(newBlue);
				trans = Integer.parseInt(newTrans);
				width = Integer.parseInt(newLineWidth);
				
				// Stored so the next onCreate starts with the same pen.
				CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_RED", ""+red, this);
				CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_GREEN", ""+green, this);
				CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_BLUE", ""+blue, this);
				CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_TRANS", ""+trans, this);
				CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_WIDTH", ""+width, this);
				settingsChanged();
			}catch(Exception e){}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles the pixel memory at once instead of waiting for the bitmaps to be collected.
		if(_bit != null) {
			_bit.recycle();
			_bit = null;
		}
		if(mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		System.gc();
	}


    /**
     * Shows mBitmap with the stroke in progress on top; finished strokes are painted into mBitmap
     * through mCanvas, so saving mBitmap captures them without the view.
     */
    public class MyView extends ImageView {

    /**
     * Moves under 4 pixels on both axes are skipped, which limits the number of curve segments per
     * stroke.
     */
    private static final float TOUCH_TOLERANCE = 4;
	/**
	 * Pan and zoom state used only when zoomFlag is set; Width and Height start at 0.
	 */
	private float offsetX, offsetY, X, Y, Width, Height;

	
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;

	/**
	 * NONE, DRAG or ZOOM, set by the pointer-down events and reset to NONE when any pointer lifts.
	 */
	int mode = NONE;
	/**
	 * posX1 and posY1 double as the pivot onDraw uses for bitmapScale.
	 */
	int posX1 = 0, posX2 = 0, posY1 = 0, posY2 = 0;
	float oldDist = 1f;
	float newDist = 1f;
	/**
	 * Display zoom stepped by 0.05 per pinch step and clamped to 0.7 to 3.0; it changes only what
	 * is shown, not mBitmap.
	 */
	float bitmapScale = 1f;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	
    public MyView(Context context) {
    super(context);
    
    mPath = new Path();
    mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// A fixed layout forces the bitmap to nLCD_W by nLCD_H; otherwise it is stretched to the
    	// view's new size, and that size is also passed to super.
    	Logger.i("### onSizeChanged => w : "+w+" , h : "+h+" , oldw : "+oldw+h+" , oldh : "+oldh);
    	int newW = w;
    	int newH = h;
    	
    	if (mIsFixedLayout) {
    		newW = nLCD_W;
    		newH = nLCD_H;
    	}
    	
    	Bitmap resizeBitmap = Bitmap.createScaledBitmap(mBitmap, newW, newH, true);
    	
    	// Only a new scaled copy causes the old bitmap to be recycled; createScaledBitmap returns
    	// the same object when the size already matches.
    	if (mBitmap != resizeBitmap) {
        	mBitmap.recycle();
        	
        	mBitmap = null;
    		mBitmap = resizeBitmap;
    	}
    	
    	if(mCanvas != null) {
    		mCanvas = null;
    	}
    	
    	// The canvas must wrap the current mBitmap, because touch_up commits strokes through it; a
    	// canvas on a recycled bitmap would fail.
    	mCanvas = new Canvas(mBitmap);
        super.onSizeChanged(newW, newH, oldw, oldh);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
					
    		Logger.i("### onDraw  => mScaleFocusX : "+mScaleFocusX+" , mScaleFocusY : "+mScaleFocusY);
			 
    		// Scaling is undone by restore, so it does not build up across frames.
    		canvas.save();
    		
    		newDist = Math.max(0.7f, Math.min(newDist, 3.0f));
    		
    		canvas.scale(bitmapScale, bitmapScale, posX1, posY1);
    		
    		// White fills any area the bitmap does not cover, such as when zoomed below 1.
    		canvas.drawColor(Color.WHITE);
	        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	        canvas.drawPath(mPath, mPaint);
	        
	        canvas.restore();
    }
    
    // 이미지 사이즈 재설정
    public Bitmap resizeBitmapImage(Bitmap temp, int maxWidth, int maxHeight)
    {
    	// Fits within maxWidth by maxHeight keeping the aspect ratio and never enlarges; a
    	// 2000x1000 bitmap with limits 1080x1920 gives ratio 0.54 and a 1080x540 result; if the
    	// derived side exceeds its limit, that limit is used unchanged.
    	Bitmap resizeBitmap = null; 
    	int width = temp.getWidth();
    	int height = temp.getHeight();
    	
    	if(width > height)
    	{
    		//가로가 클경우
    		if(maxWidth < width)
    		{
    			
    			float ratio = (float)maxWidth/ (float)width;
    			int newHeight = (int)(height * ratio);
    			if(newHeight <= maxHeight) {
    				maxHeight = newHeight;			
    			}
    		} else {
    			 maxWidth = width;
    			 maxHeight = height;
    		}
    	}else
    	{
    		// 세로가 클경우
    		if(maxHeight < height)
    		{
    			float ratio = (float)maxHeight/ (float)height;
    			int newWidth = (int)(width * ratio);
    			if(newWidth <= maxWidth) {
    				maxWidth = newWidth;	
    			}
    		} else {
    			maxWidth = width;
    			maxHeight = height;
    		}
    	}

    	resizeBitmap = Bitmap.createScaledBitmap(temp, maxWidth, maxHeight, true);
    	return resizeBitmap;
    }
    

    private void touch_start(float x, float y) {
    	Logger.i("### touch_start => x : "+x+" , y : "+y);
    // Each new touch starts a fresh path; the previous one was already committed and reset by
    // touch_up.
    mPath.reset();
    mPath.moveTo(x, y);
    mX = x;
    mY = y;
    }

    private void touch_move(float x, float y) {

   Logger.i("### touch_move => x : "+x+" , y : "+y);
   
    float dx = Math.abs(x - mX);
    float dy = Math.abs(y - mY);

   Logger.i("touch_move => dx : "+dx+" , dy : "+dy);

    // The curve uses the previous point as control and the midpoint as end; from (10,10) to
    // (20,14), dx is 10, so quadTo(10,10,15,12) is added.
    if ((dx >= TOUCH_TOLERANCE) || (dy >= TOUCH_TOLERANCE)) {
    mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
    mX = x;
    mY = y;
    }
    }

    private void touch_up() {
    Logger.i("### touch_up => mX : "+mX+" , mY : "+mY);
    // The path is closed at the last accepted point, painted permanently into mBitmap, then
    // cleared so onDraw does not draw it twice.
    mPath.lineTo(mX, mY);
    mCanvas.drawPath(mPath, mPaint);
    mPath.reset();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        		
    // Zoom mode: one finger pans, two fingers pinch; true is always returned so the view keeps
    // receiving the gesture.
    if (zoomFlag) {
    	switch (event.getAction() & MotionEvent.ACTION_MASK) {
    	case MotionEvent.ACTION_DOWN:	// 한손가락 touch
    		posX1 = (int) event.getX();
    		posY1 = (int) event.getY();
    		offsetX = posX1 - X;
    		offsetY = posY1 - Y;
    		PLog.d("zoom", "mode=DRAG");
    		mode = DRAG;
    		break;
    	case MotionEvent.ACTION_POINTER_DOWN:	// 두손가락 touch
    		mode = ZOOM;
    		newDist = spacing(event);
    		oldDist = spacing(event);
    		PLog.d("zoom", "newDist=" + newDist);
    		PLog.d("zoom", "oldDist=" + oldDist);
    		PLog.d("zoom", "mode=ZOOM");
    		break;
    	case MotionEvent.ACTION_MOVE:
    		if (mode == DRAG) {		// 한손가락 drag
    			X = posX2 - offsetX;
    			Y = posY2 - offsetY;
    			posX2 = (int) event.getX();
    			posY2 = (int) event.getY();

    			// posX1 and posY1 follow the finger only after it moves more than 20 pixels from
    			// the pivot.
    			if (Math.abs(posX2 - posX1) > 20 || Math.abs(posY2 - posY1) > 20) {
    				posX1 = posX2;
    				posY1 = posY2;
    				PLog.d("drag", "mode=DRAG  X=> " + X + ", Y=> " + Y);
    				PLog.d("drag", "mode=DRAG");
    			}
    			invalidate();
    		} else if (mode == ZOOM) {				// 두손가락 drag
    			newDist = spacing(event);

    			// Each pinch change of more than 20 pixels in finger distance adds or removes 0.05
    			// of bitmapScale; five steps in from 1.0 give 1.25.
    			if (newDist - oldDist > 20f) {		// zoom in		20f : zoom in&out 레벨 간격 
    				float tmp = (float) Math.sqrt((newDist - oldDist) * (newDist - oldDist) / (Height * Height + Width * Width));
    				Y = Y - (Height * tmp) / 2;
    				X = X - (Width * tmp) / 2;
    				Height = Height * (1 + tmp);
    				Width = Width * (1 + tmp);

    				PLog.d("drag", "zoom in  X=> " + X + ", Y=> " + Y);
    				oldDist = newDist;

    				bitmapScale += 0.05;
    				if (bitmapScale > 3.0f) {
    					bitmapScale = 3.0f;
    				}

    			} else if (oldDist - newDist > 20f) { // zoom out
    				// The same step is applied with a negative sign to shrink the pan box.
    				float tmp = 0 - (float) Math.sqrt((newDist - oldDist) * (newDist - oldDist) / (Height * Height + Width * Width));
    				Y = Y - (Height * tmp) / 2;
    				X = X - (Width * tmp) / 2;

    				Height = Height * (1 + tmp);
    				Width = Width * (1 + tmp);
    				PLog.d("drag", "zoom out  X=> " + X + ", Y=> " + Y);
    				oldDist = newDist;

    				bitmapScale -= 0.05;
    				if (bitmapScale < 0.7f) {
    					bitmapScale = 0.7f;
    				}
    			}
    			invalidate();
    		}
    		break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_POINTER_UP:
    		mode = NONE;
    		break;
    	}
    	return true;
    } else
    {
    	// Only single-pointer events draw; a second finger makes count 2 and the event is ignored,
    	// so pinching does not add marks.
    	int count = event.getPointerCount();
		if (count > 2) {
			count = 2;
		}

		if(count < 2){
			float xx = event.getX();
			float yy = event.getY();
			// Touch positions are mapped to bitmap coordinates by undoing the canvas's scale and
			// translation; mCanvas is never transformed here, so scale is 1, translation 0, and x
			// and y equal the raw touch position.
			Matrix matrix = mCanvas.getMatrix();
			float[] values = new float[9];
			matrix.getValues(values);
			
			float x = xx/values[Matrix.MSCALE_X]-values[Matrix.MTRANS_X]/values[Matrix.MSCALE_X];
			float y = yy/values[Matrix.MSCALE_Y]-values[Matrix.MTRANS_Y]/values[Matrix.MSCALE_Y];
					
			Logger.i("### onTouchEvent => "+x+", "+y+", "+mScaleFocusX+", "+mScaleFocusY+", "+mScaleFactor);
			
			// The action is not masked, so pointer up and down events of multi-touch match none of
			// these cases.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
					touch_move(x, y);
					invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			}
			
		}
		return true;
    }
    
    }
	private float spacing(MotionEvent event) {
		// Distance between the first two pointers; pointers at (0,0) and (30,40) give 50. Only
		// ZOOM handling calls it, after a second pointer is down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
    } 


	@Override
	public void requestData(String serviceCode, String requestUrl, DataHandler handler, NetReqOptions options) {
		
	}
	
	@Override
	public void responseData(int dataType, String serviceCode, String responseUrl, String responseData, NetReqOptions options) {
		
	}


	@Override
	public void handlingError(String errorCode, String errorMessage, String url, String reqeustParam, NetReqOptions options) {
		
	}
	
	public int exifOrientationToDegrees(int exifOrientation)
	{    
	    if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
	    { return 90; }
	 
	    else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
	    {  return 180; }
	     
	    else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
	    { return 270; }
	     
	    else
	    { return 0; }
	}


	@Override
	public void onRestoreActivity(Parameters backParams) {
		
	}

	
	@Override
	public void onApplicationWillTerminate() {
	}

	@Override
	public void onFinishedCaptureView() {
		
	}
}
