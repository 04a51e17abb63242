import javax.microedition.lcdui.Graphics;

/**
 * Text widget: wraps its text to its width and, when the text has more lines than fit, scrolls it
 * a line at a time with the up and down keys. The screen named by setBoxName is told 8225 (lines
 * shown), 8224 (scroll range) and 8226 (first line shown).
 */
public final class TextBox extends Widget
{
    BitmapFont font;
    int align;
    int valign;
    char[][] lines;
    int firstLine;
    String boxName;

    /**
     * align is BitmapFont's: 0 left, 1 centre, 2 right. valign 1 centres the lines in the height,
     * 0 draws them from the top.
     */
    public TextBox(String fontName, int align, int valign)
    {
        this.font = BitmapFont.find(fontName);
        this.align = align;
        this.valign = valign;
    }

    public final void setBoxName(String name)
    {
        this.boxName = name;
    }

    public final void setText(String text)
    {
        // Wraps to the current width, so the size must be set before the text. null clears the
        // text.
        this.lines = (text == null) ? null : font.wrap(text, getWidth());
        // New text always starts at the top.
        this.firstLine = 0;
        reportScroll();
        notifyOwner();
    }

    private int shownLines()
    {
        // Integer division: a height of 100 with 14-pixel lines shows 7 lines.
        return getHeight() / font.getLineHeight();
    }

    private int scrollRange()
    {
        // Negative when all the lines fit. For example, 12 lines with 5 shown give a range of 7,
        // so firstLine runs from 0 to 7.
        return (lines == null) ? 0 : lines.length - shownLines();
    }

    private void reportScroll()
    {
        // Nothing is reported when the text fits or no screen is named.
        if (boxName == null || scrollRange() <= 0) return;
        kor.dispatch(boxName, 8225, shownLines(), null);
        kor.dispatch(boxName, 8224, scrollRange(), null);
        kor.dispatch(boxName, 8226, firstLine, null);
    }

    public final boolean handleMessage(int msg, int param, Object data)
    {
        switch (msg)
        {
            case 8192:
                // up and down, as arrows and as 2 and 8
                setTag(2 | 4 | 256 | 16384);
                break;
            case 2048:
                if ((param == 2 || param == 256) && firstLine > 0)
                    firstLine--;
                else if ((param == 4 || param == 16384) && firstLine < scrollRange())
                    firstLine++;
                else
                    return false;
                reportScroll();
                notifyOwner();
                return true;
            case 8196:
                if (lines == null) break;
                // Fewer lines at the end: firstLine 7 of 12 lines with 5 shown still draws 5.
                int count = Math.min(shownLines(), lines.length - firstLine);
                // Example: a height of 100 with 3 lines of 14 starts at y = (100 - 42) / 2 = 29.
                int y = (valign == 1) ? (getHeight() - count * font.getLineHeight()) / 2 : 0;
                // The x is the anchor the alignment draws from: the left edge, the middle or the
                // right edge.
                int x = (align == 1) ? getWidth() >> 1 : (align == 2) ? getWidth() : 0;
                font.drawLines((Graphics) data, x, y, lines, align, firstLine, count);
                break;
        }
        return false;
    }
}
