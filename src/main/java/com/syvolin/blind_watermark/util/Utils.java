package com.syvolin.blind_watermark.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.charset.StandardCharsets;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

public class Utils {
    /**
     * Reads an image with the imread flags (-1 unchanged, 0 grayscale).
     */
    public static Mat read(String path, int flags) {
        Mat mat = Imgcodecs.imread(path, flags);
        if (mat.empty()) {
            throw new IllegalArgumentException("Cannot read image: " + path);
        }
        return mat;
    }

    /**
     * Pads the watermark with zeros at the right and bottom to the size of src.
     */
    public static void fixSize(Mat watermark, Mat src) {
        Core.copyMakeBorder(watermark, watermark, 0, src.rows() - watermark.rows(),
                0, src.cols() - watermark.cols(), Core.BORDER_CONSTANT, Scalar.all(0.0));
    }

    public static boolean isAscii(String text) {
        return StandardCharsets.US_ASCII.newEncoder().canEncode(text);
    }

    /**
     * Any text in white on black, drawn with the system's sans-serif font, which has the CJK glyphs
     * that OpenCV's font lacks.
     */
    public static Mat drawNonAscii(String text) {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 48);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics().getFontMetrics(font);
        int width = metrics.stringWidth(text) + 8;
        int height = metrics.getHeight() + 8;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = image.createGraphics();
        graphics.setFont(font);
        graphics.setColor(Color.WHITE);
        graphics.drawString(text, 4, 4 + metrics.getAscent());
        graphics.dispose();
        Mat mat = new Mat(height, width, CvType.CV_8U);
        mat.put(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        return mat;
    }
}
