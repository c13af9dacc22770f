// Stand-in for the phone's MascotCapsule micro3d v3 engine, written from FigureRenderer's calls.
package com.mascotcapsule.micro3d.v3;

// A model: keeps its data and the texture set on it
public class Figure {
    public byte[] data;
    public Texture texture;

    public Figure(byte[] data) {
        this.data = data;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
