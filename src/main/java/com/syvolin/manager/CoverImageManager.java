package com.syvolin.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.syvolin.model.AgentUser;
import com.syvolin.moutianshuiyinwang.download.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Pictures from the server: avatars kept in a cache folder, and sticker files.
 */
public class CoverImageManager {

    /**
     * A sticker file: the ASCII magic "SYWSTK", a version byte (1), a key length byte n, n key
     * bytes, then the PNG with byte i XORed with key[i % n].
     */
    public static final byte[] STICK_MAGIC = {'S', 'Y', 'W', 'S', 'T', 'K'};
    public static final int STICK_VERSION = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows the user's avatar in imageView, loaded on a worker thread and kept in dir. A row whose
     * tag no longer names this avatar (recycled) is left alone. w and h of 0 keep the size.
     */
    public void loadPromoteUserBitmap(Context context, final String dir, AgentUser user, final ImageView imageView,
                                      final int w, final int h) {
        final String url = user.getSmallImgUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadCachedBitmap(url, dir, w, h);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    /** The picture at url, downloaded once into dir (named by the MD5 of url); null on failure. */
    public static Bitmap loadCachedBitmap(String url, String dir, int w, int h) {
        try {
            String name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
            File cached = new File(dir, name);
            if (!cached.exists()) {
                DownloadService.saveUrl(url, cached);
            }
            Bitmap bitmap = BitmapFactory.decodeFile(cached.getPath());
            if (bitmap != null && w > 0 && h > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /** The picture of a sticker file (format above), or null when the file is not one. */
    public static Bitmap getStickEncrypt(String path) {
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            byte[] file = bytes.toByteArray();
            int head = STICK_MAGIC.length + 2;
            if (file.length <= head) {
                return null;
            }
            for (int i = 0; i < STICK_MAGIC.length; i++) {
                if (file[i] != STICK_MAGIC[i]) {
                    return null;
                }
            }
            int keyLength = file[STICK_MAGIC.length + 1] & 0xff;
            if (file[STICK_MAGIC.length] != STICK_VERSION || keyLength == 0 || file.length <= head + keyLength) {
                return null;
            }
            byte[] png = new byte[file.length - head - keyLength];
            for (int i = 0; i < png.length; i++) {
                png[i] = (byte) (file[head + keyLength + i] ^ file[head + i % keyLength]);
            }
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (Exception e) {
            return null;
        }
    }
}
