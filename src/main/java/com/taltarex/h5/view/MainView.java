/*
 * Builds and owns the full-screen system WebView that hosts the page, answers requests under
 * URL_NATIVE from NativeAssetManager, and routes page events back out. InitWebView must run first,
 * since Inject, LoadUrl and Reload rely on the WebView it creates. Page start and finish go to the
 * callback passed to the most recent LoadUrl, console output goes to Logger, and a file chooser
 * request is parked in fileCallback until the activity hands its result to SetActivityResult.
 */
package com.taltarex.h5.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltarex.h5.YLActivity;
import com.taltarex.h5.logger.Logger;
import com.taltarex.h5.plugin.JSInterface;
import com.taltarex.h5.util.NativeAssetManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainView {
    /**
     * Requests whose URL begins with this prefix are answered from local assets instead of the
     * network; MainViewX5 uses the same prefix.
     */
    public static final String URL_NATIVE = "https://game/";

    private WebView webView;
    /**
     * CORS header attached to every successful asset response so scripts of any origin can read
     * those assets; the one map is reused for all responses.
     */
    private final Map<String, String> respHeaders = new HashMap<>();
    private WebViewLoadCallback loadCallback;
    private final ArrayList<JSInterface> jsInterfaces;
    /**
     * Pending chooser callback, set in onShowFileChooser and answered and cleared in
     * SetActivityResult.
     */
    private ValueCallback<Uri[]> fileCallback;

    public MainView() {
        this.respHeaders.put("Access-Control-Allow-Origin", "*");
        jsInterfaces = new ArrayList<>();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void InitWebView(Activity activity, boolean isDebugging) {
        // Only the first call builds the view; later calls keep it and ignore their activity and
        // debugging flag.
        if (webView != null) {
            return;
        }

        webView = new WebView(activity);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        activity.setContentView(webView);

        webView.loadData("", "text/html", null);

        // Static setting that applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(isDebugging);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView fetch everything outside the native prefix by
                // itself.
                if (url == null || !url.startsWith(URL_NATIVE)) {
                    return null;
                }

                WebResourceResponse ret = null;
                try {
                    Uri uri = Uri.parse(url);
                    JSONObject assetInfo = NativeAssetManager.GetLocalAssetInfo(uri.getPath());
                    // An unknown asset gets an explicit 404 response, so the WebView makes no
                    // request of its own for that URL.
                    if (assetInfo == null) {
                        // return 404 not found
                        return new WebResourceResponse("", "", 404, "Not Found", null, null);
                    }

                    // Missing fields fall back to empty strings, and a missing path is passed on
                    // as an empty string.
                    String mime = assetInfo.optString("mime", "");
                    String encoding = assetInfo.optString("encoding", "");
                    InputStream data = NativeAssetManager.LoadLocalAsset(assetInfo.optString("path"));
                    // If the stream is null or any step throws, ret stays null and the request
                    // falls through to the WebView's own loading.
                    if (data != null) {
                        ret = new WebResourceResponse(mime, encoding, 200, "OK", respHeaders, data);
                    }
                } catch (Exception e) {
                    Logger.t("asset").e(url + ": " + e);
                }

                return ret;
            }

            // Same lookup and fallbacks as the string overload, taking the URL from the request
            // object.
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request == null) {
                    return null;
                }

                WebResourceResponse ret = null;
                try {
                    Uri uri = request.getUrl();
                    if (uri == null || !uri.toString().startsWith(URL_NATIVE)) {
                        return null;
                    }

                    JSONObject assetInfo = NativeAssetManager.GetLocalAssetInfo(uri.getPath());
                    if (assetInfo == null) {
                        // return 404 not found
                        return new WebResourceResponse("", "", 404, "Not Found", null, null);
                    }

                    String mime = assetInfo.optString("mime", "");
                    String encoding = assetInfo.optString("encoding", "");
                    InputStream data = NativeAssetManager.LoadLocalAsset(assetInfo.optString("path"));
                    if (data != null) {
                        ret = new WebResourceResponse(mime, encoding, 200, "OK", respHeaders, data);
                    }
                } catch (Exception e) {
                    Logger.t("asset").e(request.getUrl() + ": " + e);
                }

                return ret;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Null or empty URLs are never passed to the load callback.
                if (url == null || url.equals("")) {
                    return;
                }

                if (loadCallback != null) {
                    loadCallback.OnLoadStart(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url == null || url.equals("")) {
                    return;
                }

                if (loadCallback != null) {
                    loadCallback.OnLoadFinish(url);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage == null) {
                    // Returning true tells the WebView the message is handled, so the default
                    // handler does not log it a second time.
                    return true;
                }

                ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
                String message = consoleMessage.message();
                // ERROR maps to e, WARNING to w, and every other level, such as LOG or DEBUG, to
                // d.
                if (level == ConsoleMessage.MessageLevel.ERROR) {
                    Logger.t("js").e(message);
                } else if (level == ConsoleMessage.MessageLevel.WARNING) {
                    Logger.t("js").w(message);
                } else {
                    Logger.t("js").d(message);
                }

                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Replaces any earlier pending callback; the WebView waits on this one until
                // SetActivityResult answers it.
                fileCallback = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    i.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
                } else {
                    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/jpg", "image/png"});
                }

                // The result comes back to the activity under this request code and must reach
                // SetActivityResult for the page to get its files.
                YLActivity.GetInstance().startActivityForResult(Intent.createChooser(i, "选择图片"), 34348);
                // Returning true promises the WebView that filePathCallback will be called.
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        // File URLs may not read other file URLs or content from other origins, while file access
        // as such stays enabled.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * Null and already-listed interfaces (by equals) are skipped; the interface is recorded before
     * being handed the WebView, which is still null if InitWebView has not run.
     */
    public void Inject(JSInterface jsInterface) {
        if (jsInterface == null ||
                jsInterfaces.contains(jsInterface)) {
            return;
        }

        jsInterfaces.add(jsInterface);
        jsInterface.Inject(webView);
    }

    /**
     * True only when every injected interface reports success; with nothing injected it is true.
     */
    public boolean GetInjectResult() {
        for (int i = 0; i < jsInterfaces.size(); ++i) {
            JSInterface jsInterface = jsInterfaces.get(i);
            if (!jsInterface.GetInjectResult()) {
                return false;
            }
        }

        return true;
    }

    public void LoadUrl(String url, WebViewLoadCallback internalLoadCallback) {
        if (url == null || url.equals("") || webView == null) {
            return;
        }

        // Stored before loading starts so this load's onPageStarted already reaches the new
        // callback; an early return above keeps the old one.
        loadCallback = internalLoadCallback;

        webView.loadUrl(url);
    }

    public void Reload() {
        if (webView == null) {
            return;
        }

        webView.reload();
    }

    /**
     * Only resultCode and data are read, never requestCode. With three images picked, ClipData
     * yields an array of three URIs; a single pick that fills only the data string yields one.
     */
    public void SetActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri[] results = null;

            // Below Jelly Bean results stays null, and the page receives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData clipData = data.getClipData();
                String dataString = data.getDataString();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                } else if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            // Cleared after one answer so the same chooser callback is never invoked twice.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(results);
                fileCallback = null;
            }
        } else if (fileCallback != null) {
            // A cancelled or empty result still answers the pending callback, with null meaning no
            // file was chosen.
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

}
