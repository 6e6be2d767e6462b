/*
 * Stand-in for the sticker library's StickerView (not served): a FrameLayout that draws its
 * children, then its stickers over them, and while unlocked a frame and the icons around the
 * current sticker. A touch picks and drags a sticker or works an icon; while locked it draws and
 * does nothing more, so its drawing cache is the composite picture.
 */
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles one finger only, for dragging, icon touches and taps, with no two-finger pinch or rotate
 * and no double-tap detection, so onStickerDoubleTapped is never called here, unlike the library's
 * StickerView.
 */
public class StickerView extends FrameLayout {

    public interface OnStickerOperationListener {
        void onStickerAdded(@NonNull Sticker sticker);

        void onStickerClicked(@NonNull Sticker sticker);

        void onStickerDeleted(@NonNull Sticker sticker);

        void onStickerDragFinished(@NonNull Sticker sticker);

        void onStickerZoomFinished(@NonNull Sticker sticker);

        void onStickerFlipped(@NonNull Sticker sticker);

        void onStickerDoubleTapped(@NonNull Sticker sticker);
    }

    private final List<Sticker> stickers = new ArrayList<>();
    private List<BitmapStickerIcon> icons = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix downMatrix = new Matrix();
    private OnStickerOperationListener listener;
    private Sticker current;
    private BitmapStickerIcon currentIcon;
    private boolean locked;
    private boolean constrained;
    private boolean moved;
    private float downX, downY, midX, midY;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(160, 0, 0, 0));
        paint.setStrokeWidth(3f);
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    public OnStickerOperationListener getOnStickerOperationListener() {
        return listener;
    }

    public Sticker getCurrentSticker() {
        return current;
    }

    public void setIcons(List<BitmapStickerIcon> icons) {
        this.icons = icons;
        invalidate();
    }

    public StickerView setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
        return this;
    }

    public StickerView setConstrained(boolean constrained) {
        this.constrained = constrained;
        return this;
    }

    /** Puts the sticker in the middle of the view and makes it the current one. */
    public StickerView addSticker(Sticker sticker) {
        // Only translates; the library's addSticker also scales the sticker to half of what fits
        // the view, so a sticker here keeps its own size.
        sticker.getMatrix().setTranslate((getWidth() - sticker.getWidth()) / 2f, (getHeight() - sticker.getHeight()) / 2f);
        stickers.add(sticker);
        current = sticker;
        if (listener != null) listener.onStickerAdded(sticker);
        invalidate();
        return this;
    }

    public void removeCurrentSticker() {
        if (current == null) return;
        Sticker removed = current;
        stickers.remove(removed);
        current = null;
        if (listener != null) listener.onStickerDeleted(removed);
        invalidate();
    }

    public void flipCurrentSticker() {
        if (current == null) return;
        // Mirrors only left to right; the library's flipCurrentSticker takes a direction argument
        // for horizontal or vertical flips.
        current.getMatrix().preScale(-1f, 1f, current.getWidth() / 2f, current.getHeight() / 2f);
        if (listener != null) listener.onStickerFlipped(current);
        invalidate();
    }

    /** Scales and turns the current sticker about its centre as the finger moves from where it went down. */
    public void zoomAndRotateCurrentSticker(MotionEvent event) {
        if (current == null) return;
        double from = Math.hypot(downX - midX, downY - midY);
        double to = Math.hypot(event.getX() - midX, event.getY() - midY);
        if (from == 0) return;
        float scale = (float) (to / from);
        float degrees = (float) Math.toDegrees(Math.atan2(event.getY() - midY, event.getX() - midX)
                - Math.atan2(downY - midY, downX - midX));
        Matrix matrix = new Matrix(downMatrix);
        matrix.postScale(scale, scale, midX, midY);
        matrix.postRotate(degrees, midX, midY);
        current.setMatrix(matrix);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (locked || current == null) return;
        float[] p = current.getMappedPoints();
        canvas.drawLine(p[0], p[1], p[2], p[3], paint);
        canvas.drawLine(p[2], p[3], p[6], p[7], paint);
        canvas.drawLine(p[6], p[7], p[4], p[5], paint);
        canvas.drawLine(p[4], p[5], p[0], p[1], paint);
        for (BitmapStickerIcon icon : icons) {
            icon.draw(canvas, p[icon.gravity * 2], p[icon.gravity * 2 + 1], paint);
        }
    }

    private BitmapStickerIcon findIcon(float x, float y) {
        if (current == null) return null;
        float[] p = current.getMappedPoints();
        for (BitmapStickerIcon icon : icons) {
            if (Math.hypot(x - p[icon.gravity * 2], y - p[icon.gravity * 2 + 1]) <= BitmapStickerIcon.RADIUS) return icon;
        }
        return null;
    }

    private Sticker findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) return stickers.get(i);
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                currentIcon = findIcon(x, y);
                if (currentIcon == null) current = findSticker(x, y);
                if (current != null) {
                    downMatrix.set(current.getMatrix());
                    float[] p = current.getMappedPoints();
                    midX = p[8];
                    midY = p[9];
                }
                if (currentIcon != null) currentIcon.onActionDown(this, event);
                invalidate();
                return current != null;
            case MotionEvent.ACTION_MOVE:
                // Uses a fixed 10-pixel threshold to tell a drag from a click, where the library
                // compares against the system touch slop.
                moved |= Math.hypot(x - downX, y - downY) > 10;
                if (currentIcon != null) {
                    currentIcon.onActionMove(this, event);
                } else if (current != null) {
                    Matrix matrix = new Matrix(downMatrix);
                    matrix.postTranslate(x - downX, y - downY);
                    current.setMatrix(matrix);
                    if (constrained) keepCentreInside(current);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (currentIcon != null) {
                    currentIcon.onActionUp(this, event);
                } else if (current != null && listener != null) {
                    if (moved) listener.onStickerDragFinished(current);
                    else listener.onStickerClicked(current);
                }
                currentIcon = null;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void keepCentreInside(Sticker sticker) {
        float[] p = sticker.getMappedPoints();
        float dx = Math.min(Math.max(p[8], 0), getWidth()) - p[8];
        float dy = Math.min(Math.max(p[9], 0), getHeight()) - p[9];
        sticker.getMatrix().postTranslate(dx, dy);
    }
}
