/*
 * Robolectric tests of PDFViewActivity and of the PdfWatermarkUtil helper. Test PDFs and PNGs are
 * written to external storage with the com.lowagie PDF library, the screen is opened from the main
 * tile, and files are fed back through receiveResult as if the user had picked them. A save writes
 * a new PDF into the app's output folder. The tests read that file back with PdfReader and a regex
 * over each page's content stream to find where the image was placed. shownOnPage turns the
 * overlay's position on screen into page units so it can be compared with those written
 * coordinates.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.textpdf.PdfWatermarkUtil;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.template.CustomizeMainActivity;
import com.syvolin.moutianshuiyinwang.ui.view.ImgWaterMarkImageView;
import com.syvolin.moutianshuiyinwang.ui.view.VerticalSeekBar;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PDF screen: sample, picking, edit and watermark choice, saving pages, and PdfWatermarkUtil. */
@RunWith(RobolectricTestRunner.class)
public class PdfWatermarkTest {
    /** itext writes a placed image as "w 0 0 h x y cm /name Do". */
    private static final Pattern PLACED = Pattern.compile("([-\\d.]+) 0 0 ([-\\d.]+) ([-\\d.]+) ([-\\d.]+) cm\\s*/\\w+ Do");
    /**
     * Default test page size in PDF points: 200 × 150, a 4:3 landscape page, also used as the
     * expected preview ratio and page bounds.
     */
    private static final float PW = 200, PH = 150;

    @Before
    public void setUp() {
        TestServer.ensure();
        // Storage permission is granted for every test because the tests write and read files
        // under external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TestServer.STORAGE);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static File pdf(String name, int pages) throws Exception {
        return pdf(name, pages, new Rectangle(PW, PH));
    }

    /**
     * Writes a PDF with the given page size and one paragraph per page. The tests assert the page
     * count equals pages, e.g. 3 for openWith(3).
     */
    private static File pdf(String name, int pages, Rectangle size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Document doc = new Document(size);
        PdfWriter.getInstance(doc, new FileOutputStream(f));
        doc.open();
        for (int i = 1; i <= pages; i++) {
            doc.newPage();
            doc.add(new Paragraph("page " + i));
        }
        doc.close();
        return f;
    }

    /** The main screen's PDF tile, as the user opens it (the main screen makes the app's folders). */
    private static PDFViewActivity openFromTile() {
        // Building the main screen first gives the app's folders, which saving and the output
        // listing depend on, a chance to be made.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle(300);
        main.findViewById(R.id.water_pdf_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PDFViewActivity.class.getName(), next.getComponent().getClassName());
        // The PDF screen is built from the exact intent the tile started, so it gets the same
        // extras a real launch would.
        PDFViewActivity a = Robolectric.buildActivity(PDFViewActivity.class, next).setup().get();
        idle(100);
        return a;
    }

    private static void pick(PDFViewActivity a, File f) {
        a.findViewById(R.id.pickFile).performClick();
        // startActivityForResult is recorded both in the for-result list and in the plain started
        // queue; getNextStartedActivity drains the plain copy so later started-screen checks do
        // not see this intent.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
        assertEquals("application/pdf", ask.getType());
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle(100);
    }

    private static PDFViewActivity openWith(int pages) throws Exception {
        PDFViewActivity a = openFromTile();
        pick(a, pdf("doc" + pages + ".pdf", pages));
        return a;
    }

    private static PDFView view(Activity a) {
        return a.findViewById(R.id.pdfView);
    }

    private static ImgWaterMarkImageView overlay(Activity a) {
        return a.findViewById(R.id.pdf_water_mark);
    }

    private static Bitmap overlayBitmap(Activity a) {
        return ((BitmapDrawable) overlay(a).getWaterMarkDrawable()).getBitmap();
    }

    /**
     * The 400 ms idle lets the edit panel's preview and overlay finish laying out before callers
     * read positions.
     */
    private static void edit(Activity a) {
        a.findViewById(R.id.edit_model).performClick();
        idle(400);
    }

    private static void range(Activity a, String from, String end) {
        ((EditText) a.findViewById(R.id.edit_from)).setText(from);
        ((EditText) a.findViewById(R.id.edit_end)).setText(end);
    }

    private static File[] outputs() {
        // Lists the output folder's PDFs, or an empty array when the folder does not exist. The
        // list is sorted by path so that save can take the last entry as the file just written,
        // which relies on output names sorting in the order they are written.
        File[] files = new File(AllConstanceData.getNamePath("水印王")).listFiles((d, n) -> n.endsWith(".pdf"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** Taps save and waits for the finished screen; returns the PDF the save wrote. */
    private static File save(PDFViewActivity a) throws Exception {
        // Saving runs off the main thread, so each try sleeps 20 ms of real time and then idles
        // 100 ms of looper time. That is up to 100 tries, about 2 s of real time, until a started
        // screen appears. The save then must have added exactly one file.
        int before = outputs().length;
        a.findViewById(R.id.save_pdf_watearmark).performClick();
        for (int i = 0; i < 100 && shadowOf(a).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertEquals(FinishedWatermarkActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        File[] after = outputs();
        assertEquals(before + 1, after.length);
        return after[after.length - 1];
    }

    /** Per page of the file: {w, h, x, y} of the image placed on it, or null. */
    private static List<float[]> stamps(File f) throws Exception {
        // Page content is decoded as ISO-8859-1 so that each byte maps to one char for the regex.
        // Only the first placement per page is read; e.g. "100 0 0 50 20 30 cm /img0 Do" gives
        // {100, 50, 20, 30}.
        PdfReader r = new PdfReader(f.getAbsolutePath());
        List<float[]> out = new ArrayList<>();
        for (int p = 1; p <= r.getNumberOfPages(); p++) {
            Matcher m = PLACED.matcher(new String(r.getPageContent(p), "ISO-8859-1"));
            out.add(m.find() ? new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)),
                    Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))} : null);
        }
        r.close();
        return out;
    }

    /**
     * Concatenates the 1-based numbers of pages that carry an image, e.g. pages 2 and 3 give "23",
     * and a file with no stamped page gives "".
     */
    private static String stampedPages(File f) throws Exception {
        StringBuilder s = new StringBuilder();
        List<float[]> st = stamps(f);
        for (int i = 0; i < st.size(); i++) {
            if (st.get(i) != null) s.append(i + 1);
        }
        return s.toString();
    }

    private static File png(String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void tileShowsTheSampleAndEditRefusesIt() {
        // The tile opens a one-page sample, and edit mode refuses it with a toast while the bottom
        // edit panel stays hidden.
        PDFViewActivity a = openFromTile();
        assertEquals(1, view(a).getPageCount());
        a.findViewById(R.id.edit_model).performClick();
        assertEquals("范例PDF，请选择其他PDF!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bottom_edit_layout).getVisibility());
    }

    @Test
    public void pickingShowsAPdfAndRefusesOtherOrGoneFiles() throws Exception {
        PDFViewActivity a = openWith(3);
        assertEquals(3, view(a).getPageCount());
        // The title ends with the file name and the current/total pages, "1 / 3".
        assertTrue(a.getTitle().toString().endsWith("doc3.pdf 1 / 3"));

        File text = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        // An empty .txt file is picked to hit the not-a-PDF toast, and a path that was never
        // created hits the missing-file toast; neither replaces the open 3-page document.
        new FileOutputStream(text).close();
        pick(a, text);
        assertEquals("请选择PDF，此文件非PDF格式.", ShadowToast.getTextOfLatestToast());
        pick(a, new File(Environment.getExternalStorageDirectory(), "gone.pdf"));
        assertEquals("此文件是空，可能已经被删除", ShadowToast.getTextOfLatestToast());
        assertEquals(3, view(a).getPageCount());
    }

    @Test
    public void editShowsPagesPreviewAndCentredWatermarkThatOptionsAndAlphaChange() throws Exception {
        File pic = png("red.png", 80, 40, Color.RED);
        PDFViewActivity a = openWith(3);
        // jumpTo is zero-based, so 1 is the second page, which the "only this page" label then
        // names as page 2.
        view(a).jumpTo(1);
        edit(a);
        assertEquals("水印指定页(共3页):", ((TextView) a.findViewById(R.id.watermark_method_title)).getText().toString());
        assertEquals("1", ((EditText) a.findViewById(R.id.edit_from)).getText().toString());
        assertEquals("3", ((EditText) a.findViewById(R.id.edit_end)).getText().toString());
        assertEquals("单此页(第2页）", ((TextView) a.findViewById(R.id.only)).getText().toString());
        ImageView page = a.findViewById(R.id.pdf_one_page);
        // The preview is as wide as the PDF view, and its height is scaled by PH/PW, e.g. w = 400
        // gives h = 300. The overlay's centre point sits at the centre of that preview.
        int w = view(a).getWidth(), h = (int) (w * PH / PW);
        assertEquals(w, page.getLayoutParams().width);
        assertEquals(h, page.getLayoutParams().height);
        assertEquals(w, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        ImgWaterMarkImageView mark = overlay(a);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(w / 2, mark.getCenterPoint().x, 0);
        assertEquals(h / 2, mark.getCenterPoint().y, 0);
        // The drawn watermark's left edge plus half its width must equal the preview's centre
        // within half a pixel.
        assertEquals(w / 2, mark.mViewMinX + mark.mViewWidth / 2, 0.5);

        // Option 0: the text settings; confirm makes a text watermark.
        a.findViewById(R.id.select_pdf_watermark).performClick();
        // Item 0 of the choice dialog opens the text settings dialog, and confirming it stores the
        // text and the word watermark type.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.wm_setting_text)).setText("PDF");
        settings.findViewById(R.id.wm_setting_confirm).performClick();
        idle(100);
        assertEquals("PDF", MyConfig.getDefaultWatermarkText(a));
        assertEquals(MyConfig.WATERMARK_TYPE_WORD, MyConfig.getDefaultWatermarkWatermarkType(a));
        // The text watermark bitmap is kept to check later that the picture replaced it and that
        // the fallback returns to its width.
        Bitmap text = overlayBitmap(a);

        // Option 1: the picture picker, tagged pdf; the picked picture becomes the watermark.
        a.findViewById(R.id.select_pdf_watermark).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // As in pick, the same intent is drained from the plain started queue.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        assertEquals(SelectWatermarkPictureActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("pdf", ask.getStringExtra("activity_tag"));
        SelectWatermarkPictureActivity picker = Robolectric.buildActivity(SelectWatermarkPictureActivity.class, ask).setup().get();
        GridView grid = picker.findViewById(R.id.select_gridview);
        // The picker's adapter items are File objects, so the test PNG is found by File.equals.
        int at = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (pic.equals(grid.getAdapter().getItem(i))) at = i;
        }
        grid.performItemClick(null, at, at);
        // The picker's own result code and intent are handed back to the PDF screen unchanged.
        shadowOf(a).receiveResult(ask, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(600);
        assertEquals(MyConfig.WATERMARK_TYPE_PICTURE, MyConfig.getDefaultWatermarkWatermarkType(a));
        Bitmap picture = overlayBitmap(a);
        assertNotSame(text, picture);
        // The red PNG is 80 × 40, so the watermark keeps a 2:1 ratio and its centre pixel stays
        // red.
        assertEquals(2.0, picture.getWidth() / (double) picture.getHeight(), 0.05);
        assertEquals(Color.RED, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));

        // The alpha slider: a drag to its middle remakes the picture at half alpha.
        VerticalSeekBar alpha = a.findViewById(R.id.verticalSeekBar);
        // A down-and-up tap at the slider's vertical middle sets an alpha between 30 and 70. The
        // centre pixel's alpha must be about 255 × saved / 100, e.g. saved 50 gives 127 ± 2.
        long t = SystemClock.uptimeMillis();
        float mid = alpha.getHeight() / 2f;
        alpha.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, mid, 0));
        alpha.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, mid, 0));
        int saved = MyConfig.getDefaultWatermarkAlpha(a);
        assertTrue(saved > 30 && saved < 70);
        Bitmap faded = overlayBitmap(a);
        assertEquals(255 * saved / 100, Color.alpha(faded.getPixel(faded.getWidth() / 2, faded.getHeight() / 2)), 2);

        // The picture is gone: the slider falls back to the text watermark.
        assertTrue(pic.delete());
        alpha.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, 10, mid, 0));
        alpha.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 10, mid, 0));
        assertEquals(text.getWidth(), overlayBitmap(a).getWidth());
    }

    @Test
    public void aTempFolderThatCannotBeMadeEndsInTheFailureToast() throws Exception {
        PDFViewActivity a = openWith(2);
        edit(a);
        File temp = new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName));
        // The files are removed first because File.delete does not remove a non-empty folder.
        for (File f : temp.listFiles()) f.delete();
        // The folder's name leads nowhere that can be made: below a plain file.
        File plain = new File(Environment.getExternalStorageDirectory(), "plain");
        assertTrue(temp.delete() && plain.createNewFile());
        // The temp folder's path becomes a symbolic link to plain/x, where plain is a regular
        // file, so nothing can be created there and the save must fail.
        Files.createSymbolicLink(temp.toPath(), new File(plain, "x").toPath());
        a.findViewById(R.id.save_pdf_watearmark).performClick();
        // Waits up to 50 tries for the failure toast. Both failure toasts must show, and no
        // finished screen may start.
        for (int i = 0; i < 50 && !ShadowToast.showedToast("水印PDF失败!（可能写入权限有关）"); i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertTrue(ShadowToast.showedToast(a.getString(R.string.failed_to_save_file)));
        assertTrue(ShadowToast.showedToast("水印PDF失败!（可能写入权限有关）"));
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void saveStampsAllPagesOrOnlyThisOneAtTheCentreShown() throws Exception {
        PDFViewActivity a = openWith(3);
        edit(a);
        // "all" stamps every page; the placed image's centre, x + w/2 and y + h/2, must sit at the
        // page centre within 1.5 points.
        a.findViewById(R.id.all).performClick();
        // The write permission, which this Android never grants, is not asked for.
        File all = save(a);
        // The save must not ask for any runtime permission.
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals("123", stampedPages(all));
        float[] s = stamps(all).get(0);
        assertEquals(PW / 2, s[2] + s[0] / 2, 1.5);
        assertEquals(PH / 2, s[3] + s[1] / 2, 1.5);

        // jumpTo(2) is the third page, so "only" stamps page 3 alone.
        view(a).jumpTo(2);
        edit(a);
        a.findViewById(R.id.only).performClick();
        assertEquals("3", stampedPages(save(a)));
    }

    @Test
    public void rangeIsInclusiveAllowsCountPlusOneAndRefusesBadFields() throws Exception {
        PDFViewActivity a = openWith(3);
        edit(a);
        a.findViewById(R.id.range).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.range_layout).getVisibility());
        // Each row is {from, end, expected toast}. Empty fields, a non-number and a negative
        // number are refused, and so are 0, an end beyond count + 1 and a start above the end. The
        // message "from..end" names the failing row.
        String[][] bad = {{"", "2", "数据空，请填写第几页到第几页！"}, {"1", "", "数据空，请填写第几页到第几页！"},
                {"1", "x", "结束页不是整数！"}, {"-1", "2", "结束页不是整数！"},
                {"0", "2", "数据越界或起始页大于结束页！"}, {"2", "5", "数据越界或起始页大于结束页！"},
                {"3", "2", "数据越界或起始页大于结束页！"}};
        for (String[] c : bad) {
            range(a, c[0], c[1]);
            a.findViewById(R.id.save_pdf_watearmark).performClick();
            assertEquals(c[0] + ".." + c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        // After the refused attempts, no output file may exist and no screen may start.
        idle(500);
        assertEquals(0, outputs().length);
        assertNull(shadowOf(a).peekNextStartedActivity());

        range(a, "2", "3");
        assertEquals("23", stampedPages(save(a)));
        // "3".."4" is accepted with end = count + 1 but stamps only the existing page 3.
        range(a, "3", "4");
        assertEquals("3", stampedPages(save(a)));
    }

    /** Where the overlay's watermark sits on the page image as shown: {x, top, width} in page units. */
    private static float[] shownOnPage(Activity a, float pageWidth) {
        // The drawable's bounds are mapped through the image matrix to get the page as displayed.
        // Screen offsets and padding are then removed to place the overlay's watermark relative to
        // it. k converts pixels to page units; e.g. a page 595 points wide shown 1000 px wide
        // gives k = 0.595.
        ImageView page = a.findViewById(R.id.pdf_one_page);
        RectF img = new RectF(page.getDrawable().getBounds());
        page.getImageMatrix().mapRect(img);
        int[] p = new int[2], o = new int[2];
        page.getLocationOnScreen(p);
        ImgWaterMarkImageView mark = overlay(a);
        mark.getLocationOnScreen(o);
        float k = pageWidth / img.width();
        return new float[]{(o[0] + mark.mViewMinX - p[0] - page.getPaddingLeft() - img.left) * k,
                (o[1] + mark.mViewMinY - p[1] - page.getPaddingTop() - img.top) * k, mark.mViewWidth * k};
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void stampLandsWhereTheWatermarkIsShownOnPortraitAndLandscapePages() throws Exception {
        PDFViewActivity a = openFromTile();
        // A5 and A4 are portrait pages and 595 × 420 is landscape, so both orientations are
        // covered on one fixed screen configuration.
        for (Rectangle size : new Rectangle[]{PageSize.A5, PageSize.A4, new Rectangle(595, 420)}) {
            pick(a, pdf("sized.pdf", 2, size));
            edit(a);
            PointF c = overlay(a).getCenterPoint();
            // The watermark is dragged away from the centre so the check does not depend on the
            // default position alone.
            BlindEditorTest.drag(overlay(a), c.x, c.y, -200, 90);
            float[] shown = shownOnPage(a, size.getWidth());
            float[] s = stamps(save(a)).get(0);
            String at = size.getWidth() + "x" + size.getHeight();
            assertEquals(at, shown[0], s[2], 3);
            // PDF y runs up from the bottom, so the stamp's top, measured from the top, is height
            // − y − h.
            assertEquals(at, shown[1], size.getHeight() - s[3] - s[1], 3);
            assertEquals(at, shown[2], s[0], 3);
        }
    }

    @Test
    public void templateMadeFromThePdfScreenBecomesTheWatermarkAndIsStamped() throws Exception {
        // The template type is set before the screen opens, so editing starts with a template
        // watermark.
        MyConfig.setDefaultWatermarkWatermarkType(RuntimeEnvironment.getApplication(), MyConfig.WATERMARK_TYPE_TEMPLATE);
        PDFViewActivity a = openWith(2);
        edit(a);
        PointF c = overlay(a).getCenterPoint();
        // A zero-length drag acts as a tap on the overlay. BlindEditorTest.answer then drives the
        // CustomizeMainActivity screen it expects to be started, and returns the saved template's
        // path.
        BlindEditorTest.drag(overlay(a), c.x, c.y, 0, 0);
        String path = BlindEditorTest.answer(a, CustomizeMainActivity.class, s -> {
            ((EditText) s.findViewById(R.id.customize_edit)).setText("MINE");
            s.findViewById(R.id.customize_save).performClick();
        });
        assertNull(ShadowToast.getLatestToast());
        assertEquals(path, MyConfig.getDefaultWatermarkPath(a));
        assertEquals(MyConfig.WATERMARK_TYPE_TEMPLATE, MyConfig.getDefaultWatermarkWatermarkType(a));
        Bitmap template = BitmapFactory.decodeFile(path);
        assertTrue(overlayBitmap(a).sameAs(template));
        List<float[]> st = stamps(save(a));
        assertEquals(2, st.size());
        for (float[] s : st) {
            // Each stamped page keeps the template's width-to-height ratio within 0.05.
            assertEquals(template.getWidth() / (float) template.getHeight(), s[0] / s[1], 0.05);
        }
    }

    @Test
    public void utilStampsBoundedPagesAndReadsPageSize() throws Exception {
        File src = pdf("four.pdf", 4);
        File img = png("mark.png", 400, 200, Color.BLUE);
        File out = new File(Environment.getExternalStorageDirectory(), "out.pdf");
        // Pages 2 to 3 of 4 get the 400 × 200 image at (20, 30) within a 100 × 100 box. It is
        // placed at 100 × 50, keeping its 2:1 ratio, and pages 1 and 4 stay unstamped.
        assertTrue(PdfWatermarkUtil.pdfAddWatermarkImageFile(src.getPath(), img.getPath(), out.getPath(),
                20, 30, 100, 100, 2, 3));
        List<float[]> st = stamps(out);
        assertEquals(4, st.size());
        assertNull(st.get(0));
        assertNull(st.get(3));
        assertEquals(Arrays.toString(new float[]{100, 50, 20, 30}), Arrays.toString(st.get(1)));
        assertEquals(Arrays.toString(new float[]{100, 50, 20, 30}), Arrays.toString(st.get(2)));
        // Drawn at the 0.2 fill opacity of its graphics state.
        PdfReader r = new PdfReader(out.getPath());
        // The regex captures the graphics-state name applied just before the image's q … Do block,
        // and that state's fill opacity ca is then looked up in the page's ExtGState resources.
        Matcher m = Pattern.compile("/(\\w+) gs\\s+q\\s[^Q]+ Do").matcher(new String(r.getPageContent(2), "ISO-8859-1"));
        assertTrue(m.find());
        assertEquals(0.2, r.getPageN(2).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.EXTGSTATE)
                .getAsDict(new PdfName(m.group(1))).getAsNumber(PdfName.ca).floatValue(), 0.001);

        File none = new File(Environment.getExternalStorageDirectory(), "none.pdf");
        File notMade = new File(Environment.getExternalStorageDirectory(), "notmade.pdf");
        // A missing source file returns false and leaves no output file.
        assertFalse(PdfWatermarkUtil.pdfAddWatermarkImageFile(none.getPath(), img.getPath(), notMade.getPath(),
                0, 0, 10, 10, 1, 1));
        assertFalse(notMade.exists());

        // The page size is read as a RectF from the origin; a missing file gives an empty RectF.
        assertEquals(new RectF(0, 0, PW, PH), PdfWatermarkUtil.getPDFPageSize(src.getPath()));
        assertEquals(new RectF(), PdfWatermarkUtil.getPDFPageSize(none.getPath()));
    }
}
