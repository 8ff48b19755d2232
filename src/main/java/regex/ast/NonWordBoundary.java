/*
 * Implements the non-word-boundary assertion as a leaf of the regex tree. It succeeds at position
 * p only when the characters on both sides of p are both ASCII word characters or both are not,
 * and it consumes nothing. Plain matching, hole-aware matching and both SMT encodings share the
 * same left/right test through isWordChar and return p unchanged. Tree-editing methods walk in DFS
 * preorder and advance a counter held in a caller-supplied IntPair by one for this leaf, so one
 * IntPair must be threaded across the whole traversal. Having no children, most transformations
 * just return a deep copy.
 */
package regex.ast;

import com.microsoft.z3.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.utils.ApproximationConfig;
import regex.encode.Memoization;
import regex.matcher.MatchingResult;

import synthesis.EncodeInformation;
import synthesis.EncodeInformationWithAllCaps;
import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;

import util.Console;
import util.IntPair;
import util.TupleDouble;
import util.Utils;

public class NonWordBoundary extends Node {
    private static final boolean debug_mode = false;


    public NonWordBoundary(int node_id) {
        this.node_id = node_id;
    }

    @Override
    public void initNode_id(IntPair p) {
        // Takes the current preorder counter as this node's id and advances it, so the next
        // visited node gets the following id.
        this.node_id = p.fst;
        p.fst++;
    }

    @Override
    public Node getParent(int subTreeId, IntPair ptr, Node parent) {
        //DFS preorder
        if (subTreeId == ptr.fst) return parent;
        // Not the target: this leaf still counts one preorder position so the caller's later
        // comparisons stay aligned.
        ptr.fst++;
        return null;
    }

    @Override
    public Node getIthParent(int subTreeId, int i, IntPair ptr, List<Node> history) {
        //DFS preorder
        if (subTreeId == ptr.fst) {
            // i counts from 1 into the ancestor history; asking for more ancestors than were
            // recorded yields null.
            if ((i - 1) < history.size()) return history.get(i - 1);
            else return null;
        }
        ptr.fst++;
        return null;
    }

    @Override
    public Node removeNode(int subTreeId, IntPair ptr) {
        //DFS preorder
        if (subTreeId == ptr.fst) {
            // Returning null tells the parent to drop this child, while the counter still moves
            // past it.
            ptr.fst++;
            return null;
        }
        ptr.fst++;
        return deepCopy();
    }

    @Override
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        //DFS preorder
        if (subTreeId == ptr.fst) {
            ptr.fst++;
            // The given operator receives this node as its operand through Utils.setE and takes
            // this node's place.
            Utils.setE(unaryOperator, this);
            return unaryOperator;
        }
        ptr.fst++;
        return deepCopy();
    }

    @Override
    public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
        // Left looks at p-1 and right at p, and out-of-range positions count as non-word. For
        // w="ab", p=1 both sides are word characters, so it matches at 1; for w="a ", p=1 they
        // differ and it fails; for an empty w at p=0 both are false and it matches.
        boolean resultL = isWordChar(w, p - 1);
        boolean resultR = isWordChar(w, p);
        // The test is simply resultL == resultR.
        if ((resultL && resultR) || (!resultL && !resultR)) return new MatchingResult(p, environment);
        else return MatchingResult.getFailure();
    }

    @Override
    public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
        Set<MatchingResult> ans = new HashSet<>();
        boolean resultL = isWordChar(w, p - 1);
        boolean resultR = isWordChar(w, p);
        // Rebuilt entry by entry so the result does not hold the caller's map object; the IntPair
        // values themselves are shared.
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : environment.keySet()) tmp_environment.put(i, environment.get(i));

        // The set always holds exactly one element, either the success at p or the failure result.
        if ((resultL && resultR) || (!resultL && !resultR)) ans.add(new MatchingResult(p, tmp_environment));
        else ans.add(MatchingResult.getFailure());

        return ans;
    }

    //ASCII
    private boolean isWordChar(String w, int p) {
        // Treating positions outside [0, length) as non-word makes both ends of the string behave
        // as non-word neighbours.
        if (0 <= p && p < w.length()) {
            char c = w.charAt(p);
            if (Utils.isTheASCIIWordCharacter(c)) return true;
            return false;
        }
        return false;
    }


    @Override
    public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt) {
        boolean resultL = isWordChar(w, p - 1);
        boolean resultR = isWordChar(w, p);
        // The constraint is constant true because success depends only on the concrete w and p,
        // not on any solver variable; failure is signalled by EncodeInformation.bot.
        if ((resultL && resultR) || (!resultL && !resultR)) return new EncodeSummary(p, environment, ctx.mkTrue());
        else return new EncodeSummary(EncodeInformation.bot, null, ctx.mkTrue());
    }

    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, Memoization memo, Context ctx) {
        boolean resultL = isWordChar(w, p - 1);
        boolean resultR = isWordChar(w, p);
        // No capturing group lies inside this node, so the captures map is empty.
        if ((resultL && resultR) || (!resultL && !resultR))
            return new EncodeSummaryWithAllCaps(p, environment, new HashMap<>(), ctx.mkTrue());
        else return new EncodeSummaryWithAllCaps(EncodeInformationWithAllCaps.bot, null, null, ctx.mkTrue());
    }

    @Override
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        return deepCopy();
    }


    @Override
    public int countNodes(String targetClassName) {
        int count = 0;
        if (this.getClass().getSimpleName().equals(targetClassName)) count++;
        return count;
    }

    @Override
    protected Node replace(String targetName, IntPair index, Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) {
            // index.fst counts matching occurrences seen so far and index.snd names the one to
            // replace. With snd=2, the first NonWordBoundary raises fst to 1 and is kept, and the
            // second raises it to 2 and is replaced.
            index.fst++;
            if (index.fst == index.snd) return next.deepCopy();
        }
        return deepCopy();
    }

    @Override
    public Node replaceAll(String targetName, Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) return next.deepCopy();
        return deepCopy();
    }

    @Override
    public Node getSubtree(IntPair p) {
        // The counter is raised before the comparison, so this leaf is returned when fst arrives
        // equal to snd-1.
        p.fst++;
        if (p.fst == p.snd) return this.deepCopy();
        else return null;
    }

    @Override
    public Node replaceSubtree(IntPair p, Node next) {
        p.fst++;
        if (p.fst == p.snd) return next.deepCopy();
        else return deepCopy();
    }


    @Override
    public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
        return deepCopy();
    }

    @Override
    public int _computeDistance(Node r) {
        // A CapturingGroupForReplacement on the other side is unwrapped and compared through its
        // inner expression. Otherwise the same node kind costs 0 and any other costs both sizes
        // summed, e.g. 1 + 3 = 4 against a three-node tree.
        if (r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
            return _computeDistance(((CapturingGroupForReplacement) r).getE());
        } else {
            if (this.getClass().getSimpleName().equals(r.getClass().getSimpleName())) return 0;
            else return treeSize() + r.treeSize();
        }
    }


    @Override
    public int treeSize() {
        return 1;
    }

    @Override
    public void offAllModifiedFlags() {
        modifiedFlag = false;
    }

    @Override
    public int treeChangeSize(Node after) {
        // Any NonWordBoundary counts as unchanged; every other kind costs one edit.
        if (after instanceof NonWordBoundary) return 0;
        return 1;
    }

    @Override
    public int treeRemainSize() {
        // A modified node no longer counts toward the part of the tree that remained.
        if (modifiedFlag) return 0;
        return 1;
    }

    @Override
    public Node flat() {
        return deepCopy();
    }

    @Override
    public Node flatArray() {
        return deepCopy();
    }

    @Override
    public TupleDouble<Node> approximate(ApproximationConfig config) {
        return new TupleDouble<>(deepCopy(), deepCopy());
    }

    @Override
    public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
        return deepCopy();
    }

    @Override
    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
        return new TupleDouble<>(deepCopy(), deepCopy());
    }

    @Override
    public boolean hasLookarounds() {
        // The boundary counts as a lookaround-like assertion here, though removeLookarounds leaves
        // it in place.
        return true;
    }

    @Override
    public Node removeLookarounds(boolean polarity) {
        return deepCopy();
    }


    @Override
    public Node removeRedundant() {
        return deepCopy();
    }

    @Override
    public boolean isNoConsume() {
        // Zero-width, so it always counts as non-consuming and nullable.
        return true;
    }

    @Override
    public boolean isNullableForPureRegexes() {
        return true;
    }

    @Override
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
        return new HashMap<>();
    }

    @Override
    public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
        return deepCopy();
    }

    @Override
    public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
        return deepCopy();
    }

    @Override
    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
        // Selected ids are wrapped in a capturing group named "c" followed by the id.
        if (insertedNodeIDs.contains(node_id))
            return new CapturingGroup(node_id, deepCopy(), "c" + node_id);
        else return deepCopy();
    }

    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        if (insertedNodeIDs.containsKey(node_id))
            return new CapturingGroup(node_id, deepCopy(), "c" + node_id);
        else return deepCopy();
    }

    @Override
    public Node wrapAllSubExpressionsWithCaptures(int base) {
        // The group number is base plus this node's id, and the wrapper holds this instance, not a
        // copy.
        return new CapturingGroup(node_id_for_inserted_capturing_group, this, base + node_id);
    }

    @Override
    public Map<String, Integer> occurrencesOfEachOperator() {
        Map<String, Integer> count = new HashMap<>();
        String key = this.getClass().getSimpleName();
        // The map is new on each call, so the count for this class name is always 1.
        if (!count.containsKey(key)) count.put(key, 0);
        int v = count.get(key);
        count.put(key, v + 1);
        return count;
    }

    @Override
    public Node deepCopy() {
        Node copy = new NonWordBoundary(node_id);
        // The copy keeps both the id and the modified flag, so highlighting and treeRemainSize
        // behave the same on it.
        copy.modifiedFlag = modifiedFlag;
        return copy;
    }

    @Override
    public int getUnique_id() {
        return node_id;
    }

    @Override
    public String toString() {
        // The Java literal produces two backslashes before B.
        return "\\\\B";
    }

    @Override
    public String toStringForRE2j() {
        return toString();
    }

    @Override
    public String toStringForHash() {
        return toString();
    }

    @Override
    public String toStringHighlightedModifiedPart() {
        String s = "";
        // Only modified nodes are wrapped in the Console begin/end markers.
        if (modifiedFlag) s += Console.beginString(31);
        s += this.toString();
        if (modifiedFlag) s += Console.endString();
        return s;
    }

    @Override
    public String toStringWithNodeId() {
        // The node id is shown in angle brackets before the assertion text.
        return "<" + node_id + "> " + "\\\\B";
    }

    @Override
    public String toEditDistanceString() {
        return "\\\\B";
    }

    @Override
    public String toTreeString() {
        return "<" + node_id + "> " + "\\\\B";
    }

}
