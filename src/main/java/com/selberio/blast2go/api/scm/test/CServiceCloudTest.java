/*
 * Builds request packs from an inner factory, sends each one through SimpleServiceCloudImpl, and
 * prints whether it was sent, then calls waitForTermination on the service. The factory's counter
 * stops the send loop after a single pack.
 */
package com.selberio.blast2go.api.scm.test;

import com.selberio.blast2go.api.scm.IServiceCloud;
import com.selberio.blast2go.api.scm.RequestPack;
import com.selberio.blast2go.api.scm.SimpleServiceCloudImpl;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CServiceCloudTest
{
    @Before
    public void setUp()
            throws Exception
    {
    }

    @After
    public void tearDown()
            throws Exception
    {
    }

    class PackageFactory
    {
        public RequestPack createRequestPack()
        {
            RequestPack pack = new RequestPack("psortb", "{\"organism\":\"bacteria\", \"gram\":\"positive\"}", Arrays.asList("/Users/sampleuser/Desktop/fa.fasta"));
            return pack;
        }
        int times = 0;
        // Allows exactly one package to be created
        public boolean canCreatePackage()
        {
            // The first call finds times at zero, increments it to one and returns true, and every
            // later call returns false, so the while loop in the test body runs once.
            if (times > 0)
            {
                return false;
            }
            times++;
            return true;
        }
    }

    @Test
    public void testSendRequestPack()
            throws InterruptedException
    {
        PackageFactory factory = new PackageFactory();

        IServiceCloud service = new SimpleServiceCloudImpl();

        while (factory.canCreatePackage())
        {
            RequestPack pack = factory.createRequestPack();

            boolean wasSent = service.sendRequestPack(pack);

            System.out.println("Package was sent : " + wasSent);
        }
        // This runs only after the loop ends, once every pack has been passed to the service.
        service.waitForTermination();
    }
}
