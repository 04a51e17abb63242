/*
 * Shows the current level and, outside mode 1, the goal, in a column to the left of the well and
 * below the hold panel. It reads Board.instance.gameState at each paint. In mode 2 the goal
 * appears as the well's bomb count over the goal, for example "3/10".
 */
import javax.microedition.lcdui.Graphics;

public final class LevelGoalPanel extends Widget
{
    private BitmapFont labelFont;
    private BitmapFont goalLabelFont;
    private BitmapFont levelFont;
    private BitmapFont goalFont;
    private String levelLabel;
    private String goalLabel;

    public LevelGoalPanel()
    {
        // PieceGame.instance must already hold a positioned hold panel and well, because this
        // layout is derived from them.
        Widget holdPanel = PieceGame.instance.holdPanel;
        Widget source = PieceGame.instance.well;

        this.levelLabel = "LEVEL";
        this.goalLabel = "GOAL";

        this.labelFont = BitmapFont.find("menufont");
        this.goalLabelFont = BitmapFont.find("menufont");
        this.levelFont = BitmapFont.find("menufont");
        this.goalFont = BitmapFont.find("menufont");

        // Example: a hold panel at y 20 with height 40 puts this panel at y 156. Its width ends 2
        // pixels before the well, and 15 pixels are left free at the screen bottom.
        int posY2 = holdPanel.getY() + holdPanel.getHeight() + 96;
        this.setPosition(2, posY2);
        this.setSize(source.getX() - 4, kor.screenHeight() - posY2 - 15);
        this.setPaint(1, null);
    }

    public final boolean handleMessage(int msg, int arg, Object param)
    {
        switch (msg)
        {
            // After painting, control falls into default, so the message is always reported as
            // unhandled.
            case 8196:
                this.paint((Graphics) param);
            default:
                return false;
        }
    }

    public final void paint(Graphics graphics)
    {
        String hstr, lstr;
        ScoreRecord stats = Board.instance.gameState;
        int pos = this.getWidth() >>> 1;
        hstr = lstr = null;

        this.labelFont.drawString(graphics, pos, 40, this.levelLabel, 1);

        hstr = "" + stats.level;

        this.levelFont.drawString(graphics, pos, 50, hstr, 1);

        if (stats.mode != 1)
        {
            this.goalLabelFont.drawString(graphics, pos, 70, this.goalLabel, 1);
            if (stats.mode == 2)
            {
                hstr = PieceGame.instance.well.bombCount + "/" + stats.goal;
                this.goalFont.drawString(graphics, pos, 80, hstr, 1);
            }
            else
            {
                lstr = "" + stats.goal;
                this.goalFont.drawString(graphics, pos, 80, lstr, 1);
            }
        }
        
    }
}
