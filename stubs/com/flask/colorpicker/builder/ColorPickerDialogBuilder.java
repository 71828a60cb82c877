/*
 * Collects options fluently; build makes the wheel and an AlertDialog whose positive button reads
 * the wheel's selection.
 */
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;

import com.flask.colorpicker.ColorPickerView;

/**
 * Stand-in for the dialog builder of the outside colour-picker library, which no registry here
 * serves. The dialog shows a ColorPickerView, and the positive button hands its selection on.
 */
public class ColorPickerDialogBuilder {

    private final Context context;
    private int title;
    private int color;
    private boolean alphaSlider = true;
    private int density = 10;
    private int positiveText;
    private ColorPickerClickListener listener;

    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(int titleRes) {
        title = titleRes;
        return this;
    }

    /** The colour selected when the dialog opens. */
    public ColorPickerDialogBuilder initialColor(int color) {
        this.color = color;
        return this;
    }

    /** FLOWER is the only wheel type, so there is nothing to keep. */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        // The stub ignores the type, whereas the library picks its wheel renderer from it.
        return this;
    }

    /** Without the alpha control the selection is opaque; the wheel's own colours always are. */
    public ColorPickerDialogBuilder showAlphaSlider(boolean alphaSlider) {
        this.alphaSlider = alphaSlider;
        return this;
    }

    /** How many rings the wheel has. */
    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(int textRes, ColorPickerClickListener listener) {
        positiveText = textRes;
        this.listener = listener;
        return this;
    }

    public AlertDialog build() {
        ColorPickerView wheel = new ColorPickerView(context, density, alphaSlider ? color : color | 0xFF000000);
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(wheel)
                .setPositiveButton(positiveText, (dialog, which) -> listener.onClick(
                        dialog, wheel.getSelectedColor(), new Integer[] {wheel.getSelectedColor()}))
                .create();
    }
}
