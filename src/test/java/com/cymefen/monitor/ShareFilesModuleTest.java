/*
 * Exercises ShareFilesModule against a content provider under the authority share, a resumed
 * activity and an emitter that records every event. Shared files are written to the files dir and
 * addressed by content URIs whose query carries name, title and type. The module's copies are
 * expected under the cache dir, named from those columns.
 */
package com.cymefen.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.cymefen.monitor.ShareFiles.ShareFilesModule;
import com.facebook.react.bridge.WritableNativeArray;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareFilesModuleTest {
    private final Host host = new Host();
    private final ShareFilesModule module = (ShareFilesModule) host.modules.get("ShareFilesModule");
    /**
     * Where the module's copies are expected and where clearCacheAsync deletes.
     */
    private final File cache = host.context.getCacheDir();
    private final List<Object> results = new ArrayList<>();
    /**
     * Each event as a two-item list of its name and data, as recorded by the emitter set in setUp.
     */
    private final List<Object> events = new ArrayList<>();
    private Activity activity;

    /**
     * The app that shares: an item's name, title and type are its query's, and its bytes are the
     * file of its last path segment.
     */
    public static class SharingApp extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Returns null when the URI has no type parameter, which is how tests share an item of
            // no type.
            return uri.getQueryParameter("type");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE});
            cursor.addRow(new Object[] {uri.getQueryParameter("name"), uri.getQueryParameter("title")});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SharingApp.class, "share");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes the built activity the context's current one, so getCurrentActivity returns it.
        host.context.onHostResume(activity);
        host.context.setEventEmitter((eventName, data) -> events.add(List.of(eventName, data)));
    }

    private static byte[] image(Bitmap.CompressFormat format, int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    private byte[] share(String segment, byte[] bytes) throws IOException {
        Files.write(new File(host.context.getFilesDir(), segment).toPath(), bytes);
        return bytes;
    }

    private String cached(String name) {
        return new File(cache, name).getPath();
    }

    /**
     * Blocks up to ten seconds for the promise; a rejection surfaces as the ExecutionException
     * that get throws.
     */
    private Object imageSize(String uri) throws Exception {
        Host.Result result = new Host.Result();
        module.getImageSize(uri, result);
        return result.value();
    }

    private Object savedImage(String uri) throws Exception {
        Host.Result result = new Host.Result();
        module.getSavedImage(uri, result);
        return result.value();
    }

    @Test
    public void getIntentCopiesTheSharedFilesOnceAndReportsAnItemOfNoType() throws Exception {
        byte[] jpeg = share("photo", image(Bitmap.CompressFormat.JPEG, 4, 2));
        byte[] pdf = share("doc", "%PDF-1.4\n%%EOF\n".getBytes());
        // Each URI's path segment picks a file written by share, and its query gives the name and
        // type the provider reports.
        ArrayList<Uri> items = new ArrayList<>(List.of(
                Uri.parse("content://share/photo?name=photo.jpg&type=image/jpeg"),
                Uri.parse("content://share/doc?name=doc.pdf&type=application/pdf")));
        activity.setIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, items));
        // Called twice with the same intent, yet only one result is expected: the second call must
        // add nothing to results.
        module.getIntent(args -> results.add(args[0]));
        module.getIntent(args -> results.add(args[0]));
        // Files are grouped by type, image/jpeg under images and application/pdf under pdfs, each
        // copied under its display name.
        assertEquals(List.of(Map.of("images", List.of(cached("photo.jpg")), "pdfs", List.of(cached("doc.pdf")))), results);
        assertArrayEquals(jpeg, Files.readAllBytes(new File(cached("photo.jpg")).toPath()));
        assertArrayEquals(pdf, Files.readAllBytes(new File(cached("doc.pdf")).toPath()));

        results.clear();
        // One shared item with no type query, so getType returns null and the callback gets an
        // error map instead of paths.
        activity.setIntent(new Intent(Intent.ACTION_SEND).setType("*/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://share/photo?name=photo.jpg")));
        module.getIntent(args -> results.add(args[0]));
        assertEquals(List.of(Map.of("error", "An unexpected error has occurred.")), results);
    }

    @Test
    public void aShareWhileRunningIsEmittedAndLeftClearedOnTheActivity() throws Exception {
        share("photo", image(Bitmap.CompressFormat.JPEG, 4, 2));
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://share/photo?name=photo.jpg&type=image/jpeg"));
        // Delivers the intent through the context's listeners, as when a share arrives while the
        // app runs.
        host.context.onNewIntent(activity, intent);
        assertEquals(List.of(List.of("ShareFiles", Map.of("images", List.of(cached("photo.jpg")), "pdfs", List.of()))), events);
        // The module is expected to set the same intent back on the activity, with its action set
        // to the empty string and its extras removed.
        assertSame(intent, activity.getIntent());
        assertEquals("", intent.getAction());
        assertTrue(intent.getExtras().isEmpty());
    }

    @Test
    public void getSavedImageNamesTheCopyByDisplayNameTitleOrPath() throws Exception {
        share("photo", image(Bitmap.CompressFormat.PNG, 4, 2));
        share("42", image(Bitmap.CompressFormat.PNG, 4, 2));
        // The display name is used as is, so shot.jpg wins over the png type. With no display
        // name, the title takes an extension from the type (sunset → sunset.png). With neither,
        // the last path segment does (42 → 42.png).
        assertEquals(cached("shot.jpg"), savedImage("content://share/photo?name=shot.jpg&title=sunset&type=image/png"));
        assertEquals(cached("sunset.png"), savedImage("content://share/photo?title=sunset&type=image/png"));
        assertEquals(cached("42.png"), savedImage("content://share/images/42?type=image/png"));
        assertTrue(new File(cached("42.png")).exists());
        // A URI with no path segment and no name or title resolves null.
        assertNull(savedImage("content://share?type=image/png"));
    }

    @Test
    public void clearCacheAsyncDeletesTheLastSegmentAndSkipsPathsWithNoSlash() throws Exception {
        File named = new File(cached("a.jpg"));
        File bare = new File(cached("b.jpg"));
        assertTrue(named.createNewFile() && bare.createNewFile());
        WritableNativeArray paths = new WritableNativeArray();
        // Only the part after the slash is used, under the cache dir, so /elsewhere/a.jpg deletes
        // cache/a.jpg, while b.jpg has no slash and is left alone.
        paths.pushString("/elsewhere/a.jpg");
        paths.pushString("b.jpg");
        // Checked right after the call, so the deletion must be finished before clearCacheAsync
        // returns.
        module.clearCacheAsync(paths);
        assertFalse(named.exists());
        assertTrue(bare.exists());
    }

    private String jpegOfOrientation(int orientation) throws IOException {
        File file = new File(cached("exif.jpg"));
        Files.write(file.toPath(), image(Bitmap.CompressFormat.JPEG, 4, 2));
        // Orientation 0 leaves the file with no EXIF orientation tag, to cover the untagged case.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return "file://" + file.getPath();
    }

    @Test
    public void getImageSizeOfAFileTakesItsRotationFromExif() throws Exception {
        // EXIF orientations 6, 3 and 8 map to 90, 180 and 270 degrees, while width and height stay
        // as stored, 4 by 2, not swapped.
        assertEquals(Map.of("height", 2, "width", 4, "rotation", 90), imageSize(jpegOfOrientation(6)));
        assertEquals(Map.of("height", 2, "width", 4, "rotation", 180), imageSize(jpegOfOrientation(3)));
        assertEquals(Map.of("height", 2, "width", 4, "rotation", 270), imageSize(jpegOfOrientation(8)));
        assertEquals(Map.of("height", 2, "width", 4, "rotation", 0), imageSize(jpegOfOrientation(0)));
    }

    @Test
    public void getImageSizeOfContentAndHttpImages() throws Exception {
        byte[] png = share("png", image(Bitmap.CompressFormat.PNG, 3, 5));
        // Width and height come from the image bytes, 3 wide and 5 high here, with rotation 0 for
        // this PNG.
        assertEquals(Map.of("height", 5, "width", 3, "rotation", 0), imageSize("content://share/png?name=shot.png&type=image/png"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the same PNG bytes over HTTP, to check that an http URL gives the same size map.
        server.createContext("/shot.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/shot.png";
            assertEquals(Map.of("height", 5, "width", 3, "rotation", 0), imageSize(url));
        } finally {
            server.stop(0);
        }
    }
}
