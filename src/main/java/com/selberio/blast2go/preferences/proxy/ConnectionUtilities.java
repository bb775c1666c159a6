package com.selberio.blast2go.preferences.proxy;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Creates the HTTP clients of Blast2GO, which connect through the proxy that
 * the JVM is set to (<code>https.proxyHost</code>, <code>https.proxyPort</code>).
 */
public class ConnectionUtilities {

    /**
     * Returns a new HTTP client with the given request configuration that
     * honours the JVM's proxy settings.
     * 
     * @param requestConfig to use for every request
     * @return a {@link CloseableHttpClient}
     */
    public static CloseableHttpClient getClosableHttpClient(
            final RequestConfig requestConfig) {
        // useSystemProperties makes the client read the JVM's proxy and SSL properties. Each call
        // builds a new client, so it picks up the values as they stand at that moment.
        return HttpClients.custom().useSystemProperties()
                .setDefaultRequestConfig(requestConfig).build();
    }

}
