// The camera that the stage is seen through
public final class Camera {
    /**
     * Its forward axis also shifts the background panorama and the grey fill.
     */
    public Transform3D transform = new Transform3D();

    // Passed on to the engine's perspective layout
    public int fieldOfView;
    public int aspectRatio;
    public int nearPlane;
}
