/*
 * Checks that LinkItem equality and hashing depend on name, title and url, with null title and url
 * allowed, and that toString shows only the name and the url.
 */
package app.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class LinkItemTest {
    @Test
    public void linkItemsAreEqualByNameTitleAndUrl() {
        LinkItem shop = new LinkItem("shop", "Shop", "https://shop.example");
        assertEquals(shop, new LinkItem("shop", "Shop", "https://shop.example"));
        assertEquals(shop.hashCode(), new LinkItem("shop", "Shop", "https://shop.example").hashCode());
        assertNotEquals(shop, new LinkItem("shop", "Shop", "https://other.example"));
        // A null title compared with a set one must give unequal without throwing.
        assertNotEquals(shop, new LinkItem("shop", null, "https://shop.example"));
        assertNotEquals(shop, new LinkItem("till", "Shop", "https://shop.example"));
        // Items whose title and url are both null are equal and hash alike, so nulls are handled
        // on both sides of the comparison.
        assertEquals(new LinkItem("shop", null, null), new LinkItem("shop", null, null));
        assertEquals(new LinkItem("shop", null, null).hashCode(), new LinkItem("shop", null, null).hashCode());
        assertNotEquals(shop, null);
        assertEquals("shop: url=https://shop.example", shop.toString());
    }
}
