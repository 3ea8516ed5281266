package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

/**
 * Moves between the app's screens: opens a page in a new MainActivity by action code and action
 * type (0 new screen, 1 no history, 2 clear top) and goes back with parameters for the page
 * below.
 */
public class Controller {
	/** Action code (and request code) of a move to a web page */
	public static final int ACTION_MOVE_WEB_PAGE = 61441;
	private static final String MEDIA_PACKAGE = "m.client.library.addon.media.";

	private static Controller instance;

	public static synchronized Controller getInstance() {
		if (instance == null)
			instance = new Controller();
		return instance;
	}

	/**
	 * Any code other than a web page move goes to moveMedia; unknown codes do nothing.
	 */
	public void actionMoveActivity(int actionCode, int actionType, Activity caller, String animation, Parameters params) {
		switch (actionCode) {
		case ACTION_MOVE_WEB_PAGE:
			moveWebPage(actionType, caller, animation, params);
			break;
		default:
			moveMedia(actionCode, caller, animation, params);
			break;
		}
	}

	/**
	 * Media actions of the media add-on. Each starts the app that does the work with the action
	 * code as request code, so that the caller's onActivityResult reads its result: the pickers
	 * return the MediaStore item as data, the camera writes a photo to the caller's TakePhoto_URI
	 * and returns a video as data; the app's recorder, player and gallery get params as "PARAMS"
	 * (the gallery the caller's own); 61452 opens the url as a web page.
	 */
	private void moveMedia(int actionCode, Activity caller, String animation, Parameters params) {
		// A caller that is not an AbstractActivity gets empty parameters, so the camera actions
		// find no TakePhoto_URI or direction.
		Parameters callerParams = caller instanceof AbstractActivity ? ((AbstractActivity) caller).getParameters() : new Parameters();
		Intent intent;
		switch (actionCode) {
		case 61444:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			break;
		case 61445:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			break;
		case 61454:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			break;
		case 61466:
			intent = new Intent(Intent.ACTION_PICK).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
			break;
		case 61448:
			String photo = (String) callerParams.getParam("TakePhoto_URI");
			// The parent folders are made so that the camera app can write the file.
			new File(photo).getParentFile().mkdirs();
			// The grant flags let the camera app write through the caller's URI.
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getUri(caller, photo))
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if ("FRONT".equalsIgnoreCase((String) callerParams.getParam("TakePhoto_Direction")))
				intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			break;
		case 61449:
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			if ("FRONT".equalsIgnoreCase((String) callerParams.getParam("TakeMovie_Direction")))
				intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			break;
		case 61450:
			intent = new Intent().setClassName(caller, MEDIA_PACKAGE + "AudioRecoderActivity");
			break;
		case 61451:
		case 61464:
			intent = new Intent().setClassName(caller, MEDIA_PACKAGE + "MediaPlayActivity");
			break;
		case 61446:
			intent = new Intent().setClassName(caller, MEDIA_PACKAGE + "MediaPickerActivity");
			// The gallery gets the caller's own parameters, not the ones passed in.
			params = callerParams;
			break;
		case 61452:
			// The "url" parameter becomes TARGET_URL, and the page opens as a new screen (type 0).
			params.putParam("TARGET_URL", (String) params.getParam("url"));
			moveWebPage(0, caller, animation, params);
			return;
		default:
			return;
		}
		if (params != null)
			intent.putExtra("PARAMS", params);
		caller.startActivityForResult(intent, actionCode);
		CommonLibUtil.activityAnimation(animation, caller);
	}

	private void moveWebPage(int actionType, Activity caller, String animation, Parameters params) {
		ActivityHistoryManager history = ActivityHistoryManager.getInstance();
		String target = (String) params.getParam("TARGET_URL");
		// This is set before the move starts.
		CommonLibHandler.getInstance().willMoveOtherActivity = true;

		// Clear top applies only when removeClearTopActivity reports success; otherwise a new
		// screen opens as for type 0.
		if (actionType == 2 && history.removeClearTopActivity(target)) {
			Activity top = history.getTopActivity();
			if (top instanceof AbstractActivity)
				((AbstractActivity) top).isClearTop = true;
			// PARAMETERS is parsed and written again, so it reaches the page in the same encoded
			// form as any back parameter.
			CommonLibHandler.getInstance().setBackParameter(new Parameters((String) params.getParam("PARAMETERS")).getParamString());
			return;
		}

		Intent intent = new Intent(caller, MainActivity.class);
		intent.putExtra("PARAMS", params);
		// The request code ACTION_MOVE_WEB_PAGE lets the caller's onActivityResult tell a
		// returning page from a media result.
		caller.startActivityForResult(intent, ACTION_MOVE_WEB_PAGE);
		CommonLibUtil.activityAnimation(animation, caller);
		if (actionType == 1) {
			// No history: the caller leaves after the new screen has started. It is finished here
			// only when the history manager did not remove it.
			if (!history.removeActivity(caller))
				caller.finish();
		}
	}

	/**
	 * Closes the top screen; the page below gets backParams through onActivityResult.
	 */
	public void actionHistoryBack(Parameters backParams, String animation) {
		Activity top = ActivityHistoryManager.getInstance().getTopActivity();
		if (top == null)
			return;
		// Set before the screen closes, so the page below finds it in onActivityResult; null
		// becomes empty.
		CommonLibHandler.getInstance().setBackParameter(backParams == null ? "" : backParams.getParamString());
		top.setResult(Activity.RESULT_OK);
		if (!ActivityHistoryManager.getInstance().removeActivity(top))
			top.finish();
		// The animation is applied after finish so it plays as the closing transition.
		CommonLibUtil.activityAnimation(animation, top);
	}
}
