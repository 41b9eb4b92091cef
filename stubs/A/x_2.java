/*
 * Stand-in for an R8-renamed outside library helper (A.x_2) that the scale SDK's check tasks call:
 * d(kind, items) builds the exception they throw when items are left over.
 */
package A;

import java.util.List;

public final class x_2 {
    public static RuntimeException d(int kind, List items) {
        return new IllegalStateException(kind + ": " + items);
    }
}
