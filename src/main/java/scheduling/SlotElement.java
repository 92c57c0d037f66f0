package scheduling;

/** An element held in a slot of SlotArrays. */
public interface SlotElement {}
