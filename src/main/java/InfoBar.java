/*
 * Lays out and paints a bar along the bottom of the screen that shows the current screen's title
 * and hint as two labels, one in each half of the screen. layout() must run before paint(),
 * because it works out the bar height, both slot positions and the text anchors from the screen
 * size, banner, icons, font, align and textMode, and then publishes the bar as the shared
 * instance. paint() clips to the bar, draws the banner, and puts the title on the left and the
 * hint on the right, swapping them when kor.swapSoftKeys is set. A side whose text is null shows
 * altIcon instead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoBar
{
    /**
     * Set only at the end of layout(), so getInstance() returns null until some bar has been laid
     * out.
     */
    private static InfoBar instance;
    private int barHeight;
    private Image bannerImage;
    private int bannerY;
    private boolean fixedHeight;
    private int align;
    private int marginX;
    private int marginY;
    private int textWidth;
    private int textHeight;
    private int textY;
    private int leftX;
    private int rightX;
    private Image altIcon;
    private Image icon;
    private int textMode;
    private int padding;
    private int vPadding;
    private int textBaseY;
    private int leftTextX;
    private int rightTextX;
    private BitmapFont font;
    private int textFlags;
    
    public static final InfoBar getInstance() {
        return InfoBar.instance;
    }
    
    public final int getBarHeight() {
        return this.barHeight;
    }
    
    public final void setBanner(final Image bannerImage) {
        this.bannerImage = bannerImage;
    }
    
    public final void setMargins(final int marginX, final int marginY) {
        this.marginX = marginX;
        this.marginY = marginY;
    }
    
    public final void setAlign(final int align) {
        this.align = align;
    }
    
    /**
     * The font is read by layout() when there are no icons and by every paint(), so it must be set
     * before either runs.
     */
    public final void setFont(final String s) {
        this.font = BitmapFont.find(s);
    }
    
    public final void layout() {
        final int screenWidth = kor.screenWidth();
        final int screenHeight = kor.screenHeight();
        final int halfWidth = screenWidth / 2;
        this.barHeight = 0;
        // Without a banner, the bar height comes only from the text slot and bannerY keeps its
        // earlier value.
        if (this.bannerImage != null) {
            this.barHeight = this.bannerImage.getHeight();
            this.bannerY = screenHeight - this.barHeight;
        }
        // With no icons, a slot spans half the screen less padding on both sides and is one font
        // line tall plus vertical padding. Example: a 240-wide screen with padding 4 gives a slot
        // 112 wide.
        if (this.icon == null && this.altIcon == null) {
            this.textWidth = halfWidth - this.padding * 2;
            this.textHeight = this.font.getLineHeight() + this.vPadding * 2;
        }
        else {
            final Image image = (this.icon != null) ? this.icon : this.altIcon;
            this.textWidth = image.getWidth();
            this.textHeight = image.getHeight();
        }
        // The slot's bottom edge sits marginY above the screen bottom. Unless fixedHeight is set,
        // the bar grows to cover the slot when the slot is taller than the banner.
        final int slotHeight = this.textHeight + this.marginY;
        this.textY = screenHeight - slotHeight;
        if (!this.fixedHeight && slotHeight > this.barHeight) {
            this.barHeight = slotHeight;
        }
        // Align 0 centres each slot in its half, so halfWidth 120 and textWidth 112 give inset 4,
        // leftX 4 and rightX 124. Align 1 pushes the slots to the outer edges, marginX in. Align 2
        // puts them back to back around the centre, marginX apart. Any other value keeps the
        // positions from the previous layout.
        switch (this.align) {
            case 0: {
                final int inset = (halfWidth - this.textWidth) / 2;
                this.leftX = inset;
                this.rightX = halfWidth + inset;
                break;
            }
            case 1: {
                this.leftX = this.marginX;
                this.rightX = screenWidth - (this.textWidth + this.marginX);
                break;
            }
            case 2: {
                this.leftX = halfWidth - (this.textWidth + this.marginX / 2);
                this.rightX = halfWidth + this.marginX / 2;
                break;
            }
        }
        // Without icons, text starts vPadding below the slot top. With an icon, its y is the
        // slot's vertical middle, and a different flag value is passed to drawAligned.
        if (this.icon == null && this.altIcon == null) {
            this.textBaseY = this.textY + this.vPadding;
            this.textFlags = 1;
        }
        else {
            this.textBaseY = this.textY + this.textHeight / 2;
            this.textFlags = 4;
        }
        // Mode 0 anchors each text at its slot's centre, mode 1 at the slot's outer edge inset by
        // padding, and mode 2 at the inner edge. paint() picks mirrored horizontal values for the
        // two sides to match these anchors.
        switch (this.textMode) {
            case 0: {
                final int halfText = this.textWidth / 2;
                this.leftTextX = this.leftX + halfText;
                this.rightTextX = this.rightX + halfText;
                break;
            }
            case 1: {
                this.leftTextX = this.leftX + this.padding;
                this.rightTextX = this.rightX + this.textWidth - this.padding;
                break;
            }
            case 2: {
                this.leftTextX = this.leftX + this.textWidth - this.padding;
                this.rightTextX = this.rightX + this.padding;
                break;
            }
        }
        // Published only after every layout field has been computed.
        InfoBar.instance = this;
    }
    
    public final void paint(final Graphics graphics) {
        final Screen currentScreen = kor.currentScreen();
        // When the screen has no text, nothing is drawn, not even the banner.
        if (!currentScreen.hasText()) {
            return;
        }
        // Limits drawing to the bar rows; the clip is left set when the method returns.
        graphics.setClip(0, kor.screenHeight() - this.barHeight, kor.screenWidth(), this.barHeight);
        if (this.bannerImage != null) {
            graphics.drawImage(this.bannerImage, 0, this.bannerY, 20);
        }
        // The left side normally shows the title; swapSoftKeys moves the hint there.
        String s = (!kor.swapSoftKeys) ? currentScreen.getTitle() : currentScreen.getHint();
        if (s != null) {
            if (this.icon != null) {
                graphics.drawImage(this.icon, this.leftX, this.textY, 20);
            }
            int horizontal = 1;
            switch (this.textMode) {
                case 1: {
                    horizontal = 0;
                    break;
                }
                case 2: {
                    horizontal = 2;
                    break;
                }
            }
            this.font.drawAligned(graphics, this.leftTextX, this.textBaseY, s, horizontal, this.textFlags);
        }
        else if (this.altIcon != null) {
            graphics.drawImage(this.altIcon, this.leftX, this.textY, 20);
        }
        // The right side takes whichever of title and hint the left side did not use.
        s = ((!kor.swapSoftKeys) ? currentScreen.getHint() : currentScreen.getTitle());
        if (s != null) {
            if (this.icon != null) {
                graphics.drawImage(this.icon, this.rightX, this.textY, 20);
            }
            int horizontal2 = 1;
            switch (this.textMode) {
                case 1: {
                    horizontal2 = 2;
                    break;
                }
                case 2: {
                    horizontal2 = 0;
                    break;
                }
            }
            this.font.drawAligned(graphics, this.rightTextX, this.textBaseY, s, horizontal2, this.textFlags);
        }
        else if (this.altIcon != null) {
            graphics.drawImage(this.altIcon, this.rightX, this.textY, 20);
        }
    }
}
