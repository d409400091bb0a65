/*
 * Stand-in for the colour-picker library's ColorShape (the library is served by no registry here).
 * Written for this project; only the member that the app uses.
 */
package com.github.dhaval2404.colorpicker.model;

public enum ColorShape {
    CIRCLE
}
