package com.syvolin.moutianshuiyinwang.ui.view;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Makes the image views of the home page's advert carousel.
 */
public class ViewFactory {

    /**
     * An ImageView filled, cropped to fit, with the picture at url. The picture is loaded through
     * universal-image-loader, which must have been configured (ShowMainPager does that), and its
     * stub, empty and error images stand in until or unless the picture arrives.
     */
    public static ImageView getImageView(Context context, String url) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(url, imageView);
        return imageView;
    }
}
