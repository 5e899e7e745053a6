package org.ow2.jasmine.rules.cluster.cmi.client;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.ow2.jasmine.rules.cluster.cmi.ejb.EJBServerClusterViewManagerTest;
import org.ow2.jasmine.rules.cluster.cmi.standin.Container;

public class ClientTest {

    @Test
    public void printsTheClusteredObjects() throws Exception {
        Container container = new Container();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            EJBServerClusterViewManagerTest.register(container, "first", "c1");
            EJBServerClusterViewManagerTest.register(container, "second", "c2");
            // Autoflush makes each println reach the buffer before it is read after main returns.
            System.setOut(new PrintStream(printed, true));
            Client.main(new String[0]);
        } finally {
            // Runs in finally so that a failing main still restores the console and frees the
            // registry port 1099 for the next container.
            System.setOut(out);
            container.stop();
        }
        String lines = printed.toString();
        assertTrue(lines, lines.startsWith("Clustered objects:"));
        assertTrue(lines, lines.contains("* first"));
        assertTrue(lines, lines.contains("* second"));
    }
}
