package app.profile;

/** Stands where the first commit hid its text: returns its argument (the hidden text is not restored). */
public final class ConstantTable {
    public static String b(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }

    public static String lookup(String s) {
        return s;
    }
}
