package com.selberio.blast2go.api.scm;

/**
 * Interface for the Blast2go Service Cloud. A user must implement this
 * interface in order to provide a user interface for the Cloud.
 */
public interface IServiceCloud {

    /**
     * Tries to send a {@link RequestPack}. Returns <code>true</code> if the
     * Cloud was able to identify the service name and all parameters as correct
     * and therefore started a Request. An unsuccessful {@link RequestPack} will
     * be tried to send until it is successful.
     * 
     * @param requestPack to send
     * @return if the RequestPack was send successfully
     * @throws InterruptedException if interrupted
     */
    boolean sendRequestPack(RequestPack requestPack) throws InterruptedException;

    /**
     * Waits for the Cloud to finish and then closes it afterwards.
     */
    void waitForTermination();

    /**
     * Send the request to terminate as soon as no task in the backend is
     * running. Tasks that are in the process of waiting are killed and
     * references to the monitoring wrappers are thus lost.
     */
    void terminate();

    /**
     * Sets a {@link IResultFSHandler} to deal with the result of a finished
     * {@link RequestPack}.
     * 
     * @param packResultHandler to use
     */
    void setPackResultHandler(IResultFSHandler packResultHandler);

}
