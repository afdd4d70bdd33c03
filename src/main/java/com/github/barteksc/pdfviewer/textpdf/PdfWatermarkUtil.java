/*
 * PDF helpers built on the iText PdfReader: importing one page through a writer, reading the size
 * of page 1, and stamping an image at low opacity onto a range of pages into a new file. Each
 * method opens its own reader and closes it in finally, catches its errors and reports failure as
 * null, an all-zero rectangle or false rather than throwing.
 */
package com.github.barteksc.pdfviewer.textpdf;

import android.graphics.RectF;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfWatermarkUtil {


    public static PdfImportedPage getPage(String filename,int index) {
        OutputStream outputStream = null;
        PdfReader reader = null;
        PdfImportedPage page = null;
        try {
            // Output always goes to "2on1.pdf" relative to the process working directory,
            // overwritten on each call.
            final File file = new File("2on1.pdf");
            outputStream = new FileOutputStream(file);
            reader = new PdfReader(filename);
            Rectangle pagesize = reader.getPageSize(1);
            float height = pagesize.getHeight();
            float width = pagesize.getWidth();
            // Height and width are passed swapped, so a 595 by 842 portrait first page gives an
            // 842 by 595 document.
            Document document = new Document(new Rectangle(height, width));
            PdfWriter writer = PdfWriter.getInstance(document, outputStream);
            document.open();
            // index counts from 1, as iText page numbers do.
            page = writer.getImportedPage(reader, index);

            writer.freeReader(reader);
            outputStream.close();
            return page;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } finally {
            // Both are closed whatever happened; a second close of the stream does nothing.
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (reader != null) reader.close();
        }
        // Reached only when an IOException or DocumentException was caught.
        return null;
    }

    /**
     * 取PDF的尺寸
     */
    public static RectF getPDFPageSize(String filename) {
        // Stays all zero when the file cannot be read or has no pages.
        RectF rectF = new RectF();
        PdfReader reader = null;
        try {
            L.l("============pdfFilename:" + filename);
            reader = new PdfReader(filename);
            if (reader.getNumberOfPages() > 0) {
                Rectangle mediabox = reader.getPageSize(1);
                L.l("========left:" + mediabox.getLeft() + "=====bottom:" + mediabox.getBottom());
                // The Document only wraps the page rectangle, so the result is page 1's width and
                // height with left and top at 0; any mediabox offset is dropped.
                Document document = new Document(mediabox);
                float width = document.getPageSize().getWidth();
                float height = document.getPageSize().getHeight();
                rectF.left = 0;
                rectF.top = 0;
                rectF.right = width;
                rectF.bottom = height;
            }
        } catch (Exception e) {
            L.l("=====e:" + e.toString());
        } finally {
            if (reader != null) reader.close();
        }
        return rectF;
    }

    /***
     * 在指定页码范围内给pdf添加图片水印
     * @param srcFile      父pdf文件
     * @param imagePath    图片路径
     * @param desFile      生成的pdf文件路径
     * @param x            图片x坐标
     * @param y            图片y坐标
     * @param maxWidth     图片最大宽度
     * @param maxHeight    图片最大高度
     * @param startPage    起始页码（包含）
     * @param endPage      结束页码（包含）
     * @return
     */
    public static boolean pdfAddWatermarkImageFile(String srcFile,
                                                   String imagePath,
                                                   String desFile,
                                                   float x,
                                                   float y,
                                                   float maxWidth,
                                                   float maxHeight,
                                                   int startPage,
                                                   int endPage) {
        L.l( "===================pdf file name:" + srcFile);
        // A missing source returns false before the destination is touched.
        if (!new File(srcFile).exists()) {
            L.l("====file not exist====");
            return false;
        }


        File desFileFile = new File(desFile);
        if (desFileFile.exists()) {
            // Replaced now by the new output; a deletion at exit would take the result with it.
            desFileFile.delete();
        } else {
            // A failed create is only logged; the FileOutputStream below creates or truncates the
            // file anyway.
            try {
                desFileFile.createNewFile();
            } catch (Exception e) {
                L.l(e.toString());
            }
        }
        L.l( "===================pdf file name:" + srcFile);

        boolean result = false;
        OutputStream os = null;
        PdfReader reader = null;
        try {
            // 添加水印
            os = new BufferedOutputStream(new FileOutputStream(desFileFile));
            reader = new PdfReader(srcFile);
            PdfStamper stamper = new PdfStamper(reader, os);
            // One past the page count so the loop below visits pages 1 to N inclusive.
            int total = reader.getNumberOfPages() + 1;
            PdfGState gs = new PdfGState();
            Image img;
            img = Image.getInstance(imagePath);
            img.setAbsolutePosition(x, y);
            // scaleToFit keeps the aspect ratio: a 400 by 200 image with limits 100 and 100
            // becomes 100 by 50, placed with its lower left corner at x, y in PDF user units.
            img.scaleToFit(maxWidth, maxHeight);

            for (int i = 1; i < total; i++) {
                // Both bounds are inclusive: with 5 pages, startPage 2 and endPage 3 stamp pages 2
                // and 3; an endPage below startPage stamps none yet still writes the copy.
                if (i < startPage || i > endPage) {
                    continue;
                }

                // Over content draws above the page's existing content.
                PdfContentByte over = stamper.getOverContent(i);
                gs.setFillOpacity(0.2f);
                // The image is drawn at that opacity, outside any text object, and the page's
                // graphics state is restored after it.
                over.saveState();
                over.setGState(gs);
                // 水印图片
                over.addImage(img);
                over.restoreState();
            }
            // Closing the stamper writes the finished PDF to os; only after that is the result
            // true.
            stamper.close();
            result = true;
            return true;
        } catch (DocumentException e) {
            L.l(e.toString());
        } catch (IOException e) {
            L.l(e.toString());
        } finally {
            // Closed on every path; after the stamper's own close these do nothing.
            try {
                if (os != null) os.close();
            } catch (IOException e) {
                L.l(e.toString());
            }
            if (reader != null) reader.close();
        }
        // False on any caught exception; the destination may then hold whatever was written before
        // the failure.
        return result;
    }
}
