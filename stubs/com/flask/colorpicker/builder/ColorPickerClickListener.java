/*
 * One callback with the library's signature.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

/**
 * Stand-in for the outside colour-picker library's positive-button listener: it gets the dialog,
 * the selected colour and all colours.
 */
public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
