/*
 * Runs the blind watermark engine under Robolectric on synthetic pictures written to a folder on
 * external storage. Each test builds a source with gradient, encodes with command-line style
 * arguments through BlindWatermark.tempMain or with TextEncoder, then decodes. A mark is judged by
 * the mean grey of the middle half of the decoded picture, compared with the decode of the
 * unmarked source. The tests reuse file names such as src.png and wm.png, which each test writes
 * before it reads them.
 */
package com.syvolin.blind_watermark;

import android.os.Environment;

import com.syvolin.blind_watermark.converter.DctConverter;
import com.syvolin.blind_watermark.dencoder.TextEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The blind watermark engine: encoding and decoding with DCT (and DFT), and its size/channel/text rules. */
@RunWith(RobolectricTestRunner.class)
public class BlindWatermarkTest {
    /**
     * Output folder path ending in a separator, so file names can be appended directly.
     */
    private String dir;

    @Before
    public void setUp() {
        // Stops every test at once if OpenCV's native libraries cannot be loaded.
        assertTrue(OpenCVLoader.initDebug());
        File d = new File(Environment.getExternalStorageDirectory(), "blind");
        d.mkdirs();
        dir = d.getPath() + File.separator;
    }

    /** A smooth colour gradient (the DCT mark hides in smooth pictures). */
    static String gradient(String path, int w, int h, int channels) {
        // Only 3 or 4 channels work here, because px[1] and px[2] are always written.
        Mat m = new Mat(h, w, CvType.makeType(CvType.CV_8U, channels));
        byte[] px = new byte[channels];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Values run from 0 to 253 for w = 128; the third channel stays within 64 to 190.
                px[0] = (byte) (x * 255 / w);
                px[1] = (byte) (y * 255 / h);
                px[2] = (byte) ((x + y) * 127 / (w + h) + 64);
                // A constant alpha of 200 in the four-channel case lets a test check that the
                // encoder drops that channel.
                if (channels == 4) px[3] = (byte) 200;
                m.put(y, x, px);
            }
        }
        Imgcodecs.imwrite(path, m);
        return path;
    }

    /** A white box of the given size on black. */
    private String box(String path, int w, int h) {
        Mat m = Mat.zeros(h, w, CvType.CV_8U);
        // Thickness -1 fills the rectangle and leaves a 2-pixel black border.
        Imgproc.rectangle(m, new Point(2, 2), new Point(w - 3, h - 3), Scalar.all(255), -1);
        Imgcodecs.imwrite(path, m);
        return path;
    }

    /** Mean grey of the middle half of a picture. */
    static double centre(String path) {
        Mat m = Imgcodecs.imread(path, Imgcodecs.IMREAD_GRAYSCALE);
        // Rect takes x, y, width and height: for 128×128 it is the 64×64 block starting at (32,
        // 32).
        return Core.mean(new Mat(m, new Rect(m.cols() / 4, m.rows() / 4, m.cols() / 2, m.rows() / 2))).val[0];
    }

    private static void run(String... args) {
        // Takes the same arguments the command line would.
        BlindWatermark.tempMain(args);
    }

    @Test
    public void dctMarksShowWhenDecodedAndAnUnmarkedPictureShowsNone() {
        String src = gradient(dir + "src.png", 128, 128, 3);
        run("decode", "-c", src, dir + "src_dec.png");
        Mat plain = Imgcodecs.imread(dir + "src_dec.png", Imgcodecs.IMREAD_UNCHANGED);
        // Decoding gives a one-channel picture at the source size.
        assertEquals(1, plain.channels());
        assertEquals(128, plain.cols());
        // Nothing hidden: the decode is almost uniformly white, centre and edges alike.
        assertTrue(Core.mean(plain).val[0] > 240);
        double none = centre(dir + "src_dec.png");
        assertTrue(none > 240);

        // An image mark, ASCII text and non-ASCII text are each checked the same way below.
        run("encode", "-ci", src, box(dir + "wm.png", 64, 42), dir + "ci.png");
        run("encode", "-ct", src, "Hi", dir + "ct.png");
        run("encode", "-ct", src, "水", dir + "cn.png");
        for (String name : new String[]{"ci", "ct", "cn"}) {
            Mat marked = Imgcodecs.imread(dir + name + ".png", Imgcodecs.IMREAD_UNCHANGED);
            assertEquals(128, marked.rows());
            assertEquals(3, marked.channels());
            run("decode", "-c", dir + name + ".png", dir + name + "_dec.png");
            // The mark's outline shows dark in the middle, where the watermark sits.
            assertTrue(name, centre(dir + name + "_dec.png") < none - 20);
        }

        // The app's calls give the same pictures as the command line.
        BlindWatermark.beginEncoder(src, dir + "wm.png", dir + "app.png");
        BlindWatermark.beginDecoder(dir + "app.png", dir + "app_dec.png");
        // Core.norm of two Mats is the norm of their difference, so 0 with a delta of 0 demands
        // identical pixels.
        assertEquals(0, Core.norm(Imgcodecs.imread(dir + "ci.png", -1), Imgcodecs.imread(dir + "app.png", -1)), 0);
        assertEquals(0, Core.norm(Imgcodecs.imread(dir + "ci_dec.png", -1), Imgcodecs.imread(dir + "app_dec.png", -1)), 0);
    }

    @Test
    public void dftOptionsRun() {
        // DFT stacks the watermark with its turned copy: the text (72 rows high) needs 144+ rows.
        String src = gradient(dir + "src.png", 128, 160, 3);
        // For DFT only sizes are checked: every output must keep the 128×160 source size.
        run("encode", "-fi", src, box(dir + "wm.png", 64, 20), dir + "fi.png");
        run("encode", "-ft", src, "Hi", dir + "ft.png");
        run("decode", "-f", dir + "fi.png", dir + "fi_dec.png");
        for (String name : new String[]{"fi", "ft", "fi_dec"}) {
            Mat out = Imgcodecs.imread(dir + name + ".png", -1);
            assertEquals(name, 128, out.cols());
            assertEquals(name, 160, out.rows());
        }
    }

    @Test
    public void oddSizesAreCroppedBackAndAFourthChannelIsDropped() {
        // 101×75 is odd in both directions and has four channels; the output must return to 101×75
        // with three channels.
        String src = gradient(dir + "odd.png", 101, 75, 4);
        // The decode of the unmarked odd picture is the baseline for both comparisons below.
        run("decode", "-c", src, dir + "odd_dec.png");
        run("encode", "-ci", src, box(dir + "wm.png", 50, 25), dir + "odd_ci.png");
        Mat out = Imgcodecs.imread(dir + "odd_ci.png", Imgcodecs.IMREAD_UNCHANGED);
        assertEquals(101, out.cols());
        assertEquals(75, out.rows());
        assertEquals(3, out.channels());
        // The padded decode still shows the mark: it differs clearly from the unmarked one.
        run("decode", "-c", dir + "odd_ci.png", dir + "odd_ci_dec.png");
        assertTrue(Math.abs(centre(dir + "odd_ci_dec.png") - centre(dir + "odd_dec.png")) > 20);

        // A grey picture keeps its one channel, and the mark.
        Imgcodecs.imwrite(dir + "grey.png", Imgcodecs.imread(src, Imgcodecs.IMREAD_GRAYSCALE));
        // Reuses the 50×25 wm.png written above.
        run("encode", "-ci", dir + "grey.png", dir + "wm.png", dir + "grey_ci.png");
        assertEquals(1, Imgcodecs.imread(dir + "grey_ci.png", -1).channels());
        run("decode", "-c", dir + "grey_ci.png", dir + "grey_dec.png");
        // Compared with the colour baseline odd_dec.png, since no grey baseline is decoded.
        assertTrue(Math.abs(centre(dir + "grey_dec.png") - centre(dir + "odd_dec.png")) > 20);
    }

    @Test
    public void asciiTextIsEmbeddedAsTextAndOtherTextAsADrawnPicture() {
        String src = gradient(dir + "src.png", 128, 128, 3);
        final List<String> calls = new ArrayList<String>();
        // Records each call and still calls through, so the encoding itself is unchanged.
        DctConverter recording = new DctConverter() {
            @Override
            public void addTextWatermark(Mat s, String text) {
                calls.add("text:" + text);
                super.addTextWatermark(s, text);
            }

            @Override
            public void addImageWatermark(Mat s, Mat watermark) {
                calls.add("image:" + watermark.channels());
                super.addImageWatermark(s, watermark);
            }
        };
        new TextEncoder(recording).encode(src, "Hi", dir + "ascii.png");
        // One call per colour channel, each drawing the text into a one-channel watermark.
        assertEquals("[text:Hi, image:1, text:Hi, image:1, text:Hi, image:1]", calls.toString());

        calls.clear();
        new TextEncoder(recording).encode(src, "a水", dir + "mixed.png");
        // With a non-ASCII character addTextWatermark is never called: the text reaches the
        // converter only as drawn one-channel pictures.
        assertEquals("[image:1, image:1, image:1]", calls.toString());

        // The decoded unmarked source is the baseline for both texts.
        run("decode", "-c", src, dir + "src_dec.png");
        for (String name : new String[]{"ascii", "mixed"}) {
            run("decode", "-c", dir + name + ".png", dir + name + "_dec.png");
            assertTrue(name, centre(dir + name + "_dec.png") < centre(dir + "src_dec.png") - 20);
        }
    }
}
