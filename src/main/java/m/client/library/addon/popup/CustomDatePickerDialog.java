/*
 * Android's DatePickerDialog is subclassed here so that each constructor runs the given context
 * through DatePickerUtils.getTheme before handing it to the platform constructor. All other
 * arguments are forwarded unchanged. A nested listener type holds a callback name.
 */
package m.client.library.addon.popup;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CustomDatePickerDialog extends android.app.DatePickerDialog {

	public CustomDatePickerDialog(@NonNull Context context) {
		super(DatePickerUtils.getTheme(context));
	}

	public CustomDatePickerDialog(@NonNull Context context, int theme) {
		super(DatePickerUtils.getTheme(context), theme);
	}

	public CustomDatePickerDialog(@NonNull Context context, @Nullable OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(DatePickerUtils.getTheme(context), listener, year, monthOfYear, dayOfMonth);
	}

	public CustomDatePickerDialog(@NonNull Context context, int themeResId, @Nullable OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(DatePickerUtils.getTheme(context), themeResId, listener, year, monthOfYear, dayOfMonth);
	}
	
	/**
	 * Keeps the callback name given at construction; its onDateSet does nothing with the chosen
	 * date.
	 */
	public static class OnDateSetListener implements android.app.DatePickerDialog.OnDateSetListener {
		String mCallback = null;
		public OnDateSetListener( String callbackName ) {
			mCallback = callbackName;
		}
		@Override
		public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
		}
	}
}
