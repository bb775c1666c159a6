/*
 * Names request header keys; each constant keeps its key string, and SESSION_ID's is "SID".
 */
package com.selberio.blast2go.api.scm;

public enum RequestHeader {

    PARAMETERS("PARAMETERS"), SKEY("SKEY"), HES("HES"), SESSION_ID("SID");

    String key;

    private RequestHeader(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
