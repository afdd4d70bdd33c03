package com.syvolin.moutianshuiyinwang.camera.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileOperateUtil {

    /**
     * A new file name from the current time, e.g. "20240501_093012_345.pdf" for ".pdf".
     */
    public static String createFileNmae(String ext) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ext;
    }
}
