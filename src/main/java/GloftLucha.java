/*
 * MIDlet lifecycle shell around one static Engine screen. The first startApp creates, shows and
 * initialises it, and later starts reshow it and call Engine.resume. pause and destroy call
 * Engine.pause, and destroy also clears the static references and notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftLucha extends MIDlet
{
    public static GloftLucha instance;
    public static Engine gameScreen = null;
    public static Display display = null;


    public GloftLucha()
    {
        Runtime.getRuntime().gc();
        instance = this;
    }

    public void startApp()
    {
        if(display == null)
            display = Display.getDisplay(this);
        if(GloftLucha.gameScreen == null)
        {
            gameScreen = new Engine();
            display.setCurrent(gameScreen);
            Engine.init();
        }
        else
        {
            display.setCurrent(gameScreen);
            Engine.resume();
        }
    }

    public void pauseApp()
    {
        Engine.pause();
    }

    public void destroyApp(boolean unconditional)
    {
        if(gameScreen != null)
            gameScreen = null;
        Engine.pause();
        display = null;
        notifyDestroyed();
        GloftLucha.instance = null;
    }
}
