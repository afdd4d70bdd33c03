/*
 * Embeds and extracts watermarks in the discrete cosine transform domain, working in place on
 * OpenCV matrices. start pads and transforms the image, and addImageWatermark blends a centred
 * watermark into the coefficients. inverse then turns the coefficients back into pixels.
 */
package com.syvolin.blind_watermark.converter;

import com.syvolin.blind_watermark.util.Utils;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * 提取变化  离散余弦变换
 */
public class DctConverter implements Converter {   //DFT、DWT、DCT不同的变换
    @Override
    public Mat start(Mat ori) {  //原始图
        // OpenCV's dct accepts only even sizes, so an odd dimension gets one zero column or row. A
        // 101 by 75 image becomes 102 by 76.
        if ((ori.cols() & 1) != 0) {                     //ori.cols()列
            Core.copyMakeBorder(ori, ori, 0, 0, 0, 1, Core.BORDER_CONSTANT, Scalar.all(0.0));
        }
        //奇数增加成偶数
        if ((ori.rows() & 1) != 0) {    //ori.rows()行
            Core.copyMakeBorder(ori, ori, 0, 1, 0, 0, Core.BORDER_CONSTANT, Scalar.all(0.0));
        }
        ori.convertTo(ori, CvType.CV_32FC1);   //转为32位浮点
        Core.dct(ori, ori);     //dct变换
        return ori;
    }

    @Override
    public void inverse(Mat src) {
        Core.idct(src, src);   //dct逆变换  还原
    }

    @Override
    public void addImageWatermark(Mat src, Mat watermark) {  //原图、水印
        // Raising pure-black pixels to 2 lets black strokes still shift the coefficients after
        // weighting instead of adding nothing.
        Mat mask = new Mat();
        //遮罩：水印中纯黑的像素改为2
        Core.inRange(watermark,
                new Scalar(0, 0, 0, 0),
                new Scalar(0, 0, 0, 0),
                mask);

        new Mat(watermark.size(),
                watermark.type(),
                new Scalar(2, 2, 2, 0)).copyTo(watermark, mask);

        watermark.convertTo(watermark, CvType.CV_32FC1);
        //水印位置居中
        int padVertical =
                ((src.rows() - watermark.rows()) >> 1);

        int padHorizontal =
                ((src.cols() - watermark.cols()) >> 1);

        Core.copyMakeBorder(watermark, watermark, padVertical, padVertical,
                padHorizontal, padHorizontal, Core.BORDER_CONSTANT, Scalar.all(0.0));  //上下左右 填充为0

        Utils.fixSize(watermark, src);
        // src becomes src plus 0.03 times the watermark, so a watermark value of 2 moves its
        // coefficient by 0.06.
        Core.addWeighted(watermark, 0.03, src, 1, 0, src);
    }

    @Override
    public void addTextWatermark(Mat src, String text) {
        addImageWatermark(src, Utils.drawNonAscii(text));
    }

    @Override
    public Mat showWatermark(Mat burnt) {
        burnt.convertTo(burnt, 41);

        Core.inRange(burnt,
                new Scalar(0, 0, 0, 0),
                new Scalar(16, 16, 16, 0),
                burnt);

        Core.normalize(burnt, burnt, 0, 255, Core.NORM_MINMAX, CvType.CV_8UC1);

        return  burnt;    //opencv里面的Mat
    }
}
