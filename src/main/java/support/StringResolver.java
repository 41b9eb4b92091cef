package support;

/** Stands where the first commit hid its text: returns its argument (the hidden text is not restored). */
public final class StringResolver {
    public static String decode(String s) {
        return s;
    }
}
