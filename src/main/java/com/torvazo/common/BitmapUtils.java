package com.torvazo.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.FileSignature;
import com.torvazo.common.beans.Size;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Bitmap decoding, resizing and drawing helpers for thumbnails. Decoding is sampled down to about
 * the target size and reuses bitmaps from a pool that the memory cache fills with evicted
 * bitmaps. Wherever a method takes a boolean recycle, true recycles the source bitmap when a new
 * one is returned. Null bitmaps pass through as null.
 */
public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getName();

    private static final Set<SoftReference<Bitmap>> pool = new HashSet<>();

    /**
     * Evicted bitmaps wait here to be decoded over. Only mutable bitmaps can be reused; others are
     * left to the garbage collector.
     */
    public static void addToPool(Bitmap bitmap) {
        if (bitmap != null && bitmap.isMutable() && !bitmap.isRecycled()) {
            synchronized (pool) {
                pool.add(new SoftReference<>(bitmap));
            }
        }
    }

    public static Bitmap decodeFile(String path, Size target) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        prepareOptions(options, target);
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (IllegalArgumentException e) {
            // the pooled bitmap did not fit this image
            options.inBitmap = null;
            return BitmapFactory.decodeFile(path, options);
        }
    }

    public static Bitmap decodeBytes(byte[] data, Size target) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        prepareOptions(options, target);
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IllegalArgumentException e) {
            options.inBitmap = null;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
    }

    public static Bitmap decodeResource(Resources res, int resId, Size target) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, target);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Largest power of two that keeps both sides at least the target's. For example, 4000x3000
     * for 96x96 gives 16 (250x187).
     */
    private static int sampleSize(int width, int height, Size target) {
        int sample = 1;
        if (width > target.getWidth() || height > target.getHeight()) {
            while ((width / 2) / sample >= target.getWidth() && (height / 2) / sample >= target.getHeight()) {
                sample *= 2;
            }
        }
        return sample;
    }

    private static void prepareOptions(BitmapFactory.Options options, Size target) {
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, target);
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        if (options.outWidth > 0 && options.outHeight > 0) {
            options.inBitmap = takeFromPool(options);
        }
    }

    /**
     * From KitKat a pooled bitmap fits when it has enough bytes; before that it must have the
     * image's exact size and no sampling may be used.
     */
    private static Bitmap takeFromPool(BitmapFactory.Options options) {
        synchronized (pool) {
            Iterator<SoftReference<Bitmap>> it = pool.iterator();
            while (it.hasNext()) {
                Bitmap candidate = it.next().get();
                if (candidate == null || candidate.isRecycled() || !candidate.isMutable()) {
                    it.remove();
                    continue;
                }
                boolean fits;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    int width = options.outWidth / options.inSampleSize;
                    int height = options.outHeight / options.inSampleSize;
                    fits = width * height * 4 <= candidate.getAllocationByteCount();
                } else {
                    fits = options.inSampleSize == 1 && candidate.getWidth() == options.outWidth
                            && candidate.getHeight() == options.outHeight;
                }
                if (fits) {
                    it.remove();
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Scales and center-crops to exactly the target size, keeping the aspect ratio.
     */
    public static Bitmap fitToSize(Bitmap source, Size target, boolean recycle) {
        if (source == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(source, target.getWidth(), target.getHeight(),
                recycle ? ThumbnailUtils.OPTIONS_RECYCLE_INPUT : 0);
    }

    /**
     * Scales to exactly the target width and height.
     */
    public static Bitmap scaleToSize(Bitmap source, Size target, boolean recycle) {
        if (source == null) {
            return null;
        }
        Bitmap result = Bitmap.createScaledBitmap(source, target.getWidth(), target.getHeight(), true);
        return release(source, result, recycle);
    }

    /**
     * Turns the bitmap as the EXIF orientation of the file says, then fits it to the target.
     */
    public static Bitmap orientAndFit(String path, Bitmap source, Size target, boolean recycle) {
        Bitmap rotated = applyExifRotation(path, source, recycle);
        return fitToSize(rotated, target, recycle || rotated != source);
    }

    /**
     * Rotates by 90, 180 or 270 degrees as the file's EXIF orientation says; other or unreadable
     * orientations return the source.
     */
    public static Bitmap applyExifRotation(String path, Bitmap source, boolean recycle) {
        if (source == null) {
            return null;
        }
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
            }
        } catch (IOException e) {
            Logger.warn(TAG, "cannot read exif: " + path, e);
            degrees = 0;
        }
        if (degrees == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return release(source, result, recycle);
    }

    /**
     * Draws the drawable at its intrinsic size (1x1 when it has none) into a new bitmap, so the
     * result never shares a bitmap with the drawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return result;
    }

    /**
     * Returns a copy grown by width pixels on each side, with a frame of the given color drawn in
     * that margin.
     */
    public static Bitmap addBorder(Bitmap source, int width, int color, boolean recycle) {
        if (source == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth() + 2 * width, source.getHeight() + 2 * width,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, width, width, null);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        float half = width / 2f;
        canvas.drawRect(half, half, result.getWidth() - half, result.getHeight() - half, paint);
        return release(source, result, recycle);
    }

    /**
     * Crops away the fully transparent rows and columns around the content. A bitmap with no
     * visible pixel is returned as it is.
     */
    public static Bitmap trimTransparent(Bitmap source, boolean recycle) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Color.alpha(pixels[y * width + x]) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        if (right < 0 || (left == 0 && top == 0 && right == width - 1 && bottom == height - 1)) {
            return source;
        }
        Bitmap result = Bitmap.createBitmap(source, left, top, right - left + 1, bottom - top + 1);
        return release(source, result, recycle);
    }

    /**
     * Downloads an image with a plain GET and decodes it sampled to the target. The entry carries
     * the given info. Returns null when the request or the decoding fails.
     */
    public static BitmapEntry fetchFromUrl(String url, Size target, FileSignature info) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "fetch failed: HTTP " + conn.getResponseCode() + " " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            byte[] data = StreamUtils.readBytes(in, 8192, null);
            Bitmap bitmap = decodeBytes(data, target);
            return bitmap != null ? new BitmapEntry(bitmap, info) : null;
        } catch (IOException e) {
            Logger.warn(TAG, "fetch failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static Bitmap release(Bitmap source, Bitmap result, boolean recycle) {
        if (recycle && result != source) {
            source.recycle();
        }
        return result;
    }
}
