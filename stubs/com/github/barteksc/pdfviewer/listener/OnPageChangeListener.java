// Stand-in for AndroidPdfViewer's OnPageChangeListener; the real library is not available here.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    /**
     * page is zero-based.
     */
    void onPageChanged(int page, int pageCount);
}
