/*
 * Stand-in for the chip cloud library (com.adroitandroid:chipcloud, not served): told when a chip
 * of a ChipCloud is selected or deselected, with the chip's index (the index of its label).
 */
package com.adroitandroid.chipcloud;

public interface ChipListener {
    void chipSelected(int index);

    void chipDeselected(int index);
}
