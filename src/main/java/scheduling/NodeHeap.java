package scheduling;

import app.collections.PriorityHeap;

/** The heap that HeapNodes are kept in. */
public class NodeHeap extends PriorityHeap {}
