/*
 * A leaf node of the regex tree that closes a capturing group's span at the current input position
 * without consuming any characters. The matching and encoding methods each look up the group's
 * entry in the shared environment map, which must already hold a start and an unset end. They
 * overwrite that entry with the ordered pair of start and current position, and return the
 * unchanged position with the same map; the solver encoders add only a true constraint.
 * Tree-editing methods share an IntPair counter that advances by one per visited node, so this
 * childless node either acts on itself or just advances the counter.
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
import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;

import util.IntPair;
import util.TupleDouble;

/* 
- marks the end of a capturing group; closes its span at the current position
*/

public class CapturingGroupTerminal extends Node {

    /**
     * Key into the environment map whose span this node closes.
     */
    private int index; /* the capturing group's index */

    public CapturingGroupTerminal (int node_id, int index) {
        this.node_id = node_id;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** Override **/
    @Override
    public void initNode_id (IntPair p) { /* p.fst is the next node_id to assign */
        // A leaf has no children to number, so it takes one id and advances the counter by one.
        node_id = p.fst;
        p.fst++;
    }

    /** override **/
    @Override
    public Node getParent (int subTreeId, IntPair ptr, Node parent) {
        // When the counter equals the target id, this leaf is the node sought; otherwise it steps
        // past itself and yields null, as there is nothing beneath it to search.
        if (subTreeId == ptr.fst) {
            return parent;
        }
        ptr.fst++;
        return null;
    }

    /** Override **/
    @Override
    public Node getIthParent (int subTreeId, int i, IntPair ptr, List<Node> history) {
        // history holds the ancestors on the path from the root, so element i-1 is returned; an i
        // beyond the recorded depth yields null.
        if (subTreeId == ptr.fst) {
            if (i-1 < history.size()) {
                return history.get(i-1);
            } else {
                return null;
            }
        }
        ptr.fst += 1;
        return null;
    }

    /** override 
    @return MatchingResult(curr, environment)
    **/
    @Override
    public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
        // The assertions run only when assertions are enabled; the group's opener must already
        // have set the start, and the end must still be bot.
        assert environment.containsKey (index);
        IntPair tmp = environment.get(index);
        assert (tmp.fst != EncodeInformation.bot && tmp.snd == EncodeInformation.bot);
        int fst = tmp.fst;		
        // The span is stored lowest first: a start of 5 closed at p 2 becomes [2,5].
        int snd = p;
        if (fst > snd) { /** make sure it is [i,j] where i <= j **/
            int temper = fst;
            fst = snd;
            snd = temper;
        }
        // The caller's map is updated in place and also returned in the result, so the closed span
        // is visible through both.
        environment.put (index, new IntPair(fst,snd));
        return new MatchingResult(p, environment);
    }

    @Override
    public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
        // Closes the span exactly as exec does, but returns it in a one-element set because
        // hole-aware matching collects every possible result.
        assert environment.containsKey (index);
        IntPair tmp = environment.get(index);
        assert (tmp.fst != EncodeInformation.bot && tmp.snd == EncodeInformation.bot);
        int fst = tmp.fst;
        int snd = p;
        if (fst > snd) { /** make sure it is [i,j] where i <= j **/
            int temper = fst;
            fst = snd;
            snd = temper;
        }
        environment.put (index, new IntPair(fst,snd));
        Set<MatchingResult> ans = new HashSet<>();
        ans.add(new MatchingResult(p, environment));
        return ans;
    }

    /** override
    @return summary, a tuple of (next position, new environment, set of constraints)
    **/
    @Override
    public EncodeSummary encode (Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt) {
        assert environment.containsKey (index);
        IntPair tmp = environment.get(index);
        assert (tmp.fst != EncodeInformation.bot && tmp.snd == EncodeInformation.bot);	
        int fst = tmp.fst;				
        int snd = p;
        if (fst > snd) { // to ensure it to be in [i,j] where i <= j
            int temper = fst;
            fst = snd;
            snd = temper;
        }
        environment.put (index, new IntPair(fst,snd));
        // Closing a span depends on position alone, so the only constraint added is true.
        return new EncodeSummary(p, environment, ctx.mkTrue());
    }

    /** override 
    @return summary, a tuple of (next position, new environment, map_from_int_to_set_of_ints, set_of_constraints)
    **/
    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures (Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, Memoization memo, Context ctx) {
        assert environment.containsKey (index);
        IntPair tmp = environment.get(index);
        assert (tmp.fst != EncodeInformation.bot && tmp.snd == EncodeInformation.bot);	
        int fst = tmp.fst;		
        int snd = p;
        if (fst > snd) { // to ensure it to be in [i,j] where i <= j
            int temper = fst;
            fst = snd;
            snd = temper;
        }
        environment.put (index, new IntPair(fst,snd));
        // The empty map means this node records no extra capture alternatives.
        return new EncodeSummaryWithAllCaps(p, environment, new HashMap<>(), ctx.mkTrue());
    }

    @Override
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        // This node holds no backreference, so it is copied unchanged.
        return new CapturingGroupTerminal(node_id, index);
    }

    @Override
    public int countCaptures () {
        // Each terminal contributes one to the capture count.
        return 1;
    }

    @Override
    public void initCaptureIndex (IntPair p) { } // does nothing

    @Override  // does nothing
    protected void setHoleIndexPrivateOnly () { }

    @Override
    public int countNodes (String targetClassName) {
        int count = 0;
        // Counts one only when the requested name is this class's simple name, because the node
        // has no children to add.
        if (this.getClass().getSimpleName().equals(targetClassName)) {
            count = count + 1;
        }
        return count;
    }
	
    @Override
    protected Node replace (String targetName, IntPair index, Node next) { /* index is a pair index and 1st index keeps track index while traversing; 2nd index serves as a constant used for getting the next possible index */
        // index.fst counts nodes of the target class in traversal order, and the occurrence at
        // which it reaches index.snd is replaced; for example, with snd 2 the second matching node
        // met is swapped for a copy of next.
        if (this.getClass().getSimpleName().equals(targetName)) {
            index.fst += 1;
            if (index.fst == index.snd) {
                return next.deepCopy();
            }
        }
        // The parameter named index shadows the field, so the capture index is read through
        // this.index.
        return new CapturingGroupTerminal(node_id, this.index);
    }    

    @Override
    public Node replaceAll (String targetName, Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) {
            return next.deepCopy();
        }
        return new CapturingGroupTerminal(node_id, this.index);
    }

    @Override
    public Node getSubtree (IntPair p) { /* p is an index (incremental, target index) */
        // Counts this node, returns a copy if it is the target, and otherwise returns null because
        // there is no subtree below.
        p.fst += 1;
        if (p.fst == p.snd) {
            return deepCopy();
        }
        return null;
    }

    @Override
    public Node replaceSubtree(IntPair p, Node next) {  /* p is an index (incremental, target index) */
        // A non-target node is rebuilt unchanged after the counter has passed it.
        p.fst += 1;
        if (p.fst == p.snd) {
            return next.deepCopy();
        }
        return new CapturingGroupTerminal(node_id, this.index);
    }

    @Override
    public Set<Integer> collectIndexOfCapturingGroups() {
        // A terminal is not a group itself, so it contributes no group indices.
        return new HashSet<>();
    }

    @Override
    public int treeSize () {
        return 1;
    }

    @Override
    public void offAllModifiedFlags() {
        this.modifiedFlag = false;
    }

    @Override
    public int treeChangeSize (Node after) {
        // Any terminal counts as unchanged whatever its index; a node of any other class costs one
        // edit.
        if (after instanceof CapturingGroupTerminal) {
            return 0;
        }
        return 1;
    }

    @Override
    public Node flat () {
        return new CapturingGroupTerminal(this.node_id, index);
    }

    @Override
    public Node flatArray () {
        return new CapturingGroupTerminal(this.node_id, index);
    }

    @Override 
    public TupleDouble<Node> approximate(ApproximationConfig config) { 
        // Neither approximation changes a span marker, so both sides are plain copies.
        return new TupleDouble<>(deepCopy(), deepCopy()); 
    }

    @Override
    public Node eliminateBackreferenceByApproximationPart1 (Map<Integer, Boolean> appears) { 
        return deepCopy();
    }

    @Override
    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2 (Map<Integer, Node> map) { 
        return new TupleDouble<>(deepCopy(), deepCopy());            
    }

    @Override
    public Node removeLookarounds (boolean polarity) {
        return deepCopy();
    }

    @Override
    public Node removeRedundant () {
      return deepCopy();
    }

    @Override 
    public boolean isNoConsume () {
        // Closing a span consumes no input.
        return true;
    }

    @Override
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
        // The name-to-index map is only filled by named groups, so this node adds nothing.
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
        // When its node id is in the set, the terminal is wrapped in a new capturing group named
        // "c" followed by that id.
        if (insertedNodeIDs.contains(node_id)) {
            return new CapturingGroup(node_id, deepCopy(), "c"+node_id);
        }
        return deepCopy();
    }

    @Override
    public Node deepCopy() { 
        return new CapturingGroupTerminal(node_id, index);
    }

    @Override
    public int getUnique_id() {
        return node_id;
    }

    @Override
    public String toString() {
        // Renders as $_[index]; the hash and edit-distance forms use the same text.
        return "$_[" + index + "]";
    }

    @Override
    public String toStringForRE2j() {
        return toString();
    }

    @Override
    public String toStringForHash() {
        return "$_[" + index + "]";
    }

    @Override
    public String toStringWithNodeId() {
        // Prefixes the node id so that tree dumps can be matched against the ids assigned by
        // initNode_id.
        return " <" + node_id + "> $_[" + index + "]";
    }

    @Override
    public String toEditDistanceString () {
        return "$_[" + index + "]";
    }

    @Override
    public String toTreeString () {
        return " <" + node_id + "> $_[" + index + "]";
    }

}
