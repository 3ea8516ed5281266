package m.client.library.addon.popup;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * The platform TimePickerDialog with minutes in steps of an interval (a divisor of 60): a
 * minute between two steps moves on to the next step in the direction of the change.
 */
public class TimePickerDialogNewEx extends TimePickerDialog {
	private int mInterval;
	int mPreMinute;

	public TimePickerDialogNewEx(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context, listener, hourOfDay, minute, is24HourView);
		mPreMinute = minute;
	}

	public void setTimeInterval(int interval) {
		mInterval = interval;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// An interval of 0 or 1 lets every minute through.
		if (mInterval > 1 && minute % mInterval != 0) {
			// Up means no more than 29 minutes ahead, with wrap-around. With step 5, 55 to 56 goes
			// up to 0, and 55 to 54 goes down to 50.
			boolean up = (minute - mPreMinute + 60) % 60 < 30;
			// setting the step calls back here with it
			view.setCurrentMinute((mPreMinute / mInterval * mInterval + (up ? mInterval : 60 - mInterval)) % 60);
			return;
		}
		// Only minutes on a step become the base and are passed on.
		mPreMinute = minute;
		super.onTimeChanged(view, hourOfDay, minute);
	}
}
