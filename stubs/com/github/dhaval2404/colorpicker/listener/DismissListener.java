/*
 * Stand-in for the colour picker library's com.github.dhaval2404.colorpicker.listener.DismissListener
 * (not served by a package registry here).
 */
package com.github.dhaval2404.colorpicker.listener;

public interface DismissListener {

    void onDismiss();
}
