/*
 * Checks that the F1 calculator command, run with the detail option on one instance file, reports
 * two solved positive examples, no solved negative ones and an F1 score of 0.8.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.RegexServer;

public class F1CalculatorCommandTest {
    @TempDir
    Path dir;

    @Test
    public void scoresPositiveAndNegativeExamples() throws Exception {
        RegexServer.start();
        // The doubled escapes write two backslashes before each d into the file, and the single
        // example between +++ and --- expects 7/8, not the swapped 8/7.
        Path file = Files.writeString(dir.resolve("instance"), "(\\\\d+)-(\\\\d+)\n\"$2/$1\"\nreplace\n===\n"
                + "x[12-34]->x<34/12>\n[5-6]y-><6/5>y\n+++\n[7-8]-><7/8>\n---\n");
        String out = CommandOutput.of(() -> F1CalculatorCommand.main(new String[] { file.toString(), "detail" }));

        assertTrue(out.contains("[+] solved (positive): 2"), out);
        assertTrue(out.contains("[+] solved (negative): 0"), out);
        assertTrue(out.contains("ANS: F1 score = 0.8"), out);
    }
}
