/*
 * Runs the drawing plugin across activities that Robolectric does not link by itself. Each test
 * calls wn2PluginDrawingCreate, takes the started intent and builds the target activity from it.
 * Where a result is needed, the test passes it back with receiveResult. The first test sets a pen,
 * draws a stroke, saves, and checks the page callback and the file. The second checks how a large
 * image is fitted to the screen when the image ratio is kept.
 */
package m.client.library.plugin.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import m.client.android.library.core.AppStart;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.MainActivity;
import m.client.library.plugin.drawing.activity.ImageDrawingActivity;
import m.client.library.plugin.drawing.activity.PenDrawingActivity;
import m.client.library.plugin.drawing.activity.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

	@Test
	public void aLineDrawnOnABlankCanvasWithANewPenIsSavedAndItsPathReachesThePage() throws Exception {
		MainActivity main = AppStart.start();
		((WNInterfaceJS) AppStart.nativeOf(main)).wnCommonInterface("wn2PluginDrawingCreate",
				"[{\"callback\":\"cbSign\",\"savePoint\":\"APPINSIDE\",\"format\":\"PNG\",\"userInterfaceType\":\"BUTTON\"}]");
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// With no path in the arguments, the plugin opens the blank pen canvas.
		assertEquals(PenDrawingActivity.class.getName(), started.intent.getComponent().getClassName());
		PenDrawingActivity pen = Robolectric.buildActivity(PenDrawingActivity.class, started.intent).setup().get();

		// the pen: blue, 20 wide
		pen.findViewById(id(pen, "option")).performClick();
		IntentForResult settings = shadowOf(pen).getNextStartedActivityForResult();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings.intent).setup().get();
		((SeekBar) setting.findViewById(id(setting, "red_seekBar"))).setProgress(0);
		((SeekBar) setting.findViewById(id(setting, "blue_seekBar"))).setProgress(255);
		((SeekBar) setting.findViewById(id(setting, "line_seekBar"))).setProgress(20);
		setting.findViewById(id(setting, "ok")).performClick();
		// Results between separately built activities are not delivered automatically, so the
		// settings result is handed to the pen activity here.
		shadowOf(pen).receiveResult(settings.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
		// The chosen values are stored in the user config and can be read right after the result
		// arrives.
		assertEquals("255", CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_BLUE", pen));
		assertEquals("20", CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_WIDTH", pen));

		// The drawing view is the first child of main_layout.
		View canvas = ((ViewGroup) pen.findViewById(id(pen, "main_layout"))).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Down, move and up from (10,10) to (100,100) make one stroke; every event shares the down
		// time t.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));

		// Logger reads its caller at a stack depth that Android's Thread.getStackTrace has and the
		// JVM's lacks: ImageSaveManager's thread logs at INFO, so that level stays off here
		PLog.setLevel = PLog.WARN;
		// Saving first asks for confirmation; the positive button starts the save.
		pen.findViewById(id(pen, "save")).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The image is written on another thread, so this polls up to 100 times at 50 ms, about 5
		// seconds, running the main looper each time until the pen activity finishes.
		for (int i = 0; i < 100 && !pen.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Restored so later code logs at the usual level.
		PLog.setLevel = PLog.DEBUG;
		// The pen's result goes back to the main activity, which loads the callback into the page.
		shadowOf(main).receiveResult(started.intent, shadowOf(pen).getResultCode(), shadowOf(pen).getResultIntent());
		ShadowLooper.idleMainLooper();

		String url = AppStart.lastUrl(main);
		assertTrue(url, url.startsWith("javascript:cbSign(\"SUCCESS\","));
		// The saved-file JSON is the text from the first { to the last }.
		JSONObject saved = new JSONObject(url.substring(url.indexOf('{'), url.lastIndexOf('}') + 1));
		assertEquals("APPINSIDE", saved.getString("savePoint"));
		File image = new File(saved.getString("path"));
		// APPINSIDE puts the image in a folder named sign.
		assertTrue(image.getParent().endsWith(File.separator + "sign"));
		assertTrue(image.getName().endsWith(".png") && image.length() > 0);
	}

	@Test
	public void anImageLargerThanTheScreenFitsItWhenTheImageRatioIsKept() throws Exception {
		MainActivity main = AppStart.start();
		// With this set, the image keeps its aspect ratio when it is fitted to the screen.
		CommonLibUtil.setVariableToStorage("KEY_USE_IMAGE_RATIO", "true", main);
		File photo = new File(main.getFilesDir(), "large.png");
		// A 640 by 1200 image, taller than wide, is written with the JVM's ImageIO, which works
		// because Robolectric tests run on the JVM.
		ImageIO.write(new BufferedImage(640, 1200, BufferedImage.TYPE_INT_RGB), "png", photo);
		((WNInterfaceJS) AppStart.nativeOf(main)).wnCommonInterface("wn2PluginDrawingCreate", "[{\"callback\":\"cbMemo\",\"path\":\"" + photo
				+ "\",\"savePoint\":\"APPINSIDE\",\"format\":\"PNG\",\"userInterfaceType\":\"BUTTON\"}]");
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// With a path given, the plugin opens the image editor instead of the blank canvas.
		assertEquals(ImageDrawingActivity.class.getName(), started.intent.getComponent().getClassName());
		ImageDrawingActivity memo = Robolectric.buildActivity(ImageDrawingActivity.class, started.intent).setup().get();

		android.util.DisplayMetrics screen = memo.getResources().getDisplayMetrics();
		assertTrue(memo.nLCD_W <= screen.widthPixels && memo.nLCD_H <= screen.heightPixels);
		// Both sides stay inside the screen and the height matches it within 1 pixel, so this tall
		// image is bounded by height.
		assertEquals(screen.heightPixels, memo.nLCD_H, 1.0);
	}

	private static int id(android.app.Activity activity, String name) {
		// Looks the id up by name at run time; getIdentifier returns 0 when no such id exists.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
}
