// Stand-in for AndroidPdfViewer's OnPageErrorListener; the real library is not available here.
// In this stand-in it also hears of a document that cannot be read.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
