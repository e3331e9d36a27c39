package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API: the ARGB drawing calls the game makes.
 */
public interface DirectGraphics {
    void setARGBColor(int argbColor);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
