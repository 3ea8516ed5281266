/*
 * Downloads resource update packages one version at a time, checks each zip by MD5 or by size, and
 * unzips it beside the download location, reporting through a callback held in a static field. The
 * constructor sums the declared sizes and starts a package thread for the first version item. That
 * thread deletes the version's obsolete files and starts one download thread per zip. Each
 * download thread marks its file entry done and calls checkingDownloadIsDone, which either starts
 * the next version or reports success. Totals, the callback, the failure flag and verPos are
 * static, so every thread and every instance shares them.
 */
package m.client.android.library.core.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.MD5Util;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;
import m.client.android.library.core.zip.mzip.ZipEntry;
import m.client.android.library.core.zip.mzip.ZipInputStreamM;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpAppUpdatingManager {

	/**
	 * Sum of every item's total_file_size. When the server sends no sizes, each download
	 * overwrites it with its own content length.
	 */
	private static int totalFileSize;
	/**
	 * Bytes received so far by all download threads together. It is only changed under the class
	 * lock, by deliveryProgressInfo and addReceivedDataSize.
	 */
	private static int totReceivedData;
	/**
	 * Set by each constructor, so a newer manager replaces the callback for threads that are still
	 * running.
	 */
	private static HttpUpdateCallBack httpUpdateCallBack;
	private String rootDir;
	private JSONObject [] totalUpdateItems;
	private String targetServerName;
	/**
	 * Once set, download loops and unZip stop early, and processResUpdateError stays silent until
	 * a constructor clears the flag.
	 */
	private static boolean isFailAppUpdating;
	
	public static void setIsFailAppUpdating(boolean t_isFailAppUpdating){
		isFailAppUpdating = t_isFailAppUpdating;
	}

	public static boolean getIsFailAppUpdating(){
		return isFailAppUpdating;
	}
	
	public static void setTotReceivedData(int totReceivedData) {
		HttpAppUpdatingManager.totReceivedData = totReceivedData;
	}

	public static int getTotReceivedData() {
		return totReceivedData;
	}

	private static int totZipFileSize;
	private static int totPlainFileSize;
	/**
	 * Index of the next version item to start, so totalUpdateItems[verPos - 1] is the version in
	 * progress.
	 */
	private static int verPos;
	private AbstractActivity callerObject;
	/**
	 * True when the summed declared sizes come to zero. Each download then takes its size from the
	 * HTTP content length instead.
	 */
	private static boolean m_bIsOldServer = false;

	private static final int CONNECTION_TIMEOUT = 180 * 1000; // ms
	private static final int READ_TIMEOUT = 180 * 1000; // ms
	private static final int BUFFER_SIZE = 10240;
	private static final int BASE_VAR_NUM = 1024 * 10;
	
	private static final int DOWN_THREAD_STARTING_TIME = 1000;	// 1초
	
	/**
	 * checkingDownloadIsDone calls the two-argument onSuccess first, then onProgress(100, 100, 0,
	 * 100), then the no-argument onSuccess. onFail and onProgress do nothing unless overridden.
	 */
	public static abstract class HttpUpdateCallBack {
		public void onFail(String err, Exception e) { }

		public abstract void onSuccess(String appVer, String roleId);

		public abstract void onSuccess();

		public synchronized void onProgress(int total, int progress, int remain, int percentage) { }
	}

	public HttpAppUpdatingManager(JSONObject[] a_totalUpdateItems, String a_rootDir, String a_targetServerName,
			HttpUpdateCallBack httpUpdateCallBack, AbstractActivity a_callerObject) {
		totalUpdateItems = a_totalUpdateItems;
		this.rootDir = a_rootDir;
		targetServerName = a_targetServerName;
		HttpAppUpdatingManager.httpUpdateCallBack = httpUpdateCallBack;
		this.callerObject = a_callerObject;

		// Resets the shared position and the failure flag, so a new manager starts from the first
		// item.
		verPos = 0;
		setIsFailAppUpdating(false);
		if (totalUpdateItems.length > 0) {
			try {
				for (int i = 0; i < totalUpdateItems.length; ++i) {
					// Items without total_file_size add nothing to the total. A parse error leaves
					// whatever was summed before it and is ignored.
					if (!totalUpdateItems[i].isNull("total_file_size")) {
						totZipFileSize += totalUpdateItems[i].getInt("total_file_size"); // 전체 업데이트 사이즈 입니다. 
					}
				}

				totalFileSize = totZipFileSize;
				if (totalFileSize == 0) {
					m_bIsOldServer = true;
				}
			} catch (Exception e) {
			}

			// Only the first version is started here. Each later version is started from
			// checkingDownloadIsDone once every file of the previous one is marked done.
			DownloadResourcePackageThread downloadResourcePackageThread = new DownloadResourcePackageThread(
					totalUpdateItems[verPos++]);
			downloadResourcePackageThread.start();
		}
	}

	/**
	 * Last ones digit of the percentage that was reported, starting at -1 so the first report
	 * always fires.
	 */
	static int	gap = -1;
	
	/**
	 * Adds one chunk to the shared total and reports progress. The progress argument is this
	 * chunk's size, not the running total.
	 */
	public static void deliveryProgressInfo(int received) {
		synchronized (HttpAppUpdatingManager.class)
		{
			totReceivedData += received;
			int remain = (totalFileSize - totReceivedData);
			// Example: total 1000 and 425 received gives 42.5, cut to 42, with ones digit 2. A
			// zero total with bytes received gives infinity, which casts to Integer.MAX_VALUE and
			// takes the 100% branch.
			double value = (double)totReceivedData / (double)totalFileSize * 100d;
			int percentage = (int)value;
			int current = percentage % 10;
			
			// At or above 100% every chunk is reported, and the digit filter is skipped.
			if(percentage >= 100){
				httpUpdateCallBack.onProgress(totalFileSize, received, remain, percentage);
				
				PLog.i("UpdateResource RES",
						"deliveryProgressInfo total[" + totalFileSize + "], received[" + totReceivedData
						+ "], remain[" + remain + "], percentage[" + percentage + "]");
				
			}else{
				// Reports only when the ones digit changes. A move from 42% to 43% is reported,
				// but a jump straight from 42% to 52% leaves the digit at 2 and is not.
				if(gap != current)
				{		
					gap = current;
					httpUpdateCallBack.onProgress(totalFileSize, received, remain, percentage);
					
					PLog.i("UpdateResource RES",
							"deliveryProgressInfo total[" + totalFileSize + "], received[" + totReceivedData
							+ "], remain[" + remain + "], percentage[" + percentage + "]");
				}
				
				
			}
		}
	}

	/**
	 * Static synchronized, so it takes the same class lock as deliveryProgressInfo, but it adds
	 * bytes without reporting progress.
	 */
	public synchronized static void addReceivedDataSize(int dataSize) {
		totReceivedData += dataSize;
	}
	
	/**
	 * Synchronized on the instance, so download threads that finish together check and advance
	 * verPos one at a time.
	 */
	private synchronized void checkingDownloadIsDone(JSONObject model) {
		try {
			// Checks the files of the current version. A single entry with done missing or false
			// means other threads are still working.
			JSONArray resourceFilesByVersion = totalUpdateItems[verPos - 1].getJSONArray("files");

			for (int i = 0; i < resourceFilesByVersion.length(); i++) {
				if (resourceFilesByVersion.getJSONObject(i).isNull("done") || !resourceFilesByVersion.getJSONObject(i).getBoolean("done")) {
					PLog.i("UpdateResource RES","Resource download is not finished.");
					return;
				}
			}

			JSONObject updateModelByVersion = totalUpdateItems[verPos - 1];
			PLog.i("UpdateResource RES","Resource download is successed!!");

			String roleId = null;

			if (updateModelByVersion.has("role_id")) {
				roleId = updateModelByVersion.getString("role_id");
			}

			// 다음 다운로드가 있다면 이 위치에서 호출
			if (verPos < totalUpdateItems.length) {
				DownloadResourcePackageThread downloadResourcePackageThread = new DownloadResourcePackageThread(
						totalUpdateItems[verPos++]);
				downloadResourcePackageThread.start();
				return;
			}

			httpUpdateCallBack.onSuccess(updateModelByVersion.getString("version"), roleId); 		
			// Completes the whole update. It clears the cache only when the stored
			// KEY_RESOURCE_UPDATE_CACHE_CLEAR value is "true" in any letter case, because
			// Boolean.valueOf accepts nothing else.
			if (httpUpdateCallBack != null) {
				httpUpdateCallBack.onProgress(100, 100, 0, 100);
				httpUpdateCallBack.onSuccess();
				
				// 세팅에 설정한 리소스 업데이트시 캐쉬 날리는 코드 입니다. 
				String isClear = CommonLibUtil.getVariableFromStorage("KEY_RESOURCE_UPDATE_CACHE_CLEAR", callerObject);
				
				if(!TextUtils.isEmpty(isClear) && Boolean.valueOf( isClear.toLowerCase() )) {
					clearApplicationCache(callerObject, null);
					
					if(callerObject instanceof MainActivity) {
						final MainActivity activity = (MainActivity)callerObject;
						callerObject.runOnUiThread(new Runnable() { // WebView 캐시 삭제는 UI 쓰레드에서 호출합니다. 
							@Override
							public void run() {
								try {
									activity.getWebView().clearCache(true);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								try {
									activity.getWebView().clearFormData();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}	
				}
			}
		} catch (Exception e) {
			processResUpdateError();
			PLog.i("UpdateResource RES", "httpUpdateCallBack.onFail #4");

			return;
		}
	}
	
	/**
	 * Deletes the files under the cache directory and recurses into subdirectories. The
	 * directories themselves are kept.
	 */
	private void clearApplicationCache(Context context, File dir) {
		if (dir == null) {
			dir = context.getCacheDir();
		}

		// 캐시 디렉토리가 없을 때는 종료
		if(dir == null){
			return;
		}
		
		// listFiles can return null. The loop then throws inside the try, and this level ends
		// without a report.
		File[] children = dir.listFiles();
		
		try {
			for(int i=0;i<children.length;i++) {
				if (children[i].isDirectory()) {
					clearApplicationCache(context, children[i]);
				} else {
					children[i].delete();
				}
				
				try {
					Logger.v(children[i].getAbsolutePath());
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Installs a process-wide default socket factory for HttpsURLConnection, built on the custom
	 * trust manager below. Every later HTTPS connection in the process uses it.
	 */
	private static void trustAllHosts() {
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				try {
					
					// When the global self-certificate flag is set, server certificates are
					// accepted with no date or chain checks.
					if (CommonLibHandler.getInstance().g_bIsSelfCertificated) {
						return;
					}
					
					// Every certificate in the chain must be inside its validity dates before the
					// chain is passed to the platform's default trust manager.
					for (X509Certificate cert : certs) {
						cert.checkValidity();
					}
					// 시스템 기본 신뢰 저장소로 인증서 체인을 검증합니다.
					defaultTrustManager().checkServerTrusted(certs, authType);
				} catch (CertificateExpiredException e) {
					// An expired certificate becomes a plain CertificateException with a fixed
					// message, while a not-yet-valid one keeps its original message.
					throw new CertificateException("Certificate not valid or trusted.");
				} catch (CertificateNotYetValidException e) {
					throw new CertificateException(e.getMessage());
				}
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				try {
					if (CommonLibHandler.getInstance().g_bIsSelfCertificated) {
						return;
					}

					for (X509Certificate cert : certs) {
						cert.checkValidity();
					}
				} catch (CertificateExpiredException e) {
					throw new CertificateException("Certificate not valid or trusted.");
				} catch (CertificateNotYetValidException e) {
					throw new CertificateException(e.getMessage());
				}
			}
		} };

		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first X509TrustManager from the platform factory initialised with the system key
	 * store. Setup errors are wrapped, and an empty result throws.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager");
	}

	/**
	 * Opens and connects a GET request with 180-second connect and read timeouts. The caller reads
	 * the status and the body from the returned connection.
	 */
	private HttpURLConnection getConnection(String url) throws IOException {
		HttpURLConnection.setFollowRedirects(true);
		HttpsURLConnection.setFollowRedirects(true);

		URL serverUrl = new URL(url);
		HttpURLConnection conn;

		// HTTPS connections reinstall the default socket factory on every call before the
		// connection is opened.
		if (serverUrl.getProtocol().toLowerCase().equals("https")) {
			trustAllHosts();
			HttpsURLConnection conn_httpsURLConnection = (HttpsURLConnection) serverUrl.openConnection();
			conn = conn_httpsURLConnection;
			
			// OpenSSL 호스트로 설정된 경우에만 호스트 이름 검증을 설정합니다.
			if(!TextUtils.isEmpty(CommonLibHandler.getInstance().getOpenSSLHostName()) && CommonLibHandler.getInstance().isOpenSSLHostName(serverUrl.getHost())) {
				// The host check is replaced only when a host name has been configured and this
				// URL's host matches it. Otherwise the connection keeps its default verifier.
				conn_httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return CommonLibHandler.getInstance().isOpenSSLHostName(hostname);
					}
				});
			}
			
		} else {
			conn = (HttpURLConnection) serverUrl.openConnection();
		}

		conn.setRequestMethod("GET");
		conn.setConnectTimeout(CONNECTION_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.connect();

		return conn;
	}

	/**
	 * Reports failure at most once per manager. Later calls from other threads find the flag
	 * already set and do nothing.
	 */
	public static void processResUpdateError() {
		if(!isFailAppUpdating){
			
			isFailAppUpdating = true;
			
			httpUpdateCallBack.onFail("UPDATE_RESOURCE_ERROR", null);
		}
	}
	
	/**
	 * Runs one version item: it removes the listed obsolete files, then starts a download thread
	 * for each zip in files.
	 */
	private class DownloadResourcePackageThread extends Thread {
		private JSONArray resourceFilesByVersion;
		private JSONArray removeFilesByVersion;
		JSONObject item = null;

		/**
		 * Both files and remove_files are needed. If either is missing the error is swallowed, the
		 * field stays null, and run() fails inside its try and reports the error.
		 */
		public DownloadResourcePackageThread(JSONObject model) {
			try {
				item = model;
				this.resourceFilesByVersion = model.getJSONArray("files");
				this.removeFilesByVersion = model.getJSONArray("remove_files");
			} catch (Exception e) {
			}
		}

		public void run() {
			boolean isSuccess = false;

			try {
				// Each listed path is removed both as given and with ".enc" added, so neither the
				// plain nor the encoded copy is left.
				for (int i = 0; i < removeFilesByVersion.length(); i++) {
					FileUtil.removeFile(removeFilesByVersion.getString(i).trim());
					FileUtil.removeFile(removeFilesByVersion.getString(i).trim() + ".enc");
				}

				for (int i = 0; i < resourceFilesByVersion.length(); i++) {
					// The zip name is the current time in milliseconds followed by the index. For
					// example, 1234 and index 2 give "12342.zip" under rootDir.
					String path = Long.toString(Calendar.getInstance().getTimeInMillis());
					DownloadResourcesThread downloadThread = new DownloadResourcesThread(resourceFilesByVersion.getJSONObject(i), path + i + ".zip");
					downloadThread.start();
					
					// The download threads run concurrently. The one-second pause only staggers
					// their starts and does not wait for them to finish.
					Thread.sleep(DOWN_THREAD_STARTING_TIME);	// 1초 쉬고 다음 다운로드 진행
				}

				// res에 파일이 없는 경우
				if(resourceFilesByVersion.length() <= 0) {
					// A version with no files never starts a download thread, so it is marked and
					// checked here to move on to the next version or finish.
					item.put("done", true);
					checkingDownloadIsDone(item);
				}

				// Success here only means the threads were started. Each download thread reports
				// its own failure.
				isSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (httpUpdateCallBack != null && !isSuccess) {

				processResUpdateError();
				Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #1");
			}
		}
	}


	/**
	 * Downloads one zip, checks it, unzips it, marks its entry done and hands control to
	 * checkingDownloadIsDone. downloadFinish() does the same steps for a file fetched by another
	 * path.
	 */
	public class DownloadResourcesThread extends Thread {
		private File downFile;
		private JSONObject updateItem;
		private String md5;
		private String downloadUrl;
		boolean isSuccess = true;
		long fileSize = 0;

		public DownloadResourcesThread(JSONObject model, String fName) {
			try {
				this.md5 = model.getString("md5").trim();
				this.downloadUrl = model.getString("url").trim();
				this.updateItem = model;
				// The path is built by string concatenation, so rootDir has to end with a
				// separator.
				downFile = new File(rootDir + fName);

				PLog.i("DownloadResourcesThread", downloadUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			// When the network manager's extension method is invoked without a reflection error,
			// the built-in download below is skipped completely.
			if(!Check_extend_resourceUpdate(downloadUrl, downFile, this)){
				try {

					/** 다운로드 부분 **/

					HttpURLConnection conn;

					PLog.i("onProgress", "내부 모듈을 이용하여 다운로드 합니다.");

					PLog.i("onProgress", "Will download res file["+downFile.getPath()+"]");

					// Each 301, 302 or 307 response with a Location header opens a new connection
					// to that address, until a response is not a redirect.
					do {
						conn = getConnection(downloadUrl);
					} while ((downloadUrl = isRedirect(conn)) != null);

					fileSize = conn.getContentLength();

					// The buffer is the larger of 10240 bytes and the content length. For example,
					// 50000 gives a 50000-byte buffer, while an unknown length of -1 gives 10240.
					byte[] buffer = new byte[(BUFFER_SIZE > conn
							.getContentLength()) ? BUFFER_SIZE : conn
							.getContentLength()];

					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(downFile));
					BufferedInputStream bufferedInputStream = new BufferedInputStream(conn.getInputStream());

					// 이전 버전에 대한 통신.
					if (m_bIsOldServer) {
						// In old-server mode the progress totals restart for each file, using this
						// response's length.
						totalFileSize = conn.getContentLength();
						totReceivedData = 0;
					}

					int readBytes;

					while ((readBytes = bufferedInputStream.read(buffer)) != -1) {

						// Stops as soon as any thread has reported a failure, so no further data
						// is written or reported.
						if(getIsFailAppUpdating()){
							return;
						}

						bufferedOutputStream.write(buffer, 0, readBytes);

						deliveryProgressInfo(readBytes);
					}

					bufferedOutputStream.flush();
					bufferedOutputStream.close();
					bufferedInputStream.close();
					conn.disconnect();

					/** md5 확인 부분 **/
					PLog.d("UpdateResource RES", "server md5: " +  md5 + " client md5 : " + MD5Util.getDigest(downFile.getPath()) );
					PLog.d("UpdateResource RES", "downFile.getPath(): " + downFile.getPath() + "file size ["+downFile.length()+"]");
					// The && binds tighter than the ||. A file passes when its MD5 matches, or
					// when MD5 validation is off and its size equals the content length. For
					// example, a wrong MD5 with 5000 bytes expected and 5000 on disk passes only
					// when validation is off.
					if ( md5.equalsIgnoreCase(MD5Util.getDigest(downFile.getPath())) ||    // md5 값이 같거나, 임시로 다운된 파일 사이즈가 전은 파일의 사이즈와 같다면 통과
						fileSize == downFile.length() && !CommonLibHandler.getInstance().getMd5Validation()) {
						/** 압축풀기 부분 **/
						String path = downFile.getPath();
						// The unzip target is the path prefix that ends at the last index of
						// character 47, so the entries land beside the zip file.
						String fileNameToUnzip = path.substring(0, path.lastIndexOf(47) + 1);

						if (!unZip(new FileInputStream(downFile), new File(fileNameToUnzip))) {
							isSuccess = false;
							Logger.e("UNZIP ERROR");
						}
					}else{
						isSuccess = false;
						Logger.e("MD5 CHECK ERROR");
					}

					FileUtil.removeFile(Utils.getFileNameFromUrl(downFile.getPath()));

					if (!isSuccess) {
						processResUpdateError();
						Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
						return;
					}

					// getJSONObject returns the stored object, so setting done here marks the
					// entry inside the version's files array that checkingDownloadIsDone scans.
					updateItem.put("done", true);
					checkingDownloadIsDone(updateItem);
				} catch (Exception e) {
					e.printStackTrace();
					processResUpdateError();
					Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3");
					try {
						Logger.e(FileIoUtil.readFile(downFile.getAbsolutePath(), "utf-8"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		/**
		 * Repeats the checking, unzipping and marking steps of run() for a file already written to
		 * downFile, comparing the MD5 computed over the file's contents.
		 */
		public void downloadFinish() {
			try {
				PLog.i("DownloadResourcesThread", "downloadFinish()");
				PLog.i("DownloadResourcesThread", downFile.getPath());
				/** md5 확인 부분 **/
				if (md5.toUpperCase().equals(MD5Util.getMD5Hash(FileUtil.readFile(downFile.getPath())).toUpperCase()) ||
						fileSize == downFile.length() && !CommonLibHandler.getInstance().getMd5Validation()) {
					/** 압축풀기 부분 **/
					String path = downFile.getPath();
					// Uses the same unzip target as run(): the path prefix that ends at the last
					// index of character 47.
					String fileNameToUnzip = path.substring(0, path.lastIndexOf(47) + 1);

					if (!unZip(new FileInputStream(downFile), new File(fileNameToUnzip)))
						isSuccess = false;
				} else {
					isSuccess = false;
				}

				FileUtil.removeFile(Utils.getFileNameFromUrl(downFile.getPath()));

				if (!isSuccess) {
					processResUpdateError();
					Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
					return;
				}

				updateItem.put("done", true);
				checkingDownloadIsDone(updateItem);
			} catch (Exception e) {
				e.printStackTrace();
				processResUpdateError();
				Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3-1");
			}
		}
		/**
		 * 이 메서드는 Extension 에서 resourceUpdate Download 작업을 도와 주는 부분 입니다. <br/>
		 */
		private boolean Check_extend_resourceUpdate(String downUrl, File downFile, DownloadResourcesThread thread)
		{
			// Looks up the server settings by targetServerName and calls the manager's public
			// extendResourceFileDownload(String, File, DownloadResourcesThread) by reflection. A
			// missing method, or an exception thrown inside it, comes back as false. Other runtime
			// exceptions are not caught here.
			boolean isSuccess = true;
			try {
				//Hash Map fetch
				HashMap<String, Object> serverInfoMap = (HashMap<String, Object>) CommonLibHandler.getInstance().netConnInfos
						.get(targetServerName);
				//최종에 사용할 Manager
				Object retObject_networkManager = CommonLibHandler.getInstance().getNetworkManager(serverInfoMap); //Reflection
				Object retObject_extendResourceFileDownload = null;

				//Method fetch from Manager
				Method method_extendResourceFileDownload = retObject_networkManager.getClass().getMethod("extendResourceFileDownload", String.class, File.class, DownloadResourcesThread.class);

				retObject_extendResourceFileDownload = method_extendResourceFileDownload.invoke(retObject_networkManager,//Reflection
						downUrl,
						downFile,
						thread
				);
				PLog.i("HttpAppUpdatingManager","extendResourceFileDownload " + (retObject_extendResourceFileDownload!=null ? retObject_extendResourceFileDownload.getClass().getName() : null )+" : "+ retObject_extendResourceFileDownload);

			} catch (IllegalAccessException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException e) {
				isSuccess = false;
			}

			return isSuccess;
		}
	}

	/**
	 * Writes each entry under rootDirToUnzip and returns false on the first rejected or failed
	 * entry, or when a failure has been reported elsewhere.
	 */
	private boolean unZip(InputStream zipfile, File rootDirToUnzip) throws IOException  {
		boolean isSuccess = true;
		ZipInputStreamM zin = new ZipInputStreamM(zipfile);
		ZipEntry ze = null;

		while ((ze = zin.getNextEntry()) != null) {
			if(isFailAppUpdating){
				return false;
			}

			String fileNameToUnzip = ze.getName();
			PLog.i("UpdateResource RES", "fileNameToUnzip => [ "+fileNameToUnzip+" ]");
			// An entry whose canonical path is not under the target plus a separator is rejected.
			// For example, "../x" under /data/res resolves to /data/x and stops the unzip.
			File file = new File(rootDirToUnzip, fileNameToUnzip);	

			// 압축 해제 대상 디렉토리 밖으로 나가는 항목은 거부합니다.
			if (!file.getCanonicalPath().startsWith(rootDirToUnzip.getCanonicalPath() + File.separator)) {
				isSuccess = false;
				break;
			}

			// Directory entries are created one level at a time. File entries create any missing
			// parent directories first.
			if (ze.isDirectory()) {
				file.mkdir();
			} else {
				File parentFile = new File(file.getParent());

				if(!parentFile.exists())
				{
					parentFile.mkdirs();
				}

				try {
					unzipEntry(zin, file);

					
					// custom, 난독화추가
					if (fileNameToUnzip.contains(".enc")) {

						// Only one of each plain and ".enc" pair is kept. Writing "a.js.enc"
						// deletes "a.js", and replace() removes every ".enc" in the name.
						File deletePlainFile = new File(rootDirToUnzip, fileNameToUnzip.replace(".enc",""));
						
						if (deletePlainFile.exists()) {
							deletePlainFile.delete();
							Logger.i(deletePlainFile.getName() + "  deleted");
						}
					} else {

						// Writing a plain "a.js" deletes any "a.js.enc" left from earlier, so the
						// newest form wins.
						File deleteCipherFile = new File(rootDirToUnzip, fileNameToUnzip + ".enc");
						if (deleteCipherFile.exists()) {
							deleteCipherFile.delete();
							Logger.i(deleteCipherFile.getName() + "  deleted");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					isSuccess = false;
					break;
				}
			}
		}

		zin.close();
		return isSuccess;
	}


	/**
	 * Copies the bytes of the current zip entry into the given file and wraps any failure in an
	 * IOException.
	 */
	private  File unzipEntry(ZipInputStreamM zin, File file) throws IOException {
		FileOutputStream ouputstream = null;
		BufferedOutputStream stream = null;
		int readBytes;
		byte[]  buffer = new byte[BUFFER_SIZE];

		try {
			ouputstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(ouputstream);

			// read() returns -1 at the end of the current entry, not the end of the whole archive,
			// so the next getNextEntry call can go on.
			while ((readBytes = zin.read(buffer)) != -1) {
				stream.write(buffer, 0, readBytes);
			}

			return file;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);

		} finally {
			stream.flush();

			if (ouputstream != null) {
				ouputstream.close();
			}
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Returns the Location header for a 301, 302 or 307 response. Any other status, a missing
	 * header, a null connection or an exception returns null, which ends the redirect loop.
	 */
	private String isRedirect(HttpURLConnection conn) {
		String url = null;

		if(conn ==null)
			return null;

		try {
			if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
					|| conn.getResponseCode() == 307
					|| conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				Logger.e("" + conn.getResponseCode());
				url = conn.getHeaderField("Location");
			}
		} catch (Exception e) {}

		return url;
	}
}
