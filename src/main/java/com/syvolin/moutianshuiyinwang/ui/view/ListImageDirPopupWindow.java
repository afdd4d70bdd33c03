/*
 * Builds a focusable popup around a content view whose list shows one row per picture folder: a
 * thumbnail of its first picture, its name and its picture count. A row tap hands the folder at
 * that list position to the listener set with setOnImageDirSelected; the popup stays open after
 * that.
 */
package com.syvolin.moutianshuiyinwang.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.adapter.CommonAdapter;
import com.syvolin.moutianshuiyinwang.adapter.MyAbstractAdapter;
import com.syvolin.moutianshuiyinwang.data.ImageFloder;

import java.util.ArrayList;

/**
 * Popup listing the picture folders (first picture, name, count); tapping one reports it to
 * OnImageDirSelected. A tap outside closes it.
 */
public class ListImageDirPopupWindow extends PopupWindow {

    public interface OnImageDirSelected {
        void selected(ImageFloder floder);
    }

    private ArrayList<ImageFloder> mDatas;
    private OnImageDirSelected mImageDirSelected;

    public ListImageDirPopupWindow(int width, int height, ArrayList<ImageFloder> datas, View contentView) {
        // Focusable, so the popup takes key and touch focus while shown.
        super(contentView, width, height, true);
        this.mDatas = datas;
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);

        ListView listView = (ListView) contentView.findViewById(R.id.id_list_dir);
        listView.setAdapter(new DirAdapter(contentView.getContext()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mImageDirSelected != null) {
                    // The position indexes mDatas directly, which works because the adapter was
                    // built on the same list.
                    mImageDirSelected.selected(mDatas.get(position));
                }
            }
        });
    }

    public void setOnImageDirSelected(OnImageDirSelected imageDirSelected) {
        this.mImageDirSelected = imageDirSelected;
    }

    private class DirAdapter extends MyAbstractAdapter<ImageFloder> {
        DirAdapter(Context context) {
            // The adapter is given the popup's own list object, so rows and the click handler
            // index one list.
            super(context, ListImageDirPopupWindow.this.mDatas, R.layout.list_dir_item);
        }

        @Override
        public void convert(ViewHolder helper, ImageFloder floder, int position) {
            // Thumbnails are decoded to at most a fifth of the screen width on each side, e.g.
            // 216x216 on a 1080 px wide screen.
            int size = mContext.getResources().getDisplayMetrics().widthPixels / 5;
            ((ImageView) helper.getView(R.id.id_dir_item_image)).setImageBitmap(
                    floder.getFirstImagePath() == null ? null
                            : CommonAdapter.decodeSampledBitmap(floder.getFirstImagePath(), size, size));
            ((TextView) helper.getView(R.id.id_dir_item_name)).setText(floder.getName());
            ((TextView) helper.getView(R.id.id_dir_item_count)).setText(String.valueOf(floder.getCount()));
        }
    }
}
