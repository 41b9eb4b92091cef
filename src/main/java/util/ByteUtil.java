package util;

public final class ByteUtil {
    // A byte read as unsigned
    public static int toInt(byte b) {
        return b & 0xFF;
    }
}
