/*
 * Runs SimpleServiceCloudImpl end to end against a ServiceCloudStandIn started on this machine for
 * every test and stopped after it. setUp points the JVM's HTTPS proxy and trust store at that
 * server and registers KEY as the user's subscription key. Each test credits the key, sends packs,
 * then waits for termination or calls terminate. It checks what reached the result handler, or
 * reads a task's status straight from the server with statusOf.
 */
package com.selberio.blast2go.api.scm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selberio.blast2go.api.context.B2GContextService;
import com.selberio.blast2go.api.user.IUserInfo;
import com.selberio.blast2go.servicecloud.ServiceCloudStandIn;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of {@link SimpleServiceCloudImpl} against the stand-in Service
 * Cloud, reached through the JVM's proxy setting, which trusts the stand-in's
 * certificate.
 */
public class SimpleServiceCloudImplTest {

    /**
     * The server rejects parameters that are not a JSON object with 400, and echoes accepted ones
     * into each result as parameters.json.
     */
    private static final String PARAMETERS = "{\"organism\":\"bacteria\", \"gram\":\"positive\"}";

    /**
     * Tasks are billed to this key: credit() raises its balance, and each accepted task takes one
     * from it.
     */
    private static final String KEY = "subscription-key";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceCloudStandIn cloud;

    private SimpleServiceCloudImpl serviceCloud;

    /** The entries of each result file system, by name. */
    private final List<Map<String, String>> results = new CopyOnWriteArrayList<Map<String, String>>();

    @Before
    public void setUp() throws IOException {
        // Port 0 gives the proxy a free port, and only psortb is offered, so any other service
        // name is refused with 400.
        cloud = new ServiceCloudStandIn(0, "psortb");
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(cloud.getPort()));
        // This key store holds the certificate the server presents, so naming it as the trust
        // store lets the TLS handshake succeed.
        System.setProperty("javax.net.ssl.trustStore", ServiceCloudStandIn.KEY_STORE);
        B2GContextService.INSTANCE.register(IUserInfo.class, () -> KEY);
        serviceCloud = new SimpleServiceCloudImpl();
        serviceCloud.setPackResultHandler(fs -> results.add(entries(fs)));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Maps each file at the root of a result file system to its text, e.g. {a.fasta=">a\nMKVLA\n",
     * parameters.json=PARAMETERS}; Files.list does not descend into folders.
     */
    private static Map<String, String> entries(FileSystem fs) {
        Map<String, String> entries = new HashMap<String, String>();
        try (Stream<Path> paths = Files.list(fs.getPath("/"))) {
            // A for loop over the stream's iterator, rather than forEach, lets the IOException
            // from readString reach the catch below.
            for (Path path : (Iterable<Path>) paths::iterator) {
                entries.put(path.getFileName().toString(), Files.readString(path));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entries;
    }

    private String fasta(String name, String content) throws IOException {
        File file = folder.newFile(name);
        Files.writeString(file.toPath(), content);
        return file.getPath();
    }

    private boolean send(String parameters, String... filePaths)
            throws InterruptedException {
        return serviceCloud.sendRequestPack(new RequestPack("psortb",
                parameters, Arrays.asList(filePaths)));
    }

    @Test(timeout = 30000)
    public void sentPacksResultsReachTheHandler() throws Exception {
        // Two credits cover exactly the two packs; a third send would get 402.
        cloud.credit(KEY, 2);
        assertTrue(send(PARAMETERS, fasta("a.fasta", ">a\nMKVLA\n")));
        assertTrue(send(PARAMETERS, fasta("b.fasta", ">b\nMSTNP\n")));
        // the first status requests fail: the tasks are asked for again
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        // Three seconds outlast the server's one-second work, so both tasks finish while every
        // request to the cloud fails.
        Thread.sleep(3000);
        System.setProperty("https.proxyPort", String.valueOf(cloud.getPort()));
        serviceCloud.waitForTermination();

        assertEquals(2, results.size());
        assertTrue(results.contains(Map.of("a.fasta", ">a\nMKVLA\n",
                "parameters.json", PARAMETERS)));
        assertTrue(results.contains(Map.of("b.fasta", ">b\nMSTNP\n",
                "parameters.json", PARAMETERS)));
    }

    @Test(timeout = 10000)
    public void rejectedPacksAreNotSent() throws Exception {
        String fasta = fasta("a.fasta", ">a\nMKVLA\n");
        // With a zero balance the server answers 402, and send returns false.
        assertFalse("no credit", send(PARAMETERS, fasta));
        serviceCloud.waitForTermination();

        cloud.credit(KEY, 1);
        // The JSON check comes before billing on the server, so this refusal leaves the one credit
        // unspent.
        assertFalse("parameters not JSON", send("organism=bacteria", fasta));
        // The test expects a missing input file to fail locally with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> send(PARAMETERS, fasta + ".missing"));
        // The server answers 400 for blastp, which it does not offer, and the test expects
        // sendRequestPack to turn this into InterruptedException.
        assertThrows(InterruptedException.class, () -> serviceCloud
                .sendRequestPack(new RequestPack("blastp", PARAMETERS,
                        Arrays.asList(fasta))));
        assertTrue(results.isEmpty());
    }

    @Test(timeout = 30000)
    public void agentErrorGivesNoResult() throws Exception {
        cloud.credit(KEY, 1);
        // The server's worker ends a task with an empty input file in AGENT_ERROR_EXIT_CODE and
        // builds no zip, so there is nothing to fetch.
        assertTrue(send(PARAMETERS, fasta("empty.fasta", "")));
        serviceCloud.waitForTermination();

        assertTrue(results.isEmpty());
    }

    @Test(timeout = 10000)
    public void terminateCancelsPendingTasks() throws Exception {
        // Terminating an instance that has sent nothing must not throw.
        new SimpleServiceCloudImpl().terminate();// nothing sent yet

        cloud.credit(KEY, 1);
        assertTrue(send(PARAMETERS, fasta("a.fasta", ">a\nMKVLA\n")));
        String rid = serviceCloud.getRIDs().get(0).getID();
        // The call comes well within the server's one-second work, so the stop request sets
        // CANCELED and the worker then skips the task.
        serviceCloud.terminate();

        assertEquals(TaskStatus.CANCELED,
                TaskStatus.valueOf(cloud.statusOf(rid)));
    }

    @Test(timeout = 30000)
    public void removeDataDeletesTheTaskData() throws Exception {
        cloud.credit(KEY, 1);
        assertTrue(send(PARAMETERS, fasta("a.fasta", ">a\nMKVLA\n")));
        String rid = serviceCloud.getRIDs().get(0).getID();
        serviceCloud.waitForTermination();
        // Fetching the output sets FETCHED on the server.
        assertEquals(TaskStatus.FETCHED, TaskStatus.valueOf(cloud.statusOf(rid)));

        serviceCloud.removeData(rid);
        assertEquals(TaskStatus.FILES_REMOVED,
                TaskStatus.valueOf(cloud.statusOf(rid)));
    }

    @Test(timeout = 30000)
    public void fullSessionWaitsForAFreeSlot() throws Exception {
        // The server allows two open tasks per session, running or with results available, and
        // answers 429 with Retry-After 1 beyond that.
        cloud.credit(KEY, 3);
        String fasta = fasta("a.fasta", ">a\nMKVLA\n");
        assertTrue(send(PARAMETERS, fasta));
        String firstRid = serviceCloud.getRIDs().get(0).getID();
        assertTrue(send(PARAMETERS, fasta));
        assertTrue(send(PARAMETERS, fasta));
        // With two tasks open, the third send can only pass once the first is fetched, which frees
        // a slot.
        assertEquals("sent before a slot was free", TaskStatus.FETCHED,
                TaskStatus.valueOf(cloud.statusOf(firstRid)));
        serviceCloud.waitForTermination();

        assertEquals(3, results.size());
    }

}
