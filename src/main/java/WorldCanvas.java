import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Draws the world frame after frame
public final class WorldCanvas extends Canvas {
    private FigureRenderer renderer;

    public WorldCanvas() {
        setFullScreenMode(true);
        renderer = createRenderer();
    }

    // Each paint draws one frame and asks for the next
    protected void paint(Graphics graphics) {
        renderer.render(graphics);
        // This request is the only frame loop; without it the world is drawn once.
        repaint();
    }

    // A renderer with the shipped textures and figures, showing the stage
    public static FigureRenderer createRenderer() {
        FigureRenderer renderer = new FigureRenderer();

        // Count 22 at slot -1 appends from the running slot, here 0 to 21, covering textures 5, 6,
        // 7 and 10 to 13.
        renderer.loadTextures("/textures.txt", (short)22, (short)-1);
        // 45 blocks from block 0 fill slots 0 to 44, so scenery slots 42 to 44 and overlay slot 38
        // are loaded.
        renderer.loadFigures("/figures.bin", (short)45, (short)0, (short)-1);
        renderer.stage = createStage();
        return renderer;
    }

    // A camera, scenery of each draw type and one actor down each draw path
    public static Stage createStage() {
        Stage stage = new Stage();

        stage.camera = new Camera();
        // 60 up and 300 back, looking along +z.
        stage.camera.transform.matrix[7] = 60.0F;
        stage.camera.transform.matrix[11] = -300.0F;
        stage.camera.fieldOfView = 512;
        stage.camera.aspectRatio = 3072;
        stage.camera.nearPlane = 10;

        // Scenery of draw type 2, type 0 with texture code 3 and type 1 with texture code 4
        stage.drawList = new short[]{3, 0, 1, 2};
        stage.sceneryEntries = new short[]{
            0, 0, 0, 200, 0, 0, 16384,
            1, -100, 0, 100, 0, 0, 16384,
            2, 100, 0, 100, 0, 0, 16384};
        // Scenery figure indices 0, 1 and 2 become slots 42, 43 and 44.
        stage.figureBase = 42;

        // In a row: the special, icon, enemy, player, rotated, flipped and simple actor
        stage.actorCount = 7;
        stage.actors = new Actor[7];
        stage.actorOrder = new short[14];

        for (int index = 0; index < 7; ++index) {
            Actor actor = stage.actors[index] = new Actor();

            // x runs from -120 to 120, 40 apart.
            actor.transform.matrix[3] = (index - 3) * 40.0F;
            actor.bodyTexture = 10;
            actor.faceTexture = 11;
            actor.wingTexture = 12;
            actor.partIndex = 3;
            actor.figureIndex = 2;
            stage.actorOrder[index * 2 + 1] = (short)index;
        }

        stage.actors[0].kind = 5;
        stage.actors[0].posX = stage.actors[0].tailX = -120.0F;
        stage.actors[0].axisZ = 1.0F;
        stage.actors[0].speed = 2.0F;
        stage.actors[0].drag = 0.5F;
        stage.actors[1].renderKind = 2;
        stage.actors[4].rotationIndex = 2;
        stage.actors[4].flipMode = 1;
        stage.actors[6].variant = 9;

        // The enemy and the player use part figure 26 and body figure 28, and the player wears
        // overlay 1 above it
        stage.actors[2].renderKind = stage.actors[3].renderKind = 1;
        stage.actors[3].variant = 9;
        stage.actors[2].partIndex = stage.actors[3].partIndex = 0;
        stage.actors[2].figureIndex = stage.actors[3].figureIndex = 28;
        stage.actors[3].overlayIndex = 1;
        stage.actors[3].overlayPositions[0] = new float[]{0, 0, 50, 0};
        return stage;
    }
}
