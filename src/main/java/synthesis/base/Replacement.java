/*
 * Produces neighbouring templates of a replacement AST for the same cost-ranked search used for
 * regexes. expandHoles rewrites one hole at a time, either into two holes in sequence or into
 * Empty. addOrReduceHoles turns one reducible node at a time into a hole. Both methods return an
 * empty list unless repairTarget includes the replacement, and both wrap each new Replacement in a
 * Candidate with its cost.
 */
package synthesis.base;

import java.util.ArrayList;
import java.util.List;

import regex.ast.ArraySequence;
import regex.ast.Empty;
import regex.ast.Hole;
import regex.ast.Node;

import synthesis.Problem;
import synthesis.SynthesizerCommonTools;

import util.Utils;

public class Replacement {
    public Node replacement;

    public Replacement(Node replacement) {
        this.replacement = replacement;
    }

    public Node get(){
        return this.replacement;
    }

    public void set(Node replacement){
        this.replacement = replacement;
    }

    public List<Candidate<Replacement>> expandHoles(List<Node> components, int repairTarget) {
        List<Candidate<Replacement>> candidates = new ArrayList<>();
        String holeName = (new Hole()).getClass().getSimpleName();
        if (repairTarget == Problem.repairReplacementOnly || repairTarget == Problem.repairRegexAndReplacement) {
            // n counts holes by class simple name. Holes are addressed 1-based through
            // replace(holeName, i + 1, ...), and each hole yields two candidates: two holes in
            // sequence at cost 2, or Empty at cost 0. For example, two holes give four candidates.
            int n = this.replacement.countNodes(holeName);

            for (int i = 0; i < n; i++) {
                // replacement -> replacement(hole_i -> hole hole)
                Node newTemplateForReplacement = this.replacement.replace(holeName, i + 1, new ArraySequence(0, new Hole(), new Hole()));
                candidates.add(new Candidate<>(new Replacement(newTemplateForReplacement), 2));

                // default replacement option : removing hole
                // replacement -> replacement(hole_i -> empty)
                Node newTemplateForReplacementEmpty = this.replacement.replace(holeName, i + 1, new Empty());
                candidates.add(new Candidate<>(new Replacement(newTemplateForReplacementEmpty), 0));

            }
        }
        return candidates;
    }

    public List<Candidate<Replacement>> addOrReduceHoles(final int repairTarget) {
        List<Candidate<Replacement>> candidates = new ArrayList<>();
        if (repairTarget == Problem.repairReplacementOnly || repairTarget == Problem.repairRegexAndReplacement) {
            int n = this.replacement.treeSize();
            for (int i = 1; i <= n; i++) {
                Node subTree = this.replacement.getSubtree(i);
                // Unlike the regex version, no isModified or anchor check filters nodes here.
                if (SynthesizerCommonTools.reducibleToHole(subTree)) {
                    Node newTemplateForReplacement = this.replacement.replaceSubtree(i, new Hole());
                    int cost = 0;
                    // Cost follows the replaced node's arity: a leaf costs 2, a unary node 1, and
                    // any wider node 0.
                    if (Utils.isNullary(subTree)) {
                        // -> Remove
                        cost = 2;
                    } else if (Utils.isUnary(subTree)) {
                        // -> Move
                        cost = 1;
                    } else {
                        // -> Hole
                        cost = 0;
                    }
                    candidates.add(new Candidate<>(new Replacement(newTemplateForReplacement), cost));
                }
            }
        }
        return candidates;
    }

    @Override
    public String toString() {
        // Printed through toStringForReplacement rather than the AST's toString.
        return this.replacement.toStringForReplacement();
    }

}
