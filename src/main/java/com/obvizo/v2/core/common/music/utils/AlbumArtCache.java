/*
 * Keeps decoded images by URL in one shared LRU cache bounded by total bytes. fetch decodes on a
 * new thread, then stores the bitmap and runs the callback on the main thread, so getBigImage
 * already returns the image inside the callback.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Keeps the art of the playing items in memory, by URL, for the notification.
 */
public class AlbumArtCache {

    /**
     * The limit is counted in bytes through sizeOf: 12 MiB holds about 1365 images of 48 by 48
     * pixels at 4 bytes a pixel.
     */
    private static final int MAX_ALBUM_ART_CACHE_SIZE = 12 * 1024 * 1024;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(MAX_ALBUM_ART_CACHE_SIZE) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String url) {
        return mCache.get(url);
    }

    /**
     * Fetches the image at the URL off the main thread and keeps it, then runs onFetched on the
     * main thread; an image that cannot be read is left out.
     */
    public void fetch(final String url, final Runnable onFetched) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A stream that is not an image decodes to null; like a read failure, it leaves
                // the cache unchanged and never runs onFetched.
                if (bitmap != null) {
                    mainHandler.post(() -> {
                        mCache.put(url, bitmap);
                        onFetched.run();
                    });
                }
            } catch (IOException ignored) {
                // keep the placeholder
            }
        }).start();
    }
}
