package app.model;

import java.util.Objects;

public final class LinkItem extends BaseItem {
    public final String title;
    public final String url;

    public LinkItem(String n, String t, String u) {
        super(n);
        this.title = t;
        this.url = u;
    }

    @Override
    public final int hashCode() {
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
        if (obj == null || LinkItem.class != obj.getClass()) {
            return false;
        }
        LinkItem l = (LinkItem) obj;
        return this.name.equals(l.name) && Objects.equals(this.title, l.title) && Objects.equals(this.url, l.url);
    }
}
