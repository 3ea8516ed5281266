/*
 * Writes a Bitmap to a PNG or JPG file on its own thread and reports the result through an
 * ImageSaveCallBack. The constructor stores the inputs and calls onFail at once if the bitmap or
 * path is missing. start() then runs saveFile and calls onSuccess with the file path, or onFail.
 * Each written file is handed to a MediaScanner for indexing.
 */
package m.client.library.plugin.drawing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

public class ImageSaveManager extends Thread {

	private Context mContext;
	private ImageSaveCallBack imageSaveCallBackObj = null;
	private String mSavePath = "";
	private Bitmap mBitMap = null;
	private String mFormat = "";

	/**
	 * Called on the saving thread; every shown onFail call passes a null exception.
	 */
	public abstract static class ImageSaveCallBack {
		public abstract void onSuccess(String saveImageFile);

		public void onFail(String errorCode, Exception exception) {
			PLog.printTrace(exception);
		}
	}

	/**
	 * The callback must not be null when the bitmap or path is missing, because onFail is called
	 * on it directly here.
	 */
	public ImageSaveManager(Context context, String savePath, Bitmap bitMap, String format, ImageSaveCallBack callback) {
		mContext = context;
		mSavePath = savePath;
		mBitMap = bitMap;
		mFormat = format;
		imageSaveCallBackObj = callback;
		if (mBitMap == null) {
			Logger.e("Source path is empty!!");
			imageSaveCallBackObj.onFail("FAIL", null);
		} else if (mSavePath == null || mSavePath.equals("")) {
			Logger.e("Target path is empty!!");
			imageSaveCallBackObj.onFail("FAIL", null);
		}
	}

	@Override
	public void run() {
		if (imageSaveCallBackObj != null) {
			String saveImageFile = null;
			try {
				// Null means an unsupported format, a caught write failure or an escaped
				// IOException; all of these are reported as failure below.
				saveImageFile = saveFile(mSavePath, mBitMap, mFormat);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (saveImageFile != null) {// 성공
				Logger.i("start 0x02");
				imageSaveCallBackObj.onSuccess(saveImageFile);
			} else {// 실패
				try {
					Thread.sleep(100);
				} catch (Exception ignored) {
				}
				Logger.i("start 0x03");
				imageSaveCallBackObj.onFail("FAIL", null);
			}
		}
	}

	/**
	 * Writes the bitmap to a new file under the given path and returns the
	 * file's path, or null if the format is unsupported or saving fails.
	 */
	@SuppressLint("NewApi")
	private String saveFile(String path, Bitmap bitMap, String format) throws IOException {
		OutputStream outputStream = null;
		if (isValidFormat(format)) {
			String fileName = Utils.getCurrentTime();

			// The path must end with a separator: "/data/img/" and "JPG" give
			// "/data/img/mcore_img_<time>.jpg". Locale.US keeps the lower-casing independent of
			// the device locale.
			String filePath = path + "mcore_img_" + fileName + "." + format.toLowerCase(Locale.US);
			try {
				File photo = new File(filePath);
				photo.createNewFile();

				outputStream = new FileOutputStream(photo);
				if (format.equals("PNG")) {
					// PNG is lossless, so Android ignores the quality value 70 there.
					bitMap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
				} else if (format.equals("JPG")) {
					bitMap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
				} else {
					bitMap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
				}
				new MediaScanner(mContext, photo);
			} catch (Exception ex) {
				ex.printStackTrace();
				filePath = null;
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A failed close also turns the result into null, even though compress already
					// ran.
					filePath = null;
				}
			}

			return filePath;
		} else {
			Log.d("ImageSaveManager", "Not supported format: " + format);
		}
		return null;
	}

	private boolean isValidFormat(String format) {
		// The comparison is case-sensitive: "png" or "jpeg" is rejected, and saveFile then returns
		// null.
		return format.equals("PNG") || format.equals("JPG");
	}

	/**
	 * Connects on construction, requests the scan once connected, and disconnects when the scan
	 * completes.
	 */
	public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mConnection;
		private File mTargetFile;

		public MediaScanner(Context ctx, File file) {
			mTargetFile = file;
			mConnection = new MediaScannerConnection(ctx, this);
			mConnection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			// A null MIME type makes the scanner infer it from the file extension.
			mConnection.scanFile(mTargetFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mConnection.disconnect();
		}
	}

}
