/*
 * Immutable link record pairing the inherited name with an optional title and url; equals and
 * hashCode read the same three fields and treat a null title or url alike, so equal items always
 * hash alike.
 */
package app.model;

import java.util.Objects;

public final class LinkItem extends BaseItem {
    public final String title;
    public final String url;

    public LinkItem(String name, String title, String url) {
        super(name);
        this.title = title;
        this.url = url;
    }

    @Override
    public final int hashCode() {
        // Name is dereferenced directly and must be non-null. Example: name hash 1, null title and
        // url gives ((528*31)+0)*31+0 = 507408.
        return ((((this.name.hashCode() + 527) * 31) + (this.title != null ? this.title.hashCode() : 0)) * 31) + (this.url != null ? this.url.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return this.name + ": url=" + this.url;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes rather than instanceof.
        if (obj == null || LinkItem.class != obj.getClass()) {
            return false;
        }
        LinkItem that = (LinkItem) obj;
        return this.name.equals(that.name) && Objects.equals(this.title, that.title) && Objects.equals(this.url, that.url);
    }
}
