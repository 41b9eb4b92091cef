package app.strings;

/** Stands where the first commit hid its text: returns its argument (the hidden text is not restored). */
public final class StringDecoder {
    public static String a(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }
}
