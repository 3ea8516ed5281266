/*
 * Bridges JSON requests from a WebView page to native Android toasts, confirm dialogs, three kinds
 * of list popup, and date/time pickers. Each public entry point parses its JSON argument and
 * returns a small status string at once. The dialog itself is built on the UI thread through
 * runOnUiThread, and the user's choice reaches the page later through
 * webView.loadUrl("javascript:...") with quoted JSON and the callback name the page supplied.
 * Static flags, one per popup kind, are raised when a popup is requested and lowered by its button
 * or cancel listeners, and the three list popups refuse a new request while their flag is up. Most
 * popups pick AlertDialog.Builder below API 11 and track the dialog in AlertDialogHistoryManager;
 * from API 11 they use AlertDialogFragment.Builder shown through the FragmentManager under the tag
 * "dialog".
 */
package m.client.library.addon.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfacePopup extends AbstractInterface {
    /**
     * Identification strings written to the log by the first constructor call; nothing else in
     * this class reads them.
     */
    String version = "version  \t\t[ 2.1.4.29]";
    String date    = "release_date \t[ 2021.06.09 ]";
    String name    = "name\t\t\t[ Addon Popup ]";
    /**
     * Static, so the identification lines are logged once per process rather than once per WebView
     * interface instance.
     */
    private static boolean isPrintLog;

    /**
     * Static, so these flags are shared by every instance and every WebView; each is raised when
     * its popup is requested and lowered by that popup's button listeners, its cancel path, an
     * empty list or a thrown exception.
     */
    public static boolean normalListPopupDuplicateEventCheck;
    public static boolean singleChoiceListPopupDuplicateEventCheck;
    public static boolean multiChoiceListPopupDuplicateEventCheck;
    public static boolean confirmPopupDuplicateEventCheck;

	/**
	 * Set by wn2PopupRequestDatePicker from the "mode" argument (2 for spinner, 0 for unknown or
	 * missing); being static, the value persists across calls and across instances.
	 */
	public static int TIMEPICKER_MODE;

    /**
     * Shared cancel listener attached to the confirm and list dialogs; whichever dialog it is on,
     * it lowers confirmPopupDuplicateEventCheck only, then dismisses the dialog and drops it from
     * the history list so that list keeps only dialogs still on screen.
     */
    private DialogInterface.OnCancelListener mCancleListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            confirmPopupDuplicateEventCheck = false;
            dialog.dismiss();
            if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                AlertDialogHistoryManager.getListDialog().remove(dialog);
            }
        }
    };

    /** 생성자 */
    public WNInterfacePopup(AbstractActivity uniMobiActivity, WebView webview) {
        // The superclass receives the activity and WebView; later code uses them as callerObject
        // and webView for dialogs and JavaScript callbacks.
        super(uniMobiActivity, webview);

        // First constructed instance logs the identification strings and sets the static guard so
        // later instances skip this.
        if(!isPrintLog) {
            Logger.w(version);
            Logger.w(date);
            Logger.w(name);
            isPrintLog = true;
        }
    }

    /** 일반 메시지 팝업*/
    public void wnShowInstanceMessage(String _message, String _showTime) {
        // Any value other than "SHORT" or "LONG" falls back to the short duration; a null
        // _showTime throws NullPointerException at trim(), which this method does not catch.
        int showTime = Toast.LENGTH_SHORT;
        if(_showTime.trim().equals("SHORT"))		showTime = Toast.LENGTH_SHORT;
        else if(_showTime.trim().equals("LONG"))	showTime = Toast.LENGTH_LONG;
        // callerObject, the hosting activity, serves as the toast's context.
        Toast.makeText(callerObject, _message, showTime).show();
    }

    /** 일반 메시지 팝업 (Addon) */
    public void wn2PopupInstance(String jsonStr) {
        try {
            // Both "message" and "showTime" must be present; a missing key or bad JSON raises
            // JSONException, which is printed and no toast appears.
            JSONObject jsonObj = new JSONObject(jsonStr);
            String message = jsonObj.getString("message");
            String _showTime = jsonObj.getString("showTime");

            int showTime = Toast.LENGTH_SHORT;
            if(_showTime.trim().equals("SHORT"))		showTime = Toast.LENGTH_SHORT;
            else if(_showTime.trim().equals("LONG"))	showTime = Toast.LENGTH_LONG;
            Toast.makeText(callerObject, message, showTime).show();
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /** 컨펌 팝업 */
    public String wn2PopupConfirm(String _message) {
        // Logs the platform level before choosing the builder.
        PLog.d("NAVITE_INTERFACE", "Build.VERSION.SDK_INT:: " + Build.VERSION.SDK_INT);
        PLog.d("NAVITE_INTERFACE", "Build.VERSION.RELEASE:: " + Build.VERSION.RELEASE);
        // Level 11 is the first with fragments; below it a plain AlertDialog is used, at or above
        // it a DialogFragment-based builder.
        if(Build.VERSION.SDK_INT >= 11/*HONEYCOMB*/) {
            return wn2PopupConfirm_api11Over(_message);
        }
        else {
            return wn2PopupConfirm_api10Under(_message);
        }
    }
    /**
     * Shows a plain AlertDialog confirm and returns {"status":"PROCESSING"} straight away; the
     * pressed button's index later goes to the page through eval of that button's cbFuncName.
     */
    public String wn2PopupConfirm_api10Under(final String _message) {

        // Final so the anonymous runnable could reach it; the method returns before the runnable
        // shows anything, so the result can only ever say PROCESSING.
        final JSONObject resultJsonObj = new JSONObject();
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsing happens inside the runnable, so bad JSON or a missing "title",
                    // "message", "buttons" or "waitUntilDone" key is only logged; the caller has
                    // already received PROCESSING and gets no failure callback.
                    JSONObject jsonObj = new JSONObject(_message);
                    String title = jsonObj.getString("title");
                    String message = jsonObj.getString("message");
                    String buttons = jsonObj.getString("buttons");
                    // waitUntilDone "Y" makes the dialog non-cancelable by back press or outside
                    // touch; any other value leaves it cancelable.
                    boolean isCancelAble = (jsonObj.getString("waitUntilDone").equals("Y")) ? false : true;
                    PLog.d("NAVITE_INTERFACE", "buttons:: " + buttons);
                    JSONArray btnJsonArray = new JSONArray(buttons);
                    int btnCount = btnJsonArray.length();
                    // An empty buttons array returns before any dialog is built.
                    if(btnCount <= 0)	return;

                    // DatePickerUtils supplies the dialog theme for this activity.
                    AlertDialog.Builder adb = new AlertDialog.Builder(DatePickerUtils.getTheme(callerObject));
                    // An empty title or the literal "__DEFAULT__" leaves the dialog without a
                    // title.
                    if (!TextUtils.isEmpty(title) &&
                            !"__DEFAULT__".equals(title)) {
                        adb.setTitle(title);
                    }
                    if (!TextUtils.isEmpty(message)) {
                        adb.setMessage(message);
                    }

                    // Cases fall through on purpose: three buttons set negative, neutral and
                    // positive, two set neutral and positive, one sets positive. Array entries 0,
                    // 1 and 2 map to positive, neutral and negative. A count above three matches
                    // no case and the dialog has no buttons.
                    switch(btnCount) {
                        case 3: {
                            final JSONObject btnJsonObj = (JSONObject)btnJsonArray.get(2);
                            String title2 = btnJsonObj.getString("title");
                            // An empty or "__DEFAULT__" button title is replaced by the app's
                            // "mp_ok" string resource.
                            adb.setNegativeButton(TextUtils.isEmpty(title2) ||
                                            "__DEFAULT__".equals(title2) ?
                                            CommonLibUtil.getResourceString(callerObject, "mp_ok") : title2,
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            // Lowers the flag and removes the dialog from the
                                            // history list before the page callback, so the page
                                            // can open a new confirm from inside its callback.
                                            confirmPopupDuplicateEventCheck = false;
                                            dialog.dismiss();
                                            if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                                AlertDialogHistoryManager.getListDialog().remove(dialog);
                                            }
                                            callerObject.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        // For cbFuncName "onAnswer" this loads
                                                        // javascript:eval(onAnswer)(2); the name is inserted
                                                        // raw as script, evaluated to a function and called
                                                        // with the button's array index.
                                                        webView.loadUrl("javascript:eval("+btnJsonObj.getString("cbFuncName")+")(2);");
                                                    } catch (Exception e) {
                                                        PLog.printTrace(e);
                                                    }
                                                }
                                            });

                                        }
                                    }
                            );
                        }
                        case 2: {
                            final JSONObject btnJsonObj = (JSONObject)btnJsonArray.get(1);
                            String title2 = btnJsonObj.getString("title");
                            adb.setNeutralButton(TextUtils.isEmpty(title2) ||
                                            "__DEFAULT__".equals(title2) ?
                                            CommonLibUtil.getResourceString(callerObject, "mp_ok") : title2,
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            confirmPopupDuplicateEventCheck = false;
                                            dialog.dismiss();
                                            if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                                AlertDialogHistoryManager.getListDialog().remove(dialog);
                                            }
                                            callerObject.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        webView.loadUrl("javascript:eval("+btnJsonObj.getString("cbFuncName")+")(1);");
                                                    } catch (Exception e) {
                                                        PLog.printTrace(e);
                                                    }
                                                }
                                            });
                                        }
                                    }
                            );
                        }
                        case 1: {
                            final JSONObject btnJsonObj = (JSONObject)btnJsonArray.get(0);
                            String title2 = btnJsonObj.getString("title");
                            adb.setPositiveButton(TextUtils.isEmpty(title2) ||
                                            "__DEFAULT__".equals(title2) ?
                                            CommonLibUtil.getResourceString(callerObject, "mp_ok") : title2,
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            confirmPopupDuplicateEventCheck = false;
                                            dialog.dismiss();
                                            if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                                AlertDialogHistoryManager.getListDialog().remove(dialog);
                                            }
                                            callerObject.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        webView.loadUrl("javascript:eval("+btnJsonObj.getString("cbFuncName")+")(0);");
                                                    } catch (Exception e) {
                                                        PLog.printTrace(e);
                                                    }
                                                }
                                            });
                                        }
                                    }
                            );
                            // Ends the fall-through chain once the positive button has been added.
                            break;
                        }
                    }
                    adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            confirmPopupDuplicateEventCheck = false;
                            arg0.dismiss();
                            if(AlertDialogHistoryManager.getListDialog().contains(arg0)) {
                                AlertDialogHistoryManager.getListDialog().remove(arg0);
                            }
                        }
                    });
                    // Applies the waitUntilDone choice read above.
                    adb.setCancelable(isCancelAble);
                    adb.setOnCancelListener(mCancleListener);
                    hideKeybord();
                    // show() creates and displays the dialog, and the returned dialog is kept in
                    // the shared history list until a button or cancel removes it.
                    AlertDialogHistoryManager.getListDialog().add(adb.show());
                } catch(Exception e) {
                    PLog.printTrace(e);
                }
            }
        });

        // Raised after runOnUiThread returns, whether or not the runnable has already built a
        // dialog or returned early on an empty buttons array.
        confirmPopupDuplicateEventCheck = true;
        try {
            // Status written into the reply that the page receives synchronously.
            resultJsonObj.put("status", "PROCESSING");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return resultJsonObj.toString();
    }

    /**
     * Same contract as the API 10 variant, but the dialog is an AlertDialogFragment and callbacks
     * are delivered to the WebView of the topmost MainActivity, not to this instance's webView.
     */
    @SuppressLint("NewApi")
    public String wn2PopupConfirm_api11Over(final String _message) {
        final JSONObject resultJsonObj = new JSONObject();
        callerObject.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                try {
                    JSONObject jsonObj = new JSONObject(_message);
                    String title = jsonObj.getString("title");
                    String message = jsonObj.getString("message");
                    String buttons = jsonObj.getString("buttons");
                    boolean isCancelAble = (jsonObj.getString("waitUntilDone").equals("Y")) ? false : true;
                    PLog.d("NAVITE_INTERFACE", "buttons:: " + buttons);
                    JSONArray btnJsonArray = new JSONArray(buttons);
                    int btnCount = btnJsonArray.length();
                    if(btnCount <= 0) return;

                    // The context is wrapped with the style DatePickerUtils chooses, so the
                    // fragment dialog picks up that theme.
                    AlertDialogFragment.Builder adb = new AlertDialogFragment.Builder(new ContextThemeWrapper(callerObject, DatePickerUtils.getContextStyle(callerObject)));
                    if (!TextUtils.isEmpty(title) &&
                            !"__DEFAULT__".equals(title)) {
                        adb.setTitle(title);
                    }
                    if (!TextUtils.isEmpty(message)) {
                        adb.setMessage(message);
                    }
                    switch(btnCount) {
                        case 3: {
                            final JSONObject btnJsonObj = (JSONObject)btnJsonArray.get(2);
                            String title2 = btnJsonObj.getString("title");
                            adb.setNegativeButton(TextUtils.isEmpty(title2) ||
                                            "__DEFAULT__".equals(title2) ?
                                            CommonLibUtil.getResourceString(callerObject, "mp_ok") : title2,
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            confirmPopupDuplicateEventCheck = false;
                                            dialog.dismiss();
                                            if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                                AlertDialogHistoryManager.getListDialog().remove(dialog);
                                            }
                                            callerObject.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // The top activity from ActivityHistoryManager is
                                                    // cast to MainActivity; if it is not one, the
                                                    // ClassCastException is caught and only logged, so
                                                    // the page gets no callback.
                                                    try {
                                                        ((MainActivity) ActivityHistoryManager.getInstance().getTopActivity())
                                                                .getCurrentMPWebView()
                                                                .loadUrl("javascript:eval("+btnJsonObj.getString("cbFuncName")+")(2);");
                                                    } catch (Exception e) {
                                                        PLog.printTrace(e);
                                                    }
                                                }
                                            });

                                        }
                                    }
                            );
                        }
                        case 2: {
                            final JSONObject btnJsonObj = (JSONObject)btnJsonArray.get(1);
                            String title2 = btnJsonObj.getString("title");
                            adb.setNeutralButton(
                                    TextUtils.isEmpty(title2) ||
                                            "__DEFAULT__".equals(title2) ?
                                            CommonLibUtil.getResourceString(callerObject, "mp_ok") :
                                            title2,
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            confirmPopupDuplicateEventCheck = false;
                                            dialog.dismiss();
                                            if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                                AlertDialogHistoryManager.getListDialog().remove(dialog);
                                            }
                                            callerObject.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        ((MainActivity) ActivityHistoryManager.getInstance().getTopActivity())
                                                                .getCurrentMPWebView()
                                                                .loadUrl("javascript:eval("+btnJsonObj.getString("cbFuncName")+")(1);");
                                                    } catch (Exception e) {
                                                        PLog.printTrace(e);
                                                    }
                                                }
                                            });
                                        }
                                    }
                            );
                        }
                        case 1: {
                            final JSONObject btnJsonObj = (JSONObject)btnJsonArray.get(0);
                            String title2 = btnJsonObj.getString("title");
                            adb.setPositiveButton(
                                    TextUtils.isEmpty(title2) ||
                                            "__DEFAULT__".equals(title2) ?
                                            CommonLibUtil.getResourceString(callerObject, "mp_ok") :
                                            title2,
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            confirmPopupDuplicateEventCheck = false;
                                            dialog.dismiss();
                                            if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                                AlertDialogHistoryManager.getListDialog().remove(dialog);
                                            }
                                            callerObject.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        ((MainActivity) ActivityHistoryManager.getInstance().getTopActivity())
                                                                .getCurrentWebView()
                                                                .loadUrl("javascript:eval("+btnJsonObj.getString("cbFuncName")+")(0);");
                                                    } catch (Exception e) {
                                                        PLog.printTrace(e);
                                                    }
                                                }
                                            });
                                        }
                                    }
                            );
                            break;
                        }
                    }
                    adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            confirmPopupDuplicateEventCheck = false;
                            arg0.dismiss();
                            if(AlertDialogHistoryManager.getListDialog().contains(arg0)) {
                                AlertDialogHistoryManager.getListDialog().remove(arg0);
                            }
                        }
                    });
                    adb.setCancelable(isCancelAble);
                    adb.setOnCancelListener(mCancleListener);
                    hideKeybord();
                    // Any fragment already tagged "dialog" is queued for removal in a transaction
                    // with a back-stack entry before the new dialog is shown under the same tag.
                    FragmentManager fm = callerObject.getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = fm.findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    adb.show(fm, "dialog");
                } catch(Exception e) {
                    PLog.printTrace(e);
                }
            }
        });

        // Set after posting, exactly as in the API 10 variant.
        confirmPopupDuplicateEventCheck = true;
        try {
            resultJsonObj.put("status", "PROCESSING");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return resultJsonObj.toString();
    }


    /** 팝업 리스트 */
    public synchronized String wn2PopupList(String jsonStr) {
        // Dispatches a list popup by "mode" and returns JSON status synchronously: PROCESSING once
        // the request is accepted, or FAIL with the exception message when parsing or validation
        // fails.
        JSONObject resultJsonObj = new JSONObject();
        try {
            JSONObject paramObj = new JSONObject(jsonStr);

            // getString throws when any of these four keys is missing, which lands in the catch
            // and produces FAIL.
            String _mode = paramObj.getString("mode");
            String _title = paramObj.getString("title");
            String _listInfo = paramObj.getString("list");
            String _cancel = paramObj.getString("cancelable");

            // PROCESSING is written first; the catch below overwrites it with FAIL, so the caller
            // never sees both.
            resultJsonObj.put("status", "PROCESSING");
            // An empty string or a literal "[]" list is rejected here; "[ ]" with a space passes
            // and is turned away later in the UI runnable when its length is zero.
            if(TextUtils.isEmpty(_listInfo) ||
                    "[]".equals(_listInfo))
                throw new Exception("PopupList is empty.");

            // Modes are compared case-sensitively; an unrecognised mode shows nothing and still
            // returns PROCESSING.
            if(_mode.equals("NORMAL")) {			// 일반 리스트 팝업
                String _callback = paramObj.getString("callback");
                String _selected = paramObj.getString("selected");
                // cancelButtonTitle is the one optional key; it defaults to an empty string, which
                // later selects the "mp_cancel" resource.
                String _cancelButtonTitle = paramObj.has("cancelButtonTitle") ? paramObj.getString("cancelButtonTitle") : "";

                wnNormalListPopup(_title, _listInfo, _callback, _cancel, _selected, _cancelButtonTitle);
            } else if(_mode.equals("SINGLE")) {		// 싱글 리스트 선택 팝업
                String _buttons = paramObj.getString("buttons");
                String _selected = paramObj.getString("selected");

                wnSingleChoiceListPopup(_title, _listInfo, _buttons, _cancel, _selected);
            } else if(_mode.equals("MULTI")) {		// 멀티 리스트 선택 팝업
                String _buttons = paramObj.getString("buttons");
                String _selected = paramObj.getString("selected");

                wnMultiChoiceListPopup(_title, _listInfo, _buttons, _cancel, _selected);
            }
        } catch(Exception e) {
            // The FAIL reply carries e.getMessage(), for example "PopupList is empty." for the
            // check above.
            e.printStackTrace();
            try {
                resultJsonObj.put("status", "FAIL");
                resultJsonObj.put("error", e.getMessage());
            } catch(Exception e2) {
                e2.printStackTrace();
            }
            return resultJsonObj.toString();
        }
        return resultJsonObj.toString();
    }

    /**
     * Convenience overload: not cancelable ("N"), first row preselected ("0"), default cancel
     * label ("").
     */
    public synchronized void wnNormalListPopup(String _title, String _listInfo, String _cbFuncName) {
        wnNormalListPopup(_title, _listInfo, _cbFuncName, "N", "0", "");
    }

    @SuppressLint("NewApi")
    public synchronized void wnNormalListPopup(final String _title, final String listInfo, final String _cbFuncName,
                                               final String _cancel, final String _selected, final String _cancelButtonTitle) {
        // A second request while a normal list is pending is dropped silently with no callback.
        if(normalListPopupDuplicateEventCheck) return;

        // Raised before posting, so a call arriving before the UI thread runs the runnable is
        // still rejected.
        normalListPopupDuplicateEventCheck = true;
        callerObject.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // List parsing runs on the UI thread; any failure lowers the flag in the catch
                    // below.
                    JSONArray listJsonArr = new JSONArray(listInfo);
                    int listCnt = listJsonArr.length();

                    // An empty array lowers the flag again so the next request is not blocked.
                    if(listCnt <= 0) {
                        normalListPopupDuplicateEventCheck = false;
                        return;
                    }

                    // Each row's "title" becomes the visible label; a row without "title" throws
                    // and lowers the flag.
                    CharSequence listItems[] = new CharSequence[listJsonArr.length()];
                    for (int i = 0; i < listCnt; i++) {
                        JSONObject listJsonObj = (JSONObject) listJsonArr.get(i);
                        listItems[i] = listJsonObj.getString("title");
                    }

                    // The same builder calls are made for both levels; only the builder type and
                    // the way the dialog is shown differ.
                    if(Build.VERSION.SDK_INT >= 11/*HONEYCOMB*/) {
                        wnNormalListPopup_api11Over(_title, _cbFuncName, _cancel, _selected, listItems, listJsonArr, _cancelButtonTitle);
                    }
                    else {
                        wnNormalListPopup_api10Under(_title, _cbFuncName, _cancel, _selected, listItems, listJsonArr, _cancelButtonTitle);
                    }
                } catch(Exception e) {
                    // Lowering the flag here keeps a failed build from blocking every later normal
                    // list.
                    normalListPopupDuplicateEventCheck = false;
                    PLog.printTrace(e);
                }
            }

            // Builds the list as single-choice rows where tapping a row picks it at once; the only
            // button is a cancel button.
            private void wnNormalListPopup_api10Under(String _title, final String _cbFuncName,
                                                      String _cancel, String _selected, CharSequence[] listItems,
                                                      final JSONArray listJsonArr, String cancelBtnTitle) {
                AlertDialog.Builder adb = new AlertDialog.Builder(DatePickerUtils.getTheme(callerObject));
                if (!TextUtils.isEmpty(_title) &&
                        !"__DEFAULT__".equals(_title)) {
                    adb.setTitle(_title);
                }
                // _selected must be a decimal integer; "abc" throws NumberFormatException, caught
                // by run(), which lowers the flag.
                adb.setSingleChoiceItems(listItems, Integer.parseInt(_selected),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int id) {
                                // A row tap lowers the flag, closes the dialog and drops it from
                                // the history list before reporting, so one tap ends the popup.
                                normalListPopupDuplicateEventCheck = false;
                                dialog.dismiss();
                                if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                    AlertDialogHistoryManager.getListDialog().remove(dialog);
                                }

                                try {
                                    StringBuffer url = new StringBuffer();
                                    // The tapped position indexes the same array the labels came
                                    // from, so row and value stay aligned.
                                    JSONObject listJsonObj = (JSONObject) listJsonArr.get(id);
                                    final String selectedTitle = listJsonObj.getString("title");
                                    final String selectedVal = listJsonObj.getString("value");
                                    JSONObject resultJsonObj = new JSONObject();
                                    resultJsonObj.put("status", "SUCCESS");
                                    resultJsonObj.put("selectedIdx", id);
                                    resultJsonObj.put("selectedTitle", selectedTitle);
                                    resultJsonObj.put("selectedVal", selectedVal);
                                    // For cbFuncName "cb" this loads
                                    // javascript:WNCBNormalChoiceListPopup("<escaped JSON>", cb);
                                    // JSONObject.quote turns the result into a string literal,
                                    // while the callback name is inserted as raw script.
                                    url.append("javascript:WNCBNormalChoiceListPopup(").append(JSONObject.quote(resultJsonObj.toString())).append(", ").append(_cbFuncName).append(")");
                                    final StringBuffer fUrl = url;
                                    // The load is posted to the UI thread because WebView must be
                                    // driven from there.
                                    callerObject.runOnUiThread(new Runnable() {
                                        public void run() {
                                            webView.loadUrl(fUrl.toString());
                                        }
                                    });
                                } catch (Exception e) {
                                    PLog.printTrace(e);
                                }
                            }

                        });
                // Final copies so the anonymous listener below can capture them.
                final String _callback = _cbFuncName;
                final String _title2 = cancelBtnTitle;
                // After copying the caller's label, the parameter is reused to hold the
                // "mp_cancel" resource, which is used only when the caller's label is empty.
                cancelBtnTitle = CommonLibUtil.getResourceString(callerObject, "mp_cancel");
                adb.setNegativeButton(TextUtils.isEmpty(_title2) ? cancelBtnTitle : _title2,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel lowers the flag and reports status CANCEL to the same
                                // page callback as a selection.
                                normalListPopupDuplicateEventCheck = false;

                                try {
                                    StringBuffer url = new StringBuffer();
                                    JSONObject resultJsonObj = new JSONObject();
                                    resultJsonObj.put("status", "CANCEL");
                                    // Empty strings keep the CANCEL reply the same shape as a
                                    // SUCCESS reply.
                                    resultJsonObj.put("selectedIdx", "");
                                    resultJsonObj.put("selectedTitle", "");
                                    resultJsonObj.put("selectedVal", "");
                                    url.append("javascript:WNCBNormalChoiceListPopup(").append(JSONObject.quote(resultJsonObj.toString())).append(", ").append(_callback).append(")");
                                    final StringBuffer fUrl = url;
                                    callerObject.runOnUiThread(new Runnable() {
                                        public void run() {
                                            webView.loadUrl(fUrl.toString());
                                        }
                                    });
                                } catch (Exception e) {
                                    PLog.printTrace(e);
                                }
                            }
                        });
                _cancel.equalsIgnoreCase("N");

                // Back press and outside touch cannot dismiss this list, so the page hears back
                // only through a row tap or the cancel button.
                adb.setCancelable(false);
                adb.setOnCancelListener(mCancleListener);

                hideKeybord();
                // Tracked in the history list like the confirm dialog.
                AlertDialogHistoryManager.getListDialog().add(adb.show());
            }

            // Fragment-based twin of the API 10 normal list: the same row and cancel handling,
            // shown through the FragmentManager.
            @SuppressLint("NewApi")
            private void wnNormalListPopup_api11Over(String _title, final String _cbFuncName,
                                                     String _cancel, String _selected, CharSequence[] listItems,
                                                     final JSONArray listJsonArr, String cancelBtnTitle) {
                // Unlike the API 11 confirm, the theme from DatePickerUtils is passed to the
                // builder directly rather than through a ContextThemeWrapper.
                AlertDialogFragment.Builder adb = new AlertDialogFragment.Builder(DatePickerUtils.getTheme(callerObject));
                if (!TextUtils.isEmpty(_title) &&
                        !"__DEFAULT__".equals(_title)) {
                    adb.setTitle(_title);
                }
                adb.setSingleChoiceItems(listItems, Integer.parseInt(_selected),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int id) {
                                normalListPopupDuplicateEventCheck = false;
                                dialog.dismiss();
                                if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                    AlertDialogHistoryManager.getListDialog().remove(dialog);
                                }

                                try {
                                    StringBuffer url = new StringBuffer();
                                    JSONObject listJsonObj = (JSONObject) listJsonArr.get(id);
                                    final String selectedTitle = listJsonObj.getString("title");
                                    final String selectedVal = listJsonObj.getString("value");
                                    JSONObject resultJsonObj = new JSONObject();
                                    resultJsonObj.put("status", "SUCCESS");
                                    resultJsonObj.put("selectedIdx", id);
                                    resultJsonObj.put("selectedTitle", selectedTitle);
                                    resultJsonObj.put("selectedVal", selectedVal);
                                    url.append("javascript:WNCBNormalChoiceListPopup(").append(JSONObject.quote(resultJsonObj.toString())).append(", ").append(_cbFuncName).append(")");
                                    final StringBuffer fUrl = url;
                                    callerObject.runOnUiThread(new Runnable() {
                                        public void run() {
                                            webView.loadUrl(fUrl.toString());
                                        }
                                    });
                                } catch (Exception e) {
                                    PLog.printTrace(e);
                                }
                            }

                        });
                final String _callback = _cbFuncName;
                final String _title2 = cancelBtnTitle;
                cancelBtnTitle = CommonLibUtil.getResourceString(callerObject, "mp_cancel");
                adb.setNegativeButton(TextUtils.isEmpty(_title2) ? cancelBtnTitle : _title2,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                normalListPopupDuplicateEventCheck = false;

                                try {
                                    StringBuffer url = new StringBuffer();
                                    JSONObject resultJsonObj = new JSONObject();
                                    resultJsonObj.put("status", "CANCEL");
                                    resultJsonObj.put("selectedIdx", "");
                                    resultJsonObj.put("selectedTitle", "");
                                    resultJsonObj.put("selectedVal", "");
                                    url.append("javascript:WNCBNormalChoiceListPopup(").append(JSONObject.quote(resultJsonObj.toString())).append(", ").append(_callback).append(")");
                                    final StringBuffer fUrl = url;
                                    callerObject.runOnUiThread(new Runnable() {
                                        public void run() {
                                            webView.loadUrl(fUrl.toString());
                                        }
                                    });
                                } catch (Exception e) {
                                    PLog.printTrace(e);
                                }
                            }
                        });
                _cancel.equalsIgnoreCase("N");

                adb.setCancelable(false);
                adb.setOnCancelListener(mCancleListener);

                hideKeybord();
                // Replaces any fragment already tagged "dialog" before showing, as the confirm
                // dialog does.
                FragmentManager fm = callerObject.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                adb.show(fm, "dialog");
            }
        });
    }

    /**
     * Convenience overload that marks the popup not cancelable ("N").
     */
    public synchronized void wnSingleChoiceListPopup(String _title, String listInfo, String buttons, String _selected) {
        wnSingleChoiceListPopup(_title, listInfo, buttons, "N", _selected);
    }

    @SuppressLint("NewApi")
    public synchronized void wnSingleChoiceListPopup(final String _title, final String listInfo, final String buttonInfo,
                                                     final String _cancel, final String _selected)
    {
        // Logs every argument before the duplicate check, so rejected requests are logged as well.
        Log.d("NAVITE_INTERFACE", "title: " + _title);
        Log.d("NAVITE_INTERFACE", "listInfo: " + listInfo);
        Log.d("NAVITE_INTERFACE", "buttonInfo: " + buttonInfo);
        Log.d("NAVITE_INTERFACE", "_cancel: " + _cancel);
        Log.d("NAVITE_INTERFACE", "selected: " + _selected);
        // Unlike the other lists, a duplicate request here shows a short toast before being
        // dropped.
        if(singleChoiceListPopupDuplicateEventCheck) {
            Toast.makeText(callerObject, "중복 발생!!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Raised before posting, as in the normal list.
        singleChoiceListPopupDuplicateEventCheck = true;
        callerObject.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // An empty list lowers the flag and shows nothing; parse errors lower it in
                    // the catch.
                    JSONArray listJsonArr = new JSONArray(listInfo);
                    int listCnt = listJsonArr.length();

                    if(listCnt <= 0) {
                        singleChoiceListPopupDuplicateEventCheck = false;
                        return;
                    }

                    CharSequence listItems[] = new CharSequence[listJsonArr.length()];
                    for (int i = 0; i < listCnt; i++) {
                        JSONObject listJsonObj = (JSONObject) listJsonArr.get(i);
                        listItems[i] = listJsonObj.getString("title");
                    }

                    // Row labels and the parsed array are handed to the level-specific builder.
                    if(Build.VERSION.SDK_INT >= 11/*HONEYCOMB*/) {
                        wnSingleChoiceListPopup_api11Over(_title, buttonInfo, _cancel, _selected, listItems, listJsonArr);
                    }
                    else {
                        wnSingleChoiceListPopup_api10Under(_title, buttonInfo, _cancel, _selected, listItems, listJsonArr);
                    }
                } catch(Exception e) {
                    // Lowered so a failed build does not block later single-choice requests.
                    singleChoiceListPopupDuplicateEventCheck = false;
                    PLog.printTrace(e);
                }
            }

            /** OS 버전 10이하에서 동작하는 단일 리스트 팝업. */
            private void wnSingleChoiceListPopup_api10Under(String _title, String buttonInfo,
                                                             String _cancel, String _selected, CharSequence[] listItems, final JSONArray listJsonArr) throws JSONException
            {
                // Rows only mark a choice; the reply is sent when a button is pressed, carrying
                // the checked row and that button's callback.
                AlertDialog.Builder adb = new AlertDialog.Builder(DatePickerUtils.getTheme(callerObject));
                if (!TextUtils.isEmpty(_title) &&
                        !"__DEFAULT__".equals(_title)) {
                    adb.setTitle(_title);
                }
                // The row listener is empty on purpose; the checked position is read back from the
                // ListView when a button is pressed.
                adb.setSingleChoiceItems(listItems, Integer.parseInt(_selected),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        });
                // Buttons must be JSON objects with "title" and "cbFuncName"; the switch falls
                // through so index 2 is negative, 1 neutral and 0 positive, and more than three
                // buttons matches no case.
                final JSONArray buttonsJsonArr = new JSONArray(buttonInfo);
                switch(buttonsJsonArr.length()) {
                    case 3:
                        adb.setNegativeButton(((JSONObject)buttonsJsonArr.get(2)).getString("title"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        singleChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        // The checked row is read from the dialog's ListView at
                                        // press time; with no row checked this is -1 and the
                                        // helper sends nothing.
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        int selectedIdx = listView.getCheckedItemPosition();
                                        // The last argument is the button's index in
                                        // buttonsJsonArr and chooses whose cbFuncName receives the
                                        // result.
                                        popupSingleChoiceButtonProcess(listJsonArr, buttonsJsonArr, selectedIdx, 2);

                                    }
                                });
                    case 2:
                        adb.setNeutralButton(((JSONObject)buttonsJsonArr.get(1)).getString("title"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        singleChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        int selectedIdx = listView.getCheckedItemPosition();
                                        popupSingleChoiceButtonProcess(listJsonArr, buttonsJsonArr, selectedIdx, 1);
                                    }
                                });
                    case 1:
                        adb.setPositiveButton(((JSONObject)buttonsJsonArr.get(0)).getString("title"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        singleChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        int selectedIdx = listView.getCheckedItemPosition();
                                        popupSingleChoiceButtonProcess(listJsonArr, buttonsJsonArr, selectedIdx, 0);
                                    }
                                });
                        break;
                }
                // Whatever _cancel says, the builder ends up non-cancelable after the next call.
                if (_cancel.equalsIgnoreCase("N")) {
                    adb.setCancelable(false);
                }

                adb.setCancelable(false);
                adb.setOnCancelListener(mCancleListener);

                hideKeybord();
                // Tracked in the history list, as the other API 10 dialogs are.
                AlertDialogHistoryManager.getListDialog().add(adb.show());
            }

            /** OS 버전 11이상에서 동작하는 단일 리스트 팝업. */
            @SuppressLint("NewApi")
            private void wnSingleChoiceListPopup_api11Over(String _title, String buttonInfo,
                                                             String _cancel, String _selected, CharSequence[] listItems, final JSONArray listJsonArr) throws JSONException
            {
                // Fragment-based single-choice list; unlike the API 10 variant, an empty or
                // "__DEFAULT__" button title falls back to "mp_ok".
                AlertDialogFragment.Builder adb = new AlertDialogFragment.Builder(DatePickerUtils.getTheme(callerObject));
                if (!TextUtils.isEmpty(_title) &&
                        !"__DEFAULT__".equals(_title)) {
                    adb.setTitle(_title);
                }
                // Parses _selected once just to print it; a non-numeric value throws here, before
                // the builder call below.
                System.out.println("Integer.parseInt(selected): " + Integer.parseInt(_selected));
                adb.setSingleChoiceItems(listItems, Integer.parseInt(_selected),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        });
                // Reused for each button in turn, since each case reads its own title before the
                // fall-through continues.
                String btnTitle = "";
                final JSONArray buttonsJsonArr = new JSONArray(buttonInfo);
                switch(buttonsJsonArr.length()) {
                    case 3:
                        btnTitle = ((JSONObject)buttonsJsonArr.get(2)).getString("title");
                        // Each label is resolved when its button is added, so the three buttons
                        // can mix custom and default labels.
                        adb.setNegativeButton(TextUtils.isEmpty(btnTitle) ||
                                        "__DEFAULT__".equals(btnTitle) ?
                                        CommonLibUtil.getResourceString(callerObject, "mp_ok") :
                                        btnTitle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        singleChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        int selectedIdx = listView.getCheckedItemPosition();
                                        popupSingleChoiceButtonProcess(listJsonArr, buttonsJsonArr, selectedIdx, 2);

                                    }
                                });
                    case 2:
                        btnTitle = ((JSONObject)buttonsJsonArr.get(1)).getString("title");
                        adb.setNeutralButton(TextUtils.isEmpty(btnTitle) ||
                                        "__DEFAULT__".equals(btnTitle) ?
                                        CommonLibUtil.getResourceString(callerObject, "mp_ok") :
                                        btnTitle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        singleChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        int selectedIdx = listView.getCheckedItemPosition();
                                        popupSingleChoiceButtonProcess(listJsonArr, buttonsJsonArr, selectedIdx, 1);
                                    }
                                });
                    case 1:
                        btnTitle = ((JSONObject)buttonsJsonArr.get(0)).getString("title");
                        adb.setPositiveButton(TextUtils.isEmpty(btnTitle) ||
                                        "__DEFAULT__".equals(btnTitle) ?
                                        CommonLibUtil.getResourceString(callerObject, "mp_ok") :
                                        btnTitle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        singleChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        int selectedIdx = listView.getCheckedItemPosition();
                                        popupSingleChoiceButtonProcess(listJsonArr, buttonsJsonArr, selectedIdx, 0);
                                    }
                                });
                        break;
                }
                if (_cancel.equalsIgnoreCase("N")) {
                    adb.setCancelable(false);
                }

                adb.setCancelable(false);
                adb.setOnCancelListener(mCancleListener);

                hideKeybord();
                // Same tagged-fragment replacement as the other API 11 dialogs.
                FragmentManager fm = callerObject.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                adb.show(fm, "dialog");
            }

        });
    }

    /**
     * Turns the checked row and the pressed button into a WNCBSingleChoicePopup call, for example
     * javascript:WNCBSingleChoicePopup("<escaped JSON>", okCb) when button 0 has cbFuncName
     * "okCb".
     */
    private void popupSingleChoiceButtonProcess(JSONArray listJsonArr, JSONArray buttonsJsonArr, int selectedIdx, int buttonIdx) {
        // With no row checked selectedIdx is -1, so the method returns and the page gets no
        // callback, though the flag was already lowered by the caller.
        if(listJsonArr == null || selectedIdx < 0 || buttonIdx < 0)	return;

        try {
            StringBuffer url = new StringBuffer();
            // A selectedIdx past the end of the list throws inside the try and is only logged.
            JSONObject listJsonObj = (JSONObject)listJsonArr.get(selectedIdx);
            final String selectedTitle = listJsonObj.getString("title");
            final String selectedVal = listJsonObj.getString("value");
            JSONObject buttonJsonObj = (JSONObject)buttonsJsonArr.get(buttonIdx);
            JSONObject resultJsonObj = new JSONObject();
            // The reply holds index, title and value with no "status" key, unlike the normal
            // list's reply.
            resultJsonObj.put("selectedIdx", selectedIdx);
            resultJsonObj.put("selectedTitle", selectedTitle);
            resultJsonObj.put("selectedVal", selectedVal);
            // The JSON goes in as a quoted string literal; the button's cbFuncName is inserted as
            // raw script.
            url.append("javascript:WNCBSingleChoicePopup(")
                    .append(JSONObject.quote(resultJsonObj.toString()))
                    .append(", ").append(buttonJsonObj.getString("cbFuncName")).append(")");
            final StringBuffer fUrl = url;
            // Posted to the UI thread before touching the WebView.
            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl(fUrl.toString());
                }
            });
        } catch (Exception e) {
            PLog.printTrace(e);
        }
    }

    /**
     * Convenience overload that marks the popup not cancelable ("N").
     */
    public synchronized void wnMultiChoiceListPopup(String _title, String listInfo, String buttons, String _selected) {
        wnMultiChoiceListPopup(_title, listInfo, buttons, "N", _selected);
    }

    @SuppressLint("NewApi")
    public synchronized void wnMultiChoiceListPopup(final String _title, final String listInfo, final String buttonInfo, final String _cancel, final String _selected) {
        // A duplicate request is dropped silently while a multi-choice popup is pending.
        if(multiChoiceListPopupDuplicateEventCheck) return;
        multiChoiceListPopupDuplicateEventCheck = true;

        callerObject.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // _selected must itself be a JSON array string; it is parsed before the
                    // empty-list check, so bad input fails even for an empty list.
                    JSONArray listJsonArr = new JSONArray(listInfo);
                    JSONArray selectedJsonArr = new JSONArray(_selected);
                    int listCnt = listJsonArr.length();

                    if(listCnt <= 0) {
                        multiChoiceListPopupDuplicateEventCheck = false;
                        return;
                    }

                    CharSequence listItems[] = new CharSequence[listJsonArr.length()];
                    for (int i = 0; i < listCnt; i++) {
                        JSONObject listJsonObj = listJsonArr.getJSONObject(i);
                        listItems[i] = listJsonObj.getString("title");
                    }
                    // Starts all false; only valid integer entries of the selected array turn a
                    // row on.
                    boolean checkList[] = new boolean[listJsonArr.length()];
                    for(int i =0; i<selectedJsonArr.length(); i++) {
                        // Entries must be JSON integers within range. With three rows and selected
                        // [0, 4, "1"], only row 0 is checked: 4 is out of range and "1" is a
                        // string.
                        if(selectedJsonArr.get(i) instanceof Integer) {
                            int idx = selectedJsonArr.getInt(i);
                            if(idx >= 0 && idx < listJsonArr.length())	checkList[idx] = true;
                        }
                    }

                    // The title array, initial checks and parsed list are handed to the
                    // level-specific builder.
                    if(Build.VERSION.SDK_INT >= 11/*HONEYCOMB*/) {
                        wnMultiChoiceListPopup_api11Over(_title, buttonInfo, _cancel, listItems, checkList, listJsonArr);
                    } else {
                        wnMultiChoiceListPopup_api10Under(_title, buttonInfo, _cancel, listItems, checkList, listJsonArr);
                    }
                } catch(Exception e) {
                    // Any failure lowers the flag so later multi-choice requests still work.
                    PLog.printTrace(e);
                    multiChoiceListPopupDuplicateEventCheck = false;
                }
            }

            private void wnMultiChoiceListPopup_api10Under(String _title, String buttonInfo,
                                                            String _cancel, CharSequence[] listItems, boolean[] checkList, final JSONArray listJsonArr) throws JSONException
            {
                // Rows carry checkboxes whose states are read back when a button is pressed.
                AlertDialog.Builder adb = new AlertDialog.Builder(DatePickerUtils.getTheme(callerObject));
                // Only an empty title is skipped here; "__DEFAULT__" is not filtered, so that
                // literal would show as the title.
                if (!TextUtils.isEmpty(_title)) {
                    adb.setTitle(_title);
                }
                // The checkbox listener is empty; the ListView holds the checked state, which is
                // read when a button is pressed.
                adb.setMultiChoiceItems(listItems, checkList,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {
                            }
                        });

                // Holds each button's title in turn as the fall-through adds the buttons.
                String btnTitle = "";
                final JSONArray buttonsJsonArr = new JSONArray(buttonInfo);
                switch(buttonsJsonArr.length()) {
                    case 3:
                        btnTitle = ((JSONObject)buttonsJsonArr.get(2)).getString("title");
                        adb.setNegativeButton(TextUtils.isEmpty(btnTitle) ||
                                        "__DEFAULT__".equals(btnTitle) ?
                                        CommonLibUtil.getResourceString(callerObject, "mp_ok") :
                                        btnTitle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        multiChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        // getCheckedItemPositions returns a sparse map from row
                                        // position to checked state at the moment of the press.
                                        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                                        popupMultiChoiceButtonProcess(listJsonArr, buttonsJsonArr, checkedItems, 2);
                                    }
                                });
                    case 2:
                        btnTitle = ((JSONObject)buttonsJsonArr.get(1)).getString("title");
                        adb.setNeutralButton(TextUtils.isEmpty(btnTitle) ||
                                        "__DEFAULT__".equals(btnTitle) ?
                                        CommonLibUtil.getResourceString(callerObject, "mp_ok") :
                                        btnTitle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        multiChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                                        popupMultiChoiceButtonProcess(listJsonArr, buttonsJsonArr, checkedItems, 1);
                                    }
                                });
                    case 1:
                        btnTitle = ((JSONObject)buttonsJsonArr.get(0)).getString("title");
                        adb.setPositiveButton(TextUtils.isEmpty(btnTitle) ||
                                        "__DEFAULT__".equals(btnTitle) ?
                                        CommonLibUtil.getResourceString(callerObject, "mp_ok") :
                                        btnTitle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        multiChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                                        popupMultiChoiceButtonProcess(listJsonArr, buttonsJsonArr, checkedItems, 0);
                                    }
                                });
                        break;
                }

                if (_cancel.equalsIgnoreCase("N")) {
                    adb.setCancelable(false);
                }

                adb.setCancelable(false);
                adb.setOnCancelListener(mCancleListener);

                hideKeybord();
                // Tracked in the history list, as the other API 10 dialogs are.
                AlertDialogHistoryManager.getListDialog().add(adb.show());
            }

            /** OS 버전 11이상에서 동작하는 다중 리스트 팝업. */
            @SuppressLint("NewApi")
            private void wnMultiChoiceListPopup_api11Over(String _title, String buttonInfo,
                                                            String _cancel, CharSequence[] listItems, boolean[] checkList, final JSONArray listJsonArr) throws JSONException
            {
                // Fragment-based twin of the API 10 multi-choice list, with the same button
                // mapping and reply.
                AlertDialogFragment.Builder adb = new AlertDialogFragment.Builder(DatePickerUtils.getTheme(callerObject));
                if (!TextUtils.isEmpty(_title)) {
                    adb.setTitle(_title);
                }
                adb.setMultiChoiceItems(listItems, checkList,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {
                            }
                        });

                String btnTitle = "";
                final JSONArray buttonsJsonArr = new JSONArray(buttonInfo);
                switch(buttonsJsonArr.length()) {
                    case 3:
                        btnTitle = ((JSONObject)buttonsJsonArr.get(2)).getString("title");
                        adb.setNegativeButton(TextUtils.isEmpty(btnTitle) ||
                                        "__DEFAULT__".equals(btnTitle) ?
                                        CommonLibUtil.getResourceString(callerObject, "mp_ok") :
                                        btnTitle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        multiChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                                        popupMultiChoiceButtonProcess(listJsonArr, buttonsJsonArr, checkedItems, 2);
                                    }
                                });
                    case 2:
                        btnTitle = ((JSONObject)buttonsJsonArr.get(1)).getString("title");
                        adb.setNeutralButton(TextUtils.isEmpty(btnTitle) ||
                                        "__DEFAULT__".equals(btnTitle) ?
                                        CommonLibUtil.getResourceString(callerObject, "mp_ok") :
                                        btnTitle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        multiChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                                        popupMultiChoiceButtonProcess(listJsonArr, buttonsJsonArr, checkedItems, 1);
                                    }
                                });
                    case 1:
                        btnTitle = ((JSONObject)buttonsJsonArr.get(0)).getString("title");
                        adb.setPositiveButton(TextUtils.isEmpty(btnTitle) ||
                                        "__DEFAULT__".equals(btnTitle) ?
                                        CommonLibUtil.getResourceString(callerObject, "mp_ok") :
                                        btnTitle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        multiChoiceListPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
                                            AlertDialogHistoryManager.getListDialog().remove(dialog);
                                        }
                                        AlertDialog alertDialog = (AlertDialog)dialog;
                                        ListView listView = alertDialog.getListView();
                                        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                                        popupMultiChoiceButtonProcess(listJsonArr, buttonsJsonArr, checkedItems, 0);
                                    }
                                });
                        break;
                }

                _cancel.equalsIgnoreCase("N");

                adb.setCancelable(false);
                adb.setOnCancelListener(mCancleListener);

                hideKeybord();
                // Same tagged-fragment replacement as the other API 11 dialogs.
                FragmentManager fm = callerObject.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                adb.show(fm, "dialog");
            }
        });
    }

    /**
     * Collects every checked row into {"selectedListInfo":[{"title","value","index"}, ...]} and
     * calls WNCBMultiChoicePopup with the pressed button's cbFuncName; with nothing checked the
     * array is empty, but the call is still made.
     */
    private void popupMultiChoiceButtonProcess(JSONArray listJsonArr, JSONArray buttonsJsonArr, SparseBooleanArray checkedItems, int buttonIdx) {
        try {
            StringBuffer url = new StringBuffer();
            JSONObject resultJsonObj = new JSONObject();
            JSONArray resultArr = new JSONArray();
            int listLen = listJsonArr.length();
            // Walks row positions in order, so results stay in list order whatever order the user
            // checked them in.
            for(int i=0; i<listLen; i++) {
                // SparseBooleanArray.get returns false for positions it never recorded, so
                // unchecked or never-touched rows are skipped.
                if(checkedItems.get(i)) {
                    String selectedTitle = listJsonArr.getJSONObject(i).getString("title");
                    String selectedVal = listJsonArr.getJSONObject(i).getString("value");
                    JSONObject selectedObj = new JSONObject();
                    selectedObj.put("title", selectedTitle);
                    selectedObj.put("value", selectedVal);
                    // The row position is included so the page can match a result back to its list
                    // entry.
                    selectedObj.put("index", i);
                    resultArr.put(selectedObj);
                }
            }
            // Each checked row's title and value are read back from the original list JSON, not
            // from the dialog.
            resultJsonObj.put("selectedListInfo", resultArr);
            JSONObject buttonJsonObj = (JSONObject)buttonsJsonArr.get(buttonIdx);
            // For cbFuncName "done" this loads javascript:WNCBMultiChoicePopup("<escaped JSON>",
            // done).
            url.append("javascript:WNCBMultiChoicePopup(")
                    .append(JSONObject.quote(resultJsonObj.toString()))
                    .append(", ").append(buttonJsonObj.getString("cbFuncName"))
                    .append(")");
            final StringBuffer fUrl = url;

            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl(fUrl.toString());
                }
            });
        } catch (Exception e) {
            PLog.printTrace(e);
        }
    }


    /** wn2PopupRequestDatePicker 호출 */
    public String wn2PopupDate(String jsonStr) {
        // Alias that forwards to wn2PopupRequestDatePicker and returns its status string
        // unchanged.
        return wn2PopupRequestDatePicker(jsonStr);
    }

    /**
     * 기본 DatePickerDialog 를 고정 날짜(2013.11.22)로 표시.
     * 선택 결과는 로그로만 출력된다.
     * */
    public String wn2PopupDatePicker(String jsonStr) {
        // Shows a stock DatePickerDialog at a fixed year, month and day written in the code; the
        // picked date is only logged and never reaches the page.
        JSONObject resultJsonObj = new JSONObject();
        try {
            JSONObject paramObj = new JSONObject(jsonStr);

            // The keys are required, since a missing one yields FAIL, but their values do not
            // affect the dialog shown.
            String callback = paramObj.getString("callback");
            String dateType = paramObj.getString("dateType");
            String initDate = paramObj.getString("initDate");
            String minDate = paramObj.getString("minDate");
            String maxDate = paramObj.getString("maxDate");
            String interval = paramObj.getString("interval");
            String lang = paramObj.has("lang") ? paramObj.getString("lang") : "";
            resultJsonObj.put("status", "PROCESSING");
            // Parsed only as validation: a non-numeric interval throws and produces FAIL.
            int nInterval = Integer.parseInt(interval);

            // Logs the picked date with the month shifted from the picker's 0-based value to
            // 1-based.
            DatePickerDialog.OnDateSetListener mDateSetListener =
                    new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(android.widget.DatePicker view,
                                              int year, int monthOfYear, int dayOfMonth) {
                            Logger.e(year + "  " + (monthOfYear + 1) + "  " + dayOfMonth);
                        }
                    };

            // DatePickerDialog takes 0-based months, so the month argument counts from 0, not 1.
            DatePickerDialog dpd = new DatePickerDialog(callerObject, DatePickerUtils.getContextStyle(callerObject),
                    mDateSetListener, 2013, 10, 22);

            // Called on the calling thread directly, not posted with runOnUiThread.
            dpd.show();
        } catch(Exception e) {
            e.printStackTrace();
            try {
                resultJsonObj.put("status", "FAIL");
                // The error text is the fixed "failed.", not the exception message.
                resultJsonObj.put("error", "failed.");
            } catch(Exception e2) {
                e2.printStackTrace();
            }
            return resultJsonObj.toString();
        }
        return resultJsonObj.toString();
    }

    /**
     * Date picker 표시. 결과는 callback 으로 전달된다.
     * mode : spinner / calendar
     * */
    public String wn2PopupRequestDatePicker(String jsonStr) {
        // Validates the request, returns PROCESSING or FAIL synchronously, then on the UI thread
        // shows either the calendar dialog or a DatePickerUtils picker chosen by dateType.
        JSONObject resultJsonObj = new JSONObject();
        try {
            JSONObject paramObj = new JSONObject(jsonStr);

            final String callback = paramObj.getString("callback");
            final String dateType = paramObj.getString("dateType");
            final String initDate = paramObj.getString("initDate");
            final String minDate = paramObj.getString("minDate");
            final String maxDate = paramObj.getString("maxDate");
            final String interval = paramObj.getString("interval");
            
            // optString returns an empty string when "mode" is absent, which takes the final
            // branch and resets TIMEPICKER_MODE to 0.
            String clockType = paramObj.optString("mode");
            boolean isCalendar = false;
            // The mode is matched case-insensitively, so "Spinner" and "SPINNER" both set
            // TIMEPICKER_MODE to 2.
            if( !TextUtils.isEmpty(clockType) && clockType.toLowerCase().equals("spinner") ) {
            	TIMEPICKER_MODE = 2;
            }
            else if( !TextUtils.isEmpty(clockType) && clockType.toLowerCase().equals("calendar") ) {
            	// The calendar mode leaves TIMEPICKER_MODE at whatever an earlier call set.
            	isCalendar = true;
            }
            else {
            	// Any other mode, including an empty one, sets TIMEPICKER_MODE to 0.
            	TIMEPICKER_MODE = 0;
            }
            
            final String lang = paramObj.has("lang") ? paramObj.getString("lang") : "";
            resultJsonObj.put("status", "PROCESSING");
            // Parsed before posting, so an empty or non-numeric interval returns FAIL and no
            // picker is shown.
            final int nInterval = Integer.parseInt(interval);
            final boolean fIsCalendar = isCalendar;
            final String fLang = lang;

            // Everything after this point runs later on the UI thread; its failures cannot change
            // the status already returned.
            callerObject.runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                public void run() {

                    // Maps dateType to the picker code, trimmed and case-sensitive: HM12 1, HM24
                    // 2, YMD 3, YM 4, MMYYYY 5, YYYY 6, MM 7, DD 8, DMY 9, anything else 0. For
                    // example " YMD " gives 3 and "ymd" gives 0.
                    int nDateType = 0;
                    if(dateType != null) {
                        if(dateType.trim().equals("HM12"))
                            nDateType = 1;
                        else if(dateType.trim().equals("HM24"))
                            nDateType = 2;
                        else if(dateType.trim().equals("YMD"))
                            nDateType = 3;
                        else if(dateType.trim().equals("DMY"))
                            nDateType = 9;
                        else if(dateType.trim().equals("YM"))
                            nDateType = 4;
                        else if(dateType.trim().equals("MMYYYY"))
                            nDateType = 5;
                        else if(dateType.trim().equals("YYYY"))
                            nDateType = 6;
                        else if(dateType.trim().equals("MM"))
                            nDateType = 7;
                        else if(dateType.trim().equals("DD"))
                            nDateType = 8;
                    }
                    hideKeybord();

                    // The calendar dialog is used only on Lollipop or later; a calendar request on
                    // an older device goes to the picker below with the mapped dateType.
                    if(fIsCalendar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            // initDate must be a YYYYMMDD string; showCalendar throws when it is
                            // shorter or not numeric.
                            showCalendar(callback, initDate);
                        } catch (Exception e) {
                            PLog.printTrace(e);
                            // When the calendar cannot be built, the page still gets a FAIL
                            // "cancel." reply, so it is never left waiting.
                            cancelEvent(callback, callerObject, webView, true);
                        }
                    }
                    else {
                        // KitKat or later uses showPicker; older devices use showPickerOld, whose
                        // returned dialog is tracked in the history list.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            DatePickerUtils.showPicker(callerObject, callback, nDateType, initDate, minDate, maxDate, webView, false, 0, nInterval, fLang);
                        else {
                            AlertDialog fDialog =
                                    DatePickerUtils.showPickerOld(callerObject, callback, nDateType, initDate, minDate, maxDate, webView, false, 0, nInterval, fLang);
                            // Only the older picker's dialog is added to the history list here.
                            AlertDialogHistoryManager.getListDialog().add(fDialog);
                        }        }
                }
            });
        } catch(Exception e) {
            // Reached for bad JSON, a missing required key or a non-numeric interval.
            e.printStackTrace();
            try {
                resultJsonObj.put("status", "FAIL");
                resultJsonObj.put("error", "failed.");
            } catch(Exception e2) {
                e2.printStackTrace();
            }
            return resultJsonObj.toString();
        }
        return resultJsonObj.toString();
    }

    /**
     * Opens CustomDatePickerDialog at the date in initDate and sends the picked date, or a cancel
     * reply, to the page through WNResponseDatePicker.
     */
    private void showCalendar(final String callBackFuncName, String initDate) {
        // The callback name is passed to the listener's constructor and also captured for building
        // the reply URL.
        CustomDatePickerDialog.OnDateSetListener mDateSetListener = new CustomDatePickerDialog.OnDateSetListener(callBackFuncName) {
            public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                JSONObject resultObj = new JSONObject();
                // The picker reports months from 0, so one is added before formatting.
                monthOfYear += 1;
                String yy = String.valueOf(year);
                // Months and days below 10 get a leading zero, so month 3 becomes "03" and day 9
                // becomes "09".
                String mm = (monthOfYear > 9) ? String.valueOf(monthOfYear) : ("0" + String.valueOf(monthOfYear));
                String dd = (dayOfMonth > 9) ? String.valueOf(dayOfMonth): ("0" + String.valueOf(dayOfMonth));
                // Reassembled as yyyyMMdd so it can be parsed back for the week number.
                String initDate = yy + mm + dd;
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
                // Stays -1 in the reply if the rebuilt string fails to parse.
                int workingWeek = -1;
                try {
                    Date date = fmt.parse(initDate);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // WEEK_OF_YEAR follows the default locale's week rules, since
                    // Calendar.getInstance() uses that locale.
                    workingWeek = cal.get(Calendar.WEEK_OF_YEAR);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    resultObj.put("status", "SUCCESS");
                    resultObj.put("yyyy", yy).put("MM", mm).put("dd", dd).put("week", workingWeek);
                } catch (JSONException e) {
                    PLog.printTrace(e);
                }
                // The page receives
                // {"dateInfo":{"status":"SUCCESS","yyyy":...,"MM":...,"dd":...,"week":...}}.
                JSONObject paramObj = new JSONObject();
                try {
                    paramObj.put("dateInfo", resultObj);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                StringBuffer url = new StringBuffer();
                // The argument order is callback first, then the quoted JSON, which is the reverse
                // of the list popups' callbacks, e.g. javascript:WNResponseDatePicker(cb,
                // "<escaped JSON>").
                url.append("javascript:WNResponseDatePicker(").append(callBackFuncName).append(", ").append(JSONObject.quote(paramObj.toString())).append(")");
                final StringBuffer fUrl = url;
                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl(fUrl.toString());
                    }
                });
            }
        };

        // Characters 0 to 3 are the year, 4 to 5 the month and 6 to 7 the day; fewer than eight
        // characters or non-digits throw back to the caller.
        int yyyy = Integer.parseInt(initDate.substring(0, 4));
        int mm = 0;
        int dd = Integer.parseInt(initDate.substring(6, 8));
        mm = Integer.parseInt(initDate.substring(4, 6));
        // When month is 1 to 12 and day is 1 to 31, the month is shifted to 0-based, so month
        // digits "03" give 2; if either is out of range the month is passed through unshifted, so
        // "13" stays 13.
        if (mm > 12 || mm < 1 || dd > 31 || dd < 1)
            mm = Integer.parseInt(initDate.substring(4, 6));
        else
            mm = Integer.parseInt(initDate.substring(4, 6)) - 1;


        // The day is passed unchanged, as the dialog expects a 1-based day of the month.
        CustomDatePickerDialog dpd = new CustomDatePickerDialog(callerObject, mDateSetListener, yyyy, mm, dd);

        // Back press or an outside touch sends the FAIL "cancel." reply through cancelEvent.
        dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelEvent(callBackFuncName, callerObject, webView, true);
            }
        });

        dpd.show();
    }

    /**
     * Sends {"status":"FAIL","error":"cancel."} to the page through WNResponseDatePicker; static,
     * so the activity and WebView are passed in rather than taken from fields.
     */
    private static void cancelEvent(String callBackFuncName, Activity _callerObject, final WebView _webView, boolean isCalendarCall) {
        // Only calendar callers get a cancel reply; with false the method returns and nothing is
        // sent.
        if(!isCalendarCall) return;

        StringBuffer url = new StringBuffer();
        url.append("javascript:WNResponseDatePicker(");
        JSONObject resultJsonObj = new JSONObject();
        try {
            resultJsonObj.put("status", "FAIL");
            resultJsonObj.put("error", "cancel.");
        } catch(JSONException e) {
            PLog.printTrace(e);
        }
        // The reply has no "dateInfo" wrapper, so the page can tell a cancel from a pick by this
        // shape as well as by status.
        url.append(callBackFuncName).append(", ").append(JSONObject.quote(resultJsonObj.toString())).append(")");
        final StringBuffer fUrl = url;

        // Posted to the UI thread before loading the script into the WebView.
        _callerObject.runOnUiThread(new Runnable() {
            public void run() {
                _webView.loadUrl(fUrl.toString());
            }
        });
    }

    /** Native 달력 (H/M, Y/M/D) */
    public void wnRequestDatePickerEx(String jsonStr) {
        // Empty defaults let the picker still be shown with whatever fields were read before a
        // parse failure.
        String callBackFuncName = "";
        String type = "";
        String initDate = "";
        String lowDate = "";
        String maxDate = "";
        String focusType = "";
        String lang = "";
        // Keys are read in order; a missing key stops reading there, later fields stay empty, and
        // the JSONException is only printed, so no error reaches the page.
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            callBackFuncName = jsonObj.getString("callBackFuncName");
            type = jsonObj.getString("type");
            initDate = jsonObj.getString("initDate");
            lowDate = jsonObj.getString("lowdate");
            maxDate = jsonObj.getString("maxdate");
            // Expected values are FOCUS or PRESS, mapped to focus codes below.
            focusType = jsonObj.getString("focusType");// FOCUS, PRESS
            if( jsonObj.has("lang") )
            	lang = jsonObj.getString("lang");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Final copies so the UI runnable can capture them.
        final String fCallBackFuncName = callBackFuncName;
        final String fType = type;
        final String fInitDate = initDate;
        final String fLowDate = lowDate;
        final String fMaxDate = maxDate;
        final String fFocusType = focusType;
        final String fLang = lang;

        callerObject.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                // Same trimmed, case-sensitive mapping as in wn2PopupRequestDatePicker; an empty
                // type after a parse failure gives 0.
                int nDateType = 0;
                if(fType != null) {
                    if(fType.trim().equals("HM12"))
                        nDateType = 1;
                    else if(fType.trim().equals("HM24"))
                        nDateType = 2;
                    else if(fType.trim().equals("YMD"))
                        nDateType = 3;
                    else if(fType.trim().equals("DMY"))
                        nDateType = 9;
                    else if(fType.trim().equals("YM"))
                        nDateType = 4;
                    else if(fType.trim().equals("MMYYYY"))
                        nDateType = 5;
                    else if(fType.trim().equals("YYYY"))
                        nDateType = 6;
                    else if(fType.trim().equals("MM"))
                        nDateType = 7;
                    else if(fType.trim().equals("DD"))
                        nDateType = 8;
                }
                // FOCUS gives 1, PRESS gives 2, and any other value, including empty, gives 0.
                int nFocusType = 0;
                if( fFocusType != null ) {
                    if( fFocusType.trim().equals("FOCUS") ) 
                        nFocusType = 1;
                    else if( fFocusType.trim().equals("PRESS") ) 
                        nFocusType = 2;
                    else
                    	nFocusType = 0;
                }
                hideKeybord();
                // Unlike wn2PopupRequestDatePicker, this call passes true with the focus code and
                // an interval of 0, and no calendar or older-device branch is taken.
                DatePickerUtils.showPicker(callerObject, fCallBackFuncName, nDateType, fInitDate, fLowDate, fMaxDate, webView, true, nFocusType, 0, fLang);
            }
        });

    }
}
