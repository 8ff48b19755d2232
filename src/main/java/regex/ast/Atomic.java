/*
 * Represents an atomic group "(?>...)" as a node with one child e. Nearly every operation recurses
 * into e and builds a new Atomic with the same node_id and modifiedFlag around the result.
 * Position-based edits and lookups share a pre-order counter, an IntPair or for isNestedBy an
 * IntPointer, which this node advances before handing it to e, so the child's numbering follows
 * its parent's. Queries such as capture collection, hole counts and nullability are answered by
 * the child alone, while the string forms put "(?>" and ")" around the child's text.
 */
package regex.ast;

import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.utils.ApproximationConfig;

import util.IntPair;
import util.IntPointer;
import util.Single;
import util.TupleDouble;
import util.Utils;

public class Atomic extends Node {

    /**
     * The grouped body; the single-id constructor leaves it null, so it has to be set before any
     * method that calls into e, or that call throws a NullPointerException.
     */
    private Node e;
    private static int weight = 5;

    /**
     * Set only through setContext; the three-argument constructor used for rebuilt nodes starts it
     * as null.
     */
    private String context;
    private String name;

    public Atomic(int node_id) {
        this.node_id = node_id;
        e = null;
        context = null;
        name = null;
    }
    public Atomic(int node_id, Node e) {
        this.node_id = node_id;
        this.e = e;
        context = null;
        name = null;
    }

    public Atomic(int node_id, Node e, boolean modifiedFlag) {
        this.node_id = node_id;
        this.e = e;
        this.context = null;
        this.name = null;
        this.modifiedFlag = modifiedFlag;
    }

    public Node getE() {
        return e;
    }

    public void setE(Node e) {
        this.e = e;
    }

    public void setContext(String context) { this.context = context; }

    public String getContext() { return context; }

    public void setName(String name){ this.name = name; }

    public String getName(){ return name; }


    /**
     * Passes itself as the parent when descending, so a match on the child's id returns this
     * Atomic.
     */
    @Override
    public Node getParent(int subTreeId, IntPair ptr, Node parent) {
        if (subTreeId == ptr.fst){
            return parent;
        } else {
            ptr.fst = ptr.fst+1;
            return e.getParent(subTreeId, ptr, this);
        }
    }

    /**
     * Pushes this node onto history before descending and pops it afterwards, so while e is
     * searched history holds exactly the current ancestor path.
     */
    @Override
    public Node getIthParent(int subTreeId, int targetI, IntPair ptr, List<Node> history) {
        if (subTreeId == ptr.fst) {
            if (targetI-1 < history.size()) return history.get(targetI-1);
            else return null;
        } else {
            ptr.fst = ptr.fst+1;
            history.add(this);
            Node tmp = e.getIthParent(subTreeId, targetI, ptr, history);
            history.remove(history.size()-1);
            return tmp;
        }
    }

    /**
     * Removing an atomic group keeps its body: at the target a copy of e takes its place and only
     * the (?> ) wrapper is dropped.
     */
    @Override
    public Node removeNode(int subTreeId, IntPair ptr) {
        if (subTreeId == ptr.fst){
            ptr.fst = ptr.fst+1;
            return e.deepCopy();
        } else {
            ptr.fst = ptr.fst+1;
            return new Atomic(node_id, e.removeNode(subTreeId, ptr), modifiedFlag);
        }
    }
    /**
     * At the target, a copy of this whole group is handed with the operator to Utils.setE and the
     * operator replaces this node, so the child keeps its (?> ) wrapper.
     */
    @Override
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        if (subTreeId == ptr.fst){
            ptr.fst = ptr.fst+1;
            Utils.setE(unaryOperator, deepCopy());
            return unaryOperator;
        } else {
            ptr.fst = ptr.fst+1;
            return new Atomic(node_id, e.insertUnaryOperator(subTreeId, ptr, unaryOperator), modifiedFlag);
        }
    }

    @Override
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        return new Atomic(node_id, e.replaceBadBackreferencesWithFailure(cnt_captures), modifiedFlag);
    }

    /**
     * Capture counts, hole counts and capture indexing come entirely from the body; the wrapper
     * adds none.
     */
    @Override
    public int countCaptures() {
        return e.countCaptures();
    }

    @Override
    public int countNodes(String targetClassName) {
        int count = 0;
        if(getClass().getSimpleName().equals(targetClassName)){
            count += 1;
        }
        return e.countNodes(targetClassName) + count;
    }

    @Override
    public int countHoleCharSet() {
        return e.countHoleCharSet();
    }

    @Override
    public void initCaptureIndex(IntPair p) {
        e.initCaptureIndex(p);
    }

    /**
     * Numbers this node before its child, giving pre-order ids: with p.fst = 4 this node gets 4
     * and e starts at 5.
     */
    @Override
    public void initNode_id(IntPair p) {
        node_id = p.fst;
        p.fst = p.fst+1;
        e.initNode_id(p);
    }

    @Override
    protected void setHoleIndexPrivateOnly() {
        e.setHoleIndexPrivateOnly();
    }

    @Override
    public void emplaceCharObtainedFromHole(IntPair ptr, Char c) {
        e.emplaceCharObtainedFromHole(ptr, c);
    }

    /**
     * A matching Atomic that is not the wanted occurrence still recurses, so occurrences nested in
     * e are counted after it in pre-order.
     */
    @Override
    protected Node replace(String targetName, IntPair index, Node next) {
        if (getClass().getSimpleName().equals(targetName)) {
            index.fst += 1;
            if (index.fst == index.snd) {
                return next.deepCopy();
            } else {
                return new Atomic(node_id, e.replace(targetName, index, next), modifiedFlag);
            }
        } else {
            return new Atomic(node_id, e.replace(targetName, index, next), modifiedFlag);
        }
    }

    @Override
    public Node replaceAll(String targetName, Node next) {
        if (getClass().getSimpleName().equals(targetName)) {
            return next.deepCopy();
        } else {
            return new Atomic(node_id, e.replaceAll(targetName, next), modifiedFlag);
        }
    }

    @Override
    public void setBoundsAndPriorityOfBoundedRepetitions(int targetHoleId, IntPair range, boolean priority) {
        e.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
    }
    /**
     * Mutates in place instead of returning a copy: a direct child that is a Hole with index
     * targetHoleId is replaced by a copy of charClass, otherwise the search continues inside e.
     */
    @Override
    public void setCharClassToHole(int targetHoleId, Node charClass) {
        if (e instanceof Hole && ((Hole)e).getIndex() == targetHoleId) {
            e = charClass.deepCopy();
        } else {
            e.setCharClassToHole(targetHoleId, charClass);
        }
    }

    /**
     * The counter is bumped before the test, so this node's position is one past the incoming
     * p.fst; when it is not the target, the search continues in e with the same counter.
     */
    @Override
    public Node getSubtree(IntPair p){
        p.fst = p.fst + 1;
        if (p.fst == p.snd) {
            return deepCopy();
        } else {
            return e.getSubtree(p);
        }
    }

    @Override
    public Node replaceSubtree(IntPair p, Node next){
        p.fst = p.fst + 1;
        if (p.fst == p.snd) {
            return next.deepCopy();
        } else {
            return new Atomic(node_id, e.replaceSubtree(p, next), modifiedFlag);
        }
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
        return new Atomic(node_id, e.removeNotUsedCapturingGroups(usedCaptures), modifiedFlag);
    }

    /**
     * Two atomic groups differ only by their bodies, e.g. (?>a) against (?>b) costs whatever
     * e._computeDistance gives for a against b; against any other node type the cost is both full
     * tree sizes.
     */
    @Override
    public int _computeDistance(Node r) {
        if (r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
            return _computeDistance(((CapturingGroupForReplacement) r).getE());
        } else if (getClass().getSimpleName().equals(r.getClass().getSimpleName())) {
            return e._computeDistance(((Atomic)r).getE());
        } else {
            return treeSize() + r.treeSize();
        }
    }

    @Override
    public int treeSize(){
        return 1 + e.treeSize();
    }

    @Override
    public void offAllModifiedFlags() {
        modifiedFlag = false;
        e.offAllModifiedFlags();
    }
    /**
     * If the replacement is no longer atomic, the whole group including its body counts as
     * changed, e.g. 1 + 2 = 3 for a two-node body.
     */
    @Override
    public int treeChangeSize(Node after) {
        if (after instanceof Atomic){
            return e.treeChangeSize(((Atomic) after).getE());
        } else {
            return treeSize();
        }
    }
    /**
     * A body that flattens to Empty makes the wrapper disappear, so a group with an empty body
     * becomes Empty itself.
     */
    @Override
    public Node flat() {
        Node tmp = e.flat();
        if (tmp instanceof Empty) {
            return tmp;
        } else {
            return new Atomic(node_id, tmp, modifiedFlag);
        }
    }

    @Override
    public Node flatArray() {
        return new Atomic(node_id, e.flatArray(), modifiedFlag);
    }


    /**
     * Takes the child's pair of approximations and wraps each in its own Atomic, keeping the
     * pair's order.
     */
    @Override
    public TupleDouble<Node> approximate(ApproximationConfig config) {
        TupleDouble<Node> tmp = e.approximate(config);
        return new TupleDouble<>(
                new Atomic(node_id, tmp.fst, modifiedFlag),
                new Atomic(node_id, tmp.snd, modifiedFlag)
                );
    }

    @Override
    public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
        Node tmp = e.eliminateBackreferenceByApproximationPart1(appears);
        return new Atomic(node_id, tmp, modifiedFlag);
    }

    @Override
    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
        TupleDouble<Node> tmp = e.eliminateBackreferenceByApproximationPart2(map);
        return new TupleDouble<>(
                new Atomic(node_id, tmp.fst, modifiedFlag),
                new Atomic(node_id, tmp.snd, modifiedFlag)
        );
    }

    @Override
    public Node removeLookarounds(boolean polarity) {
        Node tmp = e.removeLookarounds(polarity);
        return new Atomic(node_id, tmp, modifiedFlag);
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
        return e.hasLookarounds();
    }

    /**
     * Reports true whatever e contains; the atomic group alone is enough.
     */
    @Override
    public boolean hasRealWorldExtension() {
        return true;
    }

    @Override
    public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex) {
        return e.checkContiguousIndexes(indexesInExamples, previousIndex);
    }

    @Override
    public Node removeRedundant() { return new Atomic(node_id, e.removeRedundant(), modifiedFlag); }

    @Override
    public boolean hasInvalidStructure() {
        return e.hasInvalidStructure();
    }

    @Override
    public boolean hasHole() {
        return e.hasHole();
    }

    /**
     * Whether the group consumes input depends only on its body.
     */
    @Override
    public boolean isNoConsume() {
        return e.isNoConsume();
    }

    /**
     * The counter is incremented first. Reaching subTreeId returns whether any enclosing node seen
     * so far was of class className, and overshooting it returns false. This node adds itself to
     * that flag before descending, so with className "Atomic" a target inside e answers true.
     */
    @Override
    public boolean isNestedBy(int subTreeId, String className, IntPointer ptr, boolean isNested) {
        ptr.increment();
        if (ptr.getPointer() == subTreeId) return isNested;
        else if (ptr.getPointer() > subTreeId) return false;
        boolean isTarget = this.getClass().getSimpleName().equals(className);
        return e.isNestedBy(subTreeId, className, ptr, isNested || isTarget);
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

    /**
     * Counts this group under its simple class name, starting a missing key at 0, then adds the
     * body's features to the same counter.
     */
    @Override
    public void countFeatures(Map<String, Integer> counter) {
        String key = this.getClass().getSimpleName();
        if (!counter.containsKey(key)) {
            counter.put(key, 0);
        }
        int v = counter.get(key);
        v = v + 1;
        counter.put(key, v);
        e.countFeatures(counter);
    }

    @Override
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
        return e.collectNameOfNamedCaptureWithIndex(p);
    }

    @Override
    public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
        return new Atomic(node_id, e.convertNamedBackreferenceToBackreference(map), modifiedFlag);
    }

    @Override
    public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
        return new Atomic(node_id, e.convertSeqAndChoiceToArraySeqAndArrayChoice(), modifiedFlag);
    }

    /**
     * The body is processed in both branches, so listed nodes inside e get wrapped too; a listed
     * Atomic ends up as a CapturingGroup named "c" + node_id around the rebuilt group.
     */
    @Override
    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
        if (insertedNodeIDs.contains(node_id)) {
            return new CapturingGroup(node_id, new Atomic(node_id, e.insertCapturingGroups(insertedNodeIDs), modifiedFlag), "c" + node_id);
        } else {
            return new Atomic(node_id, e.insertCapturingGroups(insertedNodeIDs), modifiedFlag);
        }
    }

    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        if (insertedNodeIDs.containsKey(node_id)) {
            return new CapturingGroup(node_id, new Atomic(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), modifiedFlag), "c" + node_id);
        } else {
            return new Atomic(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), modifiedFlag);
        }
    }

    /**
     * Copies e before recursing, wraps the body's subexpressions, then wraps this rebuilt group in
     * a capture with index base + node_id.
     */
    @Override
    public Node wrapAllSubExpressionsWithCaptures(int base) {
        return new CapturingGroup(node_id_for_inserted_capturing_group, new Atomic(node_id, e.deepCopy().wrapAllSubExpressionsWithCaptures(base), modifiedFlag), base + node_id);
    }

    @Override
    public Node toNamedCaptureAndNamedBackreference() {
        return new Atomic(node_id, e.toNamedCaptureAndNamedBackreference(), modifiedFlag);
    }

    /**
     * Copies go through the three-argument constructor, which resets context and name to null.
     */
    @Override
    public Node deepCopy() {
        return new Atomic(node_id, e.deepCopy(), modifiedFlag);
    }

    @Override
    public int getUnique_id(){
        return node_id;
    }

    @Override
    public String toString() {
        String s = "";
        s += "(?>" + e.toString() + ")";
        return s;
    }

    @Override
    public String toStringForRE2j() {
        return "(?>" + e.toStringForRE2j() + ")";
    }

    @Override
    public String toStringForHash() {
        return "(?>" + e.toStringForHash() + ")";
    }

    @Override
    public String toStringAsNamedCaptures() {
        return "(?>" + e.toStringAsNamedCaptures() + ")";
    }

    /**
     * Puts this node's id in angle brackets, padded with spaces, before the group text, e.g. id 3
     * with a body rendered as "a" gives " <3> (?>a)".
     */
    @Override
    public String toStringWithNodeId() {
        String s = "";
        s += " <" + node_id + "> ";
        s += "(?>" + e.toStringWithNodeId() + ")";
        return s;
    }

    @Override
    public String toEditDistanceString() {
        return "(?>" + e.toEditDistanceString() + ")";
    }

    @Override
    public String toTreeString() { return "<" + node_id + "> " + "(?>" + e.toTreeString() + ")"; }
}
