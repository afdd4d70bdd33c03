/*
 * Declares forward and inverse transforms plus embedding and extracting image or text watermarks.
 */
package com.syvolin.blind_watermark.converter;

import org.opencv.core.Mat;

/**
 * 提取变化
 */
public interface Converter {
    Mat start(Mat ori);
    void inverse(Mat src);
    void addImageWatermark(Mat ori, Mat water);
    void addTextWatermark(Mat ori, String text);
    Mat showWatermark(Mat watermark);
}
