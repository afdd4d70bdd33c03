package com.syvolin.moutianshuiyinwang.adapter;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * The source-picture grid: several pictures selectable, with the camera tile when the list holds
 * one.
 */
public class SelectOriginalPicturesAdapter extends CommonAdapter {

    public SelectOriginalPicturesAdapter(Context context, List<File> datas, int itemLayoutId) {
        super(context, datas, itemLayoutId);
    }
}
