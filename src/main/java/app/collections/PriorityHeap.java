/*
 * A binary min-heap of HeapNode objects, stored in an array that grows on demand, with the element
 * count in a volatile int that is read and written only through sizeUpdater. add appends at the
 * end and sifts up; removeAt moves the last element into the freed slot, then sifts it up or down.
 * Every move goes through swap, which keeps each node's index field equal to its slot. Nodes are
 * compared through Comparable, so their compareTo decides the order, and ties are not reordered.
 */
package app.collections;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.jvm.internal.Intrinsics;

import scheduling.HeapNode;
import scheduling.NodeHeap;

public class PriorityHeap {

    /**
     * Slots 0 to size-1 hold nodes; slots past size are null or stale; the array is null until the
     * first add.
     */
    public HeapNode[] heap;

    private volatile int _size$volatile;
    /**
     * Lets add and removeAt read and write the volatile size field in place.
     */
    public static final AtomicIntegerFieldUpdater sizeUpdater = AtomicIntegerFieldUpdater.newUpdater(PriorityHeap.class, "_size$volatile");

    /**
     * The node is tied to this heap and gets its slot in index before it is sifted up.
     */
    public final void add(HeapNode node) {
        node.setHeap((NodeHeap) this);
        HeapNode[] nodes = this.heap;
        AtomicIntegerFieldUpdater u = sizeUpdater;
        if (nodes == null) {
            // The first add allocates 4 slots; each later growth doubles when the array is full,
            // so capacity goes 4, 8, 16.
            nodes = new HeapNode[4];
            this.heap = nodes;
        } else if (u.get(this) >= nodes.length) {
            nodes = (HeapNode[]) Arrays.copyOf(nodes, u.get(this) * 2);
            Intrinsics.checkNotNullExpressionValue(nodes, "copyOf(...)");
            this.heap = nodes;
        }
        int i = u.get(this);
        u.set(this, i + 1);
        nodes[i] = node;
        node.index = i;
        this.siftUp(i);
    }

    /**
     * Size shrinks first, so the old last slot index equals the new size; if i is that slot,
     * nothing is reordered. Example [1,5,2,6,7,3], removeAt(3): last is 5, the 3 moves to slot 3,
     * it is below its parent 5, so it swaps to slot 1 and stops under 1.
     */
    public final HeapNode removeAt(int i) {
        HeapNode[] nodes = this.heap;
        Intrinsics.checkNotNull(nodes);
        AtomicIntegerFieldUpdater u = sizeUpdater;
        int last = u.get(this) - 1;
        u.set(this, last);
        restore:
        if (i < last) {
            this.swap(i, u.get(this));
            int parent = (i - 1) / 2;
            if (i > 0) {
                Comparable node = nodes[i];
                Intrinsics.checkNotNull(node);
                Comparable parentNode = nodes[parent];
                Intrinsics.checkNotNull(parentNode);
                // When the moved node is smaller than its parent, it only moves up and the
                // downward pass is skipped.
                if (node.compareTo(parentNode) < 0) {
                    this.swap(i, parent);
                    this.siftUp(parent);
                    break restore;
                }
            }
            // Sift the moved node down towards the smaller child
            while (true) {
                int left = (i * 2) + 1;
                if (left >= u.get(this)) {
                    break;
                }
                HeapNode[] current = this.heap;
                Intrinsics.checkNotNull(current);
                int child = (i * 2) + 2;
                if (child < u.get(this)) {
                    Comparable rightNode = current[child];
                    Intrinsics.checkNotNull(rightNode);
                    Comparable leftNode = current[left];
                    Intrinsics.checkNotNull(leftNode);
                    // A right child equal to the left one still picks the left, so the smaller
                    // child is chosen, with ties going left.
                    if (rightNode.compareTo(leftNode) >= 0) {
                        child = left;
                    }
                } else {
                    child = left;
                }
                Comparable node = current[i];
                Intrinsics.checkNotNull(node);
                Comparable childNode = current[child];
                Intrinsics.checkNotNull(childNode);
                // Equal values stop the descent, so equal nodes are not swapped.
                if (node.compareTo(childNode) <= 0) {
                    break;
                }
                this.swap(i, child);
                i = child;
            }
        }
        // After any reordering, the removed node sits in the slot just past the new size; it is
        // detached and that slot is cleared.
        HeapNode removed = nodes[u.get(this)];
        Intrinsics.checkNotNull(removed);
        removed.setHeap(null);
        removed.index = -1;
        nodes[u.get(this)] = null;
        return removed;
    }

    /**
     * Moves the node at i up while its parent compares strictly greater; the parent of slot i is
     * (i-1)/2, so slot 5 rises to 2, then to 0.
     */
    public final void siftUp(int i) {
        while (i > 0) {
            HeapNode[] nodes = this.heap;
            Intrinsics.checkNotNull(nodes);
            int parent = (i - 1) / 2;
            Comparable parentNode = nodes[parent];
            Intrinsics.checkNotNull(parentNode);
            Comparable node = nodes[i];
            Intrinsics.checkNotNull(node);
            if (parentNode.compareTo(node) > 0) {
                this.swap(i, parent);
                i = parent;
            } else {
                return;
            }
        }
    }

    /**
     * Besides swapping the slots, it rewrites both nodes' index fields so they still name their
     * slots.
     */
    public final void swap(int i, int j) {
        HeapNode[] nodes = this.heap;
        Intrinsics.checkNotNull(nodes);
        HeapNode second = nodes[j];
        Intrinsics.checkNotNull(second);
        HeapNode first = nodes[i];
        Intrinsics.checkNotNull(first);
        nodes[i] = second;
        nodes[j] = first;
        second.index = i;
        first.index = j;
    }
}
