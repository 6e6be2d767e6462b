/*
 * Stand-in for the chip cloud library (com.adroitandroid:chipcloud, not served): a ViewGroup that
 * lays its children out in rows, wrapping to a new row when the width is used up, with the rows
 * flush left or centred.
 */
package com.adroitandroid.chipcloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

    public enum Gravity { LEFT, CENTER }

    Gravity gravity = Gravity.LEFT;
    int minHorizontalSpacing;
    int verticalSpacing;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int inner = width - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, MeasureSpec.makeMeasureSpec(Math.max(inner, 0), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > 0 && x + child.getMeasuredWidth() > inner) {
                x = 0;
                y += rowHeight + verticalSpacing;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + minHorizontalSpacing;
            widest = Math.max(widest, x - minHorizontalSpacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int inner = r - l - getPaddingLeft() - getPaddingRight();
        int y = getPaddingTop();
        int first = 0;
        while (first < getChildCount()) {
            // One row: the children from first up to the one that no longer fits.
            int last = first, rowWidth = 0, rowHeight = 0;
            for (; last < getChildCount(); last++) {
                View child = getChildAt(last);
                if (child.getVisibility() == GONE) continue;
                int w = child.getMeasuredWidth();
                if (rowWidth > 0 && rowWidth + minHorizontalSpacing + w > inner) break;
                rowWidth += (rowWidth > 0 ? minHorizontalSpacing : 0) + w;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            int x = getPaddingLeft() + (gravity == Gravity.CENTER ? Math.max(0, (inner - rowWidth) / 2) : 0);
            for (int i = first; i < last; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + minHorizontalSpacing;
            }
            y += rowHeight + verticalSpacing;
            first = Math.max(last, first + 1);
        }
    }
}
