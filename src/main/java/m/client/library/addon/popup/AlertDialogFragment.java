/*
 * Wraps a platform AlertDialog in a DialogFragment. The nested Builder collects the dialog's
 * content, a cancel listener and cancelability, and show hands them to a new fragment whose
 * onCreateDialog builds the dialog. Cancel events reach the stored listener through onCancel. A
 * fragment restored without a builder closes itself in onCreate and clears the WNInterfacePopup
 * duplicate-event flags.
 */
package m.client.library.addon.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

/**
 * A popup kept by the FragmentManager. Its dialog comes from the platform AlertDialog.Builder,
 * so listeners get that AlertDialog (and its list view) as their DialogInterface.
 */
public class AlertDialogFragment extends DialogFragment {
	/**
	 * Set only by Builder.show, so null means the fragment was created by the system, not by show.
	 */
	private AlertDialog.Builder mBuilder;
	private DialogInterface.OnCancelListener mCancelListener;

	/**
	 * Recreated by the FragmentManager, it has no builder or page callbacks left: it closes and
	 * lets WNInterfacePopup show popups again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mBuilder == null) {
			// Turned off so that onCreateDialog, which would call create on the null builder, is
			// not reached.
			setShowsDialog(false);
			dismissAllowingStateLoss();
			// All four flags are cleared, whichever popup kind was open, so every kind can show
			// again.
			WNInterfacePopup.confirmPopupDuplicateEventCheck = WNInterfacePopup.normalListPopupDuplicateEventCheck = false;
			WNInterfacePopup.singleChoiceListPopupDuplicateEventCheck = WNInterfacePopup.multiChoiceListPopupDuplicateEventCheck = false;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return mBuilder.create();
	}

	/** The fragment takes the dialog's cancel events; they go on to the builder's listener */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mCancelListener != null)
			mCancelListener.onCancel(dialog);
	}

	public static class Builder {
		private final AlertDialog.Builder mBuilder;
		private DialogInterface.OnCancelListener mCancelListener;
		/**
		 * Defaults to true, so the dialog is cancelable unless setCancelable(false) is called.
		 */
		private boolean mCancelable = true;

		public Builder(ContextThemeWrapper context) {
			mBuilder = new AlertDialog.Builder(context);
		}

		public void setTitle(String title) {
			mBuilder.setTitle(title);
		}

		public void setMessage(String message) {
			mBuilder.setMessage(message);
		}

		public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mBuilder.setPositiveButton(text, listener);
		}

		public void setNeutralButton(String text, DialogInterface.OnClickListener listener) {
			mBuilder.setNeutralButton(text, listener);
		}

		public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mBuilder.setNegativeButton(text, listener);
		}

		public void setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
			mBuilder.setSingleChoiceItems(items, checkedItem, listener);
		}

		public void setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
			mBuilder.setMultiChoiceItems(items, checkedItems, listener);
		}

		public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
			// Kept apart from the AlertDialog.Builder because the fragment receives the dialog's
			// cancel events.
			mCancelListener = listener;
		}

		public void setCancelable(boolean cancelable) {
			mCancelable = cancelable;
		}

		/**
		 * Each call makes a new fragment. The AlertDialog.Builder is passed by reference, so the
		 * dialog is built later from whatever the builder holds at that time.
		 */
		public void show(FragmentManager manager, String tag) {
			AlertDialogFragment fragment = new AlertDialogFragment();
			fragment.mBuilder = mBuilder;
			fragment.mCancelListener = mCancelListener;
			// Set on the fragment, which applies it to the dialog it shows.
			fragment.setCancelable(mCancelable);
			fragment.show(manager, tag);
		}
	}
}
