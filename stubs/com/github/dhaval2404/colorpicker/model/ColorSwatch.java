/*
 * Stand-in for the colour-picker library's ColorSwatch (the library is served by no registry here).
 * Written for this project; only the swatch that the app uses: the material palette's 500 shades.
 */
package com.github.dhaval2404.colorpicker.model;

public enum ColorSwatch {
    _500("#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5", "#2196F3", "#03A9F4", "#00BCD4", "#009688",
            "#4CAF50", "#8BC34A", "#CDDC39", "#FFEB3B", "#FFC107", "#FF9800", "#FF5722", "#795548", "#9E9E9E", "#607D8B");

    public final String[] colors;

    ColorSwatch(String... colors) {
        this.colors = colors;
    }
}
