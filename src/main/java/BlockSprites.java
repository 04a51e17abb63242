/*
 * Builds the tile images a falling-block board is drawn from and draws them by type code.
 * initialize runs the loaders once, since the image arrays and the initialized and setLoaded flags
 * are static and shared by every instance; between loaders it posts the progress code that
 * PreloadScreen adds to its loading bar. Each loader cuts a horizontal strip into square frames by
 * drawing it at a negative x offset into a fresh mutable image, and the block strips are first
 * recoloured by rewriting their palette with a row of colorTable. drawHeader paints the screen
 * behind the board.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlockSprites
{

    public BlockSprites()
    {
        initialize(kor.screenWidth(), kor.screenHeight());
    }

    public BlockSprites(int i, int j)
    {
        initialize(i, j);
    }

    /**
     * width and height are stored on every call and used only by drawHeader's fallback fill; the
     * loaders run only until initialized is set, so later instances reuse the shared images.
     */
    public final void initialize(int i, int j)
    {
        width = i;
        height = j;
        if(initialized)
            return;
        kor.post(null, 0x40001001, 2, null);
        loadBigBlocks(13);
        kor.post(null, 0x40001001, 2, null);
        buildCellImages(13);
        kor.post(null, 0x40001001, 2, null);
        loadSmallBlocks(9);
        kor.post(null, 0x40001001, 3, null);
        if(!setLoaded)
        {
            loadSetImages(13);
            kor.post(null, 0x40001001, 4, null);
        }
        loadTrailImages(13);
        kor.post(null, 0x40001001, 5, null);
        loadDotImages(13);
        initialized = true;
    }

    /**
     * Rewrites palette entries of resourcefile from resource s, laid out as an int count followed
     * by count RGB byte triples, then updates the palette checksum; drawHeader calls it before
     * createImage on the same file. Any exception ends it silently.
     */
    public final void loadSheet(ResourceFile resourcefile, String s)
    {
        try
        {
            PngPalette palette = new PngPalette(resourcefile);
            InputStream inputstream = ResourceLoader.openResource(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            int count = datainputstream.readInt();
            // three bytes per entry
            byte data[] = new byte[count * 3];
            datainputstream.readFully(data);
            int j;
            for(j = 0; j < count; j++)
            {
                int offset = j * 3;
                palette.setBytes(j, data[offset], data[offset + 1], data[offset + 2]);
            }

            palette.updateChecksum();
            datainputstream.close();
            inputstream.close();
            return;
        }
        catch(Exception exception) { return; }
    }

    public final void drawHeader(Graphics graphics, int i, boolean reload)
    {
        // Stays the fill colour if the try fails before the black fill is set, so a failure there
        // paints the screen 0xff00ff; later failures fill it black.
        graphics.setColor(0xff00ff);
        try
        {
            int j = kor.screenHeight();
            int k = kor.screenWidth();
            BitmapFont bitmapfont = BitmapFont.find("menufont");
            Image image;
            // Background 3 is the cached danger image; other indexes use gbg.png, recoloured from
            // the sheet named gbg plus the index, e.g. gbg2, when reload is true.
            if(i == 3)
                image = ResourceFile.getCachedImage("danger");
            else
            {
                if(reload)
                {
                    if(backgroundImage == null)
                        backgroundImage = new ResourceFile("gbg.png");
                    loadSheet(backgroundImage, (new StringBuffer()).append("gbg").append(i).toString());
                }
                // With reload false, backgroundImage must already exist from an earlier reload, or
                // the fallback fill runs.
                image = backgroundImage.createImage();
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, k, j);
            // Only the image's left 52 columns show at the left edge, and its right 52 columns at
            // the right edge, where it is drawn flush with the screen's right side.
            graphics.setClip(0, 0, 52, j);
            graphics.drawImage(image, 0, 0, 20);
            graphics.setClip(k - 52, 0, k, j);
            graphics.drawImage(image, k - image.getWidth(), 0, 20);
            graphics.setClip(0, 0, k, j);
            graphics.drawImage((new ResourceFile("top.png")).createImage(), 0, 0, 20);
            // Labels centred 28 pixels in from each side, with baseline at y=19.
            bitmapfont.drawString(graphics, 28, 19, "HOLD", 1);
            bitmapfont.drawString(graphics, k - 28, 19, "NEXT", 1);
            return;
        }
        catch(Exception exception)
        {
            graphics.setClip(0, 0, width, height);
            graphics.fillRect(0, 0, width, height);
        }
    }

    public final void loadBigBlocks(int i)
    {
        String s = "msb.png";
        try
        {
            // One pass per colour row: msb.png is reopened, palette entries 0–5 are set from
            // colorTable[j], and the recoloured strip is cut into 16 frames of i by i. An
            // exception stops loading and leaves later entries null.
            for(int j = 0; j < 7; j++)
            {
                ResourceFile resourcefile = new ResourceFile(s);
                PngPalette palette = new PngPalette(resourcefile);
                for(int k = 0; k < colorTable[j].length; k++)
                    palette.setRgb(k, colorTable[j][k]);

                palette.updateChecksum();
                Image image = resourcefile.createImage();
                for(int l = 0; l < 16; l++)
                {
                    bigBlocks[j][l] = Image.createImage(i, i);
                    Graphics graphics = bigBlocks[j][l].getGraphics();
                    // Drawing the strip at x = -l * i puts frame l in the new image; with i = 13,
                    // frame 3 is strip columns 39 to 51.
                    graphics.drawImage(image, l * -i, 0, 20);
                }

            }

        }
        catch(Exception exception)
        {
        }
    }

    public final void loadDotImages(int i)
    {
        // Loaded with Image.createImage, so these frames keep the strip's own palette.
        String s = "/msb.png";
        try
        {
            Image image = Image.createImage(s);
            for(int j = 0; j < 16; j++)
            {
                dotImages[j] = Image.createImage(i, i);
                Graphics graphics = dotImages[j].getGraphics();
                graphics.drawImage(image, j * -i, 0, 20);
            }

        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Same recolouring and cutting as loadBigBlocks, from mss.png, at the size passed in (9 from
     * initialize).
     */
    public final void loadSmallBlocks(int i)
    {
        String s = "mss.png";
        try
        {
            for(int j = 0; j < 7; j++)
            {
                ResourceFile resourcefile = new ResourceFile(s);
                PngPalette palette = new PngPalette(resourcefile);
                for(int k = 0; k < colorTable[j].length; k++)
                    palette.setRgb(k, colorTable[j][k]);

                palette.updateChecksum();
                Image image = resourcefile.createImage();
                for(int l = 0; l < 16; l++)
                {
                    smallBlocks[j][l] = Image.createImage(i, i);
                    Graphics graphics = smallBlocks[j][l].getGraphics();
                    graphics.drawImage(image, l * -i, 0, 20);
                }

            }

        }
        catch(Exception exception)
        {
        }
    }

    public final void loadSetImages(int i)
    {
        String s = "mset.png";
        try
        {
            ResourceFile resourcefile = new ResourceFile(s);
            Image image = resourcefile.createImage();
            for(int j = 0; j < 5; j++)
            {
                setImages[j] = Image.createImage(i, i);
                Graphics graphics = setImages[j].getGraphics();
                graphics.drawImage(image, j * -i, 0, 20);
            }

            // Set only after all five frames are cut; initialize skips this loader when it is
            // already set.
            setLoaded = true;
        }
        catch(Exception exception)
        {
        }
    }

    public final void loadTrailImages(int i)
    {
        String s = "trail.png";
        try
        {
            ResourceFile resourcefile = new ResourceFile(s);
            Image image = resourcefile.createImage();
            for(int j = 0; j < 5; j++)
            {
                trailImages[j] = Image.createImage(i, i);
                Graphics graphics = trailImages[j].getGraphics();
                graphics.drawImage(image, j * -i, 0, 20);
            }

        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Makes 16 outline tiles, one per 4-bit mask: bit 1 left, 2 bottom, 4 right, 8 top. Each is a
     * black square with a white outline inset by 1 and two short ticks crossing each chosen side.
     * With i = 13: k = 10, notch1 = 2, notch2 = 8, the outline spans 1 to 11, and after k++ the
     * right ticks run from x 11 to 12 at y 3 and 9.
     */
    public final void buildCellImages(int i)
    {
        for(int j = 0; j < 16; j++)
        {
            cellImages[j] = Image.createImage(i, i);
            // each bit of j adds notches on one side of the cell
            boolean noLeft = (j & 1) == 0;
            boolean noBottom = (j & 2) == 0;
            boolean noRight = (j & 4) == 0;
            boolean noTop = (j & 8) == 0;
            Graphics graphics = cellImages[j].getGraphics();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, i, i);
            graphics.setColor(0xffffff);
            int k = i - 3;
            int notch1 = k / 3 - 1;
            int notch2 = k - notch1;
            graphics.drawRect(1, 1, k, k);
            k++;
            if(!noLeft)
            {
                graphics.drawLine(0, 1 + notch1, 1, 1 + notch1);
                graphics.drawLine(0, 1 + notch2, 1, 1 + notch2);
            }
            if(!noTop)
            {
                graphics.drawLine(1 + notch1, 0, 1 + notch1, 1);
                graphics.drawLine(1 + notch2, 0, 1 + notch2, 1);
            }
            if(!noRight)
            {
                graphics.drawLine(k, 1 + notch1, k + 1, 1 + notch1);
                graphics.drawLine(k, 1 + notch2, k + 1, 1 + notch2);
            }
            if(!noBottom)
            {
                graphics.drawLine(1 + notch1, k, 1 + notch1, k + 1);
                graphics.drawLine(1 + notch2, k, 1 + notch2, k + 1);
            }
        }

    }

    /**
     * Types 0–6 draw the big block of that colour row at frame frame (0–15); 7 draws set image 0;
     * 8 and 9 draw set images 1 and 2; 10 draws set image 4 when frame is positive, else 3; 11
     * draws dot frame frame. Other types draw nothing. shifted lowers types 0–7 by one pixel.
     */
    public final void drawBlock(Graphics graphics, int i, int j, byte type, byte frame, boolean shifted)
    {
        switch(type)
        {
            default:
                break;

            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                if(!shifted)
                    graphics.drawImage(bigBlocks[type][frame], i, j, 20);
                else
                    graphics.drawImage(bigBlocks[type][frame], i, j + 1, 20);
                break;

            case 7: // '\007'
                if(!shifted)
                    graphics.drawImage(setImages[0], i, j, 20);
                else
                    graphics.drawImage(setImages[0], i, j + 1, 20);
                break;

            case 8: // '\b'
                graphics.drawImage(setImages[1], i, j, 20);
                break;

            case 9: // '\t'
                graphics.drawImage(setImages[2], i, j, 20);
                break;

            case 10: // '\n'
                if(frame > 0)
                    graphics.drawImage(setImages[4], i, j, 20);
                else
                    graphics.drawImage(setImages[3], i, j, 20);
                break;

            case 11: // '\013'
                graphics.drawImage(dotImages[frame], i, j, 20);
                break;
        }
    }

    /**
     * Small-block version for types 0–7; type 7 uses set image 0 and other types draw nothing.
     */
    public final void drawPiece(Graphics graphics, int i, int j, byte type, byte frame)
    {
        switch(type)
        {
            default:
                break;

            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                graphics.drawImage(smallBlocks[type][frame], i, j, 20);
                break;

            case 7: // '\007'
                graphics.drawImage(setImages[0], i, j, 20);
                break;
        }
    }

    /**
     * mask must be 0–15, as built by buildCellImages.
     */
    public final void drawCell(Graphics graphics, int i, int j, byte mask)
    {
        graphics.drawImage(cellImages[mask], i, j, 20);
    }

    /**
     * level runs from 1 to 5, picking trail frames 0–4.
     */
    public final void drawTrail(Graphics graphics, int i, int j, short level)
    {
        graphics.drawImage(trailImages[level - 1], i, j, 20);
    }

    int width;
    int height;
    public static Image bigBlocks[][] = new Image[7][16];
    public static Image smallBlocks[][] = new Image[7][16];
    public static Image cellImages[] = new Image[16];
    public static Image trailImages[] = new Image[5];
    public static boolean initialized = false;
    public static Image dotImages[] = new Image[16];
    public static boolean setLoaded = false;
    public static Image setImages[] = new Image[5];
    public static Image background;
    /**
     * Seven rows of six RGB values written into palette entries 0–5 of the block strips, one row
     * per block type 0–6; every row starts with 0 and ends with 0xFFFFFF.
     */
    public static final int colorTable[][] = {
        {
            0, 4207616, 15182336, 16768768, 16775009, 16777215
        }, {
            0, 17256, 41208, 4772088, 9498872, 16777215
        }, {
            0, 1071360, 1089024, 6542080, 8125225, 16777215
        }, {
            0, 8280, 1061096, 1595640, 4229368, 16777215
        }, {
            0, 4857963, 7538902, 9196031, 11901695, 16777215
        }, {
            0, 8661008, 13521152, 16742656, 16751112, 16777215
        }, {
            0, 7536640, 11337728, 16711680, 16753317, 16777215
        }
    };
    /**
     * Opened on the first drawHeader call with reload set, then reused.
     */
    static ResourceFile backgroundImage;

}
