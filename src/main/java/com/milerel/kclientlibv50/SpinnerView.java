package com.milerel.kclientlibv50;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.widget.Spinner;

/**
 * The view of a combo box, with the layers of an image background and that image's aspect ratio.
 */
public class SpinnerView extends Spinner {
    public LayerDrawable layers = null;
    public double aspectRatio = 1.0;

    public SpinnerView(FormActivity form, Context context) {
        super(context);
    }
}
