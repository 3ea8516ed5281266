package m.client.push.library.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Checks for the separate push agent app and installs it from the apk shipped in the assets. */
public class CheckUpPushAgent {
	private final Context context;

	public CheckUpPushAgent(Context context) {
		this.context = context;
	}

	public boolean isInstalledPushAgent(String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
			return false;
		}
	}

	/** Copies the asset apk to the app's files and hands it to the package installer */
	public void installPushAgent(String apkName) {
		// Only the last part of apkName is kept. For example, "agent/push.apk" is copied to
		// files/push.apk.
		File apk = new File(context.getFilesDir(), new File(apkName).getName());
		// If the copy fails, nothing is handed to the installer.
		try (InputStream in = context.getAssets().open(apkName); OutputStream out = new FileOutputStream(apk)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} catch (Exception e) {
			PushLog.e("CheckUpPushAgent", "agent apk " + apkName + ": " + e.getMessage());
			return;
		}
		// The authority must match a FileProvider declared as <package>.fileprovider whose paths
		// cover the files folder. Otherwise getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK because the context need not be an activity. The read grant lets the installer
		// open the private file.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}
}
