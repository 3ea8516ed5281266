/*
 * Copies one file or a whole directory tree, taken from app assets or the file system, to a target
 * path on a worker thread, and reports progress, success or failure through a CopyCallBack. The
 * constructor stores the paths and options. run() measures the source if no size was given, then
 * checks free space on the storage the target lies under. When there is room, it starts the
 * recursive path-based copy, which walks directories and passes each file's stream to the
 * stream-based copy. The byte counters and percentage are instance fields shared by every file of
 * one run, so progress adds up over the whole tree, and every callback fires on the worker thread.
 */
package m.client.library.addon.file;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.DeviceMemoryStatusUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

public class AsyncCopyManager extends Thread {
	
	private Context ctx = null;
	private CopyCallBack resCallBackObj = null;
	
	/**
	 * Replaced by the constructor whenever the given source path is not blank.
	 */
	private String stSourcePath = "res";
	private String stTargetPath = "";
	
	/**
	 * These string values are passed to onFail as status codes.
	 */
	private final String INTERNAL_STORAGE 			= "INT";
	private final String EXTERNAL_STORAGE 			= "EXT";
	private final String EXTERNAL_STORAGE_NOT_AVAILABLE = "EXT_MEM_NOT_AVAIL";
	private final String INSUFFICIENT_MEMORY 		= "INSUFFICIENT_MEMORY";
	
	/**
	 * Each read moves at most 10240 bytes, which is also the largest per value given to
	 * onProgress.
	 */
	private static final int BUFFER_SIZE = 1024 * 10;
	
	
	/**
	 * Doubles keep the percentage division floating point: 5120 / 20480 * 100 gives 25 rather than
	 * 0.
	 */
	private double nTotalFileSize = 0;
	private double numRemaining = 0;
	private double numReceived = 0;
	private double fnPercentage = 0;
	
	/**
	 * Only "YES", in any letter case, lets an existing target file be replaced.
	 */
	private String m_strOverwrite = "";
	private boolean m_bIsMove = false;
	
	private boolean isFile = true;
	
	/**
	 * A blank source reports "FAIL" at once and returns before any field is stored; a
	 * totalFileSize of 0 makes run() measure the source itself.
	 */
	public AsyncCopyManager(final Context ctx, String stSourcePath, String stTargetPath, int totalFileSize, final CopyCallBack resCallBackObj, String strOverwrite, boolean bIsMove) {
		this.ctx = ctx;
		this.resCallBackObj = resCallBackObj;
		
		// Source file is empty
		if( stSourcePath == null || stSourcePath.trim().equals("") ) {
			PLog.e("", "Source path is empty!!");
			this.resCallBackObj.onFail("FAIL", null);
			return;
		}
		if( stTargetPath == null ) {
			PLog.e("", "Target path is empty!!");
			this.resCallBackObj.onFail("FAIL", null);
		}
		
		this.stSourcePath = stSourcePath;
		this.stTargetPath = stTargetPath;
		this.nTotalFileSize = totalFileSize;
		
		this.m_strOverwrite = strOverwrite;
		this.m_bIsMove = bIsMove;
		
	}

	@Override
	public void run() {
		Exception exceptionFailed = null;
		boolean isSuccess = true;
		String strStatusCode = "";

		// when it doesn't have total size
		if (nTotalFileSize == 0) {
			// The size comes from the asset helper or the file system helper, depending on how
			// IOUtils classifies the source path.
			if (IOUtils.isAssetResource(stSourcePath) == true) {
				nTotalFileSize = IOUtils.getTotalFileSizeForAsset(ctx, stSourcePath);
			} else {				
				nTotalFileSize = IOUtils.getTotalFileSize(stSourcePath);
			}
			
			
		}
		
		
		PLog.i("AsyncCopyManager", "nTotalFileSize: " + nTotalFileSize);
		
		try {
			
			long availIntSize = DeviceMemoryStatusUtil.getAvailableInternalMemorySize();
			PLog.i("AsyncCopyManager", "availIntSize: " + availIntSize);
			
			long availExtSize = DeviceMemoryStatusUtil.getAvailableExternalMemorySize();
			PLog.i("AsyncCopyManager", "availExtSize: " + availExtSize);
			
			// Each branch needs the target under that storage root and more than 1.5 times the
			// total size free, so 10 MB to copy needs over 15 MB free; this default survives only
			// if an external branch matches but external memory is not mounted.
			String errorType = EXTERNAL_STORAGE_NOT_AVAILABLE;
			
			// Check free internal space is enough
			if (stTargetPath.startsWith(CommonLibHandler.getInstance().getInternalFilesDir())
				&& availIntSize > (nTotalFileSize * 1.5)) {
					errorType = "OK";
				
			} else if (stTargetPath.startsWith(CommonLibHandler.getInstance().getExternalFilesDir())
					&& availExtSize > (nTotalFileSize * 1.5)) {
				// External targets also need the mounted check, not just enough space.
				if (DeviceMemoryStatusUtil.externalMemoryAvailable()) {
					errorType = "OK";
				}				
				
			} else if( (stTargetPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
						|| stTargetPath.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath()))
					&& availExtSize > (nTotalFileSize * 1.5) ) {
				// The public external root is tried in absolute and canonical form, so a target
				// written either way matches.
				if (DeviceMemoryStatusUtil.externalMemoryAvailable()) {
					errorType = "OK";
				}
			} else {
				// Reached when the target is under none of the three roots, or its storage has too
				// little room.
				errorType = INSUFFICIENT_MEMORY;
			}
			
			
			PLog.i("AsyncCopyManager", "errorType: " + errorType);
			
			if (errorType.equalsIgnoreCase("OK")) {
				
				if (new File(stSourcePath).exists()) {
					copy(stSourcePath, stTargetPath);	// copy
				} else {
					strStatusCode = errorType;
					isSuccess = false;
				}
			
				
			} else {
				strStatusCode = errorType;
				isSuccess = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from the space checks, path resolution or copying becomes "FAIL", and
			// the exception is passed on.
			strStatusCode = "FAIL";
			isSuccess = false;
			exceptionFailed = e;
		}
		
		// Callback
		if (resCallBackObj != null) {
			Log.d("resCallBackObj", "isSuccess::  "+isSuccess);
			
			if ( isSuccess ) {
				// isFile is false here when the source was a directory.
				resCallBackObj.onSuccess(isFile);
			} else {
				
				try {
					// Failure is reported after a 100 ms pause; an interrupt during the pause is
					// ignored and onFail still runs.
					Thread.sleep(100L);
				} catch (Exception e) {
					// Ignore
				}
				
				resCallBackObj.onFail(strStatusCode, exceptionFailed);
			}
		}
	}
	
	/**
	 * A null listing from IOUtils means the path is treated as a file. Otherwise the directory is
	 * recreated and each entry is handled by recursion. In move mode the source is deleted after
	 * its copy.
	 */
	private void copy(String fromPath, String toPath) throws Exception {
		
		Log.d("test", "source : "+fromPath+", destination : "+toPath);
		
		String[] list=null; 
		if (IOUtils.isAssetResource(fromPath)) {
			list = IOUtils.isDirectoryForAsset(ctx, fromPath);
		} else {
			list = IOUtils.isDirectory(fromPath);
		}
		
		if (resCallBackObj != null) {
			// Called at every entry with the running totals and a step of 0; numRemaining stays 0
			// until the stream loop first sets it.
			resCallBackObj.onProgress(fromPath, toPath, (int)nTotalFileSize, 0, (int)numRemaining, (int)fnPercentage);
		}
		
		// File
		if(list==null){
			
			// A skipped file returns before the move step, so its source is kept even in move
			// mode.
			if(m_strOverwrite.equalsIgnoreCase("YES") == false 
					&& new File(toPath).exists()) {	// 덮어쓰기 하지 않아서 기존 파일이 존재
				Logger.print(toPath + " is Exist !!!");
				
				return;
			}
			
			InputStream in = null;
			if (IOUtils.isAssetResource(fromPath)) {
				in = IOUtils.getStreamFromAsset(ctx, fromPath);
			} else {
				Log.d("test","source getStreamFromFile: "+fromPath);
				in = IOUtils.getStreamFromFile(fromPath);
			}
			
			if(in != null) {
				copy(in, fromPath, toPath);
				Logger.print(toPath + " is copied !!!");
			}
			
			
		} else {		// Directory

			// isFile starts true and only a folder clears it, so onSuccess reports the type of the
			// source itself.
			isFile = false;
			
			// Made before the children are copied, so empty source directories are recreated too.
			new File(toPath).mkdirs();
			
			// Depth-first: in move mode each child is deleted before its parent reaches the delete
			// step, so the parent is empty by then.
			for (String file : list) {
				copy(fromPath + File.separator + file, toPath + File.separator + file);
			}
		}
		
		// Move ?
		if (m_bIsMove == true) {
			// Asset sources are never deleted; only file system paths are removed.
			if (IOUtils.isAssetResource(fromPath) == false){
				new File(fromPath).delete();
				Logger.print(fromPath + " is deleted !!!");
			} else {
				Logger.print(fromPath + " is Asset ! it cannot delete !!");
			}
		}
	}
	
	/**
	 * Writes the stream to toPath and reports the progress.
	 * @param in
	 * @param source
	 * @param toPath
	 * @throws Exception
	 */
	private void copy(InputStream in, String source, String toPath)
			throws Exception {
		
		BufferedInputStream bis = new BufferedInputStream(in);

		File f = new File(toPath);
		// Missing parent directories are created first, so the output stream can open a file in a
		// new folder.
		if (! f.getParentFile().exists())
		{
			f.getParentFile().mkdirs();
		}
		
		FileOutputStream fos = new FileOutputStream(new File(toPath));
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		byte[] buf = new byte[BUFFER_SIZE];
		int nread = 0;
		
		while ((nread = bis.read(buf, 0, BUFFER_SIZE)) != -1) {
			bos.write(buf, 0, nread);
			
			// Counters carry over between files: with a total of 20480, two full 10240-byte reads
			// reach 100 percent.
			numReceived += nread;
			numRemaining = (nTotalFileSize - numReceived);

			fnPercentage = (numReceived / nTotalFileSize) * 100;
			// A total that is too small, or 0, can push the ratio past 100 or to infinity, so it
			// is capped at 100; numRemaining can go negative in the same case.
			if (fnPercentage > 100) {
				fnPercentage = 100;
			}
			
			
			// per is this chunk's byte count, not a percentage.
			int per = nread;
			if (resCallBackObj != null) {
				resCallBackObj.onProgress(source, toPath, (int)nTotalFileSize, per, (int)numRemaining, (int)fnPercentage);
			}
		}

		bos.flush();
		bos.close();
		bis.close();
	}
	

	/**
	 * Subclasses must implement onSuccess. onProgress does nothing by default, and onFail prints
	 * the trace by default. The exception passed to onFail is null for status-only failures.
	 */
	public abstract static class CopyCallBack {
		public abstract void onSuccess(boolean isFile);

		public void onProgress(String src, String target, int total, int per,
				int remain, int percent) {
		}

		public void onFail(String status, Exception e) {
			PLog.printTrace(e);
		}
	}
}
