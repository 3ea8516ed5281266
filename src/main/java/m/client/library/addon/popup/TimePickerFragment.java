package m.client.library.addon.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

/**
 * Shows a TimePickerDialogNewEx made from the arguments DatePickerUtils puts in: hh, mm,
 * is24Hour, interval and isCanceledOnTouchOutside. The page's "spinner" mode
 * (WNInterfacePopup.TIMEPICKER_MODE 2) gets the spinner theme, as in the older path.
 */
public class TimePickerFragment extends DialogFragment {
	private ContextThemeWrapper mContext;
	private TimePickerDialog.OnTimeSetListener mOnTimeSetListener;
	private DialogInterface.OnDismissListener mOnDismissListener;

	public void setContext(ContextThemeWrapper context) {
		mContext = context;
	}

	public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
		mOnTimeSetListener = listener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	/** Recreated by the FragmentManager, it has no context or page callbacks left */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mContext == null)
			DatePickerUtils.closeRecreatedPicker(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Context context = WNInterfacePopup.TIMEPICKER_MODE == 2 ? new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Light_Dialog_NoActionBar) : mContext;
		TimePickerDialogNewEx dialog = new TimePickerDialogNewEx(context, mOnTimeSetListener, args.getInt("hh"), args.getInt("mm"), args.getBoolean("is24Hour"));
		dialog.setTimeInterval(args.getInt("interval"));
		dialog.setCanceledOnTouchOutside(args.getBoolean("isCanceledOnTouchOutside"));
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mOnDismissListener != null)
			mOnDismissListener.onDismiss(dialog);
	}
}
