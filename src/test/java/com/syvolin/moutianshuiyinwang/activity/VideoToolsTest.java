/*
 * Runs the app's video screens against the ffmpeg and ffprobe command-line tools of the test
 * machine. Input clips are generated by ffmpeg from lavfi test sources into external storage and
 * handed to the screens through a played picker result. Outputs in the app's videos folder are
 * checked by probing duration, size, rotation and streams, or by extracting the first frame as a
 * PNG. The screens work on other threads, so waitUntil alternates real sleeps with idling the main
 * looper until a condition holds. DeviceRetriever stands in for Robolectric's metadata retriever
 * so that a path naming no file fails.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.*;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.ffmpegcmd.FFmpegCmd;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.ui.view.HorizontalListView;
import com.syvolin.moutianshuiyinwang.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.ShadowToast.showedToast;

/** Real ffmpeg runs on tiny videos: combine, video watermark, crop, removal, download. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoToolsTest.DeviceRetriever.class)
public class VideoToolsTest {
    /** As on a device, a path that names no file is refused (Robolectric's own accepts any path). */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Only after the existence check does the base shadow answer, with metadata registered
         * through addMetadata.
         */
        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Throws IllegalArgumentException for a missing path, so lookups on files that are
            // gone fail instead of returning empty metadata.
            if (!new File(path).exists()) throw new IllegalArgumentException(path);
            super.setDataSource(path);
        }
    }

    /**
     * 160 by 120 at 10 frames per second; the pixel positions in the tests assume this size.
     */
    private static final String TESTSRC = "testsrc=size=160x120:rate=10";
    /**
     * All-black source, so any lit pixel in an output comes from the app.
     */
    private static final String BLACK = "color=c=black:size=160x120:rate=10";
    /**
     * A filter graph with two outputs: out0 becomes the video stream and out1 a sine tone that
     * becomes an audio stream.
     */
    private static final String SOUND = TESTSRC + "[out0];sine[out1]";
    private File videos;

    @Before
    public void setUp() {
        TestServer.ensure();
        // The app's start creates the videos folder; these tests open the screens directly.
        videos = new File(AllConstanceData.getNamePath(AllConstanceData.VideoPathName));
        // Does nothing when the folder already exists.
        videos.mkdirs();
    }

    /**
     * Runs a command with stderr merged into stdout. A non-zero exit fails the test and shows the
     * tool's output as the message.
     */
    private static String sh(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** A 1 s video (or a picture, at rate=1) of the lavfi source in the device's storage. */
    private static String video(String name, String source) throws Exception {
        String path = new File(Environment.getExternalStorageDirectory(), name).getPath();
        // -t 1 limits the length to one second, and -y overwrites a file left by an earlier run.
        sh("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, "-t", "1", "-pix_fmt", "yuv420p", path);
        return path;
    }

    private static String probe(File video, String entries) throws Exception {
        // nw=1:nk=1 prints only the values, one per line, so "stream=width,height" reads as
        // "80\n60".
        return sh("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", video.getPath());
    }

    private static Bitmap firstFrame(File video) throws Exception {
        String png = video.getPath() + ".png";
        // Writes the first frame beside the video as name.mp4.png and decodes it.
        sh("ffmpeg", "-v", "error", "-y", "-i", video.getPath(), "-frames:v", "1", png);
        return BitmapFactory.decodeFile(png);
    }

    /** Files of the videos folder named prefix...ext, oldest first. */
    private List<File> saved(String prefix, String ext) {
        String[] names = videos.list();
        // Sorted by name. For names with the same prefix and a fixed-width time stamp, that order
        // is creation order.
        Arrays.sort(names);
        List<File> out = new ArrayList<>();
        for (String n : names)
            if (n.startsWith(prefix) && n.endsWith(ext)) out.add(new File(videos, n));
        return out;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's worker threads run and the main looper take what they post, until cond holds. */
    private static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        // At most 600 rounds of a 20 ms sleep plus 50 ms of looper time, about 12 s of real
        // waiting before the timeout assert.
        for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    private static void waitForWorks(Activity a) throws InterruptedException {
        // peek leaves the intent in place, so the next line can take it and check its target.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(FinishedWatermarkActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Answers the video picker the screen opened last with the files, in order; returns its request. */
    private static Intent pick(Activity a, String... paths) {
        // Taking the request removes it, so the same picker is not answered twice.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
        assertEquals("video/*", ask.getType());
        // The first path starts the ClipData and the rest are appended, keeping the order in which
        // the screen lists them.
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(new File(paths[0])));
        for (int i = 1; i < paths.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(new File(paths[i]))));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, data);
        // Drops activities started while the result was handled, so later waits see only new
        // starts.
        shadowOf(a).clearNextStartedActivities();
        idle(100);
        return ask;
    }

    /**
     * Sends a down and an up at the tile's centre with holdMs of virtual time between them. A
     * short hold acts as a tap and a long one as a long press.
     */
    private static void touch(View list, View tile, long holdMs) {
        long t = SystemClock.uptimeMillis();
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static CombineVideoActivity combine() {
        CombineVideoActivity screen = Robolectric.buildActivity(CombineVideoActivity.class).setup().get();
        // 300 ms of idle let the screen's start-up work run; afterwards a picker request is
        // pending, as the first combine test reads.
        idle(300);
        return screen;
    }

    private static void save(CombineVideoActivity screen, int encoding) {
        screen.findViewById(R.id.saveButton).performClick();
        // The save button opens a popup, and the encoding is chosen by clicking soft_decode or
        // hard_decode inside it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(encoding).performClick();
    }

    private static void rect(Activity a, String... xywh) {
        int[] ids = {R.id.rect_x, R.id.rect_y, R.id.rect_width, R.id.rect_height};
        // Fields in the order x, y, width, height; the save click then checks them and starts the
        // job.
        for (int i = 0; i < 4; i++) ((EditText) a.findViewById(ids[i])).setText(xywh[i]);
        a.findViewById(R.id.save_video).performClick();
    }

    private static void pickAndRead(Activity a, String path) throws InterruptedException {
        a.findViewById(R.id.select_video).performClick();
        // Single-video screens must ask for one video. The default of true makes an absent extra
        // fail too.
        assertFalse(pick(a, path).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // The info label ends with the size once the video has been read.
        waitUntil(() -> ((TextView) a.findViewById(R.id.video_info)).getText().toString().endsWith("160 x 120"));
    }

    private static boolean lit(int c) {
        // A channel sum over 150 counts as lit, which black frames stay well below after encoding.
        return Color.red(c) + Color.green(c) + Color.blue(c) > 150;
    }

    private static boolean red(int c) {
        // Red within a margin, since encoding shifts colours slightly.
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    @Test
    public void combineMergesPickedVideosAndRestoresASpacedName() throws Exception {
        // A folder whose name has a space, so the first clip's path has one too.
        new File(Environment.getExternalStorageDirectory(), "my clips").mkdirs();
        String other = video("de.mp4", BLACK); // the space-free name of "d e.mp4" is another video's
        String a = video("my clips/a.mp4", SOUND), bc = video("b c.mp4", SOUND), c = video("c.mp4", SOUND), de = video("d e.mp4", SOUND);
        // Marks the first clip as rotated by 90 so the merge has a rotation to carry.
        addMetadata(a, METADATA_KEY_VIDEO_ROTATION, "90");
        CombineVideoActivity screen = combine();
        assertTrue(shadowOf(screen).peekNextStartedActivityForResult().intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        pick(screen, a, bc, c, de);
        HorizontalListView list = screen.findViewById(R.id.select_videos_list_view);
        VideoView player = screen.findViewById(R.id.vv);
        // Four picked clips plus the add tile.
        assertEquals(5, list.getAdapter().getCount());
        // A short touch on the second tile plays that clip.
        touch(list, list.getChildAt(1), 50);
        assertEquals(bc, shadowOf(player).getVideoPath());
        touch(list, list.getChildAt(4), 800); // the add tile has nothing to remove
        // A long press removes c.mp4 at index 2, leaving a, b c and d e, which is why the merge
        // lasts three seconds.
        touch(list, list.getChildAt(2), 800);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(screen.getString(R.string.cancel_select_success), ShadowToast.getTextOfLatestToast());

        // Robolectric decodes no video: a thumbnail frame is given under each name the merge may take.
        String next = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_COMBINE_ROTATED, "");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        // Drops the prefix and the final character to leave the time stamp, parsed to
        // milliseconds.
        long t = f.parse(next.substring(FileUtils.PREFIX_VIDEO_COMBINE_ROTATED.length(), next.length() - 1)).getTime();
        // Registers a frame under the name of each of the next 499 milliseconds, so a 16 by 12
        // thumbnail exists whenever the merge names its file.
        for (int i = 1; i < 500; i++) {
            File name = new File(videos, FileUtils.PREFIX_VIDEO_COMBINE_ROTATED + f.format(t + i) + ".mp4");
            ShadowMediaMetadataRetriever.addFrame(screen, Uri.fromFile(name), 1,
                    Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        }
        save(screen, R.id.soft_decode);
        waitForWorks(screen);
        assertEquals("恭喜!处理视频成功!", ShadowToast.getTextOfLatestToast());
        // The merge cleans up after it opens the works list: TS files, the unrotated file, the names.
        waitUntil(() -> saved("", ".ts").isEmpty() && saved("syw_combine", ".mp4").size() == 1 && new File(bc).exists());
        List<File> out = saved("syw_combine", ".mp4");
        // Three one-second clips remain after the removal.
        assertEquals(3.0, Double.parseDouble(probe(out.get(0), "format=duration")), 0.15);
        // The 90 set on the first clip appears in the output's side data as -90.
        assertEquals("-90", probe(out.get(0), "stream_side_data=rotation"));
        assertTrue(probe(out.get(0), "stream=codec_type").contains("audio"));
        // The thumbnail is saved at the output path without ".mp4", and width 16 matches the
        // registered frame.
        assertEquals(16, BitmapFactory.decodeFile(out.get(0).getPath().replace(".mp4", "")).getWidth());
        // The space-free copy of "b c.mp4" no longer exists.
        assertFalse(new File(bc.replace(" ", "")).exists());
        // "de.mp4" belonged to another video and is still there, as is "d e.mp4" under its own
        // name.
        assertTrue(new File(other).exists() && new File(de).exists());
    }

    @Test
    public void combineNeedsTwoVideosAndHardEncodingEndsInTheErrorToast() throws Exception {
        // "x y.mp4" has a space in its name.
        String a = video("a.mp4", TESTSRC), xy = video("x y.mp4", TESTSRC);
        CombineVideoActivity screen = combine();
        pick(screen, a);
        save(screen, R.id.soft_decode);
        // One video is too few, so save is refused with a toast.
        assertEquals("需选择1个以上视频才能合并！", ShadowToast.getTextOfLatestToast());

        // Opens the picker again to choose a new pair.
        screen.findViewById(R.id.play_select).performClick();
        pick(screen, xy, a);
        save(screen, R.id.hard_decode);
        // The hard encoding choice ends in this toast instead of the works screen.
        waitUntil(() -> showedToast("已取消处理任务操作!"));
        // The picked name comes back and the TS files go, whatever the result.
        waitUntil(() -> new File(xy).exists() && saved("", ".ts").isEmpty());
        // No merged file was kept, and no screen was started.
        assertTrue(saved("syw_combine", ".mp4").isEmpty());
        assertNull(shadowOf(screen).peekNextStartedActivity());

        // The spaced name first: its bit rate and rotation are read while it is renamed.
        save(screen, R.id.soft_decode);
        waitForWorks(screen);
        waitUntil(() -> new File(xy).exists() && saved("", ".ts").isEmpty() && saved("syw_combine", ".mp4").size() == 1);
        // Two one-second clips give two seconds.
        assertEquals(2.0, Double.parseDouble(probe(saved("syw_combine", ".mp4").get(0), "format=duration")), 0.15);
        assertTrue(new File(a).exists());
    }

    @Test
    public void cancellingThePickerLeavesAnEmptyListThatListAndSaveRefuse() {
        CombineVideoActivity screen = combine();
        // A cancelled picker returning null data leaves the list empty.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        screen.findViewById(R.id.combine).performClick();
        assertEquals("没有选择的视频可操作", ShadowToast.getTextOfLatestToast());
        save(screen, R.id.soft_decode);
        assertEquals("需选择1个以上视频才能合并！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void combineShowsProgressAndCancelStopsFfmpeg() throws Exception {
        // Two 30 s clips: re-encoding them lasts seconds, long enough to be watched and cancelled.
        String one = video("one.mp4", "testsrc=size=640x480:rate=25");
        String clip = new File(Environment.getExternalStorageDirectory(), "long.mp4").getPath();
        // The one-second clip plus 29 loops makes 30 seconds, copied without re-encoding.
        sh("ffmpeg", "-v", "error", "-y", "-stream_loop", "29", "-i", one, "-c", "copy", clip);
        // Sets a 30000 ms duration, the value the progress percentage is computed against.
        addMetadata(clip, METADATA_KEY_DURATION, "30000");
        CombineVideoActivity screen = combine();
        pick(screen, clip, clip);
        save(screen, R.id.soft_decode);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // Waits until FFmpegCmd reports more than 3 s of processed time, so the progress is past
        // zero.
        waitUntil(() -> FFmpegCmd.nativeGetCurrTime() > 3000);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        long before = FFmpegCmd.nativeGetCurrTime();
        idle(1100);
        long after = FFmpegCmd.nativeGetCurrTime();
        String msg = shadowOf(dialog).getMessage().toString();
        assertTrue(msg, msg.startsWith("正在处理视频，当前进度:") && msg.endsWith("%"));
        // The percentage is the position over the two clips' 60 s.
        int percent = Integer.parseInt(msg.substring(msg.indexOf(':') + 1, msg.length() - 1));
        // Percent is the position in ms over 60000 times 100, that is position / 600. For example,
        // 4200 ms gives 7, so the shown value must lie between the readings taken before and after
        // the 1.1 s wait.
        assertTrue(msg + " " + before + ".." + after, percent >= before / 600 && percent <= after / 600);

        // The dialog's negative button cancels the running job.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> showedToast("已取消处理任务操作!"));
        assertFalse(dialog.isShowing());
        waitUntil(() -> saved("", ".ts").isEmpty() && saved("syw_combine", ".mp4").isEmpty());
        // No success toast was ever shown after cancelling.
        assertFalse(showedToast("恭喜!处理视频成功!"));
    }

    @Test
    public void videoWatermarkPutsTextOrPictureAtTheBottomRight() throws Exception {
        VideoMainActivity screen = Robolectric.buildActivity(VideoMainActivity.class).setup().get();
        screen.findViewById(R.id.save_video).performClick();
        // Saving before a pick is refused with a toast.
        assertEquals("请先选择视频！", ShadowToast.getTextOfLatestToast());
        pickAndRead(screen, video("black.mp4", BLACK));
        screen.findViewById(R.id.save_video).performClick();
        waitForWorks(screen);
        Bitmap text = firstFrame(saved(FileUtils.PREFIX_VIDEO, ".mp4").get(0));
        assertFalse(lit(text.getPixel(20, 20)));
        boolean marked = false;
        // The bottom-right region, x 100 to 159 and y 80 to 119, of the 160 by 120 frame.
        for (int y = 80; y < 120; y++) for (int x = 100; x < 160; x++) marked |= lit(text.getPixel(x, y));
        assertTrue(marked);

        screen.findViewById(R.id.select_watermark).performClick();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SelectWatermarkPictureActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("video", ask.getStringExtra("activity_tag"));
        Bundle chosen = new Bundle();
        // A 40 by 20 red PNG made by ffmpeg as one image serves as the picture watermark.
        chosen.putString("Shuiyin_Path", video("red.png", "color=c=red:size=40x20:rate=1"));
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("All_Shuiyin", chosen));
        // Drops the picker request, so waitForWorks waits for the new start.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.save_video).performClick();
        waitForWorks(screen);
        // In name order the second file is the later save.
        Bitmap pic = firstFrame(saved(FileUtils.PREFIX_VIDEO, ".mp4").get(1));
        // (130, 100) lies in the bottom right, while (130, 60) above it and (90, 100) left of it
        // must not be red, so the mark stays in the corner.
        assertTrue(red(pic.getPixel(130, 100)));
        assertFalse(red(pic.getPixel(130, 60)) || red(pic.getPixel(90, 100)));
    }

    @Test
    public void cropAndRemovalCheckTheRectangleAndWorkInsideIt() throws Exception {
        CropVideoActivity crop = Robolectric.buildActivity(CropVideoActivity.class).setup().get();
        rect(crop, "10", "20", "80", "60");
        assertEquals("请先选择视频！", ShadowToast.getTextOfLatestToast());
        pickAndRead(crop, video("a.mp4", TESTSRC));
        // An empty y field.
        rect(crop, "10", "", "80", "60");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请填写完整"));
        // x 90 plus width 80 is 170, past the 160 width.
        rect(crop, "90", "20", "80", "60");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("区域超出"));
        // A zero width is refused the same way.
        rect(crop, "10", "20", "0", "60");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("区域超出"));
        // Valid: 10 + 80 = 90 fits in 160, and 20 + 60 = 80 fits in 120.
        rect(crop, "10", "20", "80", "60");
        waitForWorks(crop);
        // The cropped output is exactly the rectangle's size.
        assertEquals("80\n60", probe(saved(FileUtils.PREFIX_VIDEO_CROP, ".mp4").get(0), "stream=width,height"));

        MainRepaintVideoActivity repaint = Robolectric.buildActivity(MainRepaintVideoActivity.class).setup().get();
        File note = new File(Environment.getExternalStorageDirectory(), "note.txt");
        // An empty file that is no video, so reading it fails with a toast.
        new FileOutputStream(note).close();
        repaint.findViewById(R.id.select_video).performClick();
        pick(repaint, note.getPath());
        waitUntil(() -> showedToast("无法读取该视频！"));
        // A black clip with a filled white 20 by 20 box at (40, 40).
        String box = video("box.mp4", BLACK + ",drawbox=x=40:y=40:w=20:h=20:color=white:t=fill");
        pickAndRead(repaint, box);
        // The rectangle from 35 to 65 covers the box from 40 to 60 with a margin.
        rect(repaint, "35", "35", "30", "30");
        waitForWorks(repaint);
        Bitmap frame = firstFrame(saved(FileUtils.PREFIX_VIDEO_REPAINT, ".mp4").get(0));
        // Removal keeps the full frame size.
        assertEquals(160, frame.getWidth());
        assertEquals(120, frame.getHeight());
        // The box centre at (50, 50) is no longer lit.
        assertFalse(lit(frame.getPixel(50, 50)));
    }

    @Test
    public void oneKeyDownloadsTheVideoOfASharedLink() throws Exception {
        DouyinMainActivity screen = Robolectric.buildActivity(DouyinMainActivity.class).setup().get();
        EditText link = screen.findViewById(R.id.share_link);
        screen.findViewById(R.id.download_video).performClick();
        assertEquals("请粘贴视频的分享链接！", ShadowToast.getTextOfLatestToast());
        // Read from a system property, so the links point at whichever server it names.
        String host = System.getProperty("syw.http.host");
        // A path with no video behind it: the download fails with a toast and leaves no file.
        link.setText(host + "/share/none");
        screen.findViewById(R.id.download_video).performClick();
        waitUntil(() -> showedToast("下载失败，链接无法使用！"));
        assertTrue(saved(FileUtils.PREFIX_VIDEO_DOWNLOAD, "").isEmpty());

        // The link sits inside surrounding share text, so the screen has to find the address
        // within it.
        link.setText("3.05 复制打开抖音，看看【小明的作品】周末去海边 " + host + "/share/v1001 复制此链接，打开Dou音搜索");
        screen.findViewById(R.id.download_video).performClick();
        waitForWorks(screen);
        File out = saved(FileUtils.PREFIX_VIDEO_DOWNLOAD, ".mp4").get(0);
        assertTrue(Double.parseDouble(probe(out, "format=duration")) > 0);
    }

    @Test
    public void bitRateAndRotationArgumentsFollowTheMetadata() throws Exception {
        CombineVideoActivity screen = Robolectric.buildActivity(CombineVideoActivity.class).setup().get();
        String v = Environment.getExternalStorageDirectory() + "/";
        // Empty files suffice, because DeviceRetriever checks only existence and the shadow serves
        // the registered metadata.
        for (String name : new String[]{"high", "low", "none", "r90"}) new File(v + name + ".mp4").createNewFile();
        addMetadata(v + "high.mp4", METADATA_KEY_BITRATE, "2500000");
        addMetadata(v + "low.mp4", METADATA_KEY_BITRATE, "1000");
        // 2500000 is reported as "2500k" and 1000 as "1k". A file with no bit rate also gives
        // "1k".
        assertEquals("2500k", screen.getVideoBitRate(v + "high.mp4"));
        assertEquals("1k", screen.getVideoBitRate(v + "low.mp4"));
        assertEquals("1k", screen.getVideoBitRate(v + "none.mp4"));
        // Robolectric answers "0" for a rotation nobody set.
        addMetadata(v + "r90.mp4", METADATA_KEY_VIDEO_ROTATION, "90");
        // A rotation of 90 comes back as 270, and an unset one as 360.
        assertEquals(270, screen.getVideoDegree(v + "r90.mp4"));
        assertEquals(360, screen.getVideoDegree(v + "none.mp4"));
    }
}
