/*
 * Holds the bytes of a named resource read through ResourceLoader, decodes them as an Image, and
 * walks PNG chunks to find one by its 4-byte type code. A static Hashtable caches images by name.
 * The table is created by the first cacheImage() call, so getCachedImage() needs that call to have
 * happened first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceFile
{
    private byte[] data;
    static Hashtable imageCache;
    
    public static final void cacheImage(final String name, final Image image) {
        if (ResourceFile.imageCache == null) {
            ResourceFile.imageCache = new Hashtable();
        }
        ResourceFile.imageCache.put(name, image);
    }
    
    public static final Image getCachedImage(final String name) {
        return (Image)ResourceFile.imageCache.get(name);
    }
    
    public ResourceFile(final String s) {
        this.data = ResourceLoader.readResource(s);
    }
    
    public final Image createImage() {
        return Image.createImage(this.data, 0, this.data.length);
    }
    
    public final DataInputStream openChunk(final int type) {
        final int chunkOffset = this.findChunk(type);
        if (chunkOffset == -1) {
            return null;
        }
        // The stream covers only the chunk's data, not its length, type or CRC; it is null when
        // the chunk is absent.
        return new DataInputStream(new ByteArrayInputStream(this.data, chunkOffset + 8, ByteUtil.readInt(this.data, chunkOffset)));
    }
    
    public final int findChunk(final int type) {
        // Starts at 8, just past the PNG signature.
        return this.searchChunk(type, 8);
    }
    
    public final int searchChunk(final int type, final int start) {
        int offset = start;
        int chunkType;
        // PNG chunks are length, type, data and CRC; the scan stops at the IEND chunk
        do {
            final int chunkLength = ByteUtil.readInt(this.data, offset);
            chunkType = ByteUtil.readInt(this.data, offset + 4);
            if (chunkType == type) {
                return offset;
            }
            // Each step skips the data plus 12 bytes of length, type and CRC; a first chunk of
            // length 13 at 8 leads to the next at 33.
            offset += chunkLength + 12;
        } while (chunkType != 1229278788);
        return -1;
    }
    
    public final byte[] getData() {
        return this.data;
    }
}
