package com.selberio.blast2go.api.scm;

import java.nio.file.FileSystem;

/**
 * Callback that receives the file system of a finished request's result.
 */
public interface IResultFSHandler {

    /**
     * Handles the incoming result file system
     * 
     * @param fs of a finished request
     */
    void handleResult(FileSystem fs);

}
