/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (com.github.barteksc:android-pdf-viewer).
 * No registry reachable from this build serves that library; the served fork
 * (com.github.mhiew:android-pdf-viewer) renders through native pdfium, which cannot load on the
 * JVM. This plain View does what it can without rendering: fromStream(...).load() reads the
 * document's bytes on a background thread, checks the PDF header, then on the main thread draws
 * a page card, or "Unable to open this PDF." for a stream that is not a PDF. The stream is read
 * to its end and left open, as with the library (the caller owns it). Only the members the app
 * calls.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PDFView extends View {

    private static final String TAG = PDFView.class.getSimpleName();

    private static final int STATE_DEFAULT = 0;
    private static final int STATE_LOADED = 1;
    private static final int STATE_ERROR = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect_Page = new RectF();

    private int state = STATE_DEFAULT;
    /** Bumped by every load, so a slower earlier load cannot report over a newer one. */
    private int int_LoadId = 0;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts configuring a document read from the stream; nothing is read until load().
     */
    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    private void load(final Configurator configurator) {
        final int loadId = ++int_LoadId;
        state = STATE_DEFAULT;
        invalidate();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                try {
                    if (configurator.inputStream == null) {
                        throw new IOException("No PDF stream");
                    }
                    String text = new String(readAll(configurator.inputStream), StandardCharsets.ISO_8859_1);
                    int headerAt = text.indexOf("%PDF-");
                    if (headerAt < 0 || headerAt > 1024) {
                        throw new IOException("File is not a PDF");
                    }
                } catch (Throwable t) {
                    error = t;
                }
                final Throwable finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadId != int_LoadId) {
                            return;
                        }
                        state = finalError == null ? STATE_LOADED : STATE_ERROR;
                        invalidate();
                        if (finalError != null) {
                            Log.e(TAG, "load pdf error", finalError);
                        }
                    }
                });
            }
        }, "PDFView-decoding");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state == STATE_DEFAULT) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        float density = getResources().getDisplayMetrics().density;
        canvas.drawColor(Color.parseColor("#EEEEEE"));

        // One A-size page card (1 : 1.414), as large as fits with a margin.
        float margin = 16 * density;
        float pageWidth = Math.min(width - 2 * margin, (height - 2 * margin) / 1.414f);
        if (pageWidth <= 0) {
            return;
        }
        float pageHeight = pageWidth * 1.414f;
        float left = (width - pageWidth) / 2f;
        float top = (height - pageHeight) / 2f;
        rect_Page.set(left, top, left + pageWidth, top + pageHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(rect_Page, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.parseColor("#BDBDBD"));
        canvas.drawRect(rect_Page, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * density);
        paint.setColor(Color.parseColor("#333333"));
        canvas.drawText(state == STATE_LOADED ? "PDF document" : "Unable to open this PDF.",
                rect_Page.centerX(), rect_Page.centerY(), paint);
    }

    /**
     * Collects the options of one load, as the library's configurator does.
     */
    public class Configurator {
        private final InputStream inputStream;

        private Configurator(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
