/*
 * Puts the advert screen advSlip in front of the game MIDlet it extends. startApp shows advSlip
 * while it reports isStartScreen and otherwise starts the game through the parent. startOriginApp
 * later switches to the game's own displayable, which is remembered in originCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends GloftLucha
{

    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    Displayable originCanvas = Display.getDisplay(this).getCurrent();


    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    /**
     * originCanvas is captured here only when nothing was recorded yet and a displayable already
     * exists. When originCanvas is advSlip itself, the game starts directly.
     */
    public void startApp() {
        Displayable current =  Display.getDisplay(this).getCurrent();
        if (originCanvas == advSlip) {
            super.startApp();
        } else if (current == null || originCanvas != null) {
            if (advSlip.isStartScreen()) {
                Display.getDisplay(this).setCurrent(advSlip);
            } else {
                super.startApp();
            }
        } else {
            originCanvas = current;
            if (advSlip.isStartScreen()) {
                Display.getDisplay(this).setCurrent(advSlip);
            } else {
                super.startApp();
            }
        }
    }

    /**
     * With no game screen recorded, the parent start creates it, and its displayable is read once
     * advSlip is no longer current. super.startApp runs again if the restored screen is not shown.
     */
    public void startOriginApp() {
     if (originCanvas == null || originCanvas == advSlip)
     {
         super.startApp();
         originCanvas = Display.getDisplay(this).getCurrent();
         while ( originCanvas == advSlip ){
             originCanvas = Display.getDisplay(this).getCurrent();
         }
     }
     Display.getDisplay(this).setCurrent(originCanvas);
     if (!originCanvas.isShown()){
         super.startApp();
     }
    }

    public void destroyOriginApp() {
       destroyApp(true);
    }
}
