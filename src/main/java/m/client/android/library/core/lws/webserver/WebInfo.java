package m.client.android.library.core.lws.webserver;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import m.client.android.library.core.utils.AESUtil;

public class WebInfo {

	public static final String URI_ASSETS = "file:///android_asset";
	public static InputStream getStreamFromAsset(Context context, String assetPath) {
		final String requestPath = assetPath;
		
		// index = file:///android_asset/index.html에 대한 대응
		if(assetPath.startsWith(URI_ASSETS)){
			assetPath = assetPath.substring(URI_ASSETS.length());
		}
		
		if(assetPath.startsWith("/")){
			assetPath = assetPath.substring(1);
		}

		InputStream imputStream = null;
		AssetManager assetManager = context.getAssets();
		try {
			if (isEncAssetFile(context, assetPath)) {
				imputStream = assetManager.open(assetPath+".enc",
						AssetManager.ACCESS_STREAMING);
				AESUtil decrypt = new AESUtil();
				byte [] decryptData = decrypt.decryptToBytes(imputStream);
				if(imputStream != null){
					imputStream.close();
					imputStream = null;
				}
				imputStream = new ByteArrayInputStream(decryptData);
			} else {
				imputStream = assetManager.open(assetPath);
			}
		} catch (Exception e) {
			// Any open or decrypt error is logged with the original request path, and the method
			// returns null.
			Log.e("assets", "["+requestPath+"]" +" file not found from asset");
		}
		if (imputStream == null) {
			return null;
		}
		return imputStream;
	}


	public static boolean isEncAssetFile(Context context, String fileName) {
		AssetManager assetManager = context.getAssets();
		boolean result = false;

		// Existence is probed by opening and closing the asset, and any exception counts as not
		// encrypted.
		if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".enc")) {
			try {
				InputStream inputStream = assetManager.open(fileName,
						AssetManager.ACCESS_BUFFER);
				result = true;
				inputStream.close();

			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

}
