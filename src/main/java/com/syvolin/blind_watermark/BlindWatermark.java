/*
 * Chooses a transform and runs blind watermark embedding or extraction on image files after
 * loading OpenCV. beginEncoder and beginDecoder always use the cosine transform, and they do
 * nothing when OpenCVLoader.initDebug reports failure. tempMain reads a command, an option string
 * and file paths. From letters in the options it picks the transform and, for encoding, the image
 * or text encoder. help prints usage and ends the process, so no statement after a help call runs.
 */
package com.syvolin.blind_watermark;

import com.syvolin.blind_watermark.converter.Converter;
import com.syvolin.blind_watermark.converter.DctConverter;
import com.syvolin.blind_watermark.converter.DftConverter;
import com.syvolin.blind_watermark.dencoder.Decoder;
import com.syvolin.blind_watermark.dencoder.Encoder;
import com.syvolin.blind_watermark.dencoder.ImageEncoder;
import com.syvolin.blind_watermark.dencoder.TextEncoder;

import org.opencv.android.OpenCVLoader;

public class BlindWatermark {
    /**
     * Option letters are matched with contains on the option text after its first character, so
     * "-ct" selects the cosine transform with a text watermark.
     */
    private static final String IMAGE = "i";
    private static final String TEXT = "t";
    private static final String COSINE = "c";
    private static final String FOURIER = "f";

    public static void beginEncoder(String oriPic,String watermarkPic,String outPic){
        if (OpenCVLoader.initDebug()) {
            Converter converter = new DctConverter();
            Encoder encoder = new ImageEncoder(converter);
            encoder.encode(oriPic,watermarkPic,outPic);
        }
    }
    public static void beginDecoder(String ori,String watermark){
        if (OpenCVLoader.initDebug()) {   //加载opencv
            OpenCVLoader.initDebug();

            Converter converter = new DctConverter();
            Decoder decoder     = new Decoder(converter);
            decoder.decode(ori, watermark);
        }
    }

    /**
     * Expects args[0] as encode or decode, args[1] as the options, args[2] as the original image
     * and args[3] as the watermark or embedded image. When encoding, args[4] is the output path.
     */
    public static void tempMain(String[] args) {
        OpenCVLoader.initDebug();   //加载opencv

        //检测原始图、水印、处理后的图的参数
        if (args.length < 4) {
            help();
        }

        String options = args[1].substring(1);
        boolean useDFT = options.contains(FOURIER);  //不启用
        Converter converter;
        // Fourier is checked first, so options holding both f and c select DftConverter.
        if (useDFT) {
            converter = new DftConverter();
        } else if (options.contains(COSINE)) {
            converter = new DctConverter();    //DCT，离散余弦变换
        } else {
            converter = null;
            help();
        }

        Encoder encoder;
        Decoder decoder;
        switch (args[0]){
            case "encode":
                // Encoding also needs the output path.
                if (args.length < 5) {
                    help();
                }
                // i wins over t when both letters are present.
                if (options.contains(IMAGE)) {
                    encoder = new ImageEncoder(converter);
                } else if (options.contains(TEXT)) {
                    encoder = new TextEncoder(converter);
                } else {
                    encoder = null;
                    help();
                }

                encoder.encode(args[2], args[3], args[4]);   //原始图， 水印 ，生成的图片路径
                break;
            case "decode":
                decoder = new Decoder(converter);
                decoder.decode(args[2], args[3]);  //原始图， 生成的图片路径
                break;
            default:
                help();
        }
    }

    /**
     * Exits with status -1 right after printing, which is why callers need no return after calling
     * it.
     */
    private static void help(){
        System.out.println("Usage: java -jar BlindWatermark.jar <commands>\n" +
                "   commands: \n" +
                "       encode <option> <original image> <watermark> <embedded image>\n" +
                "       decode <option> <original image> <embedded image>\n" +
                "   encode options: \n" +
                "       -c discrete cosine transform\n" +
                "       -f discrete fourier transform (Deprecated)\n" +
                "       -i image watermark\n" +
                "       -t text  watermark\n" +
                "   decode options: \n" +
                "       -c discrete cosine transform\n" +
                "       -f discrete fourier transform (Deprecated)\n" +
                "   example: \n" +
                "       encode -ct foo.png test bar.png " +
                "      decode -c  foo.png bar.png");

        System.exit(-1);
    }
}
