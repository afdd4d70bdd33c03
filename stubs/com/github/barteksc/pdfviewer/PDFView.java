// Stand-in for AndroidPdfViewer's PDFView (the app used a modified copy with getCurrentPageBitmap);
// the real one renders pages with pdfium's Android natives, which are not available here. This
// one reads the document with itext's PdfReader: page count, page sizes, metadata and outline.
// Pages are drawn as plain white pages, and a page bitmap is a plain white bitmap of the page's
// size: no renderer is rebuilt.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.util.SizeF;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDFView extends RelativeLayout {
    private final Paint pagePaint = new Paint();
    /** Page sizes in PDF units, as the pages are shown (rotation applied). */
    private SizeF[] pageSizes = new SizeF[0];
    private int currentPage;
    private PdfDocument.Meta documentMeta;
    private List<PdfDocument.Bookmark> tableOfContents = new ArrayList<PdfDocument.Bookmark>();
    private FitPolicy fitPolicy = FitPolicy.WIDTH;
    private int spacingPx;
    private OnPageChangeListener onPageChangeListener;
    private DefaultScrollHandle scrollHandle;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        pagePaint.setColor(Color.WHITE);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName, null);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(null, uri);
    }

    public int getPageCount() {
        return pageSizes.length;
    }

    /**
     * Zero-based.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * The page's size in pixels as the view shows it, scaled by the fit policy (to the view's
     * width by default); 0 x 0 for a page the document does not have.
     */
    public SizeF getPageSize(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageSizes.length) {
            return new SizeF(0, 0);
        }
        SizeF size = pageSizes[pageIndex];
        float scale = 1;
        if (getWidth() > 0 && getHeight() > 0) {
            float toWidth = getWidth() / size.getWidth();
            float toHeight = getHeight() / size.getHeight();
            scale = fitPolicy == FitPolicy.WIDTH ? toWidth
                    : fitPolicy == FitPolicy.HEIGHT ? toHeight : Math.min(toWidth, toHeight);
        }
        return new SizeF(size.getWidth() * scale, size.getHeight() * scale);
    }

    /**
     * A plain white bitmap of the page's size (see getPageSize); null for a page the document
     * does not have.
     */
    public Bitmap getCurrentPageBitmap(int pageIndex) {
        SizeF size = getPageSize(pageIndex);
        if ((int) size.getWidth() <= 0 || (int) size.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap((int) size.getWidth(), (int) size.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    public PdfDocument.Meta getDocumentMeta() {
        return documentMeta;
    }

    public List<PdfDocument.Bookmark> getTableOfContents() {
        return tableOfContents;
    }

    /**
     * Shows the page (zero-based, kept within the document) and tells the page change listener.
     */
    public void jumpTo(int page) {
        if (pageSizes.length == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, pageSizes.length - 1));
        if (scrollHandle != null) {
            scrollHandle.setPageNum(currentPage + 1);
        }
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageSizes.length);
        }
        invalidate();
    }

    /**
     * The pages from the current one down, as white pages centred across the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = 0;
        for (int i = currentPage; i < pageSizes.length && top < getHeight(); i++) {
            SizeF size = getPageSize(i);
            float left = (getWidth() - size.getWidth()) / 2;
            canvas.drawRect(left, top, left + size.getWidth(), top + size.getHeight(), pagePaint);
            top += size.getHeight() + spacingPx;
        }
    }

    /**
     * Reads the document, then tells the listeners: loadComplete and the default page's change,
     * or onPageError when the document cannot be read (it then has no pages).
     */
    private void load(Configurator configurator) {
        pageSizes = new SizeF[0];
        currentPage = 0;
        documentMeta = null;
        tableOfContents = new ArrayList<PdfDocument.Bookmark>();
        fitPolicy = configurator.fitPolicy;
        spacingPx = (int) (configurator.spacing * getResources().getDisplayMetrics().density);
        onPageChangeListener = configurator.onPageChangeListener;
        if (scrollHandle != null) {
            removeView(scrollHandle);
        }
        scrollHandle = configurator.scrollHandle;
        try {
            InputStream in = configurator.assetName != null
                    ? getContext().getAssets().open(configurator.assetName)
                    : getContext().getContentResolver().openInputStream(configurator.uri);
            PdfReader reader;
            try {
                reader = new PdfReader(in);
            } finally {
                in.close();
            }
            SizeF[] sizes = new SizeF[reader.getNumberOfPages()];
            for (int i = 0; i < sizes.length; i++) {
                Rectangle rectangle = reader.getPageSizeWithRotation(i + 1);
                sizes[i] = new SizeF(rectangle.getWidth(), rectangle.getHeight());
            }
            Map info = reader.getInfo();
            documentMeta = new PdfDocument.Meta(info(info, "Title"), info(info, "Author"),
                    info(info, "Subject"), info(info, "Keywords"), info(info, "Creator"),
                    info(info, "Producer"), info(info, "CreationDate"), info(info, "ModDate"));
            List outline = SimpleBookmark.getBookmark(reader);
            if (outline != null) {
                addBookmarks(tableOfContents, outline);
            }
            reader.close();
            pageSizes = sizes;
        } catch (IOException | RuntimeException e) {
            invalidate();
            if (configurator.onPageErrorListener != null) {
                configurator.onPageErrorListener.onPageError(configurator.defaultPage, e);
            }
            return;
        }
        if (scrollHandle != null) {
            scrollHandle.setupLayout(this);
        }
        if (configurator.onLoadCompleteListener != null) {
            configurator.onLoadCompleteListener.loadComplete(pageSizes.length);
        }
        jumpTo(configurator.defaultPage);
    }

    private static String info(Map info, String key) {
        Object value = info.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * itext gives each entry as a map: "Title", "Page" ("3 XYZ 0 792 0", one-based) and "Kids".
     */
    private static void addBookmarks(List<PdfDocument.Bookmark> bookmarks, List outline) {
        for (Object item : outline) {
            HashMap entry = (HashMap) item;
            Object page = entry.get("Page");
            long pageIdx = 0;
            if (page != null) {
                try {
                    pageIdx = Long.parseLong(page.toString().trim().split(" ")[0]) - 1;
                } catch (NumberFormatException e) {
                    pageIdx = 0;
                }
            }
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark(info(entry, "Title"), pageIdx);
            if (entry.get("Kids") != null) {
                addBookmarks(bookmark.getChildren(), (List) entry.get("Kids"));
            }
            bookmarks.add(bookmark);
        }
    }

    public class Configurator {
        private final String assetName;
        private final Uri uri;
        private int defaultPage = 0;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageErrorListener onPageErrorListener;
        private DefaultScrollHandle scrollHandle;
        private int spacing = 0;
        private FitPolicy fitPolicy = FitPolicy.WIDTH;

        private Configurator(String assetName, Uri uri) {
            this.assetName = assetName;
            this.uri = uri;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        /**
         * Pages are not rendered here, so there are no annotations to draw.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        /**
         * The gap between pages, in dp.
         */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy fitPolicy) {
            this.fitPolicy = fitPolicy;
            return this;
        }

        /**
         * Loads the document right away, so its page count is known when this returns.
         */
        public void load() {
            PDFView.this.load(this);
        }
    }
}
