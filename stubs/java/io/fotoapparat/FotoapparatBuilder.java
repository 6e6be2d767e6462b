/*
 * Stand-in for Fotoapparat's builder (not served): keeps the chosen options; build() picks the
 * photo size from the stand-in camera's sizes with the photoSize selector.
 */
package io.fotoapparat;

import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.Size;
import io.fotoapparat.parameter.selector.SelectorFunction;
import io.fotoapparat.view.CameraView;

import java.util.Arrays;

public class FotoapparatBuilder {

    /** The photo sizes the stand-in camera offers (portrait). */
    private static final Size[] SIZES = {new Size(240, 320), new Size(480, 640)};

    private SelectorFunction<Size> photoSize;
    private Logger logger;

    public FotoapparatBuilder into(CameraView view) {
        return this;
    }

    public FotoapparatBuilder previewScaleType(ScaleType scaleType) {
        return this;
    }

    public FotoapparatBuilder photoSize(SelectorFunction<Size> selector) {
        photoSize = selector;
        return this;
    }

    public FotoapparatBuilder lensPosition(SelectorFunction<LensPosition> selector) {
        return this;
    }

    public FotoapparatBuilder focusMode(SelectorFunction<FocusMode> selector) {
        return this;
    }

    public FotoapparatBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public Fotoapparat build() {
        return new Fotoapparat(photoSize.select(Arrays.asList(SIZES)), logger);
    }
}
