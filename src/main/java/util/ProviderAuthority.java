/*
 * Joins two strings, or returns a new StringBuilder that already holds the given start text so the
 * caller can append the rest.
 */
package util;

public final class ProviderAuthority {
    private ProviderAuthority() {
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static StringBuilder newBuilder(int capacity, String start) {
        StringBuilder builder = new StringBuilder();
        builder.append(start);
        return builder;
    }

    public static StringBuilder startBuilder(int capacity, String start) {
        StringBuilder builder = new StringBuilder();
        builder.append(start);
        return builder;
    }
}
