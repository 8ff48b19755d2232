/*
 * Captures everything a command prints on standard output and standard error into one UTF-8 buffer
 * and returns it as a string.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

// Runs a command's main and returns what it printed on standard output and standard error
public class CommandOutput {
    public interface Command {
        void run() throws Exception;
    }

    public static String of(Command command) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            command.run();
        } finally {
            // The finally block restores the real streams even when the command throws; the
            // exception then propagates and no text is returned.
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
