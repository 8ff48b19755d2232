/*
 * A leaf node in the regex syntax tree that stores an opaque text fragment, the context, and
 * prints it verbatim. Tree walks share an IntPair counter: each visit advances the counter once,
 * so this leaf takes one position in the numbering and is the target when the counter equals the
 * requested id. Transformations return new copies made by deepCopy rather than altering this node.
 * Distance and change-size compare the class and the context text only.
 */
package regex.ast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.utils.ApproximationConfig;

import util.IntPair;
import util.TupleDouble;
import util.Utils;

public class Unsupported extends Node {
	private static final boolean debug_mode = false;
	
	private static int weight = 0;
	
	private String context;
	
	public Unsupported(String context) {
		super();
		this.context = context;
	}
	public Unsupported(String context, boolean modifiedFlag) {
		this(context);
		this.modifiedFlag = modifiedFlag;
	}
	public Unsupported(int node_id, String context) {
		super();
		this.node_id = node_id;
		this.context = context;
	}
	public Unsupported(int node_id, String context, boolean modifiedFlag) {
		this(node_id, context);
		this.modifiedFlag = modifiedFlag;
	}
	
	public void setContext(String context) {
		this.context = context;
	}
	
	public String getContext() {
		return context;
	}
	
	@Override
	public void initNode_id(IntPair p) {
		// The node takes the current counter value and the counter advances, so the next node
		// visited gets the following id, e.g. counter 4 gives id 4 and leaves 5.
		this.node_id = p.fst;
		p.fst++;
	}
	@Override
	public Node getParent(int subTreeId, IntPair ptr, Node parent) {
		// The caller-supplied parent is the answer when this leaf is the target; otherwise the
		// counter moves on so the search reaches the next node.
		if(subTreeId == ptr.fst)
			return parent;
		ptr.fst++;
		return null;
	}
	@Override
	public Node getIthParent(int subTreeId, int i, IntPair ptr, List<Node> history) {
		if(subTreeId == ptr.fst) {
			// i counts from 1, so i=1 reads the first history entry; asking past the recorded
			// entries yields null.
			if(i-1 < history.size())
				return history.get(i-1);
			else
				return null;
		}
		ptr.fst++;
		return null;
	}

	@Override
	public Node removeNode(int subTreeId, IntPair ptr) {
		// Returning null drops this leaf from the rebuilt tree; the counter advances in both
		// branches so later nodes keep their ids.
		if(subTreeId == ptr.fst) {
			ptr.fst++;
			return null;
		} else {
			ptr.fst++;
			return this.deepCopy();
		}
	}
	@Override
	public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
		if(subTreeId == ptr.fst) {
			ptr.fst++;
			// A copy of this leaf becomes the operand of the supplied operator, and the operator
			// takes this leaf's place.
			Utils.setE(unaryOperator, this.deepCopy());
			return unaryOperator;
		} else {
			ptr.fst++;
			return this.deepCopy();
		}
	}
	@Override
	public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
		return deepCopy();
	}

	@Override
	public int countNodes(String target_class_name) {
		int ans = 0;
		if(this.getClass().getSimpleName().equals(target_class_name)) ans++;
		return ans;
	}
	@Override
	protected Node replace(String targetName, IntPair index, Node next) {
		// index.fst counts matching leaves seen so far; only the one whose count equals index.snd
		// is replaced, e.g. snd=2 replaces the second match.
		if(this.getClass().getSimpleName().equals(targetName)) {
			index.fst++;
			if(index.fst == index.snd)
				return next.deepCopy();
		}
		return new Unsupported(this.context, this.modifiedFlag);
	}
	@Override
	public Node replaceAll(String targetName, Node next) {
		if(this.getClass().getSimpleName().equals(targetName)) {
			return next.deepCopy();
		}
		return this.deepCopy();
	}
	@Override
	public Node getSubtree(IntPair p) {
		// The counter is advanced before the comparison, so a match occurs when the incremented
		// value equals p.snd; otherwise null signals no subtree here.
		p.fst++;
		if(p.fst == p.snd)
			return this.deepCopy();
		return null;
	}
	@Override
	public Node replaceSubtree(IntPair p, Node next) {
		p.fst++;
		if(p.fst == p.snd)
			return next.deepCopy();
		return this.deepCopy();
	}
	@Override
	public boolean hasRealWorldExtension() {
		return true;
	}

	@Override
	public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
		return this.deepCopy();
	}
	@Override
	public int _computeDistance(Node r) {
		// A CapturingGroupForReplacement is looked through, and the distance is measured against
		// its inner node.
		if(r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName()))
			return _computeDistance(((CapturingGroupForReplacement)r).getE());
		if(this.getClass().getSimpleName().equals(r.getClass().getSimpleName())
				&& context.equals(((Unsupported)r).context)
				)
			return 0;
		// A mismatch costs both sizes, e.g. against a three-node tree 1+3=4.
		return treeSize() + r.treeSize();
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
		// No change only when the other node is an Unsupported with equal context; anything else
		// costs this leaf's size of 1.
		if(after instanceof Unsupported) {
			if(this.context.equals(((Unsupported)after).getContext()))
				return 0;
		}
		return this.treeSize();
	}
	@Override
	public Node flat() {
		return deepCopy();
	}
	@Override
	public Node flatArray() {
		return deepCopy();
	}

	@Override
	public TupleDouble<Node> approximate(ApproximationConfig config) {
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
	public Node removeLookarounds(boolean positive) {
		return deepCopy();
	}
	@Override
	public Node removeRedundant() {
		return deepCopy();
	}


	@Override
	public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
		return new HashMap<>();
	}
	@Override
	public Node convertNamedBackreferenceToBackreference(Map<String, Integer> indexForNames) {
		return deepCopy();
	}

	@Override
	public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
		return deepCopy();
	}

	@Override
	public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
		// The wrapping group reuses this node's id and is named from it, e.g. id 7 gives the name
		// "c7".
		if(insertedNodeIDs.contains(node_id))
			return new CapturingGroup(this.node_id, this.deepCopy(), "c"+this.node_id);
		else
			return deepCopy();
	}

	@Override
	public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
		if(insertedNodeIDs.containsKey(node_id))
			return new CapturingGroup(this.node_id, this.deepCopy(), "c"+this.node_id);
		else
			return deepCopy();
	}

	@Override
	public Node deepCopy() {
		return new Unsupported(this.node_id, this.context, this.modifiedFlag);
	}
	@Override
	public String toString() {
		String ans = context;
		// With the debug flag off, the output is exactly the context; toStringWithNodeId adds the
		// id prefix regardless.
		if(debug_mode) ans = " <"+node_id+"> " + ans;
		return ans;
	}
	@Override
	public String toStringForRE2j() {
		return this.toString();
	}
	@Override
	public String toStringForHash() {
		return this.toString();
	}
	@Override
	public String toStringWithNodeId() {
		return " <"+node_id+"> "+ context;
	}
	@Override
	public String toTreeString() {
		return context;
	}
}
