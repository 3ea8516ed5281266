package m.client.library.plugin.qr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import m.client.library.plugin.qr.view.ClipView;

/**
 * Stand-in for the QR scanner's capture activity (an outside camera and decoding library): it
 * shows the scan frame (ClipView) and hands the decoded text back as the plug-in reads it,
 * extras cb_func (the page's callback, from the intent) and cb_data (the text); going back
 * cancels with cb_func only.
 */
public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ClipView(this));
	}

	/** What the decoder calls with the text of a code it read */
	public void handleDecode(String text) {
		Intent data = new Intent();
		data.putExtra("cb_func", getIntent().getStringExtra("cb_func"));
		data.putExtra("cb_data", text);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, new Intent().putExtra("cb_func", getIntent().getStringExtra("cb_func")));
		super.onBackPressed();
	}
}
