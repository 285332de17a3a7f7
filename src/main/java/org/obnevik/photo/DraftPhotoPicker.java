/*
 * Lets the game ask the system photo picker for one image and returns a small base64 JPEG
 * thumbnail through the photo_result signal. select_photo reserves a single request and launches
 * the picker on the UI thread. onMainActivityResult takes the chosen URI and hands reading to a
 * background worker, which calls thumbnail to decode, orient, crop and encode the image. finish
 * emits at most one signal per request and clears busy. The busy flag, requestId and destroyed are
 * shared between Godot calls, the UI thread and the worker, with select_photo and finish
 * synchronized on the plugin.
 */
package org.obnevik.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Process;
import android.util.Base64;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class DraftPhotoPicker extends GodotPlugin {
    /**
     * Request code that onMainActivityResult matches to pick out this plugin's picker result from
     * other activity results.
     */
    private static final int REQUEST = 6425;
    /**
     * Cap on the bytes buffered from the chosen image, 33,554,432 here; going past it ends the
     * request with too_large.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;

    /**
     * A single thread, so reads and decodes run one at a time off the UI thread; onMainDestroy
     * shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True from an accepted select_photo until finish emits, so a second request is refused
     * meanwhile.
     */
    private boolean busy;
    /**
     * Id passed by the caller, echoed as the signal's first argument; finish ignores results for
     * any other id.
     */
    private int requestId;
    /**
     * Volatile because onMainActivityResult and select_photo's UI-thread path read it outside the
     * lock.
     */
    private volatile boolean destroyed;

    public DraftPhotoPicker(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "DraftPhotoPicker";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        // Arguments are the request id, the base64 thumbnail (empty on error) and an error code
        // (empty on success).
        return Collections.singleton(new SignalInfo(
                "photo_result", Integer.class, String.class, String.class));
    }

    /**
     * Returns false with no side effects if a request is pending, the plugin is destroyed or there
     * is no activity; true only means the launch was queued on the UI thread.
     */
    @UsedByGodot
    public synchronized boolean select_photo(int id) {
        if (busy || destroyed || getActivity() == null) {
            return false;
        }
        busy = true;
        requestId = id;
        runOnUiThread(() -> {
            try {
                Activity activity = getActivity();
                ActivityResultContracts.PickVisualMedia contract =
                        new ActivityResultContracts.PickVisualMedia();
                Intent intent = contract.createIntent(activity, new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
                // If the contract falls back to ACTION_OPEN_DOCUMENT, a plain openable GET_CONTENT
                // image chooser is used instead.
                if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT)
                            .setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE);
                }
                activity.startActivityForResult(intent, REQUEST);
            } catch (RuntimeException error) {
                // A failed launch still emits, so busy is cleared and the caller can try again.
                finish(id, "", "picker_unavailable");
            }
        });
        return true;
    }

    @Override
    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
        // Skips other request codes, and results that arrive with no pending request or after
        // destroy.
        if (requestCode != REQUEST || !busy || destroyed) {
            return;
        }
        // Captured now so the worker's result carries the id this picker result belongs to.
        int id = requestId;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            finish(id, "", "cancelled");
            return;
        }
        Uri uri = data.getData();
        // Only content URIs are read; any other scheme ends the request as unreadable before
        // opening a stream.
        if (!"content".equals(uri.getScheme())) {
            finish(id, "", "unreadable");
            return;
        }
        worker.execute(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    finish(id, "", "unreadable");
                    return;
                }
                ByteArrayOutputStream source = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Checked before writing, so the buffer never passes MAX_BYTES; for example,
                    // at 33,550,000 bytes a full 16,384-byte chunk would overshoot and stop the
                    // read.
                    if (source.size() + read > MAX_BYTES) {
                        finish(id, "", "too_large");
                        return;
                    }
                    source.write(chunk, 0, read);
                }
                finish(id, thumbnail(source.toByteArray()), "");
            } catch (OutOfMemoryError error) {
                finish(id, "", "too_large");
            } catch (Exception error) {
                finish(id, "", "unreadable");
            }
        });
    }

    /**
     * Throws IllegalArgumentException for out-of-range dimensions, undecodable data or a failed or
     * oversized encoding; onMainActivityResult turns these into unreadable.
     */
    static String thumbnail(byte[] source) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the header dimensions without allocating pixels.
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);

        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // Each side must lie in 1..16384 and the area must not exceed 64 million pixels.
        if (width < 1 || height < 1 || width > 16384 || height > 16384
                || (long) width * height > 64_000_000L) {
            throw new IllegalArgumentException("Invalid image dimensions");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side divided by it is at most 768; a 4000x3000
        // image goes 4000, 2000, 1000, 500 and ends at inSampleSize 8.
        while (Math.max(width, height) / options.inSampleSize > 768) {
            options.inSampleSize *= 2;
        }
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (decoded == null) {
            throw new IllegalArgumentException("Unsupported image");
        }

        Bitmap normalized = null;
        Bitmap thumbnail = null;
        try {
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // An EXIF read failure keeps the orientation normal.
            try {
                orientation = new ExifInterface(new ByteArrayInputStream(source))
                        .getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ignored) {
            }
            Matrix orient = new Matrix();
            // Rotate 270 is done as -90; transpose and transverse add a horizontal mirror after
            // the rotation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orient.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orient.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orient.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    orient.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    orient.setScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    orient.setRotate(90);
                    orient.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    orient.setRotate(-90);
                    orient.postScale(-1, 1);
                    break;
                default:
                    break;
            }
            if (!orient.isIdentity()) {
                normalized = Bitmap.createBitmap(
                        decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), orient, true);
                // createBitmap can hand back the same bitmap, so the source is recycled only when
                // a new one was made.
                if (normalized != decoded) {
                    decoded.recycle();
                    decoded = normalized;
                }
            }

            thumbnail = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumbnail);
            // Opaque fill shows through any transparent pixels of the image.
            canvas.drawColor(0xFF071E2C);
            // Scaling by the shorter side makes the image cover the square and crops the longer
            // side evenly; a 1000x500 bitmap gets scale 0.192, width 192, and x offset (96 - 192)
            // / 2 = -48.
            float scale = 96f / Math.min(decoded.getWidth(), decoded.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((96f - decoded.getWidth() * scale) / 2f,
                    (96f - decoded.getHeight() * scale) / 2f);
            canvas.drawBitmap(decoded, matrix,
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Fails if encoding fails or the JPEG exceeds 12,288 bytes.
            if (!thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, jpeg) || jpeg.size() > 12 * 1024) {
                throw new IllegalArgumentException("Thumbnail encoding failed");
            }
            return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        } finally {
            // Normalized is aliased into decoded, so this one call frees whichever bitmap is
            // current.
            decoded.recycle();
            if (thumbnail != null) {
                thumbnail.recycle();
            }
        }
    }

    /**
     * The first matching call clears busy before emitting, so later calls for the same request,
     * calls after destroy, and calls for another id do nothing.
     */
    private synchronized void finish(int id, String image, String error) {
        if (destroyed || !busy || id != requestId) {
            return;
        }
        busy = false;
        emitSignal("photo_result", id, image, error);
    }

    @Override
    public void onMainDestroy() {
        destroyed = true;
        // Interrupts a running read and drops queued ones; any later finish is ignored through
        // destroyed.
        worker.shutdownNow();
    }
}
