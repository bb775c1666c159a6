/*
 * Carries an HTTP status code, the response body text and an optional Retry-After wait in seconds;
 * the two-argument constructor leaves the wait at -1, meaning unset.
 */
package com.selberio.blast2go.api.scm;

public class ServiceCloudResponse {

    private int responseCode;

    private String responseContent;

    private int retryAfter = -1;

    public ServiceCloudResponse(int responseCode, String responseContent,
            int retryAfter) {
        super();
        this.responseCode = responseCode;
        this.responseContent = responseContent;
        this.retryAfter = retryAfter;
    }

    public ServiceCloudResponse(int responseCode, String responseContent) {
        super();
        this.responseCode = responseCode;
        this.responseContent = responseContent;

    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseContent() {
        return responseContent;
    }

    /**
     * Any negative value counts as unset, not only the default -1, so a header value of 0 still
     * counts as set.
     */
    public boolean retryAfterIsSet() {
        if (retryAfter < 0) {
            return false;
        } else {
            return true;
        }
    }

    public int getRetryAfter() {
        return retryAfter;
    }

}
