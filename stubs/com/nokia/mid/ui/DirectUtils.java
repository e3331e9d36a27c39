package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's UI API. It draws on the Graphics handed in; MIDP's Graphics has no alpha,
 * so only the RGB part of a colour is used.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xffffff);
            }

            // A fan of triangles from the first point, which fills any convex polygon.
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                    int argbColor) {
                int color = g.getColor();
                g.setColor(argbColor & 0xffffff);
                for (int i = 1; i < nPoints - 1; i++) {
                    g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i],
                            yPoints[yOffset + i], xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
                }
                g.setColor(color);
            }
        };
    }
}
