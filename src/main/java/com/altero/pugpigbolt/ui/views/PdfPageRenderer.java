package com.altero.pugpigbolt.ui.views;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.altero.pugpigbolt.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Draws the first page of a downloaded PDF. The page size is in PDF points. The renderer takes
 * over the response: its body is copied to a temporary file, which PdfRenderer needs, and closed.
 * A PDF that cannot be opened renders nothing and reports a 1x1 page.
 */
class PdfPageRenderer {
    int pageWidth = 1;
    int pageHeight = 1;

    private File file;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private PdfRenderer.Page page;

    PdfPageRenderer(Response response) {
        try (Response r = response; ResponseBody body = r.body()) {
            file = File.createTempFile("page", ".pdf", App.getContext().getCacheDir());
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            page = renderer.openPage(0);
            pageWidth = page.getWidth();
            pageHeight = page.getHeight();
        } catch (IOException | RuntimeException | LinkageError e) {
            App.getLog().w("PDF can't open: %s", e.toString());
            onDestroy();
        }
    }

    synchronized void renderInto(Bitmap dest, Matrix transform) {
        if (page != null) {
            page.render(dest, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
    }

    /**
     * A null clip fills the whole bitmap with the page.
     */
    synchronized void renderInto(Bitmap dest, Rect clip) {
        if (page != null) {
            page.render(dest, clip, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
    }

    synchronized void onDestroy() {
        try {
            if (page != null) {
                page.close();
            }
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException | RuntimeException e) {
            App.getLog().w("PDF close failed: %s", e.getLocalizedMessage());
        }
        page = null;
        renderer = null;
        descriptor = null;
        if (file != null) {
            file.delete();
            file = null;
        }
    }
}
