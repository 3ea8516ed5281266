/*
 * Shows a settings screen for a drawing line: five seek bars edit the line width and the red,
 * green, blue and transparency values, and each is mirrored in a text label and in two preview
 * views. Starting values arrive as string extras of the launching intent. Each bar's listener
 * writes its value into the shared fields and redraws both previews. OK sends the five values back
 * through Controller.actionHistoryBack under the same keys they were read from, while Cancel and
 * the back key send an empty Parameters.
 */
package m.client.library.plugin.drawing.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.AbstractActivity;

public class SettingActivity extends AbstractActivity {

	/**
	 * Current setting values, read from the intent in onCreate and overwritten by the seek bar
	 * listeners; the colour fields are passed as channel values to Color.argb and Color.rgb.
	 */
	private int lineValue = 10;
	private int redValue = 0;
	private int greenValue = 0;
	private int blueValue = 0;
	/**
	 * Kept as the raw alpha channel; the label shows it converted to a percentage by
	 * getModifyTransparency.
	 */
	private int transparencyValue = 255;

	Paint paint = new Paint();
	Path path = new Path();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since Android does not allow window features to be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			// The FLAG_SEURE storage value toggles FLAG_SECURE case-insensitively: "true" adds it,
			// "false" clears it, and an empty or any other value leaves the window unchanged. Any
			// exception here is swallowed so the screen still opens.
			if (Build.VERSION.SDK_INT >= 11) {
				String secure = CommonLibUtil.getVariableFromStorage("FLAG_SEURE", this);
				if(!TextUtils.isEmpty(secure)) {
					if(secure.toLowerCase().equals("true")) {
						getWindow().addFlags(LayoutParams.FLAG_SECURE);
					} else if (secure.toLowerCase().equals("false")) {
						getWindow().clearFlags(LayoutParams.FLAG_SECURE);
					}
				}
			}
		} catch(Exception e) {
		}

		// Layout and view ids are looked up by name at run time, so the host package must contain
		// resources under exactly these names.
		setContentView(getResources().getIdentifier("plugin_drawing_settinglayout", "layout", getPackageName()));

		// Each extra must be present and numeric: Integer.parseInt throws NumberFormatException on
		// a null or non-numeric string, which ends onCreate.
		redValue = Integer.parseInt(getIntent().getStringExtra("RED"));
		greenValue = Integer.parseInt(getIntent().getStringExtra("GREEN"));
		blueValue = Integer.parseInt(getIntent().getStringExtra("BLUE"));
		transparencyValue = Integer.parseInt(getIntent().getStringExtra("TRANS"));

		lineValue = Integer.parseInt(getIntent().getStringExtra("LINE_WIDTH"));

		final SeekBar line_seekBar = (SeekBar) findViewById(getResources().getIdentifier("line_seekBar", "id", getPackageName()));
		// The progress is set before the listener is attached, so it does not fire
		// onProgressChanged; this is why the previews are drawn explicitly by setLineColor and
		// setLineWidth further down.
		line_seekBar.setProgress(lineValue);

		final TextView line_value = (TextView) findViewById(getResources().getIdentifier("line_value", "id", getPackageName()));
		line_value.setText("" + lineValue);

		// Constructing the helper installs its listener on the seek bar, and the helper object
		// itself is not kept. The tag string selects which field the listener updates.
		new SeekBarLister(line_seekBar, line_value, "LINE");


		final SeekBar red_seekBar = (SeekBar) findViewById(getResources().getIdentifier("red_seekBar", "id", getPackageName()));
		red_seekBar.setProgress(redValue);

		final TextView red_value = (TextView) findViewById(getResources().getIdentifier("red_value", "id", getPackageName()));
		red_value.setText("" + redValue);

		new SeekBarLister(red_seekBar, red_value, "RED");


		final SeekBar green_seekBar = (SeekBar) findViewById(getResources().getIdentifier("green_seekBar", "id", getPackageName()));
		green_seekBar.setProgress(greenValue);

		final TextView green_value = (TextView) findViewById(getResources().getIdentifier("green_value", "id", getPackageName()));
		green_value.setText("" + greenValue);

		new SeekBarLister(green_seekBar, green_value, "GREEN");


		final SeekBar blue_seekBar = (SeekBar) findViewById(getResources().getIdentifier("blue_seekBar", "id", getPackageName()));
		blue_seekBar.setProgress(blueValue);

		final TextView blue_value = (TextView) findViewById(getResources().getIdentifier("blue_value", "id", getPackageName()));
		blue_value.setText("" + blueValue);

		new SeekBarLister(blue_seekBar, blue_value, "BLUE");


		final SeekBar transparency_seekBar = (SeekBar) findViewById(getResources().getIdentifier("transparency_seekBar", "id", getPackageName()));
		transparency_seekBar.setProgress(transparencyValue);

		final TextView transparency_value = (TextView) findViewById(getResources().getIdentifier("transparency_value", "id", getPackageName()));
		// The label shows a percentage: 255 shows 100 and 128 shows 50.
		transparency_value.setText("" + getModifyTransparency(transparencyValue));

		new SeekBarLister(transparency_seekBar, transparency_value, "TRANS");

		// Draws both previews once for the values taken from the intent.
		setLineColor();
		setLineWidth();

		Button cancel = (Button) findViewById(getResources().getIdentifier("cancel", "id", getPackageName()));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		Button ok = (Button) findViewById(getResources().getIdentifier("ok", "id", getPackageName()));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Values go back as strings under the same keys that onCreate read.
				Parameters parameters = new Parameters();
				parameters.putParam("RED", redValue + "");
				parameters.putParam("GREEN", greenValue + "");
				parameters.putParam("BLUE", blueValue + "");
				parameters.putParam("TRANS", transparencyValue + "");
				parameters.putParam("LINE_WIDTH", lineValue + "");

				Controller.getInstance().actionHistoryBack(parameters, "DEFAULT");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onFinishedCaptureView() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void requestData(String scheme, String strUrl, DataHandler dataHandler, NetReqOptions netReqOption) {
	}

	@Override
	public void onBackPressed() {
		// Returns to the previous screen with no setting values, unlike the OK button.
		Parameters parameters = new Parameters();
		Controller.getInstance().actionHistoryBack(parameters, "DEFAULT");
	}

	@Override
	public void responseData(int type, String strUrl, String strResData, String scheme, NetReqOptions netReqOption) {

	}

	@Override
	public void onRestoreActivity(Parameters parameters) {

	}

	@Override
	public void handlingError(String errorCd, String errorMsg, String nextAction, String scheme, NetReqOptions netReqOption) {

	}

	@Override
	public void onApplicationWillTerminate() {

	}

	/**
	 * Fills the line_color preview with all four components, so it also reflects transparency.
	 */
	public void setLineColor() {
		TextView line_color = (TextView) findViewById(getResources().getIdentifier("line_color", "id", getPackageName()));
		line_color.setBackgroundColor(Color.argb(transparencyValue, redValue, greenValue, blueValue));
	}

	/**
	 * Previews the stroke: the width view uses the opaque RGB colour and ignores transparency, and
	 * its height is set to lineValue pixels.
	 */
	public void setLineWidth() {
		TextView tv = (TextView) findViewById(getResources().getIdentifier("width", "id", getPackageName()));
		tv.setBackgroundColor(Color.rgb(redValue, greenValue, blueValue));
		tv.setHeight(lineValue);
	}

	/**
	 * Converts a 0–255 alpha value to a whole percentage by truncation. For example, 128 gives
	 * 12800 / 255 = 50.19, shown as 50, and 255 gives 100. value * 100 is computed in int before
	 * the double division.
	 */
	public int getModifyTransparency(int value) {
		return (int) ((double) (value * 100) / (double) 255);
	}

	/**
	 * Binds one seek bar to one field, chosen by the tag LINE, RED, GREEN, BLUE or TRANS. Any
	 * other tag updates no field but still redraws the previews.
	 */
	public class SeekBarLister {

		private int settingValue;

		public int getSettingValue() {
			return settingValue;
		}

		public SeekBarLister(SeekBar seekBar, final TextView textView, final String color) {
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (color.equals("LINE")) {
						lineValue = progress;
						textView.setText("" + progress);
					} else if(color.equals("RED")) {
						redValue = progress;
						textView.setText("" + progress);
					} else if(color.equals("GREEN")) {
						greenValue = progress;
						textView.setText("" + progress);
					} else if(color.equals("BLUE")) {
						blueValue = progress;
						textView.setText("" + progress);
					} else if(color.equals("TRANS")) {
						transparencyValue = progress;
						int trans= getModifyTransparency(transparencyValue);
						textView.setText("" + trans);
					}

					setLineColor();
					setLineWidth();
				}
			});
		}
	}
}
