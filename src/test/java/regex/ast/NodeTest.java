/*
 * Checks operations on the regex syntax tree: that copies, node removal, operator insertion and
 * array conversion keep a node's own subclass, how character sets compare and print, how names and
 * the whole-match reference resolve, and that matching and rewriting keep the meaning of the
 * regex.
 */
package regex.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import regex.ast.utils.ApproximationConfig;
import regex.matcher.MatchingResult;
import regex.parser.RegexBuilder;
import synthesis.SynthesizerCommonTools;
import util.IntPair;
import util.TupleDouble;

public class NodeTest {

    @Test
    public void copiesKeepTheirOwnNodesAndKinds() {
        Node original = RegexBuilder.buildPCREWithArraySeqAndChoice("^a.\\b\\B$");
        String ids = original.toStringWithNodeId();
        // Renumbering the deep copy from 100 must leave every id of the original unchanged.
        original.deepCopy().initNode_id(new IntPair(100, 0));
        assertEquals(ids, original.toStringWithNodeId());

        Node group = new CapturingGroupForReplacement(0, new Sequence(1, new Char(2, 'a'), new Char(3, 'b')), 1, "c1", true);
        group.initNode_id();
        // Removing a node, inserting a star and converting to array form each return the
        // capturing-group-for-replacement subclass, not its CapturingGroup parent.
        assertInstanceOf(CapturingGroupForReplacement.class, group.removeNode(3));
        assertInstanceOf(CapturingGroupForReplacement.class, group.insertUnaryOperator(3, new Star(0)));
        Node arrays = group.convertSeqAndChoiceToArraySeqAndArrayChoice();
        assertInstanceOf(CapturingGroupForReplacement.class, arrays);
        assertInstanceOf(ArraySequence.class, ((CapturingGroup) arrays).getE());

        Node hole = new QuantifierHole(0, new Char(1, 'a'), 0).removeNotUsedCapturingGroups(new HashSet<>());
        assertInstanceOf(QuantifierHole.class, hole);
    }

    @Test
    public void equalCharacterSetsAreUnchanged() {
        // The same bitmap array is used for both sets, so the change size between them must be
        // zero.
        long[] bitmap = { 1L << 'a', 0 };
        Char set = new Char(0, bitmap);
        assertEquals(0, set.treeChangeSize(new Char(1, bitmap)));

        // The second word holds codes 64 to 127: [ is bit 27, backslash 28, ] 29 and ^ 30, four
        // consecutive codes that print as the range [[-\^] with the caret escaped.
        long[] brackets = { 0, (1L << (']' - 64)) | (1L << ('^' - 64)) | (1L << ('\\' - 64)) | (1L << ('[' - 64)) };
        assertEquals("[[-\\^]", new Char(0, brackets).toString());
        // - is code 45 in the first word and a is bit 33 of the second; the dash prints escaped so
        // it is not read as a range.
        assertEquals("[\\-a]", new Char(0, new long[] { 1L << '-', 1L << ('a' - 64) }).toString());
    }

    @Test
    public void namesAndSpecialReferencesResolve() {
        Node regex = RegexBuilder.buildPCREWithArraySeqAndChoice("(?<y>a)(b)");
        // The named group y is the first group, so its index is 1.
        assertEquals(Integer.valueOf(1), regex.collectNameOfNamedCaptureWithIndex().get("y"));

        Node replacement = RegexBuilder.buildReplacement("\"<$&>\"");
        TupleDouble<Node> converted = SynthesizerCommonTools.convertCapturingGroupForReplacementToCapturingGroup(regex, replacement);
        // Converting the replacement's groups must leave the $& whole-match reference as written.
        assertEquals("<$&>", converted.snd.toStringForReplacement());
    }

    @Test
    public void matchingAndRewritingKeepWhatTheRegexMeans() {
        // Matching (a) against a from position 0 must give at least one successful result ending
        // at position 1, after the a.
        Set<MatchingResult> results = RegexBuilder.buildPCRE("(a)").execWithHoles(new Empty(), "a", 0, new HashMap<>(), 1);
        assertTrue(results.stream().anyMatch(r -> !r.isFailure() && r.getPosition() == 1), results.toString());

        // Two adjacent .* collapse into one, leaving a single wrapped star before b.
        assertEquals("(?:(?:.)*)b", RegexBuilder.buildPCRE(".*.*b").removeRedundant().toString());

        Map<Integer, TupleDouble<Node>> memo = new HashMap<>();
        RegexBuilder.buildPCRE("a|(b)").approximate(new ApproximationConfig(memo, RegexBuilder.buildPCRE(".*"), new HashSet<>()));
        // The memo starts empty and approximating a|(b) against .* must not add any entry to it.
        assertTrue(memo.isEmpty(), memo.toString());

        assertFalse(RegexBuilder.buildPCRE("a+b*").isTooManyNestedStars());
        // A plus inside a star counts as too many nested stars, while a plus followed by a
        // separate star does not.
        assertTrue(RegexBuilder.buildPCRE("(?:a+)*").isTooManyNestedStars());

        Repeat inner = new Repeat(1, 2, new Char(2, 'a'), 0, 0, ' ', 0, 0, true);
        // Called on the outer repeat, the bounds 3 and 4 reach the nested repeat, which then
        // prints as {3,4}.
        new Repeat(0, 1, inner, 0, 0, ' ', 0, 0, true).setBoundsAndPriorityOfBoundedRepetitions(2, new IntPair(3, 4), true);
        assertEquals("(?:(?:a){3,4})", inner.toString());
    }
}
