import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends InputStream
{
    Object[] chunks;
    int position;
    int length;

    public ChunkedInputStream(InputStream stream)
    {
        this.readAll(stream);
    }

    // Reads the whole stream into 1024-byte chunks, doubling the chunk table when it is full. A
    // read error leaves the stream as if closed, so reading it throws IOException.
    private void readAll(InputStream stream)
    {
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

                // A read returning 0 simply loops again; only -1 ends the loop.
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

        // Example: position 2050 is chunk 2, offset 2.
        int chunkIndex = this.position >>> 10;
        int offset = this.position & 1023;
        ++this.position;
        return ((byte[]) this.chunks[chunkIndex])[offset] & 255;
    }

    public final int read(byte[] buffer) throws IOException
    {
        return this.read(buffer, 0, buffer.length);
    }

    public final int read(byte[] srcArray, int srcOffset, int trgLength) throws IOException
    {
        if (srcArray == null)
        {
            throw new NullPointerException();
        }

        if (this.chunks == null)
        {
            throw new IOException();
        }

        int bytesRead = this.length - this.position;
        if (bytesRead <= 0)
        {
            return -1;
        }

        if (trgLength > bytesRead)
        {
            trgLength = bytesRead;
        }

        // First and last chunk touched by this read
        bytesRead = this.position >>> 10;
        int localOffset = this.position & 1023;
        // position briefly points at the last byte read, then steps past it.
        this.position += trgLength - 1;
        int sourceLengthCopy = this.position >>> 10;
        int localLengthCopy = this.position & 1023;
        ++this.position;
        if (sourceLengthCopy > bytesRead)
        {
            int sourceLength = (1024 - localOffset);
            System.arraycopy((byte[]) this.chunks[bytesRead], localOffset, srcArray, srcOffset, sourceLength);

            int sourceOffset = srcOffset + sourceLength;
            for (int i = bytesRead + 1; i < sourceLengthCopy; ++i)
            {
                System.arraycopy((byte[]) this.chunks[i], 0, srcArray, sourceOffset, 1024);
                sourceOffset += 1024;
            }
            System.arraycopy((byte[]) this.chunks[sourceLengthCopy], 0, srcArray, sourceOffset, localLengthCopy + 1);
        }
        else
        {
            System.arraycopy((byte[]) this.chunks[bytesRead], localOffset, srcArray, srcOffset, trgLength);
        }
        return trgLength;
    }

    public final long skip(long paramLong) throws IOException
    {
        // A skip past the end stops at the end and returns the count actually skipped.
        if (paramLong > this.length - this.position)
        {
            paramLong = this.length - this.position;
        }
        this.position = (int) (this.position + paramLong);
        return paramLong;
    }

    public final int available() throws IOException
    {
        return this.length - this.position;
    }

    public final void close() throws IOException
    {
        // After close, both read methods throw IOException.
        this.chunks = null;
    }
}
