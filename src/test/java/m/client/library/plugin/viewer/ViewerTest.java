/*
 * Tests the document viewer's three routes through the native bridge. A local PDF starts the
 * built-in renderer with its path. A local .doc starts an ACTION_VIEW for another app through a
 * content URI. An online URL starts DocViewerActivity, whose WebView loads the online viewer for
 * that URL. FileProvider's static path cache is cleared before each test, because every test runs
 * with new app folders.
 */
package m.client.library.plugin.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import m.client.android.library.core.AppStart;
import m.client.android.library.core.managers.WNInterfaceJS;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	/** FileProvider keeps the paths of the first app it saw in a static cache; each test has new folders. */
	@Before
	public void forgetTheFileProviderPathsOfEarlierTests() throws Exception {
		// sCache is private and static, so reflection reads it from the class with a null target.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	@Test
	public void aPdfOpensTheRendererOtherTypesAnotherAppAndTheOnlineViewerItsWebView() throws Exception {
		MainActivity main = AppStart.start();
		WNInterfaceJS nativeJS = (WNInterfaceJS) AppStart.nativeOf(main);
		// Both files sit in the app's own files folder and hold their own names as bytes.
		File pdf = write(new File(main.getFilesDir(), "report.pdf"));
		File doc = write(new File(main.getFilesDir(), "report.doc"));

		// A successful open returns an empty message.
		assertEquals("{\"status\":\"SUCCESS\",\"message\":\"\"}", nativeJS.wnCommonInterface("wn2PluginViewerDocOpen",
				"[{\"path\":\"" + pdf.getPath() + "\",\"orientation\":\"PORT\",\"animation\":\"NONE\"}]"));
		Intent renderer = shadowOf(main).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), renderer.getComponent().getClassName());
		assertEquals(pdf.getPath(), renderer.getStringExtra(MuPDFActivity.EXTRA_PDFFILENAME));

		// The reply to this call is not checked; only the intent it starts is.
		nativeJS.wnCommonInterface("exWnDocViewer", "[\"\",{\"url\":\"" + doc.getPath() + "\",\"local\":\"TRUE\"}]");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The MIME type follows the .doc extension.
		assertEquals("application/msword", view.getType());
		// The content scheme shows the file went out through FileProvider, which is why its cache
		// is cleared first.
		assertEquals("content", view.getData().getScheme());

		// This URL is never fetched; it only appears as text inside the viewer's URL.
		String url = "http://127.0.0.1/report.pdf";
		assertEquals("{\"status\":\"SUCCESS\",\"message\":\"\"}", nativeJS.wnCommonInterface("wn2PluginViewerDocGview", "[\"" + url + "\"]"));
		DocViewerActivity viewer = Robolectric.buildActivity(DocViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The WebView id is looked up by its resource name, pdfview.
		WebView page = viewer.findViewById(viewer.getResources().getIdentifier("pdfview", "id", viewer.getPackageName()));
		// The document URL is appended as it is, with no encoding.
		assertEquals("https://docs.google.com/gview?embedded=true&url=" + url, shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * The try block closes the stream before the file is returned, so its contents are written
	 * before any activity reads it.
	 */
	private static File write(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(file.getName().getBytes("UTF-8"));
		}
		return file;
	}
}
