/*
 * Looks up files packaged in the APK assets for the web view: GetLocalAssetInfo confirms an asset
 * exists and describes it, and LoadLocalAsset opens it.
 */
package com.taltarex.h5.util;

import android.webkit.MimeTypeMap;

import com.taltarex.h5.YLActivity;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAssetManager {

    public static JSONObject GetLocalAssetInfo(String urlPath) {
        // Takes a URL path and drops its leading slash, so "/js/main.js" becomes asset
        // "js/main.js" with extension "js". A null path, or one shorter than two characters such
        // as "/", returns null.
        if (urlPath == null || urlPath.length() < 2) {
            return null;
        }

        String path = urlPath.substring(1);
        InputStream data = LoadLocalAsset(path);
        if (data == null) {
            return null;
        }

        try {
            data.close();
            // With no dot, lastIndexOf gives -1 and the whole path becomes the extension, which
            // maps to no MIME type and falls back to octet-stream.
            String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            JSONObject assetInfo = new JSONObject();
            assetInfo.put("mime", mime == null ? "application/octet-stream" : mime);
            assetInfo.put("encoding", "UTF-8");
            assetInfo.put("path", path);
            return assetInfo;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * The caller must close the returned stream; a missing asset gives null, not an exception.
     */
    public static InputStream LoadLocalAsset(String path) {
        try {
            return YLActivity.GetInstance().getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }
}
