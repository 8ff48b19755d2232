/*
 * Represents the one-or-more repetition in a regex syntax tree, holding a single child `e` and a
 * `quantifier_type` character: `' '` for the default form, or `'?'`, which `countFeatures` counts
 * as lazy. Matching and constraint encoding work by rewriting the node on the fly as `Sequence(e,
 * Star(e))` or `Repeat(e, 1, infinity)` and delegating to that form. Tree-editing methods locate a
 * subtree by a preorder counter in an `IntPair`, shared and advanced across the whole recursive
 * walk. Most transformations build a new `Plus` that keeps `node_id`, `quantifier_type` and
 * `modifiedFlag`, rather than changing this one; `setE`, `setCharClassToHole`, `initNode_id` and
 * the flag setters do change it in place.
 */
package regex.ast;

import com.microsoft.z3.Context;

import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.utils.ApproximationConfig;
import regex.encode.Memoization;
import regex.matcher.MatchingResult;
import regex.matcher.State;

import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;

import util.Console;
import util.IntPair;
import util.IntPointer;
import util.Single;
import util.TupleDouble;
import util.Utils;

public class Plus extends Node {
	/**
	 * The repeated subexpression; it is `null` only after the one-argument constructor until
	 * `setE` is called.
	 */
	private Node e;
	private static int weight = 10;
	/**
	 * A character other than a space is printed right after the `+` in every string form.
	 */
	private char quantifier_type;

	/**
	 * Leaves `e` null, so `setE` must run before any other method here, since nearly all of them
	 * dereference `e`.
	 */
	public Plus(int node_id) {
		this.node_id = node_id;
		this.e = null;
		this.quantifier_type = ' ';
	}

	public Plus(int node_id, Node node) {
		this.node_id = node_id;
		this.e = node;
		this.quantifier_type = ' ';
	}

	public Plus(int node_id, Node node, char quantifier_type) {
		this.node_id = node_id;
		this.e = node;
		this.quantifier_type = quantifier_type;
	}

	public Plus(int node_id, Node node, char quantifier_type, boolean modifiedFlag) {
		this.node_id = node_id;
		this.e = node;
		this.quantifier_type = quantifier_type;
		this.modifiedFlag = modifiedFlag;
	}

	public Node getE() {
		return e;
	}

	public void setE(Node e) {
		this.e = e;
	}

	public void setQuantifier_type(char c) {
		this.quantifier_type = c;
	}

	public char getQuantifier_type() {
		return quantifier_type;
	}

	/**
	 * Any value other than a space, including `'?'`, becomes `' '`; only a space becomes `'?'`.
	 */
	public void togglePriority() {
		if (quantifier_type == ' ') {
			quantifier_type = '?';
		} else {
			quantifier_type = ' ';
		}
	}

	/**
	 * `ptr.fst` is the preorder number of the current node; incrementing before descending gives
	 * the child the next number. Example: with `ptr.fst = 0` at this `Plus` and `subTreeId = 1`,
	 * the child sees 1 and returns this `Plus` as the parent.
	 */
	public Node getParent(int subTreeId, IntPair ptr, Node parent) {
		if (subTreeId == ptr.fst) {
			return parent;
		} else {
			ptr.fst++;
			return e.getParent(subTreeId, ptr, this);
		}
	}

	/**
	 * `history` lists the ancestors on the current path, outermost first, so `targetI = 1` returns
	 * the first one recorded. The entry is removed after the recursive call so that sibling
	 * branches see the path unchanged.
	 */
	public Node getIthParent(int subTreeId, int targetI, IntPair ptr, List<Node> history) {
		if (subTreeId == ptr.fst) {
			if (targetI - 1 < history.size()) {
				return history.get(targetI - 1);
			} else {
				return null;
			}
		} else {
			ptr.fst++;
			history.add(this);
			Node tmp = e.getIthParent(subTreeId, targetI, ptr, history);
			history.remove(history.size() - 1);
			return tmp;
		}
	}

	/**
	 * When this node is the target, the repetition itself is removed and a copy of its child takes
	 * its place.
	 */
	public Node removeNode(int subTreeId, IntPair ptr) {
		if (subTreeId == ptr.fst) {
			ptr.fst++;
			return getE().deepCopy();
		} else {
			ptr.fst++;
			return new Plus(node_id, e.removeNode(subTreeId, ptr), quantifier_type, modifiedFlag);
		}
	}

	/**
	 * When this node is the target, a copy of it becomes the operand of `unaryOperator`, which is
	 * returned in its place.
	 */
	public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
		if (subTreeId == ptr.fst) {
			ptr.fst++;
			Utils.setE(unaryOperator, deepCopy());
			return unaryOperator;
		} else {
			ptr.fst++;
			return new Plus(node_id, e.insertUnaryOperator(subTreeId, ptr, unaryOperator), quantifier_type,
					modifiedFlag);
		}
	}

	public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir,
			boolean inLookarounds) {
		// a+ is run as a followed by a*, reusing `node_id` and `quantifier_type` so the star keeps
		// the same greedy or lazy behaviour.
		Node seq = new Sequence(node_id, e, new Star(node_id, e, quantifier_type));
		return seq.exec(rc, w, p, environment, dir, inLookarounds);
	}

	public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
		Node seq = new Sequence(node_id, e, new Star(node_id, e, quantifier_type));
		return seq.execWithHoles(rc, w, p, environment, dir);
	}

	public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir,
			boolean inLookarounds, Context ctx, Optimization opt) {
		// The key omits `w`, `ctx` and `opt`, so a cached summary is reused whatever those
		// arguments are.
		State key = new State(this, rc, p, environment, dir, inLookarounds);
		if (Node.useMemoTable && Node.encodingMemoTable.containsKey(key)) {
			return Node.encodingMemoTable.get(key);
		} else {
			Node seq = new Sequence(node_id, e, new Star(node_id, e, quantifier_type));
			EncodeSummary res = seq.encode(rc, w, p, environment, dir, inLookarounds, ctx, opt);
			if (Node.useMemoTable) {
				// A copy is cached, so changes the caller makes to `res` do not reach the table.
				Node.encodingMemoTable.put(key, res.deepCopy());
			}
			return res;
		}
	}

	public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment,
			int dir, Memoization memo, Context ctx) {
		State key = new State(this, rc, p, environment, dir);
		if (Node.useMemoTable && memo.hasCache(key)) {
			return memo.getCache(key);
		} else {
			// The all-captures encoding uses a bounded-repeat form with a minimum of 1 and no
			// upper bound, instead of the sequence-and-star form.
			Node rep = new Repeat(node_id, e, 1, Repeat.infinity, quantifier_type);
			EncodeSummaryWithAllCaps res = rep.encodeWithAllCaptures(rc, w, p, environment, dir, memo, ctx);
			// Simplification runs before caching, so the memo holds the simplified summary.
			if (Node.useEncodeSummarySimpleSimplify) {
				res = EncodeSummaryWithAllCaps.simplify(res, ctx);
			}
			if (Node.useMemoTable) {
				memo.putCache(key, res.deepCopy());
			}
			return res;
		}
	}

	public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
		return new Plus(node_id, e.replaceBadBackreferencesWithFailure(cnt_captures), quantifier_type, modifiedFlag);
	}

	public void initCaptureIndex(IntPair p) {
		e.initCaptureIndex(p);
	}

	/**
	 * Numbers nodes in preorder: this node takes the current counter value and its child starts
	 * from the next one.
	 */
	public void initNode_id(IntPair p) {
		node_id = p.fst;
		p.fst++;
		e.initNode_id(p);
	}

	protected void setHoleIndexPrivateOnly() {
		e.setHoleIndexPrivateOnly();
	}

	public int countCaptures() {
		return e.countCaptures();
	}

	/**
	 * Matches on the simple class name; for example, `Plus(Plus(x))` with `"Plus"` yields 2 plus
	 * any matches inside x.
	 */
	public int countNodes(String targetClassName) {
		int count = 0;
		if (getClass().getSimpleName().equals(targetClassName)) {
			count += 1;
		}
		return e.countNodes(targetClassName) + count;
	}

	public int countHoleCharSet() {
		return e.countHoleCharSet();
	}

	public void emplaceCharObtainedFromHole(IntPair ptr, Char c) {
		e.emplaceCharObtainedFromHole(ptr, c);
	}

	/**
	 * `index.fst` counts occurrences of `targetName` in preorder, and the occurrence where it
	 * reaches `index.snd` is replaced. Example: starting from `(0, 1)`, the first `Plus` met
	 * becomes 1 and is replaced. When the count does not match, the search continues into the
	 * child.
	 */
	protected Node replace(String targetName, IntPair index, Node next) {
		if (getClass().getSimpleName().equals(targetName)) {
			index.fst++;
			if (index.fst == index.snd) {
				return next.deepCopy();
			}
		}
		return new Plus(node_id, e.replace(targetName, index, next), quantifier_type, modifiedFlag);
	}

	/**
	 * Only the outermost match on a path is replaced; the child of a replaced node is not
	 * searched.
	 */
	public Node replaceAll(String targetName, Node next) {
		if (getClass().getSimpleName().equals(targetName)) {
			return next.deepCopy();
		} else {
			return new Plus(node_id, e.replaceAll(targetName, next), quantifier_type, modifiedFlag);
		}
	}

	public void setBoundsAndPriorityOfBoundedRepetitions(int targetHoleId, IntPair range, boolean priority) {
		e.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
	}

	public void setCharClassToHole(int targetHoleId, Node charClass) {
		// only Hole is allowed to be replaced with CharClass
		if (e instanceof Hole && ((Hole) e).getIndex() == targetHoleId) {
			// Changes this node in place, unlike most of the other transformations here.
			e = charClass.deepCopy();
		} else {
			e.setCharClassToHole(targetHoleId, charClass);
		}
	}

	/**
	 * Because of the pre-increment, this node is chosen when `p.fst + 1` equals `p.snd`. Example:
	 * `(0, 1)` returns a copy of this `Plus`, and `(0, 2)` returns the child's own subtree.
	 */
	public Node getSubtree(IntPair p) {
		p.fst++;
		if (p.fst == p.snd) {
			return deepCopy();
		} else {
			return e.getSubtree(p);
		}
	}

	public Node replaceSubtree(IntPair p, Node next) {
		p.fst++;
		if (p.fst == p.snd) {
			return next.deepCopy();
		} else {
			return new Plus(node_id, e.replaceSubtree(p, next), quantifier_type, modifiedFlag);
		}
	}

	public Set<Integer> collectIndexOfCapturingGroups() {
		return e.collectIndexOfCapturingGroups();
	}

	public Set<Integer> collectIndexOfBackreference() {
		return e.collectIndexOfBackreference();
	}

	public Set<String> collectNamesOfCapturingGroupForReplacement() {
		return e.collectNamesOfCapturingGroupForReplacement();
	}

	public Map<Integer, Node> collectRegexesWithIndexes() {
		return e.collectRegexesWithIndexes();
	}

	public Set<Integer> collectHoleIdOfRepeat() {
		return e.collectHoleIdOfRepeat();
	}

	public Set<Integer> collectIndexesOfQuantifierHoles() {
		return e.collectIndexesOfQuantifierHoles();
	}

	public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
		return new Plus(node_id, e.removeNotUsedCapturingGroups(usedCaptures), quantifier_type, modifiedFlag);
	}

	public int _computeDistance(Node r) {
		// A capture-for-replacement wrapper on the other side is unwrapped before comparing. Same
		// class and quantifier compare the children. Otherwise the cost is both whole trees: two
		// trees of size 2 give 4.
		if (r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
			return _computeDistance(((CapturingGroupForReplacement) r).getE());
		} else if (getClass().getSimpleName().equals(r.getClass().getSimpleName())
				&& quantifier_type == ((Plus) r).quantifier_type) {
			return e._computeDistance(((Plus) r).getE());
		} else {
			return treeSize() + r.treeSize();
		}
	}

	public int treeSize() {
		return 1 + e.treeSize();
	}

	public void offAllModifiedFlags() {
		modifiedFlag = false;
		e.offAllModifiedFlags();
	}

	public int treeChangeSize(Node after) {
		// A different class or quantifier counts this whole subtree as changed.
		if (after instanceof Plus && quantifier_type == ((Plus) after).quantifier_type) {
			return e.treeChangeSize(((Plus) after).getE());
		} else {
			return treeSize();
		}
	}

	public int treeRemainSize() {
		// A modified node and everything under it count as not remaining. Otherwise this node adds
		// 1 to its child's remaining size.
		if (modifiedFlag) {
			return 0;
		} else {
			return e.treeRemainSize() + 1;
		}
	}

	public Node flat() {
		return new Plus(node_id, e.flat(), quantifier_type, modifiedFlag);
	}

	public Node flatArray() {
		return new Plus(node_id, e.flatArray(), quantifier_type, modifiedFlag);
	}

	public TupleDouble<Node> approximate(ApproximationConfig config) {
		// The child's pair is wrapped component by component, each in a new `Plus` with the same
		// attributes.
		TupleDouble<Node> tmp = e.approximate(config);
		return new TupleDouble<Node>(new Plus(node_id, tmp.fst, quantifier_type, modifiedFlag),
				new Plus(node_id, tmp.snd, quantifier_type, modifiedFlag));
	}

	public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
		Node tmp = e.eliminateBackreferenceByApproximationPart1(appears);
		return new Plus(node_id, tmp, quantifier_type, modifiedFlag);
	}

	public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
		TupleDouble<Node> tmp = e.eliminateBackreferenceByApproximationPart2(map);
		return new TupleDouble<Node>(new Plus(node_id, tmp.fst, quantifier_type, modifiedFlag),
				new Plus(node_id, tmp.snd, quantifier_type, modifiedFlag));
	}

	public Node removeLookarounds(boolean polarity) {
		Node tmp = e.removeLookarounds(polarity);
		return new Plus(node_id, tmp, quantifier_type, modifiedFlag);
	}

	public boolean hasBackreferenceAsOctal(Set<Integer> capturesInTemplate) {
		return e.hasBackreferenceAsOctal(capturesInTemplate);
	}

	public boolean hasCapturingGroup() {
		return e.hasCapturingGroup();
	}

	public boolean hasLookarounds() {
		return e.hasLookarounds();
	}

	public boolean hasRealWorldExtension() {
		return e.hasRealWorldExtension();
	}

	public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex) {
		return e.checkContiguousIndexes(indexesInExamples, previousIndex);
	}

	public Node removeRedundant() {
		// When the child has no capturing group and is itself a star or plus, the outer repetition
		// is dropped: `(?:a+)+` becomes `a+` and `(?:a*)+` becomes `a*`. A child containing
		// captures keeps both layers.
		if (!e.hasCapturingGroup()) {
			if (e instanceof Star) {
				return e.removeRedundant();
			} else if (e instanceof Plus) {
				return e.removeRedundant();
			}
		}
		return new Plus(node_id, e.removeRedundant(), quantifier_type, modifiedFlag);
	}

	public boolean hasInvalidStructure() {
		// A repeated child that consumes no input marks the structure as invalid, whatever lies
		// deeper.
		if (e.isNoConsume()) {
			return true;
		} else {
			return e.hasInvalidStructure();
		}
	}

	public boolean hasHole() {
		return e.hasHole();
	}

	public boolean isNoConsume() {
		return e.isNoConsume();
	}

	public boolean isNestedBy(int subTreeId, String className, IntPointer ptr, boolean isNested) {
		ptr.increment();
		if (ptr.getPointer() == subTreeId) {
			return isNested;
		} else if (ptr.getPointer() > subTreeId) {
			return false;
		} else {
			boolean isTarget = getClass().getSimpleName().equals(className);
			return e.isNestedBy(subTreeId, className, ptr, isNested || isTarget);
		}
	}

	public boolean isNullableForPureRegexes() {
		return e.isNullableForPureRegexes();
	}

	/**
	 * Each `Plus` adds one level of repetition nesting to its child's count.
	 */
	public int maxStarNestSize() {
		return e.maxStarNestSize() + 1;
	}

	public boolean isTooManyNestedStars(int nest) {
		// Called with `nest = 0`, this node passes 1 down, so any repetition that checks `nest + 1
		// >= 2` the same way beneath it reports too many.
		if (nest + 1 >= 2) {
			return true;
		} else {
			return e.isTooManyNestedStars(nest + 1);
		}
	}

	public void countFeatures(Map<String, Integer> counter) {
		// Keys come out as `"Plus"` or `"Lazy Plus"`; a missing key is started at 0 before being
		// incremented.
		String key = getClass().getSimpleName();
		if (quantifier_type == '?') {
			key = "Lazy " + key;
		}
		if (!counter.containsKey(key)) {
			counter.put(key, 0);
		}
		int v = counter.get(key);
		counter.put(key, v + 1);
		e.countFeatures(counter);
	}

	public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
		return e.collectNameOfNamedCaptureWithIndex(p);
	}

	public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
		return new Plus(node_id, e.convertNamedBackreferenceToBackreference(map), quantifier_type, modifiedFlag);
	}

	public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
		return new Plus(node_id, e.convertSeqAndChoiceToArraySeqAndArrayChoice(), quantifier_type, modifiedFlag);
	}

	public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
		// The wrapping group is named `"c"` followed by `node_id`, and the child is processed
		// whether or not this node is wrapped.
		if (insertedNodeIDs.contains(node_id)) {
			return new CapturingGroup(node_id,
					new Plus(node_id, e.insertCapturingGroups(insertedNodeIDs), quantifier_type, modifiedFlag),
					"c" + node_id);
		} else {
			return new Plus(node_id, e.insertCapturingGroups(insertedNodeIDs), quantifier_type, modifiedFlag);
		}
	}

	public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
		if (insertedNodeIDs.containsKey(node_id)) {
			return new CapturingGroup(node_id,
					new Plus(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), quantifier_type,
							modifiedFlag),
					"c" + node_id);
		} else {
			return new Plus(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), quantifier_type,
					modifiedFlag);
		}
	}

	public Node wrapAllSubExpressionsWithCaptures(int base) {
		// Every `Plus` is wrapped unconditionally, with `base + node_id` as the group's third
		// argument. The child is copied first, so this subtree is not altered.
		return new CapturingGroup(node_id_for_inserted_capturing_group,
				new Plus(node_id, e.deepCopy().wrapAllSubExpressionsWithCaptures(base), quantifier_type, modifiedFlag),
				base + node_id);
	}

	public Node toNamedCaptureAndNamedBackreference() {
		return new Plus(node_id, e.toNamedCaptureAndNamedBackreference(), quantifier_type, modifiedFlag);
	}

	public Map<String, Integer> occurrencesOfEachOperator() {
		Map<String, Integer> count = e.occurrencesOfEachOperator();
		// The key appends the quantifier character, giving `"Plus "` with a trailing space for the
		// default form and `"Plus?"` for the lazy one.
		String key = getClass().getSimpleName() + quantifier_type;
		if (!count.containsKey(key)) {
			count.put(key, 0);
		}
		int v = count.get(key);
		count.put(key, v + 1);
		return count;
	}

	public Node deepCopy() {
		return new Plus(node_id, e.deepCopy(), quantifier_type, modifiedFlag);
	}

	public int getUnique_id() {
		return node_id;
	}

	public String toString() {
		// The extra outer non-capturing group keeps a following `?` quantifier and any surrounding
		// operators applied to the whole repetition, for example `(?:(?:a)+?)`.
		String s = "(?:";
		s += "(?:" + e.toString() + ")+";
		if (quantifier_type != ' ') {
			s += quantifier_type;
		}
		s += ")";
		return s;
	}

	public String toStringForRE2j() {
		return "(?:(?:" + e.toStringForRE2j() + ")+" + (quantifier_type != ' ' ? quantifier_type + "" : "") + ")";
	}

	public String toStringForHash() {
		// Unlike `toString`, this omits the outer group, so the default and lazy forms differ only
		// by the trailing `?`.
		return "(?:" + e.toStringForHash() + ")+" + (quantifier_type != ' ' ? quantifier_type : "");
	}

	public String toStringHighlightedModifiedPart() {
		String s = "";
		// Only a node flagged as modified opens and closes the highlight, so an unmodified child
		// printed inside it inherits the parent's highlight.
		if (modifiedFlag) {
			s += Console.beginString(31);
		}
		s += "(?:";
		s += "(?:" + e.toStringHighlightedModifiedPart() + ")+";
		if (quantifier_type != ' ') {
			s += quantifier_type;
		}
		s += ")";
		if (modifiedFlag) {
			s += Console.endString();
		}
		return s;
	}

	public String toStringAsNamedCaptures() {
		return "(?:" + e.toStringAsNamedCaptures() + ")+" + (quantifier_type != ' ' ? quantifier_type : "");
	}

	public String toStringWithNodeId() {
		String s = "(?:";
		// The node id is printed between angle brackets right after the opening group, so ids line
		// up with the preorder numbering from `initNode_id`.
		s += " <" + node_id + "> ";
		s += "(?:" + e.toStringWithNodeId() + ")+";
		if (quantifier_type != ' ') {
			s += quantifier_type;
		}
		s += ")";
		return s;
	}

	public String toEditDistanceString() {
		// No grouping is added here, so a child that prints as `ab` yields `ab+`, or `ab+?` for
		// the lazy form.
		String s = e.toEditDistanceString() + "+";
		if (quantifier_type != ' ') {
			s += quantifier_type;
		}
		return s;
	}

	public String toTreeString() {
		// Like `toStringWithNodeId`, but the child string is not wrapped in its own non-capturing
		// group.
		String s = "(?:";
		s += " <" + node_id + "> ";
		s += e.toTreeString() + "+";
		if (quantifier_type != ' ') {
			s += quantifier_type;
		}
		s += ")";
		return s;
	}
}
