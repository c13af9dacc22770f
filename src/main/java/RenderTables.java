// The tables that FigureRenderer reads; the per-stage ones hold an entry for each shipped stage
public interface RenderTables {
    // Background panorama texture of each stage
    byte[] stageTextureIndex = {0};

    // Textures that stand in for the scenery texture codes 3 and 4, for each stage
    byte[] stageTextureA = {5};
    /**
     * Code 3 takes stageTextureA and code 4 stageTextureB, so stage 0 draws them with textures 5
     * and 6.
     */
    byte[] stageTextureB = {6};

    // The background sprite's point, normal and colour
    int[] texU = {0, 0, 0};
    /**
     * 4096 is 1.0 in the engine's fixed point, so this is a unit normal along z.
     */
    int[] texV = {0, 0, 4096};
    int[] tileTable = {0};

    // Up and forward offsets of the first body segment, then of the second
    float[] jointOffsets = {8.0F, 14.0F, 8.0F, -14.0F};

    // Figure slot of each overlay figure number, counted from slot 38
    byte[] figureSlots = {0, 1, 2};

    // Turn in degrees for each rotationIndex; index 0 is never drawn rotated
    byte[] rotationTable = {0, 15, 30, 45, 60, 75, 90};

    // Draw type and texture code of each scenery figure
    byte[] drawTypes = {2, 8, 0, 3, 1, 4};
}
