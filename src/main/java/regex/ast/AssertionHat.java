/*
 * Models the start anchor "^" as a leaf of the regex syntax tree. It matches only when the
 * position p is 0, consumes nothing and leaves the capture environment as it is; the Z3 encodings
 * return either p or the bot marker with a true constraint. Tree edits and queries walk nodes in
 * pre-order using a shared IntPair counter, and this leaf only advances that counter and then
 * either acts on itself or returns a copy. Rewrites return fresh nodes from deepCopy, which
 * carries node_id, cannotReduce and modifiedFlag.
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

public class AssertionHat extends Node {

    private static final boolean debug_mode = false;

    /**
     * Set only through the two-argument constructor and carried into every copy by deepCopy.
     */
    public boolean cannotReduce = false;

    public AssertionHat(int node_id) {
        this.node_id = node_id;
    }

    public AssertionHat(int node_id, boolean cannotReduce) {
        this.node_id = node_id;
        this.cannotReduce = cannotReduce;
    }

    /**
     * Takes the next pre-order id from p.fst and advances it by one; a leaf has no children to
     * number.
     */
    @Override
    public void initNode_id(IntPair p) {
        node_id = p.fst;
        p.fst = p.fst+1;
    }

    /**
     * Compares before incrementing: on a match the counter stays put and the caller's parent is
     * returned, otherwise the counter moves past this leaf and null tells the caller to keep
     * searching.
     */
    @Override
    public Node getParent(int subTreeId, IntPair ptr, Node parent) {
        if (subTreeId == ptr.fst){
            return parent;
        } else {
            ptr.fst = ptr.fst+1;
            return null;
        }
    }

    /**
     * history is the ancestor path built by enclosing nodes (Atomic appends itself before
     * descending), so i-1 indexes it from its first entry: i = 1 reads history.get(0), and an i
     * past the path length yields null.
     */
    @Override
    public Node getIthParent(int subTreeId, int i, IntPair ptr, List<Node> history) {
        if (subTreeId == ptr.fst) {
            if (i-1 < history.size()) {
                return history.get(i-1);
            } else return null;
        } else {
            ptr.fst = ptr.fst+1;
            return null;
        }
    }

    @Override
    public boolean hasLookarounds() {
        return true;
    }

    /**
     * Returning null at the target tells the parent to drop this anchor; both branches advance the
     * counter so later nodes keep their numbering.
     */
    @Override
    public Node removeNode(int subTreeId, IntPair ptr) {
        if (subTreeId == ptr.fst){
            ptr.fst = ptr.fst+1;
            return null;
        } else {
            ptr.fst = ptr.fst+1;
            return deepCopy();
        }
    }
    /**
     * At the target, Utils.setE is given the operator and this anchor, and the operator takes this
     * node's place in the rebuilt tree.
     */
    @Override
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        if (subTreeId == ptr.fst){
            ptr.fst = ptr.fst+1;
            Utils.setE(unaryOperator, this);
            return unaryOperator;
        } else {
            ptr.fst = ptr.fst+1;
            return deepCopy();
        }
    }

    /**
     * Ignores dir and inLookarounds: at p = 0 it succeeds with the same position and environment,
     * and any other p fails, e.g. p = 3 gives MatchingResult.getFailure().
     */
    @Override
    public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
        if (p == 0) {
            return new MatchingResult(p, environment);
        } else {
            return MatchingResult.getFailure();
        }
    }

    /**
     * Same test as exec, returned as a one-element set to fit the hole-aware matcher's set-valued
     * results.
     */
    @Override
    public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
        Set<MatchingResult> res = new HashSet<>();
        if(p == 0) {
            res.add(new MatchingResult(p, environment));
            return res;
        } else {
            res.add(MatchingResult.getFailure());
            return res;
        }
    }

    /**
     * No character is tested, so the constraint is always ctx.mkTrue(); only the returned position
     * separates success from failure.
     */
    @Override
    public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt) {
        if (p == 0) {
            return new EncodeSummary(p, environment, ctx.mkTrue());
        } else {
            // EncodeInformation.bot marks a failed match position
            return new EncodeSummary(EncodeInformation.bot, null, ctx.mkTrue());
        }
    }

    /**
     * On success the capture map starts empty because an anchor records no group; on failure both
     * maps are null next to the bot marker.
     */
    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, Memoization memo, Context ctx){
        if (p == 0) {
            return new EncodeSummaryWithAllCaps(p, environment, new HashMap<>(), ctx.mkTrue());
        } else {
            return new EncodeSummaryWithAllCaps(EncodeInformationWithAllCaps.bot, null, null, ctx.mkTrue());
        }
    }

    @Override
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        return deepCopy();
    }

    /**
     * A leaf counts only itself: 1 when targetClassName is "AssertionHat", else 0.
     */
    @Override
    public int countNodes(String targetClassName) {
        int count = 0;
        if(getClass().getSimpleName().equals(targetClassName)){
            count += 1;
        }
        return count;
    }

    /**
     * index.fst counts visited nodes of class targetName and index.snd is the wanted occurrence;
     * with snd = 2, the second AssertionHat visited moves fst from 1 to 2 and is swapped for a
     * copy of next.
     */
    @Override
    protected Node replace(String targetName, IntPair index, Node next) {
        if (getClass().getSimpleName().equals(targetName)) {
            index.fst += 1;
            if (index.fst == index.snd) {
                return next.deepCopy();
            } else {
                return deepCopy();
            }
        } else {
            return deepCopy();
        }
    }

    @Override
    public Node replaceAll(String targetName, Node next) {
        if (getClass().getSimpleName().equals(targetName)) {
            return next.deepCopy();
        } else {
            return deepCopy();
        }
    }

    /**
     * Increments before comparing, unlike getParent and removeNode: starting from fst = 0 and snd
     * = 1, the first node visited is the one copied out; null means not found here.
     */
    @Override
    public Node getSubtree(IntPair p){
        p.fst = p.fst + 1;
        if (p.fst == p.snd) {
            return deepCopy();
        } else {
            return null;
        }
    }

    @Override
    public Node replaceSubtree(IntPair p, Node next){
        p.fst = p.fst + 1;
        if (p.fst == p.snd) {
            return next.deepCopy();
        } else {
            return deepCopy();
        }
    }

    @Override
    public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
        return deepCopy();
    }

    /**
     * A CapturingGroupForReplacement on the other side is unwrapped and its child compared
     * instead; two anchors cost 0, and any other pairing costs both sizes, e.g. 1 + 3 = 4 against
     * a three-node tree.
     */
    @Override
    public int _computeDistance(Node r) {
        if (r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
            return _computeDistance(((CapturingGroupForReplacement) r).getE());
        } else if (getClass().getSimpleName().equals(r.getClass().getSimpleName())) {
            return 0;
        } else {
            return treeSize() + r.treeSize();
        }
    }

    @Override
    public int treeSize(){
        return 1;
    }

    @Override
    public void offAllModifiedFlags() {
        modifiedFlag = false;
    }
    /**
     * Replacement by any non-anchor counts as one changed node, the size of this leaf.
     */
    @Override
    public int treeChangeSize(Node after) {
        if (after instanceof AssertionHat){
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * A modified anchor adds nothing to the unchanged part of the tree; an unmodified one adds its
     * size of 1.
     */
    @Override
    public int treeRemainSize() {
        if (modifiedFlag){
            return 0;
        } else {
            return treeSize();
        }
    }
    @Override
    public Node flat() {
        return deepCopy();
    }

    @Override
    public Node flatArray() { return deepCopy(); }


    /**
     * No approximation applies to an anchor, so both members of the pair are separate copies of
     * it.
     */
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
    public Node removeLookarounds(boolean polarity) {
        return deepCopy();
    }

    @Override
    public Node removeRedundant() {
        return deepCopy();
    }


    /**
     * Consumes no characters and matches the empty word, so it is both no-consume and nullable.
     */
    @Override
    public boolean isNoConsume() {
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

    /**
     * A listed node_id wraps a copy of this anchor in a CapturingGroup that reuses node_id and is
     * named "c" + node_id, e.g. "c7".
     */
    @Override
    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
        if (insertedNodeIDs.contains(node_id)) {
            return new CapturingGroup(node_id, deepCopy(), "c" + node_id);
        } else {
            return deepCopy();
        }
    }

    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        if (insertedNodeIDs.containsKey(node_id)) {
            return new CapturingGroup(node_id, deepCopy(), "c" + node_id);
        } else {
            return deepCopy();
        }
    }

    /**
     * Wraps this node itself, not a copy, using capture index base + node_id, e.g. 100 + 7 = 107.
     */
    @Override
    public Node wrapAllSubExpressionsWithCaptures(int base) {
        return new CapturingGroup(node_id_for_inserted_capturing_group, this, base + node_id);
    }

    /**
     * The map is created fresh here, so the result is always the single entry AssertionHat -> 1.
     */
    @Override
    public Map<String, Integer> occurrencesOfEachOperator() {
        Map<String, Integer> count = new HashMap<>();
        String key = this.getClass().getSimpleName();
        if (!count.containsKey(key)) {
            count.put(key, 0);
        }
        int v = count.get(key);
        count.put(key, v + 1);

        return count;
    }

    @Override
    public Node deepCopy() {
        // modifiedFlag is set after construction because neither constructor takes it.
        Node copy = new AssertionHat(node_id, cannotReduce);
        copy.modifiedFlag = modifiedFlag;
        return copy;
    }

    @Override
    public int getUnique_id(){
        return node_id;
    }

    @Override
    public String toString() {
        return "^";
    }

    @Override
    public String toStringForRE2j() {
        return toString();
    }

    @Override
    public String toStringForHash() {
        return toString();
    }

    /**
     * Highlights the anchor only when modifiedFlag is set, placing "^" between Console's begin and
     * end strings.
     */
    @Override
    public String toStringHighlightedModifiedPart() {
        String s = "";
        // 31 is the ANSI code for red text
        if (modifiedFlag) s += Console.beginString(31);
        s += toString();
        if (modifiedFlag) s += Console.endString();
        return s;
    }

    @Override
    public String toStringWithNodeId() {
        return "<" + node_id + "> " + "^";
    }

    @Override
    public String toEditDistanceString() {
        return "^";
    }

    @Override
    public String toTreeString() {
        return "<" + node_id + "> " + "^";
    }
}
