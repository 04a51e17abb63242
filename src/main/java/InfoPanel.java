/*
 * Draws a centred block of text that describes a game record: the mode and variant names, an
 * optional retry prompt after a game over, and statistics from a ScoreRecord that depend on the
 * mode. The constructor rebuilds the shared label strings from localized resources each time an
 * instance is made. setState must supply a record before the panel is painted, because paint reads
 * it without a null check. Painting is triggered by message 8196, which carries the Graphics.
 */
import javax.microedition.lcdui.Graphics;

public final class InfoPanel extends Widget
{
    ScoreRecord state;
    BitmapFont font;
    boolean gameOver;
    boolean showHint;
    public static String retryText;
    public static String nextLevelLabel;
    public static String linesLabel;
    public static String scoreLabel;
    public static String timeLabel;

    /**
     * The label fields are static, so every construction overwrites them for all instances.
     */
    public InfoPanel(boolean gameOver, int xPos, int yPos, int width, int height)
    {
        String onText = kor.getString(35);
        // French text puts a space before the colon: with language code "fr" a label reads "<text>
        // : ", and otherwise "<text>: ".
        String sep = kor.getLanguageCode().equals("fr") ? " : " : ": ";

        InfoPanel.retryText = kor.getString(27);
        InfoPanel.nextLevelLabel = kor.getString(54) + sep;
        InfoPanel.linesLabel = kor.getString(19) + sep;
        InfoPanel.scoreLabel = kor.getString(44) + sep;
        InfoPanel.timeLabel = kor.getString(6) + sep;

        this.gameOver = gameOver;
        if (this.gameOver)
        {
            onText = kor.getString(14);
        }
        else
        {
            onText = kor.getString(39);
        }

        this.setSize(width, height);
        this.setPosition(xPos, yPos);
        this.showHint = false;
        this.font = BitmapFont.find("menufont");
        BitmapFont.find("menuheader");
    }

    /**
     * Replaces the record and the hint flag, then calls notifyOwner so the owner learns of the
     * change.
     */
    public final void setState(ScoreRecord state, boolean showHint)
    {
        this.state = state;
        this.showHint = showHint;
        this.notifyOwner();
    }

    public final boolean handleMessage(int msg, int arg, Object param)
    {
        switch (msg)
        {
            case 8196:
                this.paint((Graphics) param);
                break;
            // Screen.addChild sends 8192 right after attaching a child, so the shared variant and
            // mode names are refilled from resources at that point; this case then falls through
            // and returns false.
            case 8192:
                TetrisMania.variantNames[0] = kor.getString(20);
                TetrisMania.variantNames[1] = kor.getString(7);
                TetrisMania.modeNames[0] = kor.getString(24);
                TetrisMania.modeNames[1] = kor.getString(26);
                TetrisMania.modeNames[2] = kor.getString(25);
            default:
                return false;
        }


        return false;
    }

    /**
     * Lines are 14 pixels apart within a group and 20 pixels apart between groups. Example for
     * mode 0 with the retry prompt: rows at 18, 32, 52, 72, 86, 100 and 114.
     */
    public final void paint(Graphics graphics)
    {


        int width = this.getWidth();
        int center = width >> 1;
        int y = 18;

        this.font.drawString(graphics, center, y, TetrisMania.modeNames[this.state.mode], 1);
        y += 14;
        this.font.drawString(graphics, center, y, TetrisMania.variantNames[this.state.variant], 1);

        y += 20;
        // The retry prompt needs both a game-over panel and the hint flag set by setState.
        if ((this.showHint != false) && (this.gameOver))
        {
            this.font.drawString(graphics, center, y, InfoPanel.retryText, 1);
            y += 20;
        }

        // Mode and variant values index the TetrisMania name arrays directly, so they must stay
        // within those arrays' bounds.
        switch (this.state.mode)
        {
            case 0:
                this.font.drawString(graphics, center, y, InfoPanel.scoreLabel + this.state.score, 1);
                y += 14;

                this.font.drawString(graphics, center, y, InfoPanel.timeLabel + this.state.totalLines, 1);
                y += 14;

                this.font.drawString(graphics, center, y, InfoPanel.linesLabel + this.state.level, 1);
                y += 14;

                // Variant 1 leaves out the formatted time line in mode 0, and the level line in
                // modes 1 and 2.
                if (this.state.variant != 1)
                {
                    this.font.drawString(graphics, center, y, InfoPanel.nextLevelLabel + this.state.formatTime(false, true), 1);
                }
                break;
            case 1:
                if (this.state.variant != 1)
                {
                    this.font.drawString(graphics, center, y, InfoPanel.linesLabel + this.state.level, 1);
                    y += 14;
                }

                this.font.drawString(graphics, center, y, InfoPanel.nextLevelLabel + this.state.formatTime(false, true), 1);
                break;
            case 2:
                if (this.state.variant != 1)
                {
                    this.font.drawString(graphics, center, y, InfoPanel.linesLabel + this.state.level, 1);
                    y += 14;
                }

                this.font.drawString(graphics, center, y, InfoPanel.nextLevelLabel + this.state.formatTime(false, true), 1);
                
            default:
                
        }
        
    }
}
