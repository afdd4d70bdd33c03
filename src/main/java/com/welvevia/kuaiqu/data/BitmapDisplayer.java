/*
 * Contract for showing either a Bitmap or a resource id in an ImageView.
 */
package com.welvevia.kuaiqu.data;

import android.graphics.Bitmap;
import android.widget.ImageView;

/*Bitmap装载接口*/
public interface BitmapDisplayer {
	void display(Bitmap bitmap, ImageView imageView);
	void display(int resId, ImageView imageView);
}
