/*
 * Represents one capturing group in a regex syntax tree: a wrapper around a single subexpression
 * `e` that carries a numeric capture `index`, an optional `name` and an inherited `modifiedFlag`.
 * Almost every operation recurses into `e`, and tree transformations build a fresh group around
 * the transformed child. Matching and constraint encoding rewrite the group as a `Sequence` of the
 * body and a `CapturingGroupTerminal`. Before running that sequence they record the capture's
 * start in the shared environment map, and they cache results by `State`. Tree-editing and lookup
 * methods take an `IntPair` or `IntPointer` that numbers nodes in preorder, advanced once per
 * visited node, so it must be threaded through every call.
 */
package regex.ast;

import com.microsoft.z3.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.utils.ApproximationConfig;
import regex.encode.Memoization;
import regex.matcher.MatchingResult;
import regex.matcher.State;

import synthesis.EncodeInformation;
import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;

import util.Console;
import util.IntPair;
import util.IntPointer;
import util.Single;
import util.TupleDouble;
import util.Utils;

public class CapturingGroup extends Node{
    /**
     * The wrapped body; every recursive method dereferences it, so it must be non-null before any
     * traversal.
     */
    private Node e;
    /**
     * Capture number, used as the key in the environment and collection maps; -1 means no number
     * has been assigned yet, and `initCaptureIndex` fills it in.
     */
    private int index;
    /**
     * Only stored and returned here; none of the matching, encoding or printing methods read it.
     */
    private String context;
    private String name;
    /**
     * Leaves `e` null, so `setE` must be called before the node is traversed or printed.
     */
    public CapturingGroup(int node_id) {
        this.node_id = node_id;
        this.e = null;
        this.index = -1;
        this.context = null;
        this.name = null;
    }

    public CapturingGroup(int node_id, Node e) {
        this.node_id = node_id;
        this.e = e;
        this.index = -1;
        this.context = null;
        this.name = null;
    }

    /**
     * Constructors without this argument leave `modifiedFlag` at whatever value `Node` gives it.
     */
    public CapturingGroup(int node_id, Node e, boolean modifiedFlag) {
        this.node_id = node_id;
        this.e = e;
        this.index = -1;
        this.context = null;
        this.name = null;
        this.modifiedFlag = modifiedFlag;
    }

    public CapturingGroup(int node_id, Node e, int index) {
        this.node_id = node_id;
        this.e = e;
        this.index = index;
        this.context = null;
        this.name = null;
    }

    public CapturingGroup(int node_id, Node e, int index, boolean modifiedFlag) {
        this.node_id = node_id;
        this.e = e;
        this.index = index;
        this.context = null;
        this.name = null;
        this.modifiedFlag = modifiedFlag;
    }

    public CapturingGroup(int node_id, Node e, String name) {
        this.node_id = node_id;
        this.e = e;
        this.index = -1;
        this.context = null;
        this.name = name;
    }

    public CapturingGroup(int node_id, Node e, String name, boolean modifiedFlag) {
        this.node_id = node_id;
        this.e = e;
        this.index = -1;
        this.context = null;
        this.name = name;
        this.modifiedFlag = modifiedFlag;
    }

    public CapturingGroup(int node_id, Node e, int index, String name) {
        this.node_id = node_id;
        this.e = e;
        this.index = index;
        this.context = null;
        this.name = name;
    }

    public CapturingGroup(int node_id, Node e, int index, String name, boolean modifiedFlag) {
        this.node_id = node_id;
        this.e = e;
        this.index = index;
        this.context = null;
        this.name = name;
        this.modifiedFlag = modifiedFlag;
    }

    @Override
    public int getNode_id() {
        return node_id;
    }

    public Node getE() {
        return e;
    }

    public void setE(Node e) {
        this.e = e;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setIndex(int i) {
        this.index = i;
    }


    public String getContext() {
        return context;
    }

    public void setName(String name) { this.name = name; }

    public String getName() { return name; }

    public int getIndex() {
        return index;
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
    public Node getIthParent(int subTreeId, int i, IntPair ptr, List<Node> history) {
        if (subTreeId == ptr.fst) {
            if (i-1 < history.size())
                return history.get(i-1);
            else
                return null;
        } else {
            ptr.fst++;
            history.add(this);
            Node tmp = e.getIthParent(subTreeId, i, ptr, history);
            // Popping after the recursive call keeps `history` equal to the current path when a
            // sibling subtree is searched next.
            history.remove(history.size()-1);
            return tmp;
        }
    }

    @Override
    public Node removeNode(int subTreeId, IntPair ptr) {
        if (subTreeId == ptr.fst) {
            ptr.fst++;
            return e.deepCopy();
        } else {
            ptr.fst++;
            return new CapturingGroup(node_id, e.removeNode(subTreeId, ptr), index, name, modifiedFlag);
        }
    }

    @Override
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        // At the target, the operator node is passed to `Utils.setE` together with a copy of this
        // group and is returned in the group's place; elsewhere the group is rebuilt around the
        // child's result.
        if (subTreeId == ptr.fst) {
            ptr.fst++;
            Utils.setE(unaryOperator, this.deepCopy());
            return unaryOperator;
        } else {
            ptr.fst++;
            return new CapturingGroup(node_id, e.insertUnaryOperator(subTreeId, ptr, unaryOperator), index, name, modifiedFlag);
        }
    }


    /*
     * exec
     */

    @Override
    public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
        // The key includes the environment, direction and lookaround flag, so the same position
        // reached with different capture contents is cached separately.
        State key = new State(this, rc, p, environment, dir, inLookarounds);
        if (useMemoTable && memoTable.containsKey(key)) {
            return memoTable.get(key);
        } else {
            Node next;
            // Going forward, the body runs before the terminal that closes the capture; going
            // backward, the terminal is visited first, since the group is traversed from its right
            // end.
            if (dir == forward) {
                next = new Sequence(node_id, e, new CapturingGroupTerminal(node_id, index));
            } else {
                next = new Sequence(node_id, new CapturingGroupTerminal(node_id, index), e);
            }
            // EncodeInformation.bot marks the end of the capture as not yet known
            environment.put(index, new IntPair(p, EncodeInformation.bot));
            // The start is written into the caller's environment map before the body runs, so the
            // body and the terminal both see this capture as open.
            MatchingResult res = next.exec(rc, w, p, environment, dir, inLookarounds);
            // Both outcomes are cached as deep copies, so later changes to the returned result do
            // not alter the stored entry.
            if (res.isFailure()) {
                if (useMemoTable)
                    memoTable.put(key, res.deepCopy());
                return res;
            } else {
                if (useMemoTable)
                    memoTable.put(key, res.deepCopy());
                return res;
            }
        }
    }

    @Override
    public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
        State key = new State(this, rc, p, environment, dir);
        // This cache is consulted without checking `useMemoTable`, and every result in the set is
        // deep-copied before the set is stored.
        if (execWithHolesMemoTable.containsKey(key)) {
            return execWithHolesMemoTable.get(key);
        } else {
            Node next;
            if (dir == forward) {
                next = new Sequence(node_id, e, new CapturingGroupTerminal(node_id, index));
            } else {
                next = new Sequence(node_id, new CapturingGroupTerminal(node_id, index), e);
            }
            environment.put(index, new IntPair(p, EncodeInformation.bot));
            Set<MatchingResult> tmp = next.execWithHoles(rc, w, p, environment, dir);
            Set<MatchingResult> ans = new HashSet<MatchingResult>();
            for (MatchingResult res: tmp) {
                ans.add(res.deepCopy());
            }
            CapturingGroup.execWithHolesMemoTable.put(key, ans);
            return ans;
        }
    }

    @Override
    public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt) {
        // Same rewrite as `exec`, but it produces an `EncodeSummary` built with the given Z3
        // context and optimizer.
        State key = new State(this, rc, p, environment, dir, inLookarounds);
        if (useMemoTable && encodingMemoTable.containsKey(key)) {
            return encodingMemoTable.get(key);
        } else {
            Node next;
            if (dir == forward) {
                next = new Sequence(node_id, e, new CapturingGroupTerminal(node_id, index));
            } else {
                next = new Sequence(node_id, new CapturingGroupTerminal(node_id, index), e);
            }
            environment.put(index, new IntPair(p, EncodeInformation.bot));
            EncodeSummary res = next.encode(rc, w, p, environment, dir, inLookarounds, ctx, opt);
            if (useMemoTable)
                encodingMemoTable.put(key, res.deepCopy());
            return res;
        }
    }

    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, Memoization memo, Context ctx) {
        // Caching here goes through the supplied `Memoization` object, and the key is built
        // without the lookaround flag.
        State key = new State(this, rc, p, environment, dir);
        if (useMemoTable && memo.hasCache(key))
            return memo.getCache(key);
        else {
            Node next;
            if (dir == forward) {
                next = new Sequence(node_id, e, new CapturingGroupTerminal(node_id, index));
            } else {
                next = new Sequence(node_id, new CapturingGroupTerminal(node_id, index), e);
            }
            environment.put(index, new IntPair(p, EncodeInformation.bot));
            EncodeSummaryWithAllCaps res = next.encodeWithAllCaptures(rc, w, p, environment, dir, memo, ctx);
            if (useMemoTable)
                memo.putCache(key, res.deepCopy());
            return res;
        }
    }

    @Override
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        // `modifiedFlag` is not passed on, so the rebuilt group takes the constructor's default.
        return new CapturingGroup(node_id, e.replaceBadBackreferencesWithFailure(cnt_captures), index, name);
    }

    @Override
    public int countCaptures() {
        // Counts this group plus every group nested in its body.
        return e.countCaptures() + 1;
    }

    @Override
    public void initCaptureIndex(IntPair p) {
        // node_id_for_inserted_capturing_group is the node id of groups inserted for user-defined capture insertion
        if (this.node_id == node_id_for_inserted_capturing_group) {
            // Inserted groups are numbered from `capture_insertion_base_value` using `p.fst`, and
            // ordinary groups use `p.snd`, so the two numberings never interleave. Example: with
            // `p` = (0, 1), an ordinary group gets index 1 and `p.snd` becomes 2. An inserted
            // group gets base+0 and `p.fst` becomes 1. The parent is numbered before its body,
            // giving left-parenthesis order.
            this.index = capture_insertion_base_value + p.fst;
            p.fst++;
            e.initCaptureIndex(p);
        } else {
            this.index = p.snd;
            p.snd = this.index+1;
            e.initCaptureIndex(p);
        }
    }

    @Override
    public void initNode_id(IntPair p) {
        // Inserted groups keep their marker id and consume no number; other groups take the next
        // preorder id.
        if (this.node_id == node_id_for_inserted_capturing_group) {
            e.initNode_id(p);
        } else {
            this.node_id = p.fst;
            p.fst++;
            e.initNode_id(p);
        }
    }

    @Override
    protected void setHoleIndexPrivateOnly() {
        e.setHoleIndexPrivateOnly();
    }

    @Override
    public int countNodes(String targetClassName) {
        int count = 0;
        // Matching compares the exact simple class name, so a subclass with another name is not
        // counted as this class.
        if (this.getClass().getSimpleName().equals(targetClassName))
            count++;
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
        if (this.getClass().getSimpleName().equals(targetName)) {
            index.fst++;
            if (index.fst == index.snd)
                return next.deepCopy();
        }
        return new CapturingGroup(node_id, e.replace(targetName, index, next), this.index, name);
    }

    @Override
    public Node replaceAll(String targetName, Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) {
            return next.deepCopy();
        }
        return new CapturingGroup(node_id, e.replaceAll(targetName, next), index, name);
    }

    @Override
    public void setBoundsAndPriorityOfBoundedRepetitions(int targetHoleId, IntPair range, boolean priority) {
        e.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range ,priority);
    }

    @Override
    public void setCharClassToHole(int targetHoleId, Node charClass) {
        // Only the immediate child is tested against `targetHoleId`; deeper holes are handled by
        // the child's own method. A replacement is written into this node in place.
        if (e instanceof Hole && ((Hole) e).getIndex() == targetHoleId) {
            e = charClass.deepCopy();
        } else {
            e.setCharClassToHole(targetHoleId, charClass);
        }
    }

    @Override
    public Node getSubtree(IntPair p) {
        p.fst++;
        if (p.fst == p.snd)
            return this.deepCopy();
        return e.getSubtree(p);
    }

    @Override
    public Node replaceSubtree(IntPair p, Node next) {
        p.fst++;
        if (p.fst == p.snd)
            return next.deepCopy();
        return new CapturingGroup(node_id, e.replaceSubtree(p, next), index, name, modifiedFlag);
    }

    @Override
    public Set<Integer> collectIndexOfCapturingGroups() {
        // Depends on the child returning a mutable set, to which this group's index is added.
        Set<Integer> indexes = e.collectIndexOfCapturingGroups();
        indexes.add(index);
        return indexes;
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
        Map<Integer, Node> map = e.collectRegexesWithIndexes();
        // Maps the index to a copy of the body without the parentheses; for nested groups, the
        // outer group's entry is written after the inner ones.
        map.put(index, e.deepCopy());
        return map;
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
        // Groups whose index is not used keep their body but lose their parentheses; used groups
        // are rebuilt around the cleaned body.
        if (usedCaptures.contains(index)) {
            return new CapturingGroup(node_id, e.removeNotUsedCapturingGroups(usedCaptures), index, name, modifiedFlag);
        } else {
            return e.removeNotUsedCapturingGroups(usedCaptures);
        }
    }

    @Override
    public int _computeDistance(Node r) {
        // A `CapturingGroupForReplacement` is compared through its body, and two groups compare
        // their bodies. Any other pairing costs the full size of both trees, as if one were
        // deleted and the other inserted.
        if (r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName()))
            return _computeDistance(((CapturingGroupForReplacement) r).getE());
        if (this.getClass().getSimpleName().equals(r.getClass().getSimpleName()))
            return e._computeDistance(((CapturingGroup) r).getE());
        return this.treeSize() + r.treeSize();
    }

    /*
     * 返回该树所有节点数之和
     */
    @Override
    public int treeSize() {
        return 1 + e.treeSize();
    }

    @Override
    public void offAllModifiedFlags() {
        this.modifiedFlag = false;
        e.offAllModifiedFlags();
    }

    @Override
    public int treeChangeSize(Node after) {
        // Against another group, only the bodies are compared; otherwise the whole group counts as
        // changed.
        if (after instanceof CapturingGroup) {
            return e.treeChangeSize(((CapturingGroup) after).getE());
        } else {
            return this.treeSize();
        }
    }

    /*
     * 返回该树所有保留节点数之和
     */
    @Override
    public int treeRemainSize() {
        // A modified group contributes nothing, and neither does any part of its body; otherwise
        // it counts itself plus the body's retained nodes.
        if (this.modifiedFlag)
            return 0;
        else
            return e.treeRemainSize()+1;
    }

    @Override
    public Node flat() {
        return new CapturingGroup(node_id, e.flat(), index, name, modifiedFlag);
    }

    @Override
    public Node flatArray() {
        return new CapturingGroup(node_id, e.flatArray(), index, name, modifiedFlag);
    }

    @Override
    public TupleDouble<Node> approximate(ApproximationConfig config) {
        // Each capture's approximation pair is stored in the shared memo under its index. The
        // assertion requires every index to appear at most once in the tree, and both halves of
        // the pair are rewrapped in a group.
        TupleDouble<Node> tmp = e.approximate(config);
        Map<Integer, TupleDouble<Node>> memo = config.memo;
        assert !memo.containsKey(index);
        memo.put(index,  tmp);
        return new TupleDouble<>(new CapturingGroup(node_id, tmp.fst, index, name, modifiedFlag), new CapturingGroup(node_id, tmp.snd, index, name, modifiedFlag));
    }

    @Override
    public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
        // The body is processed before this index is marked in `appears`, so a back-reference
        // inside its own group finds it not yet marked.
        Node tmp = e.eliminateBackreferenceByApproximationPart1(appears);
        appears.put(index, true);
        return new CapturingGroup(node_id, tmp, index, name, modifiedFlag);
    }

    @Override
    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
        // `map` receives a copy of the second result without the parentheses, and that second
        // result is returned unwrapped as well.
        TupleDouble<Node> tmp = e.eliminateBackreferenceByApproximationPart2(map);
        map.put(index, tmp.snd.deepCopy());
        return new TupleDouble<>(new CapturingGroup(node_id, tmp.fst, index, name, modifiedFlag), tmp.snd);
    }

    @Override
    public Node removeLookarounds(boolean polarity) {
        Node tmp = e.removeLookarounds(polarity);
        return new CapturingGroup(node_id, tmp, index, name, modifiedFlag);
    }

    @Override
    public boolean hasBackreferenceAsOctal(Set<Integer> capturesInTemplate) {
        return e.hasBackreferenceAsOctal(capturesInTemplate);
    }

    @Override
    public boolean hasCapturingGroup() {
        return true;
    }

    @Override
    public boolean hasLookarounds() {
        return e.hasLookarounds();
    }


    @Override
    public boolean hasRealWorldExtension() {
        return e.hasRealWorldExtension();
    }

    @Override
    public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex) {
        // Groups are visited in preorder, with `previousIndex` holding the last index seen (-1
        // before any). Example: previous 1 and current 4 checks 2 and 3, and returns false if
        // either occurs in `indexesInExamples`.
        if (previousIndex.value != -1 &&  previousIndex.value + 1 != index) {
            for (int i = previousIndex.value + 1; i < index; i++) {
                if (indexesInExamples.contains(i))
                    return false;
            }
        }
        previousIndex.value = index;
        return e.checkContiguousIndexes(indexesInExamples, previousIndex);
    }

    @Override
    public Node removeRedundant() {
        return new CapturingGroup(node_id, e.removeRedundant(), index, name, modifiedFlag);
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
        return e.isNoConsume();
    }

    @Override
    public boolean isNestedBy(int subTreeId, String className, IntPointer ptr, boolean isNested) {
        // The pointer advances first, so it now marks this node. Once it passes `subTreeId` the
        // target is not in this branch, and `isNested` records whether any ancestor on the path
        // has class `className`.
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
    public boolean isNullableForPureRegexes() {
        return e.isNullableForPureRegexes();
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
        // Adds one to this class's count, creating the entry at zero if absent, then counts the
        // body.
        String key = this.getClass().getSimpleName();
        if (!counter.containsKey(key)) {
            counter.put(key, 0);
        }
        int v = counter.get(key);
        counter.put(key, v+1);
        e.countFeatures(counter);
    }

    @Override
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
        // Each group takes the next ordinal from `p.fst` whether or not it has a name, so unnamed
        // groups still advance the numbering; only named ones are put in the map.
        int ind = p.fst;
        p.fst++;
        Map<String, Integer> res = e.collectNameOfNamedCaptureWithIndex(p);
        if (name != null) res.put(name, ind);
        return res;
    }

    @Override
    public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
        return new CapturingGroup(node_id, e.convertNamedBackreferenceToBackreference(map), index, name, modifiedFlag);
    }

    @Override
    public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
        return new CapturingGroup(node_id, e.convertSeqAndChoiceToArraySeqAndArrayChoice(), index, name, modifiedFlag);
    }

    @Override
    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
        // A selected group is wrapped in an extra group named "c" followed by the node id. That
        // outer group has the same node id and an index of -1.
        if (insertedNodeIDs.contains(node_id)) {
            return new CapturingGroup(node_id, new CapturingGroup(node_id, e.insertCapturingGroups(insertedNodeIDs), index, name, modifiedFlag), "c"+node_id);
        }
        else
            return new CapturingGroup(node_id, e.insertCapturingGroups(insertedNodeIDs), index, name, modifiedFlag);
    }


    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        // Same wrapping as `insertCapturingGroups`, but selection is by presence as a key in the
        // map.
        if (insertedNodeIDs.containsKey(node_id)) {
            return new CapturingGroup(node_id, new CapturingGroup(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), index, name, modifiedFlag), "c"+node_id);
        }
        else
            return new CapturingGroup(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), index, name, modifiedFlag);
    }

    @Override
    public Node wrapAllSubExpressionsWithCaptures(int base) {
        // Returns this same object: neither the group nor its body is wrapped or copied.
        return this;
    }

    @Override
    public Node toNamedCaptureAndNamedBackreference() {
        // Groups already named without an index are kept; any other group becomes named "i" plus
        // its index, with the index reset to -1. Example: index 2 becomes `(?<i2>...)`.
        if (name != null && index == -1)
            return new CapturingGroup(node_id, e.toNamedCaptureAndNamedBackreference(), index, name, modifiedFlag);
        else
            return new CapturingGroup(node_id, e.toNamedCaptureAndNamedBackreference(), -1, "i"+index, modifiedFlag);
    }

    @Override
    public Map<String, Integer> occurrencesOfEachOperator() {
        return e.occurrencesOfEachOperator();
    }

    @Override
    public Node deepCopy() {
        return new CapturingGroup(node_id, e.deepCopy(), index, name, modifiedFlag);
    }

    @Override
    public int getUnique_id() {
        return node_id;
    }

    @Override
    public String toString() {
        String s = "";
        // Having both only prints a warning; the output still uses the named form.
        if (name != null && index != -1) {
            System.err.println("[ERROR] capturing group has both name and index..");
        }

        if (name != null)
            s += "(?<" + name +">";
        else
            s += "(";
        s += e.toString() + ")";
        return s;
    }

    @Override
    public String toStringForRE2j() {
        String s = "";
        if (name != null)
            s += "(?<" + name +">";
        else
            s += "(";
        s += e.toStringForRE2j() + ")";
        return s;
    }

    @Override
    public String toStringForHash() {
        // Names are dropped, so named and unnamed groups with the same body hash to the same
        // string.
        return "(" + e.toStringForHash() + ")";
    }

    @Override
    public String toStringHighlightedModifiedPart() {
        String s = "";
        // When modified, the whole group, parentheses included, is enclosed between the console
        // begin and end strings, while modified parts inside the body get their own markers.
        if (modifiedFlag) {
            s += Console.beginString(31);
        }
        if (name != null && index != -1) {
            System.err.println("[ERROR] capturing group has both name and index..");
        }
        if (name != null)
            s += "(?<" + name +">";
        else
            s += "(";
        s += e.toStringHighlightedModifiedPart() + ")";
        if (modifiedFlag) {
            s += Console.endString();
        }
        return s;
    }

    @Override
    public String toStringForDebug() {
        // Shows the capture index after the closing parenthesis, between two bracket characters.
        return "(" + e.toStringForDebug() + ")\u2987"+index+"\u2988";
    }

    @Override
    public String toStringAsNamedCaptures(){
        // Every group is named from its index, e.g. index 3 gives `(?<x3>...)`; an unassigned
        // group gives `x-1`.
        return "(?<x" + index + ">" + e.toStringAsNamedCaptures() +")";
    }

    @Override
    public String toStringWithNodeId() {
        String s = "";
        // Each group is prefixed by its node id in angle brackets, so ids appear for every nested
        // group as well.
        s += " <" + node_id + "> ";
        if (name != null)
            s += "(?<" + name +">";
        else
            s += "(";
        s += e.toStringWithNodeId() + ")";
        return s;
    }

    @Override
    public String toEditDistanceString() {
        // Names are omitted, so renaming a group does not change this string.
        return "(" + e.toEditDistanceString() +")";
    }

    @Override
    public String toTreeString() {
        String s = "";
        // Same layout as `toStringWithNodeId`, differing only in calling the child's tree form.
        s += " <" + node_id + "> ";
        if (name != null)
            s += "(?<" + name +">";
        else
            s += "(";
        s += e.toTreeString() + ")";
        return s;
    }
}
