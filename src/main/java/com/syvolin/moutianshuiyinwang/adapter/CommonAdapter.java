/*
 * Binds picture files into grid cells. convert decodes each picture at about a third of the screen
 * width. In selectable grids it toggles the cell's absolute path in mSelectArrayList, redraws the
 * mark and reports the new count to the listener. When the context is an AbstractGridViewActivity
 * that already has an adapter, the constructor takes over that adapter's list object itself. The
 * same list is then shared, so selections made in another folder survive a folder switch.
 * HorizontalListViewAdapter also uses decodeSampledBitmap.
 */
package com.syvolin.moutianshuiyinwang.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.ui.view.ViewHolder;
import com.syvolin.moutianshuiyinwang.activity.AbstractGridViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of picture files with several selectable. Tapping a picture selects or unselects it and
 * reports the selection size; the item new File("capture") is a camera tile that reports
 * onCameraEnter. A new adapter built for the same screen (another folder) keeps the screen's
 * selection.
 */
public class CommonAdapter extends MyAbstractAdapter<File> {

    /**
     * Callbacks to the hosting screen; both are skipped when no listener is set.
     */
    public interface AdapterItemListener {
        void onAdapterItemClick(int selectCount);

        void onCameraEnter();
    }

    /**
     * Absolute paths of the selected pictures, in the order they were tapped. This may be the same
     * object as the previous adapter's list.
     */
    protected ArrayList<String> mSelectArrayList = new ArrayList<String>();
    protected AdapterItemListener mAdapterItemListener;

    public CommonAdapter(Context context, List<File> datas, int itemLayoutId) {
        super(context, datas, itemLayoutId);
        // When the screen has no adapter yet, as for its first one, the fresh empty list is kept.
        if (context instanceof AbstractGridViewActivity && ((AbstractGridViewActivity) context).getAdapter() != null) {
            mSelectArrayList = ((AbstractGridViewActivity) context).getAdapter().getSelectArrayList();
        }
    }

    public static boolean isCaptureItem(File file) {
        // The match is on the path string, so a file listed with a full path never counts as the
        // camera tile.
        return "capture".equals(file.getPath());
    }

    /**
     * The picture at path, scaled down by a power of two while it stays at least reqWidth x
     * reqHeight; null when it cannot be read.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example: a 4000x3000 picture with 360x360 requested halves to 2000x1500, 1000x750 and
        // 500x375, all still at least 360. The next halving, 250, fails, so sample ends at 8 and
        // the decode is 500x375. An unreadable file ends the loop at once.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public void setAdapterItemListener(AdapterItemListener listener) {
        this.mAdapterItemListener = listener;
    }

    public ArrayList<String> getSelectArrayList() {
        return mSelectArrayList;
    }

    public void setSelectArrayList(ArrayList<String> selectArrayList) {
        // The reference is replaced, not copied, so the caller and the adapter share the list
        // afterwards.
        this.mSelectArrayList = selectArrayList;
    }

    /**
     * Whether tapping a picture selects it. When false, taps go to the grid's item click
     * listener.
     */
    protected boolean isSelectable() {
        return true;
    }

    @Override
    public void convert(ViewHolder helper, File file, int position) {
        View convertView = helper.getConvertView();
        final ImageView imageView = (ImageView) helper.getView(R.id.id_item_image);
        final ImageButton selectButton = (ImageButton) helper.getView(R.id.id_item_select);

        // The camera tile resets the scale type, colour filter and mark because a recycled view
        // may still carry a picture cell's state.
        if (isCaptureItem(file)) {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(android.R.drawable.ic_menu_camera);
            imageView.setColorFilter(null);
            selectButton.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapterItemListener != null) {
                        mAdapterItemListener.onCameraEnter();
                    }
                }
            });
            return;
        }

        int size = mContext.getResources().getDisplayMetrics().widthPixels / 3;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(decodeSampledBitmap(file.getAbsolutePath(), size, size));
        // The filter and mark are cleared here too because the view may have been recycled.
        if (!isSelectable()) {
            imageView.setColorFilter(null);
            selectButton.setVisibility(View.GONE);
            return;
        }

        final String path = file.getAbsolutePath();
        selectButton.setVisibility(View.VISIBLE);
        // The mark is recomputed from the list on every bind, so recycled views show the right
        // state.
        showSelected(imageView, selectButton, mSelectArrayList.contains(path));
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strings compare by value, so this toggle never adds the same path twice.
                if (mSelectArrayList.contains(path)) {
                    mSelectArrayList.remove(path);
                } else {
                    mSelectArrayList.add(path);
                }
                showSelected(imageView, selectButton, mSelectArrayList.contains(path));
                if (mAdapterItemListener != null) {
                    mAdapterItemListener.onAdapterItemClick(mSelectArrayList.size());
                }
            }
        };
        // The cell and its checkbox share one listener, so tapping either one toggles the same
        // state.
        convertView.setOnClickListener(toggle);
        selectButton.setOnClickListener(toggle);
    }

    private void showSelected(ImageView imageView, ImageButton selectButton, boolean selected) {
        if (selected) {
            selectButton.setImageResource(android.R.drawable.checkbox_on_background);
            // A semi-transparent black filter darkens a selected picture.
            imageView.setColorFilter(Color.parseColor("#77000000"));
        } else {
            selectButton.setImageResource(android.R.drawable.checkbox_off_background);
            imageView.setColorFilter(null);
        }
    }
}
