package com.syvolin.moutianshuiyinwang.adapter;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * The watermark-picture grid: pictures only, no selection marks; the screen takes the tapped
 * picture through the grid's item click.
 */
public class SelectWatermarkPictureAdapter extends CommonAdapter {

    public SelectWatermarkPictureAdapter(Context context, List<File> datas, int itemLayoutId) {
        super(context, datas, itemLayoutId);
    }

    public List<File> getListData() {
        return mDatas;
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }
}
