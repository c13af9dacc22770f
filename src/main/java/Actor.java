// An actor on the stage: what FigureRenderer reads to draw it and the points that it writes back
public final class Actor {
    // Position and frame, and the turn drawn on top of them
    public Transform3D transform = new Transform3D();
    /**
     * Identity until set, so by default it adds no turn.
     */
    public Transform3D orientation = new Transform3D();

    // Rotation of the body segments, row by row
    public float[] bones = {1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F};

    // The draw path: kind 5 is special, renderKind 2 an icon and 1 an enemy or, as variant 9, a player
    public int kind;
    public int renderKind;
    public int variant;
    /**
     * Hides the actor only while the stage's mode is 1; in other modes it is still drawn.
     */
    public int hidden;

    // A rotated actor turns by rotationTable[rotationIndex], the other way in flipMode 2
    public int rotationIndex;
    public int flipMode;

    // facing 2 mirrors the special actor's turns
    public int facing;

    // Overlay texture number, 0 for none, and four slots of figure number, x, y, z (-1 when empty)
    public int overlayIndex;
    /**
     * Figure number 0 maps through figureSlots to slot 38.
     */
    public float[][] overlayPositions = {{-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}};

    // The special actor's heading, speed and drag, and the positions of its body and its tail
    public float axisX, axisY, axisZ;
    /**
     * Speed 2 and drag 0.5 move the body 1 and the tail 0.75 a frame.
     */
    public float speed, drag;
    public float posX, posY, posZ;
    public float tailX, tailY, tailZ;

    // Backward shift along the forward axis of an enemy or a flipped actor
    public float offset;

    public int bodyTexture, faceTexture, wingTexture;
    public int partIndex;

    // The figure that the shadow is drawn with
    public int figureIndex;

    // Written by the draw: a point above the actor and its shadow point
    public float screenX, screenY, screenZ;
    /**
     * Overwritten by each render.
     */
    public float shadowX, shadowY, shadowZ;
}
