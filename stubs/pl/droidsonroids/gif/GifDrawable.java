/*
 * Stand-in for the android-gif-drawable library's GifDrawable (the members this app calls): the
 * GIF's frames and delays are decoded with the JDK's ImageIO, and the drawable plays them through
 * its callback's scheduling. The real one needs native files built for Android, not available here.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

public class GifDrawable extends Drawable {

    /**
     * A frame without a delay, or with 10 ms, is shown for 100 ms, as browsers do.
     */
    private static final int DEFAULT_FRAME_DELAY = 100;

    private final int mWidth;
    private final int mHeight;
    private final Bitmap[] mFrames;
    private final int[] mDelays;
    private int mCurrentFrame = 0;
    private boolean mScheduled = false;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Wraps to frame 0 after the last frame, so playback loops without end; the library's
     * GifDrawable honours the GIF's loop count.
     */
    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            mScheduled = false;
            mCurrentFrame = (mCurrentFrame + 1) % mFrames.length;
            invalidateSelf();
        }
    };

    /**
     * Each frame is kept whole: drawn over what the frames before it left, after their disposal.
     *
     * @throws IOException when the file cannot be read or is not a GIF
     */
    public GifDrawable(File file) throws IOException {
        // Every frame is decoded here, up front, and kept as its own bitmap, where the library's
        // GifDrawable decodes natively into one reused buffer as it plays.
        ImageInputStream in = ImageIO.createImageInputStream(file);
        if (in == null) {
            throw new IOException("cannot read " + file);
        }
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("not a picture: " + file);
            }
            ImageReader reader = readers.next();
            if (!"gif".equalsIgnoreCase(reader.getFormatName())) {
                throw new IOException("not a GIF: " + file);
            }
            try {
                reader.setInput(in, false);
                int count = reader.getNumImages(true);
                if (count <= 0) {
                    throw new IOException("no frame in " + file);
                }
                int width = 0;
                int height = 0;
                IIOMetadata streamData = reader.getStreamMetadata();
                if (streamData != null) {
                    Node screen = child(streamData.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                    width = intAttribute(screen, "logicalScreenWidth", 0);
                    height = intAttribute(screen, "logicalScreenHeight", 0);
                }
                if (width <= 0 || height <= 0) {
                    width = reader.getWidth(0);
                    height = reader.getHeight(0);
                }
                mWidth = width;
                mHeight = height;
                mFrames = new Bitmap[count];
                mDelays = new int[count];

                int[] canvas = new int[width * height];
                for (int i = 0; i < count; i++) {
                    java.awt.image.BufferedImage image = reader.read(i);
                    Node frameData = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                    Node descriptor = child(frameData, "ImageDescriptor");
                    Node control = child(frameData, "GraphicControlExtension");
                    int left = intAttribute(descriptor, "imageLeftPosition", 0);
                    int top = intAttribute(descriptor, "imageTopPosition", 0);
                    String disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
                    int delay = intAttribute(control, "delayTime", 0) * 10;
                    mDelays[i] = delay <= 10 ? DEFAULT_FRAME_DELAY : delay;

                    int[] previous = "restoreToPrevious".equals(disposal) ? canvas.clone() : null;
                    int w = image.getWidth();
                    int h = image.getHeight();
                    int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            int argb = pixels[y * w + x];
                            int cx = left + x;
                            int cy = top + y;
                            if ((argb >>> 24) != 0 && cx < width && cy < height) {
                                canvas[cy * width + cx] = argb;
                            }
                        }
                    }
                    mFrames[i] = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);

                    if ("restoreToBackgroundColor".equals(disposal)) {
                        for (int y = top; y < Math.min(height, top + h); y++) {
                            for (int x = left; x < Math.min(width, left + w); x++) {
                                canvas[y * width + x] = 0;
                            }
                        }
                    } else if (previous != null) {
                        canvas = previous;
                    }
                }
            } finally {
                reader.dispose();
            }
        } catch (RuntimeException e) {
            throw new IOException("cannot decode " + file, e);
        } finally {
            in.close();
        }
    }

    private static Node child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    private static int intAttribute(Node node, String name, int defaultValue) {
        if (node == null || node.getAttributes().getNamedItem(name) == null) {
            return defaultValue;
        }
        return Integer.parseInt(node.getAttributes().getNamedItem(name).getNodeValue());
    }

    public int getNumberOfFrames() {
        return mFrames.length;
    }

    /**
     * The sum of all frame delays, in milliseconds.
     */
    public int getDuration() {
        int duration = 0;
        for (int delay : mDelays) {
            duration += delay;
        }
        return duration;
    }

    /**
     * Makes frame index the current one and returns a copy of it.
     */
    public Bitmap seekToFrameAndGet(int index) {
        mCurrentFrame = Math.max(0, Math.min(mFrames.length - 1, index));
        invalidateSelf();
        return mFrames[mCurrentFrame].copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Draws the current frame over the bounds and, while a view holds the drawable, asks for the
     * next frame after the current frame's delay.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mFrames[mCurrentFrame], null, getBounds(), mPaint);
        // Frames advance only through the drawable callback's scheduleSelf, so with no callback
        // set the animation stands still; the library's GifDrawable times its frames on its own
        // executor.
        if (mFrames.length > 1 && !mScheduled && getCallback() != null) {
            mScheduled = true;
            scheduleSelf(mNextFrame, SystemClock.uptimeMillis() + mDelays[mCurrentFrame]);
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        if (!visible) {
            unscheduleSelf(mNextFrame);
            mScheduled = false;
        }
        return super.setVisible(visible, restart);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
