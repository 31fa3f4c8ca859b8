/*
 * Holds animation state that callers change through synchronized setters and that onDrawFrame,
 * also synchronized, reads and advances once per frame. Requests for flying images are only
 * counted when made. Each frame turns the count into images at the circle's centre with a random
 * direction and speed, then moves and fades every image and drops expired ones. The circle is
 * drawn last so it covers the images.
 */
package net.daum.mf.speech.api.impl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The recognition screen's animation: a circle at the start position that grows with the bounce
 * (the voice's loudness), and random bitmaps that fly off from it and fade.
 */
public class SpecialSearchRenderer {
    private static final float CIRCLE_RADIUS_DP = 40;
    private static final float SPEED_DP = 4;
    /**
     * An image is drawn at ages 1 to 45, its alpha reaching 0 at 45, and is removed on the frame
     * its age would become 46.
     */
    private static final int FLYING_FRAMES = 45;

    private static class FlyingImage {
        final Bitmap bitmap;
        final float dx, dy;
        float x, y;
        int age;

        FlyingImage(Bitmap bitmap, float x, float y, float dx, float dy) {
            this.bitmap = bitmap;
            this.x = x;
            this.y = y;
            this.dx = dx;
            this.dy = dy;
        }
    }

    private final float density;
    private final Random random = new Random();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<Bitmap> randomBitmaps = new ArrayList<Bitmap>();
    private final List<FlyingImage> flying = new ArrayList<FlyingImage>();
    /**
     * Fractions, not pixels, so the centre follows the canvas size on every frame; 0.5, 0.5 is the
     * middle.
     */
    private float startX = 0.5f, startY = 0.5f;
    private float bounce;
    /**
     * Images requested but not yet made; only onDrawFrame knows the canvas size, and so the centre
     * they start from.
     */
    private int pending;

    public SpecialSearchRenderer(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        circlePaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
    }

    /** The circle's centre, as fractions of the canvas's width and height. */
    public synchronized void setStartPositionRatio(float x, float y) {
        startX = x;
        startY = y;
    }

    /** 0 rests the circle; 1 doubles its radius. */
    public synchronized void setBounce(float bounce) {
        // Clamped to 0..1, so the radius stays between 40 and 80 dp; 1.7 becomes 1, and -0.2
        // becomes 0.
        this.bounce = Math.max(0f, Math.min(1f, bounce));
    }

    /**
     * Sends one more random bitmap flying off the circle at the next frame.
     *
     * @param clearFlying whether the bitmaps already flying are taken away first
     */
    public synchronized void addIncrementalRandomFlyingImage(boolean clearFlying) {
        if (clearFlying) {
            flying.clear();
            pending = 0;
        }
        pending++;
    }

    public synchronized void setRandomBitmaps(List<Bitmap> bitmaps) {
        randomBitmaps.clear();
        randomBitmaps.addAll(bitmaps);
    }

    public synchronized void clearRandomBitmaps() {
        randomBitmaps.clear();
        flying.clear();
        pending = 0;
    }

    /** Draws one frame and moves the animation on. */
    public synchronized void onDrawFrame(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        float cx = canvas.getWidth() * startX;
        float cy = canvas.getHeight() * startY;
        for (; pending > 0; pending--) {
            // With no bitmaps set, requests are used up without making anything rather than kept
            // for later.
            if (!randomBitmaps.isEmpty()) {
                double angle = random.nextDouble() * 2 * Math.PI;
                // 0.5 to 1.5 times 4 dp per frame: at density 2, that is 4 to 12 pixels a frame.
                float speed = SPEED_DP * density * (0.5f + random.nextFloat());
                flying.add(new FlyingImage(randomBitmaps.get(random.nextInt(randomBitmaps.size())), cx, cy,
                        (float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed));
            }
        }
        for (Iterator<FlyingImage> it = flying.iterator(); it.hasNext();) {
            FlyingImage image = it.next();
            if (++image.age > FLYING_FRAMES) {
                it.remove();
                continue;
            }
            image.x += image.dx;
            image.y += image.dy;
            // Linear fade in integer arithmetic: age 1 gives 255*44/45 = 249, and age 45 gives 0.
            imagePaint.setAlpha(255 * (FLYING_FRAMES - image.age) / FLYING_FRAMES);
            canvas.drawBitmap(image.bitmap, image.x - image.bitmap.getWidth() / 2f,
                    image.y - image.bitmap.getHeight() / 2f, imagePaint);
        }
        canvas.drawCircle(cx, cy, CIRCLE_RADIUS_DP * density * (1 + bounce), circlePaint);
    }
}
