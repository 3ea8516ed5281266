package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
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

	private static Controller instance;

	public static synchronized Controller getInstance() {
		if (instance == null)
			instance = new Controller();
		return instance;
	}

	public void actionMoveActivity(int actionCode, int actionType, Activity caller, String animation, Parameters params) {
		switch (actionCode) {
		case ACTION_MOVE_WEB_PAGE:
			moveWebPage(actionType, caller, animation, params);
			break;
		}
	}

	private void moveWebPage(int actionType, Activity caller, String animation, Parameters params) {
		ActivityHistoryManager history = ActivityHistoryManager.getInstance();
		String target = (String) params.getParam("TARGET_URL");
		CommonLibHandler.getInstance().willMoveOtherActivity = true;

		if (actionType == 2 && history.removeClearTopActivity(target)) {
			Activity top = history.getTopActivity();
			if (top instanceof AbstractActivity)
				((AbstractActivity) top).isClearTop = true;
			CommonLibHandler.getInstance().setBackParameter(params.getParamString());
			return;
		}

		Intent intent = new Intent(caller, MainActivity.class);
		intent.putExtra("PARAMS", params);
		caller.startActivityForResult(intent, ACTION_MOVE_WEB_PAGE);
		CommonLibUtil.activityAnimation(animation, caller);
		if (actionType == 1) {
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
		CommonLibHandler.getInstance().setBackParameter(backParams == null ? "" : backParams.getParamString());
		if (!ActivityHistoryManager.getInstance().removeActivity(top))
			top.finish();
		CommonLibUtil.activityAnimation(animation, top);
	}
}
