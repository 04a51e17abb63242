/*
 * Base for screens that own up to 32 child widgets, route messages to them and repaint them. Child
 * i gets dirty bit 1 << i. markDirty collects these bits and requestRepaint asks for a full
 * redraw; paintChildren later repaints either everything or only the marked children, and sends
 * messages 4102 and 4103 to the subclass before and after. Children are registered globally as
 * "screenName.childName", so name must be set before addChild; message 4100 unregisters and
 * discards them. When a back buffer exists, its image is drawn behind the children.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screen implements MessageHandler, Runnable
{
    String name;
    Thread thread;
    /**
     * Fixed at 32 slots, matching the 32 bits of the int dirty mask; a 33rd addChild throws
     * ArrayIndexOutOfBoundsException.
     */
    private Widget[] children;
    private String title;
    private String hint;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int titleKey;
    private int hintKey;
    private Image backBuffer;
    /**
     * Bit i set means child i must be redrawn on the next partial paint.
     */
    private int dirtyMask;
    private int childCount;
    private boolean visible;
    private boolean covered;
    private boolean useBackBuffer;
    /**
     * Set by requestRepaint to force the full repaint path.
     */
    private boolean needsLayout;

    public Screen()
    {
        this.children = new Widget[32];
        this.titleKey = 0;
        this.hintKey = 0;
    }

    public abstract boolean handleMessage(int msg, int arg, Object param);

    public void run()
    {
    }

    /**
     * Some messages reach the children first, but the subclass handleMessage always runs last, and
     * its result is what is returned.
     */
    public final boolean dispatchMessage(int msg, int arg, Object param)
    {
        switch (msg)
        {
            case 4099:
                for (int i = 0; i < this.childCount; ++i)
                {
                    this.children[i].handleMessage(msg, arg, param);
                }
                break;
            // Teardown: turns buffering off, unregisters each child, sends it 8193 and clears its
            // slot, so the screen can be refilled from index 0.
            case 4100:
                this.useBackBuffer = false;
                this.backBuffer = null;
                for (int i = 0; i < this.childCount; ++i)
                {
                    kor.unregister(this.children[i].getName());
                    this.children[i].handleMessage(8193, 0, null);
                    this.children[i] = null;
                }
                this.childCount = 0;
                break;
            // Only active children whose tag contains every bit of arg receive these messages;
            // with arg 6, a child tagged 7 qualifies but one tagged 2 does not.
            case 2048:
            case 2049:
                    for (int i = 0; i < this.childCount; ++i)
                    {
                        Widget child;
                        child = this.children[i];
                        if (((child.getTag() & arg) == arg) && (child.isActive()))
                        {
                            this.children[i].handleMessage(msg, arg, param);
                        }
                    }
                break;
            // Switches to buffered mode, which makes addChild, setOrigin and setSize request
            // repaints from then on.
            case 4098:
                this.useBackBuffer = true;
                for (int i = 0; i < this.childCount; ++i)
                {
                    this.children[i].handleMessage(msg, arg, param);
                }
                break;
        }
        
        return this.handleMessage(msg,arg, param);
    }

    /**
     * Fixes the slot, dirty bit and global name; for example, screen "menu" adding "list"
     * registers "menu.list". The child is sent 8192 and shown before this returns, so it must
     * already be able to handle messages.
     */
    public final void addChild(Widget prm_child, String pfm_name)
    {
        this.children[this.childCount] = prm_child;
        String childName = this.name + "." + pfm_name;
        prm_child.attach(this, childName, 1 << this.childCount);
        ++this.childCount;
        kor.register(childName, prm_child);
        prm_child.handleMessage(8192, 0, null);
        prm_child.show();
        if (this.useBackBuffer)
        {
            this.requestRepaint();
        }
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final String getTitle()
    {
        return this.title;
    }

    public final int getTitleKey()
    {
        return this.titleKey;
    }

    public final void setHint(String hint)
    {
        this.hint = hint;
    }

    public final String getHint()
    {
        return this.hint;
    }

    public final int getHintKey()
    {
        return this.hintKey;
    }

    public final boolean hasText()
    {
        return (this.hint != null) || (this.title != null);
    }

    /**
     * Also raises the global kor.repaintPending flag, as markDirty does.
     */
    public final void requestRepaint()
    {
        this.needsLayout = true;
        kor.repaintPending = true;
    }

    public final boolean needsRepaint()
    {
        return this.needsLayout || (this.dirtyMask != 0);
    }

    public final boolean isBuffered()
    {
        return this.useBackBuffer;
    }

    public final boolean isVisible()
    {
        return this.visible;
    }

    public final boolean isCovered()
    {
        return this.covered;
    }

    public final void setCovered(boolean prm_Covered)
    {
        this.covered = prm_Covered;
    }

    /**
     * Bits accumulate until paintChildren clears them; marking 1 and then 4 leaves a mask of 5.
     */
    public final void markDirty(int prm_Dirty)
    {
        this.dirtyMask |= prm_Dirty;
        kor.repaintPending = true;
    }

    public final void setOrigin(int prm_x, int prm_y)
    {
        this.originX = prm_x;
        this.originY = prm_y;
        if (this.useBackBuffer)
        {
            kor.updateOcclusion();
            kor.requestFullRepaint();
        }

    }

    public final int getWidth()
    {
        return this.width;
    }

    public final int getHeight()
    {
        return this.height;
    }

    /**
     * An existing back buffer is replaced by one of the new size, and the old image is copied to
     * its top-left corner (anchor 20 is TOP | LEFT), so shrinking crops it.
     */
    public final void setSize(int w, int h)
    {
        this.width = w;
        this.height = h;
        if (this.backBuffer != null)
        {
            Image oldBuffer = this.backBuffer;
            this.backBuffer = Image.createImage(this.width, this.height);
            Graphics bufferGraphics;
            bufferGraphics = this.backBuffer.getGraphics();
            bufferGraphics.drawImage(oldBuffer, 0, 0, 20);
        }

        if (this.useBackBuffer)
        {
            kor.updateOcclusion();
            kor.requestFullRepaint();
        }
    }

    // Packs left, top, right and bottom into 16 bits each, left in the highest bits
    public final long packBounds()
    {
        // Negative origins are left as 0, and each mask keeps exactly one 16-bit field. Example:
        // origin (10, 20) with size 100 by 50 packs left 10, top 20, right 110 and bottom 70.
        long bounds = 0L;
        if (this.originX > 0)
        {
            bounds |= ((long) this.originX << 48) & -281474976710656L;
        }

        if (this.originY > 0)
        {
            bounds |= ((long) this.originY << 32) & 281470681743360L;
        }

        bounds |= ((long) (this.originX + this.width) << 16) & 4294901760L;
        bounds |= ((long) (this.originY + this.height)) & 65535L;
        return bounds;
    }

    /**
     * Returns the largest bottom edge of what was painted, in screen coordinates, or 0 when
     * nothing was painted. The Graphics origin is shifted by the screen origin and shifted back on
     * every return path.
     */
    public final int paintChildren(Graphics prm_g)
    {
        
        int bottom = 0;

        prm_g.translate(this.originX, this.originY);

        if (this.needsLayout)
        {
            this.handleMessage(4102, 0, prm_g);
            if (this.backBuffer != null)
            {
                prm_g.drawImage(this.backBuffer, 0, 0, 20);
                if (this.originY + this.backBuffer.getHeight() > 0)
                {
                    bottom = this.originY + this.backBuffer.getHeight();
                }
            }

            for (int i = 0; i < this.childCount; ++i)
            {
                Widget widget = this.children[i];
                if (widget.isActive())
                {
                    // Paint types 2 and above draw their own content before the common paintAt
                    // step.
                    if (widget.getPaintType() >= 2)
                    {
                        widget.paintContent(prm_g);
                    }

                    widget.paintAt(prm_g);
                    if (this.originY + widget.getY() + widget.getHeight() > bottom)
                    {
                        bottom = this.originY + widget.getY() + widget.getHeight();
                    }
                }
            }

            this.needsLayout = false;
            this.dirtyMask = 0;
            this.handleMessage(4103, 0, prm_g);
        }
        else
        {
            // Partial path: only children whose dirty bit is set are redrawn.
            int mask = this.dirtyMask;
            if (mask == 0)
            {
                prm_g.translate(-this.originX, -this.originY);
                return 0;
            }

            this.handleMessage(4102, 0, prm_g);
            
            // The clip is saved so that the narrowed clip of a type 1 widget can be undone after
            // the back buffer beneath it is redrawn.
            int clipX = prm_g.getClipX();
            int clipY = prm_g.getClipY();
            int clipWidth = prm_g.getClipWidth();
            int clipHeight = prm_g.getClipHeight();

            // Bit i of the mask marks child i as dirty
            for (int i = 0; i < this.childCount; ++i)
            {
                if ((mask & 1) != 0)
                {
                    Widget widget = this.children[i];
                    if (widget.isActive())
                    {
                        switch (widget.getPaintType())
                        {
                            // For type 1, the back-buffer area under the widget is redrawn instead
                            // of any content of its own.
                            case 1:
                                if (this.backBuffer != null)
                                {
                                    widget.applyClip(prm_g);
                                    prm_g.drawImage(this.backBuffer, 0, 0, 20);
                                    prm_g.setClip(clipX, clipY, clipWidth, clipHeight);
                                }
                                break;
                            case 2:
                            case 3:
                                widget.paintContent(prm_g);
                        }

                        widget.paintAt(prm_g);
                        if (this.originY + widget.getY() + widget.getHeight() > bottom)
                        {
                            bottom = this.originY + widget.getY() + widget.getHeight();
                        }
                    }
                }

                // Shifting keeps bit 0 aligned with child i; with mask 5, children 0 and 2 are
                // repainted.
                mask >>>= 1;
            }

            // Only the dirty bits are consumed here; needsLayout was already false on this path.
            this.dirtyMask = 0;

            this.handleMessage(4103, 0, prm_g);
        }

        prm_g.translate(-this.originX, -this.originY);
        return bottom;
    }

    public final Image getBackBuffer()
    {
        return this.backBuffer;
    }

    public final void createBackBuffer()
    {
        this.backBuffer = Image.createImage(this.width, this.height);
    }

    public final void setBackBuffer(Image prm_backBuffer)
    {
        this.backBuffer = prm_backBuffer;
    }

    public final String getName()
    {
        return this.name;
    }

    /**
     * Gives every widget in the array the union of all their ids; ids 1 and 4 both become 5.
     */
    public final void syncChildFlags(Widget[] prm_wdArray)
    {
        int flag = 0;
        int length = prm_wdArray.length;
        for (int i = 0; i < length; ++i)
        {
            flag |= prm_wdArray[i].getId();
        }

        for (int i = 0; i < length; ++i)
        {
            prm_wdArray[i].setId(flag);
        }
    }
}
