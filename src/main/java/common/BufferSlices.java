package common;

import java.nio.ByteBuffer;

public final class BufferSlices {
    private BufferSlices() {
    }

    /** The length bytes of buffer from offset on, as a buffer of their own; buffer's position is left alone. */
    public static ByteBuffer slice(int offset, ByteBuffer buffer, int length) {
        ByteBuffer view = buffer.duplicate();
        view.clear();
        view.position(offset);
        view.limit(offset + length);
        return view.slice();
    }
}
