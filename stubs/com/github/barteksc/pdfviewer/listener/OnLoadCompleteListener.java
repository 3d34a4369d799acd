/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
 * (com.github.barteksc:android-pdf-viewer). No registry reachable from this build serves that
 * library, and the served fork's native pdfium cannot load on the JVM. See PDFView.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    /**
     * Called on the main thread once the document has been read.
     *
     * @param nbPages number of pages in the document
     */
    void loadComplete(int nbPages);
}
