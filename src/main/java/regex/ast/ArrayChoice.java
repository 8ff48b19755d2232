/*
 * Represents a regex alternation whose branches sit in one flat list, so that n alternatives take
 * a single node instead of a chain of binary choices. Matching, encoding, approximation and
 * backreference elimination convert the list into left-nested binary Choice nodes with toChoice()
 * and delegate to them. Edits such as node removal, subtree replacement and capture insertion are
 * driven by a shared IntPair or IntPointer counter that numbers nodes in preorder while recursing.
 * Those edits rebuild a new ArrayChoice that keeps node_id and modifiedFlag, and they collapse to
 * the lone child when only one branch remains. Most members read nodes.size(), so the list must be
 * set before they are called.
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

public class ArrayChoice extends Node {

	/**
	 * The alternatives in order. Constructors and set() store the given list itself, and
	 * getNodes() hands it back, so changes through either reference are visible here.
	 */
	private List<Node> nodes;
	
	/*
	 *    Constructor
	 */
	public ArrayChoice(int node_id)
	{
		// Leaves the list null. toChoice() turns that into Empty, but most other methods and
		// add()/prepend() need set() to be called first.
		this.node_id = node_id;
		nodes = null;
	}
	
	public ArrayChoice(int node_id,  Node ...argNodes)
	{
		this.node_id = node_id;
		nodes = new ArrayList<>();
		for (Node node : argNodes) nodes.add(node);
	}

	public ArrayChoice(int node_id, boolean modifiedFlag, Node ...argNodes)
	{
		this.node_id = node_id;
		nodes = new ArrayList<>();
		for (Node node : argNodes) nodes.add(node);
		this.modifiedFlag = modifiedFlag;
	}
	
	public ArrayChoice(int node_id, List<Node> nodes)
	{
		this.node_id = node_id;
		this.nodes = nodes;
	}

	public ArrayChoice(int node_id, List<Node> nodes, boolean modifiedFlag)
	{
		this.node_id = node_id;
		this.nodes = nodes;
		this.modifiedFlag = modifiedFlag;
	}
	
	public void set(List<Node> nodes) {
		this.nodes = nodes;
	}
	
	@Override
	public void setNode_id(int node_id) {
		this.node_id = node_id;
	}

	/**
	 * An ArrayChoice argument is spliced in as its children rather than nested. For example,
	 * adding (?:b|c) to [a] gives [a,b,c], and the child nodes are shared, not copied.
	 */
	public void add(Node e) {
		if (e instanceof ArrayChoice) {
			List<Node> tmp = ((ArrayChoice)e).getNodes();
			nodes.addAll(tmp);
		}
		else nodes.add(e);
	}
	
	/**
	 * Same splicing as add(), but at the front: prepending (?:x|y) to [a,b] gives [x,y,a,b].
	 */
	public void prepend(Node r) {
		if (r instanceof ArrayChoice) {
			List<Node> tmp = ((ArrayChoice)r).getNodes();
			nodes.addAll(0, tmp);
		}
		else nodes.add(0, r);
	}

	public Node get(int i) {
		return nodes.get(i);
	}
	
	public List<Node> getNodes() {
		return nodes;
	}
	
	public int getSizeOfNodes() {
		return nodes.size();
	}
	
	/**
	 * Builds a left-nested binary tree with this node_id on every level, e.g. [a,b,c,d] becomes
	 * Choice(Choice(Choice(a,b),c),d). A single branch is returned as is, and a list with no
	 * elements is not expected here.
	 */
	public Node toChoice() {
		if (nodes == null) {
			return new Empty();
		}
		if (nodes.size() == 1) {
			return nodes.get(0);
		}
		Node tmp = new Choice(node_id, nodes.get(0), nodes.get(1));
		final int n = nodes.size();
		for (int i = 2;i < n;i++) {
			tmp = new Choice(node_id, tmp, nodes.get(i));
		}
		return tmp;
	}

	@Override
	public Node getParent(int subTreeId, IntPair ptr, Node parent) {
		// Preorder search: ptr.fst is this node's number on entry. A match returns the
		// caller-supplied parent, otherwise the counter moves past this node before the children
		// are visited.
		if (subTreeId == ptr.fst) {
			return parent;
		}	
		++ptr.fst;		
		// Once the counter has passed the target, the target cannot lie in this subtree, so the
		// search stops early.
		if (ptr.fst > subTreeId) return null;
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			Node tmp = nodes.get(i).getParent(subTreeId, ptr, this);
			if (tmp != null) return tmp;
		}
		return null;
	}

	@Override
	public Node getIthParent(int subTreeId, int targetI, IntPair ptr, List<Node> history) {
		// history holds the ancestors on the current path, pushed root first. targetI counts from
		// 1, so targetI 1 returns history.get(0), and an index past the path yields null.
		if (subTreeId == ptr.fst) {
			if (targetI-1 < history.size()) {
				return history.get(targetI-1);
			}
			return null;
		}
		++ptr.fst;
		if (ptr.fst > subTreeId) return null;
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			// The push and pop around each child keep history equal to the path from the top of
			// the search down to this node, whichever branch fails.
			history.add(this);
			Node tmp = nodes.get(i).getIthParent(subTreeId, targetI, ptr, history);
			history.remove(history.size()-1);
			if (tmp != null) return tmp;
		}
		return null;		
	}
	
	@Override
	public Node removeNode(int subTreeId, IntPair ptr) {
		// The matched node is dropped by returning null. The counter still advances so that
		// numbering in later siblings stays in step with the preorder ids.
		if (subTreeId == ptr.fst) {
			++ptr.fst;
			return null;
		}
		++ptr.fst;
		final int n = nodes.size();
		assert(n >= 2);
		List<Node> arr = new ArrayList<>();
		for (int i = 0;i < n;i++) {
			Node tmp = nodes.get(i).removeNode(subTreeId, ptr);
			if (tmp != null) {
				arr.add(tmp);
			}
		}
		assert(arr.isEmpty() == false);
		// If removal leaves one branch, that branch replaces the alternation. For example,
		// removing b from (?:a|b) yields plain a.
		if (arr.size() == 1) return arr.get(0);
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}

	@Override
	public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
		// On a match, Utils.setE receives the operator and a deep copy of this whole alternation,
		// and the operator takes this node's place. The same operator object is passed down to
		// every child, but only the matching node uses it.
		if (subTreeId == ptr.fst) {
			++ptr.fst;
			Utils.setE(unaryOperator, deepCopy());
			return unaryOperator;
		}
		++ptr.fst;
		final int n = nodes.size();
		assert(n >= 2);
		List<Node> arr = new ArrayList<>();
		for (int i = 0;i < n;i++) {
			Node tmp = nodes.get(i).insertUnaryOperator(subTreeId, ptr, unaryOperator);
			arr.add(tmp);
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}
	
	/*
	 *    Common methods
	 */
	@Override
	public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
		// Each call rebuilds the binary Choice tree and lets it do the matching, so the semantics
		// of n-way choice are exactly those of nested binary choices. The encode and execWithHoles
		// variants below work the same way.
		Node choice = toChoice();
		return choice.exec(rc, w, p, environment, dir, inLookarounds);
	}
	
	@Override
	public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
		Node choice = toChoice();
		return choice.execWithHoles(rc, w, p, environment, dir);
	}
	
	@Override
	public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt) {
		Node choice = toChoice();
		return choice.encode(rc, w, p, environment, dir, inLookarounds, ctx, opt);
	}
	
	@Override
	public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment,
			int dir, Memoization memo, Context ctx) {
		Node choice = toChoice();
		return choice.encodeWithAllCaptures(rc, w, p, environment, dir, memo, ctx);
	}

	@Override
	public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
		List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			arr.add(nodes.get(i).replaceBadBackreferencesWithFailure(cnt_captures));
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}
	
	@Override
	public int countCaptures() {
		int cnt = 0;
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			cnt += nodes.get(i).countCaptures();
		}
		return cnt;
	}
	
	@Override
	public void initCaptureIndex(IntPair p) {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			nodes.get(i).initCaptureIndex(p);
		}
	}
	
	@Override
	public void initNode_id(IntPair p) {
		// Preorder numbering: if p.fst is 3 on entry, this node gets 3 and its first child starts
		// at 4.
		node_id = p.fst;
		++ p.fst;
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			nodes.get(i).initNode_id(p);
		}
	}

	@Override
	protected void setHoleIndexPrivateOnly() {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			nodes.get(i).setHoleIndexPrivateOnly();
		}
	}
	
	@Override
	public int countNodes(String targetClassName) {
		int count = 0;
		if (getClass().getSimpleName().equals(targetClassName)){
			++ count;
		}
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			count += nodes.get(i).countNodes(targetClassName);
		}
		return count;
	}
	
	@Override
	public int countHoleCharSet() {
		int count = 0;
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			count += nodes.get(i).countHoleCharSet();
		}
		return count;
	}

	@Override
	public void emplaceCharObtainedFromHole(IntPair ptr, Char c) {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			nodes.get(i).emplaceCharObtainedFromHole(ptr, c);
			// Stops visiting further branches once ptr.fst has reached ptr.snd, which signals that
			// the required holes have been filled.
			if (ptr.snd <= ptr.fst) break;
		}
	}

	@Override
	protected Node replace(String targetName, IntPair index, Node next) {
		// Counts nodes of the target class in preorder. Only the occurrence at which index.fst
		// reaches index.snd is replaced, by a copy of next. All other nodes are rebuilt unchanged.
		if (getClass().getSimpleName().equals(targetName)) {
			++ index.fst;
			if (index.fst == index.snd) {
				return next.deepCopy();
			}
		}
		List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			arr.add(nodes.get(i).replace(targetName, index, next));
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}
	
	@Override
	public Node replaceAll(String targetName, Node next) {
		if (getClass().getSimpleName().equals(targetName)) {
			return next.deepCopy();
		}
		List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			arr.add(nodes.get(i).replaceAll(targetName, next));
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}

	@Override
	public void setBoundsAndPriorityOfBoundedRepetitions(int targetHoleId, IntPair range, boolean priority) {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			nodes.get(i).setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
		}
	}

	@Override
	public void setCharClassToHole(int targetHoleId, Node charClass) {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			// A direct Hole child with the target id is overwritten in place in this node's own
			// list, and the search ends there. Otherwise each child is searched recursively and
			// the tree is mutated, not rebuilt.
			if (nodes.get(i) instanceof Hole) {
				if (((Hole)nodes.get(i)).getIndex() == targetHoleId) {
					nodes.set(i, charClass.deepCopy());
					return;
				}
			}
			nodes.get(i).setCharClassToHole(targetHoleId, charClass);
		}
	}
	
	@Override
	public Node getSubtree(IntPair p) {
		// The counter is incremented before the comparison, so with p.fst starting at 0 and p.snd
		// 1 the root itself is returned. The returned subtree is a deep copy.
		++ p.fst;
		if (p.fst == p.snd) {
			return deepCopy();
		}
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			Node tmp = nodes.get(i).getSubtree(p);
			if (tmp != null) {
				return tmp;
			}
		}	
		return null;
	}
	
	@Override
	public Node replaceSubtree(IntPair p, Node next) {
		// Uses the same numbering as getSubtree. The node reached when p.fst equals p.snd is
		// replaced by a copy of next, and all other nodes are rebuilt around it.
		++ p.fst;
		if (p.fst == p.snd) {
			return next.deepCopy();
		}
		final int n = nodes.size();
		List<Node> arr = new ArrayList<>();
		for (int i = 0;i < n;i++) {
			arr.add(nodes.get(i).replaceSubtree(p, next));
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}

	@Override
	public Set<Integer> collectIndexOfCapturingGroups() {
		Set<Integer> indexes = new HashSet<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			Set<Integer> tmpIndexes = nodes.get(i).collectIndexOfCapturingGroups();
			indexes.addAll(tmpIndexes);
		}	
		return indexes;
	}
	
	@Override
	public Set<Integer> collectIndexOfBackreference() {
		Set<Integer> indexes = new HashSet<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			Set<Integer> tmpIndexes = nodes.get(i).collectIndexOfBackreference();
			indexes.addAll(tmpIndexes);
		}	
		return indexes;
	}

	@Override
	public Set<String> collectNamesOfCapturingGroupForReplacement() {
		Set<String> names = new HashSet<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			names.addAll(nodes.get(i).collectNamesOfCapturingGroupForReplacement());
		}	
		return names;
	}

	@Override
	public Map<Integer, Node> collectRegexesWithIndexes() {
		Map<Integer, Node> mp = new HashMap<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			// Child maps are merged with putAll, so on a duplicate key the branch that comes later
			// in the list wins.
			mp.putAll(nodes.get(i).collectRegexesWithIndexes());
		}	
		return mp;
	}

	@Override
	public Set<Integer> collectHoleIdOfRepeat() {
		Set<Integer> indexes = new HashSet<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			indexes.addAll(nodes.get(i).collectHoleIdOfRepeat());
		}	
		return indexes;
	}

	@Override
	public Set<Integer> collectIndexesOfQuantifierHoles() {
		Set<Integer> indexes = new HashSet<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			indexes.addAll(nodes.get(i).collectIndexesOfQuantifierHoles());
		}	
		return indexes;
	}
	
	@Override
	public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
		List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			arr.add(nodes.get(i).removeNotUsedCapturingGroups(usedCaptures));
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}
	
	@Override
	public int _computeDistance(Node r) {
		// A CapturingGroupForReplacement on the other side is unwrapped first, so the distance is
		// measured against its body.
		if (r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
			return _computeDistance(((CapturingGroupForReplacement)r).getE());
		}
		if (getClass().getSimpleName().equals(r.getClass().getSimpleName())){
			// compare as nested binary choices
			Node tmp1 = toChoice();
			Node tmp2 = ((ArrayChoice)r).toChoice();
			return tmp1._computeDistance(tmp2);
		}
		// Against a node of any other class, the distance is the sum of both tree sizes, as if
		// everything on both sides were deleted and rebuilt.
		return treeSize()+r.treeSize();
	}
	
	@Override
	public int treeSize() {
		// Counts this node as 1 plus all descendants. For example, (?:a|b|c) with three leaf
		// children has size 4.
		int cnt = 1;
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			cnt += nodes.get(i).treeSize();
		}
		return cnt;
	}
	
	@Override
	public void offAllModifiedFlags() {
		modifiedFlag = false;
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			nodes.get(i).offAllModifiedFlags();
		}
	}
	
	@Override
	public int treeChangeSize(Node after) {
		System.err.println("[WARNING] We need to fix this for new edit distances!");
		return -10000;
	}
	
	@Override
	public int treeRemainSize() {
		// A subtree whose root is marked modified counts as 0 remaining nodes. Only unmodified
		// structure, including this node, adds to the sum.
		if (modifiedFlag) return 0;
		int sum = 1;
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			sum += nodes.get(i).treeRemainSize();
		}
		return sum;
	}
	
	@Override
	public Node flat() {
		final int n = nodes.size();
		List<Node> arr = new ArrayList<>();
		for (int i = 0;i < n;i++) {
			arr.add(nodes.get(i).flat());
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}

	/**
	 * Nested alternations returned by the children are spliced into this list. For example,
	 * (?:a|(?:b|c)) becomes (?:a|b|c), while other child types stay as single branches.
	 */
	@Override
	public Node flatArray() {
		final int n = nodes.size();
		List<Node> arr = new ArrayList<>();
		for (int i = 0;i < n;i++) {
			Node tmp = nodes.get(i).flatArray();
			if (tmp instanceof ArrayChoice) {
				arr.addAll(((ArrayChoice)tmp).getNodes());
			}
			else arr.add(tmp);
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}
	
	@Override
	public TupleDouble<Node> approximate(ApproximationConfig config) {
		Node choice = toChoice();
		return choice.approximate(config);
	}
	
	@Override
	public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
		Node choice = toChoice();
		return choice.eliminateBackreferenceByApproximationPart1(appears);
	}	

	@Override
	public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
		Node choice = toChoice();
		return choice.eliminateBackreferenceByApproximationPart2(map);
	}
	
	@Override
	public Node removeLookarounds(boolean polarity) {
		final int n = nodes.size();
		List<Node> arr = new ArrayList<>();
		for (int i = 0;i < n;i++) {
			arr.add(nodes.get(i).removeLookarounds(polarity));
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}

	@Override
	public boolean hasBackreferenceAsOctal(Set<Integer> capturesInTemplate) {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			if (nodes.get(i).hasBackreferenceAsOctal(capturesInTemplate)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasCapturingGroup() {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			if (nodes.get(i).hasCapturingGroup()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasLookarounds() {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			if (nodes.get(i).hasLookarounds()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean hasRealWorldExtension() {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			if (nodes.get(i).hasRealWorldExtension()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex) {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			if (!nodes.get(i).checkContiguousIndexes(indexesInExamples, previousIndex)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public Node removeRedundant() {
		final int n = nodes.size();
		List<Node> arr = new ArrayList<>();
		boolean hasAnyStar = false;
		for (int i = 0;i < n;i++) {
			Node tmp = nodes.get(i).removeRedundant();
			// Only the first branch that Utils.isAnyStar accepts is kept and later ones are
			// dropped. Other branches, even exact duplicates, are all kept.
			if (Utils.isAnyStar(tmp)) {
				if (hasAnyStar) ; 
				else {hasAnyStar = true; arr.add(tmp);}
			}
			else {
				arr.add(tmp);
			}
		}
		if (arr.isEmpty()) {
			System.err.println("[WARNING] something wrong in removeRedundant of ArrayChoice!!!");
		}
		// A single surviving branch is returned without the alternation wrapper.
		if (arr.size() == 1) {
			return arr.get(0);
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}

	@Override
	public boolean hasInvalidStructure() {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			if (nodes.get(i).hasInvalidStructure()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean hasHole() {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			if (nodes.get(i).hasHole()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isNoConsume() {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			// True only when every branch is no-consume. With an empty list the result is true.
			if (nodes.get(i).isNoConsume() == false) return false;
		}
		return true;
	}
	
	@Override
	public boolean isNestedBy(int subTreeId, String className, IntPointer ptr, boolean isNested) {
		// Unlike the IntPair walks, the pointer is incremented before the comparison. The flag
		// passed down becomes true once any ancestor, including this node, has class className,
		// and the target returns that flag.
		ptr.increment();
		if (ptr.getPointer() == subTreeId) return isNested;
		if (ptr.getPointer() > subTreeId) return false;
		boolean isTarget = getClass().getSimpleName().equals(className);
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			if (nodes.get(i).isNestedBy(subTreeId, className, ptr, isNested || isTarget)) return true;
		}
		return false;
	}
	
	@Override
	public boolean isNullableForPureRegexes() {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			// An alternation matches the empty string if any one branch does.
			if (nodes.get(i).isNullableForPureRegexes()) return true;
		}
		return false;		
	}

	@Override
	public int maxStarNestSize() {
		int maxValue = 0;
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			maxValue = Math.max(maxValue, nodes.get(i).maxStarNestSize());
		}
		return maxValue;
	}

	@Override
	public boolean isTooManyNestedStars(int nest) {
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			if (nodes.get(i).isTooManyNestedStars(nest)) return true;
		}
		return false;
	}

	@Override
	public void countFeatures(Map<String, Integer> counter) {		
		// Adds one under the key "ArrayChoice", then lets every branch add its own counts to the
		// same map.
		String key = getClass().getSimpleName();
		if (counter.containsKey(key) == false) {
			counter.put(key, 0);
		}
		int v = counter.get(key) + 1;
		counter.put(key, v);
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			nodes.get(i).countFeatures(counter);
		}
	}

	@Override
	public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
		Map<String, Integer> res = new HashMap<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			res.putAll(nodes.get(i).collectNameOfNamedCaptureWithIndex(p));
		}
		return res;
	}

	@Override
	public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
		List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			arr.add(nodes.get(i).convertNamedBackreferenceToBackreference(map));
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}

	@Override
	public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
		List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			arr.add(nodes.get(i).convertSeqAndChoiceToArraySeqAndArrayChoice());
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}

	@Override
	public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
		//TODO implement me
		System.err.println("[WARNING] not implemented yet in insertCapturingGroups of ArrayChoice");
		return null;
	}

	@Override
	public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
		// insertedNodeIDs maps a node id to ranges of child indices, each pair taken as inclusive
		// [fst,snd]. Only the alternation whose id is present is regrouped, after its children
		// have been processed.
		if (insertedNodeIDs.containsKey(node_id)) {
			assert(insertedNodeIDs.get(node_id) != null);
			List<Node> newNodes = new ArrayList<>();
			for (int i = 0;i < nodes.size();++i) {
				newNodes.add(nodes.get(i).insertCapturingGroupsForArrayOperator(insertedNodeIDs));
			}
			List<IntPair> ranges = new ArrayList<>();
			{
				// Equal pairs are kept once, so a range listed twice creates one group, not two.
				Set<IntPair> used = new HashSet<>();
				for (IntPair pair : insertedNodeIDs.get(node_id)) {
					if (used.contains(pair)) continue;
					used.add(pair);
					ranges.add(pair);
				}
				// process shorter ranges first so that inner groups are built before outer ones
				Collections.sort(ranges, (range1,range2) -> {
					int len1 = Math.abs(range1.snd - range1.fst);
					int len2 = Math.abs(range2.snd - range2.fst);
					if (len1 < len2) return -1;
					if (len1 == len2) return 0;
					return 1;
				});
			}
			List<Node> body = new ArrayList<>();
			List<Integer> startPositions = new ArrayList<>();
			// startPositions holds, for each current body element, the original index of the first
			// child it covers. After grouping, the group keeps the start of its first member.
			for (int i = 0;i < newNodes.size();++i) {
				body.add(newNodes.get(i));
				startPositions.add(i);
			}
			// Example with children a,b,c,d and ranges (0,2),(1,2). The sort puts (1,2) first,
			// which wraps b,c into G1 and gives body [a,G1,d] with starts [0,1,3]. Then (0,2)
			// wraps a and G1 into G2, giving [G2,d].
			for (int i = 0;i < ranges.size();++i) {
				IntPair range = ranges.get(i);
				List<Node> nextBody = new ArrayList<>();
				List<Integer> nextStartPositions = new ArrayList<>();
				boolean found = false;
				for (int j = 0;j < body.size();++j) {
					nextStartPositions.add(startPositions.get(j));
					// Elements are grouped only when their start equals range.fst exactly, so a
					// range must begin at a boundary left by earlier groupings.
					if (startPositions.get(j) != range.fst) {
						nextBody.add(body.get(j));
					}
					else {
						found = true;
						int captureNode_id = body.get(j).getNode_id();
						List<Node> captureBody = new ArrayList<>();
						int k = j;
						// Takes consecutive elements while their start is at most range.snd.
						// Setting j to k-1 lets the loop's increment resume at the first element
						// left out.
						for (;k < body.size() && startPositions.get(k) <= range.snd;++k) {
							captureBody.add(body.get(k));
						}
						j = k-1;//because ++ needs
						assert(captureBody.isEmpty() == false);
						if (captureBody.size() == 1) {
							// The group takes the node id of its first member. Its name is built
							// from this node's id and the range, e.g. node 5 with range (0,2)
							// gives "c5_0_2".
							nextBody.add(new CapturingGroup(captureNode_id, captureBody.get(0), "c"+node_id+"_"+range.fst+"_"+range.snd));
						}
						else {
							// Several members are wrapped as an inner ArrayChoice, so the group
							// captures whichever of those alternatives matched.
							nextBody.add(new CapturingGroup(captureNode_id, new ArrayChoice(captureNode_id,captureBody), "c"+node_id+"_"+range.fst+"_"+range.snd));
						}
					}
				}
				assert(found);
				if (found == false) {
					System.err.println("[FATAL ERROR] the algorithm is wrong? in ArrayChoice.java");
				}
				body = nextBody;
				startPositions = nextStartPositions;
			}
			// If every child ended up in one group, that group replaces the alternation.
			if (body.size() == 1) {
				return body.get(0);
			}
			return new ArrayChoice(node_id, body, modifiedFlag);
		}
		// For other node ids, the ids are passed through to the children so that deeper
		// alternations can still be regrouped.
		List<Node> tmp = new ArrayList<>();
		for (Node e : nodes) {
			tmp.add(e.insertCapturingGroupsForArrayOperator(insertedNodeIDs));
		}
		return new ArrayChoice(node_id, tmp, modifiedFlag);
	}
	
	@Override
	public Node wrapAllSubExpressionsWithCaptures(int base) {
		List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			// Each branch is deep-copied before wrapping, so the wrapping never works on this
			// tree's own children.
			arr.add(nodes.get(i).deepCopy().wrapAllSubExpressionsWithCaptures(base));
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);

	}
	
	@Override
	public Node toNamedCaptureAndNamedBackreference() {
		List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			arr.add(nodes.get(i).toNamedCaptureAndNamedBackreference());
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}

	@Override
	public Map<String, Integer> occurrencesOfEachOperator() {
		Map<String, Integer> count = new HashMap<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			Map<String, Integer> tmp = nodes.get(i).occurrencesOfEachOperator();
			// Sums counts key by key over all branches. A key that only some branches report is
			// still counted.
			for (String key : tmp.keySet()) {
				if (count.containsKey(key) == false) {
					count.put(key, 0);
				}
				int sum = count.get(key) + tmp.get(key);
				count.put(key, sum);
			}
		}
		return count;
	}
	
	
	@Override
	public Node deepCopy() {
		List<Node> arr = new ArrayList<>();
		final int n = nodes.size();
		for (int i = 0;i < n;i++) {
			arr.add(nodes.get(i).deepCopy());
		}
		return new ArrayChoice(node_id, arr, modifiedFlag);
	}

	@Override
	public int getUnique_id() {
		return node_id;
	}
	
	@Override
	public String toString() {
		// Renders a non-capturing group with branches separated by '|', e.g. [a,b] gives
		// "(?:a|b)". The following toString variants differ only in which child method they call
		// and in the extras they add.
		String s = "(?:";
		final int n = nodes.size();
		boolean first = true;
		for (int i = 0;i < n;i++) {
			if (first == false) {
				s += "|";
			}
			s += nodes.get(i).toString();
			first = false;
		}
		s += ")";
		return s;
	}
	
	
	@Override
	public String toStringForRE2j() {
		String s = "(?:";
		final int n = nodes.size();
		boolean first = true;
		for (int i = 0;i < n;i++) {
			if (first == false) {
				s += "|";
			}
			s += nodes.get(i).toStringForRE2j();
			first = false;
		}
		s += ")";
		return s;
	}

	@Override
	public String toStringForHash() {
		String s = "(?:";
		final int n = nodes.size();
		boolean first = true;
		for (int i = 0;i < n;i++) {
			if (first == false) {
				s += "|";
			}
			s += nodes.get(i).toStringForHash();
			first = false;
		}
		s += ")";
		return s;
	}
	
	@Override
	public String toStringHighlightedModifiedPart() {
		String s = "";
		// When this node is modified, the whole alternation, including its children, is wrapped in
		// the console markup.
		if (modifiedFlag) s += Console.beginString(31);
		s += "(?:";
		final int n = nodes.size();
		boolean first = true;
		for (int i = 0;i < n;i++) {
			if (first == false) {
				s += "|";
			}
			s += nodes.get(i).toStringHighlightedModifiedPart();
			first = false;
		}
		s += ")";
		if (modifiedFlag) s += Console.endString();
		return s;
	}

	@Override
	public String toStringAsNamedCaptures() {
		String s = "(?:";
		final int n = nodes.size();
		boolean first = true;
		for (int i = 0;i < n;i++) {
			if (first == false) {
				s += "|";
			}
			s += nodes.get(i).toStringAsNamedCaptures();
			first = false;
		}
		s += ")";
		return s;
	}
	
	@Override
	public String toStringWithNodeId() {
		String s = "(?:";
		// The node id is printed right after the opening "(?:", e.g. "(?: <7> a|b)".
		s += " <"+node_id+"> ";
		final int n = nodes.size();
		boolean first = true;
		for (int i = 0;i < n;i++) {
			if (first == false) {
				s += "|";
			}
			s += nodes.get(i).toStringWithNodeId();
			first = false;
		}
		s += ")";
		return s;
	}
	
	@Override
	public String toEditDistanceString() {
		// Unlike the other renderings, this one has no surrounding parentheses, only the branch
		// texts joined by '|'.
		String s = "";
		final int n = nodes.size();
		boolean first = true;
		for (int i = 0;i < n;i++) {
			if (first == false) {
				s += "|";
			}
			s += nodes.get(i).toEditDistanceString();
			first = false;
		}
		return s;
	}
	
	@Override
	public String toTreeString() {
		String s = "(?:";
		s += " <"+node_id+"> ";
		final int n = nodes.size();
		boolean first = true;
		for (int i = 0;i < n;i++) {
			if (first == false) {
				s += "|";
			}
			s += nodes.get(i).toTreeString();
			first = false;
		}
		s += ")";
		return s;
	}
	
	private String trimP(String s) {
		int sp = -1, ep = -1;
		for (int i = 0;i < s.length();++i) {
			if (s.charAt(i) != ' ' && s.charAt(i) == '(') {
				sp = i;
				break;
			}
		}
		if (sp == -1)return s;
		for (int i = s.length()-1;i >= 0;--i) {
			if (s.charAt(i) != ' ' && s.charAt(i) == ')') {
				ep = i;
				break;
			}
		}
		if (ep == -1)return s;
		String t = "";
		for (int i = sp+1;i < ep;++i) {
			t+=s.charAt(i);
		}
		return t;
	}

}
