/*
 * Nodes compare by key alone, so two nodes with equal keys rank as equal while equals still
 * compares identity; a sorted set would therefore treat two such nodes as one.
 */
package scheduling;

/** A node of a NodeHeap, ordered by its key; index is its slot in the heap, -1 when detached. */
public class HeapNode implements Comparable<HeapNode> {
    public final long key;
    public NodeHeap heap;
    public int index = -1;

    public HeapNode(long key) {
        this.key = key;
    }

    public void setHeap(NodeHeap heap) {
        this.heap = heap;
    }

    @Override
    public int compareTo(HeapNode other) {
        return Long.compare(key, other.key);
    }
}
