/*
 * Tests IntArrayView, a List over part of an int array, and ImmutableIntArray, whose equality and
 * hash follow its contents.
 */
package util.intarray;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IntArraysTest {
    private static void assertOutOfBounds(Runnable call) {
        try {
            call.run();
            // fail() throws AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void viewListsItsPartOfTheArrayAndWritesThrough() {
        int[] array = {9, 3, 5, 3, 8};
        // Covers array indices 1 to 3, the end being exclusive: [3, 5, 3].
        IntArrayView view = new IntArrayView(1, 4, array);
        assertEquals(Arrays.asList(3, 5, 3), view);
        assertEquals("[3, 5, 3]", view.toString());
        // Indices are relative to the view, not to the array.
        assertEquals(0, view.indexOf(3));
        assertEquals(2, view.lastIndexOf(3));
        assertFalse(view.contains(9));
        assertFalse(view.contains(8));
        // set returns the old value 5 and writes to array index 2.
        assertEquals(5, view.set(1, 7));
        assertEquals(7, array[2]);
        assertEquals(Arrays.asList(3, 7, 3).hashCode(), view.hashCode());
        List sub = view.subList(1, 3);
        // The sublist covers array indices 2 and 3, [7, 3]; a view of another array with those
        // elements equals it.
        assertEquals(new IntArrayView(2, 4, new int[] {0, 0, 7, 3}), sub);
        assertEquals(-1, sub.indexOf(9));
        assertEquals(Collections.emptyList(), view.subList(2, 2));
        // [9, 3] differs from [7, 3].
        assertNotEquals(new IntArrayView(0, 2, array), sub);
    }

    @Test
    public void indexChecksGuardElementsAndSubLists() {
        IntArrayView view = new IntArrayView(1, 4, new int[] {9, 3, 5, 3, 8});
        assertOutOfBounds(() -> view.get(3));
        assertOutOfBounds(() -> view.get(-1));
        assertOutOfBounds(() -> view.set(3, 1));
        assertOutOfBounds(() -> view.subList(2, 1));
        assertOutOfBounds(() -> view.subList(-1, 2));
        // The view holds 3 elements, so an end of 4 is out of range.
        assertOutOfBounds(() -> view.subList(0, 4));
        assertEquals(Arrays.asList(3, 5, 3), view.subList(0, 3));
    }

    @Test
    public void immutableArraysAreEqualByContents() {
        ImmutableIntArray a = new ImmutableIntArray(new int[] {4, -1, 6});
        assertEquals(a, new ImmutableIntArray(new int[] {4, -1, 6}));
        assertEquals(Arrays.hashCode(new int[] {4, -1, 6}), a.hashCode());
        assertNotEquals(a, new ImmutableIntArray(new int[] {4, -1, 7}));
        assertNotEquals(a, new ImmutableIntArray(new int[] {4, -1}));
        // Equal numbers in a List are not an ImmutableIntArray.
        assertNotEquals(a, Arrays.asList(4, -1, 6));
        assertEquals("[4, -1, 6]", a.toString());
        assertEquals("[]", ImmutableIntArray.EMPTY.toString());
    }
}
