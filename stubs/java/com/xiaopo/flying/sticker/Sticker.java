/*
 * Stand-in for the sticker library's Sticker (not served): something of a given size drawn
 * through its matrix onto the sticker view.
 */
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;

public abstract class Sticker {

    private final Matrix matrix = new Matrix();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void draw(Canvas canvas);

    public Matrix getMatrix() {
        return matrix;
    }

    public Sticker setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
        return this;
    }

    /** The corners left-top, right-top, left-bottom, right-bottom, then the centre, on the view. */
    float[] getMappedPoints() {
        float w = getWidth(), h = getHeight();
        float[] points = {0, 0, w, 0, 0, h, w, h, w / 2, h / 2};
        matrix.mapPoints(points);
        return points;
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }
}
