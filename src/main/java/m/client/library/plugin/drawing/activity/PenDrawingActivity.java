package m.client.library.plugin.drawing.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;

import m.client.android.library.core.utils.PLog;

/**
 * Drawing on a blank canvas: a white image the size of the screen, drawn on, turned and saved as
 * ImageDrawingActivity does with an image. Also holds the menu modes of the drawing screens.
 */
public class PenDrawingActivity extends ImageDrawingActivity {
	/** Cancel, edit, save and spin as action bar items (userInterfaceType "DEFAULT") */
	public static final int ACTION_MENU_MODE = 0;
	/** The same four as the buttons of the plugin_drawing_drawinglayout layout */
	public static final int BUTTON_MENU_MODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only when no image path was given. The blank file's path goes into the intent, so
		// ImageDrawingActivity opens it like any image.
		if (getIntent().getStringExtra("path") == null) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The canvas is one full screen in pixels. For example, a 1080 x 2340 display gives a
			// 1080 x 2340 white PNG.
			Bitmap blank = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
			blank.eraseColor(Color.WHITE);
			File file = new File(getCacheDir(), "plugin_drawing_canvas.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				blank.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				PLog.printTrace(e);
			}
			// The pixels are now in the file, which is what the parent reads, so the bitmap is
			// freed at once.
			blank.recycle();
			getIntent().putExtra("path", file.getPath());
		}
		// Must stay after putExtra, because the parent reads "path" while it is created.
		super.onCreate(savedInstanceState);
	}
}
