/*
 * Exercises the synthesis pieces: candidate enumeration from a regex, Z3 constraints for
 * quantifier holes and replacement holes, incremental constraint generation on examples, the
 * benchmark runner's printed answer, and two small helpers. Each Z3 test builds its own Context in
 * a try-with-resources so it is closed at the end.
 */
package synthesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Status;

import main.CommandOutput;
import regex.ast.Backreference;
import regex.ast.Char;
import regex.ast.Hole;
import regex.ast.Node;
import regex.ast.QuantifierHole;
import regex.ast.Sequence;
import regex.parser.RegexBuilder;
import synthesis.base.Candidate;
import synthesis.base.Regex;
import synthesis.constraintgenerators.CaptureInformation;
import synthesis.constraintgenerators.ConstraintGenerator;
import synthesis.constraintgenerators.ConstraintGeneratorForReplacement;
import synthesis.constraintgenerators.IncrementalConstraintGenerator;
import util.RegexServer;

public class SynthesisTest {

    /**
     * Renders each candidate with named groups and named backreferences so assertions can compare
     * plain strings such as (?<i1>ab)c.
     */
    private static List<String> regexes(List<Candidate<Regex>> candidates) {
        return candidates.stream().map(c -> c.getValue().get().toNamedCaptureAndNamedBackreference().toString()).collect(Collectors.toList());
    }

    @Test
    public void candidatesKeepTheOperatorAndNumberTheirGroups() {
        Regex abc = new Regex(RegexBuilder.buildPCREWithArraySeqAndChoice("abc"));
        List<String> inserted = regexes(abc.enumerateInsert(1));
        // Inserting an operator into abc must not produce a choice between two adjacent
        // characters.
        assertFalse(inserted.stream().anyMatch(r -> r.contains("a|b") || r.contains("b|c")), inserted.toString());
        List<String> captured = regexes(abc.enumerateCaptureInsertionNaively(1));
        // Wrapping the first two characters in a capture names the new group i1.
        assertTrue(captured.contains("(?<i1>ab)c"), captured.toString());
    }

    @Test
    public void constraintsAdmitEveryWayThatCanWork() {
        try (Context ctx = new Context()) {
            Node twoHoles = new Sequence(0, new QuantifierHole(1, new Char(2, 'a'), 1), new QuantifierHole(3, new Char(4, 'b'), 2));
            // Two quantifier holes over a and b, numbered 1 and 2, must yield a satisfiable base
            // condition.
            BoolExpr once = ConstraintGenerator.generateBaseConditionForQuantifierHoles(twoHoles, ctx);
            assertEquals(Status.SATISFIABLE, ctx.mkSolver().check(once));

            // the hole as "a" misaligns $1, the hole as $1 gives the output
            Node holeThenFirst = new Sequence(0, new Hole(1, 0), new Backreference(2, 1));
            Map<Integer, String> environment = new HashMap<>();
            environment.put(1, "ab");
            BoolExpr phi = ConstraintGeneratorForReplacement.computeConstraint(holeThenFirst, "abab", environment,
                    new HashMap<Integer, CaptureInformation>(), new ArrayList<>(), ctx);
            // The constraint must not simplify to false, so at least one filling of the hole still
            // gives abab.
            assertFalse(phi.simplify().isFalse());

            List<Example> examples = List.of(Example.parseExample("[ab]c-><X>c", "->"), Example.parseExample("xyz->xyz", "->"));
            Node regex = RegexBuilder.buildPCREWithArraySeqAndChoice("ab");
            Node replacement = RegexBuilder.buildReplacement("\"X\"");
            // The initial regex and replacement are set before the state is built from them; this
            // case checks only that constraint generation over the two examples completes without
            // throwing.
            SynthesizerCommonTools.setInitialRegexAndReplacement(regex, replacement);
            SynthesisState state = new SynthesisState(regex, replacement, 0);
            new IncrementalConstraintGenerator().computeConstraints(RegexDependentStringFunction.replaceFunction, state, examples, ctx);
        }
    }

    @Test
    public void benchmarkRunnerAnswersTheShippedExample() throws Exception {
        // The benchmark runner matches through the regex server, so it is started first.
        RegexServer.start();
        String out = CommandOutput.of(() -> SynthesizerTest.main(new String[0]));
        assertTrue(out.contains("[*] -- answer"), out);
        assertTrue(out.contains("replacement = $<i2>/$<i1>"), out);
    }

    @Test
    public void copiesAndClassesKeepWhatTheyHold() {
        // Deep-copying an encode value whose environment is null keeps that environment null.
        assertEquals(null, new EncodeValue(null, null).deepCopy().getEnvironmentForAllCaps());
        // XYZ[\] are the consecutive codes 88 to 93, so they compress into the single range from X
        // to ], with the closing bracket escaped.
        assertEquals("X-\\]", SynthesizerCommonTools.setOfCharCompressorRange("XYZ[\\]"));
    }
}
