package ranges;

import iteration.IntStepper;

import java.util.NoSuchElementException;

public final class IntRanges {
    private IntRanges() {}

    /** The ints from start up to, not including, end. */
    public static Iterable<Integer> until(int start, int end) {
        return () -> new IntStepper() {
            private int next = start;

            @Override
            public boolean hasNext() {
                return next < end;
            }

            @Override
            public int nextInt() {
                if (next >= end) throw new NoSuchElementException();
                return next++;
            }
        };
    }
}
