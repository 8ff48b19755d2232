/*
 * Models an optional regex part `e?`, greedy when quantifier_type is ' ' and lazy when it is '?'.
 * Most tree operations recurse into the single child `e` and rebuild a new Option that keeps
 * node_id, quantifier_type and modifiedFlag. Tree addressing shares one preorder counter (an
 * IntPair or IntPointer): each node takes its number before the counter moves on into `e`.
 * Matching and SMT encoding do not handle the option directly. They rewrite it into an equivalent
 * construct: a trial match against the continuation, a Choice with Empty, or a Repeat {0,1}. Both
 * encoders consult a memo table keyed by State.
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

import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;

import util.Console;
import util.IntPair;
import util.IntPointer;
import util.Single;
import util.TupleDouble;
import util.Utils;

public class Option extends Node {
	/**
	 * The only child; almost every method dereferences it without a null check, so an Option built
	 * with the one-argument constructor needs setE before any traversal.
	 */
	private Node e;
	private static int weight = 5;
	/**
	 * ' ' prefers matching `e` and '?' prefers skipping it; every string form appends this char
	 * after the `?`, so the lazy form prints as `??`.
	 */
	private char quantifier_type;
	private String context = null;

	/**
	 * Builds a greedy option with no child yet.
	 */
	public Option(final int node_id) {
		this.node_id = node_id;
		this.e = null;
		this.quantifier_type = ' ';
		this.context = null;
	}

	public Option(final int node_id, final Node e) {
		this.node_id = node_id;
		this.e = e;
		this.quantifier_type = ' ';
		this.context = null;
	}

	public Option(final int node_id, final Node e, final char quantifier_type) {
		this.node_id = node_id;
		this.e = e;
		this.quantifier_type = quantifier_type;
		this.context = null;
	}

	/**
	 * Used by every rebuilding method so the modified mark survives copies and rewrites.
	 */
	public Option(final int node_id, final Node e, final char quantifier_type, final boolean modifiedFlag) {
		this.node_id = node_id;
		this.e = e;
		this.quantifier_type = quantifier_type;
		this.context = null;
		this.modifiedFlag = modifiedFlag;
	}

	public void setQuantifier_type(final char c) {
		this.quantifier_type = c;
	}
	
	public char getQuantifier_type() {
		return this.quantifier_type;
	}
	
	public Node getE() {
		return this.e;
	}

	public void setE(final Node e) {
		this.e = e;
	}

	public void setContext(final String context) {
		this.context = context;
	}

	public String getContext() {
		return this.context;
	}

	@Override
	public void togglePriority() {
		// Any value other than ' ' becomes ' ', so an unexpected char toggles to greedy rather
		// than to lazy.
		if (this.quantifier_type == ' ') {
			this.quantifier_type = '?';
		} else {
			this.quantifier_type = ' ';
		}
	}

	@Override
	public Node getParent(final int subTreeId, final IntPair ptr, final Node parent) {
		// ptr.fst is the running preorder number; when it equals subTreeId this node is the target
		// and the caller's node is its parent. Example: this root has number 0 and subTreeId is 1,
		// so the counter moves to 1, the child matches, and this node is returned.
		if (subTreeId==ptr.fst) {
			return parent;
		}
		ptr.fst++;
		return this.e.getParent(subTreeId, ptr, this);
	}

	@Override
	public Node getIthParent(final int subTreeId, final int targetI, final IntPair ptr, final List<Node> history) {
		// history lists the ancestors from the root down, so targetI-1 indexes from the root; an
		// index past the recorded path yields null.
		if (subTreeId==ptr.fst) {
			if ((targetI-1)<history.size()) {
				return history.get(targetI-1);
			} else {
				return null;
			}
		}
		ptr.fst++;
		// Pushed before and popped after the descent so history always equals the current
		// root-to-node path for sibling searches.
		history.add(this);
		final Node tmp = this.e.getIthParent(subTreeId, targetI, ptr, history);
		history.remove(history.size()-1);
		return tmp;
	}

	@Override
	public Node removeNode(final int subTreeId, final IntPair ptr) {
		// Removing the option keeps a copy of its child, so `(a)?` becomes `a`; the counter still
		// advances to keep later numbering aligned.
		if (subTreeId==ptr.fst) {
			ptr.fst++;
			return this.getE().deepCopy();
		}
		ptr.fst++;
		return new Option(this.node_id, this.e.removeNode(subTreeId, ptr), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public Node insertUnaryOperator(final int subTreeId, final IntPair ptr, final Node unaryOperator) {
		if (subTreeId==ptr.fst) {
			ptr.fst++;
			// The operator wraps a copy of this whole option, so the original tree is left
			// unchanged.
			Utils.setE(unaryOperator, this.deepCopy());
			return unaryOperator;
		}
		ptr.fst++;
		return new Option(this.node_id, this.e.insertUnaryOperator(subTreeId, ptr, unaryOperator), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public MatchingResult exec(final Node rc, final String w, final int p, final Map<Integer, IntPair> environment, 
			final int dir, final boolean inLookarounds) {
		System.err.println("[WSRNING] exec for Option (?) is old and wrong. Use exec for Bounded Repetition {0,1}.");
		// Copy of the environment's entries taken before any trial run, used for every result this
		// method returns.
		final Map<Integer, IntPair> tmp_environment = new HashMap<>();
		for (int i: environment.keySet()) {
			tmp_environment.put(i, environment.get(i));
		}
		// A full match ends at the end of w going forward or at 0 going backward.
		final int full_matching_final_position = (dir==forward)?w.length():0;
		if (this.quantifier_type==' ') {
			// The order is swapped for backward matching so `e` is always consumed first in the
			// direction of travel.
			final Node continuation = (dir==forward)?(new Sequence(this.node_id, this.e, rc)):(new Sequence(this.node_id, rc, this.e));
			final MatchingResult res = continuation.exec(new Empty(), w, p, environment, dir, inLookarounds);
			boolean cond = !res.isFailure() ;
			if (!inLookarounds) {
			    // Outside lookarounds, a trial only counts if it consumes the whole input; inside
			    // lookarounds, any success counts.
			    cond = cond && (res.getPosition()==full_matching_final_position);
			}
			// Greedy case: if `e` followed by rc can succeed, match `e` for real; otherwise skip
			// it and return p unchanged.
			if (cond) {
				return this.e.exec(rc, w, p, tmp_environment, dir, inLookarounds);
			} else {
				return new MatchingResult(p, tmp_environment);
			}
		} else if (this.quantifier_type=='?') {
			// Lazy case: try the continuation alone first and take `e` only when skipping it
			// cannot succeed.
			final MatchingResult res = rc.exec(new Empty(), w, p, environment, dir, inLookarounds);
			boolean cond = !res.isFailure() ;
			if (!inLookarounds) {
			    cond = cond && (res.getPosition()==full_matching_final_position) ;
			}
			if (cond) {
				return new MatchingResult(p, tmp_environment);
			} else {
				return this.e.exec(rc, w, p, tmp_environment, dir, inLookarounds);
			}
		}
		System.err.println("WARNING: WHY CAME HERE??");
		// Reached only for quantifier values other than ' ' and '?'.
		return MatchingResult.getFailure();
	}

	@Override
	public Set<MatchingResult> execWithHoles(final Node rc, final String w, final int p, final Map<Integer, IntPair> environment, final int dir) {
		final Map<Integer, IntPair> tmp_environment = new HashMap<>();
		for (int i: environment.keySet()) {
			tmp_environment.put(i, environment.get(i));
		}
		final Set<MatchingResult> ans = new HashSet<>();
		if (this.quantifier_type==' ') {
			final Node continuation = (dir==forward)?(new Sequence(this.node_id, this.e, rc)):(new Sequence(this.node_id, rc, this.e));
			final Set<MatchingResult> tmp_res = continuation.execWithHoles(new Empty(), w, p, environment, dir);
			for (final MatchingResult res: tmp_res) {
				final boolean cond = !res.isFailure() ;
				if (cond) {
					final Set<MatchingResult> tmp_tmp = this.e.execWithHoles(rc, w, p, tmp_environment, dir);
					for (final MatchingResult tmp: tmp_tmp) {
						// The child's result set does not depend on res, so it is recomputed and
						// re-added for each successful trial; duplicates merge in the set.
						ans.add(tmp.deepCopy());
					}
				} else {
					ans.add(new MatchingResult(p, tmp_environment).deepCopy());
				}
			}
		} else if (this.quantifier_type=='?') {
			final Set<MatchingResult> tmp_res = rc.execWithHoles(new Empty(), w, p, environment, dir);
			for (final MatchingResult res: tmp_res) {
				final boolean cond = !res.isFailure();
				if (cond) {
					ans.add(new MatchingResult(p, tmp_environment).deepCopy());
				} else {
					final Set<MatchingResult> tmp_tmp = this.e.execWithHoles(rc, w, p, tmp_environment, dir);
					for (final MatchingResult tmp: tmp_tmp) {
						ans.add(tmp.deepCopy());
					}
				}
			}
		}
		return ans;
	}

	@Override
	public EncodeSummary encode(final Node rc, final String w, final int p, final Map<Integer, IntPair> environment, 
			final int dir, final boolean inLookarounds, final Context ctx, final Optimization opt) {
		// The key covers the node, continuation, position, environment, direction and lookaround
		// flag, so the same option reached in a different context is encoded separately.
		final State key = new State(this, rc, p, environment, dir, inLookarounds);
		if (useMemoTable && encodingMemoTable.containsKey(key)) {
			return encodingMemoTable.get(key);
		}
		// Encoded as a choice between e and the empty expression, ordered by priority
		Node seq = null;
		// Choice order carries priority: greedy tries `e` first, and any non-blank quantifier is
		// encoded as lazy with Empty first.
		if (this.quantifier_type==' ') {
			seq = new Choice(this.node_id, this.e, new Empty());
		} else { //this.quantifier_type=='?' 
			seq = new Choice(this.node_id, new Empty(), this.e);
		}
		final EncodeSummary res = seq.encode(rc, w, p, environment, dir, inLookarounds, ctx, opt);
		if (useMemoTable) {
			// The cache stores a deep copy, distinct from the object handed back on this call;
			// later hits return that cached object itself.
			encodingMemoTable.put(key, res.deepCopy());
		}
		return res;
	}

	@Override
	public EncodeSummaryWithAllCaps encodeWithAllCaptures(final Node rc, final String w, final int p, 
			final Map<Integer, IntPair> environment, final int dir, final Memoization memo, final Context ctx) {
		final State key = new State(this, rc, p, environment, dir);
		if (useMemoTable && memo.hasCache(key)) {
			return memo.getCache(key);
		}
		// Delegates to bounded repetition with bounds 0 and 1 and the same quantifier char.
		final Node rep = new Repeat(this.node_id, this.e, 0, 1, this.quantifier_type);
		EncodeSummaryWithAllCaps res = rep.encodeWithAllCaptures(rc, w, p, environment, dir, memo, ctx);
		// Optional simplification is applied before caching, so cached summaries are already
		// simplified.
		if (useEncodeSummarySimpleSimplify ) {
			res = EncodeSummaryWithAllCaps.simplify(res, ctx);
		}
		if (useMemoTable) {
			memo.putCache(key, res.deepCopy());
		}
		return res;
	}

	@Override
	public Node replaceBadBackreferencesWithFailure(final int cnt_captures) {
		return new Option(this.node_id, this.e.replaceBadBackreferencesWithFailure(cnt_captures), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public int countCaptures() {
		return this.e.countCaptures();
	}

	@Override
	public void initCaptureIndex(final IntPair p) {
		this.e.initCaptureIndex(p);
	}

	@Override
	public void initNode_id(final IntPair p) {
		// Preorder numbering: this node takes the current number and the child gets the following
		// ones.
		this.node_id = p.fst;
		p.fst++;
		this.e.initNode_id(p);
	}

	@Override
	protected void setHoleIndexPrivateOnly() {
		this.e.setHoleIndexPrivateOnly();
	}

	@Override
	public int countNodes(final String targetClassName) {
		int count = 0;
		// Matching is by simple class name, so a target of "Option" counts this node and then all
		// options below it.
		if (this.getClass().getSimpleName().equals(targetClassName)) {
			count ++;
		}
		return this.e.countNodes(targetClassName)+count;
	}

	@Override
	public int countHoleCharSet() {
		return this.e.countHoleCharSet();
	}

	@Override
	public void emplaceCharObtainedFromHole(final IntPair ptr, final Char c) {
		this.e.emplaceCharObtainedFromHole(ptr, c);
	}

	@Override
	protected Node replace(final String targetName, final IntPair index, final Node next) {
		// index.fst counts matching nodes in preorder and index.snd is the wanted occurrence.
		// Because the increment comes first, snd=2 replaces the second Option met. Nothing under a
		// replaced node is visited.
		if (this.getClass().getSimpleName().equals(targetName)) {
			index.fst++;
			if (index.fst==index.snd) {
				return next.deepCopy();
			}
		}
		return new Option(this.node_id, this.e.replace(targetName, index, next), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public Node replaceAll(final String targetName, final Node next) {
		if (this.getClass().getSimpleName().equals(targetName)) {
			// Only the outermost matches are replaced; options nested inside them disappear with
			// their parent.
			return next.deepCopy();
		}
		return new Option(this.node_id, this.e.replaceAll(targetName, next), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public void setBoundsAndPriorityOfBoundedRepetitions(final int targetHoleId, final IntPair range, final boolean priority) {
		this.e.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
	}

	@Override
	public void setCharClassToHole(final int targetHoleId, final Node charClass) {
		// A direct hole child is swapped in place, which mutates this node; deeper holes are
		// handled by the child.
		if (this.e instanceof Hole) {
			if (((Hole)this.e).getIndex()==targetHoleId) {
				this.e = charClass.deepCopy();
				return;
			}
		}
		this.e.setCharClassToHole(targetHoleId, charClass);
	}

	@Override
	public Node getSubtree(final IntPair p) {
		// The counter advances before the comparison, so this node is selected when the
		// incremented value equals p.snd.
		p.fst++;
		if (p.fst==p.snd) {
			return this.deepCopy();
		}
		return this.e.getSubtree(p);
	}

	@Override
	public Node replaceSubtree(final IntPair p, final Node next) {
		p.fst++;
		// Same counting as getSubtree, so a position found there addresses the same node here.
		if (p.fst==p.snd) {
			return next.deepCopy();
		}
		return new Option(this.node_id,this.e.replaceSubtree(p, next), this.quantifier_type, this.modifiedFlag);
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
	public Node removeNotUsedCapturingGroups(final Set<Integer> usedCaptures) {
		return new Option(this.node_id, this.e.removeNotUsedCapturingGroups(usedCaptures), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public int _computeDistance(final Node r) {
		// A CapturingGroupForReplacement on the other side is unwrapped before comparing.
		if (r.getClass().getSimpleName().equals((new CapturingGroupForReplacement(0)).getClass().getSimpleName())) {
			return this._computeDistance(((CapturingGroupForReplacement)r).getE());
		}
		if (this.getClass().getSimpleName().equals(r.getClass().getSimpleName())) {
			// Two options cost only their children's distance; any other pairing costs both whole
			// trees, e.g. sizes 2 and 3 give 5.
			return this.e._computeDistance(((Option)r).getE());
		} else {
			return this.treeSize()+r.treeSize();
		}
	}

	@Override
	public int treeSize() {
		// Counts this node plus the child's subtree.
		return 1+this.e.treeSize();
	}

	@Override
	public void offAllModifiedFlags() {
		this.modifiedFlag = false;
		this.e.offAllModifiedFlags();
	}

	@Override
	public int treeChangeSize(final Node after) {
		// Unlike _computeDistance, a non-Option counterpart charges only this tree's size.
		if (after instanceof Option) {
			return this.e.treeChangeSize(((Option)after).getE());
		} else {
			return this.treeSize();
		}
	}

	@Override
	public int treeRemainSize() {
		// A modified option counts as 0 for its whole subtree, because the child is not examined.
		if (this.modifiedFlag) {
			return 0;
		} else {
			return this.e.treeRemainSize()+1;
		}
	}

	@Override
	public Node flat() {
		return new Option(this.node_id, this.e.flat(), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public Node flatArray() {
		return new Option(this.node_id, this.e.flatArray(), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public TupleDouble<Node> approximate(final ApproximationConfig config) {
		final Map<Integer, TupleDouble<Node>> memo = config.memo;
		// The child works on deep copies of the memo entries in a new map, so anything it records
		// stays out of the caller's map.
		final Map<Integer, TupleDouble<Node>> memoTmp = new HashMap<>();
		for (final Integer i: memo.keySet()) {
			final TupleDouble<Node> tmp = memo.get(i);
			memoTmp.put(i, new TupleDouble<>(tmp.fst.deepCopy(), tmp.snd.deepCopy())); 
		}
		// The child's pair of results is each rewrapped in its own Option with identical settings.
		final TupleDouble<Node> res = this.e.approximate(new ApproximationConfig(memoTmp, config.approximateExpression, config.capturesInTemplate));
		return new TupleDouble<>(new Option(this.node_id, res.fst, this.quantifier_type, this.modifiedFlag),
								 new Option(this.node_id, res.snd, this.quantifier_type, this.modifiedFlag));
	}

	@Override
	public Node eliminateBackreferenceByApproximationPart1(final Map<Integer, Boolean> appears) {
		// The child gets a copy of the map. Afterwards, only keys that the caller lacked are
		// written back, and always as false; values the child set for existing keys are discarded.
		final Map<Integer, Boolean> appearsM = new HashMap<>();
		for (final Integer i: appears.keySet()) {
			appearsM.put(i, appears.get(i));
		}
		final Node tmp = this.e.eliminateBackreferenceByApproximationPart1(appearsM);
		for (final Integer i: appearsM.keySet()) {
			if (!appears.containsKey(i)) {
				appears.put(i, false);
			}
		}
		return new Option(this.node_id, tmp, this.quantifier_type, this.modifiedFlag);
	}
				
	@Override
	public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(final Map<Integer, Node> map) {
		final TupleDouble<Node> tmp = this.e.eliminateBackreferenceByApproximationPart2(map);
		return new TupleDouble<>(new Option(this.node_id, tmp.fst, this.quantifier_type, this.modifiedFlag),
								new Option(this.node_id, tmp.snd, this.quantifier_type, this.modifiedFlag));
	}

	@Override
	public Node removeLookarounds(final boolean polarity) {
		final Node tmp = this.e.removeLookarounds(polarity);
		return new Option(this.node_id, tmp, this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public boolean hasBackreferenceAsOctal(final Set<Integer> capturesInTemplate) {
		return this.e.hasBackreferenceAsOctal(capturesInTemplate);
	}

	@Override
	public boolean hasCapturingGroup() {
		return this.e.hasCapturingGroup();
	}

	@Override
	public boolean hasLookarounds() {
		return this.e.hasLookarounds();
	}

	@Override
	public boolean hasRealWorldExtension() {
		return this.e.hasRealWorldExtension();
	}

	@Override
	public boolean checkContiguousIndexes(final Set<Integer> indexesInExamples, final Single previousIndex) {
		return this.e.checkContiguousIndexes(indexesInExamples, previousIndex);
	}

	@Override
	public Node removeRedundant() {
		return new Option(this.node_id, this.e.removeRedundant(), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public boolean hasInvalidStructure() {
		// An option whose child never consumes input is reported as invalid, whatever else the
		// child contains.
		if (this.e.isNoConsume()) {
			return true;
		}
		return this.e.hasInvalidStructure();
	}

	@Override
	public boolean hasHole() {
		return this.e.hasHole();
	}

	@Override
	public boolean isNoConsume() {
		return this.e.isNoConsume();
	}

	@Override
	public boolean isNestedBy(final int subTreeId, final String className, final IntPointer ptr, final boolean isNested) {
		// The pointer moves before the check; once it has passed subTreeId, the target cannot lie
		// below and false is returned.
		ptr.increment();
		if (ptr.getPointer()==subTreeId) {
			return isNested;
		}
		if (ptr.getPointer() > subTreeId) {
			return false;
		}
		final boolean isTarget = this.getClass().getSimpleName().equals(className);
		// isNested accumulates: it becomes true once any ancestor, or this node, has the requested
		// class name.
		return this.e.isNestedBy(subTreeId, className, ptr, isNested||isTarget);
	}

	@Override
	public boolean isNullableForPureRegexes() {
		// Always true, because the option can match the empty string regardless of `e`.
		return true;
	}

	@Override
	public int maxStarNestSize() {
		return this.e.maxStarNestSize();
	}

	@Override
	public boolean isTooManyNestedStars(final int nest) {
		return this.e.isTooManyNestedStars(nest);
	}

	@Override
	public void countFeatures(final Map<String, Integer> counter) {
		String key = this.getClass().getSimpleName();
		// Lazy options are counted under a separate key, e.g. "Lazy Option", while greedy ones
		// count as "Option".
		if (this.quantifier_type=='?') {
			key = "Lazy "+key;
		}
		// A missing key starts at 0, so the first occurrence stores 1.
		if (!counter.containsKey(key)) {
			counter.put(key, 0);
		}
		final int v = counter.get(key)+1;
		counter.put(key, v);
		this.e.countFeatures(counter);
	}

	@Override
	public Map<String, Integer> collectNameOfNamedCaptureWithIndex(final IntPair p) {
		return this.e.collectNameOfNamedCaptureWithIndex(p);
	}

	@Override
	public Node convertNamedBackreferenceToBackreference(final Map<String, Integer> map) {
		return new Option(this.node_id, this.e.convertNamedBackreferenceToBackreference(map), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
		return new Option(this.node_id, this.e.convertSeqAndChoiceToArraySeqAndArrayChoice(), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public Node insertCapturingGroups(final Set<Integer> insertedNodeIDs) {
		if (insertedNodeIDs.contains(this.node_id)) {
			// Wraps the rebuilt option in a group named "c" followed by node_id; the group reuses
			// this node's id.
			return new CapturingGroup(this.node_id, new Option(this.node_id, this.e.insertCapturingGroups(insertedNodeIDs), this.quantifier_type, this.modifiedFlag), "c"+this.node_id);
		}
		return new Option(this.node_id, this.e.insertCapturingGroups(insertedNodeIDs), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public Node insertCapturingGroupsForArrayOperator(final Map<Integer, List<IntPair>> insertedNodeIDs) {
		if (insertedNodeIDs.containsKey(this.node_id)) {
			return new CapturingGroup(this.node_id, new Option(this.node_id, this.e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), this.quantifier_type, this.modifiedFlag), "c"+this.node_id);
		}
		return new Option(this.node_id, this.e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public Node wrapAllSubExpressionsWithCaptures(final int base) {
		// Unlike insertCapturingGroups, this wraps unconditionally and recurses into a copy of the
		// child.
		return new CapturingGroup(node_id_for_inserted_capturing_group, new Option(this.node_id, this.e.deepCopy().wrapAllSubExpressionsWithCaptures(base), this.quantifier_type, this.modifiedFlag), base+this.node_id);
	}

	@Override
	public Node toNamedCaptureAndNamedBackreference() {
		return new Option(this.node_id, this.e.toNamedCaptureAndNamedBackreference(), this.quantifier_type, this.modifiedFlag);
	}

	@Override
	public Map<String, Integer> occurrencesOfEachOperator() {
		final Map<String, Integer> count = this.e.occurrencesOfEachOperator();
		// The quantifier char is part of the key, so greedy gives "Option " with a trailing space
		// and lazy gives "Option?".
		final String key = this.getClass().getSimpleName()+this.quantifier_type;
		if (!count.containsKey(key)) {
			count.put(key, 0);
		}
		// Reads from the child's map and adds this node, so counts accumulate bottom-up.
		final int v = count.get(key);
		count.put(key, v+1);
		return count;
	}

	@Override
	public Node deepCopy() {
		// The child is copied recursively, so the copy shares no nodes with this tree.
		return new Option(this.node_id, this.e.deepCopy(), this.quantifier_type, this.modifiedFlag);
	}
	
	@Override
	public int getUnique_id() {
		return this.node_id;
	}

	@Override
	public String toString() {
		// Produces a doubly grouped form: child `a` greedy gives `(?:(?:a)?)` and lazy gives
		// `(?:(?:a)??)`.
		String s = "(?:";
		s += "(?:"+this.e.toString()+")?";
		if (this.quantifier_type!=' ') s += this.quantifier_type;
		s+=")";
		return s;
	}
	
	@Override
	public String toStringForRE2j() {
		// Same text as toString, built in one expression for the RE2J form of each child.
		return "(?:(?:"+this.e.toStringForRE2j()+")?"+((this.quantifier_type!=' ')?(""+this.quantifier_type):"")+")";
	}
	
	@Override
	public String toStringForHash() {
		// Drops the outer group: child `a` gives `(?:a)?` or `(?:a)??`.
		return "(?:"+this.e.toStringForHash()+")?"+((this.quantifier_type!=' ')?(this.quantifier_type):"");
	}

	@Override
	public String toStringHighlightedModifiedPart() {
		String s = "";
		if (this.modifiedFlag) {
			// Only a modified option is wrapped in the console highlight markers; unmodified
			// children can still highlight themselves.
			s += Console.beginString(31);
		}
		s += "(?:";
		s += "(?:"+this.e.toStringHighlightedModifiedPart()+")?";
		if (this.quantifier_type!=' ') s += this.quantifier_type;
		s+=")";
		if (this.modifiedFlag) {
			s += Console.endString();
		}
		return s;
	}

	@Override
	public String toStringAsNamedCaptures() {
		// Same layout as toStringForHash, using the child's named-capture rendering.
		return "(?:"+this.e.toStringAsNamedCaptures()+")?"+((this.quantifier_type!=' ')?(this.quantifier_type):"");
	}

	@Override
	public String toStringWithNodeId() {
		String s = "(?:";
		// The node id is embedded after the outer group opener, e.g. `(?: <4> (?:a)?)`.
		s += " <"+this.node_id+"> ";
		s += "(?:"+this.e.toStringWithNodeId()+")?";
		if (this.quantifier_type!=' ') s += this.quantifier_type;
		s+=")";
		return s;
	}

	@Override
	public String toEditDistanceString() {
		// Appends only `?` to the child, with no grouping and no lazy marker, so greedy and lazy
		// options render identically here.
		return this.e.toEditDistanceString()+"?";
	}

	@Override
	public String toTreeString() {
		String s = "(?:";
		s += " <"+this.node_id+"> ";
		// No inner group around the child, unlike toStringWithNodeId; a lazy option ends in `??)`.
		s += this.e.toTreeString()+"?";
		if (this.quantifier_type!=' ') s += this.quantifier_type;
		s+=")";
		return s;
	}
}
