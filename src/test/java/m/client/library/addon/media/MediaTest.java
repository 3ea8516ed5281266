/*
 * Drives the media add-on end to end under Robolectric. Each test starts the app with
 * AppStart.start and calls a media job through the same native interface method the page uses,
 * passing JSON arguments. It then plays the camera, the device picker or the add-on's own activity
 * by handing results back with receiveResult. The page's answer is read from the last URL loaded
 * into the main activity, where the named JavaScript callback carries a JSON object. Helpers write
 * real image files with ImageIO and MediaStore rows, so paths, sizes and pixel dimensions in the
 * answers can be checked against disk.
 */
package m.client.library.addon.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowVideoView;

import m.client.android.library.core.AppStart;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.view.MainActivity;
import m.client.library.addon.media.crop.CropImageActivity;

/** The media add-on's jobs, called through Native as the page calls them */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/**
	 * Set as the first step of every test; call, callback, dataOf, galleryPhoto, takeMovie and id
	 * all read it, so none of them can run before that.
	 */
	private MainActivity main;

	private String call(String method, Object... args) {
		// Permissions are granted again on each call, so the add-on's permission checks find
		// camera, audio and storage granted whatever the test did before.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The varargs become a JSON array, the string form the page sends: call("wnTakeMovie",
		// "/drives", "cbLap", "lap_7") sends ["/drives","cbLap","lap_7"], and a JSONObject
		// argument is nested as an object.
		String result = ((WNInterfaceJS) AppStart.nativeOf(main)).wnCommonInterface(method, new JSONArray(java.util.Arrays.asList(args)).toString());
		// Idling the main looper runs whatever the job posted to the UI thread before the
		// synchronous return value is handed back.
		ShadowLooper.idleMainLooper();
		return result;
	}

	/** The JSON the page's function cb was called with */
	private JSONObject callback(String cb) throws Exception {
		// The callback name must appear followed by "(", or the assertion fails and shows the
		// whole URL.
		String url = AppStart.lastUrl(main);
		assertTrue(url, url.contains(cb + "("));
		// Takes the first "{" after the callback name up to the last "}" in the URL, so quotes
		// around the JSON are dropped and nested objects stay whole;
		// javascript:cbRemove('{"status":"SUCCESS"}') yields {"status":"SUCCESS"}.
		return new JSONObject(url.substring(url.indexOf('{', url.indexOf(cb + "(")), url.lastIndexOf('}') + 1));
	}

	/**
	 * Writes a black RGB image of the given size, as png when the path ends in ".png" and as jpg
	 * otherwise; parent folders are made first so ImageIO can open the file.
	 */
	private static File image(String path, int width, int height) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), path.endsWith(".png") ? "png" : "jpg", file);
		return file;
	}

	/** A photo the device keeps in its gallery: a MediaStore row and its file */
	private Uri galleryPhoto(String name) throws Exception {
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		row.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
		// The store assigns the file's DATA path for the row, so the image is written there
		// afterwards and the row and the file agree.
		Uri uri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		image(dataOf(uri), 4, 4);
		return uri;
	}

	private String dataOf(Uri uri) {
		// Only the DATA column is asked for, so column 0 is the file path.
		Cursor cursor = main.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		cursor.moveToFirst();
		try {
			return cursor.getString(0);
		} finally {
			cursor.close();
		}
	}

	/** Runs the main looper until the condition holds (media scans answer from a background thread) */
	/** Takes a movie through the page; the camera leaves the 5-byte cameraFile in the external cache */
	private File takeMovie(String folder, String callback, String name, String cameraFile) throws Exception {
		// The name argument comes last here, unlike wnTakeVoice, which takes the callback last.
		call("wnTakeMovie", folder, callback, name);
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// The test checks the movie capture is started with request code 61449; the result below
		// is delivered against this same intent.
		assertEquals(61449, camera.requestCode);
		// The movie is written into the external cache with 5 bytes; the answer's size "5" is
		// checked against this.
		File shot = new File(main.getExternalCacheDir(), cameraFile);
		OutputStream out = new FileOutputStream(shot);
		out.write(new byte[] { 1, 2, 3, 4, 5 });
		out.close();
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		// Answers for movies arrive after work off the UI thread, so the looper is polled until
		// the callback shows up instead of being idled once.
		waitFor(() -> AppStart.lastUrl(main).contains(callback + "("));
		return shot;
	}

	/**
	 * Checks the condition before each sleep, idles the main looper on each pass and sleeps 10 ms
	 * between checks; after 5 seconds it fails with "timed out".
	 */
	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	private static <T extends Activity> T open(Class<T> type, IntentForResult started) {
		// The started intent must name the expected activity class, or the test fails here rather
		// than in a cast.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		// Creates, starts and resumes the activity with the very intent the add-on started, so it
		// sees the extras the add-on put there.
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	@Test
	public void aPhotoTakenByTheCameraReachesThePage() throws Exception {
		main = AppStart.start();
		// shot.jpg exists before the call; with overwrite N the answer below comes back named
		// shot_1.jpg.
		image(CommonLibHandler.getInstance().g_strPhotoForNative + "shot.jpg", 1, 1);
		assertEquals("{\"status\":\"PROCESSING\"}", call("wn2MediaCamera", new JSONObject("{path:'/', filename:'shot', mediaType:'PHOTO',"
				+ " direction:'FRONT', overwrite:'N', allowEdit:'N', saveAlbum:'N', callback:'cbPhoto'}")));

		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(61448, camera.requestCode);
		// direction FRONT appears as a camera-facing extra of 1.
		assertEquals(1, camera.intent.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
		assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The add-on records the capture path in the activity's Parameters under TakePhoto_URI;
		// the camera's output is the 3 bytes written there.
		OutputStream out = new FileOutputStream((String) main.getParameters().getParam("TakePhoto_URI"));
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		// The result carries an empty Intent because the photo already sits at the EXTRA_OUTPUT
		// location.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> AppStart.lastUrl(main).contains("cbPhoto("));

		// saveAlbum N keeps the photo in the app's own (internal) photo folder; overwrite N numbers the name
		JSONObject photo = callback("cbPhoto");
		assertEquals("SUCCESS", photo.getString("status"));
		assertEquals(CommonLibHandler.getInstance().g_strPhotoForNativeInternal + "shot_1.jpg", photo.getString("source"));
		// A length of 3 matches the bytes written at the capture path, so the saved photo is that
		// content.
		assertEquals(3, new File(photo.getString("source")).length());
	}

	@Test
	public void aMovieSavedToExternalStorageLandsAtItsPathAndReachesThePage() throws Exception {
		main = AppStart.start();
		File shot = takeMovie("/drives", "cbLap", "lap_7", "VID_0001.mp4");

		JSONObject movie = callback("cbLap");
		assertEquals("SUCCESS", movie.getString("status"));
		// Folder "/drives" with name lap_7 yields g_strVideoForNative + "drives/lap_7.mp4"; the
		// size comes back as the string "5".
		assertEquals(CommonLibHandler.getInstance().g_strVideoForNative + "drives/lap_7.mp4", movie.getString("source"));
		assertEquals("5", movie.getString("size"));
		// The camera's own file is gone after the move.
		assertFalse(shot.exists());
	}

	@Test
	public void aMovieGivenAPlainNameLandsUnderThatNameAndACameraResultWithoutDataIsIgnored() throws Exception {
		main = AppStart.start();
		File shot = takeMovie("COMMON", "cbClip", "clip", "VID_0002.mp4");

		JSONObject movie = callback("cbClip");
		assertEquals("SUCCESS", movie.getString("status"));
		// COMMON places the movie in the external cache under the given name plus ".mp4".
		assertEquals(new File(main.getExternalCacheDir(), "clip.mp4").getAbsolutePath(), movie.getString("source"));
		assertEquals("5", movie.getString("size"));
		assertFalse(shot.exists());

		// the camera can come back without a data Intent: the page is restored, nothing is sent and nothing crashes
		call("wnTakeMovie", "COMMON", "cbClip", "clip2");
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// A null data Intent, which the add-on must tolerate.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertFalse(main.isFinishing());
		// The only URL loaded after that result is onRestorePage, so no callback was sent.
		assertEquals("javascript:onRestorePage();", AppStart.lastUrl(main));
	}

	@Test
	public void itemsPickedInTheGalleryReachThePage() throws Exception {
		main = AppStart.start();
		Uri rowA = galleryPhoto("a.jpg");
		Uri rowB = galleryPhoto("b.jpg");
		File a = new File(dataOf(rowA));

		// the old picker: one photo from the device's picker
		call("wn2MediaPicker", new JSONObject("{path:'/', mode:'SINGLE', mediaType:'PHOTO', callback:'cbOne'}"));
		IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		// The picker answers with the MediaStore row; the page gets that row's DATA path.
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(rowA));
		ShadowLooper.idleMainLooper();
		assertEquals(a.getAbsolutePath(), callback("cbOne").getJSONArray("files").getJSONObject(0).getString("path"));

		// the gallery: several photos, at most maxCount of them
		call("wn2MediaPicker", new JSONObject("{path:'/', mode:'MULTI', mediaType:'PHOTO', maxCount:'1', zoom:'N', column:'3', detail:'N', callback:'cbMany'}"));
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// MULTI mode opens the add-on's MediaPickerActivity, which in turn starts the device
		// picker with EXTRA_ALLOW_MULTIPLE.
		MediaPickerActivity gallery = open(MediaPickerActivity.class, started);
		IntentForResult devicePicker = shadowOf(gallery).getNextStartedActivityForResult();
		assertTrue(devicePicker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		Intent chosen = new Intent();
		// Two items are chosen, B first and then A; with maxCount 1 only the first, B, reaches the
		// page.
		chosen.setClipData(ClipData.newRawUri("", rowB));
		chosen.getClipData().addItem(new ClipData.Item(rowA));
		shadowOf(gallery).receiveResult(devicePicker.intent, Activity.RESULT_OK, chosen);
		// The gallery's result is passed on to the main activity by hand, with the code and Intent
		// it finished with.
		shadowOf(main).receiveResult(started.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		ShadowLooper.idleMainLooper();
		JSONObject many = callback("cbMany");
		assertEquals("SUCCESS", many.getString("status"));
		assertEquals(1, many.getJSONArray("files").length());
		assertEquals(dataOf(rowB), many.getJSONArray("files").getJSONObject(0).getString("path"));

		// save to the album: a copy in the camera album, handed to the media scanner
		call("wn2MediaAlbum", new JSONObject().put("path", a.getAbsolutePath()).put("callback", "cbAlbum"));
		JSONObject album = callback("cbAlbum");
		assertEquals("SUCCESS", album.getString("status"));
		assertTrue(album.getString("source").endsWith("/DCIM/Camera/" + a.getName()));
		// The album copy has the same byte length as the source photo.
		assertEquals(a.length(), new File(album.getString("source")).length());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(album.getString("source")));
	}

	@Test
	public void aVoiceNoteIsRecordedAndReturnedToThePage() throws Exception {
		main = AppStart.start();
		// Arguments are folder, name, callback, an order unlike wnTakeMovie's.
		call("wnTakeVoice", "/memo", "note", "cbVoice");
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(61450, started.requestCode);
		AudioRecoderActivity recorder = open(AudioRecoderActivity.class, started);

		// After start the menu's second child becomes visible; stop finishes the recorder, which
		// waitFor watches for.
		recorder.findViewById(id("start")).performClick();
		assertEquals(View.VISIBLE, ((ViewGroup) recorder.findViewById(id("menu"))).getChildAt(1).getVisibility());
		recorder.findViewById(id("stop")).performClick();
		waitFor(() -> recorder.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		ShadowLooper.idleMainLooper();

		JSONObject voice = callback("cbVoice");
		assertEquals("SUCCESS", voice.getString("status"));
		// The recording lands under g_strRecForNative in the given folder as note.m4a.
		assertEquals(CommonLibHandler.getInstance().g_strRecForNative + "memo/note.m4a", voice.getString("source"));
	}

	@Test
	public void videoAndSoundPlayInTheMediaPlayer() throws Exception {
		main = AppStart.start();
		// The file's content is an image; only its path is checked by the player test.
		File movie = image(CommonLibHandler.getInstance().g_strRootDir + "movie.mp4", 1, 1);
		assertEquals("{\"status\":\"PROCESSING\"}", call("wn2MediaPlay", new JSONObject("{path:'doc://movie.mp4', playType:'NATIVE'}")));
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(61451, started.requestCode);
		MediaPlayActivity player = open(MediaPlayActivity.class, started);
		CustomVideoView video = (CustomVideoView) player.findViewById(id("customVideoView"));
		ShadowVideoView shadowVideo = shadowOf(video);
		assertEquals("file://" + movie.getAbsolutePath(), shadowVideo.getVideoURIString());
		// Firing onPrepared by hand is what moves the video into the START state.
		shadowVideo.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
		// Going full screen shows the button that returns to the original size; cancel finishes
		// the player.
		player.findViewById(id("fullscreenBtn")).performClick();
		assertEquals(View.VISIBLE, player.findViewById(id("originscreenBtn")).getVisibility());
		player.findViewById(id("cancelBtn")).performClick();
		assertTrue(player.isFinishing());

		// wnPlayAudio opens the same player activity with a different request code and hands it
		// the URL unchanged.
		call("wnPlayAudio", "http://127.0.0.1/voice.m4a", "NATIVE");
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(61464, started.requestCode);
		assertEquals("http://127.0.0.1/voice.m4a", shadowOf((CustomVideoView) open(MediaPlayActivity.class, started)
				.findViewById(id("customVideoView"))).getVideoURIString());

		// WEB plays in a page of the app's internal browser
		call("wnShowVideo", "127.0.0.1/watch?v=a b", "WEB");
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("http://127.0.0.1/watch?v=a+b", ((Parameters) started.intent.getSerializableExtra("PARAMS")).getParam("TARGET_URL"));
	}

	@Test
	public void mediaFilesAreListedDescribedResizedAndRemoved() throws Exception {
		// Registered before the app starts, so every MediaStore query made afterwards gets an
		// empty cursor; the listings below therefore show what is found on disk.
		Robolectric.setupContentProvider(AppFilesUnindexed.class, MediaStore.AUTHORITY);
		main = AppStart.start();
		String photos = CommonLibHandler.getInstance().g_strPhotoForNative;
		File a = image(photos + "trip/a.jpg", 40, 20);

		call("wn2MediaGetFoldersInfo", new JSONObject("{media:'PHOTO', path:'/', callback:'cbFolders', privacy:'NO'}"));
		// One folder, trip, holding the single image a.jpg.
		assertEquals("{\"mediaFolderInfo\":[{\"name\":\"trip\",\"subFileCnt\":1}]}", callback("cbFolders").toString());

		call("wn2MediaInfo", new JSONObject("{path:'/trip', mediaType:'PHOTO', callback:'cbInfo', privacy:'NO'}"));
		JSONObject info = callback("cbInfo");
		assertEquals("SUCCESS", info.getString("status"));
		assertEquals(a.getAbsolutePath(), info.getJSONArray("files").getJSONObject(0).getString("source"));

		// wn2MediaGet answers synchronously; width and height come back as strings.
		JSONObject get = new JSONObject(call("wn2MediaGet", new JSONObject().put("path", a.getAbsolutePath())));
		assertEquals("PHOTO", get.getString("type"));
		assertEquals("40", get.getString("pixelWidth"));
		assertEquals("20", get.getString("pixelHeight"));

		// Width 10 with height auto keeps the 40x20 ratio: 20 * 10 / 40 = 5, the height checked
		// after the write.
		JSONObject small = new JSONObject(call("wn2MediaOptimize", new JSONObject().put("source", a.getAbsolutePath())
				.put("destination", photos + "trip/small.png").put("overwrite", "true").put("quality", "1").put("format", "png")
				.put("dimension", new JSONObject("{width:'10', height:'auto'}").toString()).put("callback", "cbOptimize")));
		assertEquals("SUCCESS", small.getString("status"));
		// The synchronous answer and the callback give the same source.
		assertEquals(small.getString("source"), callback("cbOptimize").getString("source"));
		assertEquals(5, ImageIO.read(new File(photos + "trip/small.png")).getHeight());

		call("wn2MediaRemove", new JSONObject().put("mediaType", "PHOTO").put("removeFiles", new JSONArray().put(a.getAbsolutePath()))
				.put("callback", "cbRemove").put("privacy", "NO"));
		assertFalse(a.exists());
		String url = AppStart.lastUrl(main);
		// The callback's JSON is passed in single quotes as a string.
		assertEquals("javascript:cbRemove('{\"status\":\"SUCCESS\"}')", url);
	}

	@Test
	public void anImageIsCroppedAndTheCropReachesThePage() throws Exception {
		main = AppStart.start();
		File source = image(CommonLibHandler.getInstance().g_strRootDir + "pic.png", 40, 20);
		// The rect starts at (5, 5) in the 40x20 image and is 10 wide and 8 high, the size checked
		// on the saved crop.
		assertEquals("{\"status\":\"PROCESSING\"}", call("wn2MediaCrop", new JSONObject("{source:'doc://pic.png', rect:{x:5, y:5, width:10, height:8}, callback:'cbCrop'}")));
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(61468, started.requestCode);
		CropImageActivity crop = open(CropImageActivity.class, started);
		// Content view, then its first child, then that child's second child, which holds the crop
		// screen's buttons; the second button is OK.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertEquals(crop.getString(android.R.string.ok), ((Button) buttons.getChildAt(1)).getText().toString());
		buttons.getChildAt(1).performClick();
		shadowOf(main).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		ShadowLooper.idleMainLooper();

		JSONObject cropped = callback("cbCrop");
		assertEquals("SUCCESS", cropped.getString("status"));
		// The crop is saved beside its source with "_crop" added before the extension.
		assertEquals(source.getParent() + "/pic_crop.png", cropped.getString("source"));
		BufferedImage part = ImageIO.read(new File(cropped.getString("source")));
		assertEquals(10, part.getWidth());
		assertEquals(8, part.getHeight());
	}

	@Test
	public void aGalleryLeftWithoutChoosingAnswersThePageWithCancel() throws Exception {
		main = AppStart.start();
		call("wn2MediaPicker", new JSONObject("{path:'/', mode:'MULTI', mediaType:'VIDEO', zoom:'N', column:'3', detail:'N', callback:'cbMany'}"));
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		MediaPickerActivity gallery = open(MediaPickerActivity.class, started);
		IntentForResult devicePicker = shadowOf(gallery).getNextStartedActivityForResult();
		// mediaType VIDEO points the device picker at the video collection.
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, devicePicker.intent.getData());
		// Cancelling with no data makes the gallery finish, and its result tells the page CANCEL.
		shadowOf(gallery).receiveResult(devicePicker.intent, Activity.RESULT_CANCELED, null);
		shadowOf(main).receiveResult(started.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals("CANCEL", callback("cbMany").getString("status"));
	}

	/** The device's media store as it is for the app's own folders: nothing indexed there */
	public static class AppFilesUnindexed extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * An empty cursor with the asked columns, so callers see zero rows rather than a null
		 * cursor.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns); }
		public String getType(Uri uri) { return null; }
		/**
		 * Inserts yield no row and deletes and updates touch nothing.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	private int id(String name) {
		// Looks a view id up by name in the app's package; getIdentifier returns 0 for an unknown
		// name.
		return main.getResources().getIdentifier(name, "id", main.getPackageName());
	}
}
