/*
 * Darkens the whole view except a centered clear window, which narrows as the scale given to
 * setScale grows. It can also draw a horizontal guide line across that window. getRect exposes the
 * window, which stays null until the first draw.
 */
package m.client.library.plugin.qr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {
	protected float			mScaleW			= (float) 1.0;
	
	protected float			mScaleH			= (float) 1.0;
	
	protected Rect			protect;
	
	protected Paint			mLine_Paint		= new Paint();
	
	protected boolean		mGuideLine		= false;
	
	protected int			oriW	= 0;
	
	protected int			oriH	= 0;

	protected float			oldmScaleW	= (float) 1.0;

	protected float			oldmScaleH	= (float) 1.0;
	
	public ClipView(Context context) {
		super(context);
	    mLine_Paint.setColor(Color.GREEN);	//default color
	    mLine_Paint.setStrokeWidth(10);
	}
	
	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	    mLine_Paint.setColor(Color.GREEN);	//default color
	    mLine_Paint.setStrokeWidth(10);
	}
	
	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    mLine_Paint.setColor(Color.GREEN);	//default color
	    mLine_Paint.setStrokeWidth(10);
	}
		
	public void setScale (float sw, float sh){
		mScaleW = sw;
		mScaleH = sh;
	}
	
	public void setUseGuideLine(boolean use) {
		mGuideLine = use;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each margin factor is 2 - 1.2 × scale. With scale 1.0 it is 0.8, so on a 1000-pixel-wide
		// canvas left is 1000/4 × 0.8 = 200 and the window spans 200 to 800. A factor of exactly
		// zero is replaced by 2.0.
		float sw = mScaleW * 1.2F;
		float sh = mScaleH * 1.2F;
		sw = 2.0F - sw;
		sh = 2.0F - sh;
		if (sw == 0)
			sw = (float) 2.0;
		if (sh == 0)
			sh = (float) 2.0;
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		int left = (int) (width / 4 * sw);
		int top = (int) (height / 4 * sh);
		
	    if (mGuideLine) {
			int linehorizon = height >> 1;	//half-way
			canvas.drawLine(left, linehorizon, width - left, linehorizon, mLine_Paint);
	    }
		
		// The window is rebuilt unless the canvas size and scale equal the stored oriW, oriH,
		// oldmScaleW and oldmScaleH.
		if (protect == null) {
			int right = width - left;
			protect = new Rect(left, top, right, height - top);
		}
		
		if (!(oriW == width && oriH == height && oldmScaleW == mScaleW && oldmScaleH == mScaleH)) {
			int right = width - left;
			protect = new Rect(left, top, right, height - top);
		}
		
		//Exclude protect from current canvas
		canvas.clipRect(protect, Region.Op.DIFFERENCE);
		// Translucent black (alpha 136 of 255) fills only the area outside the window, because of
		// the clip above.
		canvas.drawColor(Color.argb(136, 0, 0, 0));
	}
	
	public Rect getRect(){
		return protect;
	}	
	
}
