/*
 * Shows either the result of a finished game or a browsable high-score table. Message 4096 calls
 * showResult, whose ScoreRecord argument picks the mode: a record is compared with, and may
 * replace, the stored best for its mode and variant, while null opens the table at the selected
 * mode and variant. showResult also starts a timer and sets pendingCount to 4; each 1024 message
 * counts down, and input is ignored until it reaches 0, when the timer is cancelled and the score
 * panel is shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultScreen extends Screen
{

    public final boolean handleMessage(int i, int j, Object obj)
    {
        switch(i)
        {
        default:
            return false;

        case 1024: 
            pendingCount--;
            if(pendingCount == 0)
            {
                kor.cancelTimer(timerId);
                board.show();
                board.notifyOwner();
            }
            menu.handleMessage(0x40002001, 0, null);
            kor.repaintNow();
            break;

        case 2048: 
            if(pendingCount > 0)
                break;
            if(hasResult)
            {
                // In result mode only message 2048 with j = 2048 leaves, returning to the menu.
                if(j == 2048)
                    kor.resetTo("menu", null);
            } else
            {
                switch(j)
                {
                case 8: // '\b'
                case 1024: 
                    moveCursor(false);
                    kor.repaintNow();
                    return true;

                case 16: // '\020'
                case 4096: 
                    moveCursor(true);
                    kor.repaintNow();
                    return true;
                }
            }
            break;

        case 2050: 
            // Only table mode, after the countdown, lets 2050 pop the screen.
            if(pendingCount > 0 || hasResult)
                break;
            if(hasResult)
                kor.resetTo("menu", null);
            else
                kor.popScreen();
            break;

        case 4096: 
            showResult((ScoreRecord)obj);
            return false;
        }
        return true;
    }

    public final void showResult(ScoreRecord scorerecord)
    {
        boolean improved = false;
        hasResult = scorerecord != null;
        String s = hasResult ? kor.getString(14) : kor.getString(39);
        BitmapFont bitmapfont = BitmapFont.find("menufont");
        setSize(kor.screenWidth(), kor.screenHeight());
        setOrigin(0, 0);
        createBackBuffer();
        int i = getWidth();
        int j = i >>> 1;
        Image background = ResourceFile.getCachedImage("menubg");
        Image logo = ResourceFile.getCachedImage("logo");
        Graphics graphics = getBackBuffer().getGraphics();
        graphics.drawImage(background, 0, 0, 20);
        // Anchor 17 is TOP|HCENTER: the logo is centred and raised 10 pixels.
        graphics.drawImage(logo, j, -10, 17);
        bitmapfont.drawString(graphics, j, (logo.getHeight() - 10) + 0, s, 1);
        int k = getHeight() - 150;
        menu = new PopupMenu(5, 105, k, true, true, getBackBuffer());
        addChild(menu, "textbg");
        // The panel is inset 22 pixels on both sides and hidden until the countdown ends.
        board = new InfoPanel(hasResult, 22, 125, getWidth() - 44, k - 40);
        addChild(board, "score");
        board.hide();
        if(hasResult)
        {
            // improved tells the panel whether the new record replaced the stored best.
            if(scorerecord.isBetterThan(TetrisMania.highScores[scorerecord.mode][scorerecord.variant]))
            {
                TetrisMania.highScores[scorerecord.mode][scorerecord.variant] = scorerecord;
                improved = true;
            }
            board.setState(scorerecord, improved);
            menu.setLabels(kor.getString(35), null);
            setTitle("");
            TetrisMania.resumeGame = false;
            MainMenu.titleDone = true;
        } else
        {
            highScoreIndex = TetrisMania.selectedMode;
            highScoreLineIndex = TetrisMania.selectedVariant;
            board.setState(TetrisMania.highScores[highScoreIndex][highScoreLineIndex], false);
            menu.setLabels((new StringBuffer()).append("<<").append(kor.getString(36)).toString(), (new StringBuffer()).append(kor.getString(28)).append(">>").toString());
            setTitle(kor.getString(3));
        }
        timerId = kor.addTimer("records", "recpoptime");
        if(timerId < 0)
            TetrisMania.log("Out of available timers");
        pendingCount = 4;
        kor.startTimer(timerId, 50L, 50L);
        TetrisMania.saveGame(true, true, false);
    }

    /**
     * Steps through 3 modes within 2 variants, carrying wrap-around into the variant: forward from
     * (2, 1) gives (0, 0), and back from (0, 0) gives (2, 1).
     */
    public final void moveCursor(boolean forward)
    {
        if(forward)
        {
            highScoreIndex++;
            if(highScoreIndex > 2)
            {
                highScoreIndex = 0;
                highScoreLineIndex++;
                if(highScoreLineIndex > 1)
                    highScoreLineIndex = 0;
            }
        } else
        {
            highScoreIndex--;
            if(highScoreIndex < 0)
            {
                highScoreIndex = 2;
                highScoreLineIndex--;
                if(highScoreLineIndex < 0)
                    highScoreLineIndex = 1;
            }
        }
        board.setState(TetrisMania.highScores[highScoreIndex][highScoreLineIndex], false);
        menu.notifyOwner();
    }

    InfoPanel board;
    PopupMenu menu;
    private int timerId;
    private int pendingCount;
    private boolean hasResult;
    private int highScoreIndex;
    private int highScoreLineIndex;
}
