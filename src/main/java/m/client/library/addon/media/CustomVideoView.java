package m.client.library.addon.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that either fills its whole area (FULL_SCREEN, the picture stretched) or keeps the
 * video's aspect ratio inside it (KEEP_ASPECT_RATIO, as VideoView itself measures).
 */
public class CustomVideoView extends VideoView {

	public enum DisplayMode {
		FULL_SCREEN, KEEP_ASPECT_RATIO
	}

	private DisplayMode mode = DisplayMode.KEEP_ASPECT_RATIO;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisplayMode(DisplayMode mode) {
		this.mode = mode;
		// Measures again so the new mode takes effect at once.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize takes the spec's size for EXACTLY and AT_MOST, so the view fills its area
		// whatever the video's size.
		if (mode == DisplayMode.FULL_SCREEN)
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
