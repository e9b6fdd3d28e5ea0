/*
 * Reads and writes big-endian ints and length-prefixed byte arrays at a FileChannel's current
 * position; serializeByteArray writes a 4-byte length and then the bytes, and deserializeByteArray
 * reads them back in that same order.
 */
package com.midavel.android.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class IoUtils {
    public static int readInt(final FileChannel channel) throws IOException {
        final ByteBuffer buf = ByteBuffer.allocate(4);
        channel.read(buf);
        // rewind moves the position back to 0 so getInt reads the four bytes just filled.
        buf.rewind();
        return buf.getInt();
    }

    public static void writeInt(final FileChannel channel, final int value) throws IOException {
        final ByteBuffer buf = ByteBuffer.allocate(4);
        buf.putInt(value);
        buf.rewind();
        channel.write(buf);
    }

    public static byte[] deserializeByteArray(final FileChannel channel) throws IOException {
        final int length = readInt(channel);
        final byte[] array = new byte[length];
        channel.read(ByteBuffer.wrap(array));
        return array;
    }

    public static void serializeByteArray(final FileChannel channel, final byte[] array) throws IOException {
        writeInt(channel, array.length);
        channel.write(ByteBuffer.wrap(array));
    }
}
