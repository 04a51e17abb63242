/**
 * Reads and writes big-endian 16-bit and 32-bit integers at a given offset in a byte array, most
 * significant byte first. Each byte is masked with 0xFF on read so its sign bit does not spread
 * into higher bits. The offset plus the value's width must stay within the array.
 */
public final class ByteUtil
{
    public static final short readShort(final byte[] array, int offset) {
        return (short)((short)(array[offset++] & 0xFF) << 8 | (short)(array[offset++] & 0xFF));
    }
    
    public static final void writeShort(final byte[] array, int offset, final short value) {
        array[offset++] = (byte)(value >>> 8);
        array[offset++] = (byte)value;
    }
    
    public static final int readInt(final byte[] array, int offset) {
        return (array[offset++] & 0xFF) << 24 | (array[offset++] & 0xFF) << 16 | (array[offset++] & 0xFF) << 8 | (array[offset++] & 0xFF);
    }
    
    public static final void writeInt(final byte[] array, int offset, final int value) {
        array[offset++] = (byte)(value >>> 24);
        array[offset++] = (byte)(value >>> 16);
        array[offset++] = (byte)(value >>> 8);
        array[offset++] = (byte)value;
    }
}
