package m.client.library.addon.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Year, month and day spinners for DatePickerDialog; setType shows the parts of its bits
 * (1 year, 2 month, 4 day). Months are zero-based, as in Calendar. The years run between the
 * dialog's limits, and a change past a limit in the limit year is moved back by the dialog's
 * checks.
 */
public class DatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

	public interface OnDateChangedListener {
		void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private final NumberPicker mYearSpinner;
	private final NumberPicker mMonthSpinner;
	private final NumberPicker mDaySpinner;
	private OnDateChangedListener mOnDateChangedListener;

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The year range is read from the dialog's static limits once, here, so they must be set
		// before the picker is made.
		mYearSpinner = spinner(DatePickerDialog.mlimitlowYear, DatePickerDialog.mlimitmaxYear);
		// The spinner shows months 1 to 12; getMonth and setDate convert to and from the
		// zero-based Calendar month.
		mMonthSpinner = spinner(1, 12);
		// The range is 1 to 31 until setDate narrows it to the shown month.
		mDaySpinner = spinner(1, 31);
		NumberPicker[] order = DatePickerDialog.reverseDisplay
				? new NumberPicker[] { mDaySpinner, mMonthSpinner, mYearSpinner }
				: new NumberPicker[] { mYearSpinner, mMonthSpinner, mDaySpinner };
		for (NumberPicker picker : order)
			addView(picker);
	}

	private NumberPicker spinner(int min, int max) {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setOnValueChangedListener(this);
		return picker;
	}

	public void setType(int type) {
		mYearSpinner.setVisibility((type & 1) != 0 ? View.VISIBLE : View.GONE);
		mMonthSpinner.setVisibility((type & 2) != 0 ? View.VISIBLE : View.GONE);
		mDaySpinner.setVisibility((type & 4) != 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the date without calling the listener, which is set only afterwards.
	 */
	public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener listener) {
		setDate(year, monthOfYear, dayOfMonth);
		mOnDateChangedListener = listener;
	}

	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		// There is no callback when nothing changes.
		if (year == getYear() && monthOfYear == getMonth() && dayOfMonth == getDayOfMonth())
			return;
		setDate(year, monthOfYear, dayOfMonth);
		if (mOnDateChangedListener != null)
			mOnDateChangedListener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
	}

	private void setDate(int year, int monthOfYear, int dayOfMonth) {
		set(mYearSpinner, year);
		set(mMonthSpinner, monthOfYear + 1);
		Calendar calendar = Calendar.getInstance();
		// Day 1 keeps the month from rolling over. February 2024 gives a maximum of 29, and day 31
		// is then clamped to 29.
		calendar.set(getYear(), getMonth(), 1);
		mDaySpinner.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		set(mDaySpinner, dayOfMonth);
	}

	/** A spinner wraps a value past its ends; a date past them stops at the end */
	private static void set(NumberPicker picker, int value) {
		picker.setValue(Math.max(picker.getMinValue(), Math.min(picker.getMaxValue(), value)));
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// These are the values after the change. The day is read again once setDate has clamped it
		// to the month's length.
		int year = getYear(), month = getMonth(), day = getDayOfMonth();
		setDate(year, month, day);
		day = getDayOfMonth();
		// Only dates within both dialog limits reach the listener; the dialog moves the others
		// back.
		if (DatePickerDialog.checklowlimit(year, month, day) && DatePickerDialog.checkmaxlimit(year, month, day) && mOnDateChangedListener != null)
			mOnDateChangedListener.onDateChanged(this, year, month, day);
	}

	/** Focus type 1 (FOCUS) gives the first shown spinner the focus, 2 (PRESS) also presses it */
	public void setFocus(int focusType) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Spinners hidden by setType are skipped.
			if (child.getVisibility() != View.VISIBLE)
				continue;
			child.requestFocus();
			if (focusType == 2)
				child.performClick();
			return;
		}
	}

	public int getYear() {
		return mYearSpinner.getValue();
	}

	public int getMonth() {
		return mMonthSpinner.getValue() - 1;
	}

	public int getDayOfMonth() {
		return mDaySpinner.getValue();
	}
}
