/*
 * Embeds a watermark into an image file and writes the result to a new file. encode reads the
 * image and splits it into channels. For each of up to three channels, it runs the converter's
 * forward transform, calls the subclass's addWatermark on the transformed data, inverts the
 * transform, and merges the channels back. The converter is shared state set by the constructor or
 * the setter, so every channel goes through the same converter.
 */
package com.syvolin.blind_watermark.dencoder;

import com.syvolin.blind_watermark.converter.Converter;
import com.syvolin.blind_watermark.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;

public abstract class Encoder {
    Converter converter;

    Encoder(Converter converter) {
        this.converter = converter;
    }

    public Converter getConverter() {
        return converter;
    }

    public void setConverter(Converter converter) {
        this.converter = converter;
    }

    abstract public void addWatermark(Mat src, String watermark);

    public void encode(String inputImagePath, String watermark, String outputImagePath) {
        Mat src = Utils.read(inputImagePath, Imgcodecs.IMREAD_UNCHANGED);
        List<Mat> srcArr = new ArrayList<>(3);
        List<Mat> outArr = new ArrayList<>(3);
        Core.split(src, srcArr);
        Mat m;
        // Only the first three channels are processed; with an unchanged read a fourth channel such
        // as alpha is dropped from the output, and a grey picture keeps its one channel.
        for (int i = 0; i < Math.min(3, srcArr.size()); i++) {
            // clone gives the embedding and the inverse step their own buffer, separate from the
            // Mat that start returned.
            m = converter.start(srcArr.get(i)).clone();
            addWatermark(m, watermark);
            converter.inverse(m);
            outArr.add(i, m);
        }
        m = new Mat();
        Core.merge(outArr, m);
        // If the merged size differs from the source, only the top-left region with the source's
        // width and height is kept, so the output matches the input's dimensions.
        if (m.rows() != src.rows() || m.cols() != src.cols()) {
            m = new Mat(m, new Rect(0, 0, src.width(), src.height()));
        }
        Imgcodecs.imwrite(outputImagePath, m);
    }
}
