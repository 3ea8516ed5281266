/*
 * Maps a feature name to the Android runtime permissions it needs and asks the user for those not
 * yet granted. getNecessaryPermissions turns a name into a permission list, or null when none is
 * needed. checkPermissions takes such a list and requests only the denied ones from the activity
 * under a caller-chosen request code; when nothing is missing it calls the listener at once.
 * verifyPermissions then judges the int results that come back from that request.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;

import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IRequestPermissionsListener;

/**
 * Permission 관련 Util
 */
public class PermissionUtil {

    /**
     * Public request code for callers; none of the methods here reads it.
     */
    public static final int REQUEST_PERMISSION_STATE = 999;

    /**
     * Returns true only when there is at least one result and every result equals 0, the value of
     * PackageManager.PERMISSION_GRANTED; an empty array counts as not granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1)
            return false;
        for (int result : grantResults) {
            if (result != 0)
                return false;
        }
        return true;
    }

    /**
     * Collects the permissions whose self-check is not 0 (not granted) and requests just those.
     * The outcome then arrives through the activity's permission result callback under
     * requestCode, and the listener is not called on that path. When all are already granted,
     * including for an empty permissions array, permissionGranted runs synchronously before
     * returning. The return value is always true, so it says nothing about the grant state.
     */
    public static boolean checkPermissions(AbstractActivity activity, String[] permissions, int requestCode, IRequestPermissionsListener listener) {
        boolean needRequest = false;
        ArrayList<String> deniedPermissions = new ArrayList();
        int count = permissions.length;
        for (int index = 0; index < count; index++) {
            String permission = permissions[index];
            if (PermissionChecker.checkSelfPermission(activity, permission) != 0) {
                needRequest = true;
                deniedPermissions.add(permission);
            }
        }
        if (needRequest) {
            ActivityCompat.requestPermissions(activity, deniedPermissions.<String>toArray(new String[deniedPermissions.size()]), requestCode);
        } else {
            listener.permissionGranted();
        }
        return true;
    }

    /**
     * Same lookup without a context, so the stored ignore flags for ZIP and device-info names are
     * never consulted.
     */
    public static String[] getNecessaryPermissions(String name) {
        return getNecessaryPermissions(null, name);
    }

    /**
     * Uppercases the name, which must not be null, and tests substrings in a fixed order; the
     * first matching branch wins and later ones are not looked at. For example
     * "media.camera.record" hits the RECORD rule and gets RECORD_AUDIO plus storage, not CAMERA.
     * Names matching no rule return null, meaning no permission is needed. Several branches depend
     * on Build.VERSION.SDK_INT, so the same name can yield different arrays on different devices.
     */
    public static String[] getNecessaryPermissions(Context context, String name) {
        String[] otherPermissions;
        String[] permissions = null;
        name = name.toUpperCase();
        boolean isThirdParty = name.contains("3RD");
        boolean isSpeech = name.contains("SPEECH");
        // Third-party speech names are checked first, so they get only RECORD_AUDIO even if they
        // also contain MEDIA or FILE.
        if (isThirdParty && (isSpeech || name.contains("STT"))) {
            permissions = new String[1];
            permissions[0] = "android.permission.RECORD_AUDIO";
            return permissions;
        }
        if (name.contains("MEDIA") && (name.contains("RECORD") || name.contains("AUDIO"))) {
            permissions = new String[3];
            permissions[0] = "android.permission.RECORD_AUDIO";
            permissions[1] = "android.permission.READ_EXTERNAL_STORAGE";
            permissions[2] = "android.permission.WRITE_EXTERNAL_STORAGE";
            return permissions;
        }
        if (name.contains("MEDIA") && (name.contains("CAMERA") || name.contains("PHOTO") || name.contains("MOVIE"))) {
            permissions = new String[3];
            permissions[0] = "android.permission.CAMERA";
            permissions[1] = "android.permission.READ_EXTERNAL_STORAGE";
            permissions[2] = "android.permission.WRITE_EXTERNAL_STORAGE";
            return permissions;
        }
        // Any remaining MEDIA name, or any INSTALL name, needs storage only.
        if (name.contains("MEDIA") || name.contains("INSTALL")) {
            permissions = new String[2];
            permissions[0] = "android.permission.READ_EXTERNAL_STORAGE";
            permissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
            return permissions;
        }
        // Names containing WN2INFOPHONE or WN2INFODEVICE skip every rule in this block and fall
        // through to the phone-permission code at the end.
        if (!name.contains("WN2INFOPHONE") && !name.contains("WN2INFODEVICE")) {
            // These are plain substring tests, so a name such as "FILELOCATION" gets storage here
            // and never reaches the LOCATION rule.
            if (name.contains("DB") || name.contains("ZIP") || name.contains("FILE")) {
                if (context != null) {
                    // A stored value that parses as true suppresses the request only for ZIP
                    // names; DB and FILE names still get storage.
                    String ignoreValue = CommonLibUtil.getVariableFromStorage("KEY_IGNORE_PERMISSION_ZIP", context);
                    if (!TextUtils.isEmpty(ignoreValue) && Boolean.parseBoolean(ignoreValue) && name.contains("ZIP"))
                        return null;
                }
                permissions = new String[2];
                permissions[0] = "android.permission.READ_EXTERNAL_STORAGE";
                permissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
                return permissions;
            }
            if (name.contains("QR") || name.contains("WNCONTROLFLASH")) {
                permissions = new String[1];
                permissions[0] = "android.permission.CAMERA";
                return permissions;
            }
            if (name.contains("LOCATION")) {
                permissions = new String[2];
                permissions[0] = "android.permission.ACCESS_FINE_LOCATION";
                permissions[1] = "android.permission.ACCESS_COARSE_LOCATION";
                return permissions;
            }
            if (isThirdParty && name.contains("PKI.RAON")) {
                permissions = new String[1];
                permissions[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
                return permissions;
            }
            // For these third-party names the phone permission depends on API level:
            // READ_PHONE_NUMBERS from 30 (Android 11), READ_PHONE_STATE below that. USE_BIOMETRIC
            // is added from 28 (Android 9).
            if (isThirdParty && (name.contains("XECUREPASS") || name.contains("HANCOM"))) {
                if (Build.VERSION.SDK_INT >= 30) {
                    permissions = new String[4];
                    permissions[0] = "android.permission.READ_PHONE_NUMBERS";
                    permissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
                    permissions[2] = "android.permission.USE_FINGERPRINT";
                    permissions[3] = "android.permission.USE_BIOMETRIC";
                    return permissions;
                }
                if (Build.VERSION.SDK_INT >= 28) {
                    permissions = new String[4];
                    permissions[0] = "android.permission.READ_PHONE_STATE";
                    permissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
                    permissions[2] = "android.permission.USE_FINGERPRINT";
                    permissions[3] = "android.permission.USE_BIOMETRIC";
                    return permissions;
                }
                otherPermissions = new String[3];
                otherPermissions[0] = "android.permission.READ_PHONE_STATE";
                otherPermissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
                otherPermissions[2] = "android.permission.USE_FINGERPRINT";
                return otherPermissions;
            }
            // Must stay before the general FINGERPRINT rule below, which would also match
            // "FINGERPRINT.BASIC" and add a phone permission.
            if (isThirdParty && name.contains("FINGERPRINT.BASIC")) {
                Logger.e(name);
                if (Build.VERSION.SDK_INT >= 28) {
                    permissions = new String[2];
                    permissions[0] = "android.permission.USE_BIOMETRIC";
                    permissions[1] = "android.permission.USE_FINGERPRINT";
                    return permissions;
                }
                permissions = new String[1];
                permissions[0] = "android.permission.USE_FINGERPRINT";
                return permissions;
            }
            if (isThirdParty && name.contains("FINGERPRINT")) {
                Logger.e(name);
                if (Build.VERSION.SDK_INT >= 30) {
                    permissions = new String[3];
                    permissions[0] = "android.permission.READ_PHONE_NUMBERS";
                    permissions[1] = "android.permission.USE_BIOMETRIC";
                    permissions[2] = "android.permission.USE_FINGERPRINT";
                    return permissions;
                }
                if (Build.VERSION.SDK_INT >= 28) {
                    otherPermissions = new String[3];
                    otherPermissions[0] = "android.permission.READ_PHONE_STATE";
                    otherPermissions[1] = "android.permission.USE_BIOMETRIC";
                    otherPermissions[2] = "android.permission.USE_FINGERPRINT";
                    return otherPermissions;
                }
                otherPermissions = new String[2];
                otherPermissions[0] = "android.permission.READ_PHONE_STATE";
                otherPermissions[1] = "android.permission.USE_FINGERPRINT";
                return otherPermissions;
            }
            return null;
        }
        // The stored ignore flag applies only to WN2INFODEVICE names; WN2INFOPHONE always gets a
        // phone permission.
        if (context != null) {
            String ignoreValue = CommonLibUtil.getVariableFromStorage("KEY_IGNORE_PERMISSION_DEVICE", context);
            if (!TextUtils.isEmpty(ignoreValue) && Boolean.parseBoolean(ignoreValue) && name.contains("WN2INFODEVICE"))
                return null;
        }
        // API 30 and above uses READ_PHONE_NUMBERS; older releases use READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT >= 30) {
            otherPermissions = new String[1];
            otherPermissions[0] = "android.permission.READ_PHONE_NUMBERS";
        } else {
            otherPermissions = new String[1];
            otherPermissions[0] = "android.permission.READ_PHONE_STATE";
        }
        return otherPermissions;
    }
}
