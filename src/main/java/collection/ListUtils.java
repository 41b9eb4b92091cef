/*
 * Makes read-only snapshots of lists, using the lightest immutable form for each size.
 */
package collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    /** A read-only copy of the list. */
    public static List toList(List list) {
        // Larger lists are copied first, so later changes to the source don't show through.
        switch (list.size()) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }
}
