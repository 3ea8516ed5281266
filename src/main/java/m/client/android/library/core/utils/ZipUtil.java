/*
 * Packs files into zip archives and unpacks archives into folders. Two zip overloads write through
 * ZipOutputStreamM and share the recursive zipEntry, which stores every file under its bare name;
 * the password overload uses zip4j and keeps the folder structure. Extraction either runs through
 * ZipInputStreamM, copying each entry with unzipEntry and updating shared start-page state in
 * CommonLibHandler, or through zip4j for password-protected archives. Both extraction paths skip
 * entries whose canonical path falls outside the target folder.
 */
package m.client.android.library.core.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.zip.mzip.ZipEntry;
import m.client.android.library.core.zip.mzip.ZipInputStreamM;
import m.client.android.library.core.zip.mzip.ZipOutputStreamM;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.json.JSONArray;

/**
 * Zip 관련 Util
 */
public class ZipUtil{
    private static final int BUFFER_SIZE = 4096;
    /**
     * Deflate level handed to setLevel by the single-source zip; the list overload takes its level
     * from its argument.
     */
    private static final int COMPRESSION_LEVEL = 8;

    /**
     * The source must be an existing file or directory, and targetPath must end with the lowercase
     * ".zip" suffix; otherwise an exception with a localized message is thrown before any output
     * file is created. A directory source is walked recursively, but entries are flat, so
     * "www/a.js" and "www/lib/a.js" are both stored as "a.js".
     */
    public static void zip(String sourcePath, String targetPath, Context context) throws Exception{
        try{
            File sourceFile = new File(sourcePath);

            if( (sourceFile.isFile() == false) && (sourceFile.isDirectory() == false) ) {
                throw new Exception(CommonLibUtil.getResourceString(context, "mp_cannot_found_zip_file"));
            }
            if( targetPath.endsWith(".zip") == false ) {
                throw new Exception(CommonLibUtil.getResourceString(context, "mp_check_zip_file_extension"));
            }

            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            ZipOutputStreamM zos = null;

            try{
                fos = new FileOutputStream(targetPath);
                bos = new BufferedOutputStream(fos);
                zos = new ZipOutputStreamM(bos);
                zos.setLevel(COMPRESSION_LEVEL);

                zipEntry(sourceFile, sourcePath, zos);
                zos.finish();
            }
            finally {
                if( zos != null ) {
                    zos.close();
                }
                if( bos != null ) {
                    bos.close();
                }
                if( fos != null ) {
                    fos.close();
                }
            }
        } catch(Throwable t){
            throw t;
        }
    }

    /**
     * Sources are strings relative to basePath, which is joined by plain concatenation, so
     * basePath needs its trailing separator: "/data/res/" + "www" gives "/data/res/www". The
     * target also lives at basePath + targetPath, and an existing file there is deleted first.
     * Empty strings and paths that do not exist are skipped silently, so an array with no usable
     * entries still yields an archive with no entries.
     */
    public static void zip(JSONArray sources, String targetPath, String basePath, int level, Context context) throws Exception{
        try{
            if( targetPath.endsWith(".zip") == false ){
                throw new Exception(CommonLibUtil.getResourceString(context, "mp_check_zip_file_extension"));
            }
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            ZipOutputStreamM zos = null;
            try
            {
                File deleteExistedFile = new File(basePath + targetPath);
                if( deleteExistedFile.exists() )
                {
                    deleteExistedFile.delete();
                    Logger.i(deleteExistedFile.getName() + "  deleted");
                }
                fos = new FileOutputStream(basePath + targetPath);
                bos = new BufferedOutputStream(fos);
                zos = new ZipOutputStreamM(bos);
                zos.setLevel(level);

                for(int i = 0 ; i < sources.length(); i++)
                {
                    String cur = sources.getString(i);
                    if( cur != null && cur.length() > 0 )
                    {
                        File sourceFile = new File(basePath + cur);
                        if( sourceFile.isFile() == true || sourceFile.isDirectory() == true )
                        {
                            zipEntry(sourceFile, basePath + cur, zos);
                        }
                    }
                }
                zos.finish();
            }
            finally {
                if( zos != null )
                {
                    zos.close();
                }
                if( bos != null )
                {
                    bos.close();
                }
                if( fos != null )
                {
                    fos.close();
                }
            }
        } catch(Throwable t){
            throw t;
        }
    }

    /**
     * A ZipException is logged and passed on to the caller. Files are encrypted only when the
     * password is non-blank.
     */
    public static void zip(JSONArray sources, String targetPath, String basePath, int level, String encPassword, Context context) throws Exception
    {
        // Here the sources are JSON objects whose "path" field holds the path relative to
        // basePath.
        if( targetPath.endsWith(".zip") == false ) {
            throw new Exception(CommonLibUtil.getResourceString(context, "mp_check_zip_file_extension"));
        }

        // The old archive is removed because zip4j opens an existing file and adds to it rather
        // than replacing it.
        File deleteExistedFile = new File(basePath + targetPath);
        if( deleteExistedFile.exists() )
        {
            deleteExistedFile.delete();
            Logger.i(deleteExistedFile.getName() + "  deleted");
        }

        ZipFile zip;
        try{
            zip = new ZipFile(basePath + targetPath);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(8); // Set compression method to deflate compression
            parameters.setCompressionLevel(5); // Set the compression level.
            if(null != encPassword && !encPassword.trim().equals("")){
                parameters.setEncryptFiles(true); //Set the encryption flag to true
                parameters.setEncryptionMethod(0); //Set the encryption method to Standard Zip Encryption
                parameters.setPassword(encPassword); //Set password
            }

            for (int i = 0; i < sources.length(); i++){
                String cur = sources.getJSONObject(i).getString("path");
                if( cur != null && cur.length() > 0 )
                {
                    File sourceFile = new File(basePath + cur);
                    // addFolder stores the folder's contents under the folder's own name, so the
                    // structure is kept here, unlike in the stream-based overloads.
                    if(sourceFile.isDirectory()){
                        zip.addFolder(sourceFile, parameters);
                    }else{
                        zip.addFile(sourceFile, parameters);
                    }
                }
            }
        }catch (ZipException e) {
            PLog.printTrace(e);
            throw e;
        }
    }

    /**
     * Recurses through directories depth-first, writing one entry per regular file; a directory
     * named ".metadata" in any letter case is skipped along with everything under it. sourcePath
     * is passed down unchanged and plays no part in entry names. Directories themselves get no
     * entries, so empty folders do not appear in the archive.
     */
    private static void zipEntry(File sourceFile, String sourcePath, ZipOutputStreamM zos) throws IOException
    {
        if(sourceFile.isDirectory())
        {
            if( sourceFile.getName().equalsIgnoreCase(".metadata") )
            {
                return;
            }
            File[] fileArray = sourceFile.listFiles();
            int length = fileArray.length;
            for (int i = 0; i < length; i++)
            {
                zipEntry(fileArray[i], sourcePath, zos);
            }
        }
        else
        {
            BufferedInputStream bis = null;
            try
            {
                String sFilePath = sourceFile.getPath();
                // entry name is the file name without its parent path
                String zipEntryName = sFilePath.substring(sFilePath.length() - sourceFile.getName().length(), sFilePath.length());

                // For "/sdcard/www/css/main.css" the substring above keeps the last 8 characters,
                // "main.css".
                bis = new BufferedInputStream(new FileInputStream(sourceFile));
                ZipEntry zentry = new ZipEntry(zipEntryName);
                // Keeps the file's modification time on the entry.
                zentry.setTime(sourceFile.lastModified());
                zos.putNextEntry(zentry);

                byte[] buffer = new byte[BUFFER_SIZE];
                int cnt = 0;
                // Copies in chunks of up to BUFFER_SIZE bytes; closeEntry must follow before the
                // next putNextEntry starts another entry.
                while ((cnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1)
                {
                    zos.write(buffer, 0, cnt);
                }
                zos.closeEntry();
            }
            finally {
                if( bis != null )
                {
                    bis.close();
                }
            }
        }
    }

    /**
     * Opens the archive file and hands the stream to the InputStream overload, which does all the
     * extraction and sets the result.
     */
    public static boolean unZip(File sourceFileObj, File targetFolderObj) throws IOException
    {
        InputStream in = new FileInputStream(sourceFileObj);
        return unZip(in, targetFolderObj);
    }

    /**
     * zip4j extraction. The password is applied only when the archive reports encryption, so enc
     * may be null for plain archives. Returns false when zip4j throws ZipException, and entries
     * extracted before that remain on disk; an IOException from path resolution reaches the
     * caller.
     */
    public static boolean unZip(String zipFilePath, String outputFolderPath, String enc) throws IOException {
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(enc);
            }
            // The trailing separator makes the prefix test exact: with output "/data/out", a
            // sibling path "/data/outx/f" fails the "/data/out/" test. An entry "../a" resolving
            // to "/data/a" is skipped as well.
            String outputFolderCanonical = new File(outputFolderPath).getCanonicalPath() + File.separator;
            List fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders != null) {
                for (Object header : fileHeaders) {
                    FileHeader fileHeader = (FileHeader) header;
                    File targetFileObj = new File(outputFolderPath, fileHeader.getFileName());
                    // skip entries that would be written outside the output folder
                    if (!targetFileObj.getCanonicalPath().startsWith(outputFolderCanonical)) {
                        PLog.i("UpdateResource RES", "skip entry outside target => [ " + fileHeader.getFileName() + " ]");
                        continue;
                    }
                    zipFile.extractFile(fileHeader, outputFolderPath);
                }
            }
        } catch (ZipException e) {
            PLog.printTrace(e);
            return false;
        }
        return true;
    }

    /**
     * Entries are processed in archive order. Returns false at the first write failure and leaves
     * earlier files in place; entries skipped by the path check do not change the result.
     */
    public static boolean unZip(InputStream in, File targetFolderObj) throws IOException
    {
        boolean unzipSuccess = true;

        ZipInputStreamM zin = new ZipInputStreamM(in);
        String targetFolderPath = targetFolderObj.getCanonicalPath() + File.separator;
        for (ZipEntry zEntry = null; (zEntry = zin.getNextEntry()) != null;) {
            String fileNameToUnzip = zEntry.getName();
            PLog.i("UpdateResource RES", "fileNameToUnzip => [ " + fileNameToUnzip + " ]");
            // Marks the shared CommonLibHandler state when an entry's full name equals the
            // configured start page name exactly, so a copy at another path inside the archive
            // does not count.
            if(fileNameToUnzip.equals(CommonLibHandler.getInstance().g_strStartPageName)){
                CommonLibHandler.getInstance().startPageUpdateFlag = true;
            }
            File targetFileObj = new File(targetFolderObj, fileNameToUnzip);
            // skip entries that would be written outside the target folder
            if (!targetFileObj.getCanonicalPath().startsWith(targetFolderPath)) {
                PLog.i("UpdateResource RES", "skip entry outside target => [ " + fileNameToUnzip + " ]");
                continue;
            }
            // mkdir creates only the final folder, but file entries create all missing parents
            // with mkdirs, so they do not depend on directory entries coming first.
            if (zEntry.isDirectory()) {
                targetFileObj.mkdir();
            } else {
                File targetDirObj = new File(targetFileObj.getParent());
                if (!targetDirObj.exists())
                {
                    targetDirObj.mkdirs();
                }

                try
                {
                    unzipEntry(zin, targetFileObj);

                    // After a .js or .html file is written, its counterpart is removed so only the
                    // variant from this archive stays: writing "a.js.enc" deletes "a.js", and
                    // writing "a.js" deletes "a.js.enc". The test uses contains, so names like
                    // "data.json" qualify too.
                    if(fileNameToUnzip.contains(".js") || fileNameToUnzip.contains(".html")){
                        if(fileNameToUnzip.contains(".enc")){
                            File encRemoveFile = new File(targetFolderObj, fileNameToUnzip.replace(".enc", ""));
                            if( encRemoveFile.exists() )
                            {
                                encRemoveFile.delete();
                                Logger.i(encRemoveFile.getName() + "  deleted");
                            }
                        }else{
                            File encRemoveTargetFile = new File(targetFolderObj, fileNameToUnzip+".enc");
                            if( encRemoveTargetFile.exists() )
                            {
                                encRemoveTargetFile.delete();
                                Logger.i(encRemoveTargetFile.getName() + "  deleted");
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    PLog.printTrace(e);
                    unzipSuccess = false;
                    // The first failed entry ends extraction; the remaining entries are not read.
                    break;
                }
            }
        }

        zin.close();
        return unzipSuccess;
    }

    /**
     * Write errors are logged and passed on, so a partly written file is not returned as complete.
     * The output file is closed in every case. The zip stream itself is left open for the next entry.
     */
    protected static File unzipEntry(ZipInputStreamM zipInputStream, File targetFileObj)
            throws IOException
    {
        FileOutputStream outStream = null;
        try
        {
            outStream = new FileOutputStream(targetFileObj);
            byte[] bbuf = new byte[BUFFER_SIZE];
            // Copies the current entry until read returns -1; unZip then moves on with
            // getNextEntry. Returns the same File it was given.
            for (int n = 0; (n = zipInputStream.read(bbuf)) != -1;)
            {
                outStream.write(bbuf, 0, n);
            }
        }
        catch (Exception e)
        {
            PLog.printTrace(e);
            throw e;
        }
        finally {
            if( outStream != null )
            {
                outStream.close();
            }
        }
        return targetFileObj;
    }
}
