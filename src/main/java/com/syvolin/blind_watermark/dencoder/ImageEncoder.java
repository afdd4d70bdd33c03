/*
 * An Encoder whose watermark string is an image file path; the loaded grayscale image is passed to
 * the converter's image embedding for each channel.
 */
package com.syvolin.blind_watermark.dencoder;

import com.syvolin.blind_watermark.converter.Converter;
import com.syvolin.blind_watermark.util.Utils;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class ImageEncoder extends Encoder {
    public ImageEncoder(Converter converter) {
        super(converter);
    }

    @Override
    public void addWatermark(Mat src, String watermark) {
        // Here watermark is an image file path, read in grayscale.
        Mat w = Utils.read(watermark, Imgcodecs.IMREAD_GRAYSCALE);
        converter.addImageWatermark(src, w);
    }


}
