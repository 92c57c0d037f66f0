/*
 * Holds two parallel arrays of one capacity, plain values and thread context elements; the context
 * argument is ignored.
 */
package app.collections;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.ThreadContextElement;

public final class SlotArrays {
    public final Object[] values;
    public final ThreadContextElement[] entries;

    public SlotArrays(int capacity, CoroutineContext _unused) {
        this.values = new Object[capacity];
        this.entries = new ThreadContextElement[capacity];
    }
}
