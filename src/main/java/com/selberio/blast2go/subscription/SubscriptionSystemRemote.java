package com.selberio.blast2go.subscription;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SubscriptionSystemRemote {

    /**
     * Returns a string that identifies this host: its name, operating system
     * and architecture.
     * 
     * @return host element string
     */
    public static String getHostElementString() {
        String hostName;
        try {
            // A host whose own name does not resolve gives "unknown" instead of failing the call.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostName = "unknown";
        }
        // The fields are joined by ';', e.g. "host;Linux;amd64". A missing property is appended as
        // "null".
        return hostName + ";" + System.getProperty("os.name") + ";"
                + System.getProperty("os.arch");
    }

}
