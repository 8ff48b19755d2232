package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

// Starts `node regexServerSocket.js <free port>` from the project root once for the test run,
// and points RegexExecutor and ReplaceExecutor at it
public class RegexServer {
    /**
     * -1 means the server has not been started yet.
     */
    private static int port = -1;

    /**
     * synchronized so that tests running in parallel start only one server.
     */
    public static synchronized int start() throws IOException {
        if (port == -1) {
            int free = freePort();
            Process node = new ProcessBuilder("node", "regexServerSocket.js", Integer.toString(free))
                    .directory(new File(System.getProperty("user.dir")))
                    .redirectErrorStream(true)
                    .start();
            // Stops node when the JVM exits, since nothing else ever destroys it.
            Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
            // the server prints a line once it listens
            String line = new BufferedReader(new InputStreamReader(node.getInputStream())).readLine();
            if (line == null || !line.contains("listening")) {
                throw new IOException("the regex server did not start: " + line);
            }
            port = free;
        }
        // Set on every call so that the executors always point at the running server.
        RegexExecutor.port = port;
        ReplaceExecutor.port = port;
        return port;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the operating system choose a free port. The socket closes on return,
        // leaving that port unused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
