// Stand-in for the phone's MascotCapsule micro3d v3 engine, written from FigureRenderer's calls.
package com.mascotcapsule.micro3d.v3;

// Drawing effect: light, shading, semi-transparency and environment texture; nothing uses them here
public class Effect3D {
    /**
     * This stub ignores every argument; micro3d draws with them.
     */
    public Effect3D(Object light, int shading, boolean transparent, Texture environment) {
    }
}
