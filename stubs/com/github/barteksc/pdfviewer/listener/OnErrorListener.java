/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnErrorListener
 * (com.github.barteksc:android-pdf-viewer). No registry reachable from this build serves that
 * library, and the served fork's native pdfium cannot load on the JVM. See PDFView.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {

    /**
     * Called on the main thread when the document could not be read.
     */
    void onError(Throwable t);
}
