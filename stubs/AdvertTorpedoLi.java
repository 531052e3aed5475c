import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A stand-in for the advert SDK's start screen, which is not part of this project. It shows no
 * advert and contacts nothing: a blank screen with two short lines of text. The '*' key quits
 * through destroyOriginApp(); any other key continues into the game through startOriginApp().
 */
final class AdvertTorpedoLi extends Canvas {

    private final ExtendTorpedoMidlet midlet;
    private boolean answered;

    private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
        this.midlet = midlet;
    }

    static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
        return new AdvertTorpedoLi(midlet);
    }

    /**
     * True until a key has answered the screen, so a later startApp() (a resume) goes straight
     * back to the game.
     */
    boolean isStartScreen() {
        return !answered;
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("Press any key", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("* to exit", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }

    protected void keyPressed(int keyCode) {
        // Only the first key counts: a second one while the game is starting is ignored.
        if (answered) {
            return;
        }
        answered = true;
        final boolean exit = keyCode == KEY_STAR;
        // startOriginApp() waits for the display to leave this screen, which the event thread
        // that delivers this key must be free to do, so the callbacks run on a thread of their own.
        new Thread() {
            public void run() {
                if (exit) {
                    midlet.destroyOriginApp();
                } else {
                    midlet.startOriginApp();
                }
            }
        }.start();
    }
}
