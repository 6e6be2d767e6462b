/*
 * Stand-in for the chip cloud library (com.adroitandroid:chipcloud, not served): a FlowLayout of
 * text chips, one per label, set up by ChipCloud.Configure. In SINGLE mode a tap on a chip selects
 * it and deselects the others, a tap on the selected chip deselects it, and the ChipListener hears
 * each selection and deselection. The transition times are accepted and not animated.
 */
package com.adroitandroid.chipcloud;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class ChipCloud extends FlowLayout {

    /**
     * This stub has only SINGLE; the library's Mode also offers MULTI, REQUIRED and NONE.
     */
    public enum Mode { SINGLE }

    int selectedColor, selectedFontColor, deselectedColor, deselectedFontColor;
    ChipListener chipListener;
    int selected = -1;

    public ChipCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Selects the chip at index, deselecting the others, and tells the listener. */
    public void setSelectedChip(int index) {
        TextView chip = (TextView) getChildAt(index);
        if (selected != -1 && selected != index) paint((TextView) getChildAt(selected), false);
        selected = index;
        paint(chip, true);
        if (chipListener != null) chipListener.chipSelected(index);
    }

    void paint(TextView chip, boolean on) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(chip.getTextSize() * 2);
        background.setColor(on ? selectedColor : deselectedColor);
        chip.setBackground(background);
        chip.setTextColor(on ? selectedFontColor : deselectedFontColor);
        chip.setSelected(on);
    }

    void build(String[] labels, boolean allCaps, int textSize) {
        removeAllViews();
        selected = -1;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            TextView chip = new TextView(getContext());
            chip.setText(labels[i]);
            chip.setAllCaps(allCaps);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            chip.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
            paint(chip, false);
            chip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selected == index) {
                        selected = -1;
                        paint((TextView) v, false);
                        if (chipListener != null) chipListener.chipDeselected(index);
                    } else {
                        setSelectedChip(index);
                    }
                }
            });
            addView(chip);
        }
    }

    public static class Configure {
        private ChipCloud chipCloud;
        private int selectedColor, selectedFontColor, deselectedColor, deselectedFontColor;
        private int selectTransitionMS, deselectTransitionMS, textSize, verticalSpacing, minHorizontalSpacing;
        private String[] labels = new String[0];
        private Mode mode = Mode.SINGLE;
        private boolean allCaps;
        private Gravity gravity = Gravity.LEFT;
        private ChipListener chipListener;

        public Configure chipCloud(ChipCloud chipCloud) { this.chipCloud = chipCloud; return this; }

        public Configure selectedColor(int color) { selectedColor = color; return this; }

        public Configure selectedFontColor(int color) { selectedFontColor = color; return this; }

        public Configure deselectedColor(int color) { deselectedColor = color; return this; }

        public Configure deselectedFontColor(int color) { deselectedFontColor = color; return this; }

        public Configure selectTransitionMS(int ms) { selectTransitionMS = ms; return this; }

        public Configure deselectTransitionMS(int ms) { deselectTransitionMS = ms; return this; }

        public Configure labels(String[] labels) { this.labels = labels; return this; }

        public Configure mode(Mode mode) { this.mode = mode; return this; }

        public Configure allCaps(boolean allCaps) { this.allCaps = allCaps; return this; }

        public Configure gravity(Gravity gravity) { this.gravity = gravity; return this; }

        public Configure textSize(int px) { textSize = px; return this; }

        public Configure verticalSpacing(int px) { verticalSpacing = px; return this; }

        public Configure minHorizontalSpacing(int px) { minHorizontalSpacing = px; return this; }

        public Configure chipListener(ChipListener chipListener) { this.chipListener = chipListener; return this; }

        /** Replaces the cloud's chips with one unselected chip per label. */
        public void build() {
            // The chosen mode is never copied, so the cloud always acts as SINGLE, whereas the
            // library applies the mode it was given.
            chipCloud.selectedColor = selectedColor;
            chipCloud.selectedFontColor = selectedFontColor;
            chipCloud.deselectedColor = deselectedColor;
            chipCloud.deselectedFontColor = deselectedFontColor;
            chipCloud.gravity = gravity;
            chipCloud.verticalSpacing = verticalSpacing;
            chipCloud.minHorizontalSpacing = minHorizontalSpacing;
            chipCloud.chipListener = chipListener;
            chipCloud.build(labels, allCaps, textSize);
        }
    }
}
