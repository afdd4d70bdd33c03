/*
 * A ViewPager with an inner adapter that makes one full-size ImageView per picture path, decoded
 * to about the screen's size. Pages are made when the pager asks for them and removed when it
 * drops them.
 */
package com.syvolin.moutianshuiyinwang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvolin.moutianshuiyinwang.adapter.CommonAdapter;

import java.util.ArrayList;

/**
 * Pager showing one picture per page.
 */
public class ShowPicturePager extends ViewPager {

    public ShowPicturePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One page per path of the given list, which it keeps (not a copy): after the list changes,
     * notifyDataSetChanged rebuilds the pages.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private Context mContext;
        private ArrayList<String> mPaths;

        public ViewPagerAdapter(Context context, ArrayList<String> paths) {
            this.mContext = context;
            this.mPaths = paths;
        }

        @Override
        public int getCount() {
            // A null list gives no pages.
            return mPaths == null ? 0 : mPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page's key object is the ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Decoded again each time a page is made, sampled to the screen's pixel size, so a
            // large photo is not loaded at full resolution.
            imageView.setImageBitmap(CommonAdapter.decodeSampledBitmap(mPaths.get(position), dm.widthPixels, dm.heightPixels));
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view lets its bitmap go with it; a revisited page decodes again.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so notifyDataSetChanged destroys and remakes them all
            // and shows edits to the path list.
            return POSITION_NONE;
        }
    }
}
