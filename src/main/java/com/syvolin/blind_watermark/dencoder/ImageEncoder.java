package com.syvolin.blind_watermark.dencoder;

import com.syvolin.blind_watermark.converter.Converter;
import com.syvolin.blind_watermark.util.Utils;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class ImageEncoder extends Encoder {
    public ImageEncoder(Converter converter) {
        super(converter);
    }

    @Override
    public void addWatermark(Mat src, String watermark) {
        // Here watermark is an image file path, read with the CV_8U flag.
        Mat w = Utils.read(watermark, CvType.CV_8U);
        converter.addImageWatermark(src, w);
    }


}
