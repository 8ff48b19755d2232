/*
 * Parses the fixed pattern a(?:bc)d into an AST and prints every subtree by its 1-based index, up
 * to treeSize(). It then encodes a match of the whole input "abcd" with a fresh Z3 context. For
 * each successful encoding, it converts the capture environment into per-index capture information
 * and prints it, so the indices shown match the subtree listing printed first.
 */
package debug;

import com.microsoft.z3.Context;

import java.util.HashMap;
import java.util.Map;

import regex.ast.Node;
import regex.parser.RegexBuilder;

import synthesis.EncodeInformationWithAllCaps;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.constraintgenerators.CaptureInformation;
import synthesis.constraintgenerators.ConstraintGeneratorForHandlingHoleWithBackreferenceAndCaptureInsertion;

import util.IntPair;

public class ConstraintGeneratorForReplacementTest {
    public static void main(String[] args) {
        Node regex1 = RegexBuilder.buildPCREWithArraySeqAndChoice("a(?:bc)d");
        System.out.println("regex = "+regex1);
        // Subtree indices run from 1 to treeSize() inclusive, so the same indices can be matched
        // against the keys printed later.
        for (int i = 1; i <= regex1.treeSize(); i++) {
            System.out.println("  -- " + i + " " + regex1.getSubtree(i).getClass().getSimpleName());
        }

        String input = "abcd";

        Map<String, String> cfg = new HashMap<>();
        Context ctx = new Context(cfg);

        // Encodes matching against the input starting at position 0 and collects every successful
        // way the regex can consume it, with all capture positions recorded.
        EncodeSummaryWithAllCaps tmp = regex1.encodeWithAllCaptures(input, 0, ctx);
        System.out.println("tmp = "+tmp.getSucceeds());

        for (EncodeInformationWithAllCaps info : tmp.getSucceeds()) {
            System.out.println("info = " + info);

            // Keys are node indices and each IntPair holds the span recorded for that node in this
            // particular successful encoding.
            Map<Integer, IntPair> mp = info.getEnvironmentForAllCaps();

            // Needs the same regex tree and input as the encoding so the index-to-span pairs can
            // be turned into capture information for the array operator.
            Map<Integer, CaptureInformation> mp2 = ConstraintGeneratorForHandlingHoleWithBackreferenceAndCaptureInsertion.convertEnvToEnvForArrayOperator(mp, regex1, input);

            System.out.println("* ---");
            for (Integer index : mp2.keySet()) {
                System.out.println("  "+index+" : "+mp2.get(index));
            }
        }

    }
}
