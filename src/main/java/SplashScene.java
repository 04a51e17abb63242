/*
 * Runs the start-up sequence as a stage counter driven by a timer. Stage 1 shows a centred splash
 * image, stage 2 switches to the language menu, stage 3 lets the game draw an optional screen,
 * stage 4 waits for loading and shows a game-drawn screen, and stage 5 posts the finishing
 * message. Timer message 1024 calls advanceStage, as do key messages at stage 4. run does the
 * loading and sets started. run and stage 5 each post message 1073741824, and the screen is popped
 * only on the second post.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScene extends Screen
{
    int stage;
    int timerId = -1;
    int pressCount;
    boolean started;
    ResourceFile splashImage;
    int loadHandle;
    int frameCount;
    /**
     * Static so that it survives the screen being rebuilt after the language menu; when set, the
     * next advance jumps to stage 3 and saves.
     */
    static boolean languageMenuPending = false;

    public final boolean handleMessage(int msg, int arg, Object param)
    {
        switch (msg)
        {
            // Set-up: a full-screen back buffer, stage 0, then the first advance into stage 1.
            case 4096:
                this.setOrigin(0, 0);
                this.setSize(kor.screenWidth(), kor.screenHeight());

                this.createBackBuffer();
                this.pressCount = 0;
                this.stage = 0;
                this.timerId = kor.addTimer(this.getName(), null);
                this.advanceStage();
                return true;
            case 4103:
                this.paintStage((Graphics) param);
                return true;
            case 4100:
                kor.cancelTimer(this.timerId);
                kor.unregister(this.getName());
                return true;
            case 1024:
                kor.stopTimer(this.timerId);
                this.advanceStage();
                return true;
            case 4104:
                return true;
            // Counts completion posts; the second one pops this screen and sends the game message
            // 33008.
            case 1073741824:
                ++this.pressCount;
                if (this.pressCount >= 2)
                {
                    kor.popScreen();
                    kor.game.handleMessage(33008, 0, null);
                }

                return true;
            case 2048:
            case 2050:
            case 2051:
                // Input is ignored until run has finished loading; at stage 4 a key press cuts the
                // wait short.
                if (this.started == false)
                {
                    return true;
                }

                if (this.stage == 4)
                {
                    if (this.timerId != -1)
                    {
                        kor.stopTimer(this.timerId);
                    }

                    this.advanceStage();
                }

                return true;
            default:
                break;
        }

        return false;
    }

    final void advanceStage()
    {
        ++this.stage;
        if (languageMenuPending != false)
        {
            this.stage = 3;
            languageMenuPending = false;
            TetrisMania.saveGame(true, false, false);
        }

        Graphics graphics = null;
        switch (this.stage)
        {
            case 1:
                this.loadSplash();
                break;
            case 3:
                this.unloadSplash();
                // When the game reports nothing to show, the stage is incremented and control
                // falls straight into stage 4.
                if (kor.game.handleMessage(32768, 0, null))
                {
                    kor.startTimer(this.timerId, 3200L, 0L);
                    break;
                }
                ++this.stage;
            case 4:
                if (this.started == false)
                {
                    // Loading is not done yet; retry this stage shortly
                    --this.stage;
                    kor.startTimer(this.timerId, 250L, 0L);
                    return;
                }
                // Example: after the fall-through, the stage drops back to 3, and each 250 ms
                // timer re-enters stage 4 until started is true; after that comes 2300 ms of
                // display.
                kor.startTimer(this.timerId, 2300L, 0L);
                break;
            case 5:
                kor.post(this.getName(), 1073741824, 0, null);
                return;
            default:
                break;
        }

        // This switch draws the new stage into the back buffer; paintStage then draws on top of it
        // when the screen is painted with 4103.
        this.requestRepaint();
        graphics = this.getBackBuffer().getGraphics();
        switch (this.stage)
        {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                return;
            case 3:
                kor.game.handleMessage(32769, 0, graphics);
                return;
            case 4:
                kor.game.handleMessage(32771, 0, this);
                kor.game.handleMessage(32772, 0, graphics);
                break;
            default:
                break;
        }
        
    }

    final void paintStage(Graphics graphics)
    {
        Image image;
        if (this.stage == 1)
        {
            // Centred horizontally and placed one third of the way down: a 100 by 50 image on a
            // 240 by 320 screen lands at (70, 90).
            image = this.splashImage.createImage();
            graphics.drawImage(image, (this.getWidth() - image.getWidth()) / 2, (this.getHeight() - image.getHeight()) / 3, 20);

            ++this.frameCount;
        }
        else if (this.stage == 2)
        {
            // Stage 2 is reached when the splash timer fires; the flag makes the rebuilt screen
            // resume at stage 3.
            languageMenuPending = true;
            kor.resetTo("languagemenu", null);
        }
        
    }

    final void loadSplash()
    {
        try
        {
            this.splashImage = new ResourceFile("ea_black.png");
            new PngPalette(this.splashImage);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        this.timerId = kor.addTimer(this.getName(), null);
        // A one-shot 3200 ms timer; when it fires, message 1024 advances the sequence to stage 2.
        kor.startTimer(this.timerId, 3200, 0);
        this.frameCount = 0;
    }

    final void unloadSplash()
    {

        kor.cancelTimer(this.loadHandle);
        this.splashImage = null;

    }

    /**
     * Configuration, language and message 32770 complete before started is set, so key input stays
     * ignored until then. The remaining game messages follow, and the completion post comes last.
     */
    public final void run()
    {
        kor.loadDeviceConfig();
        kor.loadLanguage();
        kor.game.handleMessage(32770, 0, null);

        this.started = true;

        kor.game.handleMessage(32801, 0, null);
        kor.game.handleMessage(32803, 0, null);
        kor.game.handleMessage(32800, 0, null);
        kor.game.handleMessage(32815, 0, null);
        kor.post(this.getName(), 1073741824, 0, null);
    }
}
