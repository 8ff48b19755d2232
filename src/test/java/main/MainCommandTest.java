/*
 * Runs the repair command end to end on problem files written to a temporary directory and checks
 * the printed answer, generalization, validation line or refusal message. Each run is pointed at
 * the one shared regex server through --setPort. The files written here hold optional @ headers,
 * the function, the regex, the quoted replacement and then examples whose bracketed input part
 * maps to an angle-bracketed output part.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import synthesis.Problem;
import util.RegexServer;

public class MainCommandTest {
    /**
     * Tests look for this line to confirm that the answer passed validation.
     */
    private static final String validated = "Validation  : \uD83D\uDE46";

    @TempDir
    Path dir;

    private String repair(String problem, String... options) throws Exception {
        Problem.initSymbols(); // a problem's header markers stay for the rest of the process
        Path file = Files.writeString(dir.resolve("problem"), problem);
        // Arguments are laid out as --setPort, the port, the extra options, then the file last;
        // with options -ge REMEDY that gives five entries: --setPort, port, -ge, REMEDY, file.
        String[] args = new String[options.length + 3];
        args[0] = "--setPort";
        args[1] = Integer.toString(RegexServer.start());
        System.arraycopy(options, 0, args, 2, options.length);
        args[args.length - 1] = file.toString();
        return CommandOutput.of(() -> MainCommand.main(args));
    }

    @Test
    public void repairsTheShippedExample() throws Exception {
        String example = Files.readString(Path.of("experiments/dataset/motivating-example/000-swap-date.txt"));
        repair(example); // the second repair in the same process must not reuse the first one's encodings
        String out = repair(example);

        assertTrue(out.contains("Answer (regex(R))       : (?<i1>(?:(?:[0-9])+))-(?<i2>(?:(?:[0-9])+))"), out);
        assertTrue(out.contains("Answer (replacement(P)) : $<i2>/$<i1>"), out);
        assertTrue(out.contains(validated), out);
    }

    @Test
    public void answerKeepsTheAnchorsItWasSolvedWith() throws Exception {
        // The first two examples replace the whole input while baa is left unchanged, and the
        // expected answer keeps the ^ and $ anchors.
        String out = repair("@target=\"regex\"\nreplaceAll\nb\n\"X\"\n[aa]-><X>\n[a]-><X>\nbaa->baa\n");

        assertTrue(out.contains("Answer (regex(R))       : ^(?:(?:[a])+)$"), out);
        assertTrue(out.contains(validated), out);
    }

    @Test
    public void remedyGeneralizationWidensTheRepairedCharacterSet() throws Exception {
        // The -ge REMEDY options ask for a generalized answer, printed on its own line after the
        // plain one.
        String out = repair("@target=\"regex\"\nreplaceAll\nab\n\"X\"\n[aaa]b-><X>b\nc[aa]->c<X>\nx[a]y->x<X>y\n",
                "-ge", "REMEDY");

        assertTrue(out.contains("Answer (regex(R))       : a(?:(?:[a])*)"), out);
        assertTrue(out.contains("Gener. Answer(REMEDY): a(?:(?:[a !#"), out);
        assertTrue(out.contains(validated), out);
    }

    @Test
    public void namedGroupsAndTheirReferencesShareNames() throws Exception {
        String out = repair("replaceAll\n(?<y>\\d+)-(\\d+)\n\"$<y>/$2\"\nx[12-34]->x<34/12>\n[5-6]y-><6/5>y\n");

        assertTrue(out.contains("Answer (replacement(P)) : $<i2>/$<i1>"), out);
        assertTrue(out.contains(validated), out);
    }

    @Test
    public void invalidInstanceIsRefused() throws Exception {
        // Outside the marked part the input has c but the output has d, so the example cannot come
        // from a replacement and nothing is answered.
        String out = repair("replaceAll\nab\n\"X\"\n[ab]c-><X>d\n");

        assertTrue(out.contains("[***] the instance is invalid..."), out);
        assertFalse(out.contains("Answer"), out);
    }

    @Test
    public void sameInputMatchedElsewhereIsRefused() throws Exception {
        // Both examples have the same input abab but mark different occurrences of ab as replaced,
        // which the command reports instead of solving.
        String out = repair("replaceAll\nab\n\"X\"\n[ab]ab-><ab>ab\nab[ab]->ab<ab>\n");

        assertTrue(out.contains("has same input with different matching"), out);
        assertFalse(out.contains("Answer"), out);
    }

    @Test
    public void delimiterIsTakenLiterally() throws Exception {
        // The @delimiter header makes | separate input from output in place of ->; the check is
        // that this example still parses.
        String out = repair("@delimiter=\"|\"\nreplaceAll\nab\n\"X\"\n[ab]c|<X>c\n");

        assertFalse(out.contains("invalid syntax of example"), out);
        assertTrue(out.contains(validated), out);
    }

    @Test
    public void backslashesAndQuotesInTheTextAreKept() throws Exception {
        // The Java escapes put a backslash followed by c and a double quote into the example text
        // on both sides.
        String out = repair("replaceAll\nab\n\"X\"\n[ab]\\c\"-><X>\\c\"\nx[ab]->x<X>\n");

        assertTrue(out.contains("Answer (regex(R))       : ab"), out);
        assertTrue(out.contains(validated), out);
    }

    @Test
    public void unknownFunctionIsAParseError() throws Exception {
        // split is not a function the parser accepts, so the file is reported as a parse error.
        String out = repair("split\nab\n\"X\"\n[ab]c-><X>c\n");

        assertTrue(out.contains("[Parse Error] Something wrong in the input file"), out);
    }

    @Test
    public void closedPortIsReported() throws Exception {
        Path file = Files.writeString(dir.resolve("problem"), "replaceAll\nab\n\"X\"\n[ab]c-><X>c\n");
        // freePort closes its socket before returning, so no server listens on this port and the
        // connection fails.
        String port = Integer.toString(RegexServer.freePort());
        String out = CommandOutput.of(() -> MainCommand.main(new String[] { "--setPort", port, file.toString() }));

        assertTrue(out.contains("[ERROR] Failed to connect a server for regex matching."), out);
    }
}
