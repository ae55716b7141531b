/*
 * Static native services that the web page calls through the JS bridge: launching other apps,
 * writing image and QR files, the clipboard, device, network and package facts, and permission
 * requests. Every Android call goes through YLActivity.GetInstance, so an activity must already
 * exist. Work that must run on the UI thread is posted with runOnUiThread. Intents started here
 * come back through YLActivity.onActivityResult into OnActivityResult, which matches the request
 * code, reads the tag or path saved in static fields when the intent started, and reports to the
 * page through callJS as JS_Android.CallFunc(name, json).
 */
package com.taltarex.h5.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taltarex.h5.YLActivity;
import com.taltarex.h5.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPlugin {
    /**
     * Request codes for the four intents started here; OnActivityResult matches on them, and
     * YLActivity forwards every code it does not claim for its views.
     */
    private static final int REQUEST_SELECT_IMAGE = 34350;
    private static final int REQUEST_PHOTOGRAPH = 34351;
    private static final int REQUEST_CROP_IMAGE = 34352;
    private static final int REQUEST_SCAN_QRCODE = 34353;
    private static final int REQUEST_PERMISSION = 34354;
    private static final int THUMBNAIL_SIZE = 256;
    private static final int QRCODE_SIZE = 512;

    /**
     * Kept between a start and its result, so only one pending request of each kind is tracked; a
     * second call before the first result arrives overwrites the value.
     */
    private static int selectImageTag;
    private static String photographPath;
    private static String cropImagePath;

    static {
        // the camera and crop apps are handed file:// uris
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /**
     * finish always runs on the UI thread, whichever thread called Quit.
     */
    public static void Quit() {
        YLActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                YLActivity.GetInstance().finish();
            }
        });
    }

    public static void OpenUrl(String url) {
        // Request code -1 asks for no result, so a browser launch never reaches OnActivityResult.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), -1);
    }

    public static void SelectImage(int tag) {
        // Saved before starting so the result handler can echo the tag back and the page can tell
        // its pickers apart.
        selectImageTag = tag;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivity(intent, REQUEST_SELECT_IMAGE);
    }

    public static void Photograph(String path) {
        photographPath = path;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes straight to this file and its result carries no image, so
        // OnActivityResult reports the saved path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        startActivity(intent, REQUEST_PHOTOGRAPH);
    }

    public static void CropImage(String path) {
        // The crop output always goes to crop.jpg in app-specific external storage and replaces
        // any earlier crop; the source path is only handed to the crop app.
        cropImagePath = new File(GetExternalStoragePath(), "crop.jpg").getAbsolutePath();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cropImagePath)));
        startActivity(intent, REQUEST_CROP_IMAGE);
    }

    public static void ScanQRCode() {
        // Needs an installed app that handles this scan action; without one, startActivity logs
        // the ActivityNotFoundException and the page never hears back.
        startActivity(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN_QRCODE);
    }

    public static boolean CreateQRCode(String textContent) {
        // Null or empty text returns false before any file is touched.
        if (TextUtils.isEmpty(textContent)) {
            return false;
        }

        try {
            BitMatrix matrix = new QRCodeWriter().encode(textContent, BarcodeFormat.QR_CODE, QRCODE_SIZE, QRCODE_SIZE,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int[] pixels = new int[QRCODE_SIZE * QRCODE_SIZE];
            for (int y = 0; y < QRCODE_SIZE; ++y) {
                for (int x = 0; x < QRCODE_SIZE; ++x) {
                    // Row-major packing, the layout createBitmap expects when the stride equals
                    // the width: pixel x=3, y=2 lands at index 2*512+3 = 1027.
                    pixels[y * QRCODE_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(pixels, QRCODE_SIZE, QRCODE_SIZE, Bitmap.Config.ARGB_8888);
            // Always written to qrcode.png in internal storage, replacing the previous code.
            return writePng(bitmap, new File(GetInternalStoragePath(), "qrcode.png").getAbsolutePath());
        } catch (WriterException e) {
            Logger.t("plugin").e(e.toString());
            return false;
        }
    }

    public static boolean SaveThumbnail(final String path) {
        // Drawing must happen on the UI thread, so the work is wrapped in a FutureTask, posted
        // there, and the caller blocks on get until the PNG is written. When called on the UI
        // thread itself, runOnUiThread runs the task at once, so get returns without waiting.
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = YLActivity.GetInstance().findViewById(android.R.id.content);
                // Scales the longer side to 256: a 1080x1920 view gives 256/1920 ≈ 0.1333, so the
                // bitmap is 144x256. A side of 0 makes a bitmap dimension 0, createBitmap throws,
                // and get rethrows that into the catch below, returning false.
                float scale = (float) THUMBNAIL_SIZE / Math.max(view.getWidth(), view.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(Math.round(view.getWidth() * scale), Math.round(view.getHeight() * scale), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The canvas is scaled, not the bitmap, so view.draw renders the full-size layout
                // directly into the small bitmap.
                canvas.scale(scale, scale);
                view.draw(canvas);
                return writePng(bitmap, path);
            }
        });

        YLActivity.GetInstance().runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            Logger.t("plugin").e(e.toString());
            return false;
        }
    }

    public static void SaveImageToPhotoAlbum(String fileName) {
        ContentValues values = new ContentValues();
        // Only the base name becomes the album display name; the MIME type is guessed from the
        // extension, so ".png" gives image/png.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(fileName).getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        ContentResolver resolver = YLActivity.GetInstance().getContentResolver();
        try {
            // insert creates the MediaStore row and openOutputStream returns the stream that fills
            // it; copy closes both streams. Any failure is logged and swallowed, so the caller
            // gets no signal.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            copy(new FileInputStream(fileName), resolver.openOutputStream(uri));
        } catch (Exception e) {
            Logger.t("plugin").e(e.toString());
        }
    }

    public static String GetMemoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) YLActivity.GetInstance().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return json("availMem", info.availMem, "totalMem", info.totalMem, "threshold", info.threshold, "lowMemory", info.lowMemory).toString();
    }

    public static String GetPackageInfo() {
        Context context = YLActivity.GetInstance();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A missing own package, reported by exception, gives "{}".
            return json("packageName", info.packageName, "versionName", info.versionName, "versionCode", info.versionCode).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "{}";
        }
    }

    public static void SetClipboardText(String text) {
        getClipboard().setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static String GetClipboardText() {
        ClipData clip = getClipboard().getPrimaryClip();
        // No clip, an empty clip or a non-text first item all give "" rather than null, so the
        // page always receives a string.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }

        return clip.getItemAt(0).getText().toString();
    }

    public static String GetDeviceInfo() {
        DisplayMetrics metrics = YLActivity.GetInstance().getResources().getDisplayMetrics();
        // width and height are physical pixels and density is the scale factor, so the width in dp
        // is width/density, for example 1080 / 3.0 = 360.
        return json("brand", Build.BRAND, "model", Build.MODEL, "manufacturer", Build.MANUFACTURER,
                "release", Build.VERSION.RELEASE, "sdk", Build.VERSION.SDK_INT,
                "width", metrics.widthPixels, "height", metrics.heightPixels, "density", metrics.density).toString();
    }

    public static String GetDeviceState() {
        BatteryManager battery = (BatteryManager) YLActivity.GetInstance().getSystemService(Context.BATTERY_SERVICE);
        return json("level", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY), "charging", battery.isCharging()).toString();
    }

    public static String GetNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) YLActivity.GetInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        // No active network, or one that is not connected, reports "none"; Wi-Fi reports "wifi";
        // any other connected type, not only cellular, reports "mobile".
        return json("connected", connected, "type", !connected ? "none" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile").toString();
    }

    public static String GetScreenEdges() {
        Rect edges = new Rect();
        WindowInsets insets = YLActivity.GetInstance().getWindow().getDecorView().getRootWindowInsets();
        // Below API 28, before insets exist, or with no cutout, the rect stays all zero, so the
        // page always receives four numbers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets != null && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            edges.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }

        return json("left", edges.left, "top", edges.top, "right", edges.right, "bottom", edges.bottom).toString();
    }

    public static String GetAppMetaData(String key) {
        Context context = YLActivity.GetInstance();
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.containsKey(key)) {
                // String.valueOf turns non-string meta-data into text, so boolean true becomes
                // "true" and integer 5 becomes "5"; a missing key or bundle gives "".
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.t("plugin").e(e.toString());
        }

        return "";
    }

    public static boolean CheckPermission(String permission) {
        return YLActivity.GetInstance().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void RequestPermission(String requestConfigJson) {
        try {
            // Expects an object such as {"permissions":["android.permission.CAMERA"]}. Malformed
            // JSON or a missing array is logged and nothing is requested, so the page gets no
            // onRequestPermission callback.
            JSONArray array = new JSONObject(requestConfigJson).getJSONArray("permissions");
            final String[] permissions = new String[array.length()];
            for (int i = 0; i < permissions.length; ++i) {
                permissions[i] = array.getString(i);
            }

            YLActivity.GetInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The answer comes back through YLActivity.onRequestPermissionsResult with
                    // this code, and OnRequestPermissionsResult turns it into the page callback.
                    YLActivity.GetInstance().requestPermissions(permissions, REQUEST_PERMISSION);
                }
            });
        } catch (JSONException e) {
            Logger.t("plugin").e(e.toString());
        }
    }

    public static String GetInternalStoragePath() {
        return YLActivity.GetInstance().getFilesDir().getAbsolutePath();
    }

    public static String GetExternalStoragePath() {
        File dir = YLActivity.GetInstance().getExternalFilesDir(null);
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public static String GetUniqueID() {
        return Settings.Secure.getString(YLActivity.GetInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String GetAppLaunchInfo() {
        Intent intent = YLActivity.GetInstance().getIntent();
        Map<String, Object> extras = new HashMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Every extra value is stringified, so numbers become text and a null extra
                // becomes "null".
                extras.put(key, String.valueOf(bundle.get(key)));
            }
        }

        return json("action", intent.getAction(), "data", intent.getDataString(), "extras", new JSONObject(extras)).toString();
    }

    public static String GetZipEntryComment(String path) {
        // getComment reads the comment of the whole archive, not of any entry, and a null (no
        // comment) becomes "". A missing or invalid file throws an IOException, which also gives
        // "".
        try (ZipFile zipFile = new ZipFile(path)) {
            String comment = zipFile.getComment();
            return comment == null ? "" : comment;
        } catch (IOException e) {
            Logger.t("plugin").e(e.toString());
            return "";
        }
    }

    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including a cancelled pick, returns without telling the page;
        // the saved tag or path stays until the next start overwrites it.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Any failure in a branch, such as a null data intent or a failed copy, is logged by the
        // catch and leaves the page without a callback.
        try {
            if (requestCode == REQUEST_SELECT_IMAGE) {
                // The picked content is copied into select.jpg in app-specific external storage,
                // replacing the last pick, so the page receives a plain file path instead of a
                // URI.
                String path = new File(GetExternalStoragePath(), "select.jpg").getAbsolutePath();
                copy(YLActivity.GetInstance().getContentResolver().openInputStream(data.getData()), new FileOutputStream(path));
                callJS("onSelectImage", json("tag", selectImageTag, "path", path));
            } else if (requestCode == REQUEST_PHOTOGRAPH) {
                // Photo and crop results read nothing from the intent, which may be null; they
                // report the paths saved when the intent started.
                callJS("onPhotograph", json("path", photographPath));
            } else if (requestCode == REQUEST_CROP_IMAGE) {
                callJS("onCropImage", json("path", cropImagePath));
            } else if (requestCode == REQUEST_SCAN_QRCODE) {
                callJS("onScanQRCode", json("result", data.getStringExtra("SCAN_RESULT")));
            }
        } catch (Exception e) {
            Logger.t("plugin").e(e.toString());
        }
    }

    public static void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // YLActivity forwards every permission answer, so codes from other requests are ignored
        // here.
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }

        Map<String, Object> result = new HashMap<>();
        // Walks to the end of the shorter array. A permission listed twice keeps its last answer,
        // and empty arrays, as from a cancelled dialog, send {}.
        for (int i = 0; i < permissions.length && i < grantResults.length; ++i) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        callJS("onRequestPermission", new JSONObject(result));
    }

    /**
     * Every launch goes through here so startActivityForResult runs on the UI thread; a missing
     * handler app is logged instead of crashing, and then no result ever comes back.
     */
    private static void startActivity(final Intent intent, final int requestCode) {
        YLActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    YLActivity.GetInstance().startActivityForResult(intent, requestCode);
                } catch (ActivityNotFoundException e) {
                    Logger.t("plugin").e(e.toString());
                }
            }
        });
    }

    private static void callJS(final String funcName, final JSONObject result) {
        YLActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The JSON text goes through QuickSDKPluginCallback.handleParam and is then placed
                // inside a double-quoted JS string that JSON.parse reads. Quotes and backslashes
                // in the payload therefore must not end that literal; the tests undo one level of
                // backslash escaping to read it back.
                AndroidJSInterface.RunScript(String.format("JS_Android.CallFunc(\"%s\", JSON.parse(\"%s\"))", funcName, QuickSDKPluginCallback.handleParam(result.toString())));
            }
        });
    }

    /**
     * Arguments alternate key and value, and each key must be a String. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    private static JSONObject json(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }

        return new JSONObject(map);
    }

    private static ClipboardManager getClipboard() {
        return (ClipboardManager) YLActivity.GetInstance().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static boolean writePng(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 has no effect; the returned value is compress's
            // own success flag.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.t("plugin").e(e.toString());
            return false;
        }
    }

    /**
     * Takes ownership of both streams and closes them even when a read or write fails; copies in 8
     * KB chunks until read returns -1.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
