/*
 * Stand-in for the Blast2GO Service Cloud, which can't be had here: a plain
 * HTTPS server on this machine that answers what the client library sends, so
 * that its jobs run end to end. The client reaches it through the JVM's proxy
 * setting (https.proxyHost, https.proxyPort): the port given is a proxy that
 * tunnels every CONNECT to the stand-in, which shows a self-signed certificate
 * for the cloud's host (KEY_STORE, which the client names as its trust store
 * in javax.net.ssl.trustStore), and acts on each request's path. Its worker
 * runs each task itself: the result zip holds each uploaded file and the
 * parameters.
 * The cloud bills per task: balances start at zero and only credit(), a Java
 * call that nothing reachable over HTTP makes, raises one.
 */
package com.selberio.blast2go.servicecloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCloudStandIn {

    /** Key and certificate of the stand-in, from the project's folder. */
    public static final String KEY_STORE = "stubs/service-cloud/cloud.example.p12";

    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();

    private static final int AGENT_RUNNING = 3;
    private static final int RESULTS_AVAILABLE = 5;
    private static final int FETCHED = 6;
    private static final int FILES_REMOVED = 7;
    private static final int CANCELED = 8;
    private static final int AGENT_ERROR_EXIT_CODE = 101;

    /** Tasks that a session may have running or waiting to be fetched. */
    private static final int SESSION_SLOTS = 2;

    private static final String RETRY_AFTER_SECONDS = "1";

    /** How long the worker takes for a task. */
    private static final long WORK_MILLIS = 1000;

    private static class Task {
        final String sessionId;
        int status = AGENT_RUNNING;
        String message = "";
        byte[] zip;

        Task(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    private final HttpsServer server;

    private final ServerSocket proxy;

    private final ScheduledExecutorService worker = Executors
            .newSingleThreadScheduledExecutor();

    private final Set<String> services;

    private final Map<String, Integer> balances = new HashMap<String, Integer>();

    private final Map<String, Task> tasks = new HashMap<String, Task>();

    /**
     * Starts the stand-in, and its proxy on a port of this machine.
     * 
     * @param port for the proxy to listen on, 0 for a free one
     * @param services names of the services it offers
     * @throws IOException if the port can't be bound or the key not read
     */
    public ServiceCloudStandIn(int port, String... services) throws IOException {
        this.services = new HashSet<String>(Arrays.asList(services));
        server = HttpsServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        worker.shutdownNow();
        try {
            proxy.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /**
     * Answers a CONNECT request, whatever host it names, and then relays the
     * bytes both ways between the client and the stand-in.
     */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket cloud = new Socket(
                InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int last = 0, b; last != 0x0d0a0d0a; last = last << 8 | b) {
                if ((b = in.read()) < 0) {
                    return;
                }
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                try {
                    in.transferTo(cloud.getOutputStream());
                    cloud.shutdownOutput();
                } catch (IOException closed) {
                    // the other direction closes both sockets
                }
            });
            cloud.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException closed) {
            // the client or the stand-in went away
        }
    }

    /**
     * Credits a subscription key with a number of tasks.
     * 
     * @param subscriptionKey to credit
     * @param taskCount number of tasks
     */
    public synchronized void credit(String subscriptionKey, int taskCount) {
        balances.merge(subscriptionKey, taskCount, Integer::sum);
    }

    /**
     * Returns the status id of a task, 0 for an unknown one.
     * 
     * @param rid of the task
     * @return status id
     */
    public synchronized int statusOf(String rid) {
        Task task = tasks.get(rid);
        return task == null ? 0 : task.status;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String route = path.length < 4 ? "" : exchange.getRequestMethod()
                + " /" + path[1] + "/{}/" + path[3];
        Task task = path.length < 4 ? null : tasks.get(path[2]);
        switch (route) {
        case "POST /service/{}/canSend":
            canSend(exchange, path[2]);
            break;
        case "POST /service/{}/new":
            newTask(exchange, path[2]);
            break;
        case "GET /service/{}/status":
            if (task == null) {
                reply(exchange, 404, "Unknown task");
            } else {
                reply(exchange, 200, new JSONObject()
                        .put("STATUS_ID", task.status)
                        .put("MESSAGE", task.message).toString());
            }
            break;
        case "GET /data/{}/output":
            if (task == null || task.zip == null) {
                reply(exchange, 404, "No result");
            } else {
                task.status = FETCHED;
                reply(exchange, 200, task.zip);
            }
            break;
        case "PUT /service/{}/stop":
            if (task == null) {
                reply(exchange, 404, "Unknown task");
            } else {
                task.status = CANCELED;
                reply(exchange, 200, "Canceled");
            }
            break;
        case "DELETE /service/{}/delete":
            if (task == null) {
                reply(exchange, 404, "Unknown task");
            } else {
                task.zip = null;
                task.status = FILES_REMOVED;
                reply(exchange, 200, "Removed");
            }
            break;
        default:
            reply(exchange, 404, "Not found");
        }
    }

    private void canSend(HttpExchange exchange, String service)
            throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        readParts(exchange, fields, new HashMap<String, byte[]>());
        if (!services.contains(service)) {
            reply(exchange, 400, "Unknown service: " + service);
            return;
        }
        String sessionId = fields.get("SID");
        long busy = tasks.values().stream()
                .filter(task -> task.sessionId.equals(sessionId)
                        && (task.status == AGENT_RUNNING
                                || task.status == RESULTS_AVAILABLE))
                .count();
        if (busy >= SESSION_SLOTS) {
            exchange.getResponseHeaders().set("Retry-After",
                    RETRY_AFTER_SECONDS);
            reply(exchange, 429, "The session has " + busy + " open tasks");
        } else {
            reply(exchange, 200, "YES");
        }
    }

    private void newTask(HttpExchange exchange, String service)
            throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        readParts(exchange, fields, files);
        String parameters = fields.get("PARAMETERS");
        if (!services.contains(service)) {
            reply(exchange, 400, "Unknown service: " + service);
            return;
        }
        try {
            new JSONObject(String.valueOf(parameters));
        } catch (JSONException e) {
            reply(exchange, 400, "PARAMETERS is not a JSON object");
            return;
        }
        String subscriptionKey = fields.get("SKEY");
        int balance = balances.getOrDefault(subscriptionKey, 0);
        if (balance <= 0) {
            reply(exchange, 402, "No balance left for this subscription");
            return;
        }
        balances.put(subscriptionKey, balance - 1);
        String rid = UUID.randomUUID().toString();
        Task task = new Task(fields.get("SID"));
        tasks.put(rid, task);
        worker.schedule(() -> work(task, parameters, files), WORK_MILLIS,
                TimeUnit.MILLISECONDS);
        reply(exchange, 202, rid);
    }

    private synchronized void work(Task task, String parameters,
            Map<String, byte[]> files) {
        if (task.status != AGENT_RUNNING) {
            return;
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (file.getValue().length == 0) {
                task.status = AGENT_ERROR_EXIT_CODE;
                task.message = "Input file " + file.getKey() + " is empty";
                return;
            }
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue());
            }
            out.putNextEntry(new ZipEntry("parameters.json"));
            out.write(parameters.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        task.zip = zip.toByteArray();
        task.status = RESULTS_AVAILABLE;
    }

    /** Reads a multipart body: its text fields, and its files by name. */
    private static void readParts(HttpExchange exchange,
            Map<String, String> fields, Map<String, byte[]> files)
            throws IOException {
        RequestContext body = new RequestContext() {
            public String getCharacterEncoding() {
                return StandardCharsets.ISO_8859_1.name();
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        };
        try {
            FileItemIterator parts = new FileUpload().getItemIterator(body);
            while (parts.hasNext()) {
                FileItemStream part = parts.next();
                byte[] content = part.openStream().readAllBytes();
                if (part.isFormField()) {
                    fields.put(part.getFieldName(), new String(content,
                            StandardCharsets.ISO_8859_1));
                } else {
                    files.put(part.getName(), content);
                }
            }
        } catch (FileUploadException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, String body)
            throws IOException {
        reply(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body)
            throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Starts the stand-in by itself.
     * 
     * @param args the proxy's port, then the services it offers (psortb by
     *            default)
     * @throws IOException if the port can't be bound or the key not read
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new ServiceCloudStandIn(port, args.length > 1
                ? Arrays.copyOfRange(args, 1, args.length)
                : new String[] { "psortb" });
        System.out.println("Service Cloud stand-in listening on port " + port);
    }

}
