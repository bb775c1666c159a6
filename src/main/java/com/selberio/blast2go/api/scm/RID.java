/*
 * Holds a request id with its creation time, for elapsed milliseconds and a short display.
 */
package com.selberio.blast2go.api.scm;

class RID {
    private final String rid;
    private final long start_time;

    public RID(String rid) {
        this.rid = rid;
        start_time = System.currentTimeMillis();
    }

    public String getID() {
        return this.rid;
    }

    @Override
    public String toString() {
        // Ids over seven characters show their last seven after "...", e.g. "abcdefghij" gives
        // "...defghij".
        return (rid.length() <= 7) ? rid : "..."
                + rid.substring(rid.length() - 7);
    }

    public long getDurationUntilNow() {
        return (System.currentTimeMillis() - start_time);
    }
}
