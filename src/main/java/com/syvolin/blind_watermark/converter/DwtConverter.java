/*
 * Satisfies the Converter interface with empty bodies. start and showWatermark return null, and
 * inverse and both watermark methods leave their arguments unchanged.
 */
package com.syvolin.blind_watermark.converter;

import org.opencv.core.Mat;

public class DwtConverter implements Converter {
    @Override
    public Mat start(Mat ori) {
        return null;
    }

    @Override
    public void inverse(Mat src) {

    }

    @Override
    public void addImageWatermark(Mat ori, Mat water) {

    }

    @Override
    public void addTextWatermark(Mat ori, String text) {

    }

    @Override
    public Mat showWatermark(Mat watermark) {
        return null;
    }
}
