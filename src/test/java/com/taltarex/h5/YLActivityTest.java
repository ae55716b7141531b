/*
 * Robolectric tests of YLActivity and its web view clients: which page loads, which interfaces are
 * registered, how game assets are served, and how console errors, navigation, QuickSDK callbacks
 * and file chooser results reach the page. startX5 switches USE_X5 on and builds a second activity
 * to cover the X5 path.
 */
package com.taltarex.h5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.taltarex.h5.plugin.AndroidJSInterface;
import com.taltarex.h5.plugin.QuickSDKJSInterface;
import com.taltarex.h5.plugin.QuickSDKPluginCallback;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YLActivityTest {
    private YLActivity activity;
    private WebView webView;
    /**
     * Starts as a one-element array so a null from the chooser callback can be told apart from the
     * callback never running.
     */
    private Uri[] chosen = {Uri.EMPTY};
    private final ValueCallback<Uri[]> chooserCallback = new ValueCallback<Uri[]>() {
        @Override
        public void onReceiveValue(Uri[] value) {
            chosen = value;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(YLActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startLoadsGamePageWithInterfaces() {
        assertEquals("https://game/index.html", shadowOf(webView).getLastLoadedUrl());
        // Fires the client's finish hook by hand, which must end in loadCallback logging under
        // "load".
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://game/index.html");
        assertEquals("finish https://game/index.html", ShadowLog.getLogsForTag("load").get(0).msg);
        assertTrue(shadowOf(webView).getJavascriptInterface("SF_Android") instanceof AndroidJSInterface);
        assertTrue(shadowOf(webView).getJavascriptInterface("SF_QuickSDK") instanceof QuickSDKJSInterface);
        // Prints to the test output only and asserts nothing.
        System.out.println("YLActivity resumed, showing " + shadowOf(webView).getLastLoadedUrl() + " with SF_Android and SF_QuickSDK");
    }

    @Test
    public void startUsesX5WhenMetaDataAsks() {
        WebView inner = startX5();
        assertEquals("https://game/index.html", shadowOf(inner).getLastLoadedUrl());
        assertTrue(shadowOf(inner).getJavascriptInterface("SF_Android") instanceof AndroidJSInterface);
        assertTrue(shadowOf(inner).getJavascriptInterface("SF_QuickSDK") instanceof QuickSDKJSInterface);
    }

    @Test
    public void servesGameFilesAndAnswersMissingOnesWith404() throws Exception {
        // Requests to the game host are answered locally: a known asset comes back as 200, with a
        // MIME type from its extension and the asset's exact bytes.
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://game/index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        try (InputStream expected = activity.getAssets().open("index.html"); InputStream data = page.getData()) {
            assertArrayEquals(expected.readAllBytes(), data.readAllBytes());
        }

        // A missing file on the game host gets 404 instead of going to the network, while any
        // other host returns null so the WebView loads it normally.
        assertEquals(404, shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://game/missing.js").getStatusCode());
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://example.com/index.html"));
    }

    @Test
    public void consoleErrorGoesToLogger() {
        // A console error from page script must land under tag "js" at ERROR level with the
        // message unchanged.
        shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "index.html", 1, ConsoleMessage.MessageLevel.ERROR));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("js").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("boom", item.msg);
    }

    @Test
    public void pageLoadsUrlAndReloads() {
        AndroidJSInterface android = (AndroidJSInterface) shadowOf(webView).getJavascriptInterface("SF_Android");
        android.LoadUrl("https://game/next.html");
        // An empty URL must be ignored, so the last loaded URL stays the previous one; Reload must
        // reach the web view exactly once.
        android.LoadUrl("");
        android.Reload();
        assertEquals("https://game/next.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void quickSdkLoginReachesPageEscaped() {
        // The raw JSON holds an escaped quote inside the name. In the expected script every quote
        // gains a backslash and every backslash is doubled, so JSON.parse inside the JS string
        // rebuilds the same JSON.
        QuickSDKPluginCallback.OnLogin("{\"name\":\"a\\\"b\"}");
        assertEquals("JS_QuickSDK.CallFunc(\"onLogin\", JSON.parse(\"{\\\"name\\\":\\\"a\\\\\\\"b\\\"}\"))",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void fileChooserResultReachesPage() {
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chooserCallback, new ImageChooserParams());
        // Cancelling must still call the callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chooserCallback, new ImageChooserParams());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/1")));
        // An OK result carrying a data URI must hand the page exactly that one URI.
        assertArrayEquals(new Uri[]{Uri.parse("content://images/1")}, chosen);
    }

    @Test
    public void x5FileChooserCancelAnswersPage() {
        WebView inner = startX5();
        shadowOf(inner).getWebChromeClient().onShowFileChooser(inner, chooserCallback, new ImageChooserParams());
        // GetInstance now returns the activity built by startX5, which is where its chooser
        // started and where the result must arrive.
        shadowOf(YLActivity.GetInstance()).receiveResult(shadowOf(YLActivity.GetInstance()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen);
    }

    private WebView startX5() {
        // metaData already exists because USE_X5 is set for the tests. The change only affects
        // activities built afterwards, since USE_X5 is read in onCreate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.putString("USE_X5", "true");
        YLActivity x5Activity = Robolectric.buildActivity(YLActivity.class).setup().get();
        // The X5 view is the content child, and getView returns the platform WebView inside it,
        // which the shadows can inspect.
        return (WebView) ((com.tencent.smtt.sdk.WebView) ((ViewGroup) x5Activity.findViewById(android.R.id.content)).getChildAt(0)).getView();
    }

    /**
     * Minimal parameters for a single-file image chooser with capture off. createIntent returns
     * null, yet the tests still expect an activity to be started for a result.
     */
    private static class ImageChooserParams extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return null;
        }
    }
}
