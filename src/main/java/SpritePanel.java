import javax.microedition.lcdui.Graphics;

public final class SpritePanel extends Widget
{
    Drawable board;
    boolean visible;

    public SpritePanel()
    {
        this.setPosition(5, 25);
        this.setSize(41, 30);
        this.setPaint(1, null);
    }

    public final boolean handleMessage(int msg, int arg, Object param)
    {
        switch (msg)
        {
            // Falls through and returns true, so every message counts as handled here.
            case 8196:
                this.paint((Graphics) param);
            default:
                return true;
        }
    }

    public final void paint(Graphics graphics)
    {
        // Nothing is drawn while the preview is hidden or no board is set. Otherwise the board is
        // drawn at offset (14,17).
        if (PieceGame.instance.board.isPaused())
        {
            return;
        }

        if (this.board != null)
        {
            this.board.drawPreview(graphics, 14, 17);
        }
    }
}
