package com.selberio.blast2go.api.scm;

import com.selberio.blast2go.preferences.proxy.ConnectionUtilities;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.bioinfo.commons.io.utils.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless HTTP helpers. Every call builds its own client, and any IO failure during execution
 * becomes a null response.
 */
public class ServiceCloudConnectionHelper {

    private static final Logger log = LoggerFactory
            .getLogger(ServiceCloudConnectionHelper.class);

    /**
     * Posts a key value string to the given url.
     * 
     * @param url to send to
     * @param keyValueContent as key value
     * @return {@link ServiceCloudResponse}
     */
    public static ServiceCloudResponse postKeyValue(final String url,
            final Map<String, String> keyValueContent) {
        // With an empty file list no file part is added, so IO errors are not expected here. Null
        // is still returned if one occurs.
        try {
            return postStringAndFiles(url, keyValueContent,
                    Collections.emptyList());
        } catch (IOException noFileSoShouldNotHappen) {
            log.error("Post with no files, IO Should not happen : ",
                    noFileSoShouldNotHappen);
            return null;
        }
    }

    /**
     * Posts a multipart message to the given url.
     * 
     * @param url to send to
     * @param keyValueContent to send as key value
     * @param filePaths to send as file
     * @return {@link ServiceCloudResponse}
     * @throws MalformedURLException if url is malformed.
     * @throws IOException if some I/O error occurs.
     */
    public static ServiceCloudResponse postStringAndFiles(final String url,
            final Map<String, String> keyValueContent,
            final List<String> filePaths)
                    throws MalformedURLException, IOException {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // keyValueContent must not be null. Each entry becomes its own text part.
        for (Map.Entry<String, String> entry : keyValueContent.entrySet()) {
            entityBuilder.addTextBody(entry.getKey(), entry.getValue());
        }

        // Parts are named by file name only, so two paths ending in the same file name produce two
        // parts with the same name.
        for (String path : filePaths) {
            entityBuilder.addPart(FileUtils.getFileName(path),
                    new FileBody(new File(path)));
        }

        HttpEntity entity = entityBuilder.build();

        // Connect, connection-lease and socket-read timeouts are one minute each, which is 60000
        // ms and fits in an int.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout((int) TimeUnit.MILLISECONDS
                        .convert(1, TimeUnit.MINUTES))
                .setConnectionRequestTimeout((int) TimeUnit.MILLISECONDS
                        .convert(1, TimeUnit.MINUTES))
                .setSocketTimeout((int) TimeUnit.MILLISECONDS
                        .convert(1, TimeUnit.MINUTES))
                .build();

        CloseableHttpClient httpClient = ConnectionUtilities
                .getClosableHttpClient(requestConfig);

        HttpPost httpPost = new HttpPost(url);

        httpPost.setEntity(entity);

        try {
            // An IOException here is logged and turned into null, so callers must check for null
            // before reading the code.
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity responseEntity = response.getEntity();
            // The body is always read as UTF-8, whatever charset the server declares.
            String responseString = EntityUtils.toString(responseEntity,
                    "UTF-8");
            log.debug(responseString);

            // Only Retry-After in whole seconds is understood. An HTTP-date value fails to parse,
            // is logged, and the response is built without a retry value.
            Header retryAfterHeader = response.getFirstHeader("Retry-After");

            if (retryAfterHeader != null) {
                try {
                    // A negative number parses fine, but retryAfterIsSet then reports it as not
                    // set.
                    int waitSeconds = Integer
                            .valueOf(retryAfterHeader.getValue());
                    return new ServiceCloudResponse(statusCode, responseString,
                            waitSeconds);
                } catch (NumberFormatException notTreat) {
                    log.error("Can't parse the Retry-After value.",
                            notTreat);
                }
            }

            return new ServiceCloudResponse(statusCode, responseString);
        } catch (IOException e) {
            log.error(e.getLocalizedMessage(), e);
            return null;
        }

    }

    /**
     * Sends a delete request to the given url.
     * 
     * @param url for the delete request.
     * @return {@link ServiceCloudResponse}
     */
    public static ServiceCloudResponse delete(final String url) {
        return simpleRequestCall(new HttpDelete(url));
    }

    /**
     * Sends a get request to the given url.
     * 
     * @param url for the get request.
     * @return {@link ServiceCloudResponse}
     */
    public static ServiceCloudResponse get(final String url) {
        return simpleRequestCall(new HttpGet(url));
    }

    /**
     * Sends a put request to the given url.
     * 
     * @param url for the put request.
     * @return {@link ServiceCloudResponse}
     */
    public static ServiceCloudResponse put(final String url) {
        return simpleRequestCall(new HttpPut(url));
    }

    /**
     * Common logic to handle a request and return a CloudResponse.
     * 
     * @param requestBase prepend setup
     * @return {@link ServiceCloudResponse}
     */
    private static ServiceCloudResponse simpleRequestCall(
            HttpRequestBase requestBase) {
        // Uses the same one-minute timeouts as postStringAndFiles.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout((int) TimeUnit.MILLISECONDS
                        .convert(1, TimeUnit.MINUTES))
                .setConnectionRequestTimeout((int) TimeUnit.MILLISECONDS
                        .convert(1, TimeUnit.MINUTES))
                .setSocketTimeout((int) TimeUnit.MILLISECONDS
                        .convert(1, TimeUnit.MINUTES))
                .build();

        CloseableHttpClient httpClient = ConnectionUtilities
                .getClosableHttpClient(requestConfig);
        try {
            // Unlike postStringAndFiles, this path never reads Retry-After, so these responses
            // always report no retry value.
            HttpResponse response = httpClient.execute(requestBase);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity responseEntity = response.getEntity();
            String responseString = EntityUtils.toString(responseEntity,
                    "UTF-8");
            log.debug(responseString);
            return new ServiceCloudResponse(statusCode,
                    responseString);
        } catch (IOException e) {
            log.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

}
