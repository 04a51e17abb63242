import javax.microedition.lcdui.Graphics;

public final class SpritePanel extends Widget
{
    Drawable piece;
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
        // Nothing is drawn while the game is paused or no piece is held. Otherwise the piece is
        // drawn at offset (14,17).
        if (PieceGame.instance.board.isPaused())
        {
            return;
        }

        if (this.piece != null)
        {
            this.piece.drawPreview(graphics, 14, 17);
        }
    }
}
