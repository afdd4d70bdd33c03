package com.syvolin.blind_watermark.dencoder;

import com.syvolin.blind_watermark.converter.Converter;
import com.syvolin.blind_watermark.util.Utils;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class Decoder {
    Converter converter;

    public Decoder(Converter converter) {
        this.converter = converter;
    }

    /**
     * Writes the watermark hidden in the image, made visible by the converter, as an image.
     * The image is read in grayscale: the encoder adds the same watermark to each colour channel.
     */
    public void decode(String imagePath, String outputPath) {
        Mat src = Utils.read(imagePath, Imgcodecs.IMREAD_GRAYSCALE);
        Imgcodecs.imwrite(outputPath, converter.showWatermark(converter.start(src)));
    }
}
