// Stand-in for AndroidPdfViewer's FitPolicy; the real library is not available here.
package com.github.barteksc.pdfviewer.util;

/**
 * How a page is scaled into the view: to its width, its height, or within both.
 */
public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
