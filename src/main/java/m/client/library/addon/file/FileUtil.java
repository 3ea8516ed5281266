package m.client.library.addon.file;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import m.client.android.library.core.utils.AESUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;

import org.json.JSONObject;

/**
 * Files of the file add-on: copies of picked documents, and the encrypted ".enc" twin of a file
 * (AESUtil, as the core reads such twins).
 */
public class FileUtil {
    /** Folder under the root path that holds the copies of picked documents */
    public static final String MCORE_USER_FILES = "mcore_user_files";

    /**
     * A file path for a picked document: the path of a file:// Uri, else a copy of the content in
     * MCORE_USER_FILES under its display name.
     */
    public static String getPath(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        // This is the fallback name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null)
                name = cursor.getString(0);
            cursor.close();
        }
        // getName keeps only the last part of the name, so the copy always lands directly in
        // MCORE_USER_FILES. A copy with an existing name overwrites the earlier file.
        File file = new File(FileIoUtil.getRootPath() + MCORE_USER_FILES, new File(name).getName());
        file.getParentFile().mkdirs();
        // copy closes the stream it is given.
        copy(context.getContentResolver().openInputStream(uri), file);
        return file.getAbsolutePath();
    }

    /** {"path"}: writes the file encrypted to path + ".enc" and removes the plain file */
    public static void encFile(String options) {
        try {
            File plain = new File(IOUtils.getRealPath(null, new JSONObject(options).getString("path")));
            byte[] data = IOUtils.getBytesFromFile(plain.getPath());
            // The plain file is removed only when it was read and the ".enc" write reported OK.
            // Any failure leaves the plain file in place.
            if (data != null && "OK".equals(IOUtils.write2File(plain.getPath() + ".enc", new AESUtil().encryptToBytes(data))))
                plain.delete();
        } catch (Exception e) {
            PLog.printTrace(e);
        }
    }

    /** {"path"}: writes the decrypted path + ".enc" back to path and removes the ".enc" file */
    public static boolean decFile(String options) {
        try {
            File plain = new File(IOUtils.getRealPath(null, new JSONObject(options).getString("path")));
            File enc = new File(plain.getPath() + ".enc");
            InputStream in = new FileInputStream(enc);
            byte[] data;
            try {
                data = new AESUtil().decryptToBytes(in);
            } finally {
                in.close();
            }
            // The ".enc" file is removed only after the plain write reported OK. The result is
            // false if either step fails.
            return "OK".equals(IOUtils.write2File(plain.getPath(), data)) && enc.delete();
        } catch (Exception e) {
            PLog.printTrace(e);
            return false;
        }
    }

    /**
     * Writes in to file, overwriting an existing file, and closes both streams whatever happens.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
