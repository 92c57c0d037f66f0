package views;

import java.util.WeakHashMap;

/** Per-view entries, dropped with their views. */
public final class ViewRegistry {
    public static final WeakHashMap entries = new WeakHashMap();

    private ViewRegistry() {}
}
