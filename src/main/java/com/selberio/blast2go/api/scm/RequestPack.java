package com.selberio.blast2go.api.scm;

import java.util.List;

/**
 * Plain holder whose fields are package-visible and not final, so code in this package can change
 * them after construction.
 */
public class RequestPack {

    String serviceName;

    String parameters;

    List<String> filePaths;

    /**
     * Creates a new resource pack with a List of file paths and a string
     * representation of the parameters used for execution.
     * 
     * @param serviceName
     *            to call
     * @param parameters
     *            as string
     * @param filePaths
     *            list of file paths
     */
    public RequestPack(String serviceName, String parameters, List<String> filePaths) {
        this.serviceName = serviceName;
        this.parameters = parameters;
        // Keeps the caller's list itself, so later changes to that list show through getFilePaths.
        this.filePaths = filePaths;
    }

    /**
     * Returns the parameter string for this resource pack.
     * 
     * @return parameter string
     */
    public String getParameters() {
        return parameters;
    }

    /**
     * Returns the service name for this resource pack.
     * 
     * @return service name
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns the file path list for this resource pack.
     * 
     * @return file paths
     */
    public List<String> getFilePaths() {
        return filePaths;
    }

}
