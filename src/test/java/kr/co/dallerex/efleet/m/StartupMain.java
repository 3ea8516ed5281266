package kr.co.dallerex.efleet.m;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.AppStart;
import m.client.android.library.core.view.MainActivity;

/**
 * Starts the app as the launcher does, outside the test run (its name matches no test pattern):
 * {@code mvn -B -ntp test -Dtest=StartupMain}. Runs Startup with its permissions granted, follows
 * it to MainActivity and prints the activity, the page loaded and the Native object's class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupMain {
	@Test
	public void run() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
		Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
		MainActivity main = AppStart.open(shadowOf(startup).getNextStartedActivity());
		System.out.println("activity: " + main.getClass().getName());
		System.out.println("page:     " + AppStart.lastUrl(main));
		System.out.println("Native:   " + AppStart.nativeOf(main).getClass().getName());
	}
}
