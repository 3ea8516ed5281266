/*
 * Exercises the page popups end to end. call invokes Native methods the way the page does,
 * Robolectric shadows find and press the dialogs, and the last URL loaded into the page shows
 * which callback fired and with what data. The tests cover toasts, confirm popups, normal, single
 * and multi list popups, and date and time pickers. They also cover dialogs open across a screen
 * recreation.
 */
package m.client.library.addon.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import kr.co.dallerex.efleet.m.R;
import m.client.android.library.core.AppStart;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

	/** Calls Native as the page does; single quotes in the arguments stand for double quotes */
	private static String call(MainActivity main, String method, String... args) {
		JSONArray array = new JSONArray();
		// Each argument becomes one string element, so an object argument reaches Native as JSON
		// text inside a string, not as a nested object.
		for (String arg : args)
			array.put(arg.replace('\'', '"'));
		String result = ((WNInterfaceJS) AppStart.nativeOf(main)).wnCommonInterface(method, array.toString());
		// Dialogs and page callbacks are posted, so the main looper runs before the result is
		// returned.
		ShadowLooper.idleMainLooper();
		return result;
	}

	private static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The JSON text of the page's callback call */
	private static String sent(MainActivity main) {
		// Escaped quotes in the callback URL become single quotes, which keeps the expected
		// strings readable.
		return AppStart.lastUrl(main).replace("\\\"", "'");
	}

	@Test
	public void instantMessagesShowAsToasts() {
		MainActivity main = AppStart.start();
		call(main, "wnShowInstanceMessage", "Saved", "SHORT");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// The object form takes showTime; LONG gives Toast.LENGTH_LONG.
		call(main, "wn2PopupInstance", "{'message':'Sent','showTime':'LONG'}");
		assertEquals("Sent", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void confirmSendsThePressedButtonAndCancelSendsNothing() {
		MainActivity main = AppStart.start();
		// With waitUntilDone N the call returns PROCESSING at once. The three buttons fill
		// positive, neutral and negative in order, and the title __DEFAULT__ is shown as OK.
		assertEquals("{\"status\":\"PROCESSING\"}", call(main, "wn2PopupConfirm", "{'title':'Delete','message':'Delete the file?','waitUntilDone':'N',"
				+ "'buttons':[{'title':'Yes','cbFuncName':'onYes'},{'title':'Later','cbFuncName':'onLater'},{'title':'__DEFAULT__','cbFuncName':'onNo'}]}"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", shadowOf(dialog).getTitle());
		assertEquals("Delete the file?", shadowOf(dialog).getMessage());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// The neutral button sends its index, 1, to onLater.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("javascript:eval(onLater)(1);", AppStart.lastUrl(main));
		assertFalse(dialog.isShowing());

		call(main, "wn2PopupConfirm", "{'title':'__DEFAULT__','message':'Go on?','waitUntilDone':'N','buttons':[{'title':'Yes','cbFuncName':'onYes'}]}");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).isCancelable());
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		// Cancelling sends nothing, so the last URL is still the one from the neutral press.
		assertEquals("javascript:eval(onLater)(1);", AppStart.lastUrl(main));

		call(main, "wn2PopupConfirm", "{'title':'Wait','message':'Saving','waitUntilDone':'Y','buttons':[{'title':'Yes','cbFuncName':'onYes'}]}");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// waitUntilDone Y makes the popup not cancelable; the positive button then sends index 0
		// to onYes.
		assertFalse(shadowOf(dialog).isCancelable());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:eval(onYes)(0);", AppStart.lastUrl(main));
	}

	@Test
	public void listPopupsSendTheChosenItems() {
		MainActivity main = AppStart.start();
		String list = "[{'title':'Truck','value':'T'},{'title':'Van','value':'V'},{'title':'Bus','value':'B'}]";
		String buttons = "[{'title':'Done','cbFuncName':'onDone'},{'title':'Back','cbFuncName':'onBack'}]";

		call(main, "wn2PopupList", "{'mode':'NORMAL','title':'Car','list':" + list + ",'cancelable':'Y','callback':'onCar','selected':'0'}");
		// In NORMAL mode a tap answers at once: item 1 sends SUCCESS with its index, title and
		// value to onCar.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:WNCBNormalChoiceListPopup(\"{'status':'SUCCESS','selectedIdx':1,'selectedTitle':'Van','selectedVal':'V'}\", onCar)", sent(main));

		call(main, "wnNormalListPopup", "Car", list, "onCar");
		// The older positional call gets a negative button, and pressing it sends CANCEL with
		// empty fields.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("javascript:WNCBNormalChoiceListPopup(\"{'status':'CANCEL','selectedIdx':'','selectedTitle':'','selectedVal':''}\", onCar)", sent(main));

		call(main, "wn2PopupList", "{'mode':'SINGLE','title':'Car','list':" + list + ",'cancelable':'N','buttons':" + buttons + ",'selected':'0'}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(2);
		// In SINGLE mode a tap only selects. The neutral button maps to Back, the second button,
		// so it sends selection 2 to onBack.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("javascript:WNCBSingleChoicePopup(\"{'selectedIdx':2,'selectedTitle':'Bus','selectedVal':'B'}\", onBack)", sent(main));

		// "[0]" starts with Truck checked and the tap adds Bus; Done sends both, in index order,
		// to onDone.
		call(main, "wnMultiChoiceListPopup", "Cars", list, buttons, "[0]");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(2);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:WNCBMultiChoicePopup(\"{'selectedListInfo':[{'title':'Truck','value':'T','index':0},{'title':'Bus','value':'B','index':2}]}\", onDone)", sent(main));
	}

	/** Shows a popup, recreates the screen and shows it again: the first is closed, the next one shows */
	private static Dialog showAcrossRecreation(ActivityController<MainActivity> screen, String method, String arg) {
		call(screen.get(), method, arg);
		Dialog first = ShadowDialog.getLatestDialog();
		// The recreated activity gets a recreated fragment that has no builder or context, so that
		// fragment closes its dialog.
		screen.recreate();
		ShadowLooper.idleMainLooper();
		assertFalse(first.isShowing());
		// The same call on the new activity must show a fresh dialog, so nothing left from the
		// closed one may block it.
		call(screen.get(), method, arg);
		Dialog next = ShadowDialog.getLatestDialog();
		assertTrue(next != first && next.isShowing());
		return next;
	}

	@Test
	public void aPopupOrPickerOpenWhenTheScreenIsRecreatedClosesAndTheNextOneShows() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, AppStart.start().getIntent()).setup();
		// Each dialog shown after recreation is closed here, by an item tap or the negative
		// button, before the next kind is tried.
		shadowOf((AlertDialog) showAcrossRecreation(screen, "wn2PopupList",
				"{'mode':'NORMAL','title':'Car','list':[{'title':'Van','value':'V'}],'cancelable':'Y','callback':'onCar','selected':'0'}")).clickOnItem(0);
		press(showAcrossRecreation(screen, "wnRequestDatePickerEx",
				"{'callBackFuncName':'onDate','type':'YMD','initDate':'20240310','lowdate':'','maxdate':'','focusType':''}"), DialogInterface.BUTTON_NEGATIVE);
		press(showAcrossRecreation(screen, "wn2PopupDate",
				"{'callback':'onTime','dateType':'HM24','initDate':'0937','minDate':'','maxDate':'','interval':'15','mode':'spinner'}"), DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void datePickerSendsThePickedDateOrTheCancel() {
		MainActivity main = AppStart.start();
		assertEquals("{\"status\":\"PROCESSING\"}", call(main, "wn2PopupRequestDatePicker",
				"{'callback':'onDate','dateType':'YMD','initDate':'20240305','minDate':'','maxDate':'','interval':'0'}"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		DatePicker picker = dialog.findViewById(R.id.picker);
		// For initDate 20240305 the picker's month reads 2, counting from 0.
		assertEquals(2, picker.getMonth());
		picker.updateDate(2024, 5, 18);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Month 5 from updateDate comes out as MM '06'; for 2024-06-18, a Tuesday, week is 2.
		assertEquals("javascript:WNResponseDatePicker(onDate, \"{'dateInfo':{'yyyy':'2024','MM':'06','dd':'18','week':2}}\")", sent(main));

		call(main, "wnRequestDatePickerEx", "{'callBackFuncName':'onMonth','type':'YM','initDate':'202403','lowdate':'','maxdate':'','focusType':'FOCUS'}");
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Unlike the confirm popup, cancelling a date picker does call back, with status FAIL.
		assertEquals("javascript:WNResponseDatePicker(onMonth, \"{'status':'FAIL','error':'cancel.'}\")", sent(main));

		call(main, "wn2PopupDatePicker", "{'callback':'onDate','dateType':'YMD','initDate':'','minDate':'','maxDate':'','interval':'0'}");
		// With an empty initDate this method shows the platform DatePickerDialog, not the
		// package's DatePicker, and the assertions pin its starting year and day.
		android.widget.DatePicker fixed = ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertEquals(2013, fixed.getYear());
		assertEquals(22, fixed.getDayOfMonth());
	}

	@Test
	public void datePickerSpinnersStayInsideTheLimits() {
		MainActivity main = AppStart.start();
		call(main, "wnRequestDatePickerEx", "{'callBackFuncName':'onDate','type':'YMD','initDate':'20240310','lowdate':'20240301','maxdate':'20240420','focusType':''}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		DatePicker picker = dialog.findViewById(R.id.picker);
		android.widget.NumberPicker month = (android.widget.NumberPicker) picker.getChildAt(1);
		// Setting the month spinner and firing onValueChange by hand, as a scroll would, moves the
		// date past maxdate 20240420.
		month.setValue(5);
		picker.onValueChange(month, 3, 5);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The answer is clamped to maxdate itself, 2024-04-20 (a Saturday, week 6), not merely to
		// April. This path also adds status SUCCESS inside dateInfo.
		assertEquals("javascript:WNResponseDatePicker(onDate, \"{'dateInfo':{'status':'SUCCESS','yyyy':'2024','MM':'04','dd':'20','week':6}}\")", sent(main));
	}

	@Test
	public void timePickerSendsThePickedTimeInSteps() {
		MainActivity main = AppStart.start();
		call(main, "wn2PopupDate", "{'callback':'onTime','dateType':'HM24','initDate':'0937','minDate':'','maxDate':'','interval':'15','mode':'spinner'}");
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(14, 31);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// With interval 15 the minute 31 becomes 45, the next step up rather than the nearer 30;
		// the hour stays 14.
		assertEquals("javascript:WNResponseDatePicker(onTime, \"{'dateInfo':{'HH':'14','mm':'45'}}\")", sent(main));
	}
}
