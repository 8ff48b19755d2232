/*
 * Models a positive lookahead (?=e) as a node in the regex syntax tree, holding one child e.
 * Matching, hole-aware matching and both SMT encodings run the child with an Empty continuation in
 * the forward direction and, on success, reset the reported position to the starting p, so the
 * lookahead never consumes input. The tree-editing methods count nodes in preorder through a
 * shared IntPair or IntPointer counter, and most structural rewrites build a new PositiveLookahead
 * that keeps node_id and modifiedFlag. Results of exec, execWithHoles and encode are cached in
 * static tables on Node, keyed by a State built from this node, the continuation, the position,
 * the environment and the direction.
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

public class PositiveLookahead extends Node {
    /**
     * The single sub-expression that must match at the current position; null after the
     * one-argument constructor until setE is called, and every recursive method dereferences it.
     */
    private Node e;
    private static int weight = 0;

    public PositiveLookahead(int node_id) {
        this.node_id = node_id;
        e = null;
    }

    /**
     * Stores the given node as is, without copying it, unlike setE.
     */
    public PositiveLookahead(int node_id, Node node) {
        this.node_id = node_id;
        this.e = node;
    }

    public PositiveLookahead(int node_id, Node node, boolean modifiedFlag) {
        this.node_id = node_id;
        this.e = node;
        this.modifiedFlag = modifiedFlag;
    }

    public Node getE() {
        return this.e;
    }

    /**
     * Stores a deep copy, so later changes to the caller's node do not reach this tree.
     */
    public void setE(Node e) {
        this.e = e.deepCopy();
    }

    /**
     * Returns the parent of the node whose preorder index is subTreeId; ptr.fst is compared before
     * it is incremented, so this node takes the current counter value and its child takes the next
     * one.
     */
    @Override
    public Node getParent(int subTreeId, IntPair ptr, Node parent) {
        if (subTreeId == ptr.fst) {
            return parent;
        }
        ptr.fst += 1;
        return this.e.getParent(subTreeId, ptr, this);
    }

    /**
     * history holds the ancestors pushed on the way down, outermost first; at the target node,
     * entry targetI-1 is returned (targetI 1 gives the first node pushed), or null when fewer
     * ancestors were recorded.
     */
    @Override
    public Node getIthParent(int subTreeId, int targetI, IntPair ptr, List<Node> history) {
        if (subTreeId == ptr.fst) {
            if (targetI - 1 < history.size()) {
                return history.get(targetI  - 1);
            } else {
                return null;
            }
        }
        ptr.fst += 1;
        // Pushed before descending and popped right after, so history matches the current path
        // again when control returns to the caller.
        history.add(this);
        Node tmp = this.e.getIthParent(subTreeId, targetI, ptr, history);
        history.remove(history.size() - 1);
        return tmp;
    }

    /**
     * Deleting this node unwraps it: the target's place is taken by a copy of its child, so (?=ab)
     * becomes ab.
     */
    @Override
    public Node removeNode(int subTreeId, IntPair ptr) {
        // The counter still advances on the target so that numbering stays the same as in the
        // non-matching branch.
        if (subTreeId == ptr.fst) {
            ptr.fst += 1;
            return getE().deepCopy();
        }
        ptr.fst += 1;
        return new PositiveLookahead(this.node_id, this.e.removeNode(subTreeId, ptr), this.modifiedFlag);
    }

    /**
     * At the target, a copy of this lookahead becomes the operand of unaryOperator, which is
     * changed in place and returned as the new subtree root.
     */
    @Override
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        if (subTreeId == ptr.fst) {
            ptr.fst += 1;
            Utils.setE(unaryOperator, this.deepCopy());
            return unaryOperator;
        }
        ptr.fst += 1;
        return new PositiveLookahead(this.node_id, this.e.insertUnaryOperator(subTreeId, ptr, unaryOperator), this.modifiedFlag);
    }

    /**
     * Runs the child with an Empty continuation, so only the lookahead body has to match; the
     * caller's continuation rc is not run here and is only part of the cache key.
     */
    @Override
    public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
        State key = new State(this, rc, p, environment, dir, inLookarounds);
        if (Node.useMemoTable && Node.memoTable.containsKey(key)) {
            return Node.memoTable.get(key);
        }
        // The body is always run with the forward direction and with the in-lookaround flag set,
        // whatever dir the caller passed.
        MatchingResult res = this.e.exec(new Empty(), w, p, environment, forward, true);
        if (res.isFailure()) {
            if (Node.useMemoTable) Node.memoTable.put(key, res.deepCopy());
            return res;
        }
        // Moving the position back to p makes a successful lookahead zero-width; failures are
        // returned as produced by the child.
        res.setPosition(p);
        // Deep copies are cached so later changes to the returned result cannot alter the cached
        // entry.
        if (Node.useMemoTable) Node.memoTable.put(key, res.deepCopy());
        return res;
    }
    
    /**
     * Hole-aware matching: every candidate result of the child is kept, and each success is reset
     * to position p as in exec. Unlike exec, this cache is read and written regardless of
     * Node.useMemoTable.
     */
    @Override
    public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
        State key = new State(this, rc, p, environment, dir);
        if (Node.execWithHolesMemoTable.containsKey(key)) {
            return Node.execWithHolesMemoTable.get(key);
        }
        Set<MatchingResult> ans = new HashSet<>();
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : environment.keySet()) {
            tmp_environment.put(i, environment.get(i));
        }

        // The literal 1 is the direction argument here, where exec passes forward.
        Set<MatchingResult> tmp_res = this.e.execWithHoles(new Empty(), w, p, environment, 1);

        for (MatchingResult res : tmp_res) {
            if (res.isFailure()) {
                ans.add(res.deepCopy());
            } else {
                res.setPosition(p);
                ans.add(res.deepCopy());
            }
        }

        // The cache gets its own deep copies, separate from the set returned to the caller.
        Set<MatchingResult> copyAns = new HashSet<>();
        for (MatchingResult tmp : ans) {
            copyAns.add(tmp.deepCopy());
        }
        Node.execWithHolesMemoTable.put(key, copyAns);
        return ans;
    }

    /**
     * Builds the symbolic form of the lookahead: each success formula of the child is kept with
     * its environment but its position is replaced by p, and failures are passed through
     * unchanged. For example, a child success ending at position 5 when p is 2 becomes a success
     * at 2 with the same phi.
     */
    @Override
    public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt) {
        State key = new State(this, rc, p, environment, dir, inLookarounds);
        if (Node.useMemoTable && Node.encodingMemoTable.containsKey(key)) {
            return Node.encodingMemoTable.get(key);
        }
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : environment.keySet()) {
            tmp_environment.put(i, environment.get(i));
        }

        EncodeSummary tmp = this.e.encode(new Empty(), w, p, environment, forward, true, ctx, opt);
        List<EncodeInformation> S = tmp.getSucceeds();
        List<EncodeInformation> F = tmp.getFailures();

        EncodeSummary res = new EncodeSummary();
        for (int i = 0; i < S.size(); i++) {
            EncodeInformation info = S.get(i);
            res.addSucceeds(new EncodeInformation(p, info.getEnvironment(), info.getPhi()));
        }

        res.addFailures(F);
        if (Node.useMemoTable) Node.encodingMemoTable.put(key, res.deepCopy());
        return res;
    }

    /**
     * Same scheme as encode for the all-captures encoding, cached in the caller-supplied
     * Memoization instead of a static table.
     */
    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment,
            int dir, Memoization memo, Context ctx) {
        State key = new State(this, rc, p, environment, dir);
        if (Node.useMemoTable && memo.hasCache(key)) {
            return memo.getCache(key);
        }
        Map<Integer,IntPair> tmp_environment = new HashMap<>();
        for (int i : environment.keySet()) {
            tmp_environment.put(i, environment.get(i));
        }

        EncodeSummaryWithAllCaps tmp = this.e.encodeWithAllCaptures(new Empty(), w, p, environment, forward, memo, ctx);
        List<EncodeInformationWithAllCaps> S = tmp.getSucceeds();
        List<EncodeInformationWithAllCaps> F = tmp.getFailures();

        EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();

        for (int i = 0; i < S.size(); i++) {
            EncodeInformationWithAllCaps info = S.get(i);
            // Each rebuilt success gets a new empty HashMap as its third argument, while position
            // p, the child's environment and phi are kept.
            res.addSucceeds(new EncodeInformationWithAllCaps(p, info.getEnvironment(), new HashMap<>(), info.getPhi()));
        }

        res.addFailures(F);
        // Optional simplification runs before caching, so the cache holds the simplified summary.
        if (Node.useEncodeSummarySimpleSimplify) {
            res = EncodeSummaryWithAllCaps.simplify(res, ctx);
        }
        if (Node.useMemoTable) memo.putCache(key, res.deepCopy());
        return res;
    }

    @Override
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        return new PositiveLookahead(this.node_id, e.replaceBadBackreferencesWithFailure(cnt_captures), this.modifiedFlag);
    }

    @Override
    public int countCaptures() {
        return this.e.countCaptures();
    }

    @Override
    public void initCaptureIndex(IntPair p) {
        this.e.initCaptureIndex(p);
    }

    /**
     * Assigns preorder ids: this node takes p.fst, then the counter advances before the child is
     * numbered.
     */
    @Override
    public void initNode_id(IntPair p) {
        this.node_id = p.fst;
        p.fst += 1;
        this.e.initNode_id(p);
    }

    @Override
    protected void setHoleIndexPrivateOnly() {
        this.e.setHoleIndexPrivateOnly();
    }

    /**
     * Counts nodes whose simple class name equals targetClassName, so passing "PositiveLookahead"
     * adds one for this node plus any nested ones.
     */
    @Override
    public int countNodes(String targetClassName) {
        int count = 0;
        if (this.getClass().getSimpleName().equals(targetClassName)) {
            count += 1;
        }
        return this.e.countNodes(targetClassName) + count;
    }

    @Override
    public int countHoleCharSet() {
        return this.e.countHoleCharSet();
    }
    
    @Override
    public void emplaceCharObtainedFromHole(IntPair ptr, Char c) {
        this.e.emplaceCharObtainedFromHole(ptr, c);
    }

    /**
     * Replaces the index.snd-th node, in preorder, whose class name is targetName; index.fst
     * counts matches seen so far. With index (0,2), this lookahead raises the count to 1 and
     * recurses, and a nested lookahead raises it to 2 and is replaced.
     */
    @Override
    protected Node replace(String targetName, IntPair index, Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) {
            index.fst += 1;
            if (index.fst == index.snd) {
                return next.deepCopy();
            }
        }
        return new PositiveLookahead(this.node_id, e.replace(targetName, index, next), this.modifiedFlag);
    }

    /**
     * Replaces every node of class targetName; when this node matches, its child is dropped
     * without being visited.
     */
    @Override
    public Node replaceAll(String targetName, Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) {
            return next.deepCopy();
        }
        return new PositiveLookahead(this.node_id, e.replaceAll(targetName, next), this.modifiedFlag);
    }

    @Override
    public void setBoundsAndPriorityOfBoundedRepetitions(int targetHoleId, IntPair range, boolean priority) {
        this.e.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
    }
    
    /**
     * When the child is itself the hole with the given index, the child field is overwritten in
     * place, because the hole cannot replace itself from inside.
     */
    @Override
    public void setCharClassToHole(int targetHoleId, Node charClass) {
        if (this.e instanceof Hole && ((Hole)this.e).getIndex() == (targetHoleId)) {
            this.e = charClass.deepCopy();
            return;
        } 
        this.e.setCharClassToHole(targetHoleId, charClass);
    }

    /**
     * The counter is incremented before the comparison, so with p = (0,1) this node itself is
     * returned as a copy.
     */
    @Override
    public Node getSubtree(IntPair p) {
        p.fst += 1;
        if (p.fst == p.snd) {
            return this.deepCopy();
        }
        return this.e.getSubtree(p);
    }

    /**
     * Same counting as getSubtree, but returns a rebuilt tree with the target position replaced by
     * a copy of next.
     */
    @Override
    public Node replaceSubtree(IntPair p, Node next) {
        p.fst += 1;
        if (p.fst == p.snd) {
            return next.deepCopy();
        }
        return new PositiveLookahead(this.node_id, this.e.replaceSubtree(p, next), this.modifiedFlag);
    }

    @Override
    public Set<Integer> collectIndexOfCapturingGroups() {
        return this.e.collectIndexOfCapturingGroups();
    }
    
    @Override
    public Set<Integer> collectIndexOfBackreference() {
        return this.e.collectIndexOfBackreference();
    }

    @Override
    public Set<String> collectNamesOfCapturingGroupForReplacement() {
        return this.e.collectNamesOfCapturingGroupForReplacement();
    }

    @Override
    public Map<Integer, Node> collectRegexesWithIndexes() {
        return this.e.collectRegexesWithIndexes();
    }

    @Override
    public Set<Integer> collectHoleIdOfRepeat() {
        return this.e.collectHoleIdOfRepeat();
    }

    @Override
    public Set<Integer> collectIndexesOfQuantifierHoles() {
        return this.e.collectIndexesOfQuantifierHoles();
    }

    @Override
    public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
        return new PositiveLookahead(
            this.node_id,
            this.e.removeNotUsedCapturingGroups(usedCaptures),
            this.modifiedFlag
        );
    }
    
    /**
     * Edit distance between trees: a CapturingGroupForReplacement on the other side is unwrapped
     * first, two lookaheads compare their children, and any other pairing costs deleting one tree
     * and inserting the other. For example, (?=a) against a single-node tree of size 1 costs 2 + 1
     * = 3.
     */
    @Override
    public int _computeDistance(Node r) {
        if (r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
            return _computeDistance(((CapturingGroupForReplacement)r).getE());
        }
        if (this.getClass().getSimpleName().equals(r.getClass().getSimpleName())) {
            return this.e._computeDistance(((PositiveLookahead)r).getE());
        }
        return this.treeSize() + r.treeSize();
    }

    @Override
    public int treeSize() {
        return 1 + this.e.treeSize();
    }

    @Override
    public void offAllModifiedFlags() {
        this.modifiedFlag = false;
        this.e.offAllModifiedFlags();
    }

    /**
     * When after is not a lookahead, the whole of this subtree counts as changed.
     */
    @Override
    public int treeChangeSize(Node after) {
        if (after instanceof PositiveLookahead) {
            return this.e.treeChangeSize(((PositiveLookahead)after).getE());
        }
        return this.treeSize();
    }

    /**
     * A modified lookahead contributes nothing to the remaining size, not even its child.
     */
    @Override
    public int treeRemainSize() {
        if (this.modifiedFlag) {
            return 0;
        }
        return e.treeRemainSize() + 1;
    }

    @Override
    public Node flat() {
        return new PositiveLookahead(
            this.node_id,
            this.e.flat(),
            this.modifiedFlag
        );
    }

    @Override
    public Node flatArray() {
        return new PositiveLookahead(
            this.node_id,
            this.e.flatArray(),
            this.modifiedFlag
        );
    }

    /**
     * The child's approximation gives two trees, and each one is wrapped in its own lookahead with
     * the same id and flag.
     */
    @Override
    public TupleDouble<Node> approximate(ApproximationConfig config) {
        TupleDouble<Node> tmp = this.e.approximate(config);
        return new TupleDouble<>(
            new PositiveLookahead(
                this.node_id, 
                tmp.fst,
                this.modifiedFlag
            ),
            new PositiveLookahead(
                this.node_id,
                tmp.snd,
                this.modifiedFlag
            )
        );
    }

    @Override
    public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
        Node tmp = this.e.eliminateBackreferenceByApproximationPart1(appears);
        return new PositiveLookahead(
            this.node_id,
            tmp,
            this.modifiedFlag
        );
    }

    @Override
    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
        TupleDouble<Node> tmp = this.e.eliminateBackreferenceByApproximationPart2(map);
        return new TupleDouble<Node>(
            new PositiveLookahead(
                this.node_id,
                tmp.fst,
                this.modifiedFlag
            ),
            new PositiveLookahead(
                this.node_id,
                tmp.snd,
                this.modifiedFlag
            )
        );
    }

    /**
     * Drops the body: with polarity true the lookahead becomes Empty, which always matches without
     * consuming, and with false it becomes Failure, which never matches.
     */
    @Override
    public Node removeLookarounds(boolean polarity) {
        if (polarity == true) {
            return new Empty();
        }
        return new Failure();
    }

    @Override
    public boolean hasBackreferenceAsOctal(Set<Integer> capturesInTemplate) {
        return this.e.hasBackreferenceAsOctal(capturesInTemplate);
    }

    @Override
    public boolean hasCapturingGroup() {
        return this.e.hasCapturingGroup();
    }

    /**
     * Always true here, whatever the child contains.
     */
    @Override
    public boolean hasLookarounds() {
        return true;
    }

    @Override
    public boolean hasRealWorldExtension() {
        return true;
    }

    @Override
    public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex) {
        return this.e.checkContiguousIndexes(indexesInExamples, previousIndex);
    }

    @Override
    public Node removeRedundant() {
        return new PositiveLookahead(this.node_id, this.e.removeRedundant(), this.modifiedFlag);
    }

    @Override
    public boolean hasInvalidStructure() {
        return this.e.hasInvalidStructure();
    }

    @Override
    public boolean hasHole() {
        return this.e.hasHole();
    }

    /**
     * A lookahead never consumes characters, whatever the child matches.
     */
    @Override
    public boolean isNoConsume() {
        return true;
    }

    /**
     * The pointer is advanced first; the target returns whether an enclosing node of className was
     * passed on the way down, and once the pointer is past subTreeId the search stops with false.
     */
    @Override
    public boolean isNestedBy(int subTreeId, String className, IntPointer ptr, boolean isNested) {
        ptr.increment();
        if (ptr.getPointer() == subTreeId) {
            return isNested;
        }
        if (ptr.getPointer() > subTreeId) {
            return false;
        }
        boolean isTarget = this.getClass().getSimpleName().equals(className);
        // isNested stays true for the whole subtree below the first node of the named class.
        return e.isNestedBy(subTreeId, className, ptr, isNested || isTarget);
    }

    @Override
    public int maxStarNestSize() {
        return e.maxStarNestSize();
    }

    @Override
    public boolean isTooManyNestedStars(int nest) {
        return e.isTooManyNestedStars(nest);
    }

    /**
     * Adds one to this class's entry, creating it at zero when absent, and then lets the child add
     * its own counts.
     */
    @Override
    public void countFeatures(Map<String, Integer> counter) {
        String key = this.getClass().getSimpleName();
        if (!counter.containsKey(key)) {
            counter.put(key, 0);
        }
        int v = counter.get(key);
        counter.put(key, v + 1);
        e.countFeatures(counter);
    }

    @Override
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
        return this.e.collectNameOfNamedCaptureWithIndex(p);
    }

    @Override
    public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
        return new PositiveLookahead(
            this.node_id,
            e.convertNamedBackreferenceToBackreference(map),
            this.modifiedFlag
        );
    }

    @Override
    public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
        return new PositiveLookahead(
            this.node_id,
            e.convertSeqAndChoiceToArraySeqAndArrayChoice(),
            this.modifiedFlag
        );
    }


    /**
     * A node whose id is listed is wrapped in a CapturingGroup that reuses the same node_id and is
     * named "c" followed by the id; the child is processed either way.
     */
    @Override
    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
        if (insertedNodeIDs.contains(this.node_id)) {
            return new CapturingGroup(
                this.node_id,
                new PositiveLookahead(
                    this.node_id,
                    this.e.insertCapturingGroups(insertedNodeIDs),
                    this.modifiedFlag
                ),
                "c" + this.node_id
            );
        }
        return new PositiveLookahead(
            this.node_id,
            this.e.insertCapturingGroups(insertedNodeIDs),
            this.modifiedFlag
        );
    }

    /**
     * Only the presence of this node's id as a key matters here; its list of pairs is not read at
     * this level.
     */
    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        if (insertedNodeIDs.containsKey(this.node_id)) {
            return new CapturingGroup(
                this.node_id,
                new PositiveLookahead(
                    this.node_id,
                    this.e.insertCapturingGroupsForArrayOperator(insertedNodeIDs),
                    this.modifiedFlag
                ),
                "c" + this.node_id
            );
        }
        return new PositiveLookahead(
            this.node_id,
            this.e.insertCapturingGroupsForArrayOperator(insertedNodeIDs),
            this.modifiedFlag
        );
    }


    /**
     * Always wraps this lookahead in a capturing group with the shared inserted-group id and index
     * base + node_id, after wrapping the sub-expressions of a copy of the child.
     */
    @Override
    public Node wrapAllSubExpressionsWithCaptures(int base) {
        return new CapturingGroup(
            node_id_for_inserted_capturing_group,
            new PositiveLookahead(
                this.node_id,
                this.e.deepCopy().wrapAllSubExpressionsWithCaptures(base),
                this.modifiedFlag
            ),
            base + this.node_id
        );
    }

    @Override
    public Node toNamedCaptureAndNamedBackreference() {
        return new PositiveLookahead(
            this.node_id,
            this.e.toNamedCaptureAndNamedBackreference(),
            this.modifiedFlag
        );
    }

    /**
     * Counts start from the child's map, which is then updated with one more use of this class.
     */
    @Override
    public Map<String, Integer> occurrencesOfEachOperator() {
        Map<String, Integer> count = e.occurrencesOfEachOperator();
        String key = this.getClass().getSimpleName();
        if (!count.containsKey(key)) {
            count.put(key, 0);
        }
        int v = count.get(key);
        count.put(key, v + 1);
        return count;
    }

    /**
     * Copies the child recursively and keeps node_id and modifiedFlag, so a copy is numbered and
     * flagged like the original.
     */
    @Override
    public Node deepCopy() {
        return new PositiveLookahead(this.node_id, this.e.deepCopy(), this.modifiedFlag);
    }

    @Override
    public int getUnique_id() {
        return this.node_id;
    }
    
    @Override
    public String toString() {
        String s = "";
        s += "(?=" + this.e.toString() + ")";
        return s;
    }

    @Override
    public String toStringForRE2j() {
        return "(?=" + this.e.toStringForRE2j() + ")";
    }
    
    @Override
    public String toStringForHash() {
        return "(?=" + this.e.toStringForHash() + ")";
    }

    /**
     * When modifiedFlag is set, the whole lookahead text, child included, is placed between
     * Console's begin and end markers.
     */
    @Override
    public String toStringHighlightedModifiedPart() {
        String s = "";
        if (this.modifiedFlag) s += Console.beginString(31);
        s += "(?=" + this.e.toStringHighlightedModifiedPart() + ")";
        if (this.modifiedFlag) s += Console.endString();
        return s;
    }

    @Override
    public String toStringAsNamedCaptures() {
        return "(?=" + this.e.toStringAsNamedCaptures() + ")";
    }

    /**
     * The id is placed before the lookahead as " <id> ", and the child adds its own ids inside the
     * parentheses.
     */
    @Override
    public String toStringWithNodeId() {
        String s = "";
        s += " <" + this.node_id + "> ";
        s += "(?=" + this.e.toStringWithNodeId() + ")";
        return s;
    }

    @Override
    public String toEditDistanceString() {
        return "(?=" + this.e.toEditDistanceString() + ")";
    }

    @Override
    public String toTreeString() {
        String s = "";
        s += " <" + this.node_id + "> ";
        s += "(?=" + this.e.toTreeString() + ")";
        return s;
    }
}
