/*
 * Base for screen elements owned by a Screen. It keeps position, size, the id and name given by
 * attach(), an active flag and a paint setting, and sends its own handleMessage() 8194 on show,
 * 8195 on hide and 8196 to paint. Changes to an active widget ask the owner to repaint, and
 * notifyOwner() marks the widget's id dirty. hide(), sendEvent() and changes while active call the
 * owner directly, so attach() must run first. saveClip and restoreClip keep a clip rectangle in
 * one long.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget implements MessageHandler
{
    private Screen owner;
    private int id;
    private String name;
    private boolean active;
    private int x;
    private int y;
    private int width;
    private int height;
    private int paintType;
    private Object paintValue;
    private int tag;
    
    public final void notifyOwner() {
        if (owner != null) {
            owner.markDirty(id);
        }
    }
    
    public final void show() {
        if (!active) {
            active = true;
            handleMessage(8194, 0, null);
            notifyOwner();
        }
    }
    
    public final void hide() {
        if (active) {
            active = false;
            handleMessage(8195, 0, null);
            owner.requestRepaint();
        }
    }
    
    public final boolean isActive() {
        return active;
    }
    
    public final void attach(final Screen owner, final String name, final int id) {
        this.owner = owner;
        this.id = id;
        this.name = name;
    }
    
    public final void paintAt(final Graphics graphics) {
        // Moves the origin so subclasses paint at (0, 0), then moves it back after the message.
        graphics.translate(x, y);
        handleMessage(8196, 0, graphics);
        graphics.translate(-x, -y);
    }
    
    public final void paintContent(final Graphics graphics) {
        // Type 3 draws the stored Image and type 2 fills with the stored Integer colour; any other
        // type draws nothing.
        switch (paintType) {
            case 3: {
                graphics.drawImage((Image)paintValue, x, y, 20);
                break;
            }
            case 2: {
                graphics.setColor(((Integer)paintValue).intValue());
                graphics.fillRect(x, y, width, height);
                break;
            }
        }
    }
    
    public final void applyClip(final Graphics graphics) {
        graphics.setClip(x, y, width, height);
    }
    
    // packs the clip rectangle into four 16-bit fields
    protected static final long saveClip(final Graphics graphics) {
        return ((long)graphics.getClipX() << 48 & ~0xFFFFFFFFFFFFL) | ((long)graphics.getClipY() << 32 & 0xFFFF00000000L) | ((long)graphics.getClipWidth() << 16 & 0xFFFF0000L) | (graphics.getClipHeight() & 0xFFFFL);
    }
    
    protected static final void restoreClip(final Graphics graphics, final long clip) {
        // Arithmetic shifts sign-extend each 16-bit field, so a negative x or y, such as y -18,
        // comes back intact.
        graphics.setClip((int)(clip >> 48), (int)(clip << 16 >> 48), (int)(clip << 32 >> 48), (int)(clip << 48 >> 48));
    }
    
    public final int getX() {
        return x;
    }
    
    public final int getY() {
        return y;
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
        if (active) {
            owner.requestRepaint();
        }
    }
    
    public final void setAnchoredPosition(int x, int y, final int anchor) {
        // The high nibble picks x: 0 left, 1 centre, 2 right. The low nibble picks y: 0 top, 1
        // middle, 2 bottom. Both use the current size, so anchor 17 at x 120 with width 196 gives
        // x 22. Other nibble values leave that coordinate unchanged.
        switch (anchor >>> 4) {
            case 0: {
                this.x = x;
                break;
            }
            case 1: {
                this.x = x - width / 2;
                break;
            }
            case 2: {
                this.x = x - width;
                break;
            }
        }
        switch (anchor & 0xF) {
            case 0: {
                this.y = y;
                break;
            }
            case 1: {
                this.y = y - height / 2;
                break;
            }
            case 2: {
                this.y = y - height;
                break;
            }
        }
        if (active) {
            owner.requestRepaint();
        }
    }
    
    public final int getWidth() {
        return width;
    }
    
    public final int getHeight() {
        return height;
    }
    
    public final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        if (active) {
            owner.requestRepaint();
        }
    }
    
    public final int getPaintType() {
        return paintType;
    }
    
    public final void setPaint(final int paintType, Object paintValue) {
        this.paintType = paintType;
        // Type 3 with no image gets a blank image of the current size, so the size should be set
        // first.
        if (this.paintType == 3 && paintValue == null) {
            paintValue = Image.createImage(width, height);
        }
        this.paintValue = paintValue;
        notifyOwner();
    }
    
    public final int getTag() {
        return tag;
    }
    
    public final void setTag(final int tag) {
        this.tag = tag;
    }
    
    public final String getName() {
        return name;
    }
    
    public final void sendEvent(final int msg, final int param, final Object data) {
        owner.handleMessage(msg, param, data);
    }
    
    public final int getId() {
        return id;
    }
    
    public final void setId(final int id) {
        this.id = id;
    }
    
    public abstract boolean handleMessage(int msg, int param, Object data);
}
