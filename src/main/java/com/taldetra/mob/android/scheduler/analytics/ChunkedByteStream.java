package com.taldetra.mob.android.scheduler.analytics;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/***
 * Custom ByteArrayOutputStream which allows write of lot of data without doubling the size arrays all times.
 */
public class ChunkedByteStream extends OutputStream {

    private int chunkSize;

    private boolean closed;

    //chunk currently being filled
    private byte[] buffer;

    /**
     * Every chunk stored here is exactly chunkSize bytes long, because startNewChunk runs only
     * when the buffer is full. flushedCount therefore always equals chunks.size() * chunkSize.
     */
    private LinkedList<byte[]> chunks;

    // bytes in last chunk
    private int count;

    // total bytes in all previous chunks
    private int flushedCount;

    /**
     * Creates a new instance of this class with default chunk size
     */
    public ChunkedByteStream() {
        this(8192);
    }

    /**
     * Creates a new instance of this class with given chunk size
     */
    public ChunkedByteStream(int chunkSize) {
        this.chunkSize = chunkSize;
        buffer = new byte[chunkSize];
    }

    /**
     * Returns the total number of bytes written to this stream.
     */
    public int size() {
        return flushedCount + count;
    }

    public byte[] toByteArray() {
        byte[] res = new byte[size()];
        int dstIndex = 0;
        if (chunks != null) {
            for (byte[] b : chunks) {
                //copying from the full chunk array to destination byte array
                System.arraycopy(b, 0, res, dstIndex, chunkSize);
                dstIndex += chunkSize;
            }
        }
        System.arraycopy(buffer, 0, res, dstIndex, count);
        return res;
    }

    protected void startNewChunk() {
        if (chunks == null) {
            chunks = new LinkedList<byte[]>();
        }
        //keep the full chunk
        chunks.addLast(buffer);
        //create a new chunk
        buffer = new byte[chunkSize];
        // Adding count here is the same as adding chunkSize, because this runs only on a full
        // buffer.
        flushedCount += count;
        count = 0;
    }

    /**
     * Closes this stream.
     */
    @Override
    public void close() {
        // Closing blocks further writes only. size, toByteArray and toString keep working.
        closed = true;
    }

    /**
     * Converts the buffer's contents into a string.  A new string is allocated from the String class.
     */
    @Override
    public String toString() {
        // Bytes are decoded with the platform default charset.
        return new String(toByteArray());
    }

    /**
     * Writes one byte to this stream.
     */
    @Override
    public void write(int b) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        // A full buffer is rolled over lazily, on the next write, so an exactly full buffer stays
        // current.
        if (count == chunkSize) {
            startNewChunk();
        }
        buffer[count++] = (byte) b;
    }

    /**
     * Writes len bytes to this stream.
     */
    @Override
    public void write(byte[] b, int of, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        //checks if there are enough bytes to read from.
        else if (of < 0 || of + len > b.length || len < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (closed) {
            throw new IOException("Stream closed");
        }
        // Example with chunkSize 4, count 3 and len 6: 1 byte fills the buffer, a new chunk takes
        // 4, another new chunk takes 1. Size ends at 9.
        if (count + len > chunkSize) {
            do {
                if (count == chunkSize) {
                    startNewChunk();
                }
                int written = chunkSize - count;
                if (len < written) {
                    written = len;
                }
                System.arraycopy(b, of, buffer, count, written);
                of += written;
                count += written;
                len -= written;
            } while (len > 0);
        } else {
            System.arraycopy(b, of, buffer, count, len);
            count += len;
        }
    }
}
