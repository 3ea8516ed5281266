package m.client.library.addon.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

/**
 * Shows a DatePickerDialog made from the arguments DatePickerUtils puts in: yy, mm, dd, the
 * low_ and max_ limits, pickerType, reverseFlag, focusType and langSet.
 */
public class DatePickerFragment extends DialogFragment {
	private ContextThemeWrapper mContext;
	private DatePickerDialog.OnDateSetListener mOnDateSetListener;
	private DialogInterface.OnCancelListener mOnCancelListener;

	public void setContext(ContextThemeWrapper context) {
		mContext = context;
	}

	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
		mOnDateSetListener = listener;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mOnCancelListener = listener;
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
		return new DatePickerDialog(mContext, mOnDateSetListener, args.getInt("pickerType"), args.getInt("yy"), args.getInt("mm"), args.getInt("dd"),
				args.getInt("low_yy"), args.getInt("low_mm"), args.getInt("low_dd"), args.getInt("max_yy"), args.getInt("max_mm"), args.getInt("max_dd"),
				args.getBoolean("reverseFlag"), args.getInt("focusType"), args.getString("langSet"));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mOnCancelListener != null)
			mOnCancelListener.onCancel(dialog);
	}
}
