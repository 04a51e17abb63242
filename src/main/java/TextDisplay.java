import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The "textdisplay" screen: a popup with a title and a scrolling text, pushed with Integer 0
 * (about), 1 (more games) or 2 (help). The left soft key goes back.
 */
public final class TextDisplay extends Screen
{
    /** title and text string ids, by the Integer the screen is pushed with */
    static final int[] TITLES = {1, 23, 17};
    static final int[] TEXTS = {2, 4, 5};

    PopupMenu frame;
    TextBox text;

    public final boolean handleMessage(int msg, int param, Object data)
    {
        switch (msg)
        {
            case 4096:
                // data must be an Integer from 0 to 2. It indexes TITLES and TEXTS.
                int kind = ((Integer) data).intValue();
                setSize(kor.screenWidth(), kor.screenHeight());
                // From the pause menu the text is drawn over the game.
                Image bg = kor.isTopScreen("pausemenu")
                    ? kor.getHandler("tetris").getBackBuffer() : ResourceFile.getCachedImage("menubg");
                // The background is chosen before this screen is pushed over it.
                createBackBuffer();
                getBackBuffer().getGraphics().drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
                frame = new PopupMenu(15, 50, 220, false, false, getBackBuffer());
                frame.setTitle(kor.getString(TITLES[kind]));
                frame.layoutRows(0);
                addChild(frame, "frame");
                text = new TextBox("defaultfont", 1, 0);
                // The text sits 12 px in from each side and 32 px below the frame's top. This
                // leaves 13 px below it.
                text.setSize(frame.getWidth() - 24, frame.getHeight() - 45);
                text.setPosition(frame.getX() + 12, frame.getY() + 32);
                addChild(text, "text");
                // Must come before setText, whose scroll report goes to this name.
                text.setBoxName(getName());
                text.setText(kor.getString(TEXTS[kind]));
                setTitle(kor.getString(3));
                setHint(null);
                break;
            case 2050:
                kor.popScreen();
                break;
            // Scroll information from the text goes to the frame's scroll bar.
            case 8224:
            case 8225:
            case 8226:
                frame.handleMessage(msg, param, null);
                break;
        }
        return true;
    }
}
