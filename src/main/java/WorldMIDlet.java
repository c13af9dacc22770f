import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the renderer: shows the canvas that draws the world
public final class WorldMIDlet extends MIDlet {
    protected void startApp() {
        // This runs again on every resume, giving a new canvas and a fresh stage.
        Display.getDisplay(this).setCurrent(new WorldCanvas());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
