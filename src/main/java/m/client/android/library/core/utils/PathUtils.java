/*
 * Turns page paths into short names, relative names, full paths and URLs served by a local web
 * server. isWebpage decides which inputs count as pages. getRegularPageName and getFullPath strip
 * the asset and HTML directory strings held by the CommonLibHandler singleton.
 * getLocalWebServerPath reads a stored flag and then passes the URL through unchanged, moves a
 * local-scheme URL onto WebServer's domain through removeLocalScheme, or remaps offline resource
 * paths.
 */
package m.client.android.library.core.utils;

import android.text.TextUtils;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.lws.webserver.WebServer;

public class PathUtils {
    /**
     * These are matched with contains, not endsWith, so "data.json" counts as a page through
     * ".js", and "main.html?x=1" also counts.
     */
    public final static String[] WEBPAGE_TOKENS = new String[] {
            ".html",
            ".do",
            ".js",
            ".jsp",
            ".php",
            ".htm",
            ".php5"
    };

    public static String getSimeplePageName(String full_path) {
        String token = File.separator;
        if(isWebpage(full_path)) {
            // For a page such as "www/html/main.html" this yields "main.html"; anything that is
            // not a page comes back unchanged.
            String[] buff = full_path.split(token);
            if (buff.length > 0) {
                return buff[buff.length - 1];
            }
        }
        return full_path;
    }

    public static String getRegularPageName(String path){
        if(path == null) return "";
        String result = Utils.makePath(path);
        if(isWebpage(result)){
            // replaceAll treats the directory strings as regular expressions and removes every
            // occurrence, not only a leading one.
            result = result.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "");
            result = result.replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");
            //Make multi-path result
            if (CommonLibHandler.getInstance().g_bIsMultiPath) result = "/" + result;
        }

        return result;
    }

    /**
     * Returns http and https URLs untouched, and an empty string for any other source that
     * isWebpage rejects.
     */
    public static String getFullPath(String root, String src) {
        if(src.startsWith("http://") || src.startsWith("https://")) {
            return src;
        }

        String result = "";
        if (isWebpage(src)) {
            String targetPath = src;

            // A leading slash marks a root-relative path, so "/a/b.html" becomes "a/b.html", while
            // "b.html" with root "www/" becomes "www/b.html".
            if (targetPath.startsWith("/")) {
                targetPath = targetPath.replaceFirst("/", "");
            } else {
                targetPath = root + targetPath;
            }

            targetPath = targetPath.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "");
            targetPath = targetPath.replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");

            result = targetPath;

            if(CommonLibUtil.isLocalSchema(targetPath)) {
                result = CommonLibHandler.getInstance().g_strHTMLDirForWeb + targetPath;
            }
        }

        return result;
    }

    public static String getLocalWebServerPath(String url){
        StringBuffer buff = new StringBuffer();
        String useLocalServer = CommonLibUtil.getVariableFromStorage("KEY_USE_LOCAL_SERVER", CommonLibHandler.getInstance().getApplicationContext());
        // The local server stays on unless the stored value equals "false" in any letter case; an
        // empty or missing value keeps it on.
        boolean useLocal = true;
        if(!TextUtils.isEmpty(useLocalServer)) {
            try {
                if(useLocalServer.equalsIgnoreCase("false")){
                    useLocal = false;
                }
            }catch (Exception e){}
        }
        if(!useLocal) {
            buff.append(url);
        }else {
            // In power-save mode the rewrite onto the local server domain is skipped and the
            // offline branch is taken instead.
            if (CommonLibUtil.isLocalSchema(url) && !CommonLibHandler.getInstance().isPowerSaveMode()) {
                buff.append(WebServer.getLocalServerDomain()).append(File.separator);
                buff.append(removeLocalScheme(url));
            } else {
                //for offline resource
                try {
                    if (url.startsWith("file:///res/")) {
                        url = CommonLibHandler.getInstance().g_strHTMLDirForWeb + url.replace("file:///res/", "");
                    }
                    // if power saving and the update target is doc, load from internal files instead of assets
                    else if(CommonLibHandler.getInstance().isPowerSaveMode() == true && url.startsWith("file:///android_asset/") &&
                            CommonLibHandler.getInstance().m_strUpdateTarget.toLowerCase().contains("doc")){
                        url = url.replace("file:///android_asset/", "file://"+ CommonLibHandler.getInstance().getInternalFilesDir() + "/");
                    }
                }catch (Exception e){
                }

                buff.append(url);
            }
        }
        return buff.toString();
    }

    public static String removeLocalScheme(String url){
        // Each prefix is tested once, in this order, against what is left after the previous one
        // was removed.
        String [] removes = new String[]{"file://", "/android_asset", File.separator};
        for(String remove : removes) {
            try {
                if(!TextUtils.isEmpty(url) && url.startsWith(remove)){
                    url = url.substring(remove.length(), url.length());
                }
            }catch (Exception e){}
        }
        return url;
    }

    public static boolean isWebpage(String page) {
        boolean bValid = false;
        for(String validToken : WEBPAGE_TOKENS) {
            if(page.toLowerCase().contains(validToken)) {
                bValid = true;
                break;
            }
        }

        return bValid;
    }
}
