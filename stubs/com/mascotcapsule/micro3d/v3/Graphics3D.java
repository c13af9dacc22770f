// Stand-in for the phone's MascotCapsule micro3d v3 engine, written from FigureRenderer's calls.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

// The 3D drawing context; the stand-in renders nothing
public class Graphics3D {
    public void bind(Graphics graphics) {
    }

    public void release(Graphics graphics) {
    }

    public void flush() {
    }

    /**
     * Draws nothing in this stub; micro3d draws the figure at once.
     */
    public void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    }
}
