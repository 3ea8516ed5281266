package m.client.library.plugin.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

import m.client.android.library.core.utils.CommonLibUtil;

/**
 * Stand-in for the PDF renderer's viewer activity (an outside library): it takes the file named
 * by EXTRA_PDFFILENAME with the orientation and animation of the intent and shows the file's
 * name in place of its pages; a file that is not there closes it at once.
 */
public class MuPDFActivity extends Activity {
	public static final String EXTRA_PDFFILENAME = "PDF_FILE_NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File file = new File(String.valueOf(getIntent().getStringExtra(EXTRA_PDFFILENAME)));
		if (!file.isFile()) {
			finish();
			return;
		}
		CommonLibUtil.setOrientation(this, getIntent().getStringExtra("orientation"));
		CommonLibUtil.activityAnimation(getIntent().getStringExtra("animation"), this);
		TextView name = new TextView(this);
		name.setText(file.getName());
		setContentView(name);
	}
}
