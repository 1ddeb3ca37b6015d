/*
 * Takes files shared into the app through ACTION_SEND and ACTION_SEND_MULTIPLE intents, copies
 * each shared stream into the app's cache directory, and reports the copied paths to JavaScript
 * split into images and PDFs. A share can reach JS in two ways: getIntent answers a JS callback
 * with the activity's current intent, and onNewIntent pushes later shares as "ShareFiles" device
 * events. After a share is reported, the activity's intent is cleared so the same share is not
 * reported twice. getImageSize, getSavedImage and clearCacheAsync give JS image dimensions and
 * rotation, a cached copy of one URI, and removal of cached copies by file name.
 */
package com.cymefen.monitor.ShareFiles;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ShareFilesModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final String TAG = ShareFilesModule.class.getSimpleName();
    private final ReactApplicationContext reactContext;

    public ShareFilesModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registering is what makes onNewIntent fire for intents delivered to the running
        // activity.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
        Activity activity = getCurrentActivity();
        if (activity == null) return;
        // Storing the new intent on the activity lets a later getIntent call see it as well.
        activity.setIntent(intent);
        this.onIntent(intent);
    }

    @Override
    public String getName() {
        return "ShareFilesModule";
    }

    @ReactMethod
    public void getIntent(Callback callback) {
        Activity activity = getCurrentActivity();
        // With no activity the callback is never invoked.
        if (activity == null) return;
        Intent intent = activity.getIntent();
        WritableMap map = this.getFilesMap(intent);
        // The callback fires only for a share or a failure map; for any other intent it is never
        // called.
        if (map != null) {
            // Clearing the intent makes a repeated getIntent return nothing for the same share.
            activity.setIntent(this.clearIntent(intent));
            callback.invoke(map);
        }
    }

    @ReactMethod
    public void getSavedImage(String uriPath, Promise promise) {
        Uri uri = Uri.parse(uriPath);
        // saveToCache returns null when no name is found or the copy fails, so the promise then
        // resolves null instead of rejecting.
        String filePath = this.saveToCache(uri);
        promise.resolve(filePath);
    }

    @ReactMethod
    public void clearCacheAsync(ReadableArray filePaths) {
        for (int index = 0; index < filePaths.size(); ++index) {
            String path = filePaths.getString(index);
            // Only the text after the last slash is used, resolved against the cache directory, so
            // "/x/cache/a.jpg" deletes cache/a.jpg; a path with no slash is skipped.
            int lastIndex = path.lastIndexOf('/');
            if(lastIndex != -1) {
                lastIndex += 1;
                String fileName = path.substring(lastIndex);
                try {
                    new File(reactContext.getCacheDir(), fileName).delete();
                }
                catch (Exception error) {
                    Log.e(TAG, "Error deleting " + fileName, error);
                }
            }
        }
    }

    @ReactMethod
    public void getImageSize(String uriPath, Promise promise) {
        try {
            Uri uri = Uri.parse(uriPath);
            BitmapFactory.Options option = new BitmapFactory.Options();
            // With inJustDecodeBounds only the header is read into outHeight and outWidth, and no
            // pixels are allocated.
            option.inJustDecodeBounds = true;
            int imageHeight = 0;
            int imageWidth = 0;
            int rotation = 0;
            // file URIs are read in place; content URIs are copied to the cache first because
            // decodeFile and ExifInterface here need a file path; anything else is fetched as a
            // URL.
            if (uriPath.startsWith("file://")) {
                BitmapFactory.decodeFile(uri.getPath(), option);
                rotation = this.getImageRotationFromExif(uri.getPath());
                imageHeight = option.outHeight;
                imageWidth = option.outWidth;
            }
            else if(uri.getScheme().equals("content")) {
                String path = this.saveToCache(uri);
                BitmapFactory.decodeFile(path, option);
                rotation = this.getImageRotationFromExif(path);
                imageHeight = option.outHeight;
                imageWidth = option.outWidth;
            }
            else {
                // A remote image is fully decoded and its EXIF is not read, so rotation stays 0.
                InputStream stream = (InputStream) FirebasePerfUrlConnection.getContent(new URL(uriPath));
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                imageHeight = bitmap.getHeight();
                imageWidth = bitmap.getWidth();
            }
            WritableMap response = new WritableNativeMap();
            response.putInt("height", imageHeight);
            response.putInt("width", imageWidth);
            response.putInt("rotation", rotation);
            promise.resolve(response);
        }
        catch (Exception error) {
            Log.e(TAG, error.getMessage(), error);
            promise.reject(error);
        }
    }

    private Intent clearIntent(Intent intent) {
        // Without an action or extras the intent no longer matches the share checks in
        // getFilesMap, which then returns null.
        intent.replaceExtras(new Bundle());
        intent.setAction("");
        intent.setData(null);
        intent.setFlags(0);

        return intent;
    }

    private int getImageRotationFromExif(String uriPath) {
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(uriPath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Any other orientation, including the mirrored ones, keeps rotation at 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
        } catch (Exception error) {
            // Unreadable files also give 0, so callers always get a rotation value.
            Log.e(TAG, "Error reading image rotation, fallback to 0", error);
        }
        return rotation;
    }

    /**
     * Only these three MIME types map to an extension; any other type returns null and no
     * extension is added.
     */
    private String detectFileExtension(Uri uri) {
        ContentResolver cR = reactContext.getContentResolver();
        String type = cR.getType(uri);
        String ext = null;
        if (type != null) {
            if (type.startsWith("application/pdf")) {
                ext = ".pdf";
            } else if (type.startsWith("image/jpeg")) {
                ext = ".jpg";
            } else if (type.startsWith("image/png")) {
                ext = ".png";
            }
        }

        return ext;
    }

    /**
     * Lookup order: display name, then title plus an extension from the MIME type, then the last
     * path segment plus that extension. Example: a content URI with neither column, path /media/42
     * and type image/jpeg gives "42.jpg".
     */
    private String getFullName(Uri uri) {
        String result = null;
        String scheme = uri.getScheme();
        if (scheme != null && scheme.equals("content")) {
            Cursor cursor = reactContext.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        result = cursor.getString(nameIndex);
                    }
                    if (result == null) {
                        int titleIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                        if (titleIndex != -1) {
                            String name = cursor.getString(titleIndex);
                            String ext = this.detectFileExtension(uri);
                            if (name != null && ext != null) {
                                result = name + ext;
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            String path = uri.getPath();
            if (path != null) {
                int cut = path.lastIndexOf('/');
                if (cut != -1) {
                    result = path.substring(cut + 1);
                    String ext = this.detectFileExtension(uri);
                    if (ext != null) {
                        result += ext;
                    }
                }
            }
        }
        return result;
    }

    private void onIntent(Intent intent) {
        WritableMap map = this.getFilesMap(intent);
        if (map != null) {
            Activity activity = getCurrentActivity();
            activity.setIntent(this.clearIntent(intent));
            this.sendEvent(map);
        }
    }

    /**
     * A file in the cache with the same name is overwritten by the copy.
     */
    private String saveToCache(Uri uri) {
        String fullName = this.getFullName(uri);
        String path = null;
        if (fullName != null) {
            // keep only the last name segment so the copy stays inside the cache directory
            File file = new File(reactContext.getCacheDir(), new File(fullName).getName());
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = reactContext.getContentResolver().openInputStream(uri);
                out = new FileOutputStream(file);
                // The buffer is the stream's available byte count clamped to 8192..1048576: 0
                // available gives 8192, 5,000,000 gives 1048576.
                byte[] buffer = new byte[Math.max(8192, Math.min(in.available(), 1048576))];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
                // The path is set only after the whole stream is copied, so any failure leaves it
                // null.
                path = file.getPath();
            }
            catch (Exception error) {
                Log.e(TAG, error.getMessage(), error);
                // A failed copy also sends an error event straight to JS, besides returning null
                // to the caller.
                this.sendEvent(this.createModuleResponse(error.getMessage()));
            }
            finally {
                if (in != null) {
                    try { in.close(); }
                    catch(Exception error) { }
                }
                if (out != null) {
                    try { out.close(); }
                    catch(Exception error) { }
                }
            }
        }
        return path;
    }

    private WritableMap getFilesMap(Intent intent) {
        String action = intent.getAction();
        String intentType = intent.getType();
        // set when a shared item has no type or could not be copied
        boolean failed = false;

        // If this single share fails, control falls through; the multiple-share check cannot match
        // ACTION_SEND, so the failed branch below returns the error map.
        if (Intent.ACTION_SEND.equals(action) && intentType != null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                WritableArray imageArray = new WritableNativeArray();
                WritableArray pdfArray = new WritableNativeArray();
                ContentResolver cR = reactContext.getContentResolver();
                String type = cR.getType(uri);
                String path = this.saveToCache(uri);
                // A missing MIME type or a failed copy marks the whole share as failed.
                if (type == null || path == null) failed = true;
                else {
                    if (type.startsWith("image/")) {
                        imageArray.pushString(path);
                    }
                    if (type.startsWith("application/pdf")) {
                        pdfArray.pushString(path);
                    }
                }
                if (!failed) return this.createModuleResponse(imageArray, pdfArray);
            }
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(action) && intentType != null) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                WritableArray imageArray = new WritableNativeArray();
                WritableArray pdfArray = new WritableNativeArray();
                // Every item is copied even after an earlier one fails, yet one failure turns the
                // whole batch into an error map.
                for (Uri uri : uris) {
                    ContentResolver cR = reactContext.getContentResolver();
                    String type = cR.getType(uri);
                    String path = this.saveToCache(uri);
                    if (type == null || path == null) failed = true;
                    else {
                        if (type.startsWith("image/")) {
                            imageArray.pushString(path);
                        }
                        if (type.startsWith("application/pdf")) {
                            pdfArray.pushString(path);
                        }
                    }
                }
                if (!failed) return this.createModuleResponse(imageArray, pdfArray);
            }
        }
        // An error map is returned instead of null so callers still pass the failure on to JS.
        if (failed) {
            Log.e(TAG, "An unexpected error has occurred.");
            return this.createModuleResponse("An unexpected error has occurred.");
        }

        // null means the intent is not a share or carries no stream, and callers then do nothing.
        return null;
    }

    private WritableMap createModuleResponse(WritableArray imageArray, WritableArray pdfArray) {
        WritableMap response = new WritableNativeMap();
        response.putArray("images", imageArray);
        response.putArray("pdfs", pdfArray);

        return response;
    }

    private WritableMap createModuleResponse(String errorMessage) {
        WritableMap response = new WritableNativeMap();
        response.putString("error", errorMessage);

        return response;
    }

    private void sendEvent(WritableMap params) {
        // Emits to JS listeners registered for the "ShareFiles" event.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        emitter.emit("ShareFiles", params);
    }
}
