/*
 * Runs one background thread between onResume and onPause that repeatedly locks the surface's
 * canvas, has the SpecialSearchRenderer draw into it and posts it. onResume starts a thread only
 * when none is recorded. onPause takes the thread out under the lock, then interrupts and joins it
 * outside the lock. Frames are skipped, not queued, while the renderer is null or the surface is
 * not valid.
 */
package net.daum.mf.speech.api;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.daum.mf.speech.api.impl.view.SpecialSearchRenderer;

/**
 * The recognition screen's animation surface (the layout's CANVAS_SURFACE_VIEW). While resumed,
 * its thread draws the renderer on the surface's canvas, about 60 times a second.
 */
public class SpeechRecognizerSurfaceView extends SurfaceView {
    private static final long FRAME_MILLIS = 16;

    private SpecialSearchRenderer renderer;
    private Thread drawThread;

    public SpeechRecognizerSurfaceView(Context context) {
        super(context);
    }

    public SpeechRecognizerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFormat(int format) {
        getHolder().setFormat(format);
    }

    public void setRenderer(SpecialSearchRenderer renderer) {
        this.renderer = renderer;
    }

    public synchronized void onResume() {
        if (drawThread != null) {
            return;
        }
        drawThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drawFrames();
            }
        }, "SpeechRecognizerSurfaceView");
        drawThread.start();
    }

    public void onPause() {
        Thread thread;
        synchronized (this) {
            thread = drawThread;
            drawThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // join's InterruptedException clears the caller's flag, so it is set again; the
                // draw thread may still be running at this point.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void drawFrames() {
        SurfaceHolder holder = getHolder();
        while (!Thread.currentThread().isInterrupted()) {
            Surface surface = holder.getSurface();
            // lockCanvas is tried only on a valid surface; otherwise the loop just sleeps and
            // checks again.
            Canvas canvas = renderer != null && surface != null && surface.isValid() ? holder.lockCanvas() : null;
            if (canvas != null) {
                try {
                    renderer.onDrawFrame(canvas);
                } finally {
                    // In finally so the canvas is posted and unlocked even if the renderer throws;
                    // the exception still ends the thread.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                // The interrupt that ends sleep clears the flag, so the loop test would miss it;
                // returning here ends the thread.
                return;
            }
        }
    }
}
