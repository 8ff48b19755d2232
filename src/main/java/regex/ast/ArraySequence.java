/*
 * An n-ary concatenation node of a regex syntax tree: it holds an ordered list of child nodes that
 * match one after another. Structural queries and rewrites walk the list left to right, and
 * rewrites return a new ArraySequence that keeps this node_id and modifiedFlag. Matching,
 * constraint encoding and approximation do not work on the list itself; they first turn it into a
 * right-nested chain of binary Sequence nodes with toSequence and hand the call to that chain.
 * Several traversals share a preorder counter held in an IntPair or IntPointer that each node
 * advances once, so children must be visited in list order for the counts to agree with the ids
 * given by initNode_id. insertCapturingGroupsForArrayOperator wraps runs of child positions in
 * named capturing groups.
 */
package regex.ast;

import com.microsoft.z3.Context;

import java.util.ArrayList;
import java.util.Collections;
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
import util.IntPointer;
import util.Single;
import util.TupleDouble;
import util.Utils;

/**
 * Children are concatenated in list order. The list may be null only after the id-only
 * constructor; isEmpty and toSequence handle that case, while most other methods call nodes.size()
 * and need a non-null list.
 */
public class ArraySequence extends Node {
	
	private static final boolean debug_mode = false;
	/**
	 * The List constructors keep the caller's list and getNodes hands it out, so in-place changes
	 * from add, prepend or setCharClassToHole show through every holder of that list.
	 */
	private List<Node> nodes;

	/**
	 * Leaves the child list null; isEmpty then reports true and toSequence yields Empty.
	 */
	public ArraySequence(final int node_id) {
		this.node_id = node_id;
		nodes = null;
	}

	/**
	 * Copies the arguments into a fresh ArrayList, so add and prepend can change it later.
	 */
	public ArraySequence(final int node_id, final Node... argNodes) {
		this.node_id = node_id;
		nodes = new ArrayList<>();
		for (final Node node : argNodes) {
			nodes.add(node);
		}
	}

	/**
	 * Stores the given list itself; add and prepend succeed only if that list can be modified.
	 */
	public ArraySequence(final int node_id, final List<Node> sequence) {
		this.node_id = node_id;
		this.nodes = sequence;
	}

	public ArraySequence(final int node_id, final List<Node> sequence, final boolean modifiedFlag) {
		this.node_id = node_id;
		this.nodes = sequence;
		this.modifiedFlag = modifiedFlag;
	}

	/**
	 * Splices the children of another ArraySequence instead of nesting it, so [a,b].add([c,d])
	 * gives [a,b,c,d].
	 */
	public void add(final Node r) {
		if (r instanceof ArraySequence) {
			final List<Node> tmp = ((ArraySequence) r).getNodes();
			this.nodes.addAll(tmp);
		} else {
			this.nodes.add(r);
		}
	}

	/**
	 * Inserting the whole block at index 0 keeps its order: [c].prepend([a,b]) gives [a,b,c].
	 */
	public void prepend(final Node r) {
		if (r instanceof ArraySequence) {
			final List<Node> tmp = ((ArraySequence) r).getNodes();
			this.nodes.addAll(0, tmp);
		} else {
			this.nodes.add(0, r);
		}
	}

	public Node get(final int i) {
		return this.nodes.get(i);
	}
	
	public List<Node> getNodes() {
		return this.nodes;
	}
	
	public int getSizeOfNodes() {
		return this.nodes.size();
	}

	/**
	 * Returns null both for a null list and for a list with no elements.
	 */
	@Override
	public Node getLastElementOfSequence() {
		if (this.isEmpty()) {
			return null;
		}
		final int n = nodes.size();
		return nodes.get(n - 1);
	}

	@Override
	public void setNode_id(final int node_id) {
		this.node_id = node_id;
	}

	public boolean isEmpty() {
		return this.nodes == null || this.nodes.size() == 0;
	}
	
	/**
	 * A single child is returned as the same object, not a copy. Longer lists become a
	 * right-nested chain, so [a,b,c] turns into Sequence(a, Sequence(b, c)), and every Sequence
	 * built this way gets this node_id.
	 */
	public Node toSequence() {
		if (this.nodes == null) {
			return new Empty();
		}
		if (this.nodes.size() == 1) {
			return this.nodes.get(0);
		}
		return toSequenceRecursion(this.nodes, 0);
	}

	/**
	 * The last index ends the recursion and becomes the innermost right operand.
	 */
	private Node toSequenceRecursion(final List<Node> seq, final int i) {
		if (seq.size() - 1 <= i) {
			return seq.get(i);
		}
		return new Sequence(node_id, seq.get(i), toSequenceRecursion(seq, i + 1));
	}
	
	@Override
	public Node getParent(final int subTreeId, final IntPair ptr, final Node parent) {
		if (subTreeId == ptr.fst) {
			return parent;
		}
		ptr.fst++;
		if (ptr.fst > subTreeId) {
			return null;
		}
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			final Node tmp = nodes.get(i).getParent(subTreeId, ptr, this);
			if (tmp != null) {
				return tmp;
			}
		}
		return null;
	}

	@Override
	public Node getIthParent(final int subTreeId, final int targetI, final IntPair ptr, final List<Node> history) {
		if (subTreeId == ptr.fst) {
			if (targetI - 1 < history.size()) {
				return history.get(targetI - 1);
			}
			return null;
		}
		ptr.fst++;
		if (ptr.fst > subTreeId) {
			return null;
		}
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			// Pushing before and popping after each child call leaves history as it was when the
			// loop moves to the next sibling.
			history.add(this);
			final Node tmp = nodes.get(i).getIthParent(subTreeId, targetI, ptr, history);
			history.remove(history.size() - 1);
			if (tmp != null) {
				return tmp;
			}
		}
		return null;
	}

	@Override
	public Node removeNode(final int subTreeId, final IntPair ptr) {
		if (subTreeId == ptr.fst) {
			ptr.fst++;
			return null;
		}
		ptr.fst++;
		final int n = nodes.size();
		assert n >= 2;
		final List<Node> arr = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			final Node tmp = nodes.get(i).removeNode(subTreeId, ptr);
			if (tmp != null) {
				arr.add(tmp);
			}
		}
		assert !arr.isEmpty();
		if (arr.size() == 1) {
			return arr.get(0);
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}

	@Override
	public Node insertUnaryOperator(final int subTreeId, final IntPair ptr, final Node unaryOperator) {
		if (subTreeId == ptr.fst) {
			ptr.fst++;
			Utils.setE(unaryOperator, this.deepCopy());
			return unaryOperator;
		}
		ptr.fst++;
		final int n = nodes.size();
		assert n >= 2;
		final List<Node> arr = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			final Node tmp = nodes.get(i).insertUnaryOperator(subTreeId, ptr, unaryOperator);
			arr.add(tmp);
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}
	
	@Override
	public MatchingResult exec(final Node rc, final String w, final int p, final Map<Integer, IntPair> environment, final int dir, final boolean inLookarounds) {
		final Node seq = this.toSequence();
		return seq.exec(rc, w, p, environment, dir, inLookarounds);
	}

	@Override
	public Set<MatchingResult> execWithHoles(final Node rc, final String w, final int p, final Map<Integer, IntPair> environment, final int dir) {
		final Node seq = this.toSequence();
		return seq.execWithHoles(rc, w, p, environment, dir);
	}

	@Override
	public EncodeSummary encode(final Node rc, final String w, final int p, final Map<Integer, IntPair> environment,
			final int dir, final boolean inLookarounds, final Context ctx, final Optimization opt) {
		final Node seq = toSequence();
		return seq.encode(rc, w, p, environment, dir, inLookarounds, ctx, opt);
	}

	@Override
	public EncodeSummaryWithAllCaps encodeWithAllCaptures(final Node rc, final String w, final int p,
			final Map<Integer, IntPair> environment, final int dir, final Memoization memo, final Context ctx) {
		final Node seq = this.toSequence();
		return seq.encodeWithAllCaptures(rc, w, p, environment, dir, memo, ctx);
	}

	@Override
	public Node replaceBadBackreferencesWithFailure(final int cnt_captures) {
		final List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			arr.add(nodes.get(i).replaceBadBackreferencesWithFailure(cnt_captures));
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}

	@Override
	public int countCaptures() {
		int cnt = 0;
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			cnt += nodes.get(i).countCaptures();
		}
		return cnt;
	}

	@Override
	public void initCaptureIndex(final IntPair p) {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			nodes.get(i).initCaptureIndex(p);
		}
	}

	@Override
	public void initNode_id(final IntPair p) {
		this.node_id = p.fst;
		p.fst++;
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			nodes.get(i).initNode_id(p);
		}
	}
	
	@Override
	protected void setHoleIndexPrivateOnly() {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			nodes.get(i).setHoleIndexPrivateOnly();
		}
	}

	@Override
	public int countNodes(final String targetClassName) {
		int count = 0;
		if (this.getClass().getSimpleName().equals(targetClassName)) {
			count++;
		}
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			count += nodes.get(i).countNodes(targetClassName);
		}
		return count;
	}

	@Override
	public int countHoleCharSet() {
		int count = 0;
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			count += nodes.get(i).countHoleCharSet();
		}
		return count;
	}

	@Override
	public void emplaceCharObtainedFromHole(final IntPair ptr, final Char c) {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			nodes.get(i).emplaceCharObtainedFromHole(ptr, c);
			if (ptr.snd <= ptr.fst) {
				return;
			}
		}
	}
	
	@Override
	protected Node replace(final String targetName, final IntPair index, final Node next) {
		if (this.getClass().getSimpleName().equals(targetName)) {
			index.fst++;
			if (index.fst == index.snd) {
				return next.deepCopy();
			}
		}
		final List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			arr.add(nodes.get(i).replace(targetName, index, next));
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}
	
	@Override
	public Node replaceAll(final String targetName, final Node next) {
		if (this.getClass().getSimpleName().equals(targetName)) {
			return next.deepCopy();
		}
		final List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			arr.add(nodes.get(i).replaceAll(targetName, next));
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}
	
	@Override
	public void setBoundsAndPriorityOfBoundedRepetitions(final int targetHoleId, final IntPair range, final boolean priority) {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			nodes.get(i).setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
		}
	}

	@Override
	public void setCharClassToHole(final int targetHoleId, final Node charClass) {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (nodes.get(i) instanceof Hole && (((Hole) nodes.get(i)).getIndex() == targetHoleId)) {
				nodes.set(i, charClass.deepCopy());
				return;
			}
			else {
				nodes.get(i).setCharClassToHole(targetHoleId, charClass);
			}
		}
	}

	@Override
	public Node getSubtree(final IntPair p) {
		p.fst++;
		if (p.fst == p.snd) {
			return this.deepCopy();
		}
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			final Node tmp = nodes.get(i).getSubtree(p);
			if (tmp != null) {
				return tmp;
			}
		}
		return null;
	}

	@Override
	public Node replaceSubtree(final IntPair p, final Node next) {
		p.fst++;
		if (p.fst == p.snd) {
			return next.deepCopy();
		}
		final int n = nodes.size();
		final List<Node> arr = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			arr.add(nodes.get(i).replaceSubtree(p, next));
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}
	
	@Override
	public Set<Integer> collectIndexOfCapturingGroups() {
		final Set<Integer> indexes = new HashSet<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			final Set<Integer> tmpIndexes = nodes.get(i).collectIndexOfCapturingGroups();
			indexes.addAll(tmpIndexes);
		}
		return indexes;
	}
	
	@Override
	public Set<Integer> collectIndexOfBackreference() {
		final Set<Integer> indexes = new HashSet<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			final Set<Integer> tmpIndexes = nodes.get(i).collectIndexOfBackreference();
			indexes.addAll(tmpIndexes);
		}
		return indexes;
	}
	
	@Override
	public Set<String> collectNamesOfCapturingGroupForReplacement() {
		final Set<String> names = new HashSet<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			names.addAll(nodes.get(i).collectNamesOfCapturingGroupForReplacement());
		}
		return names;
	}

	@Override
	public Map<Integer, Node> collectRegexesWithIndexes() {
		// putAll means that when two children report the same index, the later child's entry is
		// kept.
		final Map<Integer, Node> mp = new HashMap<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			mp.putAll(nodes.get(i).collectRegexesWithIndexes());
		}
		return mp;
	}
	
	@Override
	public Set<Integer> collectHoleIdOfRepeat() {
		final Set<Integer> indexes = new HashSet<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			indexes.addAll(nodes.get(i).collectHoleIdOfRepeat());
		}
		return indexes;
	}
	
	@Override
	public Set<Integer> collectIndexesOfQuantifierHoles() {
		final Set<Integer> indexes = new HashSet<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			indexes.addAll(nodes.get(i).collectIndexesOfQuantifierHoles());
		}
		return indexes;
	}
	
	@Override
	public Node removeNotUsedCapturingGroups(final Set<Integer> usedCaptures) {
		final List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			arr.add(nodes.get(i).removeNotUsedCapturingGroups(usedCaptures));
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}

	
	@Override
	public int _computeDistance(final Node r) {
		if (r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
			return this._computeDistance(((CapturingGroupForReplacement) r).getE());
		}		
		if (this.getClass().getSimpleName().equals(r.getClass().getSimpleName())) {
			final Node tmp1 = this.toSequence();
			final Node tmp2 = ((ArraySequence) r).toSequence();
			return tmp1._computeDistance(tmp2);
		}
		return this.treeSize() + r.treeSize();
	}

	@Override
	public int treeSize() {
		int cnt = 1;
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			cnt += nodes.get(i).treeSize();
		}
		return cnt;
	}

	@Override
	public void offAllModifiedFlags() {
		this.modifiedFlag = false;
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			nodes.get(i).offAllModifiedFlags();
		}
	}

	@Override
	public int treeChangeSize(final Node after) {
		System.err.println("[WARNING] We need to fix this for new edit distances!"); // TODO fix this for new edit distances
		return -10000;
	}
	
	@Override
	public int treeRemainSize() {
		if (this.modifiedFlag) {
			return 0;
		}
		int sum = 1;
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			sum += nodes.get(i).treeRemainSize();
		}
		return sum;
	}
	
	@Override
	public Node flat() {
		final int n = nodes.size();
		final List<Node> arr = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			final Node tmp = nodes.get(i).flat();
			if (!(tmp instanceof Empty)) {
				arr.add(tmp);
			}
		}
		if (arr.isEmpty()) {
			arr.add(new Empty());
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag); 
	}
	
	@Override
	public Node flatArray() {
		final int n = nodes.size();
		final List<Node> arr = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			final Node tmp = nodes.get(i).flatArray();
			if (tmp instanceof ArraySequence) {
				arr.addAll(((ArraySequence) tmp).getNodes());
			} else {
				arr.add(tmp);
			}
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}
	
	@Override
	public TupleDouble<Node> approximate(final ApproximationConfig config) {
		final Node seq = this.toSequence();
		return seq.approximate(config);
	}

	@Override
	public Node overApproximationForReplacement(final int approximationType, final Map<Integer, Node> indexToRegex) {
		final Node seq = this.toSequence();
		return seq.overApproximationForReplacement(approximationType, indexToRegex);
	}
	
	@Override
	public Node overApproximationForReplacement(final int approximationType, final Map<Integer, Node> indexToRegex, final Map<Character, String> specialKeywords) {
		final Node seq = this.toSequence();
		return seq.overApproximationForReplacement(approximationType, indexToRegex, specialKeywords);
	}

	@Override
	public Node eliminateBackreferenceByApproximationPart1(final Map<Integer, Boolean> appears) {
		final Node seq = this.toSequence();
		return seq.eliminateBackreferenceByApproximationPart1(appears);
	}

	@Override
	public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(final Map<Integer, Node> map) {
		final Node seq = this.toSequence();
		return seq.eliminateBackreferenceByApproximationPart2(map);
	}

	@Override
	public Node removeLookarounds(final boolean polarity) {
		final int n = nodes.size();
		final List<Node> arr = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			arr.add(nodes.get(i).removeLookarounds(polarity));
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}

	@Override
	public boolean hasBackreferenceAsOctal(final Set<Integer> capturesInTemplate) {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (nodes.get(i).hasBackreferenceAsOctal(capturesInTemplate)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasCapturingGroup() {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (nodes.get(i).hasCapturingGroup()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasLookarounds() {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (nodes.get(i).hasLookarounds()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasRealWorldExtension() {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (nodes.get(i).hasRealWorldExtension()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean hasUnassignedReferenceInReplacement(final Set<String> set) {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (nodes.get(i).hasUnassignedReferenceInReplacement(set)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean checkContiguousIndexes(final Set<Integer> indexesInExamples, final Single previousIndex) {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (!nodes.get(i).checkContiguousIndexes(indexesInExamples, previousIndex)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public Node removeRedundant() {
		final int n = nodes.size();
		final List<Node> arr = new ArrayList<>();
		boolean prevIsAnyStar = false;
		for (int i = 0; i < n; i++) {
			if (Utils.isAnyStar(nodes.get(i))) {
				if (!prevIsAnyStar) {
					arr.add(nodes.get(i).deepCopy());
				}
				prevIsAnyStar = true;
			} else {
				arr.add(nodes.get(i).removeRedundant());
				prevIsAnyStar =  false;
			}
		}
		if (arr.isEmpty()) {
			System.err.println("[WARNING] something wrong in removeRedundant of ArraySequence!!!");
		}
		if (arr.size() == 1) {
			return arr.get(0);
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}
	
	@Override
	public boolean hasInvalidStructure() {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (nodes.get(i).hasInvalidStructure()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean hasHole() {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (nodes.get(i).hasHole()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isNoConsume() {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (!nodes.get(i).isNoConsume()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isNestedBy(final int subTreeId, final String className, final IntPointer ptr, final boolean isNested) {
		ptr.increment();
		if (ptr.getPointer() == subTreeId) {
			return isNested;
		}
		if (ptr.getPointer() > subTreeId) {
			return false;
		}
		final boolean isTarget = this.getClass().getSimpleName().equals(className);
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (nodes.get(i).isNestedBy(subTreeId, className, ptr, isNested || isTarget)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isNullableForPureRegexes() {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (!nodes.get(i).isNullableForPureRegexes()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int maxStarNestSize() {
		int maxValue = 0;
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			maxValue = Math.max(maxValue, nodes.get(i).maxStarNestSize());
		}
		return maxValue;
	}
	
	@Override
	public boolean isTooManyNestedStars(final int nest) {
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			if (nodes.get(i).isTooManyNestedStars(nest)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void countFeatures(final Map<String, Integer> counter) {
		final String key = this.getClass().getSimpleName();
		if (!counter.containsKey(key)) {
			counter.put(key, 0);
		}
		final int v = counter.get(key) + 1;
		counter.put(key, v);
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			nodes.get(i).countFeatures(counter);
		}
	}
	
	@Override
	public Map<String, Integer> collectNameOfNamedCaptureWithIndex(final IntPair p) {
		final Map<String, Integer> res = new HashMap<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			res.putAll(nodes.get(i).collectNameOfNamedCaptureWithIndex(p));
		}
		return res;
	}
	
	@Override
	public Node convertNamedBackreferenceToBackreference(final Map<String, Integer> map) {
		final List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			arr.add(nodes.get(i).convertNamedBackreferenceToBackreference(map));
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}
	
	@Override
	public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
		final List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			arr.add(nodes.get(i).convertSeqAndChoiceToArraySeqAndArrayChoice());
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}
	
	@Override
	public Node insertCapturingGroups(final Set<Integer> insertedNodeIDs) {
		System.err.println("[WARNING] not implemented yet in insertCapturingGroups of ArraySequence");
		return null;
	}
	
	@Override
	public Node insertCapturingGroupsForArrayOperator(final Map<Integer, List<IntPair>> insertedNodeIDs) {
		if (insertedNodeIDs.containsKey(this.node_id)) {			
			assert insertedNodeIDs.get(this.node_id) != null; 
			
			// make body sequence
			final List<Node> newNodes = new ArrayList<>();
			for (int i = 0; i < this.nodes.size(); i++) {
				newNodes.add(this.nodes.get(i).insertCapturingGroupsForArrayOperator(insertedNodeIDs));
			}
			
			// deduplicate ranges and sort them by ascending length
			final List<IntPair> ranges = new ArrayList<>();
			final Set<IntPair> used = new HashSet<>();
			for (final IntPair pair : insertedNodeIDs.get(this.node_id)) {
				if (used.contains(pair)) continue;
				used.add(pair);
				ranges.add(pair);
			}
			Collections.sort(ranges, (range1, range2) -> {
				final int len1 = Math.abs(range1.snd - range1.fst);
				final int len2 = Math.abs(range2.snd - range2.fst);
				if (len1 < len2) {
					return -1;
				} else if (len1 == len2) {
					return 0;
				} else {
					return 1;
				}
			});
			
			// body and startPositions run in parallel: startPositions[j] is the original position
			// of the first child that body[j] covers, which stays valid after several children
			// fold into one group.
			List<Node> body = new ArrayList<>();
			List<Integer> startPositions = new ArrayList<>();
			for (int i = 0; i < newNodes.size(); i++) {
				body.add(newNodes.get(i));
				startPositions.add(i);
			}
			
			for (int i = 0; i < ranges.size(); i++) {
				final IntPair range = ranges.get(i);
				final List<Node> nextBody = new ArrayList<>();
				final List<Integer> nextStartPositions = new ArrayList<>();
				boolean found = false;
				// For each range, the element starting at range.fst and the following elements
				// whose start is at most range.snd are merged into one group. For example,
				// children [a,b,c,d] with ranges (1,2) and (0,3) give [a, G(b c), d] with starts
				// [0,1,3], and then one group holding all three.
				for (int j = 0; j < body.size(); j++) {
					// Only one start position is added per loop pass, and a group takes the start
					// of its first element, so the two lists stay the same length.
					nextStartPositions.add(startPositions.get(j));
					if (startPositions.get(j) != range.fst) {
						nextBody.add(body.get(j));
					} else {
						found = true;
						final int captureNode_id = body.get(j).getNode_id();
						final List<Node> captureBody = new ArrayList<>();
						int k;
						for (k = j; k < body.size() && startPositions.get(k) <= range.snd; k++) {
							captureBody.add(body.get(k));
						}
						// Setting j to k - 1 lets the loop's increment resume at the first element
						// after the range.
						j = k - 1;
						assert !captureBody.isEmpty();
						// A single element is wrapped directly. Several elements are wrapped in a
						// new ArraySequence that, like the group, takes the node id of the first
						// element.
						if (captureBody.size() == 1) {
							nextBody.add(new CapturingGroup(
									captureNode_id,
									captureBody.get(0), 
									"c"
									+ this.node_id
									+ "_"
									+ range.fst
									+ "_"
									+ range.snd));						
						} else {
							nextBody.add(new CapturingGroup(
									captureNode_id,
									new ArraySequence(captureNode_id, captureBody), 
									"c"
									+ this.node_id
									+ "_"
									+ range.fst
									+ "_"
									+ range.snd));
						}
					}
				}
				// Each range must begin at the start of an element that still exists after the
				// shorter ranges were wrapped; otherwise found stays false.
				assert found;
				if (!found) {
					System.err.println("[FATAL ERROR] the algorithm is wrong? in ArraySequence.java");
				}
				body = nextBody;
				startPositions = nextStartPositions;
			}
			// If all children ended up in one group, that group is returned without a wrapping
			// sequence.
			if (body.size() == 1) {
				return body.get(0);
			} else {
				return new ArraySequence(this.node_id, body, this.modifiedFlag);
			}
		} else {
			final List<Node> tmp = new ArrayList<>();
			for (final Node e : nodes) {
				tmp.add(e.insertCapturingGroupsForArrayOperator(insertedNodeIDs));
			}
			return new ArraySequence(this.node_id, tmp, this.modifiedFlag);
		}
	}
	
	@Override
	public Node wrapAllSubExpressionsWithCaptures(final int base) {
		final List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			arr.add(nodes.get(i).deepCopy().wrapAllSubExpressionsWithCaptures(base));
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}
	
	@Override
	public Node toNamedCaptureAndNamedBackreference() {
		final List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			arr.add(nodes.get(i).toNamedCaptureAndNamedBackreference());
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}

	@Override
	public Map<String, Integer> occurrencesOfEachOperator() {
		final Map<String, Integer> count = new HashMap<>();
		
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			final Map<String, Integer> tmp = nodes.get(i).occurrencesOfEachOperator();
			for (final String key : tmp.keySet()) {
				if (!count.containsKey(key)) {
					count.put(key, 0);
				}
				final int sum = count.get(key) + tmp.get(key);
				count.put(key, sum);
			}
		}
		return count;
	}
	
	@Override
	public Node deepCopy() {
		final List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			arr.add(nodes.get(i).deepCopy());
		}
		return new ArraySequence(this.node_id, arr, this.modifiedFlag);
	}
	
	@Override
	public int getUnique_id() {
		return this.node_id;
	}
	
	@Override
	public String toString() {
		String s = "";
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			s += nodes.get(i).toString();
		}
		return s;
	}
	
	@Override
	public String toStringForRE2j() {
		String s = "";
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			s += nodes.get(i).toStringForRE2j();
		}
		return s;
	}

	@Override
	public String toStringForHash() {
		String s = "(?:";
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			s += nodes.get(i).toStringForHash();
		}
		s += ")";
		return s;
	}

	@Override
	public String toStringHighlightedModifiedPart() {
		String s = "";
		if (this.modifiedFlag) {
			s += Console.beginString(31); // 31m is red
		}
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			s += nodes.get(i).toStringHighlightedModifiedPart();
		}
		if (this.modifiedFlag) {
			s += Console.endString();
		}
		return s;
	}

	@Override
	public String toStringForReplacement() {
		String s = "";
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			s += nodes.get(i).toStringForReplacement();
		}
		return s;
	}

	@Override
	public String toStringForReplacementValidation() {
		String s = "";
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			s += nodes.get(i).toStringForReplacementValidation();
		}
		return s;
	}
	
	@Override
	public String toStringAsNamedCaptures() {
		String s = "";
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			s += nodes.get(i).toStringAsNamedCaptures();
		}
		return s;
	}
	
	@Override
	public String toStringWithNodeId() {
		String s = "(?: <" + this.node_id + "> ";
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			s += nodes.get(i).toStringWithNodeId();
		}
		s += ")";
		return s;
	}

	@Override
	public String toEditDistanceString() {
		String s = "";
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			s += nodes.get(i).toEditDistanceString();
		}
		return s;
	}

	@Override
	public String toTreeString() {
		String s = " <" + this.node_id + "> ";
		s += " ( ";
		final int n = nodes.size();
		for (int i = 0; i < n; i++) {
			s += nodes.get(i).toTreeString();
		}
		s += " ) ";
		return s;
	}
}
