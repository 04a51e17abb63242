/*
 * Loading screen shown while another screen's resources load: it paints the menu background and
 * bottom bar into its back buffer, adds a LoadingBar fed by progress messages, and in run hands
 * control to the screen named destName. Each message is offered to the superclass first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PreloadScreen extends PreloadScene
{

    public final void onInit()
    {
        setSize(kor.screenWidth(), kor.screenHeight());
        try
        {
            createBackBuffer();
            Image image = ResourceFile.getCachedImage("menubg");
            Graphics graphics = getBackBuffer().getGraphics();
            ResourceFile resourcefile = new ResourceFile("bottom.png");
            graphics.drawImage(image, 0, 0, 20);
            // Anchor 36 is BOTTOM|LEFT, so bottom.png sits on the screen's lower edge.
            graphics.drawImage(resourcefile.createImage(), 0, kor.screenHeight(), 36);
        }
        catch(Exception exception) { }
        progressBar = new LoadingBar(12);
        addChild(progressBar, "preloadBar");
        progressBar.show();
    }

    public final boolean handleMessage(int i, int j, Object obj)
    {
        if(super.handleMessage(i, j, obj))
            return true;
        switch(i)
        {
        case 4096: 
            onInit();
            break;

        // 0x40001001, the progress code BlockSprites posts; the bar is repainted at once, while
        // loading is still under way.
        case 1073745921: 
            progressBar.addProgress(j);
            requestRepaint();
            kor.repaintNow();
            break;

        case 256: 
            PieceGame.running = false;
            return false;
        }
        return true;
    }

    public final void run()
    {
        kor.pauseCanvas();
        try
        {
            SoundManager.closePlayer();
        }
        catch(Exception exception) { }
        System.out.println((new StringBuffer()).append("preload_id ").append(destName).toString());
        // The destination gets message 4101 before kor.resetTo makes it current, with the canvas
        // paused throughout.
        kor.getHandler(destName).handleMessage(4101, 0, null);
        kor.resetTo(destName, null);
        kor.resumeCanvas();
    }

    private LoadingBar progressBar;
}
