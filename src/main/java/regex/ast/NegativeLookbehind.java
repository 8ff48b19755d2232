/*
 * Represents a negative lookbehind (?<!e) as a tree node with one child e, and implements each
 * Node operation by handing it to that child. Plain matching, hole-aware matching and both SMT
 * encodings run the child backward in lookaround mode, then invert the outcome. A child failure
 * becomes a zero-width success at the same position, carrying the captures as they were on entry,
 * and any child success becomes a failure. Tree edits share a pre-order counter (ptr.fst or p.fst)
 * that this node advances once before descending. Most rewrites build a fresh node that keeps
 * node_id and modifiedFlag rather than mutating this one.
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
import regex.matcher.State;

import synthesis.EncodeInformation;
import synthesis.EncodeInformationWithAllCaps;
import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;

import util.Console;
import util.IntPair;
import util.IntPointer;
import util.Single;
import util.TupleDouble;
import util.Utils;

public class NegativeLookbehind extends Node {
    /**
     * The lookbehind body. It is null only after the id-only constructor, and most methods below
     * dereference it without a null check.
     */
    private Node e;
    private static int weight = 0;

    /**
     * Leaves the body unset, so setE has to run before any traversal, matching or printing.
     */
    public NegativeLookbehind(int node_id) {
        this.node_id = node_id;
        e = null;
    }

    public NegativeLookbehind(int node_id, Node node) {
        this.node_id = node_id;
        e = node;
    }

    /**
     * Used by every rebuilding method so a rewritten node keeps both its id and whether it counts
     * as modified.
     */
    public NegativeLookbehind(int node_id, Node node, boolean modifiedFlag) {
        this.node_id = node_id;
        e = node;
        this.modifiedFlag = modifiedFlag;
    }

    public Node getE() {
        return this.e;
    }

    public void setE(Node e) {
        // Stores a deep copy, so later edits to the caller's node never reach this tree.
        this.e = e.deepCopy();
    }

    @Override
    public Node getParent(int subTreeId, IntPair ptr, Node parent) {
        if (subTreeId == ptr.fst) {
            return parent;
        } else {
            ptr.fst++;
            return e.getParent(subTreeId, ptr, this);
        }
    }

    @Override
    public Node getIthParent(int subTreeId, int targetI, IntPair ptr, List<Node> history) {
        if (subTreeId == ptr.fst) {
            if (targetI - 1 < history.size()) {
                return history.get(targetI - 1);
            }
            return null;
        } else {
            ptr.fst++;
            // This node is pushed before descending and popped right after, so the list again
            // matches the caller's path whether or not the target was found below.
            history.add(this);
            Node tmp = e.getIthParent(subTreeId, targetI, ptr, history);
            history.remove(history.size() - 1);
            return tmp;
        }
    }

    @Override
    public Node removeNode(int subTreeId, IntPair ptr) {
        if (subTreeId == ptr.fst) {
            ptr.fst++;
            return getE().deepCopy();
        } else {
            ptr.fst++;
            return new NegativeLookbehind(node_id, e.removeNode(subTreeId, ptr), modifiedFlag);
        }
    }

    @Override
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        // On a hit, a copy of this node becomes the operand of unaryOperator, and that same
        // operator object is mutated and returned.
        if (subTreeId == ptr.fst) {
            ptr.fst++;
            Utils.setE(unaryOperator, this.deepCopy());
            return unaryOperator;
        } else {
            ptr.fst++;
            return new NegativeLookbehind(node_id, e.insertUnaryOperator(subTreeId, ptr, unaryOperator), modifiedFlag);
        }
    }

    @Override
    public MatchingResult exec(
            Node rc,
            String w,
            int p, // input and position
            Map<Integer, IntPair> environment, // environment
            int dir, // direction: +1, -1
            boolean inLookarounds) {
        // The memo key includes inLookarounds as well as position, environment and direction, so
        // one node at one position can hold separate cached results.
        State key = new State(this, rc, p, environment, dir, inLookarounds);
        if (Node.useMemoTable && Node.memoTable.containsKey(key)) {
            return Node.memoTable.get(key);
        }
        // The captures are snapshotted before the child runs, so a success reports the environment
        // as it was on entry, not any bindings made while matching the body.
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : environment.keySet()) {
            tmp_environment.put(i, environment.get(i));
        }
        // The child gets an Empty continuation, the backward direction and inLookarounds=true, so
        // it only has to match some text that ends at p. The caller's dir does not steer this
        // inner run.
        MatchingResult res = e.exec(new Empty(), w, p, environment, backward, true);
        if (res.isFailure()) {
            // no match behind this position, so the negative lookbehind succeeds
            MatchingResult tmp = new MatchingResult(p, tmp_environment);
            if (Node.useMemoTable) {
                // Deep copies go into the cache, so a caller that alters the returned result
                // cannot change later cache hits.
                Node.memoTable.put(key, tmp.deepCopy());
            }
            return tmp;
        }
        // Any successful match of the body behind p makes the whole assertion fail.
        MatchingResult tmp = MatchingResult.getFailure();
        if (Node.useMemoTable) {
            Node.memoTable.put(key, tmp.deepCopy());
        }
        return tmp;
    }

    @Override
    public Set<MatchingResult> execWithHoles(
            Node rc,
            String w,
            int p, // input and position
            Map<Integer, IntPair> environment, // environment
            int dir) { // direction: +1, -1
        // Hole-aware variant. Each outcome of the child maps to one outcome here: a child failure
        // gives a success at p with the entry environment, and a child success gives a failure.
        // Because results collect in a set, several child successes collapse into a single
        // failure, and an empty child set yields an empty answer.
        State key = new State(this, rc, p, environment, dir);
        if (execWithHolesMemoTable.containsKey(key)) {
            return execWithHolesMemoTable.get(key);
        }
        Set<MatchingResult> ans = new HashSet<>();
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : environment.keySet()) {
            tmp_environment.put(i, environment.get(i));
        }
        // Direction is passed as the literal -1 here.
        Set<MatchingResult> tmp_res = e.execWithHoles(new Empty(), w, p, environment, -1);
        for (MatchingResult res : tmp_res) {
            if (res.isFailure()) {
                MatchingResult tmp = new MatchingResult(p, tmp_environment);
                ans.add(tmp.deepCopy());
            } else {
                ans.add(MatchingResult.getFailure());
            }
        }
        // The cache keeps deep copies while the caller gets the original set, so the two never
        // share result objects.
        Set<MatchingResult> copyAns = new HashSet<>();
        for (MatchingResult tmp : ans) {
            copyAns.add(tmp.deepCopy());
        }
        execWithHolesMemoTable.put(key, copyAns);
        return ans;
    }

    @Override
    public EncodeSummary encode(
            Node rc,
            String w,
            int p, // input and position
            Map<Integer, IntPair> environment, // environment
            int dir, // direction: +1, -1
            boolean inLookarounds,
            Context ctx,
            Optimization opt) {
        // The summary swaps the child's success and failure lists while keeping each path
        // condition phi. For example, a child summary with 2 successes and 1 failure becomes 1
        // success and 2 failures.
        State key = new State(this, rc, p, environment, dir, inLookarounds);
        if (Node.useMemoTable && Node.encodingMemoTable.containsKey(key)) {
            return Node.encodingMemoTable.get(key);
        }
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : environment.keySet()) {
            tmp_environment.put(i, environment.get(i));
        }
        EncodeSummary tmp = e.encode(new Empty(), w, p, environment, backward, true, ctx, opt);
        List<EncodeInformation> S = tmp.getSucceeds();
        List<EncodeInformation> F = tmp.getFailures();
        EncodeSummary res = new EncodeSummary();
        for (int i = 0; i < F.size(); i++) {
            EncodeInformation info = F.get(i);
            // The asserts state the expected shape of child failures: position bot and no
            // environment.
            assert (info.getP() == EncodeInformation.bot);
            assert (info.getEnvironment() == null);
            // Each success gets its own copy of the entry environment, so entries in the summary
            // never share one mutable map.
            Map<Integer, IntPair> tmp_environment2 = new HashMap<>();
            for (int j : tmp_environment.keySet()) {
                tmp_environment2.put(j, tmp_environment.get(j));
            }
            // The success stays at p, the zero-width case, guarded by the same formula under which
            // the child failed.
            res.addSucceeds(new EncodeInformation(p, tmp_environment2, info.getPhi()));
        }
        for (int i = 0; i < S.size(); i++) {
            EncodeInformation info = S.get(i);
            assert (info.getP() != EncodeInformation.bot);
            assert (info.getEnvironment() != null);
            // A child success becomes a failure with position bot and no environment, under that
            // success's formula.
            res.addFailures(new EncodeInformation(EncodeInformation.bot, null, info.getPhi()));
        }
        if (Node.useMemoTable) {
            Node.encodingMemoTable.put(key, res.deepCopy());
        }
        return res;
    }

    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(
            Node rc,
            String w,
            int p, // input and position
            Map<Integer, IntPair> environment, // environment
            int dir, // direction: +1, -1
            Memoization memo,
            Context ctx) {
        // Same inversion as encode, but with the capture-tracking summary. The memo object passed
        // in holds the cache instead of a static table, and the key leaves out inLookarounds.
        State key = new State(this, rc, p, environment, dir);
        if (Node.useMemoTable && memo.hasCache(key)) {
            return memo.getCache(key);
        }
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : environment.keySet()) {
            tmp_environment.put(i, environment.get(i));
        }
        EncodeSummaryWithAllCaps tmp = e.encodeWithAllCaptures(new Empty(), w, p, environment, backward, memo, ctx);
        List<EncodeInformationWithAllCaps> S = tmp.getSucceeds();
        List<EncodeInformationWithAllCaps> F = tmp.getFailures();
        EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();
        for (int i = 0; i < F.size(); i++) {
            EncodeInformationWithAllCaps info = F.get(i);
            assert (info.getP() == EncodeInformationWithAllCaps.bot);
            assert (info.getEnvironment() == null);
            Map<Integer, IntPair> tmp_environment2 = new HashMap<>();
            for (int j : tmp_environment.keySet()) {
                tmp_environment2.put(j, tmp_environment.get(j));
            }
            res.addSucceeds(
                    new EncodeInformationWithAllCaps(p, tmp_environment2, new HashMap<>(), info.getPhi()));
        }
        for (int i = 0; i < S.size(); i++) {
            EncodeInformationWithAllCaps info = S.get(i);
            assert (info.getP() != EncodeInformationWithAllCaps.bot);
            assert (info.getEnvironment() != null);
            res.addFailures(
                    new EncodeInformationWithAllCaps(EncodeInformationWithAllCaps.bot, null, null,
                            info.getPhi()));
        }
        // The optional simplification runs before caching, so the cache stores the simplified
        // form.
        if (Node.useEncodeSummarySimpleSimplify) {
            res = EncodeSummaryWithAllCaps.simplify(res, ctx);
        }
        if (Node.useMemoTable) {
            memo.putCache(key, res.deepCopy());
        }
        return res;
    }

    @Override
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        return new NegativeLookbehind(node_id, e.replaceBadBackreferencesWithFailure(cnt_captures),
                modifiedFlag);
    }

    @Override
    public int countCaptures() {
        return e.countCaptures();
    }

    @Override
    public void initCaptureIndex(IntPair p) {
        e.initCaptureIndex(p);
    }

    @Override
    public void initNode_id(IntPair p) {
        // This node takes the current id before its child, which keeps the numbering in pre-order,
        // and p.fst ends one past the last id in the subtree.
        node_id = p.fst++;
        e.initNode_id(p);
    }

    @Override
    protected void setHoleIndexPrivateOnly() {
        e.setHoleIndexPrivateOnly();
    }

    @Override
    public int countNodes(String targetClassName) {
        // Counts this node when the class name matches exactly, then adds the count from the body.
        int count = 0;
        if (getClass().getSimpleName().equals(targetClassName)) {
            count++;
        }
        return e.countNodes(targetClassName) + count;
    }

    @Override
    public int countHoleCharSet() {
        return e.countHoleCharSet();
    }

    @Override
    public void emplaceCharObtainedFromHole(IntPair ptr, Char c) {
        e.emplaceCharObtainedFromHole(ptr, c);
    }

    @Override
    protected Node replace(String targetName, IntPair index, Node next) {
        // index.fst counts the NegativeLookbehind nodes seen so far in pre-order, and the node
        // whose count reaches index.snd is replaced. With index=(0,2), the first such node moves
        // the count to 1 and is kept, and the second reaches 2 and is swapped out without its body
        // being visited.
        if (getClass().getSimpleName().equals(targetName)) {
            index.fst++;
            if (index.fst == index.snd) {
                return next.deepCopy();
            }
        }
        return new NegativeLookbehind(node_id, e.replace(targetName, index, next), modifiedFlag);
    }

    @Override
    public Node replaceAll(String targetName, Node next) {
        // A matching node is replaced whole, so any lookbehinds nested in its body go with it.
        if (getClass().getSimpleName().equals(targetName)) {
            return next.deepCopy();
        }
        return new NegativeLookbehind(node_id, e.replaceAll(targetName, next), modifiedFlag);
    }

    @Override
    public void setBoundsAndPriorityOfBoundedRepetitions(int targetHoleId, IntPair range, boolean priority) {
        e.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
    }

    @Override
    public void setCharClassToHole(int targetHoleId, Node charClass) {
        // A hole that is the direct child is replaced in place here, because the hole itself
        // cannot swap itself out of its parent. Any deeper hole is handled by the child.
        if (e instanceof Hole && ((Hole) e).getIndex() == targetHoleId) {
            e = charClass.deepCopy();
        } else {
            e.setCharClassToHole(targetHoleId, charClass);
        }
    }

    @Override
    public Node getSubtree(IntPair p) {
        // p.fst is advanced first, so it counts this node, and p.snd is the wanted pre-order
        // position. With p=(0,1) at the root, the root itself is copied and returned.
        p.fst++;
        if (p.fst == p.snd) {
            return this.deepCopy();
        } else {
            return e.getSubtree(p);
        }
    }

    @Override
    public Node replaceSubtree(IntPair p, Node next) {
        // Uses the same counting as getSubtree. The matched subtree is replaced by a copy of next,
        // and its old body is not visited.
        p.fst++;
        if (p.fst == p.snd) {
            return next.deepCopy();
        }
        return new NegativeLookbehind(node_id, e.replaceSubtree(p, next), modifiedFlag);
    }

    @Override
    public Set<Integer> collectIndexOfCapturingGroups() {
        return e.collectIndexOfCapturingGroups();
    }

    @Override
    public Set<Integer> collectIndexOfBackreference() {
        return e.collectIndexOfBackreference();
    }

    @Override
    public Set<String> collectNamesOfCapturingGroupForReplacement() {
        return e.collectNamesOfCapturingGroupForReplacement();
    }

    @Override
    public Map<Integer, Node> collectRegexesWithIndexes() {
        return e.collectRegexesWithIndexes();
    }

    @Override
    public Set<Integer> collectHoleIdOfRepeat() {
        return e.collectHoleIdOfRepeat();
    }

    @Override
    public Set<Integer> collectIndexesOfQuantifierHoles() {
        return e.collectIndexesOfQuantifierHoles();
    }

    @Override
    public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
        return new NegativeLookbehind(node_id, e.removeNotUsedCapturingGroups(usedCaptures), modifiedFlag);
    }

    @Override
    public int _computeDistance(Node r) {
        // A replacement-capture wrapper on the other side is unwrapped before comparing. Two
        // lookbehinds cost only the distance between their bodies, and any other pair costs both
        // tree sizes added, as if everything on one side were deleted and everything on the other
        // inserted.
        if (r.getClass().getSimpleName()
                .equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
            return this._computeDistance(((CapturingGroupForReplacement) r).getE());
        } else if (this.getClass().getSimpleName().equals(r.getClass().getSimpleName())) {
            return e._computeDistance(((NegativeLookbehind) r).getE());
        }
        return this.treeSize() + r.treeSize();
    }

    @Override
    public int treeSize() {
        // Counts this node plus the body.
        return 1 + e.treeSize();
    }

    @Override
    public void offAllModifiedFlags() {
        this.modifiedFlag = false;
        e.offAllModifiedFlags();
    }

    @Override
    public int treeChangeSize(Node after) {
        // If the other node is also a lookbehind, only the bodies are compared. Otherwise the
        // whole of this subtree counts as changed.
        if (after instanceof NegativeLookbehind) {
            return this.e.treeChangeSize(((NegativeLookbehind) after).getE());
        }
        return this.treeSize();
    }

    @Override
    public int treeRemainSize() {
        // A modified node counts as 0 and hides its body. An unmodified one adds 1 to what
        // survives in the body.
        if (modifiedFlag) {
            return 0;
        } else {
            return this.e.treeRemainSize() + 1;
        }
    }

    @Override
    public Node flat() {
        return new NegativeLookbehind(node_id, this.e.flat(), modifiedFlag);
    }

    @Override
    public Node flatArray() {
        return new NegativeLookbehind(node_id, this.e.flatArray(), modifiedFlag);
    }

    @Override
    public TupleDouble<Node> approximate(ApproximationConfig config) {
        // approximate the single child
        Map<Integer, TupleDouble<Node>> memo = config.memo;
        // The memo entries are deep-copied before the child works, so the caller's memo is not
        // changed by approximating this branch.
        Map<Integer, TupleDouble<Node>> memoTmp = new HashMap<>();
        for (int i : memo.keySet()) {
            TupleDouble<Node> tmp = memo.get(i);
            memoTmp.put(i, new TupleDouble<Node>(tmp.fst.deepCopy(), tmp.snd.deepCopy()));
        }
        TupleDouble<Node> res = e.approximate(new ApproximationConfig(memoTmp,
                config.approximateExpression,
                config.capturesInTemplate));
        // The returned pair swaps the child's components: the child's snd result, wrapped, comes
        // first, and its fst result second.
        return new TupleDouble<Node>(
                new NegativeLookbehind(node_id, res.snd, modifiedFlag),
                new NegativeLookbehind(node_id, res.fst, modifiedFlag));
    }

    @Override
    public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
        // appears: index -> appear ?
        Map<Integer, Boolean> appearsM = new HashMap<>();
        for (int i : appears.keySet()) {
            appearsM.put(i, appears.get(i));
        }
        Node tmp = e.eliminateBackreferenceByApproximationPart1(appearsM);
        return new NegativeLookbehind(node_id, tmp, modifiedFlag);
    }

    @Override
    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
        TupleDouble<Node> tmp = e.eliminateBackreferenceByApproximationPart2(map);
        return new TupleDouble<Node>(
                new NegativeLookbehind(node_id, tmp.fst, modifiedFlag),
                new NegativeLookbehind(node_id, tmp.snd, modifiedFlag));
    }

    @Override
    public Node removeLookarounds(boolean polarity) {
        // The body is dropped. A true polarity turns the assertion into Empty, which always
        // matches at zero width, and false turns it into Failure.
        if (polarity) {
            return new Empty();
        } else {
            return new Failure();
        }
    }

    @Override
    public boolean hasBackreferenceAsOctal(Set<Integer> capturesInTemplate) {
        return e.hasBackreferenceAsOctal(capturesInTemplate);
    }

    @Override
    public boolean hasCapturingGroup() {
        return e.hasCapturingGroup();
    }

    @Override
    public boolean hasLookarounds() {
        // Reports true whatever the body holds, since this node is itself a lookaround.
        return true;
    }

    @Override
    public boolean hasRealWorldExtension() {
        return true;
    }

    @Override
    public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex) {
        return e.checkContiguousIndexes(indexesInExamples, previousIndex);
    }

    @Override
    public Node removeRedundant() {
        return new NegativeLookbehind(node_id, e.removeRedundant(), modifiedFlag);
    }

    @Override
    public boolean hasInvalidStructure() {
        return e.hasInvalidStructure();
    }

    @Override
    public boolean hasHole() {
        return e.hasHole();
    }

    @Override
    public boolean isNoConsume() {
        // Zero-width: the assertion never consumes input.
        return true;
    }

    @Override
    public boolean isNestedBy(int subTreeId, String className, IntPointer ptr, boolean isNested) {
        // The counter moves to this node's pre-order id first. On a hit it reports whether some
        // ancestor had the given class, not counting this node. Once past the target it returns
        // false, and otherwise it descends with this node's own class match added in.
        ptr.increment();
        if (ptr.getPointer() == subTreeId) {
            return isNested;
        } else if (ptr.getPointer() > subTreeId) {
            return false;
        } else {
            boolean isTarget = this.getClass().getSimpleName().equals(className);
            return e.isNestedBy(subTreeId, className, ptr, isNested || isTarget);
        }
    }

    @Override
    public int maxStarNestSize() {
        return e.maxStarNestSize();
    }

    @Override
    public boolean isTooManyNestedStars(int nest) {
        return e.isTooManyNestedStars(nest);
    }

    @Override
    public void countFeatures(Map<String, Integer> counter) {
        // Starts the entry for this class at 0 when it is missing, then adds 1 before counting the
        // body's operators.
        String key = getClass().getSimpleName();
        if (!counter.containsKey(key)) {
            counter.put(key, 0);
        }
        int v = counter.get(key) + 1;
        counter.put(key, v);
        e.countFeatures(counter);
    }

    @Override
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
        return e.collectNameOfNamedCaptureWithIndex(p);
    }

    @Override
    public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
        return new NegativeLookbehind(node_id, e.convertNamedBackreferenceToBackreference(map),
                modifiedFlag);
    }

    @Override
    public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
        return new NegativeLookbehind(node_id, e.convertSeqAndChoiceToArraySeqAndArrayChoice(),
                modifiedFlag);
    }

    @Override
    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
        // When this node's id is selected, the rebuilt lookbehind is wrapped in a capturing group
        // with the same id and the name "c" followed by the id.
        if (insertedNodeIDs.contains(node_id)) {
            return new CapturingGroup(node_id,
                    new NegativeLookbehind(node_id, e.insertCapturingGroups(insertedNodeIDs), modifiedFlag),
                    "c" + node_id);
        } else {
            return new NegativeLookbehind(node_id, e.insertCapturingGroups(insertedNodeIDs),
                    modifiedFlag);
        }
    }

    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        // Same wrapping rule as insertCapturingGroups, but selection is by key presence in the
        // map, and the pair lists are passed down unchanged.
        if (insertedNodeIDs.containsKey(node_id)) {
            return new CapturingGroup(node_id,
                    new NegativeLookbehind(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs),
                            modifiedFlag),
                    "c" + node_id);
        } else {
            return new NegativeLookbehind(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs),
                    modifiedFlag);
        }
    }

    @Override
    public Node wrapAllSubExpressionsWithCaptures(int base) {
        // The node is always wrapped, and its body is processed on a deep copy. The group's third
        // argument is the integer sum base + node_id.
        return new CapturingGroup(node_id_for_inserted_capturing_group,
                new NegativeLookbehind(node_id,
                        e.deepCopy().wrapAllSubExpressionsWithCaptures(base),
                        modifiedFlag),
                base + node_id);
    }

    @Override
    public Node toNamedCaptureAndNamedBackreference() {
        return new NegativeLookbehind(node_id, e.toNamedCaptureAndNamedBackreference(), modifiedFlag);
    }

    @Override
    public Map<String, Integer> occurrencesOfEachOperator() {
        // Builds on the child's map and adds one for this node's class.
        Map<String, Integer> count = e.occurrencesOfEachOperator();
        String key = getClass().getSimpleName();
        if (!count.containsKey(key)) {
            count.put(key, 0);
        }
        int v = count.get(key);
        count.put(key, v + 1);
        return count;
    }

    @Override
    public Node deepCopy() {
        return new NegativeLookbehind(node_id, e.deepCopy(), modifiedFlag);
    }

    @Override
    public int getUnique_id() {
        return node_id;
    }

    @Override
    public String toString() {
        String s = "";
        s += "(?<!" + e.toString() + ")";
        return s;
    }

    @Override
    public String toStringForRE2j() {
        return "(?<!" + e.toStringForRE2j() + ")";
    }

    @Override
    public String toStringForHash() {
        return "(?<!" + e.toStringForHash() + ")";
    }

    @Override
    public String toStringHighlightedModifiedPart() {
        String s = "";
        // When modifiedFlag is set, the whole rendering, body included, is placed between Console
        // begin and end markers.
        if (this.modifiedFlag) {
            s += Console.beginString(31);
        }
        s += "(?<!" + e.toStringHighlightedModifiedPart() + ")";
        if (this.modifiedFlag) {
            s += Console.endString();
        }
        return s;
    }

    @Override
    public String toStringAsNamedCaptures() {
        return "(?<!" + e.toStringAsNamedCaptures() + ")";
    }

    @Override
    public String toStringWithNodeId() {
        String s = "";
        // Puts the id in front as " <id> ", and the body prints its own ids the same way.
        s += " <" + node_id + "> ";
        s += "(?<!" + e.toStringWithNodeId() + ")";
        return s;
    }

    @Override
    public String toEditDistanceString() {
        return "(?<!" + e.toEditDistanceString() + ")";
    }

    @Override
    public String toTreeString() {
        String s = "";
        s += " <" + node_id + "> ";
        s += "(?<!" + e.toTreeString() + ")";
        return s;
    }

}
