package com.syvolin.moutianshuiyinwang.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names for the files the app saves: a prefix for the kind of work, the time to the millisecond,
 * and the extension.
 */
public class FileUtils {

    public static final String PREFIX_PICTURE = "syw_picture_";
    public static final String PREFIX_VIDEO = "syw_video_";
    public static final String PREFIX_FILTER = "syw_filter_";
    public static final String PREFIX_VIDEO_COMBINE = "syw_combine_";
    public static final String PREFIX_VIDEO_COMBINE_ROTATED = "syw_combine_r_";
    public static final String PREFIX_VIDEO_CROP = "syw_crop_";
    public static final String PREFIX_VIDEO_REPAINT = "syw_repaint_";
    public static final String PREFIX_VIDEO_DOWNLOAD = "syw_download_";

    private static long sLastTime = 0;

    /**
     * For example ("syw_video_", ".mp4") gives "syw_video_20240102030405006.mp4"; an extension
     * without its dot ("mp4") gets one. Names made in the same millisecond still differ: the time
     * part only goes up.
     */
    public static synchronized String generateFileName(String prefix, String ext) {
        long time = System.currentTimeMillis();
        if (time <= sLastTime) {
            time = sLastTime + 1;
        }
        sLastTime = time;
        if (!ext.startsWith(".")) {
            ext = "." + ext;
        }
        return prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(time)) + ext;
    }
}
