/*
 * Feeds a horizontal strip whose count is the size of the path list plus one, with a "+" tile in
 * the last position. Two view types keep recycled ImageViews and TextViews apart, and getView
 * still checks convertView's class before reusing it. Thumbnails are decoded as pictures first and
 * fall back to a video frame.
 */
package com.syvolin.moutianshuiyinwang.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The thumbnails of the chosen pictures (or videos), then one "add" tile at position ==
 * size of the list.
 */
public class HorizontalListViewAdapter extends BaseAdapter {

    /** Tile side in dp. */
    private static final int TILE_SIZE_DP = 80;

    private Context mContext;
    /**
     * Held by reference. setImgPath swaps it without notifying, so the caller has to call
     * notifyDataSetChanged for the strip to redraw.
     */
    private ArrayList<String> mImgPath;

    public HorizontalListViewAdapter(Context context, ArrayList<String> imgPath) {
        mContext = context;
        mImgPath = imgPath;
    }

    public void setImgPath(ArrayList<String> imgPath) {
        mImgPath = imgPath;
    }

    @Override
    public int getCount() {
        return mImgPath.size() + 1;
    }

    /**
     * The path at position, or null for the add tile.
     */
    @Override
    public Object getItem(int position) {
        return position < mImgPath.size() ? mImgPath.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < mImgPath.size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 80 dp converted to pixels: at density 3.0 the tile is 240 px and the padding, a
        // twentieth of that, is 12 px.
        int size = (int) (TILE_SIZE_DP * mContext.getResources().getDisplayMetrics().density);
        int padding = size / 20;
        // The position equal to the list size is the add tile; getItem returns null for it.
        if (position == mImgPath.size()) {
            TextView add = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
            add.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            add.setPadding(padding, padding, padding, padding);
            add.setGravity(Gravity.CENTER);
            add.setText("+");
            add.setTextSize(36);
            add.setTextColor(Color.WHITE);
            add.setBackgroundColor(0x66000000);
            return add;
        }
        ImageView img = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        img.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        img.setPadding(padding, padding, padding, padding);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageBitmap(getThumbnail(mImgPath.get(position), size));
        return img;
    }

    /**
     * A picture decoded at a reduced size, or a frame of a video; null when neither can be read.
     */
    private Bitmap getThumbnail(String path, int size) {
        Bitmap picture = CommonAdapter.decodeSampledBitmap(path, size, size);
        // BitmapFactory cannot decode video files, so they get null here and fall back to a
        // mini-kind frame thumbnail.
        return picture != null ? picture : ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
