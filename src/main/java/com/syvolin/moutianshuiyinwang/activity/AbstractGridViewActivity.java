package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.syvolin.moutianshuiyinwang.adapter.CommonAdapter;
import com.syvolin.moutianshuiyinwang.data.GetImageFolderSingleInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the picture grids: onCreate runs initView, then InitData.
 */
public abstract class AbstractGridViewActivity extends Activity {
    protected GridView mGridView;
    protected CommonAdapter mAdapter;
    protected List<File> mGridViewDataList = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        InitData();
    }

    protected abstract void initView();

    protected abstract void InitData();

    /**
     * The grid's current adapter; a new adapter of the same screen keeps its selection.
     */
    public CommonAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Newest first; the "capture" tile stays in front.
     */
    protected void collectionsSort(List<File> files) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (CommonAdapter.isCaptureItem(a) != CommonAdapter.isCaptureItem(b)) {
                    return CommonAdapter.isCaptureItem(a) ? -1 : 1;
                }
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    /**
     * The picture files directly in a folder.
     */
    protected List<File> getArrayListFromDirPath(String dir) {
        List<File> list = new ArrayList<File>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (GetImageFolderSingleInstance.isPictureFile(file)) {
                    list.add(file);
                }
            }
        }
        return list;
    }
}
