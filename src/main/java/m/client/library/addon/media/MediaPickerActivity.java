package m.client.library.addon.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.json.JSONArray;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.utils.CommonLibUtil;

/**
 * The gallery of the media picker (action 61446): has the device's picker choose photos, or
 * videos when "mediaType" names video ("single_*" one item, else several, at most "maxCount"
 * when that is above 0), and returns them as the extra "images", a JSON array of
 * {path, name, size, saveDate, type}; an empty array when nothing was chosen.
 */
public class MediaPickerActivity extends Activity {
	private String type = "PHOTO";
	private int maxCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Parameters params = (Parameters) getIntent().getSerializableExtra("PARAMS");
		String mediaType = params == null ? null : (String) params.getParam("mediaType");
		String max = params == null ? null : (String) params.getParam("maxCount");
		// Only a mediaType starting with "single" picks one item. With no mediaType, several
		// photos are picked.
		boolean multi = mediaType == null || !mediaType.startsWith("single");
		if (mediaType != null && mediaType.contains("video"))
			type = "MOVIE";
		// A maxCount that is not all digits counts as 0, no limit: "5" caps at five, while "-1"
		// gives no cap.
		maxCount = !multi ? 1 : max == null || !max.matches("\\d+") ? 0 : Integer.parseInt(max);
		// Only on the first creation; a recreated activity still awaits the earlier pick's result.
		if (savedInstanceState == null) {
			Uri uri = type.equals("MOVIE") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			startActivityForResult(new Intent(Intent.ACTION_PICK, uri).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi), 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		JSONArray images = new JSONArray();
		if (resultCode == RESULT_OK && data != null) {
			ClipData clip = data.getClipData();
			// Several picks come as ClipData, and a single pick as getData.
			int count = clip != null ? clip.getItemCount() : data.getData() != null ? 1 : 0;
			// The limit is checked only between items, so every entry of one item is kept.
			for (int i = 0; i < count && (maxCount <= 0 || images.length() < maxCount); i++) {
				JSONArray items = CommonLibUtil.getJSONdata(this, clip != null ? clip.getItemAt(i).getUri() : data.getData(), type);
				for (int j = 0; j < items.length(); j++)
					images.put(items.opt(j));
			}
		}
		// A cancel also gives RESULT_OK, with an empty array.
		setResult(RESULT_OK, new Intent().putExtra("images", images.toString()));
		finish();
	}
}
