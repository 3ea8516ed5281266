/*
 * Shows date and time pickers for a WebView page and reports the choice back by loading a
 * JavaScript call to WNResponseDatePicker, passing the callback name and a quoted JSON string.
 * showPicker hosts the picker in a DialogFragment through the activity's FragmentManager, while
 * showPickerOld builds an AlertDialog and shows it directly. Both choose a time builder for type
 * codes 1 and 2 and a date builder for every other code. The builders parse compact digit strings
 * for the initial value and the limits, attach listeners that format the result, and set one
 * shared static flag so that only one picker exists at a time. A selection, a cancel, a
 * time-picker dismissal or a failed fragment transaction clears that flag again, and the cancel
 * paths can also report a FAIL status to the page.
 */
package m.client.library.addon.popup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TimePicker;

import java.util.Calendar;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so every picker shown from any activity shares the single flag below.
 */
public class DatePickerUtils {
	/**
	 * Becomes true when a builder returns a picker and stays true until that picker reports a
	 * selection, a cancel or, for time pickers, a dismissal. While it is true every builder
	 * returns null, and showPicker then logs and shows nothing.
	 */
	private static boolean duplicateEventCheck = false;

	/**
	 * Entry point for the fragment-hosted picker. Type 1 gives a 12-hour time picker, type 2 a
	 * 24-hour one, and any other code a date picker whose fields are chosen inside getDatePicker.
	 * cancelEvent decides whether cancels are reported and whether successes carry a status field;
	 * weekShowType and langSet pass straight through to the date picker.
	 */
	@SuppressLint("NewApi")
	public static void showPicker(final AbstractActivity activity, final String callBackFuncName, final int type, final String initialDate, final String minDate, final String maxDate,
				final WebView web, final boolean cancelEvent, final int weekShowType, int interval, final String langSet) {

		DialogFragment newFragment = null;
		
		// A minute step is kept only if it divides an hour evenly. For example, 15 stays 15, while
		// 7 becomes 0 because 60 % 7 is 4. Zero and negative steps are left as they are, and the
		// time builders do not snap to them.
		if(interval>0){
			if(60 % interval!=0){
				interval = 0;
			}
		}
		
		// A null initial value skips the type switch, so even types 1 and 2 get a date picker. It
		// is built with empty strings, so every field falls back to today and every limit keeps
		// its default.
		if(initialDate!=null){
			switch (type) {
			case 1: {
				// 시.분
				newFragment = getTimePicker(callBackFuncName, activity, initialDate, false, web, cancelEvent, interval);
				break;
			}
			case 2: {
				// Simple 24h Time Picker H.M
				newFragment = getTimePicker(callBackFuncName, activity, initialDate, true, web, cancelEvent, interval);
				break;
			}
			default:
				newFragment = getDatePicker(callBackFuncName, activity, initialDate, minDate, maxDate, type, web, cancelEvent, weekShowType, langSet);
			}
		}else {
			newFragment = getDatePicker(callBackFuncName, activity, "", "", "", type, web, cancelEvent, weekShowType, langSet);
		}
		
		// The builders return null only while the flag is set, so null here means another picker
		// is still active. Nothing is shown and no callback is sent.
		if(newFragment==null){
			Logger.e("Duplicate picker!");
			return;
		}
		
		Point size = new Point();
		((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		
		try {
			FragmentManager manager = activity.getFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			
			// Any fragment still registered under the "dialog" tag is removed in the same
			// transaction, so the new picker replaces it instead of sitting on top of it.
			Fragment prev = manager.findFragmentByTag("dialog");
			if (prev != null) {
				transaction.remove(prev);
			}

			// Putting the transaction on the back stack lets the Back key reverse it and remove
			// the picker fragment.
			transaction.addToBackStack(null);

			// Create and show the dialog
			transaction.add(newFragment, "dialog");
			// commitAllowingStateLoss lets the commit go through even after the activity has saved
			// its state; in that case the picker is not part of the saved state.
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			// If the transaction throws, the flag set by the builder is cleared and the page is
			// told of a cancel, so a later request can still open a picker.
			PLog.printTrace(e);
			datePickerDuplicateInit();
			cancelEvent(callBackFuncName, activity, web, cancelEvent);
		}
	}
	
	
	/**
	 * Uses the same dispatch as showPicker, but the picker is a plain AlertDialog that is shown at
	 * once and returned. The result is null when another picker is active, and nothing is logged
	 * in that case.
	 */
	public static AlertDialog showPickerOld(final Activity activity, final String callBackFuncName, final int type, final String initialDate, final String minDate, final String maxDate,
			final WebView web, final boolean cancelEvent, final int weekShowType, int interval, final String langSet) {

		AlertDialog newFragment = null;
		
		if(interval>0){
			if(60 % interval!=0){
				interval = 0;
			}
		}
		
		if(initialDate!=null){
			switch (type) {
			case 1: {
				// 시.분
				newFragment = getTimePickerOld(callBackFuncName, activity, initialDate, false, web, cancelEvent, interval);
				break;
			}
			case 2: {
				// Simple 24h Time Picker H.M
				newFragment = getTimePickerOld(callBackFuncName, activity, initialDate, true, web, cancelEvent, interval);
				break;
			}
			default:
				newFragment = getDatePickerOld(callBackFuncName, activity, initialDate, minDate, maxDate, type, web, cancelEvent, weekShowType, langSet);
			}
		}else {
			newFragment = getDatePickerOld(callBackFuncName, activity, "", "", "", type, web, cancelEvent, weekShowType, langSet);
		}
		
		// show() is skipped for a null dialog, which is returned to the caller unchanged.
		if(newFragment!=null){
			newFragment.show();
		}
		
		return newFragment;
	}	
	

	
	
	/**
	 * Builds the dialog form of the date picker. A string is read only when its length matches the
	 * format for the type, and it must then be all digits because Integer.parseInt is applied
	 * without a guard. Months are stored zero-based, with January as 0. Being static synchronized,
	 * this method and getDatePicker share the class monitor, so the flag check at the top and the
	 * write at the end cannot interleave between two date-builder calls.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static synchronized AlertDialog getDatePickerOld(final String callBackFuncName, final Activity callerActivity, String initialDate,
			String minDate, String maxDate, int type, final WebView web, final boolean cancelEvent, int weekShowType, String langSet) {
		
		if(duplicateEventCheck) return null;

		final Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		final int pickerType;

		final boolean reverseFlag;

		// reverseFlag marks the formats that put the year last: 5 is MMyyyy and 9 is ddMMyyyy, and
		// the default branch reads the latter as day, month, year. The flag is also passed on to
		// the dialog.
		switch (type) {
		case 5: // MMyyyy
		case 9: // ddMMyyyy
			reverseFlag = true;
			break;
		case 4: // yyyyMM
		case 8:
		default: // yyyyMMdd
			reverseFlag = false;
			break;
		}

		DatePickerDialog.OnDateSetListener onDateSetListener;

		// Min/Max defaults

		int minYear = 1901;
		int minMonth = 1;
		int minDay = 1;
		// The limits default to 1901/1/1 through 2037/12/31. The year-month and full-date branches
		// restore these values whenever a limit string has the wrong length or an out-of-range
		// month or day.
		int maxYear = 2037;
		int maxMonth = 12;
		int maxDay = 31;

		switch (type) {
		case 6: {// yy년
			// Year-only picker. Each string counts only when it is exactly four characters long,
			// e.g. "2024"; otherwise today's year or the 1901 and 2037 bounds are used. Month and
			// day stay at today's values.
			year = (initialDate.length() == 4) ? Integer.parseInt(initialDate) : year;
			minYear = (minDate.length() == 4) ? Integer.parseInt(minDate) : 1901;
			maxYear = (maxDate.length() == 4) ? Integer.parseInt(maxDate) : 2037;
			
			onDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int weekday, boolean isNegative) {
					// The flag is cleared before branching, so the slot is freed whether the user
					// confirmed or chose the negative action.
					datePickerDuplicateInit();
					if (isNegative) {
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					} else {
						// Sends the year as a string, e.g. {"dateInfo":{"yyyy":"2024"}}, with
						// "status":"SUCCESS" added inside dateInfo when cancelEvent is set.
						String _year = String.valueOf(year);
						
						JSONObject dateInfo = new JSONObject();
						try {
							if(cancelEvent) dateInfo.put("status", "SUCCESS");
							dateInfo.put("yyyy", _year);
						} catch (JSONException e) {
							PLog.printTrace(e);
						}
						
						JSONObject resultObj = new JSONObject();
						try {
							resultObj.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// JSONObject.quote turns the JSON into a JavaScript string literal, so the
						// page receives WNResponseDatePicker(cb, "{\"dateInfo\":...}").
						// callBackFuncName is inserted as is and must be valid script where it
						// stands.
						final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
								.append(JSONObject.quote(resultObj.toString())).append(")");
						// WebView calls belong on the UI thread, so loadUrl is posted through the
						// activity instead of being called from the listener directly.
						callerActivity.runOnUiThread(new Runnable() {
							public void run() {
								web.loadUrl(tempBuff.toString());
							}
						});
					}
				}
			};
			
			pickerType = 1;
			break;
		}

		case 8: {// dd일
			// Day-only picker. A two-digit initial day also sets month to 0 (January) and leaves
			// the year at today's. The initial value is handled first because a two-digit min or
			// max day takes its month and year from the values computed here, so both limits fall
			// in that same month.
			if (initialDate.length() == 2) {
				day = Integer.parseInt(initialDate);
				month = 0;
			}

			if (minDate.length() == 2) {
				minDay = Integer.parseInt(minDate);
				minMonth = month;
				minYear = year;
			}

			if (maxDate.length() == 2) {
				maxDay = Integer.parseInt(maxDate);
				maxMonth = month;
				maxYear = year;
			}

			pickerType = 4;
			
			onDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int weekday, boolean isNegative) {
					datePickerDuplicateInit();
					if (isNegative) {
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					} else {
						// Pads the day to two digits, so 5 is sent as "05" under the key dd.
						String _day = (dayOfMonth>9)?String.valueOf(dayOfMonth):"0"+dayOfMonth;
						
						JSONObject dateInfo = new JSONObject();
						try {
							if(cancelEvent) dateInfo.put("status", "SUCCESS");
							dateInfo.put("dd", _day);
						} catch (JSONException e) {
							PLog.printTrace(e);
						}
						
						JSONObject resultObj = new JSONObject();
						try {
							resultObj.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
								.append(JSONObject.quote(resultObj.toString())).append(")");
						callerActivity.runOnUiThread(new Runnable() {
							public void run() {
								web.loadUrl(tempBuff.toString());
							}
						});
					}
				}
			};
			
			break;
		}

		case 7: {// mm월
			// Month-only picker. Two-digit strings are one-based on input and stored zero-based,
			// so "03" becomes 2. A min or max month pins that limit's year to the current year.
			// Month values are not range-checked in this branch.
			if (initialDate.length() == 2) {
				month = Integer.parseInt(initialDate) - 1;
			}

			if (minDate.length() == 2) {
				minMonth = Integer.parseInt(minDate) - 1;
				minYear = year;
			}

			if (maxDate.length() == 2) {
				maxMonth = Integer.parseInt(maxDate) - 1;
				maxYear = year;
			}

			pickerType = 2;
			
			onDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int weekday, boolean isNegative) {
					datePickerDuplicateInit();
					if (isNegative) {
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					} else {
						// Converts the picker's zero-based month back to one-based and pads it, so
						// index 2 is sent as "03" under MM.
						monthOfYear += 1;
						String _month = (monthOfYear>9)?String.valueOf(monthOfYear):"0"+monthOfYear;
						
						JSONObject dateInfo = new JSONObject();
						try {
							if(cancelEvent) dateInfo.put("status", "SUCCESS");
							dateInfo.put("MM", _month);
						} catch (JSONException e) {
							PLog.printTrace(e);
						}
						
						JSONObject resultObj = new JSONObject();
						try {
							resultObj.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
								.append(JSONObject.quote(resultObj.toString())).append(")");
						callerActivity.runOnUiThread(new Runnable() {
							public void run() {
								web.loadUrl(tempBuff.toString());
							}
						});
					}
				}
			};
			
			break;
		}

		// Year-month picker. Six-character strings are read as yyyyMM, or as MMyyyy for type 5. An
		// out-of-range month leaves the initial value at today and resets a limit to its default.
		// For example, minDate "201913" for type 4 becomes 1901 and 1, while "201903" gives year
		// 2019 and month index 2.
		case 4: // Date Spinner YYYYMM
		case 5: // Date Spinner MMYYYY
			if (initialDate.length() == 6) {
				if (reverseFlag) {
					int tempMonth = Integer.parseInt(initialDate.substring(0, 2));
					int tempYear = Integer.parseInt(initialDate.substring(2, 6));

					if (tempMonth > 12 || tempMonth < 1) {
					} else {
						month = tempMonth - 1;
						year = tempYear;
					}
				} else {
					int tempYear = Integer.parseInt(initialDate.substring(0, 4));
					int tempMonth = Integer.parseInt(initialDate.substring(4, 6));

					if (tempMonth > 12 || tempMonth < 1) {
					} else {
						month = tempMonth - 1;
						year = tempYear;
					}
				}
			}

			if (minDate.length() == 6) {
				if (reverseFlag) {
					int tempMonth = Integer.parseInt(minDate.substring(0, 2));

					// The year is assigned before the month is validated, which is why the invalid
					// branch must set minYear back to 1901.
					minYear = Integer.parseInt(minDate.substring(2, 6));

					if (tempMonth > 12 || tempMonth < 1) {
						minYear = 1901;
						minMonth = 1;
					} else {
						minMonth = tempMonth - 1;
					}
				} else {
					int tempMonth;
					minYear = Integer.parseInt(minDate.substring(0, 4));
					tempMonth = Integer.parseInt(minDate.substring(4, 6));

					if (tempMonth > 12 || tempMonth < 1) {
						minYear = 1901;
						minMonth = 1;
					} else {
						minMonth = tempMonth - 1;
					}
				}
			} else {
				minYear = 1901;
				minMonth = 1;
			}

			if (maxDate.length() == 6) {
				if (reverseFlag) {
					int tempMonth = Integer.parseInt(maxDate.substring(0, 2));

					// As with the minimum, the year is taken before the month check, so an invalid
					// month also discards the parsed year.
					maxYear = Integer.parseInt(maxDate.substring(2, 6));

					if (tempMonth > 12 || tempMonth < 1) {
						maxYear = 2037;
						maxMonth = 12;
					} else {
						maxMonth = tempMonth - 1;
					}
				} else {
					int tempMonth;
					maxYear = Integer.parseInt(maxDate.substring(0, 4));
					tempMonth = Integer.parseInt(maxDate.substring(4, 6));

					if (tempMonth > 12 || tempMonth < 1) {
						maxYear = 2037;
						maxMonth = 12;
					} else {
						maxMonth = tempMonth - 1;
					}
				}
			} else {
				maxYear = 2037;
				maxMonth = 12;
			}
			
			onDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int weekday, boolean isNegative) {
					datePickerDuplicateInit();
					if (isNegative) {
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					} else {
						// Sends both fields, e.g. year 2024 and month index 11 become yyyy "2024"
						// and MM "12".
						monthOfYear += 1;
						String _year = String.valueOf(year);
						String _month = (monthOfYear>9)?String.valueOf(monthOfYear):"0"+monthOfYear;
						
						JSONObject dateInfo = new JSONObject();
						try {
							if(cancelEvent) dateInfo.put("status", "SUCCESS");
							dateInfo.put("yyyy", _year).put("MM", _month);
						} catch (JSONException e) {
							PLog.printTrace(e);
						}
						
						JSONObject resultObj = new JSONObject();
						try {
							resultObj.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
								.append(JSONObject.quote(resultObj.toString())).append(")");
						callerActivity.runOnUiThread(new Runnable() {
							public void run() {
								web.loadUrl(tempBuff.toString());
							}
						});
					}
				}
			};
			
			pickerType = 3;
			break;

		// Full-date picker for every code not matched above. That includes 9 and, when showPicker
		// received a null initial value, the time codes 1 and 2. Eight-character strings are
		// checked only for month 1..12 and day 1..31, so a day such as 31 in February passes the
		// check and goes to the dialog as is.
		default: { // yy년 mm월 dd일

			if (initialDate.length() == 8) {
				if (reverseFlag) {

					// For ddMMyyyy the slices run from the end: "05032024" gives day 5, month 3
					// (stored as index 2) and year 2024.
					int tempYear = Integer.parseInt(initialDate.substring(4, 8));
					int tempMonth = Integer.parseInt(initialDate.substring(2, 4));
					int tempDay = Integer.parseInt(initialDate.substring(0, 2));

					if (tempMonth > 12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {

					} else {
						year = tempYear;
						month = tempMonth - 1;
						day = tempDay;
					}
				} else {

					int tempYear = Integer.parseInt(initialDate.substring(0, 4));
					int tempMonth = Integer.parseInt(initialDate.substring(4, 6));
					int tempDay = Integer.parseInt(initialDate.substring(6, 8));

					if (tempMonth > 12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {

					} else {
						year = tempYear;
						month = tempMonth - 1;
						day = tempDay;
					}
				}
			}

			if (minDate.length() == 8) {
				if (reverseFlag) {

					int tempYear = Integer.parseInt(minDate.substring(4, 8));
					int tempMonth = Integer.parseInt(minDate.substring(2, 4));
					int tempDay = Integer.parseInt(minDate.substring(0, 2));

					// An invalid limit falls back to the whole default bound, not only the bad
					// field.
					if (tempMonth > 12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {
						minYear = 1901;
						minMonth = 1;
						minDay = 1;
					} else {
						minYear = tempYear;
						minMonth = tempMonth - 1;
						minDay = tempDay;
					}
				} else {
					int tempYear = Integer.parseInt(minDate.substring(0, 4));
					int tempMonth = Integer.parseInt(minDate.substring(4, 6));
					int tempDay = Integer.parseInt(minDate.substring(6, 8));

					if (tempMonth > 12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {
						minYear = 1901;
						minMonth = 1;
						minDay = 1;
					} else {
						minYear = tempYear;
						minMonth = tempMonth - 1;
						minDay = tempDay;
					}
				}
			} else {
				minYear = 1901;
				minMonth = 1;
				minDay = 1;
			}

			if (maxDate.length() == 8) {
				if (reverseFlag) {

					int tempYear = Integer.parseInt(maxDate.substring(4, 8));
					int tempMonth = Integer.parseInt(maxDate.substring(2, 4));
					int tempDay = Integer.parseInt(maxDate.substring(0, 2));

					if (tempMonth > 12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {
						maxYear = 2037;
						maxMonth = 12;
						maxDay = 31;
					} else {
						maxYear = tempYear;
						maxMonth = tempMonth - 1;
						maxDay = tempDay;
					}
				} else {
					int tempYear = Integer.parseInt(maxDate.substring(0, 4));
					int tempMonth = Integer.parseInt(maxDate.substring(4, 6));
					int tempDay = Integer.parseInt(maxDate.substring(6, 8));

					if (tempMonth >12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {
						maxYear = 2037;
						maxMonth = 12;
						maxDay = 31;
					} else {
						maxYear = tempYear;
						maxMonth = tempMonth - 1;
						maxDay = tempDay;
					}
				}
			} else {
				maxYear = 2037;
				maxMonth = 12;
				maxDay = 31;
			}

			pickerType = 7;
			
			onDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int weekday, boolean isNegative) {
					datePickerDuplicateInit();
					if (isNegative) {
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					} else {
						// Each field is padded separately. Year 2024, month index 0 and day 9
						// become "2024", "01" and "09".
						monthOfYear += 1;
						String _year = String.valueOf(year);
						String _month = (monthOfYear>9)?String.valueOf(monthOfYear):"0"+monthOfYear;
						String _day = (dayOfMonth>9)?String.valueOf(dayOfMonth):"0"+dayOfMonth;
					
						JSONObject dateInfo = new JSONObject();
						try {
							if(cancelEvent) dateInfo.put("status", "SUCCESS");
							
							// week is included only when the dialog reports a weekday from 0 to 6;
							// any other value leaves the key out, so the page must treat it as
							// optional.
							if (weekday >= 0 && weekday <= 6) {
								dateInfo.put("yyyy", _year).put("MM", _month).put("dd", _day).put("week", weekday);
							} else {
								dateInfo.put("yyyy", _year).put("MM", _month).put("dd", _day);
							}
						} catch (JSONException e) {
							PLog.printTrace(e);
						}
						
						JSONObject resultObj = new JSONObject();
						try {
							resultObj.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
								.append(JSONObject.quote(resultObj.toString())).append(")");
						callerActivity.runOnUiThread(new Runnable() {
							public void run() {
								web.loadUrl(tempBuff.toString());
							}
						});
					}
				}
			};
			
			break;
		}
		}
		
		// The themed context, listener and parsed values all go to the custom dialog. pickerType
		// records the branch taken: 1 for year, 2 for month, 3 for year-month, 4 for day and 7 for
		// a full date.
		ContextThemeWrapper cw = getTheme(callerActivity);
		
		DatePickerDialog dialog = new DatePickerDialog(cw, onDateSetListener, pickerType, year, month, day, minYear, minMonth, minDay, maxYear, maxMonth, maxDay, reverseFlag, weekShowType, langSet);
		
		// A dialog cancel, such as Back, clears the flag and reports the cancel. No dismiss
		// listener is attached here, unlike the time pickers.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				datePickerDuplicateInit();
				cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
			}
		});
		
		// The flag is set only after the dialog is fully built, just before it is returned.
		duplicateEventCheck = true;
		
		return dialog;
	}	
	
	
	/**
	 * Fragment counterpart of getDatePickerOld with the same parsing rules per type. The values
	 * are stored in the fragment's arguments Bundle instead of being passed to a constructor,
	 * while the context and listeners are attached through setters.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static synchronized DatePickerFragment getDatePicker(final String callBackFuncName, final Activity callerActivity, String initialDate,
			String minDate, String maxDate, int type, final WebView web, final boolean cancelEvent, int weekShowType, String langSet) {

		if(duplicateEventCheck) return null;

		final Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		final int pickerType;

		final boolean reverseFlag;

		switch (type) {
		case 5: // MMyyyy
		case 9: // ddMMyyyy
			reverseFlag = true;
			break;
		case 4: // yyyyMM
		case 8:
		default: // yyyyMMdd
			reverseFlag = false;
			break;
		}

		DatePickerDialog.OnDateSetListener onDateSetListener = null;

		// Min/Max defaults

		int minYear = 1901;
		int minMonth = 1;
		int minDay = 1;
		int maxYear = 2037;
		int maxMonth = 12;
		int maxDay = 31;

		switch (type) {
		case 6: {// yy년
			// Here a wrong-length limit simply leaves the default 1901 or 2037 in place, which
			// gives the same result as the ternaries in the dialog version.
			if (initialDate.length() == 4) {
				year = Integer.parseInt(initialDate);
			}

			if (minDate.length() == 4) {
				minYear = Integer.parseInt(minDate);
			}

			if (maxDate.length() == 4) {
				maxYear = Integer.parseInt(maxDate);
			}

			pickerType = 1;
			
			onDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int weekday, boolean isNegative) {
					datePickerDuplicateInit();
					if (isNegative) {
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					} else {
						// The same year-only payload as in the dialog version, delivered to the
						// page through the UI thread.
						String _year = String.valueOf(year);
						
						JSONObject dateInfo = new JSONObject();
						try {
							if(cancelEvent) dateInfo.put("status", "SUCCESS");
							dateInfo.put("yyyy", _year);
						} catch (JSONException e) {
							PLog.printTrace(e);
						}
						
						JSONObject resultObj = new JSONObject();
						try {
							resultObj.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
								.append(JSONObject.quote(resultObj.toString())).append(")");
						callerActivity.runOnUiThread(new Runnable() {
							public void run() {
								web.loadUrl(tempBuff.toString());
							}
						});
					}
				}
			};
			
			break;
		}

		case 8: {// dd일
			if (initialDate.length() == 2) {
				// Setting month to 0 before the limits are read makes a two-digit min or max day
				// fall in January whenever an initial day was given, and in the current month
				// otherwise.
				day = Integer.parseInt(initialDate);
				month = 0;
			}

			if (minDate.length() == 2) {
				minDay = Integer.parseInt(minDate);
				minMonth = month;
				minYear = year;
			}

			if (maxDate.length() == 2) {
				maxDay = Integer.parseInt(maxDate);
				maxMonth = month;
				maxYear = year;
			}

			pickerType = 4;
			
			onDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int weekday, boolean isNegative) {
					datePickerDuplicateInit();
					if (isNegative) {
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					} else {
						// The day is sent alone under dd, padded to two digits.
						String _day = (dayOfMonth>9)?String.valueOf(dayOfMonth):"0"+dayOfMonth;
						
						JSONObject dateInfo = new JSONObject();
						try {
							if(cancelEvent) dateInfo.put("status", "SUCCESS");
							dateInfo.put("dd", _day);
						} catch (JSONException e) {
							PLog.printTrace(e);
						}
						
						JSONObject resultObj = new JSONObject();
						try {
							resultObj.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
								.append(JSONObject.quote(resultObj.toString())).append(")");
						callerActivity.runOnUiThread(new Runnable() {
							public void run() {
								web.loadUrl(tempBuff.toString());
							}
						});
					}
				}
			};
			
			break;
		}

		case 7: {// mm월
			if (initialDate.length() == 2) {
				// Subtracting one makes the stored month zero-based; "12" becomes 11.
				month = Integer.parseInt(initialDate) - 1;
			}

			if (minDate.length() == 2) {
				minMonth = Integer.parseInt(minDate) - 1;
				minYear = year;
			}

			if (maxDate.length() == 2) {
				maxMonth = Integer.parseInt(maxDate) - 1;
				maxYear = year;
			}

			pickerType = 2;
			
			onDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int weekday, boolean isNegative) {
					datePickerDuplicateInit();
					if (isNegative) {
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					} else {
						// The month is shifted back to one-based before padding, so the page sees
						// "01" through "12".
						monthOfYear += 1;
						String _month = (monthOfYear>9)?String.valueOf(monthOfYear):"0"+monthOfYear;
						
						JSONObject dateInfo = new JSONObject();
						try {
							if(cancelEvent) dateInfo.put("status", "SUCCESS");
							dateInfo.put("MM", _month);
						} catch (JSONException e) {
							PLog.printTrace(e);
						}
						
						JSONObject resultObj = new JSONObject();
						try {
							resultObj.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
								.append(JSONObject.quote(resultObj.toString())).append(")");
						callerActivity.runOnUiThread(new Runnable() {
							public void run() {
								web.loadUrl(tempBuff.toString());
							}
						});
					}
				}
			};
			
			break;
		}

		case 4: // Date Spinner YYYYMM
		case 5: // Date Spinner MMYYYY
			// The parsing is the same as the dialog version: yyyyMM, or MMyyyy when reverseFlag is
			// set for type 5, with out-of-range months ignored for the initial value and reset to
			// the defaults for the limits.
			if (initialDate.length() == 6) {
				if (reverseFlag) {
					int tempMonth = Integer.parseInt(initialDate.substring(0, 2));
					int tempYear = Integer.parseInt(initialDate.substring(2, 6));

					if (tempMonth > 12 || tempMonth < 1) {
					} else {
						month = tempMonth - 1;
						year = tempYear;
					}
				} else {
					int tempYear = Integer.parseInt(initialDate.substring(0, 4));
					int tempMonth = Integer.parseInt(initialDate.substring(4, 6));

					if (tempMonth > 12 || tempMonth < 1) {
					} else {
						month = tempMonth - 1;
						year = tempYear;
					}
				}
			}

			if (minDate.length() == 6) {
				if (reverseFlag) {
					int tempMonth = Integer.parseInt(minDate.substring(0, 2));

					// The year is parsed before the month check, and the invalid branch overwrites
					// it with 1901.
					minYear = Integer.parseInt(minDate.substring(2, 6));

					if (tempMonth > 12 || tempMonth < 1) {
						minYear = 1901;
						minMonth = 1;
					} else {
						minMonth = tempMonth - 1;
					}
				} else {
					int tempMonth;
					minYear = Integer.parseInt(minDate.substring(0, 4));
					tempMonth = Integer.parseInt(minDate.substring(4, 6));

					if (tempMonth > 12 || tempMonth < 1) {
						minYear = 1901;
						minMonth = 1;
					} else {
						minMonth = tempMonth - 1;
					}
				}
			} else {
				minYear = 1901;
				minMonth = 1;
			}

			if (maxDate.length() == 6) {
				if (reverseFlag) {
					int tempMonth = Integer.parseInt(maxDate.substring(0, 2));

					maxYear = Integer.parseInt(maxDate.substring(2, 6));

					if (tempMonth > 12 || tempMonth < 1) {
						maxYear = 2037;
						maxMonth = 12;
					} else {
						maxMonth = tempMonth - 1;
					}
				} else {
					int tempMonth;
					maxYear = Integer.parseInt(maxDate.substring(0, 4));
					tempMonth = Integer.parseInt(maxDate.substring(4, 6));

					if (tempMonth > 12 || tempMonth < 1) {
						maxYear = 2037;
						maxMonth = 12;
					} else {
						maxMonth = tempMonth - 1;
					}
				}
			} else {
				maxYear = 2037;
				maxMonth = 12;
			}
			
			onDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int weekday, boolean isNegative) {
					datePickerDuplicateInit();
					if (isNegative) {
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					} else {
						// The result carries yyyy and MM only; the day chosen on the spinner is
						// not sent.
						monthOfYear += 1;
						String _year = String.valueOf(year);
						String _month = (monthOfYear>9)?String.valueOf(monthOfYear):"0"+monthOfYear;
						
						JSONObject dateInfo = new JSONObject();
						try {
							if(cancelEvent) dateInfo.put("status", "SUCCESS");
							dateInfo.put("yyyy", _year).put("MM", _month);
						} catch (JSONException e) {
							PLog.printTrace(e);
						}
						
						JSONObject resultObj = new JSONObject();
						try {
							resultObj.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
								.append(JSONObject.quote(resultObj.toString())).append(")");
						callerActivity.runOnUiThread(new Runnable() {
							public void run() {
								web.loadUrl(tempBuff.toString());
							}
						});
					}
				}
			};
			
			pickerType = 3;
			break;

		// Full-date branch with the same eight-character formats and month and day checks as the
		// dialog version.
		default: { // yy년 mm월 dd일

			if (initialDate.length() == 8) {
				if (reverseFlag) {

					int tempYear = Integer.parseInt(initialDate.substring(4, 8));
					int tempMonth = Integer.parseInt(initialDate.substring(2, 4));
					int tempDay = Integer.parseInt(initialDate.substring(0, 2));

					if (tempMonth > 12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {

					} else {
						year = tempYear;
						month = tempMonth - 1;
						day = tempDay;
					}
				} else {

					int tempYear = Integer.parseInt(initialDate.substring(0, 4));
					int tempMonth = Integer.parseInt(initialDate.substring(4, 6));
					int tempDay = Integer.parseInt(initialDate.substring(6, 8));

					if (tempMonth > 12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {

					} else {
						year = tempYear;
						month = tempMonth - 1;
						day = tempDay;
					}
				}
			}

			// With a valid minDate "01012000" for type 9, minYear becomes 2000, minMonth 0 and
			// minDay 1.
			if (minDate.length() == 8) {
				if (reverseFlag) {

					int tempYear = Integer.parseInt(minDate.substring(4, 8));
					int tempMonth = Integer.parseInt(minDate.substring(2, 4));
					int tempDay = Integer.parseInt(minDate.substring(0, 2));

					if (tempMonth > 12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {
						minYear = 1901;
						minMonth = 1;
						minDay = 1;
					} else {
						minYear = tempYear;
						minMonth = tempMonth - 1;
						minDay = tempDay;
					}
				} else {
					int tempYear = Integer.parseInt(minDate.substring(0, 4));
					int tempMonth = Integer.parseInt(minDate.substring(4, 6));
					int tempDay = Integer.parseInt(minDate.substring(6, 8));

					if (tempMonth > 12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {
						minYear = 1901;
						minMonth = 1;
						minDay = 1;
					} else {
						minYear = tempYear;
						minMonth = tempMonth - 1;
						minDay = tempDay;
					}
				}
			} else {
				minYear = 1901;
				minMonth = 1;
				minDay = 1;
			}

			if (maxDate.length() == 8) {
				if (reverseFlag) {

					int tempYear = Integer.parseInt(maxDate.substring(4, 8));
					int tempMonth = Integer.parseInt(maxDate.substring(2, 4));
					int tempDay = Integer.parseInt(maxDate.substring(0, 2));

					if (tempMonth > 12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {
						maxYear = 2037;
						maxMonth = 12;
						maxDay = 31;
					} else {
						maxYear = tempYear;
						maxMonth = tempMonth - 1;
						maxDay = tempDay;
					}
				} else {
					int tempYear = Integer.parseInt(maxDate.substring(0, 4));
					int tempMonth = Integer.parseInt(maxDate.substring(4, 6));
					int tempDay = Integer.parseInt(maxDate.substring(6, 8));

					if (tempMonth > 12 || tempMonth < 1 || tempDay > 31 || tempDay < 1) {
						maxYear = 2037;
						maxMonth = 12;
						maxDay = 31;
					} else {
						maxYear = tempYear;
						maxMonth = tempMonth - 1;
						maxDay = tempDay;
					}
				}
			} else {
				maxYear = 2037;
				maxMonth = 12;
				maxDay = 31;
			}

			pickerType = 7;
			
			onDateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int weekday, boolean isNegative) {
					datePickerDuplicateInit();
					if (isNegative) {
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					} else {
						monthOfYear += 1;
						String _year = String.valueOf(year);
						String _month = (monthOfYear>9)?String.valueOf(monthOfYear):"0"+monthOfYear;
						String _day = (dayOfMonth>9)?String.valueOf(dayOfMonth):"0"+dayOfMonth;
					
						JSONObject dateInfo = new JSONObject();
						try {
							if(cancelEvent) dateInfo.put("status", "SUCCESS");
							
							// The week key is added only for weekday values from 0 to 6.
							if (weekday >= 0 && weekday <= 6) {
								dateInfo.put("yyyy", _year).put("MM", _month).put("dd", _day).put("week", weekday);
							} else {
								dateInfo.put("yyyy", _year).put("MM", _month).put("dd", _day);
							}
						} catch (JSONException e) {
							PLog.printTrace(e);
						}
						
						JSONObject resultObj = new JSONObject();
						try {
							resultObj.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
								.append(JSONObject.quote(resultObj.toString())).append(")");
						callerActivity.runOnUiThread(new Runnable() {
							public void run() {
								web.loadUrl(tempBuff.toString());
							}
						});
					}
				}
			};
			
			break;
		}
		}

		// The themed context is handed to the fragment through setContext.
		ContextThemeWrapper cw = getTheme(callerActivity);

		final DatePickerFragment dialog = new DatePickerFragment();
		dialog.setContext(cw);
		dialog.setOnDateSetListener(onDateSetListener);
		
		// Supply num input as an argument.
		Bundle args = new Bundle();
		// Keys stored for DatePickerFragment: the limits use low_ and max_ prefixes, months are
		// zero-based wherever a string was parsed, and weekShowType is stored under focusType.
		args.putInt("yy", year);
		args.putInt("mm", month);
		args.putInt("dd", day);
		args.putInt("low_yy", minYear);
		args.putInt("low_mm", minMonth);
		args.putInt("low_dd", minDay);
		args.putInt("max_yy", maxYear);
		args.putInt("max_mm", maxMonth);
		args.putInt("max_dd", maxDay);
		args.putInt("pickerType", pickerType);
		args.putBoolean("reverseFlag", reverseFlag);
		args.putInt("focusType", weekShowType);
		args.putString("langSet", langSet);
		dialog.setArguments(args);
		
		// A cancel clears the flag and reports it, the same as in the dialog version.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				datePickerDuplicateInit();
				cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
			}
		});
		
		
		// The flag is set only once the fragment, its arguments and its listeners are all in
		// place.
		duplicateEventCheck = true;
		
		return dialog;
	}
	
	/**
	 * Reports a cancel to the page only when cancelEvent is true; otherwise the page hears
	 * nothing. The payload is {"status":"FAIL","error":"cancel."} and is not wrapped in dateInfo,
	 * so the page reads the status at the top level for a cancel and inside dateInfo for a
	 * success.
	 */
	private static void cancelEvent(final String callBackFuncName, final Activity callerActivity, final WebView web, boolean cancelEvent) {
		if(cancelEvent){
			final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(");
			
			JSONObject error = new JSONObject();
			try {
				error.put("status", "FAIL");
				error.put("error", "cancel.");
			} catch (JSONException e) {
				PLog.printTrace(e);
			}
			
			// The error JSON is quoted in the same way as success results, so the page always
			// receives a string argument.
			tempBuff.append(callBackFuncName).append(", ").append(JSONObject.quote(error.toString())).append(")");
			
			callerActivity.runOnUiThread(new Runnable() {
				public void run() {
					web.loadUrl(tempBuff.toString());
				}
			});
		}
	}
	
	/** A picker fragment recreated by the FragmentManager without its context closes and lets pickers show again */
	static void closeRecreatedPicker(DialogFragment picker) {
		picker.setShowsDialog(false);
		picker.dismissAllowingStateLoss();
		// Clearing the flag after the dismissal lets the next showPicker call build a new picker
		// instead of getting null.
		datePickerDuplicateInit();
	}

	/**
	 * The single reset point, used by every listener, by closeRecreatedPicker and by the
	 * showPicker failure path.
	 */
	private static void datePickerDuplicateInit(){
		duplicateEventCheck = false;
	}

	/**
	 * Builds the dialog form of the time picker. The 24-hour format is HHmm (four characters), and
	 * the 12-hour format is hhmm followed by AM or PM (six characters, e.g. "0730PM"). A string of
	 * any other length gives hour and minute -1, which go on unchanged. Unlike the date builders,
	 * this method is not synchronized.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static AlertDialog getTimePickerOld(final String callBackFuncName, final Activity callerActivity, String initialTime, final boolean is24Hour, final WebView web, final boolean cancelEvent, int interval) {
		
		if(duplicateEventCheck) return null;
		
		int minute;
		int hour;

		if (is24Hour) {
			if (initialTime.length() != 4) {
				hour = -1;
				minute = -1;
			} else {
				hour = Integer.parseInt(initialTime.substring(0, 2));
				minute = Integer.parseInt(initialTime.substring(2, 4));
				
				// Values outside the checked range (hour above 24, minute above 59, or either one
				// negative) fall back to the current time instead of failing.
				if(hour>24||hour<0||minute>59||minute<0){
					Calendar calendar = Calendar.getInstance();
					hour = calendar.get(Calendar.HOUR_OF_DAY);
					minute = calendar.get(Calendar.MINUTE);
				}
			}
		} else {
			if (initialTime.length() != 6) {
				hour = -1;
				minute = -1;
			} else {
				String timeOfDay = initialTime.substring(4, 6);
				hour = Integer.parseInt(initialTime.substring(0, 2));
				minute = Integer.parseInt(initialTime.substring(2, 4));

				// Converts the hour to 24-hour form: "1200AM" gives 0, "0730PM" gives 19 and
				// "1215PM" stays 12. A suffix other than AM or PM leaves the hour as written, and
				// the check below then applies the 0..23 range.
				if (timeOfDay.equals("AM")) {
					if (hour == 12) {
						hour = 0;
					}
				} else if (timeOfDay.equals("PM")) {
					if (hour == 12) {
						
					} else {
						hour = hour + 12;
					}
				}
				
				if(hour>23||hour<0||minute>59||minute<0){
					Calendar calendar = Calendar.getInstance();
					hour = calendar.get(Calendar.HOUR_OF_DAY);
					minute = calendar.get(Calendar.MINUTE);
				}
			}
		}
		
		// Snaps the minute down to the step: 37 with interval 15 gives (37/15)*15 = 30. With the
		// -1 placeholder, -1 % 15 is -1 and -1/15 is 0, so the minute becomes 0 while the hour
		// stays -1.
		if(interval>0){
			if(minute%interval!=0){
				minute = (minute/interval)*interval;
			}
		}
		
		ContextThemeWrapper cw = getTheme(callerActivity);

		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int progminute) {
				// The flag check allows at most one delivery per picker. Clearing the flag here
				// also means the dismiss listener, which sends a cancel only while the flag is
				// set, stays silent after a real selection.
				if(duplicateEventCheck == false) return;
				
				datePickerDuplicateInit();
				
				String inputHour;
				String inputMinute;
				String timeOfDay = null;

				if (is24Hour) {
					inputHour = (hourOfDay>9) ? String.valueOf(hourOfDay) : "0"+hourOfDay;
					inputMinute = (progminute>9) ? String.valueOf(progminute) : "0"+progminute;
				} else {
					// hourOfDay/12 > 0 means noon or later. 12 stays 12 PM and 13 becomes 01 PM;
					// before noon, 0 becomes 12 AM and 9 becomes 09 AM.
					if (hourOfDay / 12 > 0) {
						
						if(hourOfDay==12){
							
						}else {
							hourOfDay = hourOfDay % 12;
						}
						
						inputHour = (hourOfDay>9) ? String.valueOf(hourOfDay) : "0"+hourOfDay;
						timeOfDay = "PM";
					} else {
						
						if(hourOfDay==0){
							hourOfDay = 12;
						}else {
							hourOfDay = hourOfDay % 12;
						}
						
						inputHour = (hourOfDay>9) ? String.valueOf(hourOfDay) : "0"+hourOfDay;
						
						timeOfDay = "AM";
					}
					
					inputMinute = (progminute>9) ? String.valueOf(progminute) : "0"+progminute;
				}
				
				JSONObject dateInfo = new JSONObject();
				
				try {
					if(cancelEvent) dateInfo.put("status", "SUCCESS");
					
					// 12-hour results also carry part, e.g. 19:05 sends HH "07", mm "05" and part
					// "PM"; 24-hour results send only HH and mm.
					if(is24Hour){
						dateInfo.put("HH", inputHour).put("mm", inputMinute);
					}else {
						dateInfo.put("HH", inputHour).put("mm", inputMinute).put("part", timeOfDay);
					}
				}catch (JSONException e) {
					PLog.printTrace(e);
				}
				
				JSONObject resultObj = new JSONObject();
				try {
					resultObj.put("dateInfo", dateInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
						.append(JSONObject.quote(resultObj.toString())).append(")");
				
				callerActivity.runOnUiThread(new Runnable() {
					public void run() {
						web.loadUrl(tempBuff.toString());
					}
				});
			}
		};
		
		// When TIMEPICKER_MODE is 2, the themed context is wrapped again in the Holo light dialog
		// theme without an action bar; otherwise the theme from getTheme is used as is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TimePickerDialogNewEx timePickerDialog;
			
			if(WNInterfacePopup.TIMEPICKER_MODE == 2){
				timePickerDialog = new TimePickerDialogNewEx(new ContextThemeWrapper(cw, android.R.style.Theme_Holo_Light_Dialog_NoActionBar), timeSetListener, hour, minute, is24Hour);
			}else {
				timePickerDialog = new TimePickerDialogNewEx(cw, timeSetListener, hour, minute, is24Hour);
			}
			timePickerDialog.setTimeInterval(interval);
			// A touch outside the dialog does not close it.
			timePickerDialog.setCanceledOnTouchOutside(false);
			timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					
					// A dismissal while the flag is still set means no time was delivered, for
					// example after Back, so it is reported as a cancel. The flag is cleared
					// either way.
					if(duplicateEventCheck){
						//Back 처리. 
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					}
					
					datePickerDuplicateInit();
				}
			});
			
			// The flag is set only after every listener is attached, just before the dialog is
			// returned.
			duplicateEventCheck = true;
			return timePickerDialog;
		} else {
			// Older platforms get TimePickerDialogEx, which also receives the snapped minute
			// through setPreMinute.
			TimePickerDialogEx timePickerDialog = new TimePickerDialogEx(cw, timeSetListener, hour, minute, is24Hour);
			timePickerDialog.setTimeInterval(interval);
			timePickerDialog.setPreMinute(minute);
			timePickerDialog.setCanceledOnTouchOutside(false);
			timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					
					if(duplicateEventCheck){
						//Back 처리. 
						cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
					}
					
					datePickerDuplicateInit();
				}
			});
			
			duplicateEventCheck = true;
			return timePickerDialog;
		}
	}
	
	
	/**
	 * Fragment counterpart of getTimePickerOld with the same parsing and snapping rules. The
	 * values go into the fragment's arguments, and the context and listeners are attached through
	 * setters on the same instance that is returned.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static TimePickerFragment getTimePicker(final String callBackFuncName, final Activity callerActivity, String initialTime, final boolean is24Hour, final WebView web, final boolean cancelEvent, int interval) {

		if(duplicateEventCheck) return null;
		
		int minute;
		int hour;

		if (is24Hour) {
			if (initialTime.length() != 4) {
				hour = -1;
				minute = -1;
			} else {
				hour = Integer.parseInt(initialTime.substring(0, 2));
				minute = Integer.parseInt(initialTime.substring(2, 4));
				
				// The same fallback as the dialog version: an hour above 24, a minute above 59 or
				// a negative value is replaced by the current time.
				if(hour>24||hour<0||minute>59||minute<0){
					Calendar calendar = Calendar.getInstance();
					hour = calendar.get(Calendar.HOUR_OF_DAY);
					minute = calendar.get(Calendar.MINUTE);
				}
			}
		} else {
			if (initialTime.length() != 6) {
				hour = -1;
				minute = -1;
			} else {
				String timeOfDay = initialTime.substring(4, 6);
				hour = Integer.parseInt(initialTime.substring(0, 2));
				minute = Integer.parseInt(initialTime.substring(2, 4));

				// "1200AM" maps to hour 0 and a PM hour other than 12 gains 12, so "0945PM"
				// becomes 21.
				if (timeOfDay.equals("AM")) {
					if (hour == 12) {
						hour = 0;
					}
				} else if (timeOfDay.equals("PM")) {
					if (hour == 12) {
						
					} else {
						hour = hour + 12;
					}
				}
				
				if(hour>23||hour<0||minute>59||minute<0){
					Calendar calendar = Calendar.getInstance();
					hour = calendar.get(Calendar.HOUR_OF_DAY);
					minute = calendar.get(Calendar.MINUTE);
				}
			}
		}

		// The minute is rounded down to a multiple of the step, e.g. 59 with step 10 becomes 50.
		if(interval>0){
			if(minute%interval!=0){
				minute = (minute/interval)*interval;
			}
		}
		
		ContextThemeWrapper cw = getTheme(callerActivity);

		final TimePickerFragment timePickerDialog = new TimePickerFragment();
		timePickerDialog.setContext(cw);
		
		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int progminute) {
				// As in the dialog version, this guard and the reset below keep the dismiss
				// listener from also sending a cancel after a selection.
				if(duplicateEventCheck == false) return;
				
				datePickerDuplicateInit();
				
				String inputHour;
				String inputMinute;
				String timeOfDay = null;

				if (is24Hour) {
					inputHour = (hourOfDay>9) ? String.valueOf(hourOfDay) : "0"+hourOfDay;
					inputMinute = (progminute>9) ? String.valueOf(progminute) : "0"+progminute;
				} else {
					// The conversion back to 12-hour form pads the hour, so 0 is sent as "12" with
					// "AM" and 15 as "03" with "PM".
					if (hourOfDay / 12 > 0) {
						if(hourOfDay==12){
							
						}else {
							hourOfDay = hourOfDay % 12;
						}
						
						inputHour = (hourOfDay>9) ? String.valueOf(hourOfDay) : "0"+hourOfDay;
						timeOfDay = "PM";
					} else {
						if(hourOfDay==0){
							hourOfDay = 12;
						}else {
							hourOfDay = hourOfDay % 12;
						}
						
						inputHour = (hourOfDay>9) ? String.valueOf(hourOfDay) : "0"+hourOfDay;
						timeOfDay = "AM";
					}
					
					inputMinute = (progminute>9) ? String.valueOf(progminute) : "0"+progminute;
				}
				
				JSONObject dateInfo = new JSONObject();
				
				try {
					if(cancelEvent) dateInfo.put("status", "SUCCESS");
					
					if(is24Hour){
						dateInfo.put("HH", inputHour).put("mm", inputMinute);
					}else {
						dateInfo.put("HH", inputHour).put("mm", inputMinute).put("part", timeOfDay);
					}
				}catch (JSONException e) {
					PLog.printTrace(e);
				}
				
				JSONObject resultObj = new JSONObject();
				try {
					resultObj.put("dateInfo", dateInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				final StringBuffer tempBuff = new StringBuffer("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ")
						.append(JSONObject.quote(resultObj.toString())).append(")");
				
				callerActivity.runOnUiThread(new Runnable() {
					public void run() {
						web.loadUrl(tempBuff.toString());
					}
				});
			}
		};
		
		timePickerDialog.setOnTimeSetListener(timeSetListener);
		
		// Keys stored for TimePickerFragment: hh and mm hold the parsed, possibly -1 values,
		// interval holds the step already validated by showPicker, and isCanceledOnTouchOutside
		// false matches the dialog version.
		Bundle args = new Bundle();
		args.putInt("hh", hour);
		args.putInt("mm", minute);
		args.putBoolean("is24Hour", is24Hour);
		args.putInt("interval", interval);
		args.putInt("mm", minute);
		args.putBoolean("isCanceledOnTouchOutside", false);
		
		timePickerDialog.setArguments(args);
		
		timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				
				// If the fragment's dialog closes while the flag is still set, no time was
				// delivered, so a cancel is reported before the flag is cleared.
				if(duplicateEventCheck){
					//Back 처리. 
					cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
				}
				
				datePickerDuplicateInit();
			}
		});
		
		// The flag is set last, after the arguments and both listeners are in place.
		duplicateEventCheck = true;
		
		return timePickerDialog;
	}

	/**
	 * Wraps the context in the picker theme: on API 19 (KitKat) and later, the configurable style
	 * from getContextStyle; below that, always Theme_Panel.
	 */
	@SuppressLint("NewApi")
	public static ContextThemeWrapper getTheme(Context context){
		ContextThemeWrapper cw ;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			cw = new ContextThemeWrapper(context, getContextStyle(context));
		} else {
			cw = new ContextThemeWrapper(context, android.R.style.Theme_Panel);
		}
		return cw;
	}

	/**
	 * Resolves the style resource id for pickers. A theme id stored under KEY_THEME as a decimal
	 * integer string wins, and an empty value uses the light device-default dialog theme. Any
	 * failure reading or parsing it uses the dark device-default dialog theme without an action
	 * bar. Below KitKat the result is always Theme_Panel.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	public static int getContextStyle(Context context) {
		int contextStyle = android.R.style.Theme_DeviceDefault_Light_Dialog;

		// A null context skips the storage lookup and picks the default for the platform level.
		if(context==null){

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				contextStyle = android.R.style.Theme_DeviceDefault_Light_Dialog;
			} else {

				contextStyle = android.R.style.Theme_Panel;
			}

		}else {
			try{
				String defaultTheme = CommonLibUtil.getVariableFromStorage("KEY_THEME", context);
				if (TextUtils.isEmpty(defaultTheme)){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						contextStyle = android.R.style.Theme_DeviceDefault_Light_Dialog;
					} else {
						contextStyle = android.R.style.Theme_Panel;
					}
				} else {
					// The stored text is used as a raw style resource id; a non-numeric value
					// throws here and is handled by the catch below.
					contextStyle = Integer.parseInt(defaultTheme);
				}
			} catch (Exception e){
				contextStyle = android.R.style.Theme_DeviceDefault_Dialog_NoActionBar;
			}

			// This runs after the catch, so on older platforms even a stored or fallback theme is
			// replaced by Theme_Panel.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
				contextStyle = android.R.style.Theme_Panel;
			}
		}
		return contextStyle;
	}
}
