/*
 * Edits the colour table of a PNG held in a ResourceFile's bytes. The constructor finds the PLTE
 * chunk and throws MediaException if it is absent. setRgb and setBytes overwrite 3-byte RGB
 * entries and set dirty, and updateChecksum() then rewrites the chunk's CRC. getData() hands back
 * the ResourceFile's own array, so edits change that array, and updateChecksum() should run before
 * the image is decoded.
 */
import javax.microedition.media.MediaException;

public final class PngPalette
{
    private byte[] data;
    private int chunkOffset;
    private int entriesOffset;
    private int entriesLength;
    private int entryCount;
    private boolean dirty;
    
    public PngPalette(final ResourceFile resourceFile) throws MediaException {
        this.data = resourceFile.getData();
        // PNG palette (PLTE) chunk
        this.chunkOffset = resourceFile.findChunk(1347179589);
        if (this.chunkOffset == -1) {
            throw new MediaException();
        }
        // The chunk begins with a 4-byte length and a 4-byte type, and the entries follow them.
        this.entriesOffset = this.chunkOffset + 8;
        this.entriesLength = ByteUtil.readInt(this.data, this.chunkOffset);
        this.entryCount = this.entriesLength / 3;
    }
    
    public final void updateChecksum() {
        if (this.dirty) {
            final Crc32 crc32 = new Crc32();
            // The CRC covers the type bytes and the entries and is stored right after the entries.
            crc32.update(this.data, this.entriesOffset - 4, this.entriesLength + 4);
            ByteUtil.writeInt(this.data, this.entriesOffset + this.entriesLength, crc32.getValue());
            this.dirty = false;
        }
    }
    
    public final void setRgb(final int index, final int rgb) {
        // An index outside the table is ignored; with 16 entries (48 bytes), index 16 changes
        // nothing.
        if (index >= 0 && index < this.entryCount) {
            final int offset = this.entriesOffset + index * 3;
            this.data[offset] = (byte)(rgb >>> 16);
            this.data[offset + 1] = (byte)(rgb >>> 8);
            this.data[offset + 2] = (byte)rgb;
            this.dirty = true;
        }
    }
    
    public final void setBytes(final int index, final byte red, final byte green, final byte blue) {
        if (index >= 0 && index < this.entryCount) {
            final int offset = this.entriesOffset + index * 3;
            this.data[offset] = red;
            this.data[offset + 1] = green;
            this.data[offset + 2] = blue;
            this.dirty = true;
        }
    }
}
