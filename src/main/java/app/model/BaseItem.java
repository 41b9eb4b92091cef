package app.model;

/** An item with a name. */
public abstract class BaseItem {
    public final String name;

    protected BaseItem(String name) {
        this.name = name;
    }
}
