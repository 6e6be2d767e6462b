/*
 * Stand-in for the sticker library's BitmapStickerIcon (not served): an icon drawn on one corner
 * of the current sticker (0 left-top, 1 right-top, 2 left-bottom, 3 right-bottom) that hands
 * touches on to its event.
 */
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/**
 * Implements only the icon event interface, whereas the library's BitmapStickerIcon extends
 * DrawableSticker; here the radius is fixed at 30 pixels.
 */
public class BitmapStickerIcon implements StickerIconEvent {

    static final float RADIUS = 30f;

    private final Drawable drawable;
    final int gravity;
    private StickerIconEvent iconEvent;

    public BitmapStickerIcon(Drawable drawable, int gravity) {
        this.drawable = drawable;
        this.gravity = gravity;
    }

    public void setIconEvent(StickerIconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }

    void draw(Canvas canvas, float x, float y, Paint paint) {
        canvas.drawCircle(x, y, RADIUS, paint);
        drawable.setBounds((int) (x - RADIUS / 2), (int) (y - RADIUS / 2), (int) (x + RADIUS / 2), (int) (y + RADIUS / 2));
        drawable.draw(canvas);
    }

    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
        if (iconEvent != null) iconEvent.onActionDown(stickerView, event);
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
        if (iconEvent != null) iconEvent.onActionMove(stickerView, event);
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        if (iconEvent != null) iconEvent.onActionUp(stickerView, event);
    }
}
