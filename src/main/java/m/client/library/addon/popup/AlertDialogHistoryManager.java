package m.client.library.addon.popup;

import android.app.AlertDialog;

import java.util.ArrayList;

/**
 * The popup dialogs on screen; a button or a cancel takes its dialog off the list.
 */
public class AlertDialogHistoryManager {
	/**
	 * One static list for the whole process. Entries are added and removed by its callers.
	 */
	private static final ArrayList<AlertDialog> listDialog = new ArrayList<AlertDialog>();

	public static ArrayList<AlertDialog> getListDialog() {
		return listDialog;
	}
}
