package com.selberio.blast2go.api.b2gjob;

/**
 * The progress monitor that ignores all progress.
 */
public enum NullProgressMonitor {

    /**
     * This is the only instance; as an enum, no other can be made.
     */
    INSTANCE;

}
