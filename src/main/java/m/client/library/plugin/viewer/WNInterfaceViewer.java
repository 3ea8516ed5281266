/*
 * Lets web-page calls open documents natively, either through Google's gview embed URL shown in
 * DocViewerActivity, or by handing a file to MuPDFActivity or an external app. Local paths go
 * through wn2PluginViewerDocOpen, which resolves the path, checks that the file exists as a plain,
 * ".enc" or asset file, and answers with a JSON string holding status and message. Remote files
 * for exWnDocViewer with local "TRUE" are downloaded on a background thread to a fixed file under
 * external storage and passed to ExDocumentViewer, which picks a MIME type from the path and fires
 * ACTION_VIEW. The ex/doc methods report errors by toast or by running the page's CBExWNViewer
 * JavaScript function. The inherited progressDialog is shown before a download and cleared by
 * progressDialogClear on each handled exit of the download thread.
 */
package m.client.library.plugin.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceViewer extends PluginInterface {
	
	/**
	 * These three strings only feed the log banner written in onPluginCreate.
	 */
	String version 			= "version  \t\t[ 2.1.1.7 ]";
	String date 			= "release_date \t[ 2020.04.14 ]";
	String name				= "name\t\t\t[ Plug-In DocViewer ]";
	
	/**
	 * Size of the byte buffer filled by each read in the download copy loop of docLocalViewer.
	 */
	static final int BUFF_SIZE = 8192;
	
	public WNInterfaceViewer(AbstractActivity callerActivity, WebView webView) {
		super(callerActivity, webView);
	}

	@Override
	public void onPluginCreate(Activity activity) {
		Logger.w("==================================\n" + name+"\n"+version+"\n"+date);
	}
	@Override
	public void onPluginActivityResult(int requestCode, int resultCode, String data) {
		
	}

	/**
	 * Both "url" and "local" are required keys; bad JSON or a missing key shows a toast and stops.
	 * "local" is upper-cased before comparing, so "True" or "true" goes to docLocalViewer, while
	 * any other value, e.g. "false" or "yes", goes to docActViewer. The raw message is passed on
	 * and parsed again there.
	 */
	public void exWnDocViewer(String callback, String message){		
		String url 	= "";
		String local = "";
		
		try {
			JSONObject jsonObj = new JSONObject(message);
			url   	= jsonObj.getString("url");
			local 	= jsonObj.getString("local");
		} catch (Exception e) {
			Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		if(local.toUpperCase().equals("TRUE")) {
			docLocalViewer(url, message);
		} else {
			docActViewer(url, message);
		}
	}

	/**
	 * The whole message is the document URL. Building the URL is the only check: a string with no
	 * known protocol, such as "abc", throws MalformedURLException and yields FAIL. Otherwise the
	 * string is appended as is after the gview prefix.
	 */
	public String wn2PluginViewerDocGview(String message) {
		JSONObject resultJson = new JSONObject();

		URL u = null;
		try {
			u = new URL(message);
			
			// Google Document Viewer
			String viewerURL = "https://docs.google.com/gview?embedded=true&url=" + message;

			Intent intent = new Intent(webView.getContext(), DocViewerActivity.class);
			intent.putExtra("url", viewerURL);
			webView.getContext().startActivity(intent);

			// SUCCESS is set once startActivity returns; a failure to start the activity is not
			// caught in this method.
			try {
				resultJson.put("status", "SUCCESS");
				resultJson.put("message", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("message", "지원하지 않는 URL 형식입니다.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return resultJson.toString();
	}

	/**
	 * Same gview launch, but the message is JSON whose "url", "orientation" and "animation" keys
	 * are all required; a missing key raises JSONException and gives the parameter FAIL.
	 * Orientation and animation are forwarded as extras to DocViewerActivity.
	 */
	public String wn2PluginViewerDocOpenWithGoogleDocsViewer(String message) {
		Log.d("WNInterfaceViewer", "WNInterfaceViewer wn2PluginViewerDocOpenWithGoogleDocsViewer:: " + message);
		
		JSONObject resultJson = new JSONObject();
		
		try {
			JSONObject jsonObj = new JSONObject(message);
			String url = jsonObj.getString("url");
			String orientation = jsonObj.getString("orientation");
			String animation = jsonObj.getString("animation");
			
			URL u = new URL(url);
			
			// Google Document Viewer
			String viewerURL =
					"https://docs.google.com/gview?embedded=true&url="
					+ url;

			Intent intent = new Intent(webView.getContext(), DocViewerActivity.class);
			intent.putExtra("url", viewerURL);
			intent.putExtra("orientation", orientation);
			intent.putExtra("animation", animation);
			webView.getContext().startActivity(intent);
			
			resultJson.put("status", "SUCCESS");
			resultJson.put("message", "SUCCESS");
		} catch (JSONException e) {
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("message", "파라메터가 올바르지 않습니다.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (MalformedURLException e) {
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("message", "지원하지 않는 URL 형식입니다.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return resultJson.toString();
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first. With base "/s/0",
	 * "/s/0/../x" becomes "/s/x" and is rejected. Appending the separator keeps "/s/0abc" from
	 * matching "/s/0".
	 */
	private boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Only the first leading slash is dropped, because the value returned by the inner call is not
	 * used. So "/doc/a.pdf" gives "doc/a.pdf" and "//a" gives "/a". Null, or any string not
	 * starting with "/", returns "".
	 */
	private String removeStartsFileSeparator(String source){
		String result;
		if(source != null && source.startsWith("/")) {
			result = source.substring(1);
			removeStartsFileSeparator(result);
		}else{
			result = "";
		}
		return result;
	}
	
	public String wn2PluginViewerDocOpen(String message) {
		Log.d("WNInterfaceViewer", "WNInterfaceViewer wn2PluginViewerDocOpen:: " + message);
		
		JSONObject resultJson = new JSONObject();
		String path = null;
		String orientation = null;
		String animation = null;
		try {
			JSONObject jsonObj = new JSONObject(message);
			path = jsonObj.getString("path");
			orientation = jsonObj.getString("orientation");
			animation = jsonObj.getString("animation");
		} catch (JSONException e) {
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("message", "파라메터가 올바르지 않습니다.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// A null path means the JSON could not be parsed or had no "path", so the FAIL result is
		// returned.
		if (path == null) {
			return resultJson.toString();
		}

		String absolutePath = null;
		boolean isExternalPath = false;

		if (path.startsWith("file://")) {
            absolutePath = path.replace("file://", "");
            absolutePath = Environment.getExternalStorageDirectory() + "/" + absolutePath;
            isExternalPath = true;
		} else {
            absolutePath = IOUtils.getRealPath(callerObject, path);
		}

		try {
			File file = new File(absolutePath);

			if (isExternalPath && !isInsideDirectory(Environment.getExternalStorageDirectory(), file)) {
				resultJson.put("status", "FAIL");
				resultJson.put("message", "File 없음");

				return resultJson.toString();
			}
			
			String assetsPath= "";
			if (absolutePath.startsWith("file:///android_asset")) {
				assetsPath = absolutePath.substring("file:///android_asset".length());
			}
			assetsPath = removeStartsFileSeparator(assetsPath);
			// The open continues if any one of four candidates exists: the file, its ".enc"
			// sibling, the asset, or the asset's ".enc" sibling.
			if(!FileUtil.isExistFile(absolutePath) && !FileUtil.isExistFile(absolutePath + ".enc")
					&& !FileUtil.isExistAssetsFile(this.callerObject.getApplicationContext(), assetsPath) && !FileUtil.isExistAssetsFile(this.callerObject.getApplicationContext(), assetsPath + ".enc")) {
				resultJson.put("status", "FAIL");
				resultJson.put("message", "File 없음");

				return resultJson.toString();
			}
			
			
			// The URI and the read-permission flag let an outside app open the file that the
			// intent points at.
			Uri uri = FileUtil.getUri(callerObject, absolutePath);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Types are matched by substring of the lower-cased path, not by suffix, and the first
			// matching branch wins, so ".pdf" anywhere in the path selects the PDF viewer.
			String targetPath = absolutePath.toLowerCase();
			if (targetPath.contains(".pdf")) {
				// PDFs replace the generic intent with MuPDFActivity, which gets the absolute path
				// rather than the URI. The method returns here before the shared launch below.
				intent = new Intent(callerObject, MuPDFActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(MuPDFActivity.EXTRA_PDFFILENAME, absolutePath);
				intent.putExtra("orientation", orientation);
				intent.putExtra("animation", animation);
				callerObject.startActivity(intent);
				resultJson.put("status", "SUCCESS");
				resultJson.put("message", "");
				return resultJson.toString();
			} else if (targetPath.contains(".hwp")) {
				intent.setDataAndType(uri, "application/hwp");
			} else if (targetPath.contains(".png") || targetPath.contains(".jpeg") || targetPath.contains(".jpg") ||
					targetPath.contains(".gif") || targetPath.contains(".tiff")) {
				// All listed image formats are sent with the single type image/jpeg.
				intent.setDataAndType(uri, "image/jpeg");
			} else if (targetPath.contains(".doc") || targetPath.contains(".docx")) {
				intent.setDataAndType(uri, "application/msword");
			} else if (targetPath.contains(".xls") || targetPath.contains(".xlsx")) {
				intent.setDataAndType(uri, "application/vnd.ms-excel");
			} else if (targetPath.contains(".ppt") || targetPath.contains(".pptx")) {
				intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
			} else if (targetPath.contains(".htm") || targetPath.contains(".html")) {
				intent.setDataAndType(uri, "text/html");
			} else {
				resultJson.put("status", "FAIL");
				resultJson.put("message", "지원하지 않는 파일형식입니다.");
				return resultJson.toString();
			}
			
			// If no installed app handles the chosen type, ActivityNotFoundException turns the
			// result into FAIL.
			try {
				callerObject.startActivity(intent);
				resultJson.put("status", "SUCCESS");
				resultJson.put("message", "SUCCESS");
			} catch (ActivityNotFoundException e) {
				resultJson.put("status", "FAIL");
				resultJson.put("message", "해당파일을 실행할 수 있는 어플리케이션이 없습니다.\n파일을 열 수 없습니다.");
			}
			
			return resultJson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resultJson.toString();
	}


	/**
	 * The message is parsed only to check that it is JSON; the object is not read. No orientation
	 * or animation extras are passed.
	 */
	public void docActViewer(String url, String message){ 
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(message);			
		}catch(Exception e){
			Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Google Document Viewer
		String viewerURL =
				"https://docs.google.com/gview?embedded=true&url="
				+ url;
		
		Log.e("TEST", viewerURL);
		
		Intent intent = new Intent(webView.getContext(), DocViewerActivity.class);
		intent.putExtra("url", viewerURL);
		webView.getContext().startActivity(intent);
	}
	
	public void docLocalViewer(final String url_name, String message){ 
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(message);
		}catch(Exception e){
			Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		PLog.i("docLocalViewer", "url_name => " + url_name);
		
		// URLs with a local schema open directly; others are downloaded first.
		if (CommonLibUtil.isLocalSchema(url_name)) {
			ExDocumentViewer(url_name);
		} else {
			
			// An existing dialog is reused; a new one is created only when the field is null.
			if (progressDialog == null)
				progressDialog = ProgressDialog.show(callerObject, null, "Viewer 준비중...", true, true);
			
			// Network and file work run off the UI thread; results reach the page through
			// loadUrlOnUiThread.
			new Thread() {
				public void run() {
					URL url = null;
					try {
						url = new URL(url_name);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();

						StringBuffer sb = new StringBuffer();
						sb.append("javascript:CBExWNViewer('다운로드 URL이 옳바르지 않습니다.');");
						loadUrlOnUiThread(sb.toString());
						progressDialogClear();						
						return;
					}
					
					String lastPath = "viewFile";
					String temp_path;
					
					try {
						String selectedFileName = url_name.toLowerCase();
						if (selectedFileName.contains(".pdf")) {
							lastPath = "viewFile.pdf";
						} else if (selectedFileName.contains(".hwp")) {
							lastPath = "viewFile.hwp";
						} else if (selectedFileName.contains(".txt")) {
							lastPath = "viewFile.txt";
						} else if (selectedFileName.contains(".doc")) {
							lastPath = "viewFile.doc";
						} else if (selectedFileName.contains(".docx")) {
							lastPath = "viewFile.docx";
						} else if (selectedFileName.contains(".xls")) {
							lastPath = "viewFile.xls";
						} else if (selectedFileName.contains(".xlsx")) {
							lastPath = "viewFile.xlsx";
						} else if (selectedFileName.contains(".ppt")) {
							lastPath = "viewFile.ppt";
						} else if (selectedFileName.contains(".pptx")) {
							lastPath = "viewFile.pptx";
						} else if (selectedFileName.contains(".jpg")) {
							lastPath = "viewFile.jpg";
						} else if (selectedFileName.contains(".jpeg")) {
							lastPath = "viewFile.jpeg";
						} else if (selectedFileName.contains(".gif")) {
							lastPath = "viewFile.gif";
						} else if (selectedFileName.contains(".png")) {
							lastPath = "viewFile.png";
						} else if (selectedFileName.contains(".tif")) {
							lastPath = "viewFile.tif";
						} else if (selectedFileName.contains(".tiff")) {
							lastPath = "viewFile.tiff";
						} else if (selectedFileName.contains(".htm")) {
							lastPath = "viewFile.htm";
						} else if (selectedFileName.contains(".html")) {
							lastPath = "viewFile.html";
						} else {
							StringBuffer sb = new StringBuffer();
							sb.append("javascript:CBExWNViewer('지원하지 않는 파일형식입니다.');");
							loadUrlOnUiThread(sb.toString());
							progressDialogClear();
							return;
						}
						
						
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setDoInput(true);
						// A 60-second connect timeout is set; no read timeout is set here.
						conn.setConnectTimeout(60000);
						conn.connect();
						InputStream is = conn.getInputStream();
						
						temp_path = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator + lastPath;
						String temp_path_view = Environment.getExternalStorageDirectory().getCanonicalPath() + "/Android/" + callerObject.getPackageName() + "/";
					
						createDir( temp_path_view+"viewFile" );
						
						// Replaces the earlier value, so the download lands in
						// "<external>/Android/<package>/viewFile/<lastPath>".
						temp_path = temp_path_view + "viewFile" + File.separator + lastPath;
						File aFile = new File(temp_path);
						// Each download replaces the previous file of the same name, so only one
						// copy per target name is kept.
						if (aFile.exists()) {
							aFile.delete();
							Logger.i( aFile.getParentFile().getName() + "  deleted" );
						}
						
						// Copies the response in BUFF_SIZE chunks until read returns -1, then
						// closes the output stream.
						if (aFile.createNewFile()) {
							byte[] buf = new byte[BUFF_SIZE];
							int n;
							FileOutputStream fos = new FileOutputStream(temp_path);
							BufferedOutputStream bos = new BufferedOutputStream(fos);
							BufferedInputStream bis = new BufferedInputStream(is);
							while ((n = bis.read(buf)) != -1)
								bos.write(buf, 0, n);
							bos.close();
						}
						
						int fileSize = (int) aFile.length();
					} catch (IOException e1) {
						PLog.e("ExtendWNInterface.java", e1.toString());
						StringBuffer sb = new StringBuffer();
						sb.append("javascript:CBExWNViewer('파일 다운로드중 Error가  발생 하였습니다.\n다시 시도하여 주십시요.');");
						loadUrlOnUiThread(sb.toString());
						progressDialogClear();
						return;
					}
					
					// The dialog is cleared before viewing; ExDocumentViewer runs on this
					// background thread and posts any page callbacks to the UI thread.
					progressDialogClear();
					ExDocumentViewer(temp_path);
				}
			}.start();
		}
	}
	
	/**
	 * The field is set to null so that the next docLocalViewer call creates a fresh dialog. This
	 * method is called from the download thread.
	 */
	public void progressDialogClear(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;			
		}
	}
	/**
	 * loadUrl is posted to the UI thread because WebView calls must run there, while callers
	 * include the download thread.
	 */
	private void loadUrlOnUiThread(final String script) {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(script);
			}
		});
	}
	/**
	 * Builds each prefix of the path in turn, so missing parents are made one level at a time and
	 * existing levels are skipped. The result of mkdir is not checked.
	 */
	public void	createDir(String path){
		String temp_path = "";
		String[] a_path = path.split("/");
		for(int i=0, n=a_path.length; i<n; i++ ){
			temp_path += File.separator + a_path[i];
			File f = new File(temp_path);
			if( !f.exists() )
				f.mkdir();
		}
	}
	
	/**
	 * A missing file is reported to the page as "File 없음". The MIME type is chosen by the same
	 * substring order as wn2PluginViewerDocOpen, but PDFs go to an outside app as application/pdf.
	 */
	public void ExDocumentViewer(String filePath) {
        PLog.i("ExDocumentViewer", "filePath => " + filePath);
		if (new File(filePath).exists()) {

            Uri uri = FileUtil.getUri(callerObject, filePath);
			Intent intent = new Intent(Intent.ACTION_VIEW);

			if (filePath.contains(".pdf")) {
				intent.setDataAndType(uri, "application/pdf");
			} else if (filePath.contains(".hwp")) {
				intent.setDataAndType(uri, "application/hwp");
			} else if (filePath.contains(".png") || filePath.contains(".jpeg") || filePath.contains(".jpg") ||
					filePath.contains(".gif") || filePath.contains(".tiff")) {
				intent.setDataAndType(uri, "image/jpeg");
			} else if (filePath.contains(".doc") || filePath.contains(".docx")) {
				intent.setDataAndType(uri, "application/msword");
			} else if (filePath.contains(".xls") || filePath.contains(".xlsx")) {
				intent.setDataAndType(uri, "application/vnd.ms-excel");
			} else if (filePath.contains(".ppt") || filePath.contains(".pptx")) {
				intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
			} else if (filePath.contains(".htm") || filePath.contains(".html")) {
				intent.setDataAndType(uri, "text/html");
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append("javascript:CBExWNViewer('지원하지 않는 파일형식입니다.');");
				loadUrlOnUiThread(sb.toString());
				return;
			}
			
			try {
				callerObject.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						StringBuffer sb = new StringBuffer();
						sb.append("javascript:CBExWNViewer('해당파일을 실행할 수 있는 어플리케이션이 없습니다.\n파일을 열 수 없습니다.');");
						webView.loadUrl(sb.toString());
					}
				});				
			}
		} else {
			callerObject.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					StringBuffer sb = new StringBuffer();
					sb.append("javascript:CBExWNViewer('File 없음');");
					webView.loadUrl(sb.toString());
				}
			});
		}
	}
}
