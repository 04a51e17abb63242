// Table-driven CRC-32 with the reflected polynomial 0xEDB88320
public final class Crc32
{
  /**
   * Shared table, filled once by the first constructor; entry n is byte n after eight shift steps.
   */
  static int[] crcTable = null;
  private int crc;

  public Crc32()
  {
    if (crcTable == null)
    {
      buildTable();
    }

    reset();
  }

  public final void reset() {
    // Starts at all ones; getValue complements it again.
    this.crc = -1;
  }

  public final int getValue()
  {
    return this.crc ^ 0xFFFFFFFF;
  }

  public final void update(byte[] buffer, int offset, int count)
  {
    for (int i = offset; i < offset + count; i++)
    {
      // Low 8 bits of crc XOR byte pick the entry, merged with crc shifted right 8.
      this.crc = (crcTable[((this.crc ^ buffer[i]) & 0xFF)] ^ this.crc >>> 8);
    }
  }

  private static void buildTable() {
    crcTable = new int[256];

    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++)
      {
        if ((c & 0x1) != 0) {
          c = 0xEDB88320 ^ c >>> 1;
        } else {
          c >>>= 1;
        }
        crcTable[n] = c;
      }
    }
  }
}
