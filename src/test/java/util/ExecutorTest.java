/*
 * Sends patterns through a socket to the shared regex server and checks match groups, index pairs,
 * failure results and marked replacement output.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class ExecutorTest {

    @Test
    public void regexMatchesComeBackWithTheirGroups() throws Exception {
        try (Socket socket = new Socket(RegexExecutor.host, RegexServer.start())) {
            // The match is b2 starting at index 1; the first group does not take part, so its slot
            // comes back as the string undefined.
            assertEquals(Arrays.asList("b2", "undefined", "b", "2"),
                    RegexExecutor.exec("(a)|(b)(\\d)", "xb2", socket));
            // Index pairs use an exclusive end: b2 spans 1 to 3, b spans 1 to 2, 2 spans 2 to 3,
            // and the unmatched group gives null.
            assertEquals(Arrays.asList(new IntPair(1, 3), null, new IntPair(1, 2), new IntPair(2, 3)),
                    RegexExecutor.execWithDFlag("(a)|(b)(\\d)", "xb2", socket));
            assertNull(RegexExecutor.exec("z", "xb2", socket));
            // Both a pattern with no match and a pattern that does not compile come back as null.
            assertNull(RegexExecutor.exec("(", "xb2", socket));
        }
    }

    @Test
    public void replaceAllMarksEachReplacedPart() throws Exception {
        try (Socket socket = new Socket(ReplaceExecutor.host, RegexServer.start())) {
            // Each replaced part is wrapped in the given < and > markers, so x12-34y5-6 becomes
            // x<34/12>y<6/5>.
            assertEquals("x<34/12>y<6/5>",
                    ReplaceExecutor.replaceAllForValidation("(\\\\d+)-(\\\\d+)", "$2/$1", "x12-34y5-6", "<", ">", socket));
        }
    }
}
