/*
 * Mutable integer point with public fields, getters and a setter that writes both coordinates
 * together.
 */
package de.dalrerex.sdk.ui;

/** A corner point in the detection reference frame; the native corner detection fills x and y. */
public class ImageDetectionPoint {
    public int x;
    public int y;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Sets both coordinates in one call.
     */
    public void setValue(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
