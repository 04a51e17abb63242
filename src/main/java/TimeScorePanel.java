/*
 * Draws the time and, in mode 0, the score, in a column to the right of the well and below the
 * next-piece queue. It reads Board.instance.gameState at each paint. Once a value's text is longer
 * than five characters, that value's font is replaced by the smaller default font for the rest of
 * the panel's life. The swapped time font is drawn with letter spacing tightened to -1.
 */
import javax.microedition.lcdui.Graphics;

public final class TimeScorePanel extends Widget
{
    private BitmapFont titleFont;
    private BitmapFont valueFont;
    private BitmapFont scoreLabelFont;
    private BitmapFont scoreFont;
    private String timeLabel;
    private String scoreLabel;
    private boolean valueFontSwapped;
    private boolean scoreFontSwapped;

    public TimeScorePanel()
    {
        Widget source = PieceGame.instance.well;
        Widget queue = PieceGame.instance.nextQueue;

        // Sits 59 pixels below the queue and 2 pixels to the right of the well, leaving 2 pixels
        // free at the right and 15 at the bottom.
        int yPos = queue.getY() + queue.getHeight() + 59;
        int xPos = source.getX() + source.getWidth() + 2;

        this.setPosition(xPos, yPos);
        this.setSize(kor.screenWidth() - xPos - 2, kor.screenHeight() - yPos - 15);

        this.valueFontSwapped = false;
        this.scoreFontSwapped = false;

        this.titleFont = BitmapFont.find("menufont");
        this.scoreLabelFont = BitmapFont.find("menufont");
        this.scoreFont = BitmapFont.find("menufont");
        this.valueFont = BitmapFont.find("menufont");

        this.timeLabel = "TIME";
        this.scoreLabel = "SCORE";

        this.setPaint(1, null);
    }

    public final boolean handleMessage(int msg, int arg, Object param)
    {
        switch (msg)
        {
            // Falls into default after painting, so the result is always false.
            case 8196:
                this.paint((Graphics) param);
            default:
                return false;
        }
    }

    public final void paint(Graphics graphics)
    {
        String timeText;
        String scoreText;
        ScoreRecord stats = Board.instance.gameState;
        int center = this.getWidth() >> 1;
        // formatTime gets true as its first argument only in mode 0 with variant 1.
        timeText = stats.formatTime((stats.mode == 0) && (stats.variant == 1), false);
        // Long texts switch to the smaller default font once
        if (!this.valueFontSwapped && (timeText.length() > 5))
        {
            this.valueFont = BitmapFont.find("defaultfont");
            this.valueFontSwapped = true;
        }

        // While a turn is open, the running combo is included; a score of 1200 with a combo of 50
        // shows "1250".
        scoreText = "" + (stats.score + (stats.turnOpen ? stats.combo : 0));
        if (!this.scoreFontSwapped && (scoreText.length() > 5))
        {
            this.scoreFont = BitmapFont.find("defaultfont");
            this.scoreFontSwapped = true;
        }

        this.titleFont.drawString(graphics, center, 10, this.timeLabel, 1);
        if (this.valueFontSwapped)
        {
            // The previous spacing is restored right after drawing, so the tighter spacing applies
            // only to this string.
            int spacing = this.valueFont.getLetterSpacing();
            this.valueFont.setLetterSpacing(-1);
            this.valueFont.drawString(graphics, center, 20, timeText, 1);
            this.valueFont.setLetterSpacing(spacing);
        }
        else
        {
            this.valueFont.drawString(graphics, center, 20, timeText, 1);
        }

        // The score label and value appear only in mode 0; other modes show the time alone.
        if (stats.mode == 0)
        {
            this.scoreLabelFont.drawString(graphics, center, 40, this.scoreLabel, 1);
            this.scoreFont.drawString(graphics, center, 50, scoreText, 1);
        }
    }
}
