/*
 * Shows a date chooser in an AlertDialog whose content is a DatePicker inflated from a layout
 * found by resource name. The picker reports each change to onDateChanged, which rebuilds the
 * title from mCalendar and the TYPE bit mask. The OK and Cancel buttons both reach onClick, which
 * hands the picker's date to the OnDateSetListener. The picker, TYPE, the display order and the
 * date limits are static, so the limit checks and every instance act on whichever dialog was
 * constructed last. Month values are 0-based, as Calendar uses them.
 */
package m.client.library.addon.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import m.client.android.library.core.utils.CommonLibUtil;

public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {

	private static final String YEAR = "year";
	private static final String MONTH = "month";
	private static final String DAY = "day";

	/**
	 * Static, so all instances and the static limit checks share the picker of the most recently
	 * constructed dialog.
	 */
	private static DatePicker mDatePicker;
	private final OnDateSetListener mCallBack;
	private final Calendar mCalendar;

	private int mInitialYear;
	private int mInitialMonth;
	private int mInitialDay;

	private Context mContext;
	/**
	 * Resource ids resolved by name in initID; they stay 0 until then, so initID must run before
	 * the layout is inflated.
	 */
	private int LAYOUT_DATE_PICKER_DIALOG = 0;
	private int ID_PICKER = 0;
	static boolean reverseDisplay;

	/**
	 * Bit mask of the shown fields: 1 year, 2 month, 4 day. Overloads that take no type pass 7,
	 * which shows all three.
	 */
	private static int TYPE;

	/**
	 * Limits are static and read by checklowlimit and checkmaxlimit, so constructing another
	 * dialog overwrites the previous one's values.
	 */
	static int mlimitlowYear;
	static int mlimitlowMonth;
	static int mlimitlowDate;

	static int mlimitmaxYear;
	static int mlimitmaxMonth;
	static int mlimitmaxDate;

	/**
	 * When above zero, show() passes it to the picker's setFocus after the dialog appears.
	 */
	private int mFocusType = 0;

	private String mLangSet = "";	/* default - empty */

	public interface OnDateSetListener {
		/**
		 * dayOfWeek is -1 unless the positive button was pressed with the day field shown;
		 * isContinue is true for any other button.
		 */
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int dayOfWeek, boolean isContinue);
	}

	public DatePickerDialog(Context context, int theme, OnDateSetListener callBack, int Type, int initialYear, int initialMonth, int initialDay, int limitlowYear,
			int limitlowMonth, int limitlowDate, int limitmaxYear, int limitmaxMonth, int limitmaxDate, boolean reverse) {
		super(context, theme);
		initID(context);

		mContext = context;
		mCallBack = callBack;
		mInitialYear = initialYear;
		mInitialMonth = initialMonth;
		mInitialDay = initialDay;
		reverseDisplay = reverse;

		mlimitlowYear = limitlowYear;
		mlimitlowMonth = limitlowMonth;
		mlimitlowDate = limitlowDate;

		mlimitmaxYear = limitmaxYear;
		mlimitmaxMonth = limitmaxMonth;
		mlimitmaxDate = limitmaxDate;

		// TYPE and reverseDisplay must be set before the updateTitle call below, which reads both
		// to build the title.
		TYPE = Type;

		mCalendar = Calendar.getInstance();
		updateTitle(mInitialYear, mInitialMonth, mInitialDay);

		/* init	Button */
		setButton(CommonLibUtil.getResourceString(mContext, "mp_ok"), this);
		// Both buttons route to onClick, which tells them apart by its which argument.
		setButton2(CommonLibUtil.getResourceString(mContext, "mp_cancel"), this);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LAYOUT_DATE_PICKER_DIALOG, null);
		setView(view);
		mDatePicker = (DatePicker) view.findViewById(ID_PICKER);

		mDatePicker.setType(Type);
		// Passing this as the listener makes every date change in the picker refresh the title
		// through onDateChanged.
		mDatePicker.init(mInitialYear, mInitialMonth, mInitialDay, this);
	}

	public DatePickerDialog(Context context, OnDateSetListener callBack, int initialYear, int initialMonth, int initialDay, int limitlowYear, int limitlowMonth,
			int limitlowDate, int limitmaxYear, int limitmaxMonth, int limitmaxDate, boolean reverse) {
		// Uses the style from DatePickerUtils and type 7, so year, month and day are all shown.
		this(context, DatePickerUtils.getContextStyle(context), callBack, 7, initialYear, initialMonth, initialDay, limitlowYear, limitlowMonth, limitlowDate, limitmaxYear,
				limitmaxMonth, limitmaxDate, reverse);
	}

	public DatePickerDialog(Context context, OnDateSetListener callBack, int Type, int initialYear, int initialMonth, int initialDay, int limitlowYear, int limitlowMonth,
			int limitlowDate, int limitmaxYear, int limitmaxMonth, int limitmaxDate, boolean reverse) {
		this(context, DatePickerUtils.getContextStyle(context), callBack, Type, initialYear, initialMonth, initialDay, limitlowYear, limitlowMonth, limitlowDate, limitmaxYear,
				limitmaxMonth, limitmaxDate, reverse);
	}

	public DatePickerDialog(Context context, OnDateSetListener callBack, int Type, int initialYear, int initialMonth, int initialDay, int limitlowYear, int limitlowMonth,
			int limitlowDate, int limitmaxYear, int limitmaxMonth, int limitmaxDate, boolean reverse, int focustype, String langset) {
		this(context, DatePickerUtils.getContextStyle(context), callBack, Type, initialYear, initialMonth, initialDay, limitlowYear, limitlowMonth, limitlowDate, limitmaxYear,
				limitmaxMonth, limitmaxDate, reverse);
		// Set after the delegated constructor returns, so the focus type only takes effect from
		// show() onward.
		mFocusType = focustype;
		mLangSet = langset;

		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ) {
			/* KitKat 이하 버전에서는 다이얼로그 배경을 투명하게 처리 */
			Window window = getWindow();
			ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
			window.setBackgroundDrawable(colorDrawable);
		}
	}

	public DatePickerDialog(Context context, int theme, OnDateSetListener callBack, int initialYear, int initialMonth, int initialDay, int limitlowYear, int limitlowMonth,
			int limitlowDate, int limitmaxYear, int limitmaxMonth, int limitmaxDate, boolean reverse) {
		this(context, theme, callBack, 7, initialYear, initialMonth, initialDay, limitlowYear, limitlowMonth, limitlowDate, limitmaxYear, limitmaxMonth, limitmaxDate, reverse);
	}

	/**
	 * Looks up the layout and the picker id by name in the app's own package; getIdentifier yields
	 * 0 when a name is not found.
	 */
	private void initID(Context context) {
		Resources rs = context.getResources();
		LAYOUT_DATE_PICKER_DIALOG = rs.getIdentifier("addon_popup_date_picker_dialog", "layout", context.getPackageName());
		ID_PICKER = rs.getIdentifier("picker", "id", context.getPackageName());
	}

	public void show() {
		super.show();
		if(mFocusType > 0) {
			mDatePicker.setFocus(mFocusType);
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		if (mCallBack != null) {
			if (which == BUTTON_POSITIVE) {
				// Focus is cleared before the year, month and day are read from the picker.
				mDatePicker.clearFocus();
				if ((TYPE & 4) != 0) {
					// The weekday comes from mCalendar, which holds the date of the last title
					// update; getDay gives 0 for Sunday through 6 for Saturday.
					mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), mCalendar.getTime().getDay(), false);
				} else {
					mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), -1, false);
				}
			} else {
				// Any button other than positive still reports the picker's current date, flagged
				// with isContinue true.
				mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), -1, true);
			}
		}
	}

	public void onDateChanged(DatePicker view, int year, int month, int day) {
		updateTitle(year, month, day);
	}

	/**
	 * Records the date as the new initial values and moves the picker to it.
	 */
	public void updateDate(int year, int month, int day) {
		mInitialYear = year;
		mInitialMonth = month;
		mInitialDay = day;
		mDatePicker.updateDate(year, month, day);
	}

	/**
	 * Sets mCalendar to the date, then joins the shown fields, each as a number followed by its
	 * localized label, year first or, when reverseDisplay is set, day first. Month goes straight
	 * into Calendar.MONTH, so it is 0-based, while the MM text shows it 1-based. For TYPE 6, not
	 * reversed, month 4 and day 9 give "05 <month> 09 <day>" plus the weekday name.
	 */
	private void updateTitle(int year, int month, int day) {
		mCalendar.set(Calendar.YEAR, year);
		mCalendar.set(Calendar.MONTH, month);
		mCalendar.set(Calendar.DAY_OF_MONTH, day);

		StringBuffer buff = new StringBuffer();

		if (reverseDisplay) {
			if ((TYPE & 4) != 0) {
				buff.append(new SimpleDateFormat("dd").format(mCalendar.getTime()) + " ");
				buff.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_day"));
			}
			if ((TYPE & 2) != 0) {
				if (buff.length() != 0) {
					buff.append(" ");
				}
				buff.append(new SimpleDateFormat("MM").format(mCalendar.getTime()) + " ");
				buff.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_month"));
			}
			if ((TYPE & 1) != 0) {
				if (buff.length() != 0) {
					buff.append(" ");
				}
				buff.append(new SimpleDateFormat("yyyy").format(mCalendar.getTime()) + " ");
				buff.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_year") + " ");
			}
		} else {
			if ((TYPE & 1) != 0) {
				buff.append(new SimpleDateFormat("yyyy").format(mCalendar.getTime()) + " ");
				buff.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_year") + " ");
			}
			if ((TYPE & 2) != 0) {
				if (buff.length() != 0) {
					buff.append(" ");
				}
				buff.append(new SimpleDateFormat("MM").format(mCalendar.getTime()) + " ");
				buff.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_month"));
			}
			if ((TYPE & 4) != 0) {
				if (buff.length() != 0) {
					buff.append(" ");
				}
				buff.append(new SimpleDateFormat("dd").format(mCalendar.getTime()) + " ");
				buff.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_day"));
			}
		}

		/* 월과 일이 모두 표시될 때 제목에 요일 추가 */
		if (((TYPE & 4) != 0) && ((TYPE & 2) != 0)) {
			setTitle(buff.toString() + " " + week_str(mCalendar.getTime().getDay()));
		} else {
			setTitle(buff.toString());
		}

	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// Saves the picker's current date, not the initial values.
		state.putInt(YEAR, mDatePicker.getYear());
		state.putInt(MONTH, mDatePicker.getMonth());
		state.putInt(DAY, mDatePicker.getDayOfMonth());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getInt returns 0 for a missing key, so a bundle without these entries resets the picker
		// to year 0, month 0, day 0.
		final int year = savedInstanceState.getInt(YEAR);
		final int month = savedInstanceState.getInt(MONTH);
		final int day = savedInstanceState.getInt(DAY);
		mDatePicker.init(year, month, day, this);
		updateTitle(year, month, day);
	}

	/**
	 * Returns true when the date is on or after the static lower limit. A year below the limit
	 * returns false with no change. In the limit year, an earlier month or day moves the picker to
	 * the limit and returns false. With limit year Y, month 3, date 10, input (Y, 3, 5) sets the
	 * picker to (Y, 3, 10) and returns false.
	 */
	public static boolean checklowlimit(int year, int month, int date) {
		if (mlimitlowYear > year)
			return false;
		else if (mlimitlowYear == year) {
			if (mlimitlowMonth > month) {
				mDatePicker.updateDate(year, mlimitlowMonth, mlimitlowDate);
			} else if (mlimitlowMonth == month) {
				if (mlimitlowDate > date)
					mDatePicker.updateDate(year, month, mlimitlowDate);
				else
					return true;
			} else
				return true;
		} else
			return true;
		return false;
	}

	/**
	 * Mirror of checklowlimit against the upper limit. A later year returns false untouched, and a
	 * later month or day in the limit year clamps the picker to the limit month and date. Anything
	 * else returns true.
	 */
	public static boolean checkmaxlimit(int year, int month, int date) {
		if (mlimitmaxYear < year)
			return false;
		else if (mlimitmaxYear == year) {
			if (mlimitmaxMonth < month)
				mDatePicker.updateDate(year, mlimitmaxMonth, mlimitmaxDate);
			else if (mlimitmaxMonth == month) {
				if (mlimitmaxDate < date)
					mDatePicker.updateDate(year, month, mlimitmaxDate);
				else
					return true;
			} else
				return true;
		} else
			return true;
		return false;
	}

	/**
	 * Maps Date.getDay values 0 (Sunday) through 6 (Saturday) to localized names; any other value
	 * gives an empty string.
	 */
	public String week_str(int week) {
		String week_str = "";
		switch (week) {
		case 0:
			week_str = CommonLibUtil.getResourceString(mContext, "mp_addon_popup_sunday");
			break;
		case 1:
			week_str = CommonLibUtil.getResourceString(mContext, "mp_addon_popup_monday");
			break;
		case 2:
			week_str = CommonLibUtil.getResourceString(mContext, "mp_addon_popup_tuesday");
			break;
		case 3:
			week_str = CommonLibUtil.getResourceString(mContext, "mp_addon_popup_wednesday");
			break;
		case 4:
			week_str = CommonLibUtil.getResourceString(mContext, "mp_addon_popup_thursday");
			break;
		case 5:
			week_str = CommonLibUtil.getResourceString(mContext, "mp_addon_popup_friday");
			break;
		case 6:
			week_str = CommonLibUtil.getResourceString(mContext, "mp_addon_popup_saturday");
			break;
		}

		return week_str;
	}
}
