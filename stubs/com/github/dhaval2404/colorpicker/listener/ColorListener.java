/*
 * Stand-in for the colour picker library's com.github.dhaval2404.colorpicker.listener.ColorListener
 * (not served by a package registry here).
 */
package com.github.dhaval2404.colorpicker.listener;

public interface ColorListener {

    void onColorSelected(int color, String colorHex);
}
