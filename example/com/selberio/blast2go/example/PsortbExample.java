package com.selberio.blast2go.example;

import com.selberio.blast2go.api.context.B2GContextService;
import com.selberio.blast2go.api.scm.IServiceCloud;
import com.selberio.blast2go.api.scm.RequestPack;
import com.selberio.blast2go.api.scm.SimpleServiceCloudImpl;
import com.selberio.blast2go.api.user.IUserInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Sends a psortb request for each FASTA file named on the command line and
 * prints the entries of each result.
 */
public class PsortbExample {

    /**
     * @param args the subscription key, then the FASTA files
     * @throws InterruptedException if the cloud refuses the service
     */
    public static void main(String[] args) throws InterruptedException {
        // With no arguments this throws ArrayIndexOutOfBoundsException, since the key is always
        // read from args[0].
        String subscriptionKey = args[0];
        // The lambda implements getSubscriptionKey, the only method of IUserInfo.
        B2GContextService.INSTANCE.register(IUserInfo.class,
                () -> subscriptionKey);

        IServiceCloud service = new SimpleServiceCloudImpl();
        // Only the root of each result file system is listed, so files inside folders are not
        // printed one by one.
        service.setPackResultHandler(fs -> {
            try (Stream<Path> entries = Files.list(fs.getPath("/"))) {
                entries.forEach(entry -> System.out.println("Result entry: "
                        + entry));
            } catch (IOException e) {
                // The handler lambda cannot throw the checked IOException, so it is wrapped.
                throw new UncheckedIOException(e);
            }
        });
        // With only the key given, the range is empty and nothing is sent.
        for (String fasta : Arrays.copyOfRange(args, 1, args.length)) {
            RequestPack pack = new RequestPack("psortb",
                    "{\"organism\":\"bacteria\", \"gram\":\"positive\"}",
                    Arrays.asList(fasta));
            System.out.println(fasta + " was sent: "
                    + service.sendRequestPack(pack));
        }
        service.waitForTermination();
    }

}
