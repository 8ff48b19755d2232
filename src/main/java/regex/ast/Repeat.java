/*
 * Models a bounded or unbounded quantifier over one sub-expression e, covering its matching, its
 * symbolic encoding and the tree rewrites applied to it. Both exec and encodeWithAllCaptures work
 * in continuation style. Each call peels off one iteration and runs e with a continuation made of
 * a reduced copy of this node followed by rc. It then resumes that copy from the position e
 * reached. Optional iterations use a copy guarded against restarting at the same position, and a
 * one-step lookahead decides whether greedy or lazy matching stops. Hole bounds become Z3 integer
 * unknowns named by the hole index.
 */
package regex.ast;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.utils.ApproximationConfig;
import regex.encode.Memoization;
import regex.matcher.MatchingResult;
import regex.matcher.State;

import synthesis.EncodeInformationWithAllCaps;
import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;
import synthesis.SynthesizerCommonTools;

import util.Console;
import util.IntPair;
import util.IntPointer;
import util.Single;
import util.TupleDouble;
import util.Utils;

public class Repeat extends Node {
	/**
	 * Constant false, so the trace print in _computeDistance never runs.
	 */
	private final static boolean debug_mode = false;

	/**
	 * Body of the quantifier. Rebuilding methods pass a transformed copy of it to a new Repeat
	 * rather than changing it in place; only setE and setCharClassToHole assign it directly.
	 */
	private Node e;
	/**
	 * Lower and upper repetition bounds. Besides real counts they may hold the sentinels declared
	 * below: infinity for an open upper bound, or the hole pair, which isHole asserts appear
	 * together.
	 */
	private int left;
	private int right;
	/**
	 * Input position at which this copy refuses to start an iteration; -1 means unguarded. The
	 * optional-iteration paths set it to the position where the previous iteration began, so an
	 * iteration that consumed nothing cannot repeat.
	 */
	private int guard = -1;
	/**
	 * A space means greedy and '?' means lazy; togglePriority and
	 * setBoundsAndPriorityOfBoundedRepetitions switch between exactly these two.
	 */
	private char quantifier_type;
	/**
	 * Iterations already unrolled for a hole-bounded quantifier. encodeWithAllCapturesForHole
	 * compares it with the unknown bounds and raises it by one on each copy it recurses into.
	 */
	private int repeatCount = 0;
	/**
	 * Hole id given by setHoleIndexPrivateOnly. It names the Z3 bound variables and the priority
	 * variable, and setBoundsAndPriorityOfBoundedRepetitions matches against it.
	 */
	private int index = -1;
	/**
	 * Sentinels stored in left or right. They are negative, so they cannot be mistaken for a real
	 * repetition count.
	 */
	public static int infinity = -2;
	public static int holeForLowerBound = -3;
	public static int holeForUpperBound = -4;
	public static char quantifierHole = 'X';

	/**
	 * Placeholder with no body, bounds -1 and greedy type; e is null, so any method that descends
	 * into the body needs setE first.
	 */
	public Repeat(int node_id) {
		this.node_id = node_id;
		this.index = -1;
		this.e = null;
		this.left = -1;
		this.right = -1;
		this.quantifier_type = ' ';
		this.repeatCount = 0;
	}

	/**
	 * Exact-count form {m}: both bounds are set to m.
	 */
	public Repeat(int node_id, Node e, int m) {
		this.node_id = node_id;
		this.index = -1;
		this.e = e;
		this.left = m;
		this.right = m;
		this.quantifier_type = ' ';
		this.repeatCount = 0;
	}

	public Repeat(int node_id, Node e, int left, int right) {
		this.node_id = node_id;
		this.index = -1;
		this.e = e;
		this.left = left;
		this.right = right;
		this.quantifier_type = ' ';
		this.repeatCount = 0;
	}

	public Repeat(int node_id, Node e, int left, int right, char quantifier_type) {
		this.node_id = node_id;
		this.index = -1;
		this.e = e;
		this.left = left;
		this.right = right;
		this.quantifier_type = quantifier_type;
		this.repeatCount = 0;
	}

	public Repeat(int node_id, Node e, int left, int right, char quantifier_type, int guard) {
		this.node_id = node_id;
		this.index = -1;
		this.e = e;
		this.left = left;
		this.right = right;
		this.quantifier_type = quantifier_type;
		this.guard = guard;
		this.repeatCount = 0;
	}

	public Repeat(int node_id, Node e, int left, int right, char quantifier_type, int guard, boolean modifiedFlag) {
		this.node_id = node_id;
		this.index = -1;
		this.e = e;
		this.left = left;
		this.right = right;
		this.quantifier_type = quantifier_type;
		this.guard = guard;
		this.repeatCount = 0;
		this.modifiedFlag = modifiedFlag;
	}

	public Repeat(int node_id, Node e, int left, int right, char quantifier_type, int guard, int repeatCount, boolean modifiedFlag) {
		this.node_id = node_id;
		this.index = -1;
		this.e = e;
		this.left = left;
		this.right = right;
		this.quantifier_type = quantifier_type;
		this.guard = guard;
		this.repeatCount = repeatCount;
		this.modifiedFlag = modifiedFlag;
	}

	/**
	 * Full-state constructor used by every rebuild in this class, so copies keep the hole index,
	 * guard, repeatCount and modified flag.
	 */
	public Repeat(int node_id, int index, Node e, int left, int right, char quantifier_type, int guard, int repeatCount, boolean modifiedFlag) {
		this.node_id = node_id;
		this.index = index;
		this.e = e;
		this.left = left;
		this.right = right;
		this.quantifier_type = quantifier_type;
		this.guard = guard;
		this.repeatCount = repeatCount;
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
	 * Accounts for one mandatory iteration. The lower bound drops by one but never below 0, and
	 * hole bounds are left alone. Example: {2,5} becomes {1,5}, while {0,5} stays {0,5}.
	 */
	public void decMin() {
		assert(left != infinity);
		assert(left != holeForLowerBound);
		assert(left != holeForUpperBound);
		if(!isHole()) {
			this.left = Math.max(0,this.left - 1);
		}
	}

	/**
	 * Accounts for one allowed iteration on the upper bound, clamped at 0. An infinite upper bound
	 * and hole bounds are kept. Example: {1,3} becomes {1,2}, while {0,∞} stays {0,∞}.
	 */
	public void decMax() {
		assert(left != holeForLowerBound);
		assert(left != holeForUpperBound);
		if(right != infinity && !isHole()) {
			this.right = Math.max(0,this.right - 1);
		}
	}

	public void incRepeatCount() {
		repeatCount ++;
	}

	/**
	 * True only when both bounds are hole sentinels; the assertions require that either both
	 * bounds are holes or neither is.
	 */
	public boolean isHole() {
		assert left != holeForLowerBound || right == holeForUpperBound;
		assert left == holeForLowerBound || right != holeForUpperBound;
		return left == holeForLowerBound && right == holeForUpperBound;
	}

	public int getRangeLeft() {
		return left;
	}

	public int getRangeRight() {
		return right;
	}

	public void setGuard(int guard) {
		this.guard = guard;
	}

	@Override
	public void togglePriority() {
		// Swaps greedy and lazy; any other quantifier_type value also becomes greedy.
		if (quantifier_type == ' ') {
			quantifier_type = '?';
		} else {
			quantifier_type = ' ';
		}
	}

	@Override
	public Node getParent(int subTreeId, IntPair ptr, Node parent) {
		// ptr.fst holds the preorder number of the node being visited. When it equals subTreeId,
		// the parent supplied by the caller is the answer; otherwise the counter moves past this
		// node and the search continues in the body, with this node as the parent.
		if(subTreeId == ptr.fst) {
			return parent;
		}

		ptr.fst ++;
		return e.getParent(subTreeId,ptr,this);
	}

	@Override
	public Node getIthParent(int subTreeId, int targetI, IntPair ptr, List<Node> history) {
		// history holds the ancestors in the order they were pushed on the way down, so targetI -
		// 1 counts from the first one pushed. The result is null when fewer than targetI ancestors
		// exist.
		if(subTreeId == ptr.fst) {
			if(targetI - 1 < history.size()) {
				return history.get(targetI-1);
			}
			else {
				return null;
			}
		}

		ptr.fst ++;
		// This node stays on the history only while its body is searched and is popped afterwards,
		// so the caller sees the list unchanged.
		history.add(this);
		Node tmp = e.getIthParent(subTreeId,targetI,ptr,history);
		history.remove(history.size()-1);
		return tmp;
	}

	@Override
	public Node removeNode(int subTreeId, IntPair ptr) {
		// Removing the quantifier itself leaves a copy of its body in its place; for example,
		// (a){2,3} becomes a.
		if(subTreeId == ptr.fst) {
			ptr.fst ++;
			return getE().deepCopy();
		}

		ptr.fst ++;
		return new Repeat(node_id,index,e.removeNode(subTreeId,ptr),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
		// A copy of this whole node becomes the operand of the given operator, which then takes
		// this node's place in the tree.
		if(subTreeId == ptr.fst) {
			ptr.fst ++;
			Utils.setE(unaryOperator,deepCopy());
			return unaryOperator;
		}

		ptr.fst ++;
		return new Repeat(node_id,index,e.insertUnaryOperator(subTreeId,ptr,unaryOperator),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir,
			boolean inLookarounds) {

		// A guarded copy fails outright when asked to start at the position where its previous
		// iteration started. This ends any iteration that consumed nothing.
		if (guard != -1 && guard == p) {
			return MatchingResult.getFailure();
		}

		// No iterations remain, so the match succeeds at p with an environment whose pairs are
		// duplicated rather than shared.
		if(this.getRangeRight() == 0) {
			Map<Integer, IntPair> tmp_environment = new HashMap<>();
			for(Integer key : environment.keySet()) {
				tmp_environment.put(key,environment.get(key).deepCopy());
			}
			return new MatchingResult(p,tmp_environment);
		}

		// A mandatory iteration remains. The body runs with the continuation "rest of the repeat,
		// then rc" (reversed when matching backward), so it picks an alternative that lets the
		// remainder match. The decremented copy then resumes from where the body stopped. Example:
		// {2,3} runs e once, then continues as {1,2}.
		if(left != 0) {
			Node nextRepeat = deepCopy();
			((Repeat) nextRepeat).decMin();
			((Repeat) nextRepeat).decMax();
			int L = ((Repeat) nextRepeat).getRangeLeft();
			int R = ((Repeat) nextRepeat).getRangeRight();
			Node continuation =
				dir == forward ? new Sequence(node_id,nextRepeat.deepCopy(),rc.deepCopy()) :
							   new Sequence(node_id,rc.deepCopy(),nextRepeat.deepCopy());
			// resetEnvironment removes the captures that lie inside e, so this iteration starts
			// without the groups recorded by an earlier one.
			MatchingResult res = e.deepCopy().exec(continuation,w,p,resetEnvironment(environment),dir,inLookarounds);
			if (res.isFailure()) {
				return res;
			}
			// Running the continuation must not have altered the copy's bounds, because the
			// continuation was built from separate deepCopies.
			assert(L == ((Repeat) nextRepeat).getRangeLeft());
			assert(R == ((Repeat) nextRepeat).getRangeRight());
			return nextRepeat.exec(rc,w,res.getPosition(),res.getEnvironment(),dir,inLookarounds);
		}
		else {
			// Only optional iterations remain. Results are memoized by node, continuation,
			// position, environment, direction and lookaround flag.
			State key = new State(this,rc,p,environment,dir,inLookarounds);
			if(useMemoTable && memoTable.containsKey(key)) {
				return memoTable.get(key);
			}

			Map<Integer, IntPair> tmp_environment = new HashMap<>();
			for (int i : environment.keySet()) {
				tmp_environment.put(i,environment.get(i));
			}

			// Outside lookarounds, a path counts as succeeding only when it reaches the end of the
			// input in the matching direction: w.length() when matching forward, 0 when matching
			// backward.
			int full_matching_final_position = dir==forward ? w.length() : 0;



			// Lazy quantifiers try stopping first: if rc matches on its own from p, zero further
			// iterations are chosen and p is returned.
			if(quantifier_type == '?') {
				Map<Integer, IntPair> tmp_environment_lazy = new HashMap<>();
				for (int i : environment.keySet()) {
					tmp_environment_lazy.put(i,environment.get(i));
				}
				MatchingResult res_lazy = rc.exec(new Empty(),w,p,tmp_environment_lazy,dir,inLookarounds);
				boolean cond = !res_lazy.isFailure();
				if(!inLookarounds) {
					cond = cond && res_lazy.getPosition() == full_matching_final_position;
				}
				if(cond) {
					MatchingResult tmp = new MatchingResult(p,tmp_environment);
					if(useMemoTable) {
						memoTable.put(key,tmp.deepCopy());
					}
					return tmp;
				}
			}

			// starWithGuard stands for the iterations after one more. Its bounds are decremented
			// and its guard is set to p, so it cannot begin yet another iteration at p.
			Node starWithGuard = deepCopy();
			((Repeat) starWithGuard).decMin();
			((Repeat) starWithGuard).decMax();
			((Repeat) starWithGuard).setGuard(p);
			Map<Integer, IntPair> predicate_environment = new HashMap<>();
			for (int i : environment.keySet()) {
				predicate_environment.put(i,environment.get(i));
			}


			List<Node> seq = new ArrayList<>();
			if(dir == forward) {
				seq.add(e);
				seq.add(starWithGuard.deepCopy());
				seq.add(rc);
			}
			else {
				seq.add(rc);
				seq.add(starWithGuard.deepCopy());
				seq.add(e);
			}
			// One-step lookahead: does one more run of e, then the remaining quantifier, then rc
			// produce a match? If not, stopping here is the result, for greedy and for lazy alike.
			Node lookaheadParser = (new Sequence(node_id,seq)).flat();

			MatchingResult res3 = lookaheadParser.exec(new Empty(),w,p,resetEnvironment(predicate_environment),dir,inLookarounds);

			boolean cond = !res3.isFailure();
			if(!inLookarounds) {
				cond = cond && res3.getPosition() == full_matching_final_position;
			}

			if(!cond) {
				MatchingResult tmp =  new MatchingResult(p,tmp_environment);
				if(useMemoTable) {
					memoTable.put(key,tmp.deepCopy());
				}
				return tmp;
			}

			Node continuation;
			if(dir == forward) {
				continuation = new Sequence(node_id,starWithGuard.deepCopy(),rc);
			}
			else {
				continuation = new Sequence(node_id,rc,starWithGuard.deepCopy());
			}
			// The lookahead succeeded, so the matcher commits to one iteration: e runs with the
			// guarded remainder plus rc as its continuation, which steers e's choice.
			MatchingResult res = e.exec(continuation.flat(),w,p,resetEnvironment(environment),dir,inLookarounds);
			System.out.println("??? res = " + res.getPosition() + ", p = " + p + "::: guard = " + guard);
			System.out.println("=== res = " + res + " ===");
			System.out.println("??? guard of starWithGuard = " + ((Repeat) starWithGuard).guard);
			assert(res.getPosition() != p);
			while(res.getPosition() == p) {
				System.err.println("??? ERROR ERROR ERROR fatal error ここにきたということは私の考えた規則が間違っていたということ Greedy Star の規則が間違っているので修正案を検討すること");
			}
			// If e fails here, the quantifier falls back to zero further iterations at p.
			if(res.isFailure()) {
				MatchingResult tmp = new MatchingResult(p,tmp_environment);
				if(useMemoTable) {
					memoTable.put(key,tmp.deepCopy());
				}
				return tmp;
			}
			// The guarded copy continues from where e stopped with rc alone, and a deep copy of
			// its result goes into the memo so that later changes to the returned object do not
			// touch the cache.
			MatchingResult tmp = starWithGuard.exec(rc.flat(),w,res.getPosition(),res.getEnvironment(),dir,inLookarounds);
			if(useMemoTable) {
				memoTable.put(key,tmp.deepCopy());
			}
			return tmp;
		}
	}

	@Override
	public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
		System.err.println("[NOT SUPPORTED]");
		return null;
	}

	@Override
	public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx,
								Optimization opt) {
		System.err.println("[ERROR] the encode function of Repeat.java is not implemented yet... Repeat.java");
		return null;
	}

	/**
	 * Symbolic counterpart of exec. It returns every way this quantifier can finish as a list of
	 * successes (end position, environment, Z3 condition) and a list of failure conditions, after
	 * bumping the inherited call counter.
	 */
	@Override
	public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment,
			int dir,
			Memoization memo,
			Context ctx) {

		counter ++;

		// A guarded copy restarting at its own start position yields one unconditional failure:
		// bot position and formula true.
		if (guard != -1 && guard == p) {
			return new EncodeSummaryWithAllCaps(EncodeInformationWithAllCaps.bot,null,null,ctx.mkTrue());
		}

		// Unknown bounds need the symbolic unrolling done by encodeWithAllCapturesForHole.
		if(this.getRangeLeft() == holeForLowerBound) {
			assert(this.getRangeRight() == holeForUpperBound);
			System.err.println("[WARNING] t{▷、◁} is used. this is really slow. in Repeat.java");
			return encodeWithAllCapturesForHole(rc,w,p,environment,dir,memo,ctx);
		}


		// The memo is consulted here, but only the left == 0 branch below stores results.
		State key = new State(this,rc,p,environment,dir);
		if(useMemoTable && memo.hasCache(key)) {
			return memo.getCache(key);
		}


		// No iterations remain: unconditional success at p with the incoming environment.
		if(this.getRangeRight() == 0) {
			return new EncodeSummaryWithAllCaps(p,environment,new HashMap<>(),ctx.mkTrue());
		}

		// Mandatory iteration. Failures of e pass through unchanged. A success of e that stayed at
		// p ends the quantifier at once; unless already present, it records this node's id as the
		// empty span (p,p) in its all-captures map. Successes that moved on are continued by the
		// decremented copy.
		if(this.left != 0) {
			EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();
			Node nextRepeat = deepCopy();
			((Repeat) nextRepeat).decMin();
			((Repeat) nextRepeat).decMax();
			Node continuation =
				dir == forward ? new Sequence(node_id,nextRepeat.deepCopy(),rc.deepCopy()) :
							   new Sequence(node_id,rc.deepCopy(),nextRepeat.deepCopy());

			EncodeSummaryWithAllCaps tmp = e.deepCopy().encodeWithAllCaptures(continuation,w,p,resetEnvironment(environment),dir,memo,ctx);

			res.addFailures(tmp.getFailures());

			List<EncodeInformationWithAllCaps> S_plus_tmp = tmp.getSucceeds();
			List<EncodeInformationWithAllCaps> S_plus = new ArrayList<>();
			for(EncodeInformationWithAllCaps info : S_plus_tmp) {
				if(info.getP() != p) {
					S_plus.add(info);
				}
				else {
					res.addSucceeds(info);
					if(!info.environmentForAllCaps.containsKey(node_id)) {
						info.environmentForAllCaps.put(node_id,new IntPair(p,p));
					}
				}
			}

			// Each success i that moved continues with the remaining quantifier from p_i, on a
			// private copy of its environment. Every outcome is conjoined with phi_i so it holds
			// only on that branch. Example: e ends at 1 under phi_1, and the rest succeeds at 3
			// under psi, giving (3, phi_1 ∧ psi).
			for(EncodeInformationWithAllCaps info : S_plus) {
				Map<Integer,IntPair> tmpEnv = info.getEnvironment();
				Map<Integer,IntPair> Gamma_i = new HashMap<>();
				for(int j : tmpEnv.keySet()) {
					Gamma_i.put(j,tmpEnv.get(j).deepCopy());
				}
				int p_i = info.getP();
				BoolExpr phi_i = info.getPhi();

				Node nextRepeat2 = deepCopy();
				((Repeat) nextRepeat2).decMin();
				((Repeat) nextRepeat2).decMax();

				EncodeSummaryWithAllCaps res_i = nextRepeat2.encodeWithAllCaptures(rc.deepCopy(),w,p_i,Gamma_i,dir,memo,ctx);

				List<EncodeInformationWithAllCaps> S_i = res_i.getSucceeds();
				List<EncodeInformationWithAllCaps> F_i = res_i.getFailures();
				for(EncodeInformationWithAllCaps info_i : S_i) {
					int p_dash = info_i.getP();
					Map<Integer,IntPair> Gamma_dash = info_i.getEnvironment();
					BoolExpr phi_dash = info_i.getPhi();
					EncodeInformationWithAllCaps info_S_dash = new EncodeInformationWithAllCaps(p_dash,Gamma_dash,new HashMap<>(),ctx.mkAnd(phi_i,phi_dash));
					res.addSucceeds(info_S_dash);
				}
				for(EncodeInformationWithAllCaps info_i : F_i) {
					BoolExpr phi = info_i.getPhi();
					res.addFailures(new EncodeInformationWithAllCaps(EncodeInformationWithAllCaps.bot,null,null,ctx.mkAnd(phi_i,phi)));
				}

			}

			return res;
		}
		else {

			// Optional iterations: below, a stop-here success and a continuation for each success
			// of e are built, with conditions that encode the greedy or lazy choice.
			Map<Integer, IntPair> tmp_environment = new HashMap<>();
			for (int i : environment.keySet()) {
				tmp_environment.put(i,environment.get(i).deepCopy());
			}

			BoolExpr phiSlazy = null;
			BoolExpr phiFlazy = null;

			// For lazy quantifiers only, phiSlazy is the condition under which rc succeeds
			// directly at p, and phiFlazy the condition under which it fails.
			if(quantifier_type == '?') {
				Map<Integer, IntPair> tmp_environment_lazy = new HashMap<>();
				for (int i : environment.keySet()) {
					tmp_environment_lazy.put(i,environment.get(i).deepCopy());
				}
				EncodeSummaryWithAllCaps res_lazy = rc.encodeWithAllCaptures(new Empty(),w,p,tmp_environment_lazy,dir,memo,ctx);
				phiSlazy = res_lazy.genPhiSucceeds(ctx);
				phiFlazy = res_lazy.genPhiFailures(ctx);
			}


			Node starWithGuard = deepCopy();
			((Repeat) starWithGuard).decMin();
			((Repeat) starWithGuard).decMax();
			((Repeat) starWithGuard).setGuard(p);
			Map<Integer, IntPair> predicate_environment = new HashMap<>();
			for (int i : environment.keySet()) {
				predicate_environment.put(i,environment.get(i).deepCopy());
			}


			List<Node> seq = new ArrayList<>();
			if(dir == forward) {
				seq.add(e);
				seq.add(starWithGuard.deepCopy());
				seq.add(rc);
			}
			else {
				seq.add(rc);
				seq.add(starWithGuard.deepCopy());
				seq.add(e);
			}

			// Lookahead as in exec: phiS is the condition under which one more iteration followed
			// by the rest succeeds, and phiF the condition under which it fails.
			Node lookaheadParser = (new Sequence(node_id,seq)).flat();
			EncodeSummaryWithAllCaps resOfLookaheadParser = lookaheadParser.encodeWithAllCaptures(new Empty(),w,p,resetEnvironment(predicate_environment),dir,memo,ctx);
			BoolExpr phiS = resOfLookaheadParser.genPhiSucceeds(ctx);
			BoolExpr phiF = resOfLookaheadParser.genPhiFailures(ctx);

			Node continuation;
			if(dir == forward) {
				continuation = new Sequence(node_id,starWithGuard,rc);
			}
			else {
				continuation = new Sequence(node_id,rc , starWithGuard);
			}
			EncodeSummaryWithAllCaps tmp = e.encodeWithAllCaptures(continuation.flat(),w,p,resetEnvironment(environment),dir,memo,ctx);



			assert(quantifier_type != '?' || phiFlazy != null);


			// Only successes that moved past p and whose condition is not the literal false are
			// continued; a success at p would be an empty iteration.
			List<EncodeInformationWithAllCaps> SdashSAT = new ArrayList<>();
			for(EncodeInformationWithAllCaps info : tmp.getSucceeds()) {
				if (info.getP() == p || info.getPhi().isFalse()) {
					continue;
				}
				SdashSAT.add(info);
			}

			List<EncodeInformationWithAllCaps> Fdash = tmp.getFailures();
			tmp.genPhi(Fdash,ctx);

			EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();

			Map<Integer, IntPair> tmp_environment2 = new HashMap<>();
			for (int i : tmp_environment.keySet()) {
				IntPair pair = tmp_environment.get(i);
				tmp_environment2.put(i,new IntPair(pair.fst,pair.snd));
			}

			// Stop-here condition. Greedy stops only when another iteration cannot lead to success
			// (phiF). Lazy stops when rc succeeds, or when both rc and another iteration fail.
			BoolExpr phi;
			if(quantifier_type == '?') {
				phi = ctx.mkOr(phiSlazy, ctx.mkAnd(phiFlazy, phiF));
			}
			else {
				phi = phiF;
			}

			res.addSucceeds(
					new EncodeInformationWithAllCaps(
							p,tmp_environment2,new HashMap<>(),phi
							)
					);

			for(EncodeInformationWithAllCaps info : SdashSAT) {
				BoolExpr phi_i = info.getPhi();
				Map<Integer,IntPair> tmpEnv = info.getEnvironment();
				Map<Integer,IntPair> newEnv = new HashMap<>();
				for(int j : tmpEnv.keySet()) {
					newEnv.put(j, tmpEnv.get(j).deepCopy());
				}

				assert(p != info.getP());

				// left is already 0 on this path, so only the upper bound needs decrementing for
				// the remainder.
				Node nextRepeat = deepCopy();
				((Repeat) nextRepeat).decMax();


				EncodeSummaryWithAllCaps tmp2 = nextRepeat.encodeWithAllCaptures(rc.flat(),w,info.getP(),newEnv,dir,memo,ctx);

				List<EncodeInformationWithAllCaps> Si = tmp2.getSucceeds();
				for(EncodeInformationWithAllCaps infoSi : Si) {
					BoolExpr phi_dash = infoSi.getPhi();

					// Continuing requires the lookahead success, the iteration's own condition and
					// the remainder's condition. For lazy quantifiers it also requires rc to have
					// failed at p, because otherwise lazy would have stopped.
					BoolExpr tmpP1 = ctx.mkAnd(phiS,phi_i, phi_dash);
					BoolExpr phi1;

					if(phiSlazy != null) {
						phi1 = ctx.mkAnd(tmpP1,phiFlazy);
					}
					else {
						phi1 = tmpP1;
					}

					res.addSucceeds(
							new EncodeInformationWithAllCaps(
									infoSi.getP(),infoSi.getEnvironment(),new HashMap<>(),phi1
									)
							);
				}
			}


			// Optional formula simplification; then a deep copy is cached, so callers can modify
			// the returned summary without affecting the memo.
			if(useEncodeSummarySimpleSimplify) {
				res = EncodeSummaryWithAllCaps.simplify(res,ctx);
			}

			if(useMemoTable) {
				memo.putCache(key,res.deepCopy());
			}

			return res;
		}
	}


	/**
	 * Symbolic unrolling when both bounds are unknown. Z3 integer constants named from index stand
	 * for the lower and upper bound, and repeatCount is the number of iterations already taken.
	 * Every outcome is guarded by comparisons between repeatCount and these unknowns, and
	 * recursion always uses copies with repeatCount + 1.
	 */
	public EncodeSummaryWithAllCaps encodeWithAllCapturesForHole(Node rc, String w, int p, Map<Integer, IntPair> environment,
			int dir,
			Memoization memo,
			Context ctx) {
		assert(this.getRangeLeft() == holeForLowerBound);
		assert(this.getRangeRight() == holeForUpperBound);

		counter ++;

		if (guard != -1 && guard == p) {
			return new EncodeSummaryWithAllCaps(EncodeInformationWithAllCaps.bot,null,null,ctx.mkTrue());
		}

		String variableNameLeft = SynthesizerCommonTools.getVariableNameOfHoleOfRepeatLeft(index);
		IntExpr v_repetitionLeft = ctx.mkIntConst(variableNameLeft);

		String variableNameRight = SynthesizerCommonTools.getVariableNameOfHoleOfRepeatRight(index);
		IntExpr v_repetitionRight = ctx.mkIntConst(variableNameRight);

		// Unrolling stops once repeatCount reaches w.length() + 1. The only result is then a
		// success at p under the condition upper == repeatCount. Example: for w = "ab", the cutoff
		// is repeatCount 3.
		if(repeatCount >= w.length() + 1) {
			return new EncodeSummaryWithAllCaps(p,environment,new HashMap<>(),ctx.mkEq(ctx.mkInt(repeatCount),v_repetitionRight));
		}


		State key = new State(this,rc,p,environment,dir);
		if(useMemoTable && memo.hasCache(key)) {
			return memo.getCache(key);
		}


		EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();
		Map<Integer,IntPair> mpFAC = new HashMap<>();
		// Stopping because the upper bound is reached exactly: success at p under upper ==
		// repeatCount.
		res.addSucceeds(new EncodeInformationWithAllCaps(p, environment, mpFAC, ctx.mkEq(v_repetitionRight,ctx.mkInt(repeatCount))));

		// Mandatory-iteration cases mirror encodeWithAllCaptures, but each outcome also needs
		// repeatCount + 1 <= lower, meaning the lower bound still demands an iteration. Example:
		// at repeatCount 1, these outcomes require lower >= 2.
		Node nextRepeat = deepCopy();
		assert(((Repeat) nextRepeat).getRangeLeft() == holeForLowerBound);
		assert(((Repeat) nextRepeat).getRangeRight() == holeForUpperBound);
		((Repeat) nextRepeat).incRepeatCount();

		Node continuation =
				dir == forward ? new Sequence(node_id,nextRepeat.deepCopy(),rc.deepCopy()) :
						new Sequence(node_id,rc.deepCopy(),nextRepeat.deepCopy());

		EncodeSummaryWithAllCaps tmp = e.deepCopy().encodeWithAllCaptures(continuation,w,p,resetEnvironment(environment),dir,memo,ctx);

		for(EncodeInformationWithAllCaps info : tmp.getFailures()) {
			BoolExpr phi = info.getPhi();
			phi = ctx.mkAnd(ctx.mkLe(ctx.mkInt(repeatCount+1),v_repetitionLeft),phi);
			info.setPhi(phi);
			res.addFailures(info);
		}

		List<EncodeInformationWithAllCaps> S_plus_tmp = tmp.getSucceeds();
		List<EncodeInformationWithAllCaps> S_plus = new ArrayList<>();
		for(EncodeInformationWithAllCaps info : S_plus_tmp) {
			if(info.getP() != p) {
				S_plus.add(info);
			}
			else {
				EncodeInformationWithAllCaps newInfo = info.deepCopy();
				BoolExpr phi = newInfo.getPhi();
				newInfo.setPhi(ctx.mkAnd(ctx.mkLe(ctx.mkInt(repeatCount+1),v_repetitionLeft),phi));
				res.addSucceeds(newInfo);
			}
		}

		for(EncodeInformationWithAllCaps info : S_plus) {
			Map<Integer,IntPair> tmpEnv = info.getEnvironment();
			Map<Integer,IntPair> Gamma_i = new HashMap<>();
			for(int j : tmpEnv.keySet()) {
				Gamma_i.put(j,tmpEnv.get(j).deepCopy());
			}
			int p_i = info.getP();
			BoolExpr phi_i = info.getPhi();

			Node nextRepeat2 = deepCopy();
			((Repeat) nextRepeat2).incRepeatCount();

			EncodeSummaryWithAllCaps res_i = nextRepeat2.encodeWithAllCaptures(rc.deepCopy(),w,p_i,Gamma_i,dir,memo,ctx);
			if(useEncodeSummarySimpleSimplify) {
				res_i = EncodeSummaryWithAllCaps.simplify(res_i,ctx);
			}

			List<EncodeInformationWithAllCaps> S_i = res_i.getSucceeds();
			List<EncodeInformationWithAllCaps> F_i = res_i.getFailures();
			for(EncodeInformationWithAllCaps info_i : S_i) {
				int p_dash = info_i.getP();
				Map<Integer,IntPair> Gamma_dash = info_i.getEnvironment();
				BoolExpr phi_dash = info_i.getPhi();
				EncodeInformationWithAllCaps info_S_dash = new EncodeInformationWithAllCaps(p_dash,Gamma_dash,new HashMap<>(),ctx.mkAnd(ctx.mkLe(ctx.mkInt(repeatCount+1),v_repetitionLeft),ctx.mkAnd(phi_i,phi_dash)));
				res.addSucceeds(info_S_dash);
			}
			for(EncodeInformationWithAllCaps info_i : F_i) {
				BoolExpr phi = info_i.getPhi();
				res.addFailures(new EncodeInformationWithAllCaps(EncodeInformationWithAllCaps.bot,null,null,ctx.mkAnd(ctx.mkLe(ctx.mkInt(repeatCount+1),v_repetitionLeft),ctx.mkAnd(phi_i,phi))));
			}
		}

		// One Boolean per hole decides the priority: true means greedy and its negation means
		// lazy. Because the priority is unknown too, the lazy probe of rc below is always
		// computed.
		BoolExpr v_greedy = ctx.mkBoolConst("v(pr)_" + this.index + "^pm");
		BoolExpr v_lazy = ctx.mkNot(v_greedy);

		Map<Integer, IntPair> tmp_environment = new HashMap<>();
		for (int i : environment.keySet()) {
			tmp_environment.put(i,environment.get(i).deepCopy());
		}

		BoolExpr phiSlazy = null;
		BoolExpr phiFlazy = null;

		{
			Map<Integer, IntPair> tmp_environment_lazy = new HashMap<>();
			for (int i : environment.keySet()) {
				tmp_environment_lazy.put(i,environment.get(i).deepCopy());
			}
			EncodeSummaryWithAllCaps res_lazy = rc.encodeWithAllCaptures(new Empty(),w,p,tmp_environment_lazy,dir,memo,ctx);
			if(useEncodeSummarySimpleSimplify) {
				res_lazy = EncodeSummaryWithAllCaps.simplify(res_lazy,ctx);
			}
			phiSlazy = res_lazy.genPhiSucceeds(ctx);
			phiFlazy = res_lazy.genPhiFailures(ctx);
		}

		// Guarded remainder for the optional case: repeatCount + 1 and guard p, with the hole
		// bounds untouched.
		Node starWithGuard = deepCopy();

		((Repeat) starWithGuard).incRepeatCount();

		((Repeat) starWithGuard).setGuard(p);
		Map<Integer, IntPair> predicate_environment = new HashMap<>();
		for (int i : environment.keySet()) {
			predicate_environment.put(i,environment.get(i).deepCopy());
		}


		List<Node> seq = new ArrayList<>();
		if(dir == forward) {
			seq.add(e);
			seq.add(starWithGuard.deepCopy());
			seq.add(rc);
		}
		else {
			seq.add(rc);
			seq.add(starWithGuard.deepCopy());
			seq.add(e);
		}


		Node lookaheadParser = (new Sequence(node_id,seq)).flat();
		EncodeSummaryWithAllCaps resOfLookaheadParser = lookaheadParser.encodeWithAllCaptures(new Empty(),w,p,resetEnvironment(predicate_environment),dir,memo,ctx);
		if(useEncodeSummarySimpleSimplify) {
			resOfLookaheadParser = EncodeSummaryWithAllCaps.simplify(resOfLookaheadParser,ctx);
		}
		BoolExpr phiS = resOfLookaheadParser.genPhiSucceeds(ctx);
		BoolExpr phiF = resOfLookaheadParser.genPhiFailures(ctx);

		Node continuation1;
		if(dir == forward) {
			continuation1 = new Sequence(node_id,starWithGuard,rc);
		}
		else {
			continuation1 = new Sequence(node_id,rc , starWithGuard);
		}
		EncodeSummaryWithAllCaps tmp1 = e.encodeWithAllCaptures(continuation1.flat(),w,p,resetEnvironment(environment),dir,memo,ctx);

		if(useEncodeSummarySimpleSimplify) {
			tmp1 = EncodeSummaryWithAllCaps.simplify(tmp1,ctx);
		}

		assert(quantifier_type != '?' || phiFlazy != null);


		List<EncodeInformationWithAllCaps> SdashSAT = new ArrayList<>();
		for(EncodeInformationWithAllCaps info : tmp1.getSucceeds()) {
			if (info.getP() == p || info.getPhi().isFalse()) {
				continue;
			}
			SdashSAT.add(info);
		}

		List<EncodeInformationWithAllCaps> Fdash = tmp1.getFailures();
		tmp1.genPhi(Fdash,ctx);

		Map<Integer, IntPair> tmp_environment2 = new HashMap<>();
		for (int i : tmp_environment.keySet()) {
			IntPair pair = tmp_environment.get(i);
			tmp_environment2.put(i,new IntPair(pair.fst,pair.snd));
		}

		// Stopping in the optional case needs lower <= repeatCount. Then either the quantifier is
		// lazy and rc succeeds, or it is greedy (or lazy with rc failing), the upper bound allows
		// another iteration, and that iteration fails in the lookahead. Example: with lower 1,
		// upper 4 and repeatCount 2, greedy stops only if phiF holds.
		BoolExpr cond0L = ctx.mkLe(v_repetitionLeft, ctx.mkInt(repeatCount));
		BoolExpr cond0R = ctx.mkLe(ctx.mkInt(repeatCount+1), v_repetitionRight);
		BoolExpr cond1 = ctx.mkAnd(v_lazy,phiSlazy);
		BoolExpr cond2 = ctx.mkOr(v_greedy, ctx.mkAnd(v_lazy,phiFlazy));
		BoolExpr cond3 = ctx.mkAnd(cond0R, phiF);
		BoolExpr phi = ctx.mkAnd(cond0L, ctx.mkOr(cond1, ctx.mkAnd(cond2, cond3)));

		res.addSucceeds(
				new EncodeInformationWithAllCaps(
						p,tmp_environment2,new HashMap<>(),phi
				)
		);

		for(EncodeInformationWithAllCaps info : SdashSAT) {
			Map<Integer,IntPair> tmpEnv = info.getEnvironment();
			Map<Integer,IntPair> newEnv = new HashMap<>();
			for(int j : tmpEnv.keySet()) {
				newEnv.put(j, tmpEnv.get(j).deepCopy());
			}

			assert(p != info.getP());

			Node nextRepeat1 = deepCopy();
			((Repeat) nextRepeat1).incRepeatCount();

			EncodeSummaryWithAllCaps tmp2 = nextRepeat1.encodeWithAllCaptures(rc.flat(),w,info.getP(),newEnv,dir,memo,ctx);
			if(useEncodeSummarySimpleSimplify) {
				tmp2 = EncodeSummaryWithAllCaps.simplify(tmp2,ctx);
			}

			List<EncodeInformationWithAllCaps> Si = tmp2.getSucceeds();
			BoolExpr phi_i = info.getPhi();

			for(EncodeInformationWithAllCaps infoSi : Si) {
				BoolExpr phi_dash = infoSi.getPhi();

				// Continuing in the optional case needs lower <= repeatCount < upper, the same
				// priority condition as stopping, the lookahead success and both branch
				// conditions.
				BoolExpr cond0 = ctx.mkAnd(
						ctx.mkLe(v_repetitionLeft, ctx.mkInt(repeatCount)),
						ctx.mkLe(ctx.mkInt(repeatCount+1), v_repetitionRight)
				);


				cond1 = ctx.mkOr(v_greedy, ctx.mkAnd(v_lazy,phiFlazy));
				cond2 = ctx.mkAnd(phiS,phi_i, phi_dash);

				BoolExpr phi1 = ctx.mkAnd(cond0, ctx.mkAnd(cond1, cond2));



				res.addSucceeds(
						new EncodeInformationWithAllCaps(
								infoSi.getP(),infoSi.getEnvironment(),new HashMap<>(),phi1
						)
				);
			}
		}


		if(useEncodeSummarySimpleSimplify) {
			res = EncodeSummaryWithAllCaps.simplify(res,ctx);
		}
		if(useMemoTable) {
			memo.putCache(key,res.deepCopy());
		}
		return res;
	}




	/**
	 * Returns a fresh map without entries for the capture groups inside e, and copies the others
	 * into new pairs; the input map is left as it was. Example: {1:(0,2), 2:(3,4)}, with group 2
	 * inside e, yields {1:(0,2)}.
	 */
	public Map<Integer, IntPair> resetEnvironment(Map<Integer, IntPair> environment) {
		Set<Integer> indexes = e.collectIndexOfCapturingGroups();
		Map<Integer, IntPair> new_environment = new HashMap<>();
		for(int i : environment.keySet()) {
			if(indexes.contains(i)) {
				continue;
			}
			IntPair new_pair = new IntPair(environment.get(i).fst,environment.get(i).snd);
			new_environment.put(i,new_pair);
		}
		return new_environment;
	}

	@Override
	public int countCaptures() {
		return e.countCaptures();
	}

	@Override
	public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
		return new Repeat(node_id,index,e.replaceBadBackreferencesWithFailure(cnt_captures),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public void initCaptureIndex(IntPair p) {
		e.initCaptureIndex(p);
	}

	/**
	 * Preorder numbering: this node takes the current counter value, then its body is numbered.
	 */
	@Override
	public void initNode_id(IntPair p) {
		this.node_id = p.fst;
		p.fst ++;
		e.initNode_id(p);
	}

	@Override
	protected void setHoleIndexPrivateOnly() {
		// A hole-bounded quantifier takes the next global hole id from Node.holeId in traversal
		// order; that id then names its Z3 variables.
		if(this.getRangeLeft() == holeForLowerBound) {
			assert(this.getRangeRight() == holeForUpperBound);
			this.index = Node.holeId;
			Node.holeId ++;
		}
		e.setHoleIndexPrivateOnly();
	}

	@Override
	public int countNodes(String targetClassName) {
		int count = 0;
		if(this.getClass().getSimpleName().equals(targetClassName)) {
			count++;
		}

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
		// index.fst counts matching nodes in preorder, and the node whose count equals index.snd
		// is replaced by a copy of next. Example: index (0,2) replaces the second Repeat visited.
		if(this.getClass().getSimpleName().equals(targetName)) {
			index.fst++;
			if (index.fst == index.snd) {
				return next.deepCopy();
			}
		}

		return new Repeat(node_id,this.index,e.replace(targetName,index,next),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public Node replaceAll(String targetName, Node next) {
		// Replaces the outermost matching node without looking inside it.
		if(this.getClass().getSimpleName().equals(targetName)) {
			return next.deepCopy();
		}

		return new Repeat(node_id,index,e.replaceAll(targetName,next),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public void setBoundsAndPriorityOfBoundedRepetitions(int targetHoleId, IntPair range, boolean priority) {
		// Fills a hole with concrete bounds, where priority true selects greedy. The body is
		// searched in every case, so nested nodes carrying the same id are set too.
		if(this.index == targetHoleId) {
			this.left = range.fst;
			this.right = range.snd;
			if(priority) {
				this.quantifier_type = ' ';
			}
			else {
				this.quantifier_type = '?';
			}
		}
		e.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
	}

	@Override
	public void setCharClassToHole(int targetHoleId, Node charClass) {
		// Only a Hole that is the direct child is swapped here; deeper holes are handled by the
		// body's own method.
		if(e instanceof Hole && ((Hole) e).getIndex() == targetHoleId) {
			this.e = charClass.deepCopy();
			return;
		}
		else {
			e.setCharClassToHole(targetHoleId,charClass);
		}
	}

	@Override
	public Node getSubtree(IntPair p) {
		// The counter advances before the comparison, so with p.fst starting at 0 the first node
		// visited is number 1.
		p.fst++;
		if(p.fst == p.snd) {
			return deepCopy();
		}
		else {
			return e.getSubtree(p);
		}
	}

	@Override
	public Node replaceSubtree(IntPair p, Node next) {
		p.fst++;
		if(p.fst == p.snd) {
			return next.deepCopy();
		}
		return new Repeat(node_id,index,e.replaceSubtree(p,next),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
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
		Set<Integer> indexes = e.collectHoleIdOfRepeat();

		// Adds this node's own hole index to the set returned by the body, changing that set in
		// place.
		if(this.getRangeLeft() == holeForLowerBound) {
			assert(this.getRangeRight() == holeForUpperBound);
			indexes.add(index);
		}
		return indexes;
	}

	@Override
	public Set<Integer> collectIndexesOfQuantifierHoles() {
		return e.collectIndexesOfQuantifierHoles();
	}

	@Override
	public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
		return new Repeat(node_id,index,e.removeNotUsedCapturingGroups(usedCaptures),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public int _computeDistance(Node r) {
		// A CapturingGroupForReplacement on the other side is looked through. Two Repeats with the
		// same greedy/lazy type cost only the distance between their bodies, and their bounds are
		// not compared. Anything else counts as replacing both trees, costing the sum of their
		// sizes.
		if (r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
			return _computeDistance(((CapturingGroupForReplacement) r).getE());
		} else {
			if (this.getClass().getSimpleName().equals(r.getClass().getSimpleName())
					&& this.quantifier_type == ((Repeat) r).quantifier_type ) {
				return e._computeDistance(((Repeat) r).getE());
			} else {


				if (debug_mode) {
					System.out.println("@73547 now -- (r) Replacement");
				}
				return treeSize() + r.treeSize();
			}
		}
	}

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
		// Same rule as _computeDistance: a Repeat with an equal quantifier type recurses into the
		// bodies; otherwise the whole subtree counts as changed.
		if (after instanceof Repeat && this.quantifier_type == ((Repeat) after).quantifier_type) {
			return e.treeChangeSize(((Repeat) after).getE());
		} else {
			return treeSize();
		}
	}

	@Override
	public int treeRemainSize() {
		// A modified node contributes nothing for itself or its subtree; an unmodified one counts
		// 1 plus its body's remaining size.
		if(modifiedFlag) {
			return 0;
		}
		else {
			return e.treeRemainSize() + 1;
		}
	}

	@Override
	public Node flat() {
		return new Repeat(node_id,index,e.flat(),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public Node flatArray() {
		return new Repeat(node_id,index,e.flatArray(),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public TupleDouble<Node> approximate(ApproximationConfig config) {
		Map<Integer, TupleDouble<Node>> memo = config.memo;
		int L = this.getRangeLeft();
		int R = this.getRangeRight();

		// Hole bounds are approximated as {0,∞} over the body's first result, with Failure as the
		// second component.
		if (L == holeForLowerBound) {
			assert(R == holeForUpperBound);
			TupleDouble<Node> res = e.approximate(config);
			return new TupleDouble<>(new Repeat(node_id,index,res.fst,0,infinity,quantifier_type,guard,repeatCount,modifiedFlag),
					new Failure());
		}

		TupleDouble<Node> res;
		// When the body may run zero times, it works on a deep copy of the memo, so entries it
		// records do not reach the caller's config.
		if(left <= 0) {
			Map<Integer, TupleDouble<Node>> memoTmp = new HashMap<>();
			for(Integer i : memo.keySet()) {
				TupleDouble<Node> tmp = memo.get(i);
				memoTmp.put(i,new TupleDouble<>(tmp.fst.deepCopy(),tmp.snd.deepCopy()));
			}

			res = e.approximate(new ApproximationConfig(memoTmp, config.approximateExpression, config.capturesInTemplate));


		}
		else {
			res = e.approximate(config);
		}

		return new TupleDouble<>(new Repeat(node_id,index,res.fst,left,right,quantifier_type,guard,repeatCount,modifiedFlag),
				new Repeat(node_id,index,res.snd,left,right,quantifier_type,guard,repeatCount,modifiedFlag));
	}

	@Override
	public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
		Node tmp;
		// When the body may run zero times, it gets a copy of appears. Keys the body adds are
		// entered in the caller's map as false, and keys already present keep their values.
		if(left <= 0) {
			Map<Integer, Boolean> appearsM = new HashMap<>();
			for(Integer i : appears.keySet()) {
				appearsM.put(i,appears.get(i));
			}

			tmp = e.eliminateBackreferenceByApproximationPart1(appearsM);

			for(Integer i : appearsM.keySet()) {
				if(!appears.containsKey(i)) {
					appears.put(i,false);
				}
			}

		}
		else {
			tmp = e.eliminateBackreferenceByApproximationPart1(appears);
		}
		return new Repeat(node_id,index,tmp,left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
		TupleDouble<Node> tmp = e.eliminateBackreferenceByApproximationPart2(map);
		return new TupleDouble<>(new Repeat(node_id,index,tmp.fst,left,right,quantifier_type,guard,repeatCount,modifiedFlag),
				new Repeat(node_id,index,tmp.snd,left,right,quantifier_type,guard,repeatCount,modifiedFlag));
	}

	@Override
	public Node removeLookarounds(boolean polarity) {
		Node tmp = e.removeLookarounds(polarity);
		return new Repeat(node_id,index,tmp,left,right,quantifier_type,guard,repeatCount,modifiedFlag);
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

	@Override
	public boolean hasRealWorldExtension() {
		return e.hasRealWorldExtension();
	}

	@Override
	public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex) {
		return e.checkContiguousIndexes(indexesInExamples,previousIndex);
	}

	@Override
	public Node removeRedundant() {
		return new Repeat(node_id,index,e.removeRedundant(),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public boolean hasInvalidStructure() {
		// A body that consumes no input makes the quantifier invalid, whatever the rest of the
		// body contains.
		if(e.isNoConsume()) {
			return true;
		}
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
		// The preorder counter advances first. Reaching subTreeId returns whether any node of
		// className was passed on the way down; going past it returns false.
		ptr.increment();

        if(ptr.getPointer() == subTreeId) {
			return isNested;
		}

		if(ptr.getPointer() > subTreeId) {
			return false;
		}

		boolean isTarget = this.getClass().getSimpleName().equals(className);

		return e.isNestedBy(subTreeId, className, ptr, isNested || isTarget);
	}

	@Override
	public boolean isNullableForPureRegexes() {
		// Zero as either bound makes the quantifier nullable; hole or infinite bounds fall through
		// to the body.
		if(getRangeLeft() == 0 || getRangeRight() == 0) {
			return true;
		}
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
		String key = this.getClass().getSimpleName();

		// Lazy quantifiers are counted under a separate key, "Lazy Repeat".
		if(quantifier_type == '?') {
			key = "Lazy " + key;
		}



		if(!counter.containsKey(key)) {
			counter.put(key,0);
		}
		int v = counter.get(key)+1;
		counter.put(key,v);

		e.countFeatures(counter);
	}

	@Override
	public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
		return e.collectNameOfNamedCaptureWithIndex(p);
	}

	@Override
	public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
		return new Repeat(node_id,index,e.convertNamedBackreferenceToBackreference(map),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
		return new Repeat(node_id,index,e.convertSeqAndChoiceToArraySeqAndArrayChoice(),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
		// Nodes chosen by id are wrapped in a capturing group named "c" followed by the id, for
		// example c7.
		if (insertedNodeIDs.contains(node_id)) {
			return new CapturingGroup(node_id,new Repeat(node_id,index,e.insertCapturingGroups(insertedNodeIDs),left,right,quantifier_type,guard,repeatCount,modifiedFlag),"c"+node_id);
		}
		else {
			return new Repeat(node_id,index,e.insertCapturingGroups(insertedNodeIDs),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
		}
	}

	@Override
	public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
		if (insertedNodeIDs.containsKey(node_id)) {
			return new CapturingGroup(node_id,new Repeat(node_id,index,e.insertCapturingGroupsForArrayOperator(insertedNodeIDs),left,right,quantifier_type,guard,repeatCount,modifiedFlag),"c"+node_id);
		}
		else {
			return new Repeat(node_id,index,e.insertCapturingGroupsForArrayOperator(insertedNodeIDs),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
		}
	}

	@Override
	public Node wrapAllSubExpressionsWithCaptures(int base) {
		// Wraps only this node; the body is copied without being wrapped, and the capture index is
		// base plus this node's id.
		return new CapturingGroup(node_id_for_inserted_capturing_group,new Repeat(node_id,index,this.e.deepCopy(),left,right,quantifier_type,guard,repeatCount,modifiedFlag),base + this.node_id);
	}

	@Override
	public Node toNamedCaptureAndNamedBackreference() {
		return new Repeat(node_id,index,e.toNamedCaptureAndNamedBackreference(),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public Map<String, Integer> occurrencesOfEachOperator() {
		Map<String, Integer> count = e.occurrencesOfEachOperator();
		// The key joins the class name and the quantifier type, giving "Repeat " for greedy and
		// "Repeat?" for lazy.
		String key = this.getClass().getSimpleName() + this.quantifier_type;
		if(!count.containsKey(key)) {
			count.put(key,0);
		}
		int v = count.get(key);
		count.put(key,v+1);
		return count;
	}

	/**
	 * Copies the whole subtree; guard, repeatCount, index and modifiedFlag all carry over.
	 */
	public Node deepCopy() {
		return new Repeat(node_id,index,e.deepCopy(),left,right,quantifier_type,guard,repeatCount,modifiedFlag);
	}

	@Override
	public int getUnique_id() {
		return node_id;
	}

	/**
	 * Renders (?:(?:body){m,n}), appending '?' when lazy. Equal bounds give {m} and an infinite
	 * upper bound gives {m,}. Holes get ▷,◁ and a "repeatCount ⊢" prefix. Example: body a, lower
	 * 2, infinite upper, lazy gives (?:(?:a){2,}?).
	 */
	@Override
	public String toString() {
		String s = "(?:";
		if(this.getRangeLeft() == holeForLowerBound) {
			s += this.repeatCount + " ⊢ ";
		}

		s += "(?:" + e.toString() + ")";
		s += "{";
		if(left == right) {
			s += Integer.toString(left);
		}
		else {
			if(left == holeForLowerBound) {
				assert(right == holeForUpperBound);
				s += "▷,◁";
			}
			else {
				s += Integer.toString(left) ;
				s += ",";
				s = right == infinity ? s : s + Integer.toString(right);
			}
		}
		s += "}";
		if(quantifier_type != ' ') {
			s += String.valueOf(quantifier_type);
		}
		s += ")";
		return s;
	}

	@Override
	public String toStringForRE2j() {
		String s = "(?:";

		s += "(?:" + e.toStringForRE2j() + ")";
		s += "{";
		if(left == right) {
			s += Integer.toString(left);
		}
		else {
			if(left == holeForLowerBound) {
				assert(right == holeForUpperBound);
				s += "▷,◁";
			}
			else {
				s += Integer.toString(left) ;
				s += ",";
				s = right == infinity ? s : s + Integer.toString(right);
			}
		}
		s += "}";
		if(quantifier_type != ' ') {
			s += String.valueOf(quantifier_type);
		}
		s += ")";
		return s;
	}

	/**
	 * Unlike toString, this always includes repeatCount and, when set, the guard, so copies that
	 * differ only in unrolling state or guard give different strings.
	 */
	@Override
	public String toStringForHash() {
		String s = "(?: ";
		s += this.repeatCount + " ⊢ ";
		s += "(?:" + e.toStringForHash() + ")";
		s += "{";
		if(left == right) {
			s += Integer.toString(left);
		}
		else {
			if(left == holeForLowerBound) {
				assert(right == holeForUpperBound);
				s += "▷,◁";
			}
			else {
				s += Integer.toString(left) ;
				s += ",";
				s = right == infinity ? s : s + Integer.toString(right);
			}
		}
		s += "}";
		if(quantifier_type != ' ') {
			s += String.valueOf(quantifier_type);
		}
		s += ")";

		if(guard != -1) {
			s = "<" + s + " : " + guard + ">";
		}
		return s;
	}

	@Override
	public String toStringHighlightedModifiedPart() {
		String s = "";
		// Modified nodes are wrapped in the console color codes started with 31.
		if(modifiedFlag) {
			s += Console.beginString(31);
		}
		s += "(?:";
		if(this.getRangeLeft() == holeForLowerBound) {
			s += this.repeatCount + " ⊢ ";
		}

		s += "(?:" + e.toStringHighlightedModifiedPart() + ")";
		s += "{";
		if(left == right) {
			s += Integer.toString(left);
		}
		else {
			if(left == holeForLowerBound) {
				assert(right == holeForUpperBound);
				s += "▷,◁";
			}
			else {
				s += Integer.toString(left) ;
				s += ",";
				s = right == infinity ? s : s + Integer.toString(right);
			}
		}
		s += "}";
		if(quantifier_type != ' ') {
			s += String.valueOf(quantifier_type);
		}
		s += ")";
		if(modifiedFlag) {
			s += Console.endString();
		}
		return s;
	}

	@Override
	public String toStringAsNamedCaptures() {
		String s = "(?:";
		s += "(?:" + e.toStringAsNamedCaptures() + ")";
		s += "{";
		if(left == right) {
			s += Integer.toString(left);
		}
		else {
			if(left == holeForLowerBound) {
				assert(right == holeForUpperBound);
				s += "▷,◁";
			}
			else {
				s += Integer.toString(left) ;
				s += ",";
				s = right == infinity ? s : s + Integer.toString(right);
			}
		}
		s += "}";
		if(quantifier_type != ' ') {
			s += String.valueOf(quantifier_type);
		}
		s += ")";
		return s;
	}

	@Override
	public String toEditDistanceString() {
		// No grouping parentheses here: the body text is followed directly by the bounds and the
		// lazy mark.
		String s = e.toEditDistanceString() + "{";
		if(left == right) {
			s += Integer.toString(left);
		}
		else {
			if(left == holeForLowerBound) {
				assert(right == holeForUpperBound);
				s += "▷,◁";
			}
			else {
				s += Integer.toString(left) ;
				s += ",";
				s = right == infinity ? s : s + Integer.toString(right);
			}
		}
		s += "}";
		if(quantifier_type != ' ') {
			s += String.valueOf(quantifier_type);
		}
		return s;
	}

	@Override
	public String toTreeString() {
		// Hole bounds are tested before equality here, and the output shows the node id and any
		// guard.
		String s = "(?:";
		s += " <" + this.node_id + "> ";

		s += e.toTreeString();
		s += "{";
		if(left == holeForLowerBound) {
			assert (right == holeForUpperBound);
			s += "▷,◁";
		} else if(left == right) {
			s += Integer.toString(left);
		}
		else {
			s += Integer.toString(left) ;
			s += ",";
			s = right == infinity ? s : s + Integer.toString(right);
		}
		s += "}";
		if(quantifier_type != ' ') {
			s += String.valueOf(quantifier_type);
		}
		s += ")";

		if(guard != -1) {
			s = "<" + s + " : " + guard + ">";
		}
		return s;
	}

	@Override
	public String toStringWithNodeId() {
		String s = "(?:";
		s += " <" + this.node_id + "> ";

		s += "(?:" + e.toStringWithNodeId() + ")";
		s += "{";
		if(left == holeForLowerBound) {
			assert (right == holeForUpperBound);
			s += "▷,◁";
		} else if(left == right) {
			s += Integer.toString(left);
		}
		else {
			s += Integer.toString(left) ;
			s += ",";
			s = right == infinity ? s : s + Integer.toString(right);
		}
		s += "}";
		if(quantifier_type != ' ') {
			s += String.valueOf(quantifier_type);
		}
		s += ")";

		if(guard != -1) {
			s = "<" + s + " : " + guard + ">";
		}
		return s;
	}
}
