/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (com.github.barteksc:android-pdf-viewer).
 * No registry reachable from this build serves that library; the served fork
 * (com.github.mhiew:android-pdf-viewer) renders through native pdfium, which cannot load on the
 * JVM. This plain View does what it can without rendering: fromStream(...).load() reads the
 * document's bytes on a background thread, checks the PDF header and counts the pages (page
 * objects, also inside compressed object streams, else the page tree's /Count), then on the main
 * thread draws a page card with that count and reports through the configurator's listeners:
 * loadComplete(pages), or onError(t) for a stream that is not a readable PDF. The stream is
 * read to its end and left open, as with the library (the caller owns it). Only the members the
 * app calls, plus the library's onLoad/onError hooks and getPageCount().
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

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class PDFView extends View {

    private static final String TAG = PDFView.class.getSimpleName();

    private static final int STATE_DEFAULT = 0;
    private static final int STATE_LOADED = 1;
    private static final int STATE_ERROR = 2;

    /** A page object: "/Type /Page" but not "/Type /Pages". */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");
    /** The page tree root's page count, e.g. "/Type /Pages /Kids [...] /Count 3". */
    private static final Pattern PAGES_COUNT = Pattern.compile("/Type\\s*/Pages[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages");
    private static final Pattern STREAM_START = Pattern.compile("stream\\r?\\n");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect_Page = new RectF();

    private int state = STATE_DEFAULT;
    private int int_PageCount = 0;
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

    /**
     * Number of pages of the loaded document, 0 before a load completes or after an error.
     */
    public int getPageCount() {
        return int_PageCount;
    }

    private void load(final Configurator configurator) {
        final int loadId = ++int_LoadId;
        state = STATE_DEFAULT;
        int_PageCount = 0;
        invalidate();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int pages = 0;
                Throwable error = null;
                try {
                    if (configurator.inputStream == null) {
                        throw new IOException("No PDF stream");
                    }
                    pages = countPages(readAll(configurator.inputStream));
                } catch (Throwable t) {
                    error = t;
                }
                final int finalPages = pages;
                final Throwable finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadId != int_LoadId) {
                            return;
                        }
                        if (finalError == null) {
                            int_PageCount = finalPages;
                            state = STATE_LOADED;
                            invalidate();
                            if (configurator.onLoadCompleteListener != null) {
                                configurator.onLoadCompleteListener.loadComplete(finalPages);
                            }
                        } else {
                            state = STATE_ERROR;
                            invalidate();
                            if (configurator.onErrorListener != null) {
                                configurator.onErrorListener.onError(finalError);
                            } else {
                                Log.e(TAG, "load pdf error", finalError);
                            }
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

    /**
     * Counts the pages of a PDF file's bytes.
     *
     * @throws IOException when the bytes have no PDF header or no page can be found
     */
    static int countPages(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int headerAt = text.indexOf("%PDF-");
        if (headerAt < 0 || headerAt > 1024) {
            throw new IOException("File is not a PDF");
        }
        int pages = countMatches(text);
        int treeCount = treeCount(text);
        // Page objects of PDF 1.5+ files may sit inside compressed object streams.
        Matcher matcher = STREAM_START.matcher(text);
        while (matcher.find()) {
            int dictStart = text.lastIndexOf(" obj", matcher.start());
            if (dictStart < 0) {
                continue;
            }
            String dict = text.substring(dictStart, matcher.start());
            if (!dict.contains("/ObjStm") || !dict.contains("/FlateDecode")) {
                continue;
            }
            int end = text.indexOf("endstream", matcher.end());
            if (end < 0) {
                break;
            }
            String inflated = inflate(data, matcher.end(), end);
            if (inflated != null) {
                pages += countMatches(inflated);
                treeCount = Math.max(treeCount, treeCount(inflated));
            }
        }
        if (pages == 0) {
            pages = treeCount;
        }
        if (pages <= 0) {
            throw new IOException("No pages found in the PDF");
        }
        return pages;
    }

    private static int countMatches(String text) {
        int count = 0;
        Matcher matcher = PAGE_OBJECT.matcher(text);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    private static int treeCount(String text) {
        int max = 0;
        Matcher matcher = PAGES_COUNT.matcher(text);
        while (matcher.find()) {
            String value = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            try {
                max = Math.max(max, Integer.parseInt(value));
            } catch (NumberFormatException e) {
                // not a usable count
            }
        }
        return max;
    }

    private static String inflate(byte[] data, int start, int end) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, start, end - start);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return null;
        } finally {
            inflater.end();
        }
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
        float centerX = rect_Page.centerX();
        float centerY = rect_Page.centerY();
        if (state == STATE_LOADED) {
            canvas.drawText("PDF document", centerX, centerY - 10 * density, paint);
            paint.setTextSize(14 * density);
            paint.setColor(Color.parseColor("#757575"));
            canvas.drawText(int_PageCount + (int_PageCount == 1 ? " page" : " pages"), centerX, centerY + 14 * density, paint);
        } else {
            canvas.drawText("Unable to open this PDF.", centerX, centerY, paint);
        }
    }

    /**
     * Collects the options of one load, as the library's configurator does.
     */
    public class Configurator {
        private final InputStream inputStream;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;

        private Configurator(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
