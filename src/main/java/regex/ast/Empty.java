/*
 * Models the regex that matches only the empty string, so matching and both Z3 encodings hand back
 * the incoming position and capture environment unchanged, with a true constraint. Tree edits and
 * lookups share a pre-order protocol. A mutable IntPair counter is threaded through the whole
 * tree, and this leaf advances it by one before any later node is visited. Most rewriting passes
 * return a fresh deep copy, so callers can edit results without touching the source tree. The
 * printers render it as an empty non-capturing group, or as nothing in replacement contexts.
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

import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;

import util.Console;
import util.IntPair;
import util.TupleDouble;
import util.Utils;

public class Empty extends Node {

    private final static boolean debug_mode = false;

    /**
     * Leaves the id at -1 until initNode_id numbers the tree.
     */
    public Empty() {
        this.node_id = -1;
    }

    public Empty(int node_id) {
        this.node_id = node_id;
    }

    /**
     * Takes the next free id from the shared counter and advances it, e.g. p.fst=5 gives node_id 5
     * and leaves p.fst at 6 for the next node visited.
     */
    @Override
    public void initNode_id(IntPair p) {
        this.node_id = p.fst;
        p.fst = p.fst + 1;
    }

    @Override
    public Node getParent(int subTreeId, IntPair ptr, Node parent) {
        if(subTreeId == ptr.fst) {return parent;}
        ptr.fst++;
        return null;
    }

    @Override
    public Node getIthParent(int subTreeId, int i, IntPair ptr, List<Node> history) {
        if(subTreeId == ptr.fst) {
            if(i-1<history.size()) {
                return history.get(i-1);
            } else {
                return null;
            }
        }
        ptr.fst++;
        return null;
    }

    @Override
    public Node removeNode(int subTreeId, IntPair ptr) {
        if(subTreeId == ptr.fst) {
            ptr.fst++;
            return null;
        }
        ptr.fst++;
        return this.deepCopy();
    }

    @Override
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        if(subTreeId == ptr.fst) {
            ptr.fst++;
            Utils.setE(unaryOperator, this);
            return unaryOperator;
        }
        ptr.fst++;
        return this.deepCopy();
    }

    /**
     * Consumes nothing, so it succeeds at p in either direction and leaves captures untouched.
     */
    @Override
    public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
        //(1) 渡されたpのときそのままreturn
        return new MatchingResult(p, environment);
    }

    /**
     * Exactly one result: position p with the given environment.
     */
    @Override
    public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
        Set<MatchingResult> ans = new HashSet<>();
        ans.add(new MatchingResult(p, environment));
        return ans;
    }

    /**
     * The true constraint adds no condition on the string.
     */
    @Override
    public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt) {
        return new EncodeSummary(p, environment, ctx.mkTrue());
    }

    /**
     * No captures are produced here, so the capture map is empty.
     */
    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, Memoization memo, Context ctx) {
        return new EncodeSummaryWithAllCaps(p, environment, new HashMap<>(), ctx.mkTrue());
    }

    @Override
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        return this.deepCopy();
    }

    /**
     * Matches on simple class name, giving 1 only for "Empty" and 0 otherwise.
     */
    @Override
    public int countNodes(String targetClassName) {
        int count = 0;
        if(this.getClass().getSimpleName().equals(targetClassName)) {count++;}
        return count;
    }

    /**
     * index.fst counts target-class nodes seen so far and index.snd picks which one to replace.
     * With snd=2, the first Empty raises fst to 1 and is copied; the second raises it to 2 and
     * becomes a copy of next.
     */
    @Override
    protected Node replace(String targetName, IntPair index, Node next) {
        if(this.getClass().getSimpleName().equals(targetName)) {
            index.fst++;
            if(index.fst == index.snd) {
                return next.deepCopy();
            }
        }
        return this.deepCopy();
    }

    @Override
    public Node replaceAll(String targetName, Node next) {
        if(this.getClass().getSimpleName().equals(targetName)) {return next.deepCopy();}
        return this.deepCopy();

    }

    /**
     * The counter is raised before the comparison; null means the requested position is not this
     * leaf.
     */
    @Override
    public Node getSubtree(IntPair p) {
        p.fst++;
        if(p.fst == p.snd) {return this.deepCopy();}
        return null;
    }

    @Override
    public Node replaceSubtree(IntPair p, Node next) {
        p.fst++;
        if(p.fst == p.snd) {return next.deepCopy();}
        return this.deepCopy();
    }

    @Override
    public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
        return this.deepCopy();
    }

    /**
     * A CapturingGroupForReplacement is looked through to its inner expression. Then the same
     * class costs 0, and any other costs both sizes, e.g. against a 3-node tree 1+3=4.
     */
    @Override
    public int _computeDistance(Node r) {
        if(r.getClass().getSimpleName().equals((new CapturingGroupForReplacement(0)).getClass().getSimpleName())) {
            return this._computeDistance(((CapturingGroupForReplacement) r).getE());
        }

        if(this.getClass().getSimpleName().equals(r.getClass().getSimpleName())) {
            return 0;
        } else {
            return this.treeSize()+r.treeSize();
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

    /**
     * Zero if the replacement is also Empty, else this leaf's size of 1.
     */
    @Override
    public int treeChangeSize(Node after) {
        if(after instanceof Empty) {return 0;} else {return this.treeSize();}
    }

    /**
     * A modified leaf counts as not remaining.
     */
    @Override
    public int treeRemainSize() {
        if(modifiedFlag) {return 0;}
        return 1;
    }

    /**
     * Returns this instance itself, unlike flatArray, which copies.
     */
    @Override
    public Node flat() {
        return this;
    }

    @Override
    public Node flatArray() {
        return this.deepCopy();
    }

    /**
     * Both elements of the pair are independent copies of this node.
     */
    @Override
    public TupleDouble<Node> approximate(ApproximationConfig config) {
        return new TupleDouble<>(this.deepCopy(), this.deepCopy());
    }

    @Override
    public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex) {
        return this.deepCopy();
    }

    @Override
    public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex, Map<Character, String> specialKeywords) {
        return this.deepCopy();
    }

    @Override
    public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
        return this.deepCopy();
    }

    @Override
    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
        return new TupleDouble<>(this.deepCopy(), this.deepCopy());
    }

    @Override
    public Node removeLookarounds(boolean polarity) {
        return this.deepCopy();
    }

    @Override
    public Node removeRedundant() {
        return this.deepCopy();
    }

    /**
     * True because matching never advances the position.
     */
    @Override
    public boolean isNoConsume() {
        return true;
    }

    @Override
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
        return new HashMap<>();
    }

    @Override
    public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
        return this.deepCopy();
    }

    @Override
    public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
        return this.deepCopy();
    }


    /**
     * A selected id wraps a copy in a CapturingGroup named "c" plus the id, e.g. id 7 gives "c7".
     */
    @Override
    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
        if(insertedNodeIDs.contains(node_id)) {
            return new CapturingGroup(node_id, this.deepCopy(), "c"+node_id);
        } else {
            return this.deepCopy();
        }
    }

    /**
     * Only key presence matters; the listed pairs are not used by this leaf.
     */
    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        if(insertedNodeIDs.containsKey(node_id)) {
            return new CapturingGroup(node_id, this.deepCopy(), "c"+node_id);
        } else {
            return this.deepCopy();
        }
    }

    @Override
    public boolean isNullableForPureRegexes() {
        return true;
    }


    /**
     * Wraps this instance, not a copy, with index base plus node_id, e.g. base 100 and id 3 give
     * 103.
     */
    @Override
    public Node wrapAllSubExpressionsWithCaptures(int base) {
        return new CapturingGroup(node_id_for_inserted_capturing_group, this, base + this.node_id);
    }


    /**
     * Copies modifiedFlag too, so highlighting and treeRemainSize survive copying.
     */
    @Override
    public Node deepCopy() {
        Node copy = new Empty(node_id);
        copy.modifiedFlag = modifiedFlag;
        return copy;
    }

    @Override
    public int getUnique_id() {
        return node_id;
    }

    @Override
    public String toString() {
        return "(?:)";
    }

    @Override
    public String toStringForRE2j() {
        return "(?:)";
    }

    @Override
    public String toStringForHash() {
        return this.toString();
    }

    /**
     * Wraps the text in Console.beginString(31) and endString only when the node is marked
     * modified.
     */
    @Override
    public String toStringHighlightedModifiedPart() {
        String s = "";
        if(modifiedFlag) {s += Console.beginString(31);}
        s += this.toString();
        if(modifiedFlag) {s += Console.endString();}
        return s;
    }

    /**
     * Empty in replacement output, since nothing is matched.
     */
    @Override
    public String toStringForReplacement() {
        return "";
    }

    @Override
    public String toStringForReplacementValidation() {
        return "";
    }

    /**
     * Prints the id and epsilon, e.g. "<4> ε ".
     */
    @Override
    public String toStringWithNodeId() {
        return "<" + node_id +"> \u03b5 ";
    }

    @Override
    public String toEditDistanceString() {
        return "";
    }


    @Override
    public String toTreeString() {
        return "<" + node_id +"> \u03b5 ";
    }

}
