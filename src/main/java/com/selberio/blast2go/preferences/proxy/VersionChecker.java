package com.selberio.blast2go.preferences.proxy;

import com.selberio.blast2go.api.b2gjob.NullProgressMonitor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class VersionChecker {

    /**
     * Downloads the given url into a local file, through the proxy that
     * {@link ConnectionUtilities} honours.
     * 
     * @param localFileName of the file to write
     * @param url to download
     * @param monitor of the download's progress
     * @throws IOException if the server does not answer 200 (OK) or on I/O
     *             errors
     */
    public static void download(final String localFileName, final String url,
            final NullProgressMonitor monitor) throws IOException {
        // The client is closed, and its connection with it, also when the status check throws.
        try (CloseableHttpClient httpClient = ConnectionUtilities
                .getClosableHttpClient(RequestConfig.DEFAULT)) {
            // The default client follows redirects for a GET, so only the final status is checked.
            HttpResponse response = httpClient.execute(new HttpGet(url));
            int statusCode = response.getStatusLine().getStatusCode();
            // Any other status fails, including other 2xx codes such as 204.
            if (statusCode != 200) {
                throw new IOException("Download of " + url + " failed: "
                        + response.getStatusLine());
            }
            // The file is opened only after a 200, so a failed download leaves an existing file
            // untouched. Opening it truncates any earlier content.
            try (OutputStream out = new FileOutputStream(localFileName)) {
                response.getEntity().writeTo(out);
            }
        }
    }

}
