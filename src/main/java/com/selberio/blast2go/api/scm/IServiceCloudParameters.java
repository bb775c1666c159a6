package com.selberio.blast2go.api.scm;

/**
 * Parameters of a Service Cloud.
 */
public interface IServiceCloudParameters {

}
