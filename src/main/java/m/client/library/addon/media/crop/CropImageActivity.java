package m.client.library.addon.media.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;

/**
 * Crops an image. The extra "req-json-object" is the page's request:
 * {"source": image path, "destination": optional path (default: beside the source as
 * name_crop.ext), "rect": optional {"x","y","width","height"} in image pixels (default the whole
 * image), "callback": page function}. The image shows with the crop frame, which a drag redraws;
 * OK saves the framed part (PNG for a .png destination, else JPEG) and returns "CROP_RESULT_OBJ":
 * {status, path, alias, source, callback}, or {status FAIL, error, callback} when the source
 * can't be read or the crop can't be saved. Cancel returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
	private JSONObject request;
	private Bitmap image;
	private final Rect frame = new Rect();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			request = new JSONObject(getIntent().getStringExtra("req-json-object"));
		} catch (Exception e) {
			// A missing or malformed extra leaves an empty request, so every opt call below takes
			// its default.
			request = new JSONObject();
		}
		String source = IOUtils.getRealPath(this, request.optString("source"));
		image = BitmapFactory.decodeFile(source);
		if (image == null) {
			finishWith("FAIL", "Can't read the image: " + source);
			return;
		}
		JSONObject rect = request.optJSONObject("rect");
		frame.set(0, 0, image.getWidth(), image.getHeight());
		if (rect != null) {
			int x = rect.optInt("x"), y = rect.optInt("y");
			// x and y default to 0; width and height default to the image's size.
			frame.set(x, y, x + rect.optInt("width", image.getWidth()), y + rect.optInt("height", image.getHeight()));
			// Clips to the image: x 100 with width 500 on a 400-wide image gives 100..400. A rect
			// wholly outside the image stays as given, and saving it then fails.
			frame.intersect(0, 0, image.getWidth(), image.getHeight());
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 gives the crop view all the height the buttons leave.
		layout.addView(new CropView(this), new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(button(android.R.string.cancel), new LinearLayout.LayoutParams(0, -2, 1));
		buttons.addView(button(android.R.string.ok), new LinearLayout.LayoutParams(0, -2, 1));
		layout.addView(buttons);
		setContentView(layout);
	}

	private Button button(final int text) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label resource tells the two buttons apart.
				if (text == android.R.string.ok)
					save();
				else {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		return button;
	}

	private void save() {
		String source = IOUtils.getRealPath(this, request.optString("source"));
		String dest = request.optString("destination");
		if (TextUtils.isEmpty(dest)) {
			int dot = source.lastIndexOf('.');
			// "_crop" goes before the extension only when the last dot follows the last slash:
			// /a/b.jpg gives /a/b_crop.jpg, and /a.d/b gives /a.d/b_crop.
			dest = dot > source.lastIndexOf('/') ? source.substring(0, dot) + "_crop" + source.substring(dot) : source + "_crop";
		} else {
			dest = IOUtils.getRealPath(this, dest);
		}
		try {
			// The frame is in image pixels, so it cuts straight from the decoded bitmap.
			Bitmap cropped = Bitmap.createBitmap(image, frame.left, frame.top, frame.width(), frame.height());
			new File(dest).getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(dest);
			try {
				// An existing file is overwritten. Quality 100 matters only for JPEG.
				cropped.compress(dest.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
			finishWith("SUCCESS", dest);
		} catch (Exception e) {
			PLog.printTrace(e);
			finishWith("FAIL", "Can't save the crop: " + e.getMessage());
		}
	}

	/** Returns the result; detail is the saved file for SUCCESS, else the error */
	private void finishWith(String status, String detail) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", status);
			if (status.equals("SUCCESS")) {
				// The path is split into a relative path and its scheme alias, and the full path
				// goes in source.
				result.put("path", IOUtils.getRelativePathFromFullpath(detail));
				result.put("alias", IOUtils.getSchemeFromFullpath(detail));
				result.put("source", detail);
			} else {
				result.put("error", detail);
			}
			result.put("callback", request.optString("callback"));
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		// FAIL also returns RESULT_OK; only Cancel gives RESULT_CANCELED.
		setResult(RESULT_OK, new Intent().putExtra("CROP_RESULT_OBJ", result.toString()));
		finish();
	}

	/** Shows the image fitted in the view with the frame; a drag draws a new frame */
	private class CropView extends View {
		private final Paint paint = new Paint();
		private final RectF shown = new RectF();
		private float startX, startY;

		CropView(Context context) {
			super(context);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(Color.YELLOW);
			setBackgroundColor(Color.BLACK);
		}

		private float scale() {
			// Fits the whole image while keeping its ratio: a 1000x500 image in a 500x800 view
			// gives 0.5.
			return Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float s = scale();
			shown.set(0, 0, image.getWidth() * s, image.getHeight() * s);
			// Centres the fitted image. Touches are mapped back through this same rectangle from
			// the last draw.
			shown.offset((getWidth() - shown.width()) / 2, (getHeight() - shown.height()) / 2);
			canvas.drawBitmap(image, null, shown, null);
			canvas.drawRect(shown.left + frame.left * s, shown.top + frame.top * s, shown.left + frame.right * s,
					shown.top + frame.bottom * s, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float s = scale();
			// Converts the touch point into image pixels.
			float x = (event.getX() - shown.left) / s, y = (event.getY() - shown.top) / s;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startX = x;
				startY = y;
			} else {
				// A move or an up after the down spans the frame from the down point to this
				// point, dragged in any direction.
				frame.set((int) Math.min(startX, x), (int) Math.min(startY, y), (int) Math.max(startX, x), (int) Math.max(startY, y));
				// A drag wholly outside the image, or one of zero width or height, resets the
				// frame to the whole image.
				if (!frame.intersect(0, 0, image.getWidth(), image.getHeight()) || frame.isEmpty())
					frame.set(0, 0, image.getWidth(), image.getHeight());
				invalidate();
			}
			return true;
		}
	}
}
