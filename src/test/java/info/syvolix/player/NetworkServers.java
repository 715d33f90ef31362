/*
 * Helpers for tests that need local network servers: a free loopback port, a wait for on-screen
 * text in real time, and a bash script run with the servers directory and arguments.
 */
package info.syvolix.player;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts and stops the Debian servers of stubs/network-servers.sh for the tests, on spare ports. */
final class NetworkServers {
    static final String DIR = "target/servers-test";

    private NetworkServers() {}

    /**
     * Binding port 0 on loopback makes the OS choose a free port. Closing the socket frees it
     * again before the number is returned.
     */
    static int port() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Lets the app run until the text shows, for at most 15 s of real time: the servers answer in real time. */
    static void await(RemoteControl remote, String text) {
        // Polls the screen every 50 ms until the text shows or 15 000 ms of wall-clock time pass.
        for (long end = System.currentTimeMillis() + 15000; !remote.screen().contains(text) && System.currentTimeMillis() < end; ) RemoteControl.waitFor(50);
        org.junit.Assert.assertTrue(remote.screen(), remote.screen().contains(text));
    }

    static void run(String... args) throws Exception {
        // The script always receives DIR as its first argument, followed by the caller's
        // arguments.
        List<String> command = new ArrayList<>(Arrays.asList("bash", "stubs/network-servers.sh", DIR));
        command.addAll(Arrays.asList(args));
        // The script's output goes to the test console, and any non-zero exit status fails the
        // call with the arguments in the message.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("network-servers.sh " + String.join(" ", args) + " failed");
    }
}
