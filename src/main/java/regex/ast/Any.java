/*
 * Represents the single-character wildcard as a leaf of the regex syntax tree. Matching,
 * hole-aware execution and the Z3-based encodings each consume exactly one character in the given
 * direction, or fail at the string's edge, and never constrain which character it is. The
 * tree-editing methods share a preorder counter passed in an IntPair, and each leaf advances it
 * once, so a subtree id or an index names a position in that walk. Rewriting passes return deep
 * copies rather than this instance, except wrapAllSubExpressionsWithCaptures, which wraps the node
 * itself.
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
import synthesis.EncodeKey;
import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.EncodeValue;
import synthesis.Optimization;
import synthesis.SeparatedEncodeSummary;

import util.Console;
import util.IntPair;
import util.TupleDouble;
import util.Utils;

public class Any extends Node {
    
    private static final boolean debug_mode = false;

    public Any(int node_id) {
        this.node_id = node_id;
    }

    public Any(int node_id, boolean modifiedFlag) {
        this.node_id = node_id;
        this.modifiedFlag = modifiedFlag;
    }
    
    @Override
    public void initNode_id(IntPair p) {
        // Takes the next id from the shared counter and advances it, so ids follow the order of
        // the walk.
        this.node_id = p.fst;
        p.fst++;
    }

    @Override
    public Node getParent(int subTreeId, IntPair ptr, Node parent) {
        // Returns the caller-supplied parent when the counter equals the requested id; otherwise
        // the counter moves past this leaf so later nodes see their own positions.
        if (subTreeId == ptr.fst) return parent;
        ++ptr.fst;
        return null;
    }

    @Override
    public Node getIthParent(int subTreeId, int i, IntPair ptr, List<Node> history) {
        // i is taken as 1-based into history: i = 1 yields history.get(0), and null comes back
        // when history has fewer than i entries.
        if (subTreeId == ptr.fst) return i - 1 < history.size() ? history.get(i - 1) : null;
        ++ptr.fst;
        return null;
    }

    @Override
    public Node removeNode(int subTreeId, IntPair ptr) {
        // The target leaf is dropped by returning null, and the counter still advances so ids
        // after it keep lining up.
        if (subTreeId == ptr.fst) {
            ++ptr.fst;
            return null;
        }
        ++ptr.fst;
        return this.deepCopy();
    }

    @Override
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        if (subTreeId == ptr.fst) {
            ++ptr.fst;
            // The operator is given a copy, not this instance, so the original tree is left
            // untouched.
            Utils.setE(unaryOperator, this.deepCopy());
            return unaryOperator;
        }
        ++ptr.fst;
        return this.deepCopy();
    }

    @Override
    public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
        // TODO: modifying here to speed up??
        if (dir == forward) {
            // Forward from p consumes w.charAt(p) whatever it is: p = 2 in "abc" gives 3, while p
            // = 3 fails.
            if (p < w.length()) return new MatchingResult(p + 1, environment);
        }
        else {
            // Backward consumes the character before p, so p = 1 gives 0 and p = 0 fails.
            if (p - 1 >= 0) return new MatchingResult(p - 1, environment);
        }
        return MatchingResult.getFailure();
    }

    @Override
    public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
        // Same decision as exec, wrapped in a set; this leaf always yields one element, either a
        // success or the failure result.
        if (dir == forward) {
            if (p < w.length()) {
                Set<MatchingResult> res = new HashSet<>();
                res.add(new MatchingResult(p + 1, environment));
                return res;
            }
        }
        else {
            if (p - 1 >= 0) {
                Set<MatchingResult> res = new HashSet<>();
                res.add(new MatchingResult(p - 1, environment));
                return res;
            }
        }
        Set<MatchingResult> res = new HashSet<>();
        res.add(MatchingResult.getFailure());
        return res;
    }

    @Override
    public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt) {
        // The global counter is bumped on every call, including calls that end in failure.
        Node.counter += 1;
        if (dir == forward) {
            // There is no choice to make, so the path condition is just true; failure is marked by
            // the bot position with a null environment.
            if (p < w.length()) return new EncodeSummary(p + 1, environment, ctx.mkTrue());
        }
        else {
            if (p - 1 >= 0) return new EncodeSummary(p - 1, environment, ctx.mkTrue());
        }
        return new EncodeSummary(EncodeInformation.bot, null, ctx.mkTrue());
    }

    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, Memoization memo, Context ctx) {
        if (dir == forward) {
            if (p < w.length()) return new EncodeSummaryWithAllCaps(p + 1, environment, new HashMap<>(), ctx.mkTrue());
        }
        else {
            if (p - 1 >= 0) return new EncodeSummaryWithAllCaps(p - 1, environment, new HashMap<>(), ctx.mkTrue());
        }
        return new EncodeSummaryWithAllCaps(EncodeInformationWithAllCaps.bot, null, null, ctx.mkTrue());
    }

    @Override
    public SeparatedEncodeSummary encodeWithAllCapturesV2(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, Memoization memo, Context ctx) {
        if (dir == forward) {
            if (p < w.length()) {
                Map<Integer, IntPair> mpFAC = new HashMap<>();
                // Records the consumed span under this node's id, e.g. p = 4 gives (4, 5), so
                // callers can recover where the wildcard matched.
                mpFAC.put(this.node_id, new IntPair(p, p + 1));

                return new SeparatedEncodeSummary(
                    new EncodeKey(p + 1, environment), new EncodeValue(mpFAC, ctx.mkTrue())
                );
            }
        }
        else {
            if (p - 1 >= 0) {
                Map<Integer, IntPair> mpFAC = new HashMap<>();
                // Backward, the span is stored as (p - 1, p), keeping the lower bound first.
                mpFAC.put(this.node_id, new IntPair(p - 1, p));

                return new SeparatedEncodeSummary(
                    new EncodeKey(p - 1, environment), new EncodeValue(mpFAC, ctx.mkTrue())
                );
            }
        }
        // Here failure is signalled by null rather than a bot summary, so callers must check for
        // it.
        return null;
    }

    @Override
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        return this.deepCopy();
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
            // index.fst counts matching nodes seen so far and index.snd is the 1-based occurrence
            // to replace; with (0, 2), the first Any is kept and the second is replaced.
            ++index.fst;
            if (index.fst == index.snd) {
                return next.deepCopy();
            }
        }
        return this.deepCopy();
    }

    @Override
    public Node replaceAll(String targetName, Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) return next.deepCopy();
        return this.deepCopy();
    }

    @Override
    public Node getSubtree(IntPair p) {
        // Incrementing before the test makes p.snd a 1-based preorder position: a root leaf is
        // returned for p = (0, 1).
        ++p.fst;
        if (p.fst == p.snd) {
            return this.deepCopy();
        }
        return null;
    }

    @Override
    public Node replaceSubtree(IntPair p, Node next) {
        ++p.fst;
        if (p.fst == p.snd) {
            return next.deepCopy();
        }
        return this.deepCopy();
    }

    @Override
    public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
        return this.deepCopy();
    }

    @Override
    public int _computeDistance(Node r) {
        // A replacement capture on the other side is unwrapped and its content compared instead,
        // so the wrapper adds no distance.
        if (r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
            return _computeDistance(((CapturingGroupForReplacement) r).getE());
        }
        if (this.getClass().getSimpleName().equals(r.getClass().getSimpleName())) return 0;
        // Different kinds cost both sizes, e.g. against a three-node tree the distance is 1 + 3 =
        // 4.
        return this.treeSize() + r.treeSize();
    }

    @Override
    public int treeSize() {
        return 1;
    }

    @Override
    public void offAllModifiedFlags() {
        this.modifiedFlag = false;
    }

    @Override
    public int treeChangeSize(Node after) {
        // Any other wildcard counts as unchanged, whatever its node id or modified flag.
        if (after instanceof Any) return 0;
        return 1;
    }

    @Override
    public int treeRemainSize() {
        // A modified leaf adds nothing to the retained size.
        if (this.modifiedFlag) return 0; 
        return 1;
    }

    @Override
    public Node flat() {
        return this.deepCopy();
    }

    @Override
    public Node flatArray() {
        return this.deepCopy();
    }

    @Override
    public TupleDouble<Node> approximate(ApproximationConfig config) {
        // No approximation is needed, so both sides of the pair are plain copies.
        return new TupleDouble<>(this.deepCopy(), this.deepCopy());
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

    @Override
    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
        // The group keeps this node's id and is named "c" plus the id, e.g. "c7".
        if (insertedNodeIDs.contains(this.node_id)) {
            return new CapturingGroup(this.node_id, this.deepCopy(), "c" + this.node_id);
        }
        return this.deepCopy();
    }
    
    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        if (insertedNodeIDs.containsKey(this.node_id)) {
            // A leaf has no array positions, so its entry is expected to map to null.
            assert insertedNodeIDs.get(this.node_id) == null;
            return new CapturingGroup(this.node_id, this.deepCopy(), "c" + this.node_id);
        }
        return this.deepCopy();
    }

    @Override
    public boolean isNullableForPureRegexes() {
        // It always consumes one character, so it never matches the empty string.
        return false;
    }

    @Override
    public Node wrapAllSubExpressionsWithCaptures(int base) {
        // Wraps this very instance, not a copy; the group index is base plus node id, e.g. base 10
        // and id 3 give 13.
        return new CapturingGroup(node_id_for_inserted_capturing_group, this, base + this.node_id);
    }

    @Override
    public Node deepCopy() {
        // Both the id and the modified flag are kept, so copies stay traceable to their source
        // nodes.
        return new Any(this.node_id, this.modifiedFlag);
    }

    @Override
    public int getUnique_id() {
        return this.node_id;
    }

    @Override
    public String toString() {
        return ".";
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
        // Only modified nodes are painted when highlighting.
        if (this.modifiedFlag) return Console.paint(toString(), 41);
        return toString();        
    }
    
    @Override
    public String toStringWithNodeId() {
        return "<" + this.node_id + "> . ";
    }

    @Override
    public String toEditDistanceString() {
        return ".";
    }
    
    @Override
    public String toTreeString() {
        return "<" + this.node_id + "> .";
    }
}
