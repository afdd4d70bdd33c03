/*
 * Carries out the watermark steps in the Fourier domain on two-channel complex matrices. start
 * turns a single-channel image into a complex spectrum, and addImageWatermark adds a symmetric
 * watermark to it. inverse returns the real part scaled to 0..255, and showWatermark displays the
 * log magnitude.
 */
package com.syvolin.blind_watermark.converter;

import com.syvolin.blind_watermark.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * 提取变化   离散傅里叶变换  现在不用
 */
@Deprecated
public class DftConverter implements Converter {
    @Override
    public Mat start(Mat ori) {
        // The image becomes the real part and zeros the imaginary part, merged into the
        // two-channel input dft needs. ori is converted in place, but the spectrum comes back as a
        // new matrix.
        ori.convertTo(ori, CvType.CV_32FC1);

        List<Mat> spectrum = new ArrayList<Mat>(2);
        Mat complexImg = new Mat();
        spectrum.add (0, ori);
        spectrum.add (1, Mat.zeros (ori.size (), CvType.CV_32FC1));

        Core.merge(spectrum, complexImg);
        Core.dft(complexImg, complexImg);

        return complexImg;
    }

    @Override
    public void inverse(Mat src) {
        List<Mat> spectrum = new ArrayList<Mat>(2);
        Core.idft(src, src);
        Core.split(src, spectrum);

        Core.normalize (spectrum.get (0), src, 0, 255, Core.NORM_MINMAX, CvType.CV_8UC3);
    }

    @Override
    public void addImageWatermark(Mat src, Mat water) {
        List<Mat> spectrum = new ArrayList<Mat>(2);
        List<Mat> list = new ArrayList<Mat>(2);

        Mat mirror = new Mat();

        int padHorizontal = (src.cols() - water.cols()) >> 1;
        // Centres the watermark within half the height. For 512 rows and a 100-row watermark, (256
        // - 100) >> 1 = 78 rows go above and below, 256 in total.
        int padVertical = (src.rows()>>1) - water.rows();
        padVertical >>= 1;

        water.convertTo(water, CvType.CV_32FC1);
        Core.copyMakeBorder(water, water, padVertical, padVertical,
                padHorizontal, padHorizontal, Core.BORDER_CONSTANT);

        spectrum.add(0, water);

        // Flipping both axes and stacking the copy below mirrors the watermark through the centre
        // and doubles its height.
        Core.flip(water, mirror, -1);

        spectrum.add (1, mirror);
        Core.vconcat(spectrum, water);

        // The same matrix goes into both channels, so the real and imaginary parts get equal
        // values before being weighted by 8.
        list.add(0, water);
        list.add(1, water);
        Core.merge(list, water);

        Utils.fixSize(water, src);
        Core.addWeighted(water, 8, src, 1, 0, src);

        Core.split(src, spectrum);
    }

    @Override
    public void addTextWatermark(Mat src, String text) {
        addImageWatermark(src, Utils.drawNonAscii(text));
    }

    @Override
    public Mat showWatermark(Mat burnt) {
        List<Mat> spectrum = new ArrayList<Mat>(2);
        Mat mag = new Mat();

        Core.split(burnt, spectrum);
        Core.magnitude(spectrum.get(0), spectrum.get(1), mag);

        // Adding 1 before the log keeps zero magnitudes at 0 instead of minus infinity.
        Core.add(Mat.ones(mag.size(), CvType.CV_32FC1), mag, mag);
        Core.log(mag, mag);

        // Stretched to 0..255 while still float, so the detail survives the cut to 8 bits.
        Core.normalize(mag, mag, 0, 255, Core.NORM_MINMAX);
        mag.convertTo(mag, CvType.CV_8UC1);

        return mag;
    }
}
