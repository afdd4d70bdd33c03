package com.syvolin.myutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads pictures from urls into ImageViews on its own worker threads, keeping decoded pictures
 * in a memory cache. Waiting loads are taken newest first (LIFO). The
 * view is tagged with the url it asked for; the picture is set, on the UI thread, only if the
 * view still carries that tag, so a recycled row never shows a picture meant for another.
 */
public class ImageLoader {

    /**
     * The number of worker threads callers ask for.
     */
    public static int mThreadCount = 3;

    public enum Type {
        LIFO
    }

    private static ImageLoader mInstance;

    private final LruCache<String, Bitmap> mLruCache;
    private final ThreadPoolExecutor mThreadPool;
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(int threadCount, Type type) {
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        // The pool queues a task with offer and runs the head first: offering at the head makes
        // the newest waiting task the next to run.
        BlockingQueue<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
            @Override
            public boolean offer(Runnable runnable) {
                return offerFirst(runnable);
            }
        };
        mThreadPool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, queue);
    }

    /**
     * The one loader; the first call's thread count is kept.
     */
    public static synchronized ImageLoader getInstance(int threadCount, Type type) {
        if (mInstance == null) {
            mInstance = new ImageLoader(threadCount, type);
        }
        return mInstance;
    }

    /**
     * Shows the picture at url in imageView: at once if it is cached, otherwise clears the view
     * and loads it on a worker thread. A picture that cannot be loaded leaves the view empty.
     */
    public void loadImage(final String url, final ImageView imageView) {
        imageView.setTag(url);
        if (url == null || url.isEmpty()) {
            imageView.setImageBitmap(null);
            return;
        }
        Bitmap cached = mLruCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(null);
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null) {
                    return;
                }
                mLruCache.put(url, bitmap);
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap download(String url) {
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
