/*
 * Buffers an entire input stream in memory as a table of 1024-byte arrays when it is constructed,
 * then serves the bytes back through the usual InputStream calls. Each byte index is split into a
 * chunk index (position >>> 10) and an offset (position & 1023), so every chunk except the last is
 * full. After close, or after a failed initial read, the chunk table is null and both read methods
 * throw IOException, while available and skip still work from the stored counts.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends InputStream
{
    /**
     * Holds byte[1024] arrays in order; null means the stream is closed or the initial read
     * failed.
     */
    Object[] chunks;
    /**
     * Index of the next byte to return, from 0 up to length.
     */
    int position;
    /**
     * Total number of bytes captured from the source stream.
     */
    int length;

    public ChunkedInputStream(InputStream stream)
    {
        // The source is drained here, before any read, and this class never closes it.
        this.readAll(stream);
    }

    // Reads the whole stream into 1024-byte chunks, doubling the chunk table when it is full. A
    // read error leaves the stream as if closed, so reading it throws IOException.
    private void readAll(InputStream stream)
    {
        // 64 slots cover 64 KiB before the first doubling; the 65th chunk grows the table to 128
        // slots.
        this.chunks = new Object[64];

        int remaining = 0;
        int chunkIndex = -1;
        int chunkPos = 0;

        try
        {
            int count;
            while (true)
            {
                if (remaining <= 0)
                {
                    ++chunkIndex;
                    if (chunkIndex == this.chunks.length)
                    {
                        Object[] grown = new Object[chunkIndex * 2];
                        System.arraycopy(this.chunks, 0, grown, 0, chunkIndex);
                        this.chunks = grown;
                    }
                    chunkPos = 0;
                    remaining = 1024;
                    this.chunks[chunkIndex] = new byte[1024];
                }

                // A read that returns 0 leaves every counter unchanged, and the loop simply tries
                // again.
                count = stream.read((byte[]) this.chunks[chunkIndex], chunkPos, remaining);
                if (count > 0)
                {
                    remaining -= count;
                    this.length += count;
                    chunkPos += count;
                }

                if (count == -1)
                {
                    break;
                }
            }
        }
        catch (IOException e)
        {
            this.chunks = null;
        }
    }

    public final int read() throws IOException
    {
        if (this.chunks == null)
        {
            throw new IOException();
        }

        if (this.position >= this.length)
        {
            return -1;
        }

        // Example: position 2500 gives chunk 2, offset 452.
        int chunkIndex = this.position >>> 10;
        int offset = this.position & 1023;
        ++this.position;
        // Masking with 255 returns the byte as 0 to 255, so it can never be mistaken for the -1
        // end marker.
        return ((byte[]) this.chunks[chunkIndex])[offset] & 255;
    }

    public final int read(byte[] buffer) throws IOException
    {
        return this.read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int offset, int count) throws IOException
    {
        if (buffer == null)
        {
            throw new NullPointerException();
        }

        if (this.chunks == null)
        {
            throw new IOException();
        }

        int remaining = this.length - this.position;
        if (remaining <= 0)
        {
            return -1;
        }

        // Clamps the request to the bytes left, so the return value may be smaller than the count
        // asked for.
        if (count > remaining)
        {
            count = remaining;
        }

        // First and last chunk touched by this read
        int firstChunk = this.position >>> 10;
        int firstOffset = this.position & 1023;
        // position briefly points at the last byte to copy, so that lastChunk and lastOffset name
        // that byte; the increment after restores it to one past. Example: position 1000 and count
        // 100 give chunks 0 and 1, offsets 1000 and 75, and a final position of 1100.
        this.position += count - 1;
        int lastChunk = this.position >>> 10;
        int lastOffset = this.position & 1023;
        ++this.position;
        if (lastChunk > firstChunk)
        {
            // Continuing that example, 24 bytes come from chunk 0, there are no middle chunks, and
            // lastOffset + 1 = 76 bytes come from chunk 1, for 100 in total.
            int firstCount = (1024 - firstOffset);
            System.arraycopy((byte[]) this.chunks[firstChunk], firstOffset, buffer, offset, firstCount);

            int target = offset + firstCount;
            for (int i = firstChunk + 1; i < lastChunk; ++i)
            {
                System.arraycopy((byte[]) this.chunks[i], 0, buffer, target, 1024);
                target += 1024;
            }
            System.arraycopy((byte[]) this.chunks[lastChunk], 0, buffer, target, lastOffset + 1);
        }
        else
        {
            System.arraycopy((byte[]) this.chunks[firstChunk], firstOffset, buffer, offset, count);
        }
        return count;
    }

    public final long skip(long count) throws IOException
    {
        // A skip past the end stops at the end and returns the count actually skipped.
        if (count > this.length - this.position)
        {
            count = this.length - this.position;
        }
        this.position = (int) (this.position + count);
        return count;
    }

    public final int available() throws IOException
    {
        // The counts remain valid after close, so this still reports the unread length.
        return this.length - this.position;
    }

    public final void close() throws IOException
    {
        this.chunks = null;
    }
}
