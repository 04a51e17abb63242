/*
 * Draws and measures text using one strip image that holds the glyphs of the supported character
 * codes side by side. The constructor reads metrics, a 256-bit presence mask and glyph widths from
 * a font chunk and turns them into per-code strip offsets and widths, which every draw and measure
 * method indexes by character code. Drawing clips to one glyph cell at a time and restores the
 * caller's clip afterwards. Fonts are shared by name through a static table filled by register and
 * read by find.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

    public final void setLetterSpacing(int i)
    {
        letterSpacing = i;
    }

    public final int getLetterSpacing()
    {
        return letterSpacing;
    }

    public final int getLineHeight()
    {
        return lineHeight;
    }

    public final int getCharWidth()
    {
        return charWidth;
    }

    /**
     * Treats y as the baseline, drawing with the top at y - baselineOffset. align 1 centres the
     * text on x, 2 ends it at x, and other values start it at x; a 40-pixel string with align 1 at
     * x=100 starts at 80.
     */
    public final void drawString(Graphics graphics, int x, int y, String s, int align)
    {
        char chars[] = s.toCharArray();
        int last = s.length() - 1;
        switch(align)
        {
        default:
            break;

        case 1: // '\001'
            x -= measure(chars, 0, last) / 2;
            break;

        case 2: // '\002'
            x -= measure(chars, 0, last);
            break;
        }
        drawChars(graphics, x, y - baselineOffset, chars, 0, last);
    }

    /**
     * Turns y into a baseline for drawString: valign 1 adds baselineOffset so y is the text's top,
     * 2 adds ascent - 1, 3 subtracts descent, 4 adds half the ascent, and other values leave y as
     * the baseline.
     */
    public final void drawAligned(Graphics graphics, int x, int y, String s, int align, int valign)
    {
        switch(valign)
        {
        default:
            break;

        case 4: // '\004'
            y += ascent / 2;
            break;

        case 1: // '\001'
            y += baselineOffset;
            break;

        case 2: // '\002'
            y += ascent - 1;
            break;

        case 3: // '\003'
            y -= descent;
            break;
        }
        drawString(graphics, x, y, s, align);
    }

    /**
     * Draws chars[from] through chars[to] inclusive with y as the top of the cell; every code must
     * be below 256, the size of the glyph tables.
     */
    public final void drawChars(Graphics graphics, int x, int y, char chars[], int from, int to)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int height = lineHeight;
        int gap = spacing + letterSpacing;
        for(int index = from; index <= to; index++)
        {
            char c = chars[index];
            byte w = glyphWidths[c];
            // Clipping to the glyph's cell and shifting the strip left by its offset shows only
            // that glyph; anchor 20 is TOP|LEFT. A code with no glyph has width 0 and still
            // advances by gap.
            graphics.setClip(x, y, w, height);
            graphics.drawImage(fontImage, x - glyphOffsets[c], y, 20);
            x += w + gap;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws rows first through first + count - 1, cut at the array's end, with y as the top of the
     * first row and each row lineHeight lower; each row aligns on x as in drawString.
     */
    public final void drawLines(Graphics graphics, int x, int y, char lines[][], int align, int first, int count)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int height = lineHeight;
        int gap = spacing;
        int end = first + count;
        int total = lines.length;
        if(end > total)
            end = total;
        for(int line = first; line < end; line++)
        {
            char chars[];
            if((chars = lines[line]) != null)
            {
                int last = chars.length - 1;
                int lineX = x;
                switch(align)
                {
                case 1: // '\001'
                    lineX -= measure(chars, 0, last) / 2;
                    break;

                case 2: // '\002'
                    lineX -= measure(chars, 0, last);
                    break;
                }
                for(int index = 0; index <= last; index++)
                {
                    char c = chars[index];
                    byte w = glyphWidths[c];
                    graphics.setClip(lineX, y, w, height);
                    graphics.drawImage(fontImage, lineX - glyphOffsets[c], y, 20);
                    lineX += w + gap;
                }

            }
            // Null and empty rows still take up a line.
            y += lineHeight;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Width of chars[from] through chars[to] inclusive, with the gap after every glyph but the
     * last: with fixed width 6 and gap 1, three characters give 2 * 7 + 6 = 20. An empty array
     * gives 0.
     */
    public final int measure(char chars[], int from, int to)
    {
        int total = 0;
        int gap = spacing + letterSpacing;
        if(chars.length == 0)
            return 0;
        int result;
        if(fixedWidth)
        {
            result = (to - from) * (glyphWidths[0] + gap) + glyphWidths[0];
        } else
        {
            for(int index = from; index < to; index++)
                total += glyphWidths[chars[index]] + gap;

            result = total + glyphWidths[chars[to]];
        }
        return result;
    }

    // breaks the text into lines no wider than the given width
    public final char[][] wrap(String s, int width)
    {
        // Works on a copy of the text, turning the whitespace character before each word that
        // would overflow into '\n', then splits at every '\n'. With fixed width 6, gap 1 and width
        // 30, "aaa bbb ccc" measures 20 for "aaa" and 27 for " bbb", since a word's width includes
        // the whitespace before it, so indexes 3 and 7 become breaks and the rows are "aaa",
        // "bbb", "ccc".
        char chars[] = s.toCharArray();
        int length = chars.length;
        int pos = 0;
        while(pos < length)
        {
            int start = pos;
            int lineWidth = 0;
            for(int index = pos; index < length; index++)
            {
                if(chars[index] == '\n')
                {
                    pos = index + 1;
                    break;
                }
                while(chars[index] <= ' ' && chars[index] != '\n' && ++index < length);
                if(index >= length)
                {
                    pos = length;
                    break;
                }
                while(chars[index] > ' ' && ++index < length);
                if(index >= length)
                    pos = length;
                index--;
                int wordWidth = measure(chars, start, index);
                // A word wider than the line on its own stays whole on its own line.
                if(lineWidth + wordWidth > width && lineWidth > 0)
                {
                    chars[start] = '\n';
                    pos = start + 1;
                    break;
                }
                start = index + 1;
                lineWidth += wordWidth;
            }

        }

        // A '\n' in the last position is not counted, so it adds no empty row.
        int lineCount = 1;
        int last = chars.length - 1;
        for(int index = 0; index < last; index++)
            if(chars[index] == '\n')
                lineCount++;

        // Blank rows keep the zero-length arrays made here rather than null; "a\n\nb" gives "a",
        // an empty row and "b".
        char lines[][] = new char[lineCount][0];
        pos = 0;
        length = chars.length;
        for(int line = 0; line < lineCount; line++)
        {
            int end;
            for(end = pos; end < length && chars[end] != '\n'; end++);
            int lineLength;
            if((lineLength = end - pos) > 0)
            {
                char lineChars[] = new char[lineLength];
                System.arraycopy(chars, pos, lineChars, 0, lineLength);
                lines[line] = lineChars;
            }
            pos = end + 1;
        }

        return lines;
    }

    /**
     * The table is made on the first register, so find needs a register call first; a repeated
     * name replaces the earlier font.
     */
    public static final void register(String s, BitmapFont bitmapfont)
    {
        if(fonts == null)
            fonts = new Hashtable();
        fonts.put(s, bitmapfont);
    }

    public static final BitmapFont find(String s)
    {
        return (BitmapFont)fonts.get(s);
    }

    public BitmapFont(ResourceFile resourcefile)
    {
        glyphOffsets = new short[256];
        fontImage = resourcefile.createImage();
        try
        {
            // Chunk layout: one ignored byte, line height, signed spacing, ascent, descent, a
            // count of bytes to skip, 24 mask bytes, a fixed-width flag, then one width or one
            // width per present glyph. Read errors are swallowed.
            DataInputStream datainputstream = resourcefile.openChunk(1716473428);
            datainputstream.readUnsignedByte();
            lineHeight = datainputstream.readUnsignedByte();
            spacing = datainputstream.readByte();
            ascent = datainputstream.readUnsignedByte();
            descent = datainputstream.readUnsignedByte();
            // Baseline row measured from the cell top: lineHeight 12 and descent 3 give 8.
            baselineOffset = (lineHeight - descent) - 1;
            int skip = datainputstream.readUnsignedByte();
            for(int j = 0; j < skip; j++)
                datainputstream.readByte();

            // one bit per character code, set when the glyph is in the image
            byte mask[] = new byte[32];
            // Mask bytes 4–15 and 20–31 cover codes 32–127 and 160–255; the other bytes stay zero,
            // so codes 0–31 and 128–159 never have glyphs.
            for(int k = 4; k < 16; k++)
                mask[k] = datainputstream.readByte();

            for(int l = 20; l < 32; l++)
                mask[l] = datainputstream.readByte();

            fixedWidth = datainputstream.readByte() == 1;
            if(fixedWidth)
            {
                glyphWidths = new byte[256];
                byte width = datainputstream.readByte();
                maxGlyphWidth = width;
                glyphWidths[0] = width;
                int offset = 0;
                for(short ch = 0; ch < 256; ch++)
                {
                    // Bits run high to low within a byte: code 65 tests byte 8 against 128 >>> 1 =
                    // 64.
                    byte bit = (byte)(128 >>> (ch & 7));
                    if((mask[ch >>> 3] & bit) == bit)
                    {
                        // Glyphs are packed in code order, so each offset is the sum of the widths
                        // of the present glyphs before it.
                        glyphOffsets[ch] = (short)offset;
                        glyphWidths[ch] = width;
                        offset += width;
                        glyphCount++;
                    }
                }

            } else
            {
                glyphWidths = new byte[256];
                int offset = 0;
                maxGlyphWidth = 0;
                for(short ch = 0; ch < 256; ch++)
                {
                    byte bit = (byte)(128 >>> (ch & 7));
                    if((mask[ch >>> 3] & bit) == bit)
                    {
                        glyphOffsets[ch] = (short)offset;
                        byte width;
                        if((width = datainputstream.readByte()) > maxGlyphWidth)
                            maxGlyphWidth = width;
                        glyphWidths[ch] = width;
                        offset += glyphWidths[ch];
                        glyphCount++;
                    }
                }

            }
            datainputstream.close();
        }
        catch(IOException ioexception) { }
        // Average glyph width over the strip: a 600-pixel strip with 100 glyphs gives 6.
        charWidth = fontImage.getWidth() / glyphCount;
    }

    Image fontImage;
    int lineHeight;
    int charWidth;
    int maxGlyphWidth;
    int ascent;
    int descent;
    int baselineOffset;
    int spacing;
    int letterSpacing;
    short glyphOffsets[];
    byte glyphWidths[];
    int glyphCount;
    boolean fixedWidth;
    static Hashtable fonts;
}
