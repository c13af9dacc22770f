/*
 * Drives FigureRenderer through one-frame renders and checks what each frame hands to the 3D
 * context and to the phone's Graphics. Frame is a Graphics3D that installs itself as the
 * renderer's graphics3D, then logs each figure draw as its figure slot, texture slot and affine
 * translation, and each panorama and fill as screen text. The loading tests read the shipped
 * resources directly, and TrickleLoader rereads them through streams that return one byte per
 * call. Each test builds its own Frame, and so its own renderer and stage, so changes to one stage
 * never reach another test.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// FigureRenderer as the start joins it: the shipped data, the start's stage, one frame at a time
public class FigureRendererTest {
    // Positions round by adding 0.5 and truncating toward zero
    private static final String SCENERY = "f42 t8 @0,-59,500 f43 t5 @-99,-59,400 f44 t6 @100,-59,400 ";

    // Records what a frame hands to the engine and to the phone's Graphics
    private static final class Frame extends Graphics3D {
        /**
         * Field initializers run before the constructor body, so the renderer already exists when
         * the constructor hands it this context.
         */
        final FigureRenderer renderer = WorldCanvas.createRenderer();
        final StringBuffer draws = new StringBuffer();
        final StringBuffer screen = new StringBuffer();

        Frame() {
            // Must happen before render, or the renderer's 3D calls would not reach the recording
            // methods below.
            renderer.graphics3D = this;
        }

        Frame render() {
            renderer.render(new Graphics() {
                public void setColor(int rgb) {
                    // Hex has no leading zeros or prefix, so the colour 0x444444 reads "color
                    // 444444".
                    screen.append("color ").append(Integer.toHexString(rgb)).append(' ');
                }

                public void fillRect(int x, int y, int width, int height) {
                    screen.append("fill ").append(x).append(',').append(y).append(',').append(width).append(',').append(height);
                }
            });
            return this;
        }

        /**
         * Both draw calls log alike, so the expected strings do not show which of the two the
         * renderer used.
         */
        public void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
            renderFigure(figure, x, y, layout, effect);
        }

        public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
            // Slots are found by identity; a figure or texture held in no slot logs as -1.
            draws.append('f').append(indexOf(renderer.figures, figure)).append(" t").append(indexOf(renderer.textures, figure.texture));
            // Logs the integer translation of affineTrans at draw time. Scenery entry 0 at 0,0,200
            // seen from the camera at 0,60,-300 is -60 + 0.5 truncated to -59 and 500, which gives
            // "@0,-59,500".
            draws.append(" @").append(renderer.affineTrans.m03).append(',').append(renderer.affineTrans.m13).append(',').append(renderer.affineTrans.m23).append(' ');
        }

        public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
            // Only the texture slot and the screen point are logged; the primitive arrays are
            // ignored.
            screen.append("panorama t").append(indexOf(renderer.textures, texture)).append(' ').append(x).append(',').append(y).append(' ');
        }

        // The figures and textures drawn, without their positions
        String figures() {
            // Removes each "@x,y,z " token and leaves the "fN tM " pairs.
            return draws.toString().replaceAll("@\\S* ", "");
        }
    }

    // Loads FigureRenderer anew, with resource streams that hand over one byte per read and skip
    private static final class TrickleLoader extends ClassLoader {
        /**
         * Every class other than FigureRenderer is delegated to this parent.
         */
        TrickleLoader() {
            super(FigureRendererTest.class.getClassLoader());
        }

        /**
         * The copy defined here is a different class from the FigureRenderer the test compiles
         * against, so the test can reach it only through reflection.
         */
        protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals("FigureRenderer")) {
                return super.loadClass(name, resolve);
            }
            try {
                // Expects the compiled class as a file on disk; any failure to read it is thrown
                // as ClassNotFoundException.
                byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("FigureRenderer.class").toURI()));
                return defineClass(name, code, 0, code.length);
            } catch (Exception exception) {
                throw new ClassNotFoundException(name, exception);
            }
        }

        public InputStream getResourceAsStream(String name) {
            return new FilterInputStream(getParent().getResourceAsStream(name)) {
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    // Returns at most one byte per call, so a reader only gets a whole block by
                    // looping until it has the full count.
                    return super.read(buffer, offset, Math.min(length, 1));
                }

                public long skip(long count) throws IOException {
                    // Skips at most one byte per call, so passing over a block also takes repeated
                    // calls.
                    return super.skip(Math.min(count, 1));
                }
            };
        }
    }

    private static int indexOf(Object[] slots, Object value) {
        for (int index = 0; index < slots.length; ++index) {
            if (slots[index] == value) {
                return index;
            }
        }
        return -1;
    }

    // A frame that draws the start's stage with only the given actor on it
    private static Frame withActor(int actor) {
        Frame frame = new Frame();
        frame.renderer.stage.actorCount = 1;
        // Index 1 is the second member of the first pair, where Stage keeps the actor index; the
        // scenery is still drawn.
        frame.renderer.stage.actorOrder[1] = (short)actor;
        return frame;
    }

    private static void assertPoint(float x, float y, float z, float pointX, float pointY, float pointZ, String what) {
        assertEquals(what + " x", x, pointX, 0.01F);
        assertEquals(what + " y", y, pointY, 0.01F);
        assertEquals(what + " z", z, pointZ, 0.01F);
    }

    @Test
    public void texturesAppendAtTheRunningSlotAndLoadIntoAnExplicitOne() {
        FigureRenderer renderer = new FigureRenderer();

        // Two textures at the running slot fill slots 0 and 1; the explicit slot 20 on the next
        // line leaves the running slot at 2, so the third call fills slot 2 and slot 3 stays
        // empty.
        renderer.loadTextures("/textures.txt", (short)2, (short)-1);
        renderer.loadTextures("/textures.txt", (short)1, (short)20);
        renderer.loadTextures("/textures.txt", (short)1, (short)-1);

        assertNotNull(renderer.textures[0]);
        assertNotNull(renderer.textures[1]);
        assertNotNull(renderer.textures[2]);
        assertNull(renderer.textures[3]);
        assertNotNull(renderer.textures[20]);
    }

    @Test
    public void figuresSkipBlocksLeaveEmptyBlocksUnsetAndReturnTheFirstSlot() throws Exception {
        FigureRenderer renderer = new FigureRenderer();

        // One block from block 0 goes to slot 0; the next call starts at slot 1, and slot 100 is
        // explicit and does not move the running slot, so the last call returns 3.
        assertEquals(0, renderer.loadFigures("/figures.bin", (short)1, (short)0, (short)-1));
        // Blocks 3 and 4: a placeholder, then an empty block
        assertEquals(1, renderer.loadFigures("/figures.bin", (short)2, (short)3, (short)-1));
        assertEquals(100, renderer.loadFigures("/figures.bin", (short)1, (short)27, (short)100));
        assertEquals(3, renderer.loadFigures("/figures.bin", (short)1, (short)0, (short)-1));

        assertEquals(4, renderer.figures[0].data.length);
        assertNotNull(renderer.figures[1]);
        assertNull(renderer.figures[2]);
        assertNotNull(renderer.figures[3]);
        assertNotNull(renderer.figures[100]);

        // Blocks 2 and 3 from a stream that hands over less than asked for
        Object trickled = new TrickleLoader().loadClass("FigureRenderer").newInstance();
        // Called by reflection, with the short parameters given as short.class.
        trickled.getClass().getMethod("loadFigures", String.class, short.class, short.class, short.class).invoke(trickled, "/figures.bin", (short)2, (short)2, (short)-1);
        Figure[] figures = (Figure[])trickled.getClass().getField("figures").get(trickled);
        // Both blocks arrive whole, four bytes each, even though the stream returns one byte per
        // read.
        assertEquals(4, figures[0].data.length);
        assertEquals(4, figures[1].data.length);
    }

    @Test
    public void missingResourcesLoadNothingAndThrowNothing() {
        FigureRenderer renderer = new FigureRenderer();

        // The two slots of this failed texture load still count, so the next texture lands in slot
        // 2.
        renderer.loadTextures("/missing.txt", (short)2, (short)-1);
        assertEquals(0, renderer.loadFigures("/missing.bin", (short)2, (short)0, (short)-1));
        assertNull(renderer.textures[0]);
        assertNull(renderer.figures[0]);

        // The slots of a failed load stay taken
        renderer.loadTextures("/textures.txt", (short)1, (short)-1);
        // Returns 2 because the failed two-block figure load also kept slots 0 and 1.
        assertEquals(2, renderer.loadFigures("/figures.bin", (short)1, (short)0, (short)-1));
        assertNull(renderer.textures[0]);
        assertNotNull(renderer.textures[2]);
    }

    @Test
    public void panoramaAndGreyFillFollowTheCamera() {
        // Straight ahead, turned, looking down and looking up: the pitch shift stops at 10
        float[][] forward = {{0.0F, 0.0F, 1.0F}, {0.6F, 0.0F, 0.8F}, {0.6F, -0.8F, 0.0F}, {0.6F, 0.8F, 0.0F}};
        // Panoramas sit 256 apart. Turning the forward axis to x 0.6 shifts both by 106, and
        // pitching moves them and the fill top by 10. The fill still ends at 320: 116 + 204, 126 +
        // 194 and 106 + 214.
        String[] expected = {
            "panorama t0 128,52 panorama t0 -128,52 color 444444 fill 0,116,240,204",
            "panorama t0 234,52 panorama t0 -22,52 color 444444 fill 0,116,240,204",
            "panorama t0 128,62 panorama t0 -128,62 color 444444 fill 0,126,240,194",
            "panorama t0 128,42 panorama t0 -128,42 color 444444 fill 0,106,240,214"};

        for (int index = 0; index < forward.length; ++index) {
            Frame frame = new Frame();
            // Only the forward axis of the camera is replaced; the side and up axes stay at
            // identity.
            System.arraycopy(forward[index], 0, frame.renderer.stage.camera.transform.matrix, 8, 3);
            assertEquals(expected[index], frame.render().screen.toString());
        }
    }

    @Test
    public void sceneryPassesDrawTheirOwnTypeWithTheStageTextures() {
        // Types 2, 0 and 1 in that order, each once; codes 3 and 4 become stage textures 5 and 6
        assertTrue(withActor(1).render().draws.toString().startsWith(SCENERY));
    }

    @Test
    public void eachActorPathDrawsItsFiguresAndPointsBesideItsPosition() {
        // Special, icon, enemy, player (with its overlay), rotated, flipped and simple actor; the
        // shadow comes first, drawn with texture 7
        String[] figures = {
            "f0 t10 f1 t10 f2 t10 f41 t11 ",
            "f27 t12 ",
            "f28 t7 f28 t10 f26 t11 ",
            "f28 t7 f28 t10 f26 t11 f38 t13 ",
            "f2 t7 f0 t10 f1 t10 f2 t10 f3 t11 ",
            "f2 t7 f0 t10 f1 t10 f2 t10 f3 t11 ",
            "f2 t7 f0 t10 f1 t10 f2 t10 f3 t11 "};
        // The enemy and the flipped actor are drawn shifted back by their offset
        float[] back = {0, 0, 5, 0, 0, 5, 0};
        // jointOffsets[3] is -14, the forward offset of the second body segment, where the shadow
        // point is expected.
        float forward = RenderTables.jointOffsets[3];

        for (int index = 0; index < figures.length; ++index) {
            Frame frame = withActor(index);
            Actor actor = frame.renderer.stage.actors[index];
            float x = actor.transform.matrix[3];
            // Kept to check that the render leaves the actor's position as it was.
            float[] before = (float[])actor.transform.matrix.clone();

            // Every actor gets the offset; the back array marks the two paths that are expected to
            // shift by it.
            actor.offset = 5;
            frame.render();
            assertEquals("actor " + index, SCENERY.replaceAll("@\\S* ", "") + figures[index], frame.figures());

            if (index == 4) {
                // Turned about the pivot jointOffsets[1] ahead, so the screen point keeps its
                // distance from the pivot but leaves the upright spot
                float pivot = RenderTables.jointOffsets[1];
                float distance = (float)Math.sqrt((actor.screenX - x) * (actor.screenX - x) + actor.screenY * actor.screenY + (actor.screenZ - pivot) * (actor.screenZ - pivot));
                // rotationIndex 2 turns by rotationTable[2], 30 degrees. The distance stays
                // sqrt(31*31 + 14*14), about 34.01.
                assertEquals((float)Math.sqrt(31 * 31 + pivot * pivot), distance, 0.01F);
                assertTrue(Math.abs(actor.screenZ) > 1.0F);
            } else if (index != 0) {
                assertPoint(x, 31, -back[index], actor.screenX, actor.screenY, actor.screenZ, "screen of actor " + index);
                // For the enemy the shadow z is -14 - 5 = -19, and the screen z is -5.
                assertPoint(x, 6, forward - back[index], actor.shadowX, actor.shadowY, actor.shadowZ, "shadow of actor " + index);
                assertEquals(before[3], actor.transform.matrix[3], 0.0F);
            }
        }
    }

    @Test
    public void overlaysAndOrientationAreDrawnWhereTheActorStands() {
        Frame frame = withActor(3);
        Actor player = frame.renderer.stage.actors[3];

        // Turned a quarter about its up axis, the player keeps its position and its marker
        player.orientation.rotate(90.0F, false, true, false);
        frame.render();

        assertPoint(0, 31, 0, player.screenX, player.screenY, player.screenZ, "screen");
        // After the quarter turn the -14 forward offset lies along x instead of z.
        assertPoint(RenderTables.jointOffsets[3], 6, 0, player.shadowX, player.shadowY, player.shadowZ, "shadow");
        // The overlay at 0,50,0 is seen from the camera at 0,60,-300
        assertTrue(frame.draws.toString().endsWith("f38 t13 @0,-9,300 "));
    }

    @Test
    public void hiddenActorsAreSkippedInModeOneOnly() {
        Frame shown = withActor(4);
        shown.renderer.stage.actors[4].hidden = 1;
        // hidden alone does not stop the draw while the stage mode is 0.
        assertTrue(shown.render().figures().endsWith("f3 t11 "));

        Frame hidden = withActor(4);
        hidden.renderer.stage.actors[4].hidden = 1;
        hidden.renderer.stage.mode = 1;
        // In mode 1 only the three scenery draws remain.
        assertEquals(SCENERY, hidden.render().draws.toString());
    }

    @Test
    public void specialActorAndTailMoveBySpeedLessTwiceAndTwoAndAHalfTimesTheDrag() {
        Frame frame = withActor(0);
        Actor special = frame.renderer.stage.actors[0];
        float x = special.posX;
        float z = special.posZ;

        // Speed 2, drag 0.5: the body moves 1 a frame, the tail 0.75, both ahead and turned aside
        for (int count = 1; count <= 2; ++count) {
            frame.render();
            // Distances are measured in the x-z plane. Each frame the body moves speed - 2 * drag
            // = 2 - 1 = 1, and the tail moves 2 - 2.5 * 0.5 = 0.75.
            assertEquals(count, Math.sqrt((special.posX - x) * (special.posX - x) + (special.posZ - z) * (special.posZ - z)), 0.001F);
            assertEquals(0.75F * count, Math.sqrt((special.tailX - x) * (special.tailX - x) + (special.tailZ - z) * (special.tailZ - z)), 0.001F);
        }
        assertTrue(special.posZ > z);
        float aside = special.posX - x;

        // Facing 2 turns the other way
        Frame mirrored = withActor(0);
        mirrored.renderer.stage.actors[0].facing = 2;
        mirrored.render();
        // aside was gathered over two frames, so one mirrored frame moves half of it, in the
        // opposite direction.
        assertEquals(-aside / 2, mirrored.renderer.stage.actors[0].posX - x, 0.001F);

        // A drag of more than half the speed stops the actor and never moves it back
        special.drag = 1.5F;
        float stoppedX = special.posX;
        float stoppedTail = special.tailZ;
        // 2 - 2 * 1.5 and 2 - 2.5 * 1.5 are both below zero, so neither the body nor the tail
        // moves.
        frame.render();
        assertEquals(stoppedX, special.posX, 0.0F);
        assertEquals(stoppedTail, special.tailZ, 0.0F);
    }
}
