/*
 * Draws one frame of a 3D stage with the MascotCapsule micro3d v3 API, and loads the figures and
 * textures that frame uses. render binds the Graphics3D to the LCDUI Graphics, paints a scrolling
 * background tile and sets the camera perspective. It then draws scenery in three passes by draw
 * type, then actor shadows, then actors, and finally releases the Graphics. Most figures are
 * placed by computeViewTransform, which combines a Transform3D with stage.camera.transform into
 * the shared affineTrans; every caller passes that to cameraLayout straight after, so the two
 * calls must stay paired. Figures and textures live in fixed arrays filled by loadFigures and
 * loadTextures, and stage must be set before render runs.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Renders the 3D world and all actors
public final class FigureRenderer implements RenderTables {
    /**
     * Bound to the frame's Graphics only between bind and release in render. renderPrimitives and
     * renderFigure queue work that flush then draws, while drawFigure draws at once.
     */
    public Graphics3D graphics3D;
    /**
     * Perspective layout shared by every 3D figure. Its perspective is reset each frame in render,
     * and its affine transform is replaced before each figure is drawn.
     */
    public FigureLayout cameraLayout;
    /**
     * Parallel-projection layout used only for the background primitives.
     */
    public FigureLayout screenLayout;
    /**
     * Scratch transform shared by all draw methods. computeViewTransform and drawActorOverlays
     * overwrite it, so it only ever holds the placement of the figure about to be drawn.
     */
    public AffineTrans affineTrans;
    /**
     * Figure slots filled by loadFigures. Draw methods use fixed slots (0 to 2, 26 to 28, 41 and
     * figureSlots[...] + 38) as well as actor and stage indexes, so those slots must be loaded
     * before render runs.
     */
    public Figure[] figures;
    /**
     * Texture slots filled by loadTextures. Slot 7 textures every shadow, and overlays use slots
     * from 13 upward.
     */
    public Texture[] textures;

    // The stage that render draws
    public Stage stage;

    // Next free slot for figures/textures loaded without an explicit offset
    private byte figureCount;
    /**
     * Both counters are bytes, and they only advance when a loader is called with offset -1.
     */
    private byte textureCount;

    // Effect with semi-transparency enabled
    public static Effect3D lightingEffect = new Effect3D(null, 0, true, null);

    // Background tile dimensions and render flags
    private int[] spriteSize = new int[]{256, 128, 0, 0, 0, 126, 63, 0};
    /**
     * Passed unchanged as the command argument to both renderPrimitives calls in drawBackground.
     */
    private int renderFlags = 83890176;

    // Used when drawing the background
    public static Effect3D flatEffect = new Effect3D(null, 0, false, null);

    // Initialise the graphics engine and all data buffers
    public FigureRenderer() {
        // Created once and reused every frame by binding it to that frame's Graphics.
        graphics3D = new Graphics3D();

        screenLayout = new FigureLayout();
        // The size matches the 240 by 320 screen, whose centre (120, 160) every figure draw passes
        // as its position.
        screenLayout.setParallelSize(240, 320);

        cameraLayout = new FigureLayout();

        affineTrans = new AffineTrans();

        // Fixed capacity. A load whose slot range goes past 129 throws inside the loader's try
        // block, and that load stops there.
        figures = new Figure[130];
        figureCount = 0;

        // Fixed capacity of 22. A texture load past slot 21 ends in the loader's catch.
        textures = new Texture[22];
        textureCount = 0;
    }

    // Load the textures whose file names are listed in the given resource
    public final void loadTextures(String path, short count, short offset) {
        // One-byte buffer, so each file name is built up a byte at a time until the terminator.
        byte[] bytes = new byte[1];
        // offset -1 appends at the next free slot; any other value writes from that slot and
        // leaves textureCount alone. Example: with textureCount 5, count 3 and offset -1, the
        // names go to slots 5, 6 and 7 and textureCount becomes 8.
        short firstSlot = (-1 != offset) ? offset : textureCount;

        if (-1 == offset) {
            // The counter moves forward before any file is read, so the slots stay reserved even
            // if a later load fails.
            textureCount += count;
        }

        // A missing resource returns null here. The first read then throws into the catch below,
        // so no slot is filled.
        InputStream stream = getClass().getResourceAsStream(path);

        try {
            // Names are read in file order, and name i goes to slot firstSlot + i.
            for (int i = 0; i < count; ++i) {
                // Read one file name, terminated by a carriage return
                String filename = "";

                while (true) {
                    // The byte that ends each name is compared against 13, a carriage return. That
                    // byte itself is never appended.
                    stream.read(bytes);
                    if (bytes[0] == 13) {
                        break;
                    }

                    // Each byte is decoded on its own with the platform default encoding and
                    // appended, so only names with one byte per character come through unchanged.
                    filename = (new StringBuffer()).append(filename).append(new String(bytes)).toString();
                }

                // Skips the single byte after each carriage return, such as the line feed of a CR
                // LF pair, so the next name starts cleanly.
                stream.skip(1);
                // Garbage collection is requested around each Texture, and again after the stream
                // is closed.
                System.gc();

                // Names are looked up as resources from the root by adding a leading slash. The
                // true argument marks the texture for use on models rather than as an environment
                // map.
                textures[firstSlot + i] = new Texture((new StringBuffer()).append("/").append(filename).toString(), true);

                System.gc();
            }

            // Close is only reached when every name loaded. Any exception skips straight to the
            // empty catch, leaving earlier slots filled and later ones unset.
            stream.close();
            System.gc();
        } catch (Exception exception) {
        }
    }

    // Load 3D models stored as size-prefixed blocks in the given resource
    public final short loadFigures(String path, short count, short skip, short offset) {
        // Slot choice works as in loadTextures, and the method returns this first slot, so a
        // caller passing -1 learns where its figures went. Example: figureCount 10, skip 2, count
        // 3 and offset -1 read past two blocks, fill slots 10 to 12, set figureCount to 13 and
        // return 10.
        short firstSlot = (-1 != offset) ? offset : figureCount;

        if (-1 == offset) {
            figureCount += count;
        }

        try {
            InputStream stream = getClass().getResourceAsStream(path);
            // Each block is a big-endian int length followed by that many bytes of figure data.
            DataInputStream dataStream = new DataInputStream(stream);

            // skip counts whole blocks, not bytes.
            for (int index = 0; index < skip; ++index) {
                // Reads each block's length and jumps over its body, so the skipped blocks are
                // never parsed into figures.
                dataStream.skipBytes(dataStream.readInt()); // Skip the next block
            }

            // count blocks are read in order after the skipped ones, and block i goes to slot
            // firstSlot + i.
            for (int index = 0; index < count; ++index) {
                int blockSize;

                if ((blockSize = dataStream.readInt()) != 0) { // Empty blocks leave the slot unset
                    byte[] data = new byte[blockSize];
                    // A single read may return fewer bytes than blockSize on some streams, so the
                    // block is read in full before Figure receives it.
                    dataStream.readFully(data);
                    // Each Figure is built from its own byte array, one block per slot.
                    figures[firstSlot + index] = new Figure(data);
                    System.gc();
                }
            }

            // Close runs only when every block was read. On an exception the catch below takes
            // over, and the method still returns firstSlot.
            dataStream.close();
            System.gc();
        } catch (Exception exception) {
        }

        System.gc();

        // Returned even when loading stopped part way, with figureCount already advanced for a -1
        // offset.
        return firstSlot;
    }

    // Calculate the combined matrix for a specific actor
    private void computeViewTransform(Transform3D sourceMatrix) {
        // Create the rotation matrix from the object matrix and camera rotation matrix
        affineTrans.m00 = (int) (4096.0F * (sourceMatrix.matrix[0]  * stage.camera.transform.matrix[0] + sourceMatrix.matrix[1]  * stage.camera.transform.matrix[4] + sourceMatrix.matrix[2]  * stage.camera.transform.matrix[8]));
        // Element m(i)(j) is the dot product of source row j with camera column i, which is the
        // transpose of source times camera, scaled by 4096 because micro3d's AffineTrans treats
        // 4096 as 1.0. With both rotations identity, m00, m11 and m22 come out as 4096 and the
        // rest as 0. Only elements 0 to 2, 4 to 6 and 8 to 10 of each matrix enter the rotation.
        affineTrans.m01 = (int) (4096.0F * (sourceMatrix.matrix[4]  * stage.camera.transform.matrix[0] + sourceMatrix.matrix[5]  * stage.camera.transform.matrix[4] + sourceMatrix.matrix[6]  * stage.camera.transform.matrix[8]));
        affineTrans.m02 = (int) (4096.0F * (sourceMatrix.matrix[8]  * stage.camera.transform.matrix[0] + sourceMatrix.matrix[9]  * stage.camera.transform.matrix[4] + sourceMatrix.matrix[10] * stage.camera.transform.matrix[8]));
        affineTrans.m10 = (int) (4096.0F * (sourceMatrix.matrix[0]  * stage.camera.transform.matrix[1] + sourceMatrix.matrix[1]  * stage.camera.transform.matrix[5] + sourceMatrix.matrix[2]  * stage.camera.transform.matrix[9]));
        affineTrans.m11 = (int) (4096.0F * (sourceMatrix.matrix[4]  * stage.camera.transform.matrix[1] + sourceMatrix.matrix[5]  * stage.camera.transform.matrix[5] + sourceMatrix.matrix[6]  * stage.camera.transform.matrix[9]));
        affineTrans.m12 = (int) (4096.0F * (sourceMatrix.matrix[8]  * stage.camera.transform.matrix[1] + sourceMatrix.matrix[9]  * stage.camera.transform.matrix[5] + sourceMatrix.matrix[10] * stage.camera.transform.matrix[9]));
        affineTrans.m20 = (int) (4096.0F * (sourceMatrix.matrix[0]  * stage.camera.transform.matrix[2] + sourceMatrix.matrix[1]  * stage.camera.transform.matrix[6] + sourceMatrix.matrix[2]  * stage.camera.transform.matrix[10]));
        affineTrans.m21 = (int) (4096.0F * (sourceMatrix.matrix[4]  * stage.camera.transform.matrix[2] + sourceMatrix.matrix[5]  * stage.camera.transform.matrix[6] + sourceMatrix.matrix[6]  * stage.camera.transform.matrix[10]));
        affineTrans.m22 = (int) (4096.0F * (sourceMatrix.matrix[8]  * stage.camera.transform.matrix[2] + sourceMatrix.matrix[9]  * stage.camera.transform.matrix[6] + sourceMatrix.matrix[10] * stage.camera.transform.matrix[10]));

        // Create the translation matrix from the object matrix and camera translation matrix
        float cameraX = sourceMatrix.matrix[3]  - stage.camera.transform.matrix[3];
        float cameraY = sourceMatrix.matrix[7]  - stage.camera.transform.matrix[7];
        float cameraZ = sourceMatrix.matrix[11] - stage.camera.transform.matrix[11];

        // The offset from camera to source is turned into camera space through the camera
        // rotation's columns and left unscaled. Adding 0.5 before the int cast rounds non-negative
        // values to the nearest integer; negative values are truncated toward zero. Example: an
        // identity camera at the origin and a source at (100.4, 0, 50.6) give m03 100, m13 0 and
        // m23 51.
        affineTrans.m03 = (int) ((stage.camera.transform.matrix[0] * cameraX) + (stage.camera.transform.matrix[4] * cameraY) + (stage.camera.transform.matrix[8]  * cameraZ) + 0.5F);
        affineTrans.m13 = (int) ((stage.camera.transform.matrix[1] * cameraX) + (stage.camera.transform.matrix[5] * cameraY) + (stage.camera.transform.matrix[9]  * cameraZ) + 0.5F);
        affineTrans.m23 = (int) ((stage.camera.transform.matrix[2] * cameraX) + (stage.camera.transform.matrix[6] * cameraY) + (stage.camera.transform.matrix[10] * cameraZ) + 0.5F);
    }

    // Draw 3D world to the screen
    public final void render(Graphics graphics) {
        // bind must come before any drawing and release after the last. The background is drawn
        // and flushed first, so every later draw comes after it.
        graphics3D.bind(graphics);
        drawBackground(graphics);
        // Set after the background, which uses screenLayout, and before any figure, which uses
        // cameraLayout, so camera changes apply to the same frame.
        cameraLayout.setPerspective(stage.camera.fieldOfView, stage.camera.aspectRatio, stage.camera.nearPlane);

        // Scenery is drawn in three passes over the same draw list (types 2, 0, then 1), all with
        // drawFigure, followed by shadows and then actors. Reordering these calls changes the
        // order in which they reach the screen.
        drawTypeTwoObjects();
        drawTypeZeroObjects();
        drawTypeOneObjects();
        drawShadows();
        drawActors();
        graphics3D.release(graphics);
    }

    // Render the background panorama
    private void drawBackground(Graphics graphics) {
        // Starting offsets are 256 / 2 = 128 horizontally and 128 / 3 = 42 vertically. They stay
        // unchanged when the camera's forward axis is vertical.
        int textureOffsetU = spriteSize[0] / 2;
        int textureOffsetV = spriteSize[1] / 3;

        // Calculate the tile position of the background depending on the camera's heading
        // Skipped when the camera's forward axis has no horizontal component
        float horizontalLength;

        // The forward axis is elements 8 to 10. Its length in the x-z plane is computed once here
        // and reused for pitch below.
        if ((horizontalLength = (float)Math.sqrt((stage.camera.transform.matrix[8]  * stage.camera.transform.matrix[8]) + (stage.camera.transform.matrix[10] * stage.camera.transform.matrix[10]))) != 0.0F) {
            // Both components are divided by that length, so the heading is taken from a unit
            // vector whatever the pitch.
            float absForwardZ = Math.abs(stage.camera.transform.matrix[10] / horizontalLength);
            float absForwardX = Math.abs(stage.camera.transform.matrix[8] / horizontalLength);

            // This approximates the angle inside one quadrant, 0 to 90, from the distances to the
            // two axis points. At |z| = 1 and x = 0 the result is 0. At z = 0 and |x| = 1 it is
            // 90. On the diagonal both distances are equal, so it is 45.
            float headingDistance = (float)Math.sqrt((absForwardX * absForwardX) + (absForwardZ - 1.0F) * (absForwardZ - 1.0F));
            // The two distances are to the unit points on the z and x axes, and their ratio
            // spreads 0 to 90 degrees across the quadrant.
            float headingDegrees = headingDistance * 90.0F / (headingDistance + (float)Math.sqrt((absForwardZ * absForwardZ) + (absForwardX - 1.0F) * (absForwardX - 1.0F)));

            // Move the angle into the matching quadrant
            if (stage.camera.transform.matrix[10] < 0.0F) {
                // Negative z mirrors the angle about 90, then negative x mirrors it about 180.
                // Example: x 0.7071 and z -0.7071 give 45, then 135; if x were also negative it
                // would become 225.
                headingDegrees = 180.0F - headingDegrees;
            }

            if (stage.camera.transform.matrix[8] < 0.0F) {
                headingDegrees = 360.0F - headingDegrees;
            }

            // The tile repeats four times per full turn, 256 pixels per 90 degrees, wrapped by %
            // 256, so U stays between 128 and 383. Example: 45 degrees gives (int)(45 * 256 / 360
            // * 4) = 128, so U is 256; at 90 degrees, 256 % 256 is 0 and U is back at 128.
            textureOffsetU += (int)((headingDegrees * spriteSize[0]) / 360.0F * 4.0F) % spriteSize[0];

            // Vertical offset from the camera's pitch, limited to 10: the forward axis's horizontal
            // length against its vertical part, matrix[9]
            float forwardLength;

            // Full forward length including the vertical component. If it is zero, the pitch step
            // is skipped and V stays at 42.
            if ((forwardLength = (float)Math.sqrt((stage.camera.transform.matrix[8] * stage.camera.transform.matrix[8]) + (stage.camera.transform.matrix[9] * stage.camera.transform.matrix[9]) + (stage.camera.transform.matrix[10] * stage.camera.transform.matrix[10]))) != 0.0F) {
                float horizontalPart = horizontalLength / forwardLength;
                // The vertical share is taken as an absolute value, and its sign is restored after
                // the cap.
                float absVerticalPart = Math.abs(stage.camera.transform.matrix[9] / forwardLength);
                float pitchDistance = (float)Math.sqrt((absVerticalPart * absVerticalPart) + (horizontalPart - 1.0F) * (horizontalPart - 1.0F));
                float pitchDegrees;

                // Same quadrant approximation as for heading, applied to the horizontal and
                // vertical shares. A level camera gives 0, and tilts beyond 10 degrees are held at
                // 10.
                if ((pitchDegrees = pitchDistance * 90.0F / (pitchDistance + (float)Math.sqrt((horizontalPart * horizontalPart) + (absVerticalPart - 1.0F) * (absVerticalPart - 1.0F)))) > 10.0F) {
                    pitchDegrees = 10.0F;
                }

                // A positive vertical component flips the sign, so the tile shifts the other way
                // for that direction of tilt.
                if (stage.camera.transform.matrix[9] > 0.0F) {
                    pitchDegrees = -pitchDegrees;
                }

                // Pitch from -10 to 10 shifts V by 0 to 20, so V ends between 42 and 62. Example:
                // a vertical component of 0 gives pitch 0 and V 52.
                textureOffsetV = (int)(textureOffsetV + (pitchDegrees + 10.0F));
            }
        }

        // The same tile is drawn twice, one tile width apart horizontally. As U moves through 128
        // to 383, the second copy covers the span the first one leaves.
        graphics3D.renderPrimitives(textures[RenderTables.stageTextureIndex[stage.stageIndex]], textureOffsetU, textureOffsetV, screenLayout, flatEffect, renderFlags, 1, RenderTables.texU, RenderTables.texV, spriteSize, RenderTables.tileTable);
        graphics3D.renderPrimitives(textures[RenderTables.stageTextureIndex[stage.stageIndex]], textureOffsetU - spriteSize[0], textureOffsetV, screenLayout, flatEffect, renderFlags, 1, RenderTables.texU, RenderTables.texV, spriteSize, RenderTables.tileTable);

        // Fill the area below the background with dark grey
        graphics.setColor(68 << 16 | 68 << 8 | 68);
        // Example: V 52 puts the top at 52 + 64 = 116, giving a height of 320 - 116 = 204.
        graphics.fillRect(0, textureOffsetV + spriteSize[1] / 2, 240, 320 - (textureOffsetV + spriteSize[1] / 2));

        // Draws the queued background primitives now, before any figure is drawn.
        graphics3D.flush();
    }

    // Draw all actors on track to the screen
    private void drawActors() {
        // actorOrder holds pairs, and the actor index is the second of each pair. The first
        // actorCount pairs are read, so draw order follows this list rather than the actor slots.
        for (int index = 0; index < stage.actorCount; ++index) {
            byte orderIndex = (byte)stage.actorOrder[index * 2 + 1];
            if (stage.mode != 1 || stage.actors[orderIndex].hidden != 1) { // Hidden actors are skipped in mode 1
                // The first match wins: kind 5, then renderKind 2, then renderKind 1, then actors
                // with both a rotation index and a flip mode, then variant 9 against the rest.
                // Example: an actor with renderKind 1 and variant 9 goes to drawPlayerActor even
                // if it also has a rotation index.
                if (stage.actors[orderIndex].kind == 5) {
                    drawSpecialActor(orderIndex);
                } else if (stage.actors[orderIndex].renderKind == 2) {
                    drawIconActor(orderIndex);
                } else if (stage.actors[orderIndex].renderKind == 1) {
                    if (stage.actors[orderIndex].variant != 9) {
                        drawEnemyActor(orderIndex);
                    } else {
                        drawPlayerActor(orderIndex);
                    }
                } else if (stage.actors[orderIndex].rotationIndex != 0 && stage.actors[orderIndex].flipMode != 0) {
                    drawRotatedActor(orderIndex);
                } else if (stage.actors[orderIndex].variant != 9) {
                    drawFlippedActor(orderIndex);
                } else {
                    drawSimpleActor(orderIndex);
                }

                drawActorOverlays(orderIndex); // Draw overlay slots
            }
        }
    }

    // Draw up to four overlay figures attached to an actor
    private void drawActorOverlays(byte orderIndex) {
        // overlayIndex 0 turns off all four slots. Otherwise it picks texture 13 + overlayIndex -
        // 1, so overlayIndex 1 uses texture 13.
        if (stage.actors[orderIndex].overlayIndex != 0) {
            for (int index = 0; index < 4; ++index) {
                int figureIndex;

                // Each slot holds a figure number followed by x, y and z.
                if ((figureIndex = (int)stage.actors[orderIndex].overlayPositions[index][0]) != -1) { // -1 marks an empty slot
                    // Identity rotation keeps the overlay aligned with the camera's axes. Only its
                    // translation is filled in.
                    affineTrans.setIdentity();

                    float cameraX = stage.actors[orderIndex].overlayPositions[index][1] - stage.camera.transform.matrix[3];
                    float cameraY = stage.actors[orderIndex].overlayPositions[index][2] - stage.camera.transform.matrix[7];
                    float cameraZ = stage.actors[orderIndex].overlayPositions[index][3] - stage.camera.transform.matrix[11];

                    // Same camera-space translation and rounding as computeViewTransform, taken
                    // from the slot's stored position instead of a matrix.
                    affineTrans.m03 = (int)((stage.camera.transform.matrix[0] * cameraX) + (stage.camera.transform.matrix[4] * cameraY) + (stage.camera.transform.matrix[8] * cameraZ) + 0.5F);
                    affineTrans.m13 = (int)((stage.camera.transform.matrix[1] * cameraX) + (stage.camera.transform.matrix[5] * cameraY) + (stage.camera.transform.matrix[9] * cameraZ) + 0.5F);
                    affineTrans.m23 = (int)((stage.camera.transform.matrix[2] * cameraX) + (stage.camera.transform.matrix[6] * cameraY) + (stage.camera.transform.matrix[10] * cameraZ) + 0.5F);

                    // The figure slot is figureSlots[figureIndex] plus 38, so figureIndex must be
                    // a valid index into figureSlots.
                    figures[RenderTables.figureSlots[figureIndex] + 38].setTexture(textures[13 + stage.actors[orderIndex].overlayIndex - 1]);
                    cameraLayout.setAffineTrans(affineTrans);
                    // drawFigure draws at once instead of queueing, so overlays need no flush.
                    graphics3D.drawFigure(figures[RenderTables.figureSlots[figureIndex] + 38], 120, 160, cameraLayout, lightingEffect);
                }
            }
        }
    }


    // Draws all the parts of the special actor
    private void drawSpecialActor(byte orderIndex) {
        // Scratch transform for the bone-relative body parts, allocated on each call.
        Transform3D bonePosition = new Transform3D();

        // Apply x-, y- and z-axis
        stage.actors[orderIndex].transform.save();
        // Elements 8 to 10 are overwritten with the actor's stored axis, and orthonormalize and
        // normalize work from that.
        stage.actors[orderIndex].transform.matrix[8] = stage.actors[orderIndex].axisX;
        stage.actors[orderIndex].transform.matrix[9] = stage.actors[orderIndex].axisY;
        stage.actors[orderIndex].transform.matrix[10] = stage.actors[orderIndex].axisZ;
        stage.actors[orderIndex].transform.orthonormalize();
        stage.actors[orderIndex].transform.normalize();

        // Rotate object on the y-axis depending on the direction it is facing
        float yRotationDegrees = 10.0F;

        // facing 2 mirrors the turn, giving +10 or -10 degrees about y.
        if (stage.actors[orderIndex].facing == 2) {
            yRotationDegrees = -yRotationDegrees;
        }

        stage.actors[orderIndex].transform.rotate(yRotationDegrees, false, true, false);

        float bodySpeed;
        // Body speed is speed minus twice the drag, floored at 0. Example: speed 5 and drag 1 give
        // 3, while speed 1 and drag 1 give 0 rather than -1.
        if ((bodySpeed = stage.actors[orderIndex].speed - 2 * stage.actors[orderIndex].drag) < 0.0F) {
            bodySpeed = 0.0F;
        }

        // Move object forward with the objects speed and velocity
        stage.actors[orderIndex].posX += stage.actors[orderIndex].transform.matrix[8] * bodySpeed;
        stage.actors[orderIndex].posY += stage.actors[orderIndex].transform.matrix[9] * bodySpeed;
        stage.actors[orderIndex].posZ += stage.actors[orderIndex].transform.matrix[10] * bodySpeed;
        // The advanced position becomes the transform's translation before the z turn.
        stage.actors[orderIndex].transform.matrix[3] = stage.actors[orderIndex].posX;
        stage.actors[orderIndex].transform.matrix[7] = stage.actors[orderIndex].posY;
        stage.actors[orderIndex].transform.matrix[11] = stage.actors[orderIndex].posZ;

        float zRotationDegrees = 90.0F;

        if (stage.actors[orderIndex].facing == 2) {
            zRotationDegrees = -zRotationDegrees;
        }

        // A quarter turn about z, mirrored for facing 2.
        stage.actors[orderIndex].transform.rotateZ(zRotationDegrees);
        stage.actors[orderIndex].transform.normalize();

        // Copy x-, y- and zaxis from object matrix
        bonePosition.apply(stage.actors[orderIndex].transform);

        // Set and transpose special actor bones
        bonePosition.setFromBones(stage.actors[orderIndex].bones);
        bonePosition.transpose();

        // Set the textures of the three body parts
        figures[0].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        figures[1].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        figures[2].setTexture(textures[stage.actors[orderIndex].bodyTexture]);

        // Calculate first position offset and render figure
        bonePosition.save();
        // The first part sits jointOffsets[0] along the second axis (elements 4 to 6) and
        // jointOffsets[1] along the forward axis, both measured on the actor transform's axes
        // rather than on bonePosition's.
        bonePosition.matrix[3]  += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[4] + RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[8];
        bonePosition.matrix[7]  += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[5] + RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[9];
        bonePosition.matrix[11] += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[6] + RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[10];
        // computeViewTransform only fills affineTrans. Each part hands it to cameraLayout again
        // before its own renderFigure.
        computeViewTransform(bonePosition);
        cameraLayout.setAffineTrans(affineTrans);

        graphics3D.renderFigure(figures[0], 120, 160, cameraLayout, lightingEffect);

        // Calculate second position offset and render figure
        bonePosition.restore();
        // The second part uses jointOffsets[2] along the second axis and jointOffsets[3] forward.
        bonePosition.matrix[3]  += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[4] + RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[8];
        bonePosition.matrix[7]  += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[5] + RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[9];
        bonePosition.matrix[11] += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[6] + RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[10];
        computeViewTransform(bonePosition);
        cameraLayout.setAffineTrans(affineTrans);

        graphics3D.renderFigure(figures[1], 120, 160, cameraLayout, lightingEffect);

        // Render the last joint
        computeViewTransform(stage.actors[orderIndex].transform);
        cameraLayout.setAffineTrans(affineTrans);

        graphics3D.renderFigure(figures[2], 120, 160, cameraLayout, lightingEffect);

        // Restore the local transformation matrix
        stage.actors[orderIndex].transform.restore();

        // Calculate the tail tip offset and render figure
        stage.actors[orderIndex].transform.matrix[8] = stage.actors[orderIndex].axisX;
        stage.actors[orderIndex].transform.matrix[9] = stage.actors[orderIndex].axisY;
        stage.actors[orderIndex].transform.matrix[10] = stage.actors[orderIndex].axisZ;
        stage.actors[orderIndex].transform.orthonormalize();
        stage.actors[orderIndex].transform.normalize();

        float tailRotationDegrees = 15.0F;

        if (stage.actors[orderIndex].facing == 2) {
            tailRotationDegrees = -tailRotationDegrees;
        }

        stage.actors[orderIndex].transform.rotate(tailRotationDegrees, false, true, false);

        float tailSpeed;

        // The tail is slower than the body, at speed minus 2.5 times the drag. Example: speed 5
        // and drag 1 give 2.5, against the body's 3.
        if ((tailSpeed = stage.actors[orderIndex].speed - (2.5F * stage.actors[orderIndex].drag)) < 0.0F) {
            tailSpeed = 0.0F;
        }

        // tailX, tailY and tailZ are a separate position that advances on its own each call, so
        // the tail point and body point can drift apart.
        stage.actors[orderIndex].tailX += stage.actors[orderIndex].transform.matrix[8] * tailSpeed;
        stage.actors[orderIndex].tailY += stage.actors[orderIndex].transform.matrix[9] * tailSpeed;
        stage.actors[orderIndex].tailZ += stage.actors[orderIndex].transform.matrix[10] * tailSpeed;
        stage.actors[orderIndex].transform.matrix[3] = stage.actors[orderIndex].tailX;
        stage.actors[orderIndex].transform.matrix[7] = stage.actors[orderIndex].tailY;
        stage.actors[orderIndex].transform.matrix[11] = stage.actors[orderIndex].tailZ;

        computeViewTransform(stage.actors[orderIndex].transform);
        cameraLayout.setAffineTrans(affineTrans);

        // Figure 41 is drawn at the tail point with the face texture.
        figures[41].setTexture(textures[stage.actors[orderIndex].faceTexture]);
        graphics3D.renderFigure(figures[41], 120, 160, cameraLayout, lightingEffect);
        stage.actors[orderIndex].transform.restore();
        // Draws every part this method queued with renderFigure.
        graphics3D.flush();
    }

    // Draw shadows for all actors
    private void drawShadows() {
        // Shadows are drawn with drawFigure before any actor. Each one uses the actor's own figure
        // with texture 7, so it takes the actor's shape.
        for (int index = 0; index < stage.actorCount; ++index) {
            byte orderIndex = (byte)stage.actorOrder[index * 2 + 1];

            // Same hidden rule as drawActors. Icon actors (renderKind 2) and kind 5 actors get no
            // shadow.
            if ((stage.mode != 1 || stage.actors[orderIndex].hidden != 1) && stage.actors[orderIndex].renderKind != 2 && stage.actors[orderIndex].kind != 5) {
                // setTexture changes the figure itself, not this one draw. Any other draw of this
                // slot must set its own texture first.
                figures[stage.actors[orderIndex].figureIndex].setTexture(textures[7]);

                if (stage.actors[orderIndex].rotationIndex != 0 && stage.actors[orderIndex].flipMode != 0) {
                    stage.actors[orderIndex].transform.save();
                    // The transform moves forward by jointOffsets[1], turns, then moves back along
                    // the turned forward axis, so the turn is taken about the point
                    // jointOffsets[1] ahead. drawRotatedActor uses the same forward shift.
                    stage.actors[orderIndex].transform.matrix[3] += RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[8];
                    stage.actors[orderIndex].transform.matrix[7] += RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[9];
                    stage.actors[orderIndex].transform.matrix[11] += RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[10];

                    // rotationTable holds byte degree values, and flip mode 2 negates them, so one
                    // table serves both directions.
                    byte rotationDegrees = RenderTables.rotationTable[stage.actors[orderIndex].rotationIndex];

                    if (stage.actors[orderIndex].flipMode == 2) {
                        rotationDegrees = (byte)(-rotationDegrees);
                    }

                    stage.actors[orderIndex].transform.setRotation(rotationDegrees);
                    stage.actors[orderIndex].transform.normalize();
                    stage.actors[orderIndex].transform.matrix[3] -= RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[8];
                    stage.actors[orderIndex].transform.matrix[7] -= RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[9];
                    stage.actors[orderIndex].transform.matrix[11] -= RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[10];
                    computeViewTransform(stage.actors[orderIndex].transform);
                    // The transform is restored once affineTrans is computed, so the shadow's turn
                    // does not stay on the actor.
                    stage.actors[orderIndex].transform.restore();
                } else {
                    computeViewTransform(stage.actors[orderIndex].transform);
                }

                cameraLayout.setAffineTrans(affineTrans);
                graphics3D.drawFigure(figures[stage.actors[orderIndex].figureIndex], 120, 160, cameraLayout, lightingEffect);
            }
        }
    }

    // Draws the player actor (variant 9)
    private void drawPlayerActor(byte orderIndex) {
        // The orientation is applied between save and the restore at the end, only for this draw.
        stage.actors[orderIndex].transform.save();
        stage.actors[orderIndex].transform.apply(stage.actors[orderIndex].orientation);
        stage.actors[orderIndex].transform.normalize();

        // The screen point is 31 units along the second axis, and the shadow point is
        // jointOffsets[3] forward and 6 along the second axis. Both are written back to the actor;
        // nothing in this class reads them.
        stage.actors[orderIndex].screenX = stage.actors[orderIndex].transform.matrix[3]  + 31.0F * stage.actors[orderIndex].transform.matrix[4];
        stage.actors[orderIndex].screenY = stage.actors[orderIndex].transform.matrix[7]  + 31.0F * stage.actors[orderIndex].transform.matrix[5];
        stage.actors[orderIndex].screenZ = stage.actors[orderIndex].transform.matrix[11] + 31.0F * stage.actors[orderIndex].transform.matrix[6];

        stage.actors[orderIndex].shadowX = stage.actors[orderIndex].transform.matrix[3] + stage.actors[orderIndex].transform.matrix[8] * RenderTables.jointOffsets[3] + stage.actors[orderIndex].transform.matrix[4] * 6.0F;
        stage.actors[orderIndex].shadowY = stage.actors[orderIndex].transform.matrix[7] + stage.actors[orderIndex].transform.matrix[9] * RenderTables.jointOffsets[3] + stage.actors[orderIndex].transform.matrix[5] * 6.0F;
        stage.actors[orderIndex].shadowZ = stage.actors[orderIndex].transform.matrix[11] + stage.actors[orderIndex].transform.matrix[10] * RenderTables.jointOffsets[3] + stage.actors[orderIndex].transform.matrix[6] * 6.0F;

        computeViewTransform(stage.actors[orderIndex].transform);
        cameraLayout.setAffineTrans(affineTrans);
        // Two figures share one placement: slot 28 with bodyTexture, and slot partIndex + 26 with
        // faceTexture.
        figures[28].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        graphics3D.renderFigure(figures[28], 120, 160, cameraLayout, lightingEffect);
        figures[stage.actors[orderIndex].partIndex + 26].setTexture(textures[stage.actors[orderIndex].faceTexture]);
        graphics3D.renderFigure(figures[stage.actors[orderIndex].partIndex + 26], 120, 160, cameraLayout, lightingEffect);
        stage.actors[orderIndex].transform.restore();
        graphics3D.flush();
    }

    // Draws an enemy actor (not variant 9)
    private void drawEnemyActor(byte orderIndex) {
        // Shift along the forward axis, then apply the actor's offset and orientation
        stage.actors[orderIndex].transform.save();
        stage.actors[orderIndex].transform.matrix[3] += RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[8];
        stage.actors[orderIndex].transform.matrix[7] += RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[9];
        stage.actors[orderIndex].transform.matrix[11] += RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[10];
        // Order is forward shift, translateZ by the negated offset, transpose, orientation, then
        // normalize. Moving any step changes the frame in which the offset and the shift are
        // applied.
        stage.actors[orderIndex].transform.translateZ(-stage.actors[orderIndex].offset);
        stage.actors[orderIndex].transform.transpose();
        stage.actors[orderIndex].transform.apply(stage.actors[orderIndex].orientation);
        stage.actors[orderIndex].transform.normalize();

        // The screen point takes jointOffsets[3] back out along the current forward axis. The
        // shadow point keeps the shift, giving the same point jointOffsets[3] ahead that
        // drawPlayerActor computes.
        stage.actors[orderIndex].screenX  = stage.actors[orderIndex].transform.matrix[3] + 31.0F * stage.actors[orderIndex].transform.matrix[4] - RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[8];
        stage.actors[orderIndex].screenY  = stage.actors[orderIndex].transform.matrix[7] + 31.0F * stage.actors[orderIndex].transform.matrix[5] - RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[9];
        stage.actors[orderIndex].screenZ  = stage.actors[orderIndex].transform.matrix[11] + 31.0F * stage.actors[orderIndex].transform.matrix[6] - RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[10];

        stage.actors[orderIndex].shadowX =  stage.actors[orderIndex].transform.matrix[3] + (6.0F * stage.actors[orderIndex].transform.matrix[4]);
        stage.actors[orderIndex].shadowY =  stage.actors[orderIndex].transform.matrix[7] + (6.0F * stage.actors[orderIndex].transform.matrix[5]);
        stage.actors[orderIndex].shadowZ =  stage.actors[orderIndex].transform.matrix[11] + (6.0F * stage.actors[orderIndex].transform.matrix[6]);

        // The same distance is taken back along the current forward axis before the figures are
        // placed.
        stage.actors[orderIndex].transform.matrix[3]  -= RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[8];
        stage.actors[orderIndex].transform.matrix[7]  -= RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[9];
        stage.actors[orderIndex].transform.matrix[11] -= RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[10];
        computeViewTransform(stage.actors[orderIndex].transform);
        cameraLayout.setAffineTrans(affineTrans);

        // Same two figures and textures as drawPlayerActor.
        figures[28].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        graphics3D.renderFigure(figures[28], 120, 160, cameraLayout, lightingEffect);
        figures[stage.actors[orderIndex].partIndex + 26].setTexture(textures[stage.actors[orderIndex].faceTexture]);
        graphics3D.renderFigure(figures[stage.actors[orderIndex].partIndex + 26], 120, 160, cameraLayout, lightingEffect);

        stage.actors[orderIndex].transform.restore();
        graphics3D.flush();
    }

    // Draw actors as icons
    private void drawIconActor(byte orderIndex) {
        // Same placement and screen and shadow points as drawPlayerActor, but one figure, 27,
        // drawn with the wing texture.
        stage.actors[orderIndex].transform.save();
        stage.actors[orderIndex].transform.apply(stage.actors[orderIndex].orientation);
        stage.actors[orderIndex].transform.normalize();

        stage.actors[orderIndex].screenX  = stage.actors[orderIndex].transform.matrix[3] + 31.0F * stage.actors[orderIndex].transform.matrix[4];
        stage.actors[orderIndex].screenY  = stage.actors[orderIndex].transform.matrix[7] + 31.0F * stage.actors[orderIndex].transform.matrix[5];
        stage.actors[orderIndex].screenZ  = stage.actors[orderIndex].transform.matrix[11] + 31.0F * stage.actors[orderIndex].transform.matrix[6];

        stage.actors[orderIndex].shadowX = stage.actors[orderIndex].transform.matrix[3] + stage.actors[orderIndex].transform.matrix[8] * RenderTables.jointOffsets[3] + stage.actors[orderIndex].transform.matrix[4] * 6.0F;
        stage.actors[orderIndex].shadowY = stage.actors[orderIndex].transform.matrix[7] + stage.actors[orderIndex].transform.matrix[9] * RenderTables.jointOffsets[3] + stage.actors[orderIndex].transform.matrix[5] * 6.0F;
        stage.actors[orderIndex].shadowZ = stage.actors[orderIndex].transform.matrix[11] + stage.actors[orderIndex].transform.matrix[10] * RenderTables.jointOffsets[3] + stage.actors[orderIndex].transform.matrix[6] * 6.0F;

        computeViewTransform(stage.actors[orderIndex].transform);
        cameraLayout.setAffineTrans(affineTrans);
        figures[27].setTexture(textures[stage.actors[orderIndex].wingTexture]);
        graphics3D.renderFigure(figures[27], 120, 160, cameraLayout, lightingEffect);
        stage.actors[orderIndex].transform.restore();
        graphics3D.flush();
    }

    // Draws an unrotated actor of variant 9 from its three body parts and its part figure
    private void drawSimpleActor(byte orderIndex) {
        // Scratch transform for the body-part offsets, allocated on each call.
        Transform3D bonePosition = new Transform3D();

        stage.actors[orderIndex].transform.save();
        stage.actors[orderIndex].transform.apply(stage.actors[orderIndex].orientation);
        stage.actors[orderIndex].transform.normalize();

        // bonePosition starts from the oriented actor transform, then takes the bone data and is
        // transposed; the first two parts are offset from it.
        bonePosition.apply(stage.actors[orderIndex].transform);
        bonePosition.setFromBones(stage.actors[orderIndex].bones);
        bonePosition.transpose();
        figures[0].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        figures[1].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        figures[2].setTexture(textures[stage.actors[orderIndex].bodyTexture]);

        // Draw first body part
        bonePosition.save();
        // The first part is jointOffsets[0] along the second axis and jointOffsets[1] forward,
        // using the actor transform's axes.
        bonePosition.matrix[3] += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[4] + RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[8];
        bonePosition.matrix[7] += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[5] + RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[9];
        bonePosition.matrix[11] += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[6] + RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[10];
        computeViewTransform(bonePosition);
        cameraLayout.setAffineTrans(affineTrans);
        graphics3D.renderFigure(figures[0], 120, 160, cameraLayout, lightingEffect);

        // Draw second body part
        bonePosition.restore();
        // The second part uses jointOffsets[2] and jointOffsets[3], added to the restored base
        // rather than to the first part's position.
        bonePosition.matrix[3] += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[4] + RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[8];
        bonePosition.matrix[7] += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[5] + RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[9];
        bonePosition.matrix[11] += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[6] + RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[10];
        computeViewTransform(bonePosition);
        cameraLayout.setAffineTrans(affineTrans);
        graphics3D.renderFigure(figures[1], 120, 160, cameraLayout, lightingEffect);

        // Draw third body part
        stage.actors[orderIndex].screenX  = stage.actors[orderIndex].transform.matrix[3] + 31.0F * stage.actors[orderIndex].transform.matrix[4];
        stage.actors[orderIndex].screenY  = stage.actors[orderIndex].transform.matrix[7] + 31.0F * stage.actors[orderIndex].transform.matrix[5];
        stage.actors[orderIndex].screenZ  = stage.actors[orderIndex].transform.matrix[11] + 31.0F * stage.actors[orderIndex].transform.matrix[6];
        // The shadow point is jointOffsets[3] forward and 6 along the second axis, as in
        // drawPlayerActor.
        stage.actors[orderIndex].shadowX = stage.actors[orderIndex].transform.matrix[3] + stage.actors[orderIndex].transform.matrix[8] * RenderTables.jointOffsets[3] + stage.actors[orderIndex].transform.matrix[4] * 6.0F;
        stage.actors[orderIndex].shadowY = stage.actors[orderIndex].transform.matrix[7] + stage.actors[orderIndex].transform.matrix[9] * RenderTables.jointOffsets[3] + stage.actors[orderIndex].transform.matrix[5] * 6.0F;
        stage.actors[orderIndex].shadowZ = stage.actors[orderIndex].transform.matrix[11] + stage.actors[orderIndex].transform.matrix[10] * RenderTables.jointOffsets[3] + stage.actors[orderIndex].transform.matrix[6] * 6.0F;
        // The third part and the face figure sit 23.622 units along the second axis from the
        // actor. This shift is made on the actor transform itself, before the restore at the end.
        stage.actors[orderIndex].transform.matrix[3] += 23.622F * stage.actors[orderIndex].transform.matrix[4];
        stage.actors[orderIndex].transform.matrix[7] += 23.622F * stage.actors[orderIndex].transform.matrix[5];
        stage.actors[orderIndex].transform.matrix[11] += 23.622F * stage.actors[orderIndex].transform.matrix[6];
        computeViewTransform(stage.actors[orderIndex].transform);
        cameraLayout.setAffineTrans(affineTrans);
        graphics3D.renderFigure(figures[2], 120, 160, cameraLayout, lightingEffect);

        // Draw the part figure with the face texture
        figures[stage.actors[orderIndex].partIndex].setTexture(textures[stage.actors[orderIndex].faceTexture]);
        // The face figure reuses the layout set for the third part, so it must be drawn before
        // cameraLayout changes.
        graphics3D.renderFigure(figures[stage.actors[orderIndex].partIndex], 120, 160, cameraLayout, lightingEffect);
        stage.actors[orderIndex].transform.restore();
        graphics3D.flush();
    }

    // Draws an actor rotated by its rotation index and flip mode
    private void drawRotatedActor(byte orderIndex) {
        // Scratch transform for the body-part offsets, allocated on each call.
        Transform3D bonePosition = new Transform3D();

        stage.actors[orderIndex].transform.save();

        // Move along the forward axis before rotating
        stage.actors[orderIndex].transform.matrix[3] += RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[8];
        // This forward shift stays in place for all the steps below. Later offsets subtract it
        // where they need the unshifted position.
        stage.actors[orderIndex].transform.matrix[7] += RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[9];
        stage.actors[orderIndex].transform.matrix[11] += RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[10];

        // Flip mode 2 rotates the other way
        byte rotationDegrees = RenderTables.rotationTable[stage.actors[orderIndex].rotationIndex];

        if (stage.actors[orderIndex].flipMode == 2) {
            rotationDegrees = (byte)(-rotationDegrees);
        }

        // setRotation comes before the orientation is applied, so the table angle is combined with
        // the actor's own orientation.
        stage.actors[orderIndex].transform.setRotation(rotationDegrees);
        stage.actors[orderIndex].transform.apply(stage.actors[orderIndex].orientation);
        stage.actors[orderIndex].transform.normalize();
        bonePosition.apply(stage.actors[orderIndex].transform);
        bonePosition.setFromBones(stage.actors[orderIndex].bones);
        bonePosition.transpose();
        figures[0].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        figures[1].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        figures[2].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        bonePosition.save();
        // Part 0 adds only jointOffsets[0] along the second axis, because jointOffsets[1] forward
        // is already applied.
        bonePosition.matrix[3] += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[4];
        bonePosition.matrix[7] += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[5];
        bonePosition.matrix[11] += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[6];
        computeViewTransform(bonePosition);
        cameraLayout.setAffineTrans(affineTrans);
        graphics3D.renderFigure(figures[0], 120, 160, cameraLayout, lightingEffect);

        bonePosition.restore();
        // Part 1 adds jointOffsets[3] minus jointOffsets[1] forward, so its net forward distance
        // is jointOffsets[3], as for an unrotated actor. Example: jointOffsets[1] 4 and
        // jointOffsets[3] 10 add a further 6 here.
        bonePosition.matrix[3] += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[4] + (RenderTables.jointOffsets[3] - RenderTables.jointOffsets[1]) * stage.actors[orderIndex].transform.matrix[8];
        bonePosition.matrix[7] += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[5] + (RenderTables.jointOffsets[3] - RenderTables.jointOffsets[1]) * stage.actors[orderIndex].transform.matrix[9];
        bonePosition.matrix[11] += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[6] + (RenderTables.jointOffsets[3] - RenderTables.jointOffsets[1]) * stage.actors[orderIndex].transform.matrix[10];

        computeViewTransform(bonePosition);
        cameraLayout.setAffineTrans(affineTrans);
        graphics3D.renderFigure(figures[1], 120, 160, cameraLayout, lightingEffect);
        // The screen point takes jointOffsets[1] back out, and the shadow point uses
        // jointOffsets[3] minus jointOffsets[1], so both match the points drawSimpleActor
        // computes.
        stage.actors[orderIndex].screenX = stage.actors[orderIndex].transform.matrix[3] + 31.0F * stage.actors[orderIndex].transform.matrix[4] - RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[8];
        stage.actors[orderIndex].screenY = stage.actors[orderIndex].transform.matrix[7] + 31.0F * stage.actors[orderIndex].transform.matrix[5] - RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[9];
        stage.actors[orderIndex].screenZ = stage.actors[orderIndex].transform.matrix[11] + 31.0F * stage.actors[orderIndex].transform.matrix[6] - RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[10];
        stage.actors[orderIndex].shadowX = stage.actors[orderIndex].transform.matrix[3] + stage.actors[orderIndex].transform.matrix[8] * (RenderTables.jointOffsets[3] - RenderTables.jointOffsets[1]) + stage.actors[orderIndex].transform.matrix[4] * 6.0F;
        stage.actors[orderIndex].shadowY = stage.actors[orderIndex].transform.matrix[7] + stage.actors[orderIndex].transform.matrix[9] * (RenderTables.jointOffsets[3] - RenderTables.jointOffsets[1]) + stage.actors[orderIndex].transform.matrix[5] * 6.0F;
        stage.actors[orderIndex].shadowZ = stage.actors[orderIndex].transform.matrix[11] + stage.actors[orderIndex].transform.matrix[10] * (RenderTables.jointOffsets[3] - RenderTables.jointOffsets[1]) + stage.actors[orderIndex].transform.matrix[6] * 6.0F;
        // The third part moves 23.622 along the second axis with the jointOffsets[1] forward shift
        // removed.
        stage.actors[orderIndex].transform.matrix[3] += 23.622F * stage.actors[orderIndex].transform.matrix[4] - RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[8];
        stage.actors[orderIndex].transform.matrix[7] += 23.622F * stage.actors[orderIndex].transform.matrix[5] - RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[9];
        stage.actors[orderIndex].transform.matrix[11] += 23.622F * stage.actors[orderIndex].transform.matrix[6] - RenderTables.jointOffsets[1] * stage.actors[orderIndex].transform.matrix[10];
        computeViewTransform(stage.actors[orderIndex].transform);
        cameraLayout.setAffineTrans(affineTrans);
        graphics3D.renderFigure(figures[2], 120, 160, cameraLayout, lightingEffect);
        // The face figure reuses the third part's layout.
        figures[stage.actors[orderIndex].partIndex].setTexture(textures[stage.actors[orderIndex].faceTexture]);
        graphics3D.renderFigure(figures[stage.actors[orderIndex].partIndex], 120, 160, cameraLayout, lightingEffect);
        stage.actors[orderIndex].transform.restore();
        graphics3D.flush();
    }

    // Draws an unrotated actor that is not variant 9
    private void drawFlippedActor(byte orderIndex) {
        // Scratch transform for the body-part offsets, allocated on each call.
        Transform3D bonePosition = new Transform3D();

        // Shift along the forward axis, then apply the actor's offset and orientation
        stage.actors[orderIndex].transform.save();
        stage.actors[orderIndex].transform.matrix[3] += RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[8];
        stage.actors[orderIndex].transform.matrix[7] += RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[9];
        stage.actors[orderIndex].transform.matrix[11] += RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[10];

        // Same sequence as drawEnemyActor: offset along z, transpose, orientation, then normalize,
        // before the bone base is taken.
        stage.actors[orderIndex].transform.translateZ(-stage.actors[orderIndex].offset);
        stage.actors[orderIndex].transform.transpose();
        stage.actors[orderIndex].transform.apply(stage.actors[orderIndex].orientation);
        stage.actors[orderIndex].transform.normalize();
        bonePosition.apply(stage.actors[orderIndex].transform);
        bonePosition.setFromBones(stage.actors[orderIndex].bones);
        bonePosition.transpose();
        figures[0].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        figures[1].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        figures[2].setTexture(textures[stage.actors[orderIndex].bodyTexture]);
        bonePosition.save();
        // Part 0 uses jointOffsets[1] minus jointOffsets[3] forward to cancel the earlier shift,
        // for a net jointOffsets[1].
        bonePosition.matrix[3] += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[4] + (RenderTables.jointOffsets[1] - RenderTables.jointOffsets[3]) * stage.actors[orderIndex].transform.matrix[8];
        bonePosition.matrix[7] += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[5] + (RenderTables.jointOffsets[1] - RenderTables.jointOffsets[3]) * stage.actors[orderIndex].transform.matrix[9];
        bonePosition.matrix[11] += RenderTables.jointOffsets[0] * stage.actors[orderIndex].transform.matrix[6] + (RenderTables.jointOffsets[1] - RenderTables.jointOffsets[3]) * stage.actors[orderIndex].transform.matrix[10];
        computeViewTransform(bonePosition);
        cameraLayout.setAffineTrans(affineTrans);
        graphics3D.renderFigure(figures[0], 120, 160, cameraLayout, lightingEffect);
        bonePosition.restore();
        // Part 1 adds only jointOffsets[2], because its jointOffsets[3] forward is already in
        // place.
        bonePosition.matrix[3] += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[4];
        bonePosition.matrix[7] += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[5];
        bonePosition.matrix[11] += RenderTables.jointOffsets[2] * stage.actors[orderIndex].transform.matrix[6];
        computeViewTransform(bonePosition);
        cameraLayout.setAffineTrans(affineTrans);
        graphics3D.renderFigure(figures[1], 120, 160, cameraLayout, lightingEffect);
        // The screen point takes the jointOffsets[3] shift back out. The shadow point keeps it, so
        // it lands at the same place as in the other actor methods.
        stage.actors[orderIndex].screenX = stage.actors[orderIndex].transform.matrix[3] + 31.0F * stage.actors[orderIndex].transform.matrix[4] - RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[8];
        stage.actors[orderIndex].screenY = stage.actors[orderIndex].transform.matrix[7] + 31.0F * stage.actors[orderIndex].transform.matrix[5] - RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[9];
        stage.actors[orderIndex].screenZ = stage.actors[orderIndex].transform.matrix[11] + 31.0F * stage.actors[orderIndex].transform.matrix[6] - RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[10];
        stage.actors[orderIndex].shadowX = stage.actors[orderIndex].transform.matrix[3] + 6.0F * stage.actors[orderIndex].transform.matrix[4];
        stage.actors[orderIndex].shadowY = stage.actors[orderIndex].transform.matrix[7] + 6.0F * stage.actors[orderIndex].transform.matrix[5];
        stage.actors[orderIndex].shadowZ = stage.actors[orderIndex].transform.matrix[11] + 6.0F * stage.actors[orderIndex].transform.matrix[6];
        // The third part moves 23.622 along the second axis with the jointOffsets[3] forward shift
        // removed.
        stage.actors[orderIndex].transform.matrix[3] += 23.622F * stage.actors[orderIndex].transform.matrix[4] - RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[8];
        stage.actors[orderIndex].transform.matrix[7] += 23.622F * stage.actors[orderIndex].transform.matrix[5] - RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[9];
        stage.actors[orderIndex].transform.matrix[11] += 23.622F * stage.actors[orderIndex].transform.matrix[6] - RenderTables.jointOffsets[3] * stage.actors[orderIndex].transform.matrix[10];
        computeViewTransform(stage.actors[orderIndex].transform);
        cameraLayout.setAffineTrans(affineTrans);
        graphics3D.renderFigure(figures[2], 120, 160, cameraLayout, lightingEffect);
        // The face figure reuses the third part's layout.
        figures[stage.actors[orderIndex].partIndex].setTexture(textures[stage.actors[orderIndex].faceTexture]);
        graphics3D.renderFigure(figures[stage.actors[orderIndex].partIndex], 120, 160, cameraLayout, lightingEffect);
        stage.actors[orderIndex].transform.restore();
        graphics3D.flush();
    }

    // Draws the stage figures of draw type 2
    private void drawTypeTwoObjects() {
        // drawList at drawListOffset holds a count followed by that many entry numbers. Each entry
        // number times 7 indexes a 7-short record in sceneryEntries: figure index, x, y, z, then
        // forward x, y, z. Example: entry number 3 reads sceneryEntries[21] to [27].
        short entryCount = stage.drawList[stage.drawListOffset];
        Transform3D entryPosition = new Transform3D();
        // reset runs once. Each kept entry then overwrites elements 3, 7 and 11 and elements 8 to
        // 10 before normalize.
        entryPosition.reset();

        for (int index = 0; index < entryCount; ++index) {
            int entryOffset = stage.drawList[stage.drawListOffset + 1 + index] * 7;
            short figureIndex = stage.sceneryEntries[entryOffset];

            // drawTypes holds two bytes per figure: the draw type at 2 * figureIndex and a texture
            // index at 2 * figureIndex + 1. This pass keeps only type 2.
            if (RenderTables.drawTypes[figureIndex << 1] == 2) {
                entryPosition.matrix[3] = stage.sceneryEntries[entryOffset + 1];
                entryPosition.matrix[7] = stage.sceneryEntries[entryOffset + 2];
                entryPosition.matrix[11] = stage.sceneryEntries[entryOffset + 3];
                // Axis components are fixed point with 16384 as 1.0, so 16384 gives 1.0 and -8192
                // gives -0.5.
                entryPosition.matrix[8] = stage.sceneryEntries[entryOffset + 4] / 16384.0F;
                entryPosition.matrix[9] = stage.sceneryEntries[entryOffset + 5] / 16384.0F;
                entryPosition.matrix[10] = stage.sceneryEntries[entryOffset + 6] / 16384.0F;
                entryPosition.normalize();
                computeViewTransform(entryPosition);
                cameraLayout.setAffineTrans(affineTrans);
                byte textureIndex;

                // Texture index 3 is replaced by the stage's entry in stageTextureA; any other
                // value is used directly as a texture slot.
                if ((textureIndex = RenderTables.drawTypes[(figureIndex << 1) + 1]) == 3) {
                    textureIndex = RenderTables.stageTextureA[stage.stageIndex];
                }

                // figureBase offsets the figure number by the stage's base slot before indexing
                // figures.
                figures[figureIndex + stage.figureBase].setTexture(textures[textureIndex]);
                // drawFigure draws at once, so no flush follows the loop.
                graphics3D.drawFigure(figures[figureIndex + stage.figureBase], 120, 160, cameraLayout, lightingEffect);
            }
        }
    }

    // Draws the stage figures of draw type 0
    private void drawTypeZeroObjects() {
        // Same walk over the draw list as drawTypeTwoObjects, but only draw type 0 entries are
        // kept. render runs this pass second.
        short entryCount = stage.drawList[stage.drawListOffset];
        Transform3D entryPosition = new Transform3D();
        entryPosition.reset();

        for (int index = 0; index < entryCount; ++index) {
            int entryOffset = stage.drawList[stage.drawListOffset + 1 + index] * 7;
            short figureIndex = stage.sceneryEntries[entryOffset];

            if (RenderTables.drawTypes[figureIndex << 1] == 0) {
                entryPosition.matrix[3] = stage.sceneryEntries[entryOffset + 1];
                entryPosition.matrix[7] = stage.sceneryEntries[entryOffset + 2];
                entryPosition.matrix[11] = stage.sceneryEntries[entryOffset + 3];
                entryPosition.matrix[8] = stage.sceneryEntries[entryOffset + 4] / 16384.0F;
                entryPosition.matrix[9] = stage.sceneryEntries[entryOffset + 5] / 16384.0F;
                entryPosition.matrix[10] = stage.sceneryEntries[entryOffset + 6] / 16384.0F;
                entryPosition.normalize();
                computeViewTransform(entryPosition);
                cameraLayout.setAffineTrans(affineTrans);
                byte textureIndex;

                // Same texture rule as the type 2 pass: index 3 takes stageTextureA.
                if ((textureIndex = RenderTables.drawTypes[(figureIndex << 1) + 1]) == 3) {
                    textureIndex = RenderTables.stageTextureA[stage.stageIndex];
                }

                figures[figureIndex + stage.figureBase].setTexture(textures[textureIndex]);
                graphics3D.drawFigure(figures[figureIndex + stage.figureBase], 120, 160, cameraLayout, lightingEffect);
            }
        }
    }

    // Draws the stage figures of draw type 1
    private void drawTypeOneObjects() {
        // Same walk over the draw list, keeping only draw type 1. render runs this pass last of
        // the three scenery passes.
        short entryCount = stage.drawList[stage.drawListOffset];
        Transform3D entryPosition = new Transform3D();
        entryPosition.reset();

        for (int index = 0; index < entryCount; ++index) {
            int entryOffset = stage.drawList[stage.drawListOffset + 1 + index] * 7;
            short figureIndex = stage.sceneryEntries[entryOffset];

            // The entry is decoded as in the other two passes: position, then the fixed-point
            // forward axis.
            if (RenderTables.drawTypes[figureIndex << 1] == 1) {
                entryPosition.matrix[3] = stage.sceneryEntries[entryOffset + 1];
                entryPosition.matrix[7] = stage.sceneryEntries[entryOffset + 2];
                entryPosition.matrix[11] = stage.sceneryEntries[entryOffset + 3];
                entryPosition.matrix[8] = stage.sceneryEntries[entryOffset + 4] / 16384.0F;
                entryPosition.matrix[9] = stage.sceneryEntries[entryOffset + 5] / 16384.0F;
                entryPosition.matrix[10] = stage.sceneryEntries[entryOffset + 6] / 16384.0F;
                entryPosition.normalize();
                computeViewTransform(entryPosition);
                cameraLayout.setAffineTrans(affineTrans);
                byte textureIndex;

                // Unlike the other two passes, the stage-specific substitute here is index 4,
                // taken from stageTextureB. Index 3 is used as a plain texture slot in this pass.
                if ((textureIndex = RenderTables.drawTypes[(figureIndex << 1) + 1]) == 4) {
                    textureIndex = RenderTables.stageTextureB[stage.stageIndex];
                }

                figures[figureIndex + stage.figureBase].setTexture(textures[textureIndex]);
                // Drawn immediately, after every type 2 and type 0 figure from the same list.
                graphics3D.drawFigure(figures[figureIndex + stage.figureBase], 120, 160, cameraLayout, lightingEffect);
            }
        }
    }
}
