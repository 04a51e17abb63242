/*
 * Checks that ChunkedInputStream gives back a large source byte for byte, that skip and available
 * stop at its end, and that a failure in the source reaches the caller.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The in-memory stream that every resource is read through. */
public class ChunkedInputStreamTest
{
    @Test
    public void largeStreamReadsBackWholeAndSkipStopsAtItsEnd() throws IOException
    {
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        ChunkedInputStream stream = new ChunkedInputStream(new ByteArrayInputStream(data));
        assertEquals(data.length, stream.available());
        byte[] back = new byte[data.length];
        assertEquals(data.length - 100, stream.read(back, 0, data.length - 100));
        // After 69900 bytes are read only 100 remain, so a skip of 1000 skips just those and
        // leaves the stream at its end.
        assertEquals(100, stream.skip(1000));
        assertEquals(0, stream.available());
        assertEquals(-1, stream.read());
        for (int i = 0; i < data.length - 100; i++)
            assertEquals(data[i], back[i]);
    }

    @Test(expected = IOException.class)
    public void readErrorInTheSourceIsReportedToTheReader() throws IOException
    {
        InputStream failing = new InputStream()
        {
            int count;

            public int read() throws IOException
            {
                // Ten bytes succeed, then every call fails and the source never ends. The read
                // asks for only ten bytes, so the expected exception shows the stream takes more
                // from its source than that one read needs.
                if (++count > 10) throw new IOException();
                return 1;
            }
        };
        new ChunkedInputStream(failing).read(new byte[10]);
    }
}
