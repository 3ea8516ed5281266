/*
 * Keeps a process-wide record of open activities as three parallel lists of integer ids, screen
 * names and activity instances, where position i in each list describes one entry and the last
 * position is the top of the stack. addActivity appends entries and setActivity replaces them in
 * place. The removal methods drop the same index from all three lists and may finish the activity,
 * posting the finish to the UI thread for MainActivity in some branches. Lookups match by id, by
 * activity equality, or by the last segment of a screen name. printStack logs the stack and memory
 * figures, and a separate string holds the name of the page most recently removed by
 * removeActivity.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.LoadingProgressDialog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistoryManager {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static ActivityHistoryManager instance;

	public static final int ACTIVITY_TYPE_WEB = 0;
	public static final int ACTIVITY_TYPE_NATIVE = 1;

	/**
	 * Empty until removeActivity stores either the removed MainActivity's last web view name or
	 * the removed activity's simple class name.
	 */
	private String m_strPrevPage = "";
	
	/**
	 * These three lists must stay the same length and order, because every method reads position i
	 * from one list and expects it to describe the same entry in the others. Copy-on-write lets
	 * iterators keep walking a snapshot while other calls change the lists.
	 */
	private CopyOnWriteArrayList<Integer> mActivityId = new CopyOnWriteArrayList<Integer>();
	private CopyOnWriteArrayList<String> mScreenName = new CopyOnWriteArrayList<String>();
	private CopyOnWriteArrayList<Activity> mActivities = new CopyOnWriteArrayList<Activity>();

	private ActivityHistoryManager() {
	}

	public static ActivityHistoryManager getInstance() {
		if (instance == null) {
			synchronized (ActivityHistoryManager.class) {
				if (instance == null) {
					instance = new ActivityHistoryManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Appends to all three lists, so the new entry becomes the top. Duplicate ids are not
	 * rejected; callers can check with isExistActivity first.
	 */
	public void addActivity(Integer id, String screenName, Activity activity) {
		mActivityId.add(id);
		mScreenName.add(screenName);
		mActivities.add(activity);
	}

	/**
	 * The index must lie in 0..size-1. An out-of-range index throws on the first set, before any
	 * list is changed.
	 */
	public void setActivity(Integer index, Integer id, String screenName, Activity activity) {
		mActivityId.set(index.intValue(), id);
		mScreenName.set(index.intValue(), screenName);
		mActivities.set(index.intValue(), activity);
	}

	/**
	 * Returns null for an empty stack. The catch also covers the list shrinking between the size
	 * read and the get.
	 */
	public Activity getTopActivity() {
		int nActivitySize = mActivities.size() - 1;
		Activity activity = null;
		if (nActivitySize >= 0) {

			try {
				activity = mActivities.get(nActivitySize);
			} catch (Exception e) {
				activity = null;
			}
		}

		return activity;
	}

	public int getActivityHistoryCount() {
		return mActivities.size();
	}

	/**
	 * Walks from the top down, removing and finishing each entry until it reaches one whose
	 * trimmed name equals screenName, then returns true and leaves that entry on top. For names
	 * [A, B, C] and "A", C and then B are removed and the stack ends as [A]. Returns false at once
	 * when there is only one entry or no exact name match.
	 */
	public boolean removeClearTopActivity(final String screenName) {
		if (mActivityId.size() > 1 && mScreenName.contains(screenName)) {
			PLog.e("removeClearTopActivity", screenName);

			for (int count = mActivityId.size() - 1; count >= 0; count--) {
				String tmpScreenName = mScreenName.get(count).trim();

				if (tmpScreenName.equals(screenName)) {
					return true;
				} else {
					mActivityId.remove(count);
					mScreenName.remove(count);

					// Reads the activity at count before it is removed from mActivities further
					// down, so this index still lines up with the id and name just dropped.
					final Activity _act = ((CopyOnWriteArrayList<Activity>) mActivities.clone()).get(count);
					if (_act instanceof MainActivity) {
						// On API 19 and below, the web view's history is cleared and the view
						// destroyed, then the layouts are emptied before finishing. Newer versions
						// only finish. Both paths run on the activity's UI thread.
						if (Build.VERSION.SDK_INT <= 19) {
							_act.runOnUiThread(new Runnable() {
								public void run() {
									try {
										if (((MainActivity) _act).getWebView() != null) {

											try {
												((MainActivity) _act).getWebView().clearHistory();
												((MainActivity) _act).getWebView().destroy();
											} catch (Exception e) {
											}
										}
										((MainActivity) _act).getWebView().removeAllViews();
										((MainActivity) _act).getMainLayout().removeAllViews();
										_act.finish();
									} catch (Exception e) {
									}
								}
							});
						} else {
							_act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_act.finish();
								}
							});
						}
					} else {
						_act.finish();
					}

					// Removed last so the earlier get at count still pointed at the matching
					// activity.
					mActivities.remove(count);
				}
			}
		}
		return false;
	}

	/**
	 * Finishes the activities at positions index-1 down to 0. For example, index 3 finishes 2, 1
	 * and 0. The entries stay in all three lists.
	 */
	public void removeActivitiesUtilIndex(int index) {
		if (mActivityId.size() > 0) {
			for (int count = index - 1; count >= 0; count--) {
				mActivities.get(count).finish();
			}
		}
	}

	/**
	 * When mode is false, the entry is only dropped from the lists and the activity is not
	 * finished. The previous-page name is recorded before removal, from the MainActivity's sub
	 * view flipper or from the class name.
	 */
	public boolean removeActivity(Activity activity, boolean mode) {
		int index = mActivities.indexOf(activity);

		if (index != -1) {
			final Activity _act = ((CopyOnWriteArrayList<Activity>) mActivities.clone()).get(index);

			boolean bMainActivity = false;

			if (_act instanceof MainActivity) {
				bMainActivity = true;
				getInstance().setPrevPage(((MainActivity) _act).getSubViewFlipper());
			} else {
				getInstance().setPrevPage(_act.getClass().getSimpleName());
			}

			if (mActivityId.size() > index) {
				mActivityId.remove(index);
			}

			if (mScreenName.size() > index) {
				mScreenName.remove(index);
			}

			if (mActivities.size() > index) {
				mActivities.remove(index);
			}

			if (mode) {
				if (bMainActivity) {
					// Below API 19, the web view teardown and finish are posted to the UI thread.
					// Otherwise finish is called directly on the calling thread.
					if (Build.VERSION.SDK_INT < 19) {
						_act.runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (((MainActivity) _act).getWebView() != null) {
										((MainActivity) _act).getWebView().clearHistory();
										((MainActivity) _act).getWebView().destroy();
									}
									((MainActivity) _act).getWebView().removeAllViews();
									((MainActivity) _act).getMainLayout().removeAllViews();
									_act.finish();
								} catch (Exception e) {
								}
							}
						});
					} else {
						_act.finish();
					}
				} else {
					_act.finish();
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * Checks membership first, then delegates with mode true so the activity is also finished.
	 */
	public boolean removeActivity(Activity activity) {
		int index = mActivities.indexOf(activity);

		if (index != -1) {
			return removeActivity(activity, true);
		}
		return false;
	}

	/**
	 * Finds the entry by equality on the activity and changes only its name. The id and position
	 * are unchanged.
	 */
	public boolean renameScreenName(Activity activity, String newScreenName) {
		int index = mActivities.indexOf(activity);

		if (index > -1) {
			this.mScreenName.set(index, newScreenName);
			return true;
		}
		return false;
	}

	/**
	 * 액티비티가 이미 존재 하는지를 판단
	 * 
	 * @param id
	 * @return 존재 여부
	 */
	public boolean isExistActivity(Integer id) {
		// The == test lets a null id match a null entry. equals covers equal Integer values held
		// in different objects.
		Iterator<Integer> iterator = mActivityId.iterator();
		while (iterator.hasNext()) {
			Integer hashCode = iterator.next();
			if (hashCode == id || (hashCode != null && hashCode.equals(id))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ID에 해당하는 액티비티를 리턴.
	 * 
	 * @param id
	 * @return 해당 액티비티
	 */
	public Activity getCurrentActivity(Integer id) {

		// Returns the lowest position with a matching id, or null if there is none.
		for (int i = 0; i <= mActivityId.size() - 1; i++) {

			Integer activityId = mActivityId.get(i);
			if (activityId == id || (activityId != null && activityId.equals(id))) {
				return mActivities.get(i);
			}
		}
		return null;
	}

	/**
	 * 화면 네임으로 액티비티 리턴.
	 * 
	 * @param name
	 *            : 화면 네임
	 * @return 해당 액티비티
	 */
	public Activity getCurrentActivity(String name) {
		// Names containing ".html" are compared by their last "/" segment, and other names by
		// their last "." segment. So "www/main.html" matches "main.html", and "com.app.Setting"
		// matches "Setting". The iterator only bounds the number of passes; count indexes the name
		// and activity lists.
		JSONArray subArray = new JSONArray();
		int count = 0;

		Iterator<Integer> iterator = mActivityId.iterator();

		while (iterator.hasNext()) {
			iterator.next();
			if (mActivityId.size() > count) {

				String screenName = mScreenName.get(count++);

				if (screenName.contains(".html")) {
					String[] array = screenName.split("\\/");
					if (name.equals(array[array.length - 1])) {
						return mActivities.get(count - 1);
					}
				} else {
					String[] array = screenName.split("\\.");
					if (name.equals(array[array.length - 1])) {
						return mActivities.get(count - 1);
					}
				}
			}
		}

		return null;
	}

	public boolean contains(String screenName) {
		return mScreenName.contains(screenName);
	}

	/**
	 * Uses the same matching as getCurrentActivity(String) and returns the lowest matching entry
	 * without changing the stack.
	 */
	public Activity gotoTopActivity(String name) {
		JSONArray subArray = new JSONArray();
		int count = 0;
		Iterator<Integer> iterator = mActivityId.iterator();

		while (iterator.hasNext()) {
			iterator.next();
			if (mActivityId.size() > count) {
				String screenName = mScreenName.get(count++);

				if (screenName.contains(".html")) {
					String[] array = screenName.split("\\/");
					if (name.equals(array[array.length - 1])) {
						return mActivities.get(count - 1);
					}
				} else {
					String[] array = screenName.split("\\.");
					if (name.equals(array[array.length - 1])) {
						return mActivities.get(count - 1);
					}
				}
			}
		}

		return null;
	}

	/**
	 * 현재 Index에 해당하는 액티비티를 리턴한다.
	 * 
	 * @param Integer
	 *            index
	 * @return 현재 액티비티
	 */
	public Activity getCurrentActivityByIndex(Integer index) {

		// A negative index is clamped to 0, and an index past the end gives null. With three
		// entries, -2 returns entry 0 and 3 returns null.
		if (mActivities.size() > 0 && index <= mActivities.size() - 1) {
			if (index <= 0) {
				index = 0;
			}
			return mActivities.get(index);
		}
		return null;
	}

	/**
	 * 액티비티의 위치를 리턴
	 * 
	 * @param Activity
	 * @return Activity의 위치
	 */
	public int getCurrentAcitvityIndex(Activity activity) {
		return this.mActivities.indexOf(activity);
	}

	/**
	 * 현재 액티비티의 페이지 명을 리턴
	 * 
	 * @param Activity
	 * @return Activity Page Name
	 */
	public String getCurrentAcitvityName(Activity activity) {
		if (activity != null) {
			int index = this.mActivities.indexOf(activity);

			if (index > -1) {
				return this.mScreenName.get(index);
			}
		}
		return "";
	}

	/**
	 * 위치에 해당하는 액티비티의 페이지 명을 리턴
	 * 
	 * @param index
	 * @return Activity Page Name
	 */
	public String getCurrentAcitvityName(int index) {
		if (index < this.mActivities.size() && index > -1) {
			return this.mScreenName.get(index);
		}
		return "";
	}

	/**
	 * 위치에 해당하는 액티비티를 리턴
	 * 
	 * @param index
	 * @return 해당 액티비티
	 */
	public Activity getPageInfo(int index) {
		if (index < this.mActivities.size()) {
			return this.mActivities.get(index);
		}
		return null;
	}

	/**
	 * Because of the pre-decrement, this compares positions fromIndex-1 down to 0. URL names are
	 * compared whole against scrName with one leading "/" removed. ".html" names match when they
	 * contain scrName. Other names match on their last "." segment. The cloned iterator caps the
	 * number of passes at the list size.
	 */
	public Activity getPageInfo(String scrName, String value, int fromIndex) {
		synchronized (mActivityId) {

			int index = fromIndex;
			Iterator<Integer> iterator = ((CopyOnWriteArrayList<Integer>) mActivityId.clone()).iterator();
			while (iterator.hasNext()) {

				Logger.i("" + iterator.hasNext());

				if (index <= 0) {
					break;
				}
				String screenName = mScreenName.get(--index);
				if (!screenName.contains("http://") && !screenName.contains("https://")) {
					if (screenName.contains(".html")) {
						if (screenName.contains(scrName)) {
							return mActivities.get(index);
						}
					} else {
						String array[] = screenName.split("\\.");
						String name = array[array.length - 1];
						if (name.equals(scrName)) {
							return mActivities.get(index);
						}
					}
				} else {

					String compareName = scrName;
					if (compareName.startsWith("/")) {
						compareName = compareName.replaceFirst("/", "");
					}

					if (compareName.equals(screenName)) {
						return mActivities.get(index);
					}
				}
			}
			return null;
		}
	}

	/**
	 * Starts at size-1, so the search begins one below the top entry.
	 */
	public Activity getPageInfo(String scrName, String value) {
		return getPageInfo(scrName, value, this.mActivityId.size() - 1);
	}

	/**
	 * 액티비티를 모두 삭제하고 Activity stack을 초기화
	 */
	public void removeAllActivities() {
		// Each finish is posted to that activity's UI thread, but the lists are cleared at once on
		// the calling thread, before those runnables run. finishAffinity is also attempted on API
		// 16 and above.
		if (mActivities.size() > 0) {
			for (int count = mActivities.size() - 1; count >= 0; count--) {

				final AbstractActivity activity = (AbstractActivity) mActivities.get(count);

				PLog.i("Remmove All Activities", "remove activity id[" + activity.getClassId() + "]");
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.finish();
						CommonLibUtil.activityAnimation("NONE", activity);
						activity.overridePendingTransition(0, 0);
						try {

							if (Build.VERSION.SDK_INT >= 16) {
								activity.finishAffinity();
							}

						} catch (Exception e) {
						}
					}
				});
			}
		}
		mActivityId.clear();
		mScreenName.clear();
		mActivities.clear();
	}

	/**
	 * Activity의 스택정보와 메모리 정보를 출력한다.
	 */
	public void printStack() {

		// Stack logging happens only when the PLog level is below NONE.
		if (PLog.setLevel < PLog.NONE) {

			PLog.i("NaviStack Info",
					"============================ Navigation Stack Info =============================\n");
			PLog.i("NaviStack Info", "total count : " + mActivityId.size());

			if (mActivityId.size() > 0) {
				Activity _activity = getCurrentActivityByIndex((mActivityId.size() - 1));
				// A MainActivity lists its tabs when its flipper has more than two children. The
				// children from index 1 onward are logged by the last "/" segment of their name.
				if (_activity != null && !(_activity instanceof MainActivity)) {
					PLog.i("NaviStack Info", "current : " + mScreenName.get(mActivityId.size() - 1));
				} else {
					MainActivity _subActivity = (MainActivity) _activity;
					_subActivity.displayStackInfo();
					String actionType = CommonLibUtil.getActionTypeString(Integer.parseInt(_subActivity.actionType));

					ViewFlipper viewFlipper = _subActivity.getSubViewFlipper();

					if (viewFlipper != null) {

						if (viewFlipper.getChildCount() - 1 > 1) {
							PLog.i("NaviStack Info", "current : " + mScreenName.get(mActivityId.size() - 1) + " / TAB | " + actionType);
							for (int i = 1; i < viewFlipper.getChildCount(); i++) {

								MPWebView _webView = (MPWebView) viewFlipper.getChildAt(i);
								String[] array = _webView.getName().split("\\/");

								PLog.i("NaviStack Info", "       -> ( " + i + ") " + array[array.length - 1] + "\n");
							}
						} else {
							PLog.i("NaviStack Info", "current : " + mScreenName.get(mActivityId.size() - 1) + "  " + actionType);
						}
					}

				}

			} else {
				PLog.i("NaviStack Info", "current : ");
			}

			synchronized (mActivityId) {
				// The clone is reversed so entries print from top to bottom, while iterCount
				// counts down from the last index in step. An exception on any entry is swallowed,
				// and printing moves on to the next one.
				CopyOnWriteArrayList<Integer> mArray = (CopyOnWriteArrayList<Integer>) mActivityId.clone();
				Object[] objsArray = mArray.toArray();
				for (int i = 0; i < objsArray.length; i++) {
					mArray.set(i, (Integer) objsArray[objsArray.length - 1 - i]);
				}

				Iterator<Integer> iterator = mArray.iterator();
				int iterCount = mArray.size() - 1;
				while (iterator.hasNext()) {
					try {
						Integer activityId = iterator.next();

						if (mActivityId.size() > iterCount) {
							Activity activity = getCurrentActivityByIndex(iterCount);

							if (activity != null && !(activity instanceof MainActivity)) {
								PLog.i("NaviStack Info", "[ " + activityId + "]->" + mScreenName.get(iterCount));
							} else {
								MainActivity subActivity = (MainActivity) activity;

								String actionType = CommonLibUtil.getActionTypeString(Integer.parseInt(subActivity.actionType));

								ViewFlipper viewFlipper = subActivity.getSubViewFlipper();

								if (viewFlipper != null) {
									if (viewFlipper.getChildCount() - 1 > 1) {
										PLog.i("NaviStack Info", "[ " + activityId + "] " + mScreenName.get(iterCount) + " / TAB | " + actionType);
										for (int i = 1; i < viewFlipper.getChildCount(); i++) {

											MPWebView _webView = (MPWebView) viewFlipper.getChildAt(i);
											String[] array = _webView.getName().split("\\/");

											PLog.i("NaviStack Info", "       -> ( " + i + ") " + array[array.length - 1] + "\n");
										}
									} else {
										PLog.i("NaviStack Info", "[ " + activityId + "]->" + mScreenName.get(iterCount) + "  " + actionType);
									}
								}
							}
							iterCount--;
						}
					} catch (Exception e) {
					}
				}
			}
			PLog.i("NaviStack Info",
					"================================================================================\n");
		}

		// Memory figures are logged only when the top is a MainActivity or null.
		// Utils.MemoryInfo's result is parsed as JSON, and each key is logged in Kbyte.
		if (PLog.setLevel < PLog.NONE) {

			try {
				if (mActivityId.size() > 0) {
					Activity activity = getCurrentActivityByIndex(mActivityId.size() - 1);

					if (activity == null || activity instanceof MainActivity) {
						PLog.i("Memory Info",
								"================================= Memory Info ==================================");
						JSONObject infoObj = new JSONObject(Utils.MemoryInfo(activity));

						for (Iterator iterator = infoObj.keys(); iterator.hasNext();) {
							String key = (String) iterator.next();

							PLog.i("Memory Info", key + "\t: " + infoObj.getString(key) + " Kbyte");
						}
						PLog.i("Memory Info",
								"================================================================================");
					}
				}
			} catch (JSONException e) {
				PLog.printTrace(e);
			}
		}

	}

	/**
	 * Goes from bottom to top and adds only MainActivity entries. Because each lookup is by id, a
	 * repeated id resolves to its first occurrence.
	 */
	public JSONArray getStack2JSONArray() {
		JSONArray array = new JSONArray();
		Activity activity;

		for (int i = 0; i < mActivityId.size(); i++) {
			activity = getCurrentActivity(mActivityId.get(i));

			if (activity instanceof MainActivity) {
				try {
					array.put(((MainActivity) activity).getStack2JSON());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return array;
	}

	/**
	 * 액티비티의 이전 스택의 액티비티를 반환한다.
	 * 
	 * @param index
	 *            액티비티 ID
	 * @return Activity 이전 액티비티
	 */
	public Activity getPrevActivity(int index) {

		// When ids repeat, the last match wins. The method returns the entry just below it, or
		// null when the id is at the bottom or absent.
		int prevIndex = -1;

		for (int i = 0; i < mActivityId.size(); i++) {

			if (mActivityId.get(i).intValue() == index) {
				prevIndex = i - 1;
			}
		}

		// 이전 액비비티가 없는 경우 null를 반환
		if (prevIndex < 0) {
			return null;
		}

		return mActivities.get(prevIndex);

	}

	/**
	 * Scans the children from last to first and stores the name of the first MPWebView found. If
	 * there is none, the previous page stays unchanged.
	 */
	public void setPrevPage(ViewFlipper _mainLayout) {
		MPWebView _webView = null;
		View _child;

		for (int i = _mainLayout.getChildCount(); i > 0; i--) {
			_child = _mainLayout.getChildAt(i - 1);
			if (_child instanceof MPWebView) {
				_webView = (MPWebView) _child;
				setPrevPage(_webView.getName());
				break;
			}
		}
	}

	public void setPrevPage(String strPrevUrl) {
		this.m_strPrevPage = strPrevUrl;
		Logger.print(m_strPrevPage);
	}

	public String getPrevPage() {
		return m_strPrevPage;
	}

	/**
	 * Dismisses each MainActivity's loading dialog and clears its reference so it is not dismissed
	 * again.
	 */
	public void removeLoadingDialog() {
		synchronized (mActivities) {
			Iterator<Activity> iterator = this.mActivities.iterator();
			while (iterator.hasNext()) {
				Activity activity = iterator.next();
				if (activity instanceof MainActivity) {
					LoadingProgressDialog loadingProgressDialog = ((MainActivity) activity).getLoadingProgressDialog();
					if (loadingProgressDialog != null) {
						loadingProgressDialog.dismiss();
						((MainActivity) activity).setLoadingProgressDialog(null);
					}
				}
			}
		}
	}

}
