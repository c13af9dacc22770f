// Stand-in for the phone's MascotCapsule micro3d v3 engine, written from FigureRenderer's calls.
package com.mascotcapsule.micro3d.v3;

// Projection and placement of the next draw; the stand-in renders nothing, so it keeps none
public class FigureLayout {
    public void setParallelSize(int width, int height) {
    }

    /**
     * Ignored in this stub; micro3d projects later draws with it.
     */
    public void setPerspective(int fieldOfView, int aspectRatio, int nearPlane) {
    }

    public void setAffineTrans(AffineTrans trans) {
    }
}
