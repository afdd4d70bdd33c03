/*
 * An Encoder for text. ASCII strings go straight to the converter's text embedding; any other text
 * is first drawn into an image by Utils and embedded as an image watermark.
 */
package com.syvolin.blind_watermark.dencoder;

import com.syvolin.blind_watermark.converter.Converter;
import com.syvolin.blind_watermark.util.Utils;

import org.opencv.core.Mat;

public class TextEncoder extends Encoder {
    public TextEncoder(Converter converter) {
        super(converter);
    }

    @Override
    public void addWatermark(Mat src, String watermark) {
        if (Utils.isAscii(watermark)) converter.addTextWatermark(src, watermark);
        else {
            Mat w = Utils.drawNonAscii(watermark);
            converter.addImageWatermark(src, w);
        }
    }

}
