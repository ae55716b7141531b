/*
 * Bridges page JavaScript to native features: an instance is handed to the WebView under the name
 * from GetInjectedName, and each @JavascriptInterface method either forwards to a static
 * AndroidPlugin method or acts on the YLActivity singleton. Native code reaches the page the other
 * way through RunScript, which uses a static field holding whichever instance was constructed
 * last. Bridge methods are called on a background thread, so those that drive the WebView post
 * their work to the UI thread.
 */
package com.taltarex.h5.plugin;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.taltarex.h5.YLActivity;

public class AndroidJSInterface extends JSInterface {
    /**
     * Overwritten by every constructor call, so it always points at the newest instance and older
     * instances no longer receive RunScript calls.
     */
    private static AndroidJSInterface instance;

    public AndroidJSInterface() {
        instance = this;
    }

    /**
     * Script sent before any instance exists is dropped without error; otherwise it goes to the
     * EvaluateJavascript inherited from JSInterface.
     */
    public static void RunScript(String script) {
        if (instance == null) {
            return;
        }

        instance.EvaluateJavascript(script);
    }

    /**
     * Returns the fixed string the base JSInterface reads as this bridge's name; every call gives
     * the same value.
     */
    @Override
    public String GetInjectedName() {
        return "SF_Android";
    }

    /**
     * From here through OpenUrl each bridge method passes its argument unchanged to the
     * AndroidPlugin method of the same name and hands back its result as is.
     */
    @JavascriptInterface
    public void Quit() {
        AndroidPlugin.Quit();
    }

    @JavascriptInterface
    public void SelectImage(int tag) {
        AndroidPlugin.SelectImage(tag);
    }

    @JavascriptInterface
    public boolean SaveThumbnail(String path) {
        return AndroidPlugin.SaveThumbnail(path);
    }

    @JavascriptInterface
    public void SaveImageToPhotoAlbum(String fileName) {
        AndroidPlugin.SaveImageToPhotoAlbum(fileName);
    }

    @JavascriptInterface
    public void CropImage(String path) {
        AndroidPlugin.CropImage(path);
    }

    @JavascriptInterface
    public void Photograph(String path) {
        AndroidPlugin.Photograph(path);
    }

    @JavascriptInterface
    public void ScanQRCode() {
        AndroidPlugin.ScanQRCode();
    }

    @JavascriptInterface
    public boolean CreateQRCode(String textContent) {
        return AndroidPlugin.CreateQRCode(textContent);
    }

    @JavascriptInterface
    public String GetMemoryInfo() {
        return AndroidPlugin.GetMemoryInfo();
    }

    @JavascriptInterface
    public String GetPackageInfo() {
        return AndroidPlugin.GetPackageInfo();
    }

    @JavascriptInterface
    public void SetClipboardText(String text) {
        AndroidPlugin.SetClipboardText(text);
    }

    @JavascriptInterface
    public String GetClipboardText() {
        return AndroidPlugin.GetClipboardText();
    }

    @JavascriptInterface
    public String GetDeviceInfo() {
        return AndroidPlugin.GetDeviceInfo();
    }

    @JavascriptInterface
    public String GetDeviceState() {
        return AndroidPlugin.GetDeviceState();
    }

    @JavascriptInterface
    public String GetNetworkInfo() {
        return AndroidPlugin.GetNetworkInfo();
    }

    @JavascriptInterface
    public String GetScreenEdges() {
        return AndroidPlugin.GetScreenEdges();
    }

    @JavascriptInterface
    public String GetAppMetaData(String key) {
        return AndroidPlugin.GetAppMetaData(key);
    }

    @JavascriptInterface
    public boolean CheckPermission(String permission) {
        return AndroidPlugin.CheckPermission(permission);
    }

    @JavascriptInterface
    public void RequestPermission(String requestConfigJson) {
        AndroidPlugin.RequestPermission(requestConfigJson);
    }

    @JavascriptInterface
    public String GetInternalStoragePath() {
        return AndroidPlugin.GetInternalStoragePath();
    }

    @JavascriptInterface
    public String GetExternalStoragePath() {
        return AndroidPlugin.GetExternalStoragePath();
    }

    @JavascriptInterface
    public String GetUniqueID() {
        return AndroidPlugin.GetUniqueID();
    }

    @JavascriptInterface
    public String GetAppLaunchInfo() {
        return AndroidPlugin.GetAppLaunchInfo();
    }

    @JavascriptInterface
    public String GetZipEntryComment(String path) {
        return AndroidPlugin.GetZipEntryComment(path);
    }

    @JavascriptInterface
    public void OpenUrl(String url) {
        AndroidPlugin.OpenUrl(url);
    }

    @JavascriptInterface
    public void RotateToPortrait() {
        // Locks the activity to portrait; the request stays in force until another orientation
        // request replaces it.
        YLActivity.GetInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @JavascriptInterface
    public void RotateToLandscape() {
        YLActivity.GetInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @JavascriptInterface
    public void LoadUrl(String url) {
        // A null or empty URL is ignored here, before anything is posted to the UI thread.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // WebView loads must happen on the UI thread while bridge calls arrive on a WebView
        // background thread, so the load is posted, and the activity is looked up again when the
        // runnable runs.
        YLActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                YLActivity.GetInstance().LoadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void Reload() {

        // Posted to the UI thread for the same reason as LoadUrl; there is no argument to check
        // here.
        YLActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                YLActivity.GetInstance().Reload();
            }
        });
    }
}
