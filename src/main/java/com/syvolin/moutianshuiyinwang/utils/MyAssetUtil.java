package com.syvolin.moutianshuiyinwang.utils;

import android.content.Context;

import com.syvolin.moutianshuiyinwang.data.AllConstanceData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled assets into the app's folders. The assets folder Shuiyinwang/ (the root
 * folder's name in Latin letters: aapt packs only ASCII names) mirrors the app's folder 水印王/, and
 * Marking/ the folder Marking/: the asset Shuiyinwang/Font/a.ttf goes to
 * AllConstanceData.getNamePath("水印王/Font/a.ttf"). Files already there are kept.
 */
public class MyAssetUtil {
    private Context mContext;

    public MyAssetUtil(Context context) {
        this.mContext = context;
    }

    public void copy() throws IOException {
        copyFolder(AllConstanceData.RootPathNameCN, AllConstanceData.RootPathName);
        copyFolder(AllConstanceData.RootPathEName, AllConstanceData.RootPathEName);
    }

    private void copyFolder(String assetDir, String namePath) throws IOException {
        for (String child : mContext.getAssets().list(assetDir)) {
            String assetPath = assetDir + "/" + child;
            if (mContext.getAssets().list(assetPath).length > 0) {
                copyFolder(assetPath, namePath + "/" + child);
            } else {
                copyFile(assetPath, namePath + "/" + child);
            }
        }
    }

    private void copyFile(String assetPath, String namePath) throws IOException {
        File target = new File(AllConstanceData.getNamePath(namePath));
        if (target.exists()) {
            return;
        }
        target.getParentFile().mkdirs();
        InputStream in = mContext.getAssets().open(assetPath);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
