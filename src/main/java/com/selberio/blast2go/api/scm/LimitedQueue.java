package com.selberio.blast2go.api.scm;

import java.util.LinkedList;

/**
 * A queue that keeps only the last values added to it.
 * 
 * @param <E> type of the values
 */
public class LimitedQueue<E extends Number> extends LinkedList<E> {

    private static final long serialVersionUID = 1L;

    private final int limit;

    /**
     * Creates a queue that keeps the last <code>limit</code> values.
     * 
     * @param limit number of values to keep
     */
    public LimitedQueue(int limit) {
        this.limit = limit;
    }

    /**
     * Only add trims the queue. addFirst and addAll bypass this override and can leave more than
     * limit values.
     */
    @Override
    public boolean add(E value) {
        super.add(value);
        // With a limit of 0 or less, every value is removed right after it is added.
        while (size() > limit) {
            removeFirst();
        }
        return true;
    }

    /**
     * Returns the average of the values kept.
     * 
     * @return average, 0 while empty
     */
    public long getAvg() {
        if (isEmpty()) {
            return 0;
        }
        long sum = 0;
        for (E value : this) {
            sum += value.longValue();
        }
        // Integer division truncates, so the values 1 and 2 average to 1.
        return sum / size();
    }

}
