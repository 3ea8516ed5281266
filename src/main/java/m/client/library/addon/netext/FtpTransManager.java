package m.client.library.addon.netext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONArray;
import org.json.JSONObject;

import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

/**
 * FTP transfers of the NetExt add-on, over the commons-net FTP client (passive, binary).
 * <ul>
 * <li>connectionInfo: {"host", "port" (21), "user" ("anonymous"), "password" (""), "timeout" (ms)}</li>
 * <li>type 0, upload: files [{"source": local path, "destination": remote path}]</li>
 * <li>type 1, download: files [{"source": remote path, "destination": local path}]</li>
 * <li>type 2, listing: the remote folder; onSuccess gets [{name, type FILE|DIR, size, updated}]</li>
 * </ul>
 * Local paths are resolved with IOUtils.getRealPath. With willWait the transfer runs in the
 * calling thread and is over when the constructor returns; otherwise it runs in its own thread.
 * A failure gives onFail with the server's reply code, or "-1" when the server gave none.
 */
public class FtpTransManager {

	/**
	 * Each transfer ends in exactly one call to onSuccess or onFail. Without willWait, the
	 * callbacks run on the transfer's own thread.
	 */
	public static abstract class FtpTransCallBack {
		public abstract void onSuccess(String result);

		public abstract void onFail(String errorCode);

		/** File fileIndex (from 1) of fileCount: bytes of size received */
		public void onProgress(int fileIndex, int fileCount, int bytes, int size) {
			PLog.d("FtpTransManager", "file " + fileIndex + "/" + fileCount + " : " + bytes + "/" + size);
		}
	}

	public FtpTransManager(final String connInfo, final String target, boolean willWait, final FtpTransCallBack callBack,
			final AbstractActivity caller, final int type) {
		Runnable job = new Runnable() {
			@Override
			public void run() {
				transfer(connInfo, target, callBack, caller, type);
			}
		};
		if (willWait) {
			job.run();
		} else {
			new Thread(job).start();
		}
	}

	private static void transfer(String connInfo, String target, FtpTransCallBack callBack, AbstractActivity caller, int type) {
		FTPClient ftp = new FTPClient();
		String result;
		try {
			JSONObject info = new JSONObject(connInfo);
			// This sets only the connect timeout, 30 s by default; reads get no timeout here.
			ftp.setConnectTimeout(info.optInt("timeout", 30000));
			ftp.connect(info.getString("host"), info.optInt("port", FTP.DEFAULT_PORT));
			check(ftp, ftp.login(info.optString("user", "anonymous"), info.optString("password", "")));
			// Passive mode is set after login and before any data connection.
			ftp.enterLocalPassiveMode();
			// Binary mode, so files arrive byte for byte.
			check(ftp, ftp.setFileType(FTP.BINARY_FILE_TYPE));
			result = type == 2 ? list(ftp, target) : copy(ftp, new JSONArray(target), type == 0, callBack, caller);
			ftp.logout();
		} catch (Exception e) {
			PLog.printTrace(e);
			// This is the last reply's code. Below 400, as when a local file error follows a good
			// reply, the failure is not the server's and gives "-1".
			int code = ftp.getReplyCode();
			callBack.onFail(code >= 400 ? String.valueOf(code) : "-1");
			return;
		} finally {
			try {
				if (ftp.isConnected()) {
					ftp.disconnect();
				}
			} catch (IOException e) {
				PLog.printTrace(e);
			}
		}
		// This is called only after the connection is closed.
		callBack.onSuccess(result);
	}

	private static void check(FTPClient ftp, boolean ok) throws IOException {
		if (!ok) {
			throw new IOException(ftp.getReplyString());
		}
	}

	private static String list(FTPClient ftp, String path) throws Exception {
		FTPFile[] files = ftp.listFiles(path);
		// A null listing or a reply of 300 or above is a failure.
		check(ftp, files != null && ftp.getReplyCode() < 300);
		JSONArray list = new JSONArray();
		for (FTPFile file : files) {
			JSONObject item = new JSONObject();
			item.put("name", file.getName());
			item.put("type", file.isDirectory() ? "DIR" : "FILE");
			item.put("size", file.getSize());
			// 0 when the server gives no time.
			item.put("updated", file.getTimestamp() == null ? 0 : file.getTimestamp().getTimeInMillis());
			list.put(item);
		}
		return list.toString();
	}

	/** Copies each file up or down; returns the destinations */
	private static String copy(FTPClient ftp, JSONArray files, boolean upload, FtpTransCallBack callBack, AbstractActivity caller) throws Exception {
		JSONArray done = new JSONArray();
		for (int i = 0; i < files.length(); i++) {
			JSONObject item = files.getJSONObject(i);
			String source = item.getString("source");
			String destination = item.getString("destination");
			if (upload) {
				InputStream in = new FileInputStream(IOUtils.getRealPath(caller, source));
				try {
					check(ftp, ftp.storeFile(destination, in));
				} finally {
					in.close();
				}
			} else {
				File local = new File(IOUtils.getRealPath(caller, destination));
				// The local folders are created as needed; an existing file is overwritten.
				local.getParentFile().mkdirs();
				String size = ftp.getSize(source);
				// SIZE may go unanswered, and onProgress then gets -1 as the size.
				int total = size == null ? -1 : Integer.parseInt(size.trim());
				InputStream in = ftp.retrieveFileStream(source);
				check(ftp, in != null);
				OutputStream out = new FileOutputStream(local);
				try {
					byte[] buffer = new byte[8192];
					int received = 0;
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						received += n;
						callBack.onProgress(i + 1, files.length(), received, total);
					}
				} finally {
					out.close();
					// Both streams must be closed before completePendingCommand reads the
					// transfer's final reply.
					in.close();
				}
				check(ftp, ftp.completePendingCommand());
			}
			// The result lists the destinations as given, not resolved. One failed file fails the
			// whole call, and the files copied before it stay.
			done.put(destination);
		}
		return done.toString();
	}
}
