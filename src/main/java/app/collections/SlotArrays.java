package app.collections;

import contexts.ExecutionContext;

import scheduling.SlotElement;

/**
 * Both arrays share one capacity, so a slot index is valid in either.
 */
public final class SlotArrays {
    public final Object[] values;
    public final SlotElement[] entries;

    public SlotArrays(int capacity, ExecutionContext _unused) {
        this.values = new Object[capacity];
        this.entries = new SlotElement[capacity];
    }
}
