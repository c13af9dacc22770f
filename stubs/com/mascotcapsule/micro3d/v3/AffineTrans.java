// Stand-in for the phone's MascotCapsule micro3d v3 engine, written from FigureRenderer's calls.
package com.mascotcapsule.micro3d.v3;

// A 3x4 transform in fixed point, where 4096 equals 1.0
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    // Identity rotation and no translation
    public void setIdentity() {
        m00 = 4096; m01 = 0;    m02 = 0;    m03 = 0;
        m10 = 0;    m11 = 4096; m12 = 0;    m13 = 0;
        m20 = 0;    m21 = 0;    m22 = 4096; m23 = 0;
    }
}
