/*
 * Builds a replacement template of the form a, hole, c and expands its hole with the component set
 * named R3. For each candidate it prints the tree before and after flatArray(). The static initial
 * regex and replacement on SynthesizerCommonTools are set to Empty first, because the expansion
 * reads that shared state. The last line only demonstrates Console.paint on a fragment.
 */
package debug;

import com.microsoft.z3.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import regex.ast.ArraySequence;
import regex.ast.Char;
import regex.ast.Empty;
import regex.ast.Hole;
import regex.ast.Node;

import synthesis.SynthesizerCommonTools;
import synthesis.base.Candidate;
import synthesis.base.Replacement;

import util.Console;

public class ConstraintGeneratorTest {
    public static void main(String[] args) {
        Context ctx = new Context(new HashMap<>());

        // The shared statics must be assigned before expandHoles runs, since the expansion tools
        // are read through this class.
        SynthesizerCommonTools.initialRegex = new Empty();
        SynthesizerCommonTools.initialReplacement = new Empty();
        List<Node> arr = new ArrayList<>();
        arr.add(new Char(0,'a'));
        // The single hole in the middle is the only position expandHoles can fill, so every
        // candidate keeps the leading 'a' and trailing 'c'.
        arr.add(new Hole());
        arr.add(new Char(0,'c'));

        Node seq = new ArraySequence(0, arr);
        Replacement rep = new Replacement(seq);

        // The second argument 0 is passed through unchanged to the expansion.
        List<Candidate<Replacement>> tmp = rep.expandHoles(SynthesizerCommonTools.getComponentsOfR3() ,0);

        System.out.println("[*] n = "+tmp.size());
        for (int i = 0; i < tmp.size(); i++) {
            System.out.println("  [BEFORE] "+ tmp.get(i).getValue().get().toTreeString());
            // flatArray() is printed next to the raw tree so nested array sequences produced by
            // the expansion can be compared against their flattened form.
            System.out.println("  [AFTERE]"+tmp.get(i).getValue().get().flatArray().toTreeString());
            System.out.println("");
        }

        System.out.println("ab"+ Console.paint("xyz", 31)+"cd");


    }
}
