package m.client.android.library.core.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Page loading indicator: an untitled dialog with a transparent background holding only an
 * indeterminate spinner. Not cancelable by back or touch; it is closed with dismiss().
 */
public class LoadingProgressDialog extends Dialog {

	public LoadingProgressDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout layout = new FrameLayout(context);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		layout.addView(progressBar, params);
		setContentView(layout);

		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}
}
