/*
 * Represents an unknown subexpression in the regex syntax tree as a leaf with no children. The
 * matcher lets it consume any number of characters, while both SMT encodings let it consume
 * exactly one character, guarded by a Boolean variable built from the hole index and that
 * character, so a solver can choose which characters it accepts. Tree edits walk nodes in preorder
 * with a shared IntPair counter that each hole advances by one. Most transformations just return a
 * deep copy, and numbering comes either from constructors or from the shared Node.holeId counter.
 */
package regex.ast;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.utils.ApproximationConfig;
import regex.encode.Memoization;
import regex.matcher.MatchingResult;
import regex.matcher.State;
import regex.parser.RegexBuilder;

import synthesis.EncodeInformation;
import synthesis.EncodeInformationWithAllCaps;
import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;

import util.Console;
import util.IntPair;
import util.Single;
import util.TupleDouble;
import util.Utils;

public class Hole extends Node {
    /**
     * -1 marks an unnumbered hole, which the string forms print as a bare box; other values come
     * from constructors, setIndex or Node.holeId.
     */
    private int index;

    public Hole() {
        this.index = -1;
    }

    public Hole(int index) {
        this.index = index;
    }

    public Hole(int node_id, int index) {
        this.node_id = node_id;
        this.index = index;
    }

    public Hole(int node_id, int index, boolean modifiedFlag) {
        this.node_id = node_id;
        this.index = index;
        this.modifiedFlag = modifiedFlag;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public void initNode_id(IntPair p) {
        // Takes the current counter value as this node's id and bumps it, so a hole uses exactly
        // one id in the preorder numbering.
        this.node_id = p.fst;
        p.fst = p.fst + 1;
    }

    @Override
    public Node getParent(int subTreeId, IntPair ptr, Node parent) {
        // ptr.fst is the preorder id of this node; on a match the caller-supplied parent is
        // returned, otherwise the counter skips this leaf and null means "not found here".
        if (subTreeId == ptr.fst) {
            return parent;
        }

        ptr.fst = ptr.fst + 1;
        return null;
    }

    @Override
    public Node getIthParent(int subTreeId, int i, IntPair ptr, List<Node> history) {
        if (subTreeId == ptr.fst) {
            // i counts from 1, so i = 1 reads history.get(0); if history holds fewer than i nodes
            // the result is null.
            if (i - 1 < history.size()) {
                return history.get(i - 1);
            } else {
                return null;
            }
        }

        ptr.fst = ptr.fst + 1;
        return null;
    }

    @Override
    public Node removeNode(int subTreeId, IntPair ptr) {
        // Returning null lets the parent drop this hole; the counter still advances so ids of
        // later nodes stay aligned.
        if (subTreeId == ptr.fst) {
            ptr.fst = ptr.fst + 1;
            return null;
        }

        ptr.fst = ptr.fst + 1;
        return this.deepCopy();
    }

    @Override
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        // The operator receives a copy of this hole as its operand and is returned in the hole's
        // place.
        if (subTreeId == ptr.fst) {
            ptr.fst = ptr.fst + 1;
            Utils.setE(unaryOperator, this.deepCopy());
            return unaryOperator;
        }

        ptr.fst = ptr.fst + 1;
        return this.deepCopy();
    }

    @Override
    public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
        // Results are memoised in the shared table keyed by node, rc, position, environment and
        // direction.
        State key = new State(this, rc, p, environment, dir);

        if (Node.execWithHolesMemoTable.containsKey(key)) {
            return Node.execWithHolesMemoTable.get(key);
        }

        // Builds a fresh map with the same entries, so results do not hold the caller's map
        // object.
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : environment.keySet()) {
            tmp_environment.put(i, environment.get(i));
        }

        Set<MatchingResult> ans = new HashSet<>();
        int nextP = p;
        // One result per end position from p to w.length(), ignoring dir; for w = "abc" and p = 1
        // the ends are 1, 2 and 3.
        while (nextP <= w.length()) {
            ans.add(new MatchingResult(nextP, tmp_environment));
            ++nextP;
        }

        // The table stores deep copies, so later changes to the returned results do not alter the
        // cached entry.
        Set<MatchingResult> copyAns = new HashSet<>();
        for (MatchingResult tmp : ans) {
            copyAns.add(tmp.deepCopy());
        }
        Node.execWithHolesMemoTable.put(key, copyAns);
        return ans;
    }

    @Override
    public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir,
                                boolean inLookarounds, Context ctx, Optimization opt) {
        ++Node.counter;

        // Forward reads w.charAt(p) and moves to p + 1; backward reads the character before p and
        // moves to p - 1. Z3 returns the same constant for the same name in one Context, so hole 2
        // reading 'a' always yields v_2^a wherever it occurs. Success is guarded by v, failure by
        // its negation.
        if (dir == forward) {
            if (p < w.length()) {
                BoolExpr v = ctx.mkBoolConst("v_" + this.index + "^" + w.charAt(p));
                EncodeSummary res = new EncodeSummary();
                res.addSucceeds(new EncodeInformation(p + 1, environment, v));
                res.addFailures(new EncodeInformation(EncodeInformation.bot, null, ctx.mkNot(v)));
                return res;
            }
        } else {
            if (p - 1 >= 0) {
                BoolExpr v = ctx.mkBoolConst("v_" + this.index + "^" + w.charAt(p - 1));
                EncodeSummary res = new EncodeSummary();
                res.addSucceeds(new EncodeInformation(p - 1, environment, v));
                res.addFailures(new EncodeInformation(EncodeInformation.bot, null, ctx.mkNot(v)));
                return res;
            }
        }

        // With no character left in the chosen direction (forward at p == w.length(), backward at
        // p == 0), the hole can only fail, and does so unconditionally.
        return new EncodeSummary(EncodeInformation.bot, null, ctx.mkTrue());
    }

    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment,
                                                          int dir, Memoization memo, Context ctx) {
        // Mirrors encode, but a success carries an empty capture map because a hole holds no
        // groups, and a failure carries null environment and captures.
        ++Node.counter;

        if (dir == forward) {
            if (p < w.length()) {
                BoolExpr v = ctx.mkBoolConst("v_" + this.index + "^" + w.charAt(p));
                EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();
                res.addSucceeds(new EncodeInformationWithAllCaps(p + 1, environment, new HashMap<>(), v));
                res.addFailures(new EncodeInformationWithAllCaps(EncodeInformationWithAllCaps.bot, null, null, ctx.mkNot(v)));
                return res;
            }
        } else {
            if (p - 1 >= 0) {
                BoolExpr v = ctx.mkBoolConst("v_" + this.index + "^" + w.charAt(p - 1));
                EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();
                res.addSucceeds(new EncodeInformationWithAllCaps(p - 1, environment, new HashMap<>(), v));
                res.addFailures(new EncodeInformationWithAllCaps(EncodeInformationWithAllCaps.bot, null, null, ctx.mkNot(v)));
                return res;
            }
        }

        return new EncodeSummaryWithAllCaps(EncodeInformationWithAllCaps.bot, null, null, ctx.mkTrue());
    }

    @Override
    public int countNodes(String targetClassName) {
        int count = 0;

        // Compares the runtime simple class name, so a plain hole counts 1 only for "Hole".
        if (this.getClass().getSimpleName().equals(targetClassName)) {
            ++count;
        }

        return count;
    }

    @Override
    protected void setHoleIndexPrivateOnly() {
        // Hands out the next value of the shared Node.holeId and increments it, so holes are
        // numbered in call order.
        this.index = Node.holeId;
        ++Node.holeId;
    }

    @Override
    public boolean hasHole() {
        return true;
    }

    @Override
    protected Node replace(String targetName, IntPair index, Node next) {
        // index.fst counts matching nodes seen so far and index.snd is the wanted ordinal; with
        // snd = 2 the first hole moves fst to 1 and copies itself, the second moves it to 2 and is
        // replaced.
        if (this.getClass().getSimpleName().equals(targetName)) {
            index.fst = index.fst + 1;
            if (index.fst == index.snd) {
                return next.deepCopy();
            }
        }

        return this.deepCopy();
    }

    @Override
    public Node replaceAll(String targetName, Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) {
            return next.deepCopy();
        }

        return this.deepCopy();
    }

    @Override
    public Node getSubtree(IntPair p) {
        // The counter advances before the test, so a hole matches when the incremented value
        // equals p.snd; otherwise null tells the caller to keep searching.
        p.fst = p.fst + 1;

        if (p.fst == p.snd) {
            return this.deepCopy();
        }

        return null;
    }

    @Override
    public Node replaceSubtree(IntPair p, Node next) {
        p.fst = p.fst + 1;

        // Uses the same counting as getSubtree: only the node whose incremented id equals p.snd is
        // swapped for a copy of next.
        if (p.fst == p.snd) {
            return next.deepCopy();
        } else {
            return this.deepCopy();
        }
    }

    @Override
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        return this.deepCopy();
    }

    @Override
    public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
        return this.deepCopy();
    }

    @Override
    public int _computeDistance(Node r) {
        // A CapturingGroupForReplacement on the other side is unwrapped and its inner expression
        // compared instead.
        if (r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
            return _computeDistance(((CapturingGroupForReplacement)(r)).getE());
        }

        if (this.getClass().getSimpleName().equals(r.getClass().getSimpleName())) {
            return 0;
        }

        // Different node kinds cost deleting this tree plus inserting all of r; two holes cost 0.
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
        // Becoming any hole costs nothing; anything else costs this node's size of 1.
        if (after instanceof Hole) {
            return 0;
        } else {
            return this.treeSize();
        }
    }

    @Override
    public int treeRemainSize() {
        // A node flagged as modified counts as not kept; otherwise it contributes 1 kept node.
        if (this.modifiedFlag) {
            return 0;
        } else {
            return 1;
        }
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
        Node approximateExpression = config.approximateExpression;

        // The hole index reserved by Backreference is widened to .*, every other hole takes a copy
        // of the configured expression, and the second element is always a Failure node.
        if (this.index == Backreference.holeOfBackreference) {
            return new TupleDouble<>(RegexBuilder.buildPCRE(".*"), new Failure());
        }

        return new TupleDouble<>(approximateExpression.deepCopy(), new Failure());
    }

    @Override
    public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex) {
        // Only the anyStar and any types are handled; any other value logs an error and yields
        // null, which callers must expect.
        if (approximationType == anyStar) {  /* .* */
            return new Star(0, new Any(0));
        } else if (approximationType == any) {  /* . */
            return new Any(0);
        }

        System.err.println("[ERROR] overApproximationForReplacement in Hole.java: unknown approximationType = " +
                approximationType);
        return null;
    }

    @Override
    public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex,
                                                Map<Character, String> specialKeywords) {
        // Same rules as the two-argument form; specialKeywords is not consulted.
        if (approximationType == anyStar) {  /* .* */
            return new Star(0, new Any(0));
        } else if (approximationType == any) {  /* . */
            return new Any(0);
        }

        System.err.println("[ERROR] overApproximationForReplacement in Hole.java: unknown approximationType = " +
                approximationType);
        return null;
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
    public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex) {
        // A hole resets previousIndex to -1 and always reports the indexes as contiguous.
        previousIndex.value = -1;
        return true;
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
        // A selected hole is wrapped in a group that reuses its node_id and is named "c" plus that
        // id.
        if (insertedNodeIDs.contains(this.node_id)) {
            return new CapturingGroup(this.node_id, this.deepCopy(), "c" + this.node_id);
        }

        return this.deepCopy();
    }

    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        // Only the presence of this node_id as a key matters; the listed pairs are not read here.
        if (insertedNodeIDs.containsKey(this.node_id)) {
            return new CapturingGroup(this.node_id, this.deepCopy(), "c" + this.node_id);
        }

        return this.deepCopy();
    }

    @Override
    public Node wrapAllSubExpressionsWithCaptures(int base) {
        // Wraps this instance itself, not a copy, in a group numbered base + node_id.
        return new CapturingGroup(node_id_for_inserted_capturing_group, this, base + this.node_id);
    }

    @Override
    public Node deepCopy() {
        // The copy keeps node id, index and modified flag, so edited trees preserve numbering and
        // highlighting.
        return new Hole(this.node_id, this.index, this.modifiedFlag);
    }

    @Override
    public int getUnique_id() {
        // Holes have no unique id; -1 is always returned.
        return -1;
    }

    @Override
    public String toString() {
        if (this.index == -1) {
            return "□";
        }

        return "[hole:" + this.index + "]";
    }

    @Override
    public String toStringForRE2j() {
        return this.toString();
    }

    @Override
    public String toStringForHash() {
        // Always a bare box with the index left out, so holes that differ only in index produce
        // the same hash string.
        return "□";
    }

    @Override
    public String toStringHighlightedModifiedPart() {
        String s = "";
        // When modifiedFlag is set the text is wrapped in Console begin and end markers; otherwise
        // it is the plain toString output.
        if (this.modifiedFlag) {
            s = s + Console.beginString(31);
        }

        s = s + this.toString();
        if (this.modifiedFlag) {
            s = s + Console.endString();
        }

        return s;
    }

    @Override
    public String toStringForReplacement() {
        return "□";
    }

    @Override
    public String toStringForReplacementValidation() {
        return "□";
    }

    @Override
    public String toStringWithNodeId() {
        // Shows the node id inside a non-capturing group form, with the index text when the hole
        // is numbered.
        if (this.index == -1) {
            return "(?: <" + this.node_id + "> □)";
        }

        return "(?: <" + this.node_id + "> [hole:" + this.index + "])";
    }

    @Override
    public String toEditDistanceString() {
        return "□";
    }

    @Override
    public String toTreeString() {
        // Produces the same text as toString: a box for -1, otherwise the numbered form.
        if (this.index == -1) {
            return "□";
        }

        return "[hole:" + this.index + "]";
    }

}
