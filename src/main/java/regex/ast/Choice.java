/*
 * Implements the two-way alternation node of a regex syntax tree, `(?:left|right)`, where the left
 * branch has priority. Matching and the Z3 encodings decide between branches the same way. They
 * first run left followed by the continuation `rc` as a probe. If that probe succeeds, the left
 * branch runs with `rc`; otherwise the right branch runs, and in the symbolic forms each outcome
 * is guarded by the probe's success or failure formula. Positional edits share one mutable counter
 * across a preorder walk (this node, then the left subtree, then the right subtree), which is the
 * same order `initNode_id` assigns ids in. Most rewrites return a fresh `Choice` that keeps
 * `node_id` and `modifiedFlag`, while the caches for `exec`, `execWithHoles` and `encode` are
 * static tables on `Node`.
 */
package regex.ast;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.utils.ApproximationConfig;
import regex.encode.Memoization;
import regex.matcher.MatchingResult;
import regex.matcher.State;

import synthesis.EncodeInformation;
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

/**
 * Binary alternation; every result that could come from either branch is decided by trying `left`
 * first and falling back to `right`.
 */
public class Choice extends Node {
    /**
     * Preferred branch, probed first in every matching and encoding method.
     */
    private Node left;
    /**
     * Fallback branch, used when `left` followed by the continuation fails.
     */
    private Node right;

    /**
     * Both children start null, and every traversal below dereferences them without a check.
     */
    public Choice(final int node_id) {
        this.node_id = node_id;
        this.left = null;
        this.right = null;
    }

    public Choice(final int node_id, final Node left, final Node right) {
        this.node_id = node_id;
        this.left = left;
        this.right = right;
    }

    /**
     * `modifiedFlag` marks this node as changed; `treeRemainSize` and
     * `toStringHighlightedModifiedPart` read it.
     */
    public Choice(final int node_id, final Node left, final Node right, final boolean modifiedFlag) {
        this.node_id = node_id;
        this.left = left;
        this.right = right;
        this.modifiedFlag = modifiedFlag;
    }

    public Node getLeft() {
        return left;
    }

    public Node getRight() {
        return right;
    }

    /**
     * Returns the parent of the node whose preorder index is `subTreeId`, with `ptr.fst` holding
     * this node's index on entry. With the root at 0 and `subTreeId` 1, the counter becomes 1
     * before the left child is visited, so the left child is node 1 and receives this `Choice` as
     * `parent`. The left call advances the shared counter past the whole left subtree, so the
     * right child starts at its correct index.
     */
    public Node getParent(final int subTreeId, final IntPair ptr, final Node parent) {
        if (subTreeId == ptr.fst) {
            return parent;
        }
        ptr.fst++;
        // Once the counter passes the target, the target cannot lie in this subtree, so the walk
        // stops here.
        if (ptr.fst > subTreeId) {
            return null;
        }
        Node tmp = this.left.getParent(subTreeId, ptr, this);
        if (tmp != null) {
            return tmp;
        }
        return this.right.getParent(subTreeId, ptr, this);
    }

    /**
     * `history` holds the path from the outermost visited node down to the current one, and the
     * result is `history.get(i - 1)`, counted from the top of that path. For path [A, B] above the
     * target, i = 1 gives A, i = 2 gives B, and i = 3 gives null. `i` must be at least 1, because
     * 0 would index -1.
     */
    public Node getIthParent(final int subTreeId, final int i, final IntPair ptr, final List<Node> history) {
        if (subTreeId == ptr.fst) {
            if (i - 1 < history.size()) {
                return history.get(i - 1);
            } else {
                return null;
            }
        }
        ptr.fst++;
        if (ptr.fst > subTreeId) {
            return null;
        }
        Node tmp;
        // This node is pushed before each descent and popped right after, so `history` is back to
        // its entry state for the right branch and for the caller.
        history.add(this);
        tmp = this.left.getIthParent(subTreeId, i, ptr, history);
        history.remove(history.size() - 1);
        if (tmp != null) {
            return tmp;
        }
        history.add(this);
        tmp = this.right.getIthParent(subTreeId, i, ptr, history);
        history.remove(history.size() - 1);
        return tmp;
    }

    /**
     * Removal returns null for the removed node, and the parent reacts to that null. Here a
     * `Choice` that loses one child collapses to the surviving child: removing the left child of
     * `(?:a|b)` yields `b`. Both sides are always walked, so the shared counter keeps advancing
     * through the whole tree.
     */
    public Node removeNode(final int subTreeId, final IntPair ptr) {
        if (subTreeId == ptr.fst) {
            // The counter still advances for the removed node, but its descendants are not
            // visited.
            ptr.fst++;
            return null;
        }
        ptr.fst++;
        Node tmpL = this.left.removeNode(subTreeId, ptr);
        Node tmpR = this.right.removeNode(subTreeId, ptr);
        // Neither child survived, so a warning is printed and null propagates to the parent.
        if (tmpL == null && tmpR == null) {
            System.err.println("[WARNING] something wrong in removeNode of Sequence");
            return null;
        }
        if (tmpL != null && tmpR != null) {
            return new Choice(this.node_id, tmpL, tmpR, this.modifiedFlag);
        }
        if (tmpL == null) {
            return tmpR;
        }
        return tmpL;
    }

    /**
     * Wraps the subtree at preorder index `subTreeId` in `unaryOperator`. The same operator object
     * is returned, not a copy, so a caller should pass a fresh operator for each insertion.
     */
    public Node insertUnaryOperator(final int subTreeId, final IntPair ptr, final Node unaryOperator) {
        if (subTreeId == ptr.fst) {
            ptr.fst++;
            // The operand is a deep copy of this node, so the original tree is left unchanged.
            Utils.setE(unaryOperator, this.deepCopy());
            return unaryOperator;
        }
        ptr.fst++;
        return new Choice(this.node_id, left.insertUnaryOperator(subTreeId, ptr, unaryOperator), right.insertUnaryOperator(subTreeId, ptr, unaryOperator), this.modifiedFlag);
    }

    /**
     * Backtracking match from position `p` with continuation `rc` and capture environment `e`; `d
     * == 1` means forward, any other value means backward. Results are cached under a `State`
     * built from node, continuation, position, environment, direction and the lookaround flag, but
     * only when `Node.useMemoTable` is set.
     */
    public MatchingResult exec(final Node rc, final String w, final int p, final Map<Integer, IntPair> e, final int d, final boolean inLookarounds) {
        State key = new State(this, rc, p, e, d, inLookarounds);
        if (Node.useMemoTable && Node.memoTable.containsKey(key)) {
            return Node.memoTable.get(key);
        }
        // The copy is taken before the probe, and the chosen branch runs on it. The branch
        // therefore sees the environment as it was on entry, whatever the probe does with `e`.
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : e.keySet()) {
            tmp_environment.put(i, e.get(i));
        }
        if (d == 1) {
            // Probe: left followed by `rc`, run with an `Empty` continuation, tells whether taking
            // the left branch can lead to success.
            Node r1rc = new Sequence(this.node_id, left, rc).flat();
            MatchingResult res1 = r1rc.exec(new Empty(), w, p, e, d, inLookarounds);
            boolean cond = !res1.isFailure();
            // Outside lookarounds the probe counts only if it consumes to the end of `w`. For
            // example, a probe that stops at position 1 of a two-character `w` fails the
            // condition, so `right` is run instead.
            if (!inLookarounds) {
                cond = cond && res1.getPosition() == w.length();
            }
            if (cond) {
                MatchingResult tmp = left.exec(rc, w, p, tmp_environment, d, inLookarounds);
                if (Node.useMemoTable) {
                    // A deep copy is cached so later changes to the returned result do not alter
                    // the table entry.
                    Node.memoTable.put(key, tmp.deepCopy());
                }
                return tmp;
            } else {
                MatchingResult tmp = right.exec(rc, w, p, tmp_environment, d, inLookarounds);
                if (Node.useMemoTable) {
                    Node.memoTable.put(key, tmp.deepCopy());
                }
                return tmp;
            }
        } else {
            // In the backward direction the continuation comes first and left second, and success
            // outside lookarounds means reaching position 0.
            Node rcr1 = new Sequence(this.node_id, rc, left).flat();
            MatchingResult res1 = rcr1.exec(new Empty(), w, p, e, d, inLookarounds);
            boolean cond = !res1.isFailure();
            if (!inLookarounds) {
                cond = cond && res1.getPosition() == 0;
            }
            if (cond) {
                MatchingResult tmp = left.exec(rc, w, p, tmp_environment, d, inLookarounds);
                if (Node.useMemoTable) {
                    Node.memoTable.put(key, tmp.deepCopy());
                }
                return tmp;
            } else {
                MatchingResult tmp = right.exec(rc, w, p, tmp_environment, d, inLookarounds);
                if (Node.useMemoTable) {
                    Node.memoTable.put(key, tmp.deepCopy());
                }
                return tmp;
            }
        }

    }

    /**
     * Set-valued variant of `exec` for trees that may contain holes. Each probe result
     * independently selects `left` or `right`, and all branch outcomes are unioned. Unlike `exec`,
     * there is no full-match condition and no lookaround flag. The cache here is used regardless
     * of `Node.useMemoTable`. An empty probe set produces an empty answer.
     */
    public Set<MatchingResult> execWithHoles(final Node rc, final String w, final int p, final Map<Integer, IntPair> e, final int d) {
        State key = new State(this, rc, p, e, d);
        if (Node.execWithHolesMemoTable.containsKey(key)) {
            return Node.execWithHolesMemoTable.get(key);
        }
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : e.keySet()) {
            tmp_environment.put(i, e.get(i));
        }
        Set<MatchingResult> ans = new HashSet<>();
        if (d == 1) {
            Node r1rc = new Sequence(this.node_id, left, rc).flat();
            Set<MatchingResult> tmp_res1 = r1rc.execWithHoles(new Empty(), w, p, e, d);
            // When several probe results succeed, `left` is evaluated once per result, and
            // duplicates collapse in the `HashSet` according to `MatchingResult` equality.
            for (MatchingResult res1 : tmp_res1) {
                boolean cond = !res1.isFailure();
                if (cond) {
                    Set<MatchingResult> tmp = left.execWithHoles(rc, w, p, tmp_environment, d);
                    for (MatchingResult elem : tmp) {
                        ans.add(elem);
                    }
                } else {
                    Set<MatchingResult> tmp = right.execWithHoles(rc, w, p, tmp_environment, d);
                    for (MatchingResult elem : tmp) {
                        ans.add(elem);
                    }
                }
            }
        } else {
            Node rcr1 = new Sequence(this.node_id, rc, left).flat();
            Set<MatchingResult> tmp_res1 = rcr1.execWithHoles(new Empty(), w, p, e, d);
            for (MatchingResult res1 : tmp_res1) {
                boolean cond = !res1.isFailure();
                if (cond) {
                    Set<MatchingResult> tmp = left.execWithHoles(rc, w, p, tmp_environment, d);
                    for (MatchingResult elem : tmp) {
                        ans.add(elem);
                    }
                } else {
                    Set<MatchingResult> tmp = right.execWithHoles(rc, w, p, tmp_environment, d);
                    for (MatchingResult elem : tmp) {
                        ans.add(elem);
                    }
                }
            }
        }
        // The cache receives copies of every element, while the caller gets the original set.
        Set<MatchingResult> copyAns = new HashSet<>();
        for (MatchingResult tmp : ans) {
            copyAns.add(tmp.deepCopy());
        }
        Node.execWithHolesMemoTable.put(key, copyAns);

        return ans;
    }

    /**
     * Symbolic form of `exec` that builds Z3 formulas instead of a single outcome. The probe
     * summary `res1` yields `phiS` (the probe succeeds) and `phiF` (it fails). Every success or
     * failure of the left branch is conjoined with `phiS`, and every one of the right branch with
     * `phiF`, so the result's cases stay disjoint by construction.
     */
    public EncodeSummary encode(final Node rc, final String w, final int p, final Map<Integer, IntPair> e, final int d, final boolean inLookarounds, final Context ctx, final Optimization opt) {
        State key = new State(this, rc, p, e, d, inLookarounds);
        if (Node.useMemoTable && Node.encodingMemoTable.containsKey(key)) {
            return Node.encodingMemoTable.get(key);
        }
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : e.keySet()) {
            tmp_environment.put(i, e.get(i));
        }
        EncodeSummary res = new EncodeSummary();
        if (d == 1) {
            Node r1rc = new Sequence(this.node_id, left, rc).flat();
            EncodeSummary res1 = r1rc.encode(new Empty(), w, p, e, d, inLookarounds, ctx, opt);
            // Outside lookarounds the probe's successes are first narrowed by
            // `SynthesizerCommonTools.extractSucceededFullMatch`, which mirrors the end-of-string
            // test in `exec`.
            if (!inLookarounds) {
                List<EncodeInformation> newSucc = SynthesizerCommonTools.extractSucceededFullMatch(res1, w, d);
                res1.setSucceeds(newSucc);
            }
            BoolExpr phiS = res1.genPhiSucceeds(ctx);
            BoolExpr phiF = res1.genPhiFailures(ctx);
            // A branch is skipped only when its guard is the literal false constant, so a guard
            // that is unsatisfiable but not syntactically false still triggers encoding.
            if (!phiS.isFalse()) {
                EncodeSummary tmp = left.encode(rc, w, p, tmp_environment, d, inLookarounds, ctx, opt);
                List<EncodeInformation> S2 = tmp.getSucceeds();
                List<EncodeInformation> F2 = tmp.getFailures();
                for (EncodeInformation info : S2) {
                    res.addSucceeds(new EncodeInformation(info.getP(), info.getEnvironment(), Utils.myMkAnd(phiS, info.getPhi(), ctx)));
                }
                for (EncodeInformation info : F2) {
                    // Failure entries are expected to carry `EncodeInformation.bot` as position
                    // and no environment, and they are rebuilt in that shape with the guard added.
                    assert info.getP() == EncodeInformation.bot;
                    assert info.getEnvironment() == null;
                    res.addFailures(new EncodeInformation(EncodeInformation.bot, null, Utils.myMkAnd(phiS, info.getPhi(), ctx)));
                }
            }
            if (!phiF.isFalse()) {
                EncodeSummary tmp = right.encode(rc, w, p, tmp_environment, d, inLookarounds, ctx, opt);
                List<EncodeInformation> S3 = tmp.getSucceeds();
                List<EncodeInformation> F3 = tmp.getFailures();
                for (EncodeInformation info : S3) {
                    res.addSucceeds(new EncodeInformation(info.getP(), info.getEnvironment(), ctx.mkAnd(phiF, info.getPhi())));
                }
                for (EncodeInformation info : F3) {
                    assert info.getP() == EncodeInformation.bot;
                    assert info.getEnvironment() == null;
                    res.addFailures(new EncodeInformation(EncodeInformation.bot, null, ctx.mkAnd(phiF, info.getPhi())));
                }
            }
        } else {
            // Backward direction: the probe is continuation then left, and the branch guarding is
            // the same as in the forward case.
            Node rcr1 = new Sequence(this.node_id, rc, left).flat();
            EncodeSummary res1 = rcr1.encode(new Empty(), w, p, e, d, inLookarounds, ctx, opt);
            if (!inLookarounds) {
                List<EncodeInformation> newSucc = SynthesizerCommonTools.extractSucceededFullMatch(res1, w, d);
                res1.setSucceeds(newSucc);
            }
            BoolExpr phiS = res1.genPhiSucceeds(ctx);
            BoolExpr phiF = res1.genPhiFailures(ctx);
            if (!phiS.isFalse()) {
                EncodeSummary tmp = left.encode(rc, w, p, tmp_environment, d, inLookarounds, ctx, opt);
                List<EncodeInformation> S2 = tmp.getSucceeds();
                List<EncodeInformation> F2 = tmp.getFailures();
                for (EncodeInformation info : S2) {
                    res.addSucceeds(new EncodeInformation(info.getP(), info.getEnvironment(), ctx.mkAnd(phiS, info.getPhi())));
                }
                for (EncodeInformation info : F2) {
                    assert info.getP() == EncodeInformation.bot;
                    assert info.getEnvironment() == null;
                    res.addFailures(new EncodeInformation(EncodeInformation.bot, null, ctx.mkAnd(phiS, info.getPhi())));
                }
            }
            if (!phiF.isFalse()) {
                EncodeSummary tmp = right.encode(rc, w, p, tmp_environment, d, inLookarounds, ctx, opt);
                List<EncodeInformation> S3 = tmp.getSucceeds();
                List<EncodeInformation> F3 = tmp.getFailures();
                for (EncodeInformation info : S3) {
                    res.addSucceeds(new EncodeInformation(info.getP(), info.getEnvironment(), ctx.mkAnd(phiF, info.getPhi())));
                }
                for (EncodeInformation info : F3) {
                    assert info.getP() == EncodeInformation.bot;
                    assert info.getEnvironment() == null;
                    res.addFailures(new EncodeInformation(EncodeInformation.bot, null, ctx.mkAnd(phiF, info.getPhi())));
                }
            }

        }
        // The cached value is a deep copy, so callers may modify `res`.
        if (Node.useMemoTable) {
            Node.encodingMemoTable.put(key, res.deepCopy());
        }
        return res;
    }

    /**
     * Same left-priority guarding as `encode`, but over `EncodeSummaryWithAllCaps`, cached in the
     * passed `Memoization` instead of a static table. There is no lookaround flag and no
     * full-match filtering of the probe. Each rebuilt success gets a fresh empty map in its third
     * constructor slot, and failures get null there.
     */
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(final Node rc, final String w, final int p, final Map<Integer, IntPair> e, final int d, final Memoization memo, final Context ctx) {
        State key = new State(this, rc, p, e, d);
        if (Node.useMemoTable && memo.hasCache(key)) {
            return memo.getCache(key);
        }
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : e.keySet()) {
            tmp_environment.put(i, e.get(i));
        }
        EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();
        if (d == 1) {
            Node r1rc = new Sequence(this.node_id, left, rc).flat();
            EncodeSummaryWithAllCaps res1 = r1rc.encodeWithAllCaptures(new Empty(), w, p, e, d, memo, ctx);
            BoolExpr phiS = res1.genPhiSucceeds(ctx);
            BoolExpr phiF = res1.genPhiFailures(ctx);
            if (!phiS.isFalse()) {
                EncodeSummaryWithAllCaps tmp = left.encodeWithAllCaptures(rc, w, p, tmp_environment, d, memo, ctx);
                List<EncodeInformationWithAllCaps> S2 = tmp.getSucceeds();
                List<EncodeInformationWithAllCaps> F2 = tmp.getFailures();
                for (EncodeInformationWithAllCaps info : S2) {
                    res.addSucceeds(new EncodeInformationWithAllCaps(info.getP(), info.getEnvironment(), new HashMap<>(), Utils.myMkAnd(phiS, info.getPhi(), ctx)));
                }
                for (EncodeInformationWithAllCaps info : F2) {
                    assert info.getP() == EncodeInformationWithAllCaps.bot;
                    assert info.getEnvironment() == null;
                    res.addFailures(new EncodeInformationWithAllCaps(EncodeInformationWithAllCaps.bot, null, null, Utils.myMkAnd(phiS, info.getPhi(), ctx)));
                }
            }
            if (!phiF.isFalse()) {
                EncodeSummaryWithAllCaps tmp = right.encodeWithAllCaptures(rc, w, p, tmp_environment, d, memo, ctx);
                List<EncodeInformationWithAllCaps> S3 = tmp.getSucceeds();
                List<EncodeInformationWithAllCaps> F3 = tmp.getFailures();
                for (EncodeInformationWithAllCaps info : S3) {
                    res.addSucceeds(new EncodeInformationWithAllCaps(info.getP(), info.getEnvironment(), new HashMap<>(), ctx.mkAnd(phiF, info.getPhi())));
                }
                for (EncodeInformationWithAllCaps info : F3) {
                    assert info.getP() == EncodeInformationWithAllCaps.bot;
                    assert info.getEnvironment() == null;
                    res.addFailures(new EncodeInformationWithAllCaps(EncodeInformationWithAllCaps.bot, null, null,  ctx.mkAnd(phiF, info.getPhi())));
                }
            }
        } else {
            Node rcr1 = new Sequence(this.node_id, rc, left).flat();
            EncodeSummaryWithAllCaps res1 = rcr1.encodeWithAllCaptures(new Empty(), w, p, e, d, memo, ctx);
            BoolExpr phiS = res1.genPhiSucceeds(ctx);
            BoolExpr phiF = res1.genPhiFailures(ctx);
            if (!phiS.isFalse()) {
                EncodeSummaryWithAllCaps tmp = left.encodeWithAllCaptures(rc, w, p, tmp_environment, d, memo, ctx);
                List<EncodeInformationWithAllCaps> S2 = tmp.getSucceeds();
                List<EncodeInformationWithAllCaps> F2 = tmp.getFailures();
                for (EncodeInformationWithAllCaps info : S2) {
                    res.addSucceeds(new EncodeInformationWithAllCaps(info.getP(), info.getEnvironment(), new HashMap<>(), ctx.mkAnd(phiS, info.getPhi())));
                }
                for (EncodeInformationWithAllCaps info : F2) {
                    assert info.getP() == EncodeInformationWithAllCaps.bot;
                    assert info.getEnvironment() == null;
                    res.addFailures(new EncodeInformationWithAllCaps(EncodeInformationWithAllCaps.bot, null, null, ctx.mkAnd(phiS, info.getPhi())));
                }
            }
            if (!phiF.isFalse()) {
                EncodeSummaryWithAllCaps tmp = right.encodeWithAllCaptures(rc, w, p, tmp_environment, d, memo, ctx);
                List<EncodeInformationWithAllCaps> S3 = tmp.getSucceeds();
                List<EncodeInformationWithAllCaps> F3 = tmp.getFailures();
                for (EncodeInformationWithAllCaps info : S3) {
                    res.addSucceeds(new EncodeInformationWithAllCaps(info.getP(), info.getEnvironment(), new HashMap<>(), ctx.mkAnd(phiF, info.getPhi())));
                }
                for (EncodeInformationWithAllCaps info : F3) {
                    assert info.getP() == EncodeInformationWithAllCaps.bot;
                    assert info.getEnvironment() == null;
                    res.addFailures(new EncodeInformationWithAllCaps(EncodeInformationWithAllCaps.bot, null, null, ctx.mkAnd(phiF, info.getPhi())));
                }
            }
        }
        // Simplification runs before caching, so cached entries are already simplified when
        // `Node.useEncodeSummarySimpleSimplify` is on.
        if (Node.useEncodeSummarySimpleSimplify) {
            res = EncodeSummaryWithAllCaps.simplify(res, ctx);
        }
        if (Node.useMemoTable) {
            memo.putCache(key, res.deepCopy());
        }
        return res;
    }

    public Node replaceBadBackreferencesWithFailure(final int cnt_captures) {
        return new Choice(this.node_id, left.replaceBadBackreferencesWithFailure(cnt_captures), right.replaceBadBackreferencesWithFailure(cnt_captures), this.modifiedFlag);
    }

    /**
     * An alternation adds no group of its own, so its count is the sum of both branches.
     */
    public int countCaptures() {
        return left.countCaptures() + right.countCaptures();
    }

    /**
     * The shared counter visits the left branch first, so groups in `left` get lower indexes than
     * groups in `right`, following source order.
     */
    public void initCaptureIndex(final IntPair p) {
        left.initCaptureIndex(p);
        right.initCaptureIndex(p);
    }

    /**
     * Assigns preorder ids, the numbering that `getParent`, `removeNode` and the other `subTreeId`
     * walks assume. Starting from 0 on `(?:a|b)` with single-id leaves, the `Choice` gets 0, `a`
     * gets 1 and `b` gets 2.
     */
    public void initNode_id(final IntPair p) {
        this.node_id = p.fst;
        p.fst++;
        left.initNode_id(p);
        right.initNode_id(p);
    }

    protected void setHoleIndexPrivateOnly() {
        left.setHoleIndexPrivateOnly();
        right.setHoleIndexPrivateOnly();
    }

    /**
     * Matches on the simple class name, so `"Choice"` counts this node, while an `ArrayChoice`
     * name does not match it.
     */
    public int countNodes(final String targetClassName) {
        int count = 0;
        if (this.getClass().getSimpleName().equals(targetClassName)) {
            count++;
        }
        count += left.countNodes(targetClassName);
        count += right.countNodes(targetClassName);
        return count;
    }

    public int countHoleCharSet() {
        return left.countHoleCharSet() + right.countHoleCharSet();
    }

    /**
     * `ptr.snd` is the stopping index. Once the left walk has advanced `ptr.fst` to or past it,
     * the right branch is not visited.
     */
    public void emplaceCharObtainedFromHole(final IntPair ptr, final Char c) {
        left.emplaceCharObtainedFromHole(ptr, c);
        if (ptr.snd <= ptr.fst) {
            return;
        }
        right.emplaceCharObtainedFromHole(ptr, c);
    }

    /**
     * Replaces the `index.snd`-th node named `targetName`, counting in preorder through
     * `index.fst`. With `index` (0, 2) and `"Choice"`, this node raises the count to 1 and
     * recurses, and the next `Choice` in preorder reaches 2 and is swapped for a copy of `next`. A
     * replaced node's descendants are not counted.
     */
    protected Node replace(final String targetName, final IntPair index, final Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) {
            index.fst++;
            if (index.fst == index.snd) {
                return next.deepCopy();
            }
        }
        return new Choice(this.node_id, left.replace(targetName, index, next), right.replace(targetName, index, next), this.modifiedFlag);
    }

    /**
     * When the target is `"Choice"`, the whole node is replaced, and nested alternations inside it
     * are not visited.
     */
    public Node replaceAll(final String targetName, final Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) {
            return next.deepCopy();
        }
        return new Choice(this.node_id, left.replaceAll(targetName, next), right.replaceAll(targetName, next), this.modifiedFlag);
    }

    public void setBoundsAndPriorityOfBoundedRepetitions(final int targetHoleId, final IntPair range, final boolean priority) {
        left.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
        right.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
    }

    /**
     * Mutates this node in place and only replaces direct children whose hole index matches, each
     * with its own deep copy. The left child is checked first, and a match there returns before
     * the right subtree is searched.
     */
    public void setCharClassToHole(final int targetHoleId, final Node charClass) {
        if (left instanceof Hole && ((Hole) left).getIndex() == targetHoleId) {
            left = charClass.deepCopy();
            return;
        }
        left.setCharClassToHole(targetHoleId, charClass);
        if (right instanceof Hole && ((Hole) right).getIndex() == targetHoleId) {
            right = charClass.deepCopy();
            return;
        }
        right.setCharClassToHole(targetHoleId, charClass);
    }

    /**
     * Returns a deep copy of the subtree at preorder index `p.snd`. The counter is incremented
     * before the comparison, so `p.fst` must start one below the first index: with `p` = (-1, 0)
     * the root itself is returned.
     */
    public Node getSubtree(final IntPair p) {
        p.fst++;
        if (p.fst == p.snd) {
            return this.deepCopy();
        }
        Node tmp = left.getSubtree(p);
        if (tmp != null) {
            return tmp;
        }
        return right.getSubtree(p);
    }

    /**
     * Uses the same pre-increment counting as `getSubtree`. Both children are always walked and a
     * new `Choice` is built, with the matching node replaced by a copy of `next`.
     */
    public Node replaceSubtree(final IntPair p, final Node next) {
        p.fst++;
        if (p.fst == p.snd) {
            return next.deepCopy();
        }
        Node tmpL = left.replaceSubtree(p, next);
        Node tmpR = right.replaceSubtree(p, next);
        return new Choice(this.node_id, tmpL, tmpR, this.modifiedFlag);
    }

    /**
     * The smaller set is merged into the larger, and one of the children's returned sets is reused
     * as the result. This relies on the children returning mutable sets.
     */
    public Set<Integer> collectIndexOfCapturingGroups() {
        Set<Integer> indexesL = left.collectIndexOfCapturingGroups();
        Set<Integer> indexesR = right.collectIndexOfCapturingGroups();
        if (indexesL.size() > indexesR.size()) {
            indexesL.addAll(indexesR);
            return indexesL;
        } else {
            indexesR.addAll(indexesL);
            return indexesR;
        }
    }

    public Set<Integer> collectIndexOfBackreference() {
        Set<Integer> indexesL = left.collectIndexOfBackreference();
        Set<Integer> indexesR = right.collectIndexOfBackreference();
        if (indexesL.size() > indexesR.size()) {
            indexesL.addAll(indexesR);
            return indexesL;
        } else {
            indexesR.addAll(indexesL);
            return indexesR;
        }
    }

    /**
     * The set from `left` is modified and returned.
     */
    public Set<String> collectNamesOfCapturingGroupForReplacement() {
        Set<String> names = left.collectNamesOfCapturingGroupForReplacement();
        names.addAll(right.collectNamesOfCapturingGroupForReplacement());
        return names;
    }

    /**
     * On a shared key the entry from `right` overwrites the one from `left`.
     */
    public Map<Integer, Node> collectRegexesWithIndexes() {
        Map<Integer, Node> mapL = left.collectRegexesWithIndexes();
        Map<Integer, Node> mapR = right.collectRegexesWithIndexes();
        mapL.putAll(mapR);
        return mapL;
    }

    public Set<Integer> collectHoleIdOfRepeat() {
        Set<Integer> indexes = left.collectHoleIdOfRepeat();
        indexes.addAll(right.collectHoleIdOfRepeat());
        return indexes;
    }

    public Set<Integer> collectIndexesOfQuantifierHoles() {
        Set<Integer> indexes = left.collectIndexesOfQuantifierHoles();
        indexes.addAll(right.collectIndexesOfQuantifierHoles());
        return indexes;
    }

    public Node removeNotUsedCapturingGroups(final Set<Integer> usedCaptures) {
        return new Choice(this.node_id, left.removeNotUsedCapturingGroups(usedCaptures), right.removeNotUsedCapturingGroups(usedCaptures), this.modifiedFlag);
    }

    /**
     * Tree edit distance against `r`. A `CapturingGroupForReplacement` wrapper on `r` is looked
     * through to its inner expression. Against another `Choice` the distance is the sum of the
     * pairwise branch distances. Against any other node type it is the cost of both whole trees: a
     * three-node `Choice` against a tree whose `treeSize` is 1 gives 3 + 1 = 4.
     */
    public int _computeDistance(final Node r) {
        // A throwaway instance is built only to obtain the simple class name for comparison.
        if (r.getClass().getSimpleName().equals((new CapturingGroupForReplacement(0)).getClass().getSimpleName())) {
            return this._computeDistance(((CapturingGroupForReplacement) r).getE());
        } else if (this.getClass().getSimpleName().equals(r.getClass().getSimpleName())) {
            return left._computeDistance(((Choice) r).getLeft()) +
                   right._computeDistance(((Choice) r).getRight());
        } else {
            return this.treeSize() + r.treeSize();
        }
    }

    /**
     * Counts this node plus both subtrees, so `(?:a|b)` with single-node leaves gives 3.
     */
    public int treeSize() {
        return 1 + left.treeSize() + right.treeSize();
    }

    public void offAllModifiedFlags() {
        this.modifiedFlag = false;
        left.offAllModifiedFlags();
        right.offAllModifiedFlags();
    }

    /**
     * If `after` is not a `Choice`, this whole subtree counts as changed.
     */
    public int treeChangeSize(final Node after) {
        if (after instanceof Choice) {
            return left.treeChangeSize(((Choice) after).getLeft()) + right.treeChangeSize(((Choice) after).getRight());
        } else {
            return this.treeSize();
        }
    }

    /**
     * A modified node contributes 0 for itself and for everything beneath it, since its children
     * are not visited.
     */
    public int treeRemainSize() {
        if (this.modifiedFlag) {
            return 0;
        }
        return left.treeRemainSize() + right.treeRemainSize() + 1;
    }

    /**
     * Flattening does not change an alternation itself, only its children.
     */
    public Node flat() {
        return new Choice(this.node_id, left.flat(), right.flat(), this.modifiedFlag);
    }

    public Node flatArray() {
        return new Choice(this.node_id, left.flatArray(), right.flatArray(), this.modifiedFlag);
    }

    /**
     * Each branch works on its own deep copy of `config.memo`, so entries one branch adds or
     * alters cannot leak into the other branch or back into the caller's memo. Both tuple
     * components are rebuilt as parallel `Choice` nodes.
     */
    public TupleDouble<Node> approximate(final ApproximationConfig config) {
        Map<Integer, TupleDouble<Node>> memo = config.memo;
        Node approximateExpression = config.approximateExpression;
        Set<Integer> capturesInTemplate = config.capturesInTemplate;
        Map<Integer, TupleDouble<Node>> memoTmp = new HashMap<>();
        for (int i : memo.keySet()) {
            TupleDouble<Node> tmp = memo.get(i);
            memoTmp.put(i, new TupleDouble<>(tmp.fst.deepCopy(), tmp.snd.deepCopy()));
        }
        TupleDouble<Node> tmpL = left.approximate(new ApproximationConfig(memoTmp, approximateExpression, capturesInTemplate));
        Map<Integer, TupleDouble<Node>> memoTmp1 = new HashMap<>();
        for (int i : memo.keySet()) {
            TupleDouble<Node> tmp = memo.get(i);
            memoTmp1.put(i, new TupleDouble<>(tmp.fst.deepCopy(), tmp.snd.deepCopy()));
        }
        TupleDouble<Node> tmpR = right.approximate(new ApproximationConfig(memoTmp1, approximateExpression, capturesInTemplate));
        return new TupleDouble<>(new Choice(this.node_id, tmpL.fst, tmpR.fst, this.modifiedFlag), new Choice(this.node_id, tmpL.snd, tmpR.snd, this.modifiedFlag));
    }

    /**
     * Each branch receives its own copy of `appears`. Afterwards the caller's map gains, as
     * `false`, every key that either branch added, while keys already present keep their old
     * values. If the left copy ends with key 1 mapped to true and the caller had no key 1, the
     * caller's map gets 1 mapped to false.
     */
    public Node eliminateBackreferenceByApproximationPart1(final Map<Integer, Boolean> appears) {
        Map<Integer, Boolean> appearsL = new HashMap<>();
        for (int i : appears.keySet()) {
            appearsL.put(i, appears.get(i));
        }
        Node tmpL = left.eliminateBackreferenceByApproximationPart1(appearsL);
        Map<Integer, Boolean> appearsR = new HashMap<>();
        for (int i : appears.keySet()) {
            appearsR.put(i, appears.get(i));
        }
        Node tmpR = right.eliminateBackreferenceByApproximationPart1(appearsR);
        for (int i : appearsL.keySet()) {
            if (!appears.containsKey(i)) {
                appears.put(i, false);
            }
        }
        for (int i : appearsR.keySet()) {
            if (!appears.containsKey(i)) {
                appears.put(i, false);
            }
        }
        return new Choice(this.node_id, tmpL, tmpR, this.modifiedFlag);
    }

    /**
     * Unlike Part1, both branches receive the same `map` instance.
     */
    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(final Map<Integer, Node> map) {
        TupleDouble<Node> tmpL = left.eliminateBackreferenceByApproximationPart2(map);
        TupleDouble<Node> tmpR = right.eliminateBackreferenceByApproximationPart2(map);
        return new TupleDouble<>(new Choice(this.node_id, tmpL.fst, tmpR.fst, this.modifiedFlag), new Choice(this.node_id, tmpL.snd, tmpR.snd, this.modifiedFlag));
    }

    public Node removeLookarounds(final boolean polarity) {
        Node tmpL = left.removeLookarounds(polarity);
        Node tmpR = right.removeLookarounds(polarity);
        return new Choice(this.node_id, tmpL, tmpR, this.modifiedFlag);
    }

    /**
     * Short-circuits, so `right` is not examined when `left` already reports true.
     */
    public boolean hasBackreferenceAsOctal(final Set<Integer> capturesInTemplate) {
        if (left.hasBackreferenceAsOctal(capturesInTemplate)) {
            return true;
        }
        return right.hasBackreferenceAsOctal(capturesInTemplate);
    }

    public boolean hasCapturingGroup() {
        return left.hasCapturingGroup() || right.hasCapturingGroup();
    }

    public boolean hasLookarounds() {
        return left.hasLookarounds() || right.hasLookarounds();
    }

    public boolean hasRealWorldExtension() {
        return left.hasRealWorldExtension() || right.hasRealWorldExtension();
    }

    /**
     * Both branches share `previousIndex`, and `left` is checked first so that indexes are seen in
     * source order.
     */
    public boolean checkContiguousIndexes(final Set<Integer> indexesInExamples, final Single previousIndex) {
        if (left.checkContiguousIndexes(indexesInExamples, previousIndex) == false) {
            return false;
        }
        if (right.checkContiguousIndexes(indexesInExamples, previousIndex) == false) {
            return false;
        }
        return true;
    }

    /**
     * When both simplified branches are any-star according to `Utils.isAnyStar`, the alternation
     * reduces to the left one.
     */
    public Node removeRedundant() {
        Node simpleL = left.removeRedundant();
        Node simpleR = right.removeRedundant();
        if (Utils.isAnyStar(simpleL) && Utils.isAnyStar(simpleR)) {
            return simpleL;
        } else {
            return new Choice(this.node_id, simpleL, simpleR, this.modifiedFlag);
        }
    }

    public boolean hasInvalidStructure() {
        return left.hasInvalidStructure() || right.hasInvalidStructure();
    }

    public boolean hasHole() {
        return left.hasHole() || right.hasHole();
    }

    /**
     * An alternation consumes nothing only if neither branch does.
     */
    public boolean isNoConsume() {
        return left.isNoConsume() && right.isNoConsume();
    }

    /**
     * Tells whether the node at preorder index `subTreeId` lies under some node of class
     * `className`, with the counter incremented before comparing. `isNested` accumulates over
     * ancestors, and this node's own class affects only its descendants, not the answer for
     * itself.
     */
    public boolean isNestedBy(final int subTreeId, final String className, final IntPointer ptr, final boolean isNested) {
        ptr.increment();
        if (ptr.getPointer() == subTreeId) {
            return isNested;
        }
        if (ptr.getPointer() > subTreeId) {
            return false;
        }
        boolean isTarget = this.getClass().getSimpleName().equals(className);
        if (left.isNestedBy(subTreeId, className, ptr, isNested || isTarget)) {
            return true;
        }
        return right.isNestedBy(subTreeId, className, ptr, isNested || isTarget);
    }

    /**
     * An alternation matches the empty string if either branch does.
     */
    public boolean isNullableForPureRegexes() {
        if (left.isNullableForPureRegexes()) {
            return true;
        }
        return right.isNullableForPureRegexes();
    }

    public int maxStarNestSize() {
        int maxL = left.maxStarNestSize();
        int maxR = right.maxStarNestSize();
        return Math.max(maxL, maxR);
    }

    public boolean isTooManyNestedStars(final int nest) {
        if (left.isTooManyNestedStars(nest)) {
            return true;
        }
        return right.isTooManyNestedStars(nest);
    }

    /**
     * Adds one under the key `"Choice"`, creating the entry at 0 first if absent, then counts both
     * branches.
     */
    public void countFeatures(final Map<String, Integer> counter) {
        String key = this.getClass().getSimpleName();
        if (counter.containsKey(key) == false) {
            counter.put(key, 0);
        }
        int v = counter.get(key);
        counter.put(key, v + 1);
        left.countFeatures(counter);
        right.countFeatures(counter);
    }

    /**
     * The counter `p` is shared, with `left` first, and duplicate names keep the value from
     * `right`.
     */
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(final IntPair p) {
        Map<String, Integer> resL = left.collectNameOfNamedCaptureWithIndex(p);
        Map<String, Integer> resR = right.collectNameOfNamedCaptureWithIndex(p);
        resL.putAll(resR);
        return resL;
    }

    public Node convertNamedBackreferenceToBackreference(final Map<String, Integer> map) {
        Node tmpL = left.convertNamedBackreferenceToBackreference(map);
        Node tmpR = right.convertNamedBackreferenceToBackreference(map);
        return new Choice(this.node_id, tmpL, tmpR, this.modifiedFlag);
    }

    /**
     * Folds nested binary alternations into one `ArrayChoice`. For `(?:a|(?:b|c))` the right
     * branch becomes [b, c] and `a` is prepended, giving [a, b, c]. When the left result is an
     * `ArrayChoice`, the right result is appended as a single element even if it is an
     * `ArrayChoice` too. The merged node takes this node's `node_id`.
     */
    public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
        Node tmpL = left.convertSeqAndChoiceToArraySeqAndArrayChoice();
        Node tmpR = right.convertSeqAndChoiceToArraySeqAndArrayChoice();
        if (tmpL instanceof ArrayChoice || tmpR instanceof ArrayChoice) {
            if (tmpL instanceof ArrayChoice) {
                ((ArrayChoice) tmpL).add(tmpR);
                ((ArrayChoice) tmpL).setNode_id(this.node_id);
                return tmpL;
            } else {
                assert tmpR instanceof ArrayChoice;
                ((ArrayChoice) tmpR).prepend(tmpL);
                ((ArrayChoice) tmpR).setNode_id(this.node_id);
                return tmpR;
            }
        }
        List<Node> arr = new ArrayList<>();
        arr.add(tmpL);
        arr.add(tmpR);
        return new ArrayChoice(this.node_id, arr);
    }

    /**
     * Selected alternations are wrapped in a `CapturingGroup` that shares this `node_id` and is
     * named `"c"` plus the id, so id 7 gives `"c7"`.
     */
    public Node insertCapturingGroups(final Set<Integer> insertedNodeIDs) {
        if (insertedNodeIDs.contains(this.node_id)) {
            return new CapturingGroup(this.node_id, new Choice(this.node_id, left.insertCapturingGroups(insertedNodeIDs), right.insertCapturingGroups(insertedNodeIDs), this.modifiedFlag), "c" + this.node_id);
        } else {
            return new Choice(this.node_id, left.insertCapturingGroups(insertedNodeIDs), right.insertCapturingGroups(insertedNodeIDs), this.modifiedFlag);
        }
    }

    /**
     * Only the key set of `insertedNodeIDs` matters here; the list values are not read.
     */
    public Node insertCapturingGroupsForArrayOperator(final Map<Integer, List<IntPair>> insertedNodeIDs) {
        if (insertedNodeIDs.containsKey(this.node_id)) {
            return new CapturingGroup(this.node_id, new Choice(this.node_id, left.insertCapturingGroupsForArrayOperator(insertedNodeIDs), right.insertCapturingGroupsForArrayOperator(insertedNodeIDs), this.modifiedFlag), "c" + this.node_id);
        } else {
            return new Choice(this.node_id, left.insertCapturingGroupsForArrayOperator(insertedNodeIDs), right.insertCapturingGroupsForArrayOperator(insertedNodeIDs), this.modifiedFlag);
        }
    }

    /**
     * Every alternation gets wrapped, with children deep-copied before recursion. The third
     * argument is the integer sum `base + node_id`, so base 100 with id 7 gives 107.
     */
    public Node wrapAllSubExpressionsWithCaptures(final int base) {
        return new CapturingGroup(node_id_for_inserted_capturing_group, new Choice(this.node_id, left.deepCopy().wrapAllSubExpressionsWithCaptures(base), right.deepCopy().wrapAllSubExpressionsWithCaptures(base), this.modifiedFlag), base + this.node_id);
    }

    public Node toNamedCaptureAndNamedBackreference() {
        return new Choice(this.node_id, left.toNamedCaptureAndNamedBackreference(), right.toNamedCaptureAndNamedBackreference(), this.modifiedFlag);
    }

    /**
     * Adds the right branch's counts into the left branch's map. This node itself is not counted,
     * so left {Char: 2} and right {Char: 1, Star: 1} give {Char: 3, Star: 1}.
     */
    public Map<String, Integer> occurrencesOfEachOperator() {
        Map<String, Integer> count = left.occurrencesOfEachOperator();
        Map<String, Integer> tmp = right.occurrencesOfEachOperator();
        for (String key : tmp.keySet()) {
            if (!count.containsKey(key)) {
                count.put(key, 0);
            }
            int sum = count.get(key) + tmp.get(key);
            count.put(key, sum);
        }
        return count;
    }

    public Node deepCopy() {
        return new Choice(this.node_id, left.deepCopy(), right.deepCopy(), this.modifiedFlag);
    }

    public int getUnique_id() {
        return this.node_id;
    }

    /**
     * Renders as a non-capturing group, so branches `a` and `b` print as `(?:a|b)`.
     */
    public String toString() {
        String s = "(?:";
        s += left.toString();
        s += "|";
        s += right.toString();
        s += ")";
        return s;
    }

    public String toStringForRE2j() {
        return "(?:" + left.toStringForRE2j() + "|" + right.toStringForRE2j() + ")";
    }


    /**
     * Does not print node_id.
     */
    public String toStringForHash() {
        return "(?:" + left.toStringForHash() + "|" + right.toStringForHash() + ")";
    }

    /**
     * When `modifiedFlag` is set, the whole group is enclosed between `Console.beginString(31)`
     * and `Console.endString()`.
     */
    public String toStringHighlightedModifiedPart() {
        String s = "";
        if (this.modifiedFlag) {
            s += Console.beginString(31);
        }
        s += "(?:";
        s += left.toStringHighlightedModifiedPart();
        s += "|";
        s += right.toStringHighlightedModifiedPart();
        s += ")";
        if (this.modifiedFlag) {
            s += Console.endString();
        }
        return s;
    }

    public String toStringAsNamedCaptures() {
        return "(?:" + left.toStringAsNamedCaptures() + "|" + right.toStringAsNamedCaptures() + ")";
    }

    /**
     * The id follows the opening marker with spaces around it, so id 3 over `a` and `b` gives `(?:
     * <3> a|b)`.
     */
    public String toStringWithNodeId() {
        String s = "(?:";
        s += " <" + node_id + "> ";
        s += left.toStringWithNodeId();
        s += "|";
        s += right.toStringWithNodeId();
        s += ")";
        return s;
    }

    /**
     * Emits no grouping parentheses, so the alternation's extent is not marked in this form.
     */
    public String toEditDistanceString() {
        return left.toEditDistanceString() + "|" + right.toEditDistanceString();
    }

    /**
     * Uses the same layout as `toStringWithNodeId`, but renders the children with `toTreeString`.
     */
    public String toTreeString() {
        String s = "(?:";
        s += " <" + node_id + "> ";
        s += left.toTreeString();
        s += "|";
        s += right.toTreeString();
        s += ")";
        return s;
    }

    /**
     * Strips the outermost parenthesis pair: `sp` is the first `(` anywhere in `s` and `ep` is the
     * last `)`. Only the text strictly between them is returned, so `"  (ab) "` gives `"ab"` and
     * `"x(a)y"` gives `"a"`. If either parenthesis is absent, `s` comes back unchanged.
     */
    private String trimP(final String s) {
        int sp = -1;
        int ep = -1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                continue;
            }
            if (s.charAt(i) == '(') {
                sp = i;
                break;
            }
        }
        if (sp == -1) {
            return s;
        }
        for (int i = s.length() - 1; i >= 0; i--) {
            if (s.charAt(i) == ' ') {
                continue;
            }
            if (s.charAt(i) == ')') {
                ep = i;
                break;
            }
        }
        if (ep == -1) {
            return s;
        }
        String t = "";
        for (int i = sp + 1; i < ep; i++) {
            t += s.charAt(i);
        }
        return t;
    }
}
