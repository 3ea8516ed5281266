/*
 * Drives the location plugin through the page's native bridge and reads the callback from the last
 * URL the page loaded. Requests return an acknowledgement at once and send the position later
 * through the named callback. The first test covers both outcomes: a request that times out with
 * no fix, and one answered by a simulated GPS fix. The second shows that an answered request
 * ignores later fixes, and that the next request is answered with the newer one.
 */
package m.client.library.plugin.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import m.client.android.library.core.AppStart;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Test
	public void thePageGetsThePositionTheGpsReportsOrTheFailAnswerWhenNoFixComesInTime() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivity main = AppStart.start();
		WNInterfaceJS nativeJS = (WNInterfaceJS) AppStart.nativeOf(main);

		// The call only acknowledges the request; no position exists yet, and the answer comes
		// later as a cbPos call.
		assertEquals("{\"status\":\"SUCCESS\"}", nativeJS.wnCommonInterface("wn2PluginLocationGetCurrentPosition",
				"[{\"timeout\":\"200\",\"maximumAge\":\"0\",\"enableHighAccuracy\":\"true\",\"callback\":\"cbPos\"}]"));
		// Real time passes first so the 200 ms timeout has run out; idling the main looper then
		// runs what was posted to it, including the page load of the answer.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		// The failure answer passes a quoted JSON string to cbPos, while the success answers below
		// pass an unquoted object and end without a semicolon.
		assertEquals("javascript:cbPos('{\"status\":\"Fail\",\"message\":\"TIMEOUT\"}');", AppStart.lastUrl(main));

		// A 2000 ms timeout leaves room for the fix simulated right after it.
		nativeJS.wnCommonInterface("wn2PluginLocationGetCurrentPosition",
				"[{\"timeout\":\"2000\",\"maximumAge\":\"0\",\"enableHighAccuracy\":\"true\",\"callback\":\"cbPos\"}]");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5665);
		fix.setLongitude(126.978);
		fix.setTime(System.currentTimeMillis());
		// The shadow location manager hands this fix to the listeners the plugin registered.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// The coordinates come back as strings in the double's own printed form, 37.5665 and
		// 126.978.
		assertEquals("javascript:cbPos({\"status\":\"SUCCESS\",\"message\":\"SUCCESS\",\"coords\":{\"latitude\":\"37.5665\",\"longitude\":\"126.978\"}})",
				AppStart.lastUrl(main));
	}

	@Test
	public void anAnsweredRequestIgnoresLaterFixesAndTheNextRequestGetsTheNewPosition() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		MyLocationManager._loc = null; // the last fix is static: another test in this sandbox may have left one
		// The finally block resets the static fix, so the moved position left by this test cannot
		// answer a request in a later test.
		try {
			MainActivity main = AppStart.start();
			WNInterfaceJS nativeJS = (WNInterfaceJS) AppStart.nativeOf(main);
			LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
			String options = "[{\"timeout\":\"2000\",\"maximumAge\":\"0\",\"enableHighAccuracy\":\"true\",\"callback\":\"cbPos\"}]";
			String seoul = "javascript:cbPos({\"status\":\"SUCCESS\",\"message\":\"SUCCESS\",\"coords\":{\"latitude\":\"37.5665\",\"longitude\":\"126.978\"}})";

			nativeJS.wnCommonInterface("wn2PluginLocationGetCurrentPosition", options);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(37.5665);
			fix.setLongitude(126.978);
			fix.setTime(System.currentTimeMillis());
			shadowOf(locations).simulateLocation(fix);
			ShadowLooper.idleMainLooper();
			assertEquals(seoul, AppStart.lastUrl(main));

			// The page is already answered, so this second fix must not reach it again.
			Location moved = new Location(LocationManager.GPS_PROVIDER);
			moved.setLatitude(35.1796);
			moved.setLongitude(129.0756);
			moved.setTime(fix.getTime() + 1000); // a second later, as the listeners' minimum interval asks
			// The elapsed-realtime clock moves on by the same second, 1_000_000_000 ns.
			moved.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 1_000_000_000L);
			shadowOf(locations).simulateLocation(moved);
			ShadowLooper.idleMainLooper();
			assertEquals(seoul, AppStart.lastUrl(main));

			// No fix is simulated for this request, yet it is answered with the moved position,
			// which was kept from the ignored fix.
			nativeJS.wnCommonInterface("wn2PluginLocationGetCurrentPosition", options);
			ShadowLooper.idleMainLooper();
			assertEquals("javascript:cbPos({\"status\":\"SUCCESS\",\"message\":\"SUCCESS\",\"coords\":{\"latitude\":\"35.1796\",\"longitude\":\"129.0756\"}})",
					AppStart.lastUrl(main));
		} finally {
			MyLocationManager._loc = null;
		}
	}
}
