package com.selberio.blast2go.api.scm;

import com.selberio.blast2go.api.b2gjob.NullProgressMonitor;
import com.selberio.blast2go.preferences.proxy.VersionChecker;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main connection flow to the Service Cloud providing several methods known
 * in the flow of using the Blast2go Service Cloud.
 */
public class ServiceCloudConnection {

    private static final Logger log = LoggerFactory
            .getLogger(ServiceCloudConnection.class);

    private static final String SERVER_ADDRESS = "https://cloud.example/service/";

    private static final String METHOD_NEW_TASK = "/new";

    private static final String METHOD_CAN_SEND = "/canSend";

    private static final String METHOD_REMOVE_DATA = "/delete";

    private static final String METHOD_STATUS = "/status";

    private static final String SERVER_DATA_ADDRESS = "https://cloud.example/data/";

    private static final String METHOD_OUTPUT = "/output";

    private static final String METHOD_STOP = "/stop";

    /**
     * Sends a Request to the Service Cloud to check if it is possible for the
     * given service name to send with the given parameters.
     * 
     * <b>Note: </b> Does not perform any check for the parameters itself.
     * 
     * @param serviceName which determines the service to send to
     * @param keyValueContent to send
     * @return a {@link ServiceCloudResponse}
     */
    public static ServiceCloudResponse canSend(final String serviceName,
            final Map<String, String> keyValueContent) {

        // Builds the base address, then the service name, then the method path. The name goes in
        // unescaped, so it must be valid as a URL path segment.
        String url = new StringBuilder(SERVER_ADDRESS).append(serviceName)
                .append(METHOD_CAN_SEND).toString();

        // Returns null when the request fails with an IO error.
        return ServiceCloudConnectionHelper.postKeyValue(url, keyValueContent);

    }

    /**
     * Sends a Request to the Service Cloud to create a new Service Cloud
     * Request and returns a {@link ServiceCloudResponse#getResponseCode()}
     * which is equal to 200 (OK) if the request was successful.
     * 
     * <b>Note:</b> On IO errors the stack trace is printed and
     * <code>null</code> is returned.
     * 
     * @param serviceName which determines the service that is used on the
     *            server
     * @param keyValueContent to send
     * @param filePaths to send
     * @return a {@link ServiceCloudResponse}
     */
    static ServiceCloudResponse createNew(final String serviceName,
            final Map<String, String> keyValueContent,
            final List<String> filePaths) {
        String url = new StringBuilder(SERVER_ADDRESS).append(serviceName)
                .append(METHOD_NEW_TASK).toString();
        // Null comes back both from the IOException caught here and from IO errors during
        // execution, which the helper already turns into null.
        try {
            return ServiceCloudConnectionHelper.postStringAndFiles(url,
                    keyValueContent, filePaths);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a delete request to the Service Cloud to remove the result set of
     * the given rid.
     * 
     * @param rid of the request
     * @return a {@link ServiceCloudResponse}
     */
    public static ServiceCloudResponse removeData(final String rid) {
        // The rid takes the path position that holds the service name in canSend and createNew.
        String url = new StringBuilder(SERVER_ADDRESS).append(rid)
                .append(METHOD_REMOVE_DATA).toString();

        return ServiceCloudConnectionHelper.delete(url);

    }

    /**
     * Sends a get request to the Service Cloud to get the current status of the
     * given request.
     * 
     * @param rid of the request
     * @return a {@link ServiceCloudResponse}
     */
    public static ServiceCloudResponse getStatus(final String rid) {
        String url = new StringBuilder(SERVER_ADDRESS).append(rid)
                .append(METHOD_STATUS).toString();

        return ServiceCloudConnectionHelper.get(url);
    }

    /**
     * Downloads the result zip of a request and returns its local path. Returns null if the
     * temporary file cannot be created.
     */
    public static Path downloadResult(final String rid) {
        try {
            // The temporary file only reserves a unique name. It is deleted at once so the
            // download writes a new file at that path.
            File resultsZip = File.createTempFile("result", ".zip");
            final String localZipFileName = resultsZip.getAbsolutePath();
            resultsZip.delete();
            // downloads directly from the data server
            final String url = new StringBuilder(SERVER_DATA_ADDRESS)
                    .append(rid).append(METHOD_OUTPUT).append("/").append(rid)
                    .append(".zip").toString();

            VersionChecker.download(localZipFileName, url,
                    NullProgressMonitor.INSTANCE);

            return FileSystems.getDefault().getPath(localZipFileName);
        } catch (IOException e) {
            log.error("Could not create the result file system.", e);
            return null;
        }
    }

    /**
     * Stop is sent as a PUT with no body.
     */
    public static ServiceCloudResponse stop(final String rid) {

        String url = new StringBuilder(SERVER_ADDRESS).append(rid)
                .append(METHOD_STOP).toString();

        return ServiceCloudConnectionHelper.put(url);
    }

}
