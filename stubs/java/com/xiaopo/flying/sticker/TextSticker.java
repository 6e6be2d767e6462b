/*
 * Stand-in for the sticker library's TextSticker (not served). The app only names it as a field
 * type and makes none, so nothing more of it is written.
 */
package com.xiaopo.flying.sticker;

public abstract class TextSticker extends Sticker {
}
