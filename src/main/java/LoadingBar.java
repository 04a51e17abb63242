/*
 * Draws a 136×37 loading indicator on a fill made from strips of loading-3.png, two segment
 * sprites cut from mset.png, and a percentage label. It paints when Widget.paintAt sends message
 * 8196 with the Graphics already translated to the widget's corner. addProgress raises the
 * percentage, capped at 100, and marks the widget dirty with its owner so it is redrawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingBar extends Widget
{
    Image logoImage;
    Image[] barSprites;
    BitmapFont font;
    int percent;
    
    public LoadingBar(final int n) {
        // Centred on screen, then shifted 6 pixels right.
        this.setPosition(((kor.screenWidth() - 136) >> 1) + 6, (kor.screenHeight() - 37) >> 1);
        this.setSize(136, 37);
        // Any load failure is caught and leaves the unloaded fields null.
        try {
            this.logoImage = new ResourceFile("loading-3.png").createImage();
            this.font = BitmapFont.find("defaultfont");
            // mset.png is a strip of square frames as tall as the image. Drawing it shifted left
            // by 4 and by 3 frame widths into height×height images copies out frames 4 and 3.
            final Image image = new ResourceFile("mset.png").createImage();
            final int height = image.getHeight();
            this.barSprites = new Image[2];
            this.barSprites[0] = Image.createImage(height, height);
            this.barSprites[1] = Image.createImage(height, height);
            this.barSprites[0].getGraphics().drawImage(image, -4 * height, 0, 20);
            this.barSprites[1].getGraphics().drawImage(image, -3 * height, 0, 20);
        }
        catch (Exception ex) {}
        this.setPaint(1, null);
        this.percent = 0;
    }
    
    public final boolean handleMessage(final int msg, final int param, final Object data) {
        switch (msg) {
            case 8196: {
                this.paintProgress((Graphics)data);
                break;
            }
        }
        return true;
    }
    
    public final void paintProgress(final Graphics graphics) {
        final int barLeft = 7;
        int slotX = barLeft;
        // Six empty segments, 18 pixels apart, starting at x 7.
        for (int i = 0; i <= 5; ++i) {
            graphics.drawImage(this.barSprites[0], slotX, 0, 6);
            slotX += 18;
        }
        graphics.setClip(0, -18, barLeft, 37);
        graphics.drawImage(this.logoImage, 0, 0, 6);
        int fillEnd = barLeft;
        // Each step reveals 2 more pixels, so 100% reveals 100 pixels. Example: 37% gives 18
        // steps, which reveal 36 pixels and leave fillEnd at 43.
        for (int j = 0; j < this.percent >> 1; ++j) {
            graphics.setClip(fillEnd, -18, 2, 37);
            graphics.drawImage(this.logoImage, fillEnd - barLeft, 0, 6);
            fillEnd += 2;
        }
        for (int k = barLeft + this.barSprites[0].getWidth(); k < fillEnd; k += 18) {
            if (k < barLeft + 100) {
                final int width = this.getWidth();
                graphics.setClip(0, -5, width, this.getHeight());
                graphics.drawImage(this.barSprites[1], k, 0, 10);
            }
        }
        graphics.setClip(fillEnd, -18, 36, 37);
        graphics.drawImage(this.logoImage, fillEnd - 9, 0, 6);
        fillEnd += 16;
        this.font.drawAligned(graphics, fillEnd, 0, "" + this.percent + "%", 1, 4);
    }
    
    public final void addProgress(final int amount) {
        this.percent += amount;
        if (this.percent > 100) {
            this.percent = 100;
        }
        this.notifyOwner();
    }
}
