/*
 * Represents a regex tree node whose body e carries a quantifier not chosen yet, identified by
 * index. Most tree operations recurse into e and build a new QuantifierHole with the same node_id,
 * index and modifiedFlag, so transformations return fresh trees rather than editing this one.
 * Positional methods share a mutable counter (IntPair or IntPointer) advanced in pre-order, so a
 * subtree id points to this node before any node inside e. For solving, encodeWithAllCaptures
 * encodes the hole as a greedy star and a lazy star over e, guards each with a Boolean variable
 * derived from index, and merges both results. approximate replaces the hole with a Star and
 * records the approximation of e under index.
 */
package regex.ast;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.utils.ApproximationConfig;
import regex.encode.Memoization;
import regex.matcher.State;

import synthesis.EncodeInformationWithAllCaps;
import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;
import synthesis.SynthesizerCommonTools;

import util.IntPair;
import util.IntPointer;
import util.Single;
import util.TupleDouble;
import util.Utils;

/**
 * node_id and modifiedFlag are inherited from Node; index stays -1 until a constructor, setIndex,
 * initCaptureIndex or setHoleIndexPrivateOnly assigns it.
 */
public class QuantifierHole extends Node {

    // expression under the quantifier hole
    private Node e;

    // index of this quantifier hole
    private int index;

    /**
     * Leaves e null, and nearly every method dereferences e without a check, so setE must be
     * called before the node is traversed, copied or printed.
     */
    public QuantifierHole(int node_id){
        this.node_id = node_id;
        this.e = null;
        index = -1;
    }

    public QuantifierHole(int node_id, Node e){
        this.node_id = node_id;
        this.e = e;
        index = -1;
    }

    /**
     * Unlike the two- and three-argument constructors, this one and the four-argument one copy
     * modifiedFlag, which is why every rebuild below uses the four-argument form.
     */
    public QuantifierHole(int node_id, Node e, boolean modifiedFlag){
        this.node_id = node_id;
        this.e = e;
        index = -1;
        this.modifiedFlag = modifiedFlag;
    }

    public QuantifierHole(int node_id, Node e, int index){
        this.node_id = node_id;
        this.e = e;
        this.index = index;
    }

    public QuantifierHole(int node_id, Node e, int index, boolean modifiedFlag){
        this.node_id = node_id;
        this.e = e;
        this.index = index;
        this.modifiedFlag = modifiedFlag;
    }

    public int getNode_id() {
        return node_id;
    }

    public Node getE() {
        return e;
    }

    public void setE(Node e) {
        this.e = e;
    }

    public void setIndex(int i){
        index = i;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public Node getParent(int subTreeId, IntPair ptr, Node parent) {
        // ptr.fst holds the pre-order id of the current node; on a match the caller-supplied
        // parent is returned, otherwise the counter moves to e with this node as its parent.
        // Example: hole at id 0 with e at id 1, asking for id 1 returns this hole.
        if(subTreeId == ptr.fst){
            return parent;
        }else{
            ptr.fst++;
            return e.getParent(subTreeId, ptr, this);
        }
    }

    @Override
    public Node getIthParent(int subTreeId, int targetI, IntPair ptr, List<Node> history) {
        // history lists the ancestors pushed on the way down, outermost first; targetI picks the
        // targetI-th entry from that start, and null is returned when there are fewer.
        if(subTreeId == ptr.fst){
            if(targetI - 1 < history.size()){
                return history.get(targetI - 1);
            }else{
                return null;
            }
        }else{
            ptr.fst++;
            history.add(this);
            Node tmp = e.getIthParent(subTreeId, targetI, ptr, history);
            // Popping this node restores history, so traversal of the caller's other children sees
            // the correct ancestor list.
            history.remove(history.size() - 1);
            return tmp;
        }
    }

    @Override
    public Node removeNode(int subTreeId, IntPair ptr) {
        // Removing the hole keeps its body: a copy of e takes the hole's place in the tree.
        if(subTreeId == ptr.fst){
            ptr.fst++;
            return e.deepCopy();
        }else{
            ptr.fst++;
            return new QuantifierHole(node_id, e.removeNode(subTreeId, ptr), index, modifiedFlag);
        }
    }

    @Override
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        // The passed unaryOperator is mutated so that its operand is a copy of this hole, and that
        // same object is returned as the replacement.
        if(subTreeId == ptr.fst){
            ptr.fst++;
            Utils.setE(unaryOperator, deepCopy());
            return unaryOperator;
        }else{
            ptr.fst++;
            return new QuantifierHole(node_id, e.insertUnaryOperator(subTreeId, ptr, unaryOperator), index, modifiedFlag);
        }
    }

    @Override
    public EncodeSummary encode(
            Node rc,
            String w,
            int p,
            Map<Integer, IntPair> environment,
            int dir,
            boolean inLookarounds,
            Context ctx,
            Optimization opt
    ) {

        // memorization
        State key = new State(this, rc, p, environment, dir, inLookarounds);
        // On a memo miss nothing is encoded: the method prints an error and returns null, so
        // callers get a result only from a cache hit.
        if (useMemoTable && encodingMemoTable.containsKey(key)) return encodingMemoTable.get(key);

        // TODO: consider relations between hole-assigned-regexes

        System.err.println("Not supported yet");
        return null;
    }

    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(
            Node rc,
            String w,
            int p,
            Map<Integer, IntPair> environment,
            int dir,
            Memoization memo,
            Context ctx
    ) {

        // counter
        counter++;

        // memorization
        State key = new State(this, rc, p, environment, dir);
        // Unlike encode, this memo key has no inLookarounds component.
        if(useMemoTable && memo.hasCache(key)) return memo.getCache(key);

        EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();

        System.err.println("[ERROR] this function is noy implemented yet. in QuantifierHole.java");
        // TODO: deal with QuantifierHole appropriately

        //// * /////
        Node star = new Star(node_id, e.deepCopy());
        EncodeSummaryWithAllCaps resStar = star.encodeWithAllCaptures(rc, w, p, environment, dir, memo, ctx);
        if(useEncodeSummarySimpleSimplify) resStar = EncodeSummaryWithAllCaps.simplify(resStar, ctx);
        // The guard is a Z3 Boolean constant named from index, so every encoding of the same hole
        // shares one variable, and a model that sets it true selects the greedy reading.
        BoolExpr v_star = ctx.mkBoolConst(SynthesizerCommonTools.getVariableNameOfQuantifierForStar(index));
        resStar = addVariableForEachSummary(resStar, v_star, ctx);
        // res accumulates both alternatives, so its successes and failures are the union of the
        // greedy and lazy summaries, each path still carrying its own guard.
        res.addSucceeds(resStar.getSucceeds());
        res.addFailures(resStar.getFailures());

        //// *? /////
        Node starLazy = new Star(node_id, e.deepCopy(), '?');
        EncodeSummaryWithAllCaps resStarLazy = starLazy.encodeWithAllCaptures(rc, w, p, environment, dir, memo, ctx);
        if(useEncodeSummarySimpleSimplify) resStarLazy = EncodeSummaryWithAllCaps.simplify(resStarLazy, ctx);
        // The lazy guard name is the greedy name plus "l", which keeps the two variables of one
        // hole distinct.
        BoolExpr v_starLazy = ctx.mkBoolConst(SynthesizerCommonTools.getVariableNameOfQuantifierForStar(index) + "l");
        resStarLazy = addVariableForEachSummary(resStarLazy, v_starLazy, ctx);
        res.addSucceeds(resStarLazy.getSucceeds());
        res.addFailures(resStarLazy.getFailures());

        //// simplify
        if(useEncodeSummarySimpleSimplify) res = EncodeSummaryWithAllCaps.simplify(res, ctx);

        // memorization
        if (useMemoTable) memo.putCache(key, res.deepCopy());
        return res;
    }

    /**
     * Builds a new summary in which every success and failure keeps its position and both
     * environments but has its path condition conjoined with variable. Example: a success with phi
     * = p becomes (variable ∧ p). The lists of the input summary are only read.
     */
    private EncodeSummaryWithAllCaps addVariableForEachSummary(EncodeSummaryWithAllCaps summary, BoolExpr variable, Context ctx){
        List<EncodeInformationWithAllCaps> newInfoS = new ArrayList<>();
        for(EncodeInformationWithAllCaps info : summary.getSucceeds()){
            BoolExpr phi = ctx.mkAnd(variable, info.getPhi());
            newInfoS.add(new EncodeInformationWithAllCaps(info.getP(), info.getEnvironment(), info.getEnvironmentForAllCaps(), phi));
        }
        List<EncodeInformationWithAllCaps> newInfoF = new ArrayList<>();
        for(EncodeInformationWithAllCaps info : summary.getFailures()){
            BoolExpr phi = ctx.mkAnd(variable, info.getPhi());
            newInfoF.add(new EncodeInformationWithAllCaps(info.getP(), info.getEnvironment(), info.getEnvironmentForAllCaps(), phi));
        }
        EncodeSummaryWithAllCaps newSummary = new EncodeSummaryWithAllCaps();
        newSummary.setSucceeds(newInfoS);
        newSummary.setFailures(newInfoF);
        return newSummary;
    }

    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        return new QuantifierHole(node_id, e.replaceBadBackreferencesWithFailure(cnt_captures), index, modifiedFlag);
    }

    public int countCaptures() {
        // The hole itself counts as one capture, consistent with hasCapturingGroup returning true
        // and with the index added by collectIndexOfCapturingGroups.
        return e.countCaptures() + 1;
    }

    public void initCaptureIndex(IntPair p) {
        // Takes the next capture number from p.snd before numbering e, so the hole outnumbers none
        // of its inner groups. Example: p.snd = 1 gives the hole 1 and the first group in e 2.
        index = p.snd;
        p.snd = index + 1;
        e.initCaptureIndex(p);
    }

    public void initNode_id(IntPair p) {
        node_id = p.fst;
        p.fst++;
        e.initNode_id(p);
    }

    @Override
    protected void setHoleIndexPrivateOnly(){
        // Uses the static counter Node.holeId shared by all holes, so this numbering is separate
        // from the one initCaptureIndex assigns.
        index = Node.holeId;
        Node.holeId++;
        e.setHoleIndexPrivateOnly();
    }

    public int countNodes(String targetClassName) {
        int count = 0;
        // Matching is by simple class name, so "QuantifierHole" counts this node once plus matches
        // in e.
        if (this.getClass().getSimpleName().equals(targetClassName)) count++;
        return e.countNodes(targetClassName) + count;
    }

    public int countHoleCharSet() {
        return e.countHoleCharSet();
    }

    @Override
    protected Node replace(String targetName, IntPair index, Node next) {
        // index.fst counts matching nodes in pre-order and index.snd is the occurrence to replace;
        // the parameter shadows the field, which is why the rebuild reads this.index.
        if(this.getClass().getSimpleName().equals(targetName)){
            index.fst++;
            if(index.fst == index.snd){
                return next.deepCopy();
            }
        }
        return new QuantifierHole(node_id, e.replace(targetName, index, next), this.index, modifiedFlag);
    }

    @Override
    public Node replaceAll(String targetName, Node next) {
        if(this.getClass().getSimpleName().equals(targetName)){
            return next.deepCopy();
        }
        return new QuantifierHole(node_id, e.replaceAll(targetName, next), index, modifiedFlag);
    }

    @Override
    public void setBoundsAndPriorityOfBoundedRepetitions(int targetHoleId, IntPair range, boolean priority) {
        // The hole has no bounds of its own, so only repetitions inside e can be targeted.
        e.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
    }

    @Override
    public void setCharClassToHole(int targetHoleId, Node charClass) {
        // Edits this node in place: a direct Hole child with the target index is replaced by a
        // copy of charClass; otherwise the search continues inside e.
        if(e instanceof Hole && ((Hole) e).getIndex() == targetHoleId){
            e = charClass.deepCopy();
            return;
        }else{
            e.setCharClassToHole(targetHoleId, charClass);
        }
    }

    @Override
    public Node getSubtree(IntPair p) {
        // p.fst is advanced before the comparison, so p.snd must equal the counter value after
        // this node's increment to select it.
        p.fst++;
        if(p.fst == p.snd) return deepCopy();
        else return e.getSubtree(p);
    }

    @Override
    public Node replaceSubtree(IntPair p, Node next) {
        p.fst++;
        if(p.fst == p.snd) return next.deepCopy();
        else return new QuantifierHole(node_id, e.replaceSubtree(p, next), index, modifiedFlag);
    }

    @Override
    public Set<Integer> collectIndexOfCapturingGroups(){
        // The set returned by e is extended in place with this hole's index.
        Set<Integer> indexes = e.collectIndexOfCapturingGroups();
        indexes.add(index);
        return indexes;
    }

    public Set<Integer> collectIndexOfBackreference(){
        return e.collectIndexOfBackreference();
    }
    public Set<String> collectNamesOfCapturingGroupForReplacement(){
        return e.collectNamesOfCapturingGroupForReplacement();
    }

    public Map<Integer, Node> collectRegexesWithIndexes(){
        // The hole's entry is written after e's entries, so it wins if an inner group has the same
        // index.
        Map<Integer, Node> map = e.collectRegexesWithIndexes();
        map.put(index, e.deepCopy());
        return map;
    }

    public Set<Integer> collectHoleIdOfRepeat(){
        return e.collectHoleIdOfRepeat();
    }

    public Set<Integer> collectIndexesOfQuantifierHoles(){
        Set<Integer> tmp = e.collectIndexesOfQuantifierHoles();
        tmp.add(index);
        return tmp;
    }

    public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
        return new QuantifierHole(node_id, e.removeNotUsedCapturingGroups(usedCaptures), index, modifiedFlag);
    }

    public int _computeDistance(Node r) {
        // A CapturingGroupForReplacement on the other side is unwrapped first; two holes compare
        // only their bodies; any other pairing costs the size of both trees. Example: hole of size
        // 3 against a node of size 2 costs 5.
        if(r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())){
            return _computeDistance(((CapturingGroupForReplacement) r).getE());
        }else if(this.getClass().getSimpleName().equals(r.getClass().getSimpleName())){
            return e._computeDistance(((QuantifierHole)r).getE());
        }else{
            return treeSize() + r.treeSize();
        }
    }

    public int treeSize() {
        return 1 + e.treeSize();
    }

    public void offAllModifiedFlags(){
        modifiedFlag = false;
        e.offAllModifiedFlags();
    }

    public int treeChangeSize(Node after){
        // A change to a non-hole costs the whole size of this subtree; otherwise only the body
        // difference counts.
        if(after instanceof QuantifierHole){
            return e.treeChangeSize(((QuantifierHole)after).getE());
        }else{
            return treeSize();
        }
    }

    @Override
    public Node flat() {
        return new QuantifierHole(node_id, e.flat(), index, modifiedFlag);
    }

    @Override
    public Node flatArray() {
        return new QuantifierHole(node_id, e.flatArray(), index, modifiedFlag);
    }

    @Override
    public TupleDouble<Node> approximate(ApproximationConfig config) {
        // Each hole index may be recorded once per config.memo; the assert catches repeats only
        // when assertions are enabled. The result pairs a Star over the first component of e's
        // approximation with Failure.
        TupleDouble<Node> tmp = e.approximate(config);
        Map<Integer, TupleDouble<Node>> memo = config.memo;
        assert !memo.containsKey(index);
        memo.put(index, tmp);
        return new TupleDouble<>(new Star(node_id, tmp.fst), new Failure());
    }

    @Override
    public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
        // e is processed before the hole's own index is marked as appearing in appears.
        Node tmp = e.eliminateBackreferenceByApproximationPart1(appears);
        appears.put(index, true);
        return new QuantifierHole(node_id, tmp, index, modifiedFlag);
    }

    @Override
    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
        // The second component of e's result is copied into map under the hole's index, then
        // returned alongside the rebuilt hole.
        TupleDouble<Node> tmp = e.eliminateBackreferenceByApproximationPart2(map);
        map.put(index, tmp.snd.deepCopy());
        return new TupleDouble<>(new QuantifierHole(node_id, tmp.fst, index, modifiedFlag), tmp.snd);
    }

    @Override
    public Node removeLookarounds(boolean polarity) {
        Node tmp = e.removeLookarounds(polarity);
        return new QuantifierHole(node_id, tmp, index, modifiedFlag);
    }

    // some backreferences in lookaheads can be interpreted as octal number. e.g., 4604 can be interpreted as (46)(04) and /(46)(04)\\1\\2/.exec("46044604")[0] = 46044604
    @Override
    public boolean hasBackreferenceAsOctal(Set<Integer> capturesInTemplate) {
        return e.hasBackreferenceAsOctal(capturesInTemplate);
    }

    // a quantifier hole always counts as a capturing group
    @Override
    public boolean hasCapturingGroup(){
        return true;
    }

    // returns true if there is at least one lookaround
    public boolean hasLookarounds(){
        return e.hasLookarounds();
    }

    public boolean hasRealWorldExtension(){
        return e.hasRealWorldExtension();
    }

    @Override
    public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex){
        // previousIndex.value of -1 means no group has been seen yet. Example: previous 2 and
        // index 5 means indexes 3 and 4 were skipped, so the check fails if the examples use
        // either.
        if(previousIndex.value != -1 && previousIndex.value + 1 != index){
            // indexes skipped between consecutive groups must not be used in the examples
            for(int i = previousIndex.value + 1; i < index; i++){
                if(indexesInExamples.contains(i)) return false;
            }
        }
        // The hole becomes the previous group before e is checked, so groups inside e are compared
        // against this index.
        previousIndex.value = index;
        return e.checkContiguousIndexes(indexesInExamples, previousIndex);
    }

    @Override
    public Node removeRedundant() {
        return new QuantifierHole(node_id, e.removeRedundant(), index, modifiedFlag);
    }


    @Override
    public boolean hasInvalidStructure() {
        return e.hasInvalidStructure();
    }

    public boolean hasHole(){
        return e.hasHole();
    }

    @Override
    public boolean isNoConsume() {
        return e.isNoConsume();
    }

    @Override
    public boolean isNestedBy(int subTreeId, String className, IntPointer ptr, boolean isNested) {
        // The counter is advanced before comparing; once it passes subTreeId the target lies
        // outside this subtree. isNested turns true for everything under a node whose class name
        // matches className.
        ptr.increment();
        if (ptr.getPointer() == subTreeId) {
            return isNested;
        }else if(ptr.getPointer() > subTreeId){
            return false;
        } else{
            boolean isTarget = this.getClass().getSimpleName().equals(className);
            return e.isNestedBy(subTreeId, className, ptr, isNested || isTarget);
        }
    }

    public boolean isNullableForPureRegexes(){
        return e.isNullableForPureRegexes();
    }

    // return the (maximum) nest size of star. e.g., for "(?:((?:((?:a*)*)*)*)*)*", max repetition is 5
    public int maxStarNestSize() {
        return e.maxStarNestSize();
    }

    public boolean isTooManyNestedStars(int nest) {
        return e.isTooManyNestedStars(nest);
    }

    public void countFeatures(Map<String, Integer> counter) {
        // Adds one under the key "QuantifierHole" and then tallies the features of e into the same
        // map.
        String key = this.getClass().getSimpleName();
        if (!counter.containsKey(key)) {
            counter.put(key, 0);
        }
        Integer v = counter.get(key);
        v += 1;
        counter.put(key, v);
        e.countFeatures(counter);
    }

    @Override
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
        // p.fst is advanced for the hole as for a capture, so named groups inside e get positions
        // after it.
        p.fst++;
        return e.collectNameOfNamedCaptureWithIndex(p);
    }

    @Override
    public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
        return new QuantifierHole(node_id, e.convertNamedBackreferenceToBackreference(map), index, modifiedFlag);
    }

    @Override
    public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
        return new QuantifierHole(node_id, e.convertSeqAndChoiceToArraySeqAndArrayChoice(), index, modifiedFlag);
    }

    @Override
    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
        // The wrapping CapturingGroup shares node_id with the hole and is named "c" followed by
        // that id.
        if(insertedNodeIDs.contains(node_id)){
            return new CapturingGroup(node_id, new QuantifierHole(node_id, e.insertCapturingGroups(insertedNodeIDs), index, modifiedFlag), "c" + node_id);
        }else{
            return new QuantifierHole(node_id, e.insertCapturingGroups(insertedNodeIDs), index, modifiedFlag);
        }
    }

    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        if(insertedNodeIDs.containsKey(node_id)){
            return new CapturingGroup(node_id, new QuantifierHole(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), index, modifiedFlag), "c" + node_id);
        }else{
            return new QuantifierHole(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), index, modifiedFlag);
        }
    }

    @Override
    public Node deepCopy() {
        return new QuantifierHole(node_id, e.deepCopy(), index, modifiedFlag);
    }

    @Override
    public int getUnique_id() {
        return node_id;
    }



    @Override
    public String toString() {
        String s = "";
        // The ◇ after a non-capturing group marks the unresolved quantifier; toStringForHash uses
        // the same layout.
        s += "(?:" + e.toString() + ")◇";
        return s;
    }

    @Override
    public String toStringForRE2j() {
        // Prints an error and returns null, so callers must handle a null string.
        System.err.println("[ERROR] QuantifierHole cannot be converted to String for RE2j in QuantifierHole.java");
        return null;
    }

    // this function is used ONLY for hashing
    @Override
    public String toStringForHash() {
        return "(?:" + e.toStringForHash() + ")◇";
    }

    @Override
    public String toStringForDebug() {
        // The debug form also shows index between ⦇ and ⦈, which distinguishes holes that toString
        // prints identically.
        return "(" + e.toStringForDebug() + ")⦇" + index + "⦈◇";
    }

    @Override
    public String toStringAsNamedCaptures() {
        // Prints the hole as a named group x followed by index, so captures can be referred to by
        // hole number.
        return "(?<x" + index + ">" + e.toStringAsNamedCaptures() + ")◇";
    }

    @Override
    public String toStringWithNodeId() {
        String s = "";
        s += " <" + node_id + "> ";
        s += "(?:" + e.toStringWithNodeId() + ")◇";
        return s;
    }

    @Override
    public String toEditDistanceString() {
        return "(" + e.toEditDistanceString() + ")◇";
    }

    public String toTreeString() {
        String s = "";
        s += " <" + node_id + "> ";
        s += "(?:" + e.toTreeString() + ")◇";
        return s;
    }
}
