/*
 * Runs the measuring command over problem files and the size-check command over a case list, and
 * compares their printed statistics.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StatisticsCommandsTest {
    @TempDir
    Path dir;

    @Test
    public void measurePrintsSizesOfTheProblemsAndSkipsAMissingPath() throws Exception {
        Path first = Files.writeString(dir.resolve("first"),
                "@target=\"regex\"\nreplaceAll\nab\n\"X\"\n[aaa]b-><X>b\n");
        Path second = Files.writeString(dir.resolve("second"),
                "replace\n(\\d+)-(\\d+)\n\"$2/$1\"\nx[12-34]->x<34/12>\n");
        // The missing path sits between the two real files, so the command prints a skip line for
        // it and still measures the second file.
        String out = CommandOutput.of(() -> MeasureCommand.main(new String[] {
                first.toString(), dir.resolve("missing").toString(), second.toString() }));

        assertTrue(out.contains("[SKIP] not found"), out);
        assertTrue(out.contains("regex size max : 8"), out);
        assertTrue(out.contains("regex size min : 3"), out);
        assertTrue(out.contains("replacement size max : 5"), out);
        assertTrue(out.contains("replacement REP:Backreference : 1"), out);
    }

    @Test
    public void sizeCheckPrintsTreeSizesOrTheReplacementByRuntime() throws Exception {
        // The list is a sequence of blocks, each naming the case and giving its regex, replacement
        // and runtime after the testcase, regex, replacement and runtime keywords.
        Path list = Files.writeString(dir.resolve("list"),
                "testcase\nslow\nregex\n(a|b)+c\nreplacement\n\"$1x\"\nruntime\n1800\n"
                + "testcase\nfast\nregex\n\\d+\nreplacement\n$1-X\nruntime\n12.5\n");
        String out = CommandOutput.of(() -> SizeCheckCommand.main(new String[] { list.toString() }));

        // For each case the output is its name, the regex size, then a replacement line and the
        // runtime: the 1800 case prints a size of 7, the 12.5 case prints its replacement text
        // unchanged; carriage returns are dropped so the comparison holds on Windows line endings.
        assertEquals("slow\n7\n7\n1800\nfast\n2\n$1-X\n12.5\n", out.replace("\r", ""));
    }
}
