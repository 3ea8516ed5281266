/*
 * A full-screen overlay that, once shown, centres a spinning ProgressBar over the activity window.
 * show() adds a fresh ProgressBar laid out with mProgressLayoutParams and makes the overlay
 * visible, while dismiss() removes every child and hides it again. The isShow flag turns a second
 * show() or dismiss() in a row into a no-op, and setSize only edits the shared layout params, so a
 * new size appears on the next show().
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class Indicator extends RelativeLayout{

	private boolean isShow = false;
	private Context mContext = null;	
	/**
	 * Starts as 100 by 100 and centred in the parent, and is reused for every ProgressBar that
	 * show() creates.
	 */
	private LayoutParams mProgressLayoutParams = null;
	
	public Indicator(Context context) {
		super(context);
		addView(context);
	}

	public Indicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(context);
		((ViewGroup)getParent()).removeView(this);
	}

	public Indicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addView(context);
		((ViewGroup)getParent()).removeView(this);
	}

	@SuppressWarnings("deprecation")
	private void addView(Context context){
		// The context must be an Activity or this cast throws; the view attaches itself to the
		// window content, hidden, as soon as it is built, unless it is declared in a layout.
		mContext = (Activity)context;
		mProgressLayoutParams = new RelativeLayout.LayoutParams(100, 100);
		mProgressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setVisibility(View.GONE);
		((Activity)mContext).getWindow().addContentView(this, getLayoutParams());
	}
	
	public void setSize(int width, int height){
		this.mProgressLayoutParams.height = height;
		this.mProgressLayoutParams.width = width;
	}
	
	public void setBackgroundColor(int color){
		super.setBackgroundColor(color);
	}
	
	@SuppressWarnings("deprecation")
	public void setAlpha(int alpha){
		// Changes the alpha of the current background drawable, so a background must already be
		// set, for example through setBackgroundColor.
		getBackground().setAlpha(alpha);
	}
	
	public void show(){
		if(!this.isShow){
			// A new ProgressBar is built on each show because dismiss() removes all children.
			ProgressBar progbar = new ProgressBar(mContext);
			progbar.setLayoutParams(mProgressLayoutParams);
			addView(progbar);
			setVisibility(View.VISIBLE);
			isShow = true;
		}
	}
	
	public void dismiss(){
		if(isShow){
			// removeAllViewsInLayout does not request a new layout, so invalidate() follows to
			// force a redraw.
			removeAllViewsInLayout();
			invalidate();
			setVisibility(View.GONE);
			isShow = false;
		}
	}
	
	public void setClickable(boolean clickable){
		super.setClickable(clickable);
	}
}
