/*
 * Drives DraftPhotoPicker inside a launched GodotApp. select_photo starts a picker for a result,
 * and that result reaches the plugin through the activity. A worker thread then turns the photo
 * into a Base64 JPEG or an error code. Every outcome comes back as a photo_result signal carrying
 * the request id, the data and the error, which awaitSignal polls for in Godot's list. Only one
 * request may be open at a time, and each one that finishes, fails or is cancelled frees the
 * picker for the next.
 */
package org.obnevik.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import com.syvora.game.GodotApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obnevik.device.AndroidKeyStoreStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics make Bitmap compress, decode and getPixel work on real pixels, which the size
 * and colour checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftPhotoPickerTest {
    private static final Uri PHOTO = Uri.parse("content://media/picked/1");

    private ActivityController<GodotApp> controller;
    private GodotApp app;
    private DraftPhotoPicker picker;

    @Before
    public void launch() {
        // Security.addProvider changes nothing and returns -1 when a provider of that name is
        // already installed, so repeating it in each test does no harm.
        Security.addProvider(new AndroidKeyStoreStandIn());
        controller = Robolectric.buildActivity(GodotApp.class).setup();
        app = controller.get();
        picker = (DraftPhotoPicker) app.getPlugin("DraftPhotoPicker");
    }

    @Test
    public void selectPhotoOpensThePickerOnceAtATime() {
        assertTrue(picker.select_photo(7));
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(6425, started.requestCode);
        // Request 7 is still open, so a second request is refused with false.
        assertFalse(picker.select_photo(8));
    }

    @Test
    public void pickedPhotoComesBackAsA96SquareJpeg() throws Exception {
        // At 400 by 200, a photo twice as wide as it is tall must still yield a 96 by 96
        // thumbnail.
        shadowOf(app.getContentResolver()).registerInputStream(PHOTO, new ByteArrayInputStream(halves(400, 200, 0)));
        List<Object> result = pick(3, Activity.RESULT_OK, new Intent().setData(PHOTO));

        // The third element is compared with itself, so this line checks only the name, the id and
        // the empty error; the lines below check the image.
        assertEquals(Arrays.asList("photo_result", 3, result.get(2), ""), result);
        byte[] jpeg = Base64.decode((String) result.get(2), Base64.DEFAULT);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(96, thumbnail.getWidth());
        assertEquals(96, thumbnail.getHeight());
    }

    @Test
    public void failuresComeBackAsCodesAndFreeThePicker() throws Exception {
        // pick asserts that select_photo returns true each time, so every failure must free the
        // picker before the next id can start.
        assertEquals(Arrays.asList("photo_result", 1, "", "cancelled"), pick(1, Activity.RESULT_CANCELED, null));
        assertEquals(Arrays.asList("photo_result", 2, "", "cancelled"), pick(2, Activity.RESULT_OK, new Intent()));
        // Nothing can be read from this file URI, which gives unreadable, the same code that bytes
        // which are not an image give below.
        assertEquals(Arrays.asList("photo_result", 3, "", "unreadable"),
                pick(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg"))));
        shadowOf(app.getContentResolver()).registerInputStream(PHOTO, new ByteArrayInputStream("no image".getBytes()));
        assertEquals(Arrays.asList("photo_result", 4, "", "unreadable"), pick(4, Activity.RESULT_OK, new Intent().setData(PHOTO)));
        // One byte past 32 MiB (33,554,433 zeros) gives too_large rather than unreadable, so the
        // size limit is reported before any decoding fails.
        shadowOf(app.getContentResolver()).registerInputStream(PHOTO, new ZerosStream(32 * 1024 * 1024 + 1));
        assertEquals(Arrays.asList("photo_result", 5, "", "too_large"), pick(5, Activity.RESULT_OK, new Intent().setData(PHOTO)));

        // With this set, Robolectric throws ActivityNotFoundException when no activity matches a
        // started intent. select_photo still returns true, and the failure arrives as a signal
        // instead.
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(picker.select_photo(6));
        assertEquals(Arrays.asList("photo_result", 6, "", "picker_unavailable"), awaitSignal(6));
    }

    @Test
    public void afterDestroyNothingIsSelectedOrEmitted() {
        assertTrue(picker.select_photo(1));
        // Destroy reaches the plugin through GodotActivity.onDestroy. After it, neither the late
        // result for request 1 nor a new request may produce anything, not even a cancelled
        // signal.
        controller.pause().stop().destroy();
        picker.onMainActivityResult(6425, Activity.RESULT_CANCELED, null);

        assertFalse(picker.select_photo(2));
        assertTrue(app.getGodot().getEmittedSignals().isEmpty());
    }

    @Test
    public void aResultForAnOlderRequestIsDropped() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Only read(byte[]) waits on the latch, which holds request 1's worker in the middle of a
        // read until the test releases it.
        shadowOf(app.getContentResolver()).registerInputStream(PHOTO, new ZerosStream(10) {
            @Override
            public int read(byte[] buffer) {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
                return super.read(buffer);
            }
        });
        assertTrue(picker.select_photo(1));
        picker.onMainActivityResult(6425, Activity.RESULT_OK, new Intent().setData(PHOTO));
        // A second delivery for the same request cancels it while its worker still reads.
        picker.onMainActivityResult(6425, Activity.RESULT_CANCELED, null);
        assertTrue(picker.select_photo(2));
        release.countDown();
        // The released worker gets time to finish. Its outcome for request 1 must be dropped,
        // leaving the cancel as the only signal. Request 2 was never answered, so it sends none.
        Thread.sleep(500);

        assertEquals(Arrays.asList(Arrays.asList("photo_result", 1, "", "cancelled")), app.getGodot().getEmittedSignals());
    }

    @Test
    public void thumbnailRejectsImpossibleSizesAndAppliesTheOrientation() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> DraftPhotoPicker.thumbnail(new byte[] {1, 2, 3}));
        // A 16385 by 1 JPEG is refused for its size alone.
        assertThrows(IllegalArgumentException.class, () -> DraftPhotoPicker.thumbnail(halves(16385, 1, 0)));

        // Red on the left, blue on the right: turned a quarter clockwise, red is on top.
        Bitmap upright = decode(DraftPhotoPicker.thumbnail(halves(200, 100, 0)));
        Bitmap turned = decode(DraftPhotoPicker.thumbnail(halves(200, 100, ExifInterface.ORIENTATION_ROTATE_90)));
        // In the 96 square the seam lies near x = 48, so (5, 90), bottom left, samples the left
        // half and (90, 5), top right, samples the right half; the quarter turn swaps both
        // colours.
        assertEquals(Color.RED, dominant(upright.getPixel(5, 90)));
        assertEquals(Color.BLUE, dominant(upright.getPixel(90, 5)));
        assertEquals(Color.BLUE, dominant(turned.getPixel(5, 90)));
        assertEquals(Color.RED, dominant(turned.getPixel(90, 5)));
    }

    /**
     * Delivers the result for the intent that select_photo started through the activity's
     * onActivityResult, as Android would, then waits for that id's signal.
     */
    private List<Object> pick(int id, int resultCode, Intent data) throws Exception {
        assertTrue(picker.select_photo(id));
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, resultCode, data);
        return awaitSignal(id);
    }

    /**
     * Polls every 50 ms for up to 10 s and returns null on timeout, which fails the caller's
     * assert. Iteration holds the list's lock because the worker appends to this synchronized list
     * from another thread.
     */
    private List<Object> awaitSignal(int id) throws InterruptedException {
        List<List<Object>> signals = app.getGodot().getEmittedSignals();
        for (int wait = 0; wait < 200; wait++) {
            synchronized (signals) {
                for (List<Object> signal : signals) {
                    if (signal.get(1).equals(id)) {
                        return signal;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** A JPEG, red on its left half and blue on its right, with the given EXIF orientation (0: none). */
    private static byte[] halves(int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns from width / 2 turn blue: for width 200 that is columns 100 to 199, and for an
        // odd width the blue half is the wider one.
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        if (orientation == 0) {
            return jpeg.toByteArray();
        }
        // ExifInterface.saveAttributes writes to a file path, so the JPEG passes through a
        // temporary file to get its orientation tag.
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), jpeg.toByteArray());
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    private static Bitmap decode(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static int dominant(int pixel) {
        // JPEG compression shifts colours slightly, so a pixel is judged by its stronger channel
        // rather than by an exact value.
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    private static class ZerosStream extends InputStream {
        private long left;

        ZerosStream(long length) {
            left = length;
        }

        @Override
        public int read() {
            return left-- > 0 ? 0 : -1;
        }

        @Override
        public int read(byte[] buffer) {
            int count = (int) Math.min(buffer.length, left);
            left -= count;
            return count > 0 ? count : -1;
        }
    }
}
