/*
 * Stand-in for the GPU filter library's file helper: the folder where recordings go, and
 * writing a small text file.
 */
package org.wysaid.myUtils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    public static String getPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "libCGE");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static boolean saveTextContent(String text, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
