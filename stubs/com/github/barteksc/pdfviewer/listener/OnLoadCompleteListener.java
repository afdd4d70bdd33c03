// Stand-in for AndroidPdfViewer's OnLoadCompleteListener; the real library is not available here.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
