package m.client.library.addon.popup;

import android.content.Context;

/**
 * The time picker of the older path: TimePickerDialogNewEx whose step starts from the minute
 * the caller sets with setPreMinute.
 */
public class TimePickerDialogEx extends TimePickerDialogNewEx {

	public TimePickerDialogEx(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context, listener, hourOfDay, minute, is24HourView);
	}

	public void setPreMinute(int minute) {
		// Sets the step base without moving the dialog, so the next change off a step rounds from
		// this minute.
		mPreMinute = minute;
	}
}
