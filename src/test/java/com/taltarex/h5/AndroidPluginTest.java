/*
 * Robolectric tests that drive AndroidPlugin through the object the activity registers as
 * SF_Android, then check the intents it starts, the files it writes and the script it sends to the
 * page. setUp builds YLActivity from a launch intent with action "launch" and extra from=push, and
 * takes the content view's first child as the web view. answer feeds back a result for the next
 * started intent, and pageCall decodes the last JS_Android.CallFunc call into its JSON argument.
 */
package com.taltarex.h5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taltarex.h5.plugin.AndroidJSInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    private YLActivity activity;
    private WebView webView;
    private AndroidJSInterface sfAndroid;

    @Before
    public void setUp() {
        // setup() drives the activity through create and resume, so onCreate has already injected
        // the interfaces and set GetInstance to this activity.
        activity = Robolectric.buildActivity(YLActivity.class, new Intent("launch").putExtra("from", "push")).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        sfAndroid = (AndroidJSInterface) shadowOf(webView).getJavascriptInterface("SF_Android");
    }

    private JSONObject pageCall(String funcName) throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "JS_Android.CallFunc(\"" + funcName + "\", JSON.parse(\"";
        assertTrue(script, script.startsWith(prefix) && script.endsWith("\"))"));
        // length() - 3 drops the closing quote and both parentheses. The regex then removes one
        // backslash before any character, turning \"tag\" back into "tag" so JSONObject can parse
        // it.
        return new JSONObject(script.substring(prefix.length(), script.length() - 3).replaceAll("\\\\(.)", "$1"));
    }

    private Intent answer(String action, int resultCode, Intent data) {
        // Takes the next intent started for a result, so calls must be answered in the order they
        // started; receiveResult reaches AndroidPlugin through YLActivity.onActivityResult.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(activity).receiveResult(request, resultCode, data);
        return request;
    }

    @Test
    public void imagesComeInFromOtherApps() throws Exception {
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        sfAndroid.SelectImage(7);
        answer(Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JSONObject selected = pageCall("onSelectImage");
        assertEquals(7, selected.getInt("tag"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(selected.getString("path")).toPath()));

        String photo = new File(activity.getCacheDir(), "photo.jpg").getAbsolutePath();
        sfAndroid.Photograph(photo);
        // The camera answers with null data, which works because the plugin reports the path saved
        // by Photograph.
        Intent request = answer(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(new File(photo)), request.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(photo, pageCall("onPhotograph").getString("path"));

        sfAndroid.CropImage(photo);
        request = answer("com.android.camera.action.CROP", Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(new File(photo)), request.getData());
        // The path sent to the page must equal the output URI given to the crop app, since the
        // plugin chooses that path itself.
        assertEquals(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), pageCall("onCropImage").getString("path"));
    }

    @Test
    public void cancelledPickIsLetGo() {
        sfAndroid.SelectImage(1);
        answer(Intent.ACTION_PICK, Activity.RESULT_CANCELED, null);
        // A cancelled result must not reach the page at all, so nothing has been evaluated in the
        // web view.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void imagesGoOutAsThumbnailAndToAlbum() throws Exception {
        File thumbnail = new File(activity.getCacheDir(), "thumb.png");
        assertTrue(sfAndroid.SaveThumbnail(thumbnail.getAbsolutePath()));
        Bitmap bitmap = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
        // Only the longer side is fixed at 256; the shorter side follows the content view's aspect
        // ratio.
        assertEquals(256, Math.max(bitmap.getWidth(), bitmap.getHeight()));

        sfAndroid.SaveImageToPhotoAlbum(thumbnail.getAbsolutePath());
        assertEquals("thumb.png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.DISPLAY_NAME));
        // Expects the first insert to become row 1 and that row to hold exactly the bytes written
        // to its stream.
        try (InputStream album = activity.getContentResolver().openInputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"))) {
            assertArrayEquals(Files.readAllBytes(thumbnail.toPath()), album.readAllBytes());
        }
    }

    @Test
    public void qrCodesAreWrittenAndScanned() throws Exception {
        // Empty text must fail without writing a file.
        assertFalse(sfAndroid.CreateQRCode(""));
        assertTrue(sfAndroid.CreateQRCode("hello 你好"));
        Bitmap bitmap = BitmapFactory.decodeFile(sfAndroid.GetInternalStoragePath() + "/qrcode.png");
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // Decoding the saved PNG with ZXing's reader shows that the UTF-8 hint kept the non-ASCII
        // text intact.
        assertEquals("hello 你好", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

        sfAndroid.ScanQRCode();
        // The embedded quotes check that the payload survives escaping into the JS string and
        // pageCall's unescaping.
        answer("com.google.zxing.client.android.SCAN", Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "say \"hi\""));
        assertEquals("say \"hi\"", pageCall("onScanQRCode").getString("result"));
    }

    @Test
    public void clipboardHoldsText() {
        // The clipboard starts empty, so this checks the "" fallback rather than null.
        assertEquals("", sfAndroid.GetClipboardText());
        sfAndroid.SetClipboardText("copied");
        assertEquals("copied", sfAndroid.GetClipboardText());
    }

    @Test
    public void deviceAndAppFacts() throws Exception {
        assertEquals("com.taltarex.h5", new JSONObject(sfAndroid.GetPackageInfo()).getString("packageName"));
        // USE_X5 is set to false for the tests, which is why setUp finds a plain WebView; a
        // missing key gives "".
        assertEquals("false", sfAndroid.GetAppMetaData("USE_X5"));
        assertEquals("", sfAndroid.GetAppMetaData("MISSING"));
        JSONObject launch = new JSONObject(sfAndroid.GetAppLaunchInfo());
        assertEquals("launch", launch.getString("action"));
        assertEquals("push", launch.getJSONObject("extras").getString("from"));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, new JSONObject(sfAndroid.GetDeviceInfo()).getInt("width"));

        File zip = new File(activity.getCacheDir(), "game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An archive with no entries and only a comment is enough; the next line checks that a
            // missing file gives "".
            out.setComment("build 42");
        }
        assertEquals("build 42", sfAndroid.GetZipEntryComment(zip.getAbsolutePath()));
        assertEquals("", sfAndroid.GetZipEntryComment(new File(activity.getCacheDir(), "none.zip").getAbsolutePath()));
    }

    @Test
    public void permissionsAreCheckedAndRequested() throws Exception {
        // No runtime permission is granted at first, so the check starts false.
        assertFalse(sfAndroid.CheckPermission(Manifest.permission.CAMERA));
        sfAndroid.RequestPermission("{\"permissions\": [\"android.permission.CAMERA\"]}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // The grant is applied to the app before the result is delivered, because CheckPermission
        // reads the actual grant state, not the page callback.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the answer under the code the plugin requested, as the system would; any other
        // code would be dropped.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(sfAndroid.CheckPermission(Manifest.permission.CAMERA));
        assertTrue(pageCall("onRequestPermission").getBoolean(Manifest.permission.CAMERA));
    }

    @Test
    public void openUrlStartsBrowser() {
        sfAndroid.OpenUrl("https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());
    }

    @Test
    public void quitEndsActivity() {
        sfAndroid.Quit();
        // The test runs on the main thread, so runOnUiThread executes finish at once.
        assertTrue(activity.isFinishing());
    }
}
