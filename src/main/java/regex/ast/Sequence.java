/*
 * Concatenation node of the regex syntax tree: a Sequence joins two children, and longer
 * concatenations are stored as a right-leaning chain such as (a, (b, c)), which the index helpers
 * walk along the right spine. Matching and symbolic encoding pass continuations: the first part
 * runs with "rest of the sequence, then the caller's continuation" as its continuation, and each
 * of its outcomes is then extended by the second part. Results are cached in the shared static
 * tables on Node, or in a caller-supplied Memoization, keyed by State. Tree rewrites mostly build
 * new Sequence nodes from transformed children. Several traversals share a counter held in an
 * IntPair or IntPointer, which numbers the nodes in pre-order.
 */
package regex.ast;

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

import util.Console;
import util.IntPair;
import util.IntPointer;
import util.Single;
import util.TupleDouble;
import util.Utils;

/**
 * Binary concatenation; in a chain each left is one element and each right is either the last
 * element or the next Sequence, so element i lies i steps down the right spine.
 */
public class Sequence extends Node {

    private static final boolean debug_mode = false;
    /**
     * First part of the concatenation; in a chain, the element at this position.
     */
    private Node left;
    /**
     * Second part; in a chain, either the final element or the Sequence holding the remaining
     * elements.
     */
    private Node right;

    /**
     * Leaves both children null, so set(List) or direct assignment must follow before any
     * recursive method, since nearly all of them dereference left and right.
     */
    public Sequence(int node_id) {
        this.node_id = node_id;
        this.left = null;
        this.right = null;
    }

    public Sequence(int node_id, Node s1, Node s2) {
        this.node_id = node_id;
        this.left = s1;
        this.right = s2;
    }

    /**
     * modifiedFlag is later read by treeRemainSize and toStringHighlightedModifiedPart, and is
     * passed on to every node rebuilt from this one.
     */
    public Sequence(int node_id, Node s1, Node s2, boolean modifiedFlag) {
        this.node_id = node_id;
        this.left = s1;
        this.right = s2;
        this.modifiedFlag = modifiedFlag;
    }

    /**
     * At least two elements are needed because set casts the result of toBinarySequence to
     * Sequence; for one element that result is the element itself. For [a, b, c] this node gets
     * left a and right Sequence(b, c).
     */
    public Sequence(int node_id, List<Node> sequence) {
        this.node_id = node_id;
        assert sequence.size() >= 2;
        set(sequence);
    }

    public Sequence(int node_id, List<Node> sequence, boolean modifiedFlag) {
        this.node_id = node_id;
        // modifiedFlag is assigned before set so that the inner chain nodes built by
        // toBinarySequenceRecursion copy the flag from this node.
        this.modifiedFlag = modifiedFlag;
        assert sequence.size() >= 2;
        set(sequence);
    }

    /**
     * Builds a temporary chain and keeps only its two children, so this node keeps its identity
     * while the inner Sequences take this node's node_id and modifiedFlag. The list elements are
     * shared, not copied.
     */
    public void set(List<Node> sequence) {
        Node tmp = toBinarySequence(sequence);
        this.left = ((Sequence) tmp).getLeft();
        this.right = ((Sequence) tmp).getRight();
    }

    /**
     * Replaces element i of the chain with a deep copy of e; IntPair.fst is the current index and
     * snd the target.
     */
    public void set(int i, Node e) {
        setRecursion(new IntPair(0, i), this, e);
    }

    public void setNode_id(int node_id) {
        this.node_id = node_id;
    }

    /**
     * Walks the right spine one element per Sequence. Trace for the chain (a, (b, c)) and set(2,
     * x): at the top fst 0 ≠ 2 and right is a Sequence, so fst becomes 1; in (b, c) right c is not
     * a Sequence and fst + 1 == 2, so right becomes a copy of x. An index past the end changes
     * nothing.
     */
    public void setRecursion(IntPair p, Sequence cur, Node next) {
        if (p.fst == p.snd) {
            cur.left = next.deepCopy();
            return;
        }
        if (cur.right instanceof Sequence) {
            p.fst += 1;
            setRecursion(p, (Sequence) cur.right, next);
        } else if (p.fst + 1 == p.snd) {
            cur.right = next.deepCopy();
            return;
        }
    }

    /**
     * Appends a deep copy of r as a new last element of the chain.
     */
    public void add(Node r) {
        addRecursion(this, r);
        return;
    }

    /**
     * Descends to the last Sequence of the chain and turns its final element e into Sequence(e,
     * r). The new node takes node_id and modifiedFlag from the object add was called on, not from
     * cur.
     */
    public void addRecursion(Node cur, Node next) {
        if (((Sequence) cur).right instanceof Sequence) {
            addRecursion(((Sequence) cur).right, next);
            return;
        }
        // ((Sequence)cur).right is not sequence
        Node tmp = ((Sequence) cur).right.deepCopy();
        ((Sequence) cur).right = new Sequence(node_id, tmp, next.deepCopy(), modifiedFlag);
    }

    /**
     * Returns the element at index i itself, not a copy, so changing it changes this tree; null
     * when i is past the end.
     */
    public Node get(int i) {
        return get(new IntPair(0, i));
    }

    /**
     * Trace for (a, (b, c)) and get(2): fst 0 ≠ 2 and right is a Sequence, so fst becomes 1 and
     * the search moves to (b, c); there right c is not a Sequence, fst becomes 2 and c is
     * returned. get(3) ends with fst 2 ≠ 3 and returns null.
     */
    public Node get(IntPair p) {
        if (p.fst == p.snd) {
            return left;
        }
        if (right instanceof Sequence) {
            p.fst += 1;
            return ((Sequence) right).get(p);
        }
        // right is not sequence
        p.fst += 1;
        if (p.fst == p.snd) {
            return right;
        }
        return null;
    }

    public Node getLeft() {
        return left;
    }

    public Node getRight() {
        return right;
    }

    /**
     * Follows the right child, so for a chain the call reaches the final element.
     */
    public Node getLastElementOfSequence() {
        return right.getLastElementOfSequence();
    }

    /**
     * Counts chain elements along the right spine only; a Sequence sitting in a left position
     * counts as one element.
     */
    public int size() {
        return sizeRecursion(this);
    }

    /**
     * Each Sequence contributes one for its left, and the non-Sequence final right contributes
     * one. Trace for (a, (b, c)): 1 + (1 + 1) = 3.
     */
    public int sizeRecursion(Node cur) {
        return 1 + (cur instanceof Sequence ? sizeRecursion(((Sequence) cur).right) : 0);
    }

    /**
     * Empty list gives null and a one-element list gives that element unchanged; otherwise a
     * right-nested chain of new nodes, each with this node's node_id and modifiedFlag.
     */
    public Node toBinarySequence(List<Node> seq) {
        if (seq.isEmpty()) {
            return null;
        }
        if (seq.size() == 1) {
            return seq.get(0);
        }
        return toBinarySequenceRecursion(seq, 0);
    }

    /**
     * Element i becomes the left of a new Sequence whose right is the chain of the remaining
     * elements; the last index ends the recursion by returning the element itself.
     */
    private Node toBinarySequenceRecursion(List<Node> seq, int i) {
        if (seq.size() - 1 <= i) {
            return seq.get(i);
        }
        return new Sequence(node_id, seq.get(i), toBinarySequenceRecursion(seq, i + 1), modifiedFlag);
    }

    /**
     * ptr.fst carries the pre-order number of the node being visited; on a match the parent passed
     * in is returned. The counter keeps advancing through the whole left subtree, so the right
     * subtree's numbers continue after it, and a counter already past subTreeId stops the search
     * with null.
     */
    public Node getParent(int subTreeId, IntPair ptr, Node parent) {
        if (subTreeId == ptr.fst) {
            return parent;
        }
        ptr.fst += 1;
        if (ptr.fst > subTreeId) {
            return null;
        }
        Node tmp = left.getParent(subTreeId, ptr, this);
        if (tmp != null) {
            return tmp;
        }
        return right.getParent(subTreeId, ptr, this);
    }

    /**
     * history is a stack of ancestors, pushed before each descent and popped after it, so at the
     * target it holds the path from the first visited ancestor downward; i = 1 therefore picks the
     * outermost entry, not the nearest parent. An i beyond the stack depth gives null.
     */
    public Node getIthParent(int subTreeId, int i, IntPair ptr, List<Node> history) {
        if (subTreeId == ptr.fst) {
            if (i - 1 < history.size()) {
                return history.get(i - 1);
            }
            return null;
        }
        ptr.fst += 1;
        if (ptr.fst > subTreeId) {
            return null;
        }
        history.add(this);
        Node tmp = left.getIthParent(subTreeId, i, ptr, history);
        history.remove(history.size() - 1);
        if (tmp != null) {
            return tmp;
        }
        history.add(this);
        tmp = right.getIthParent(subTreeId, i, ptr, history);
        history.remove(history.size() - 1);
        return tmp;
    }

    /**
     * Returns a tree without the node numbered subTreeId. The removed node reports null after
     * advancing the counter; if one child comes back null, the other replaces this Sequence, so no
     * Sequence is left with a single child.
     */
    public Node removeNode(int subTreeId, IntPair ptr) {
        if (subTreeId == ptr.fst) {
            ptr.fst += 1;
            return null;
        }
        ptr.fst += 1;
        Node tmpL = left.removeNode(subTreeId, ptr);
        Node tmpR = right.removeNode(subTreeId, ptr);
        if (tmpL == null && tmpR == null) {
            System.err.println("[WARNING] something wrong in removeNode of Sequence");
            return null;
        }
        if (tmpL != null && tmpR != null) {
            return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
        }
        if (tmpL == null) {
            return tmpR;
        }
        return tmpL;
    }

    /**
     * At the target, Utils.setE places a copy of this whole Sequence inside the given operator,
     * and that operator object itself, not a copy, is returned. Elsewhere the node is rebuilt; the
     * same operator reaches both children, but only the node whose number matches uses it.
     */
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        if (subTreeId == ptr.fst) {
            ptr.fst += 1;
            Utils.setE(unaryOperator, this.deepCopy());
            return unaryOperator;
        }
        ptr.fst += 1;
        return new Sequence(node_id, left.insertUnaryOperator(subTreeId, ptr, unaryOperator),
                right.insertUnaryOperator(subTreeId, ptr, unaryOperator),
                modifiedFlag);
    }

    /**
     * Continuation-passing match: rc is what must still match after this node. The cache key
     * covers node, continuation, position, captures, direction and lookaround state, and stored
     * results are deep copies so later changes to a returned result cannot alter the cache.
     */
    @Override
    public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
        State key = new State(this, rc, p, environment, dir, inLookarounds);
        if (Node.useMemoTable && Node.memoTable.containsKey(key)) {
            return Node.memoTable.get(key);
        }
        Node r1 = left.deepCopy();
        Node r2 = right.deepCopy();
        // Forward: the left part runs with "right, then rc" as its continuation, so its choices
        // are checked against the rest of the input, and the right part then starts from the
        // position and captures the left part reported.
        if (dir == forward) {
            // flat removes Empty parts, so an Empty rc does not leave a useless Sequence in the
            // continuation.
            Node r2rc = new Sequence(node_id, r2.deepCopy(), rc.deepCopy(), modifiedFlag);
            MatchingResult res = r1.exec(r2rc.flat(), w, p, environment, dir, inLookarounds);
            // A failure of the first part ends the whole match and is cached like a success.
            if (res.isFailure()) {
                if (Node.useMemoTable) {
                    Node.memoTable.put(key, res.deepCopy());
                }
                return res;
            }
            int p1 = res.getPosition();
            Map<Integer, IntPair> environment1 = res.getEnvironment();
            MatchingResult tmp = r2.exec(rc, w, p1, environment1, dir, inLookarounds);
            if (Node.useMemoTable) {
                Node.memoTable.put(key, tmp.deepCopy());
            }
            return tmp;
        }
        // dir==-1
        Node rcr1 = new Sequence(node_id, rc, r1.deepCopy(), modifiedFlag);
        MatchingResult res = r2.exec(rcr1.flat(), w, p, environment, dir, inLookarounds);
        if (res.isFailure()) {
            if (Node.useMemoTable) {
                Node.memoTable.put(key, res.deepCopy());
            }
            return res;
        }
        int p1 = res.getPosition();
        Map<Integer, IntPair> environment1 = res.getEnvironment();
        MatchingResult tmp = r1.exec(rc.flat(), w, p1, environment1, dir, inLookarounds);
        if (Node.useMemoTable) {
            Node.memoTable.put(key, tmp.deepCopy());
        }
        return tmp;
    }

    @Override
    public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
        State key = new State(this, rc, p, environment, dir);
        if (Node.execWithHolesMemoTable.containsKey(key)) {
            return Node.execWithHolesMemoTable.get(key);
        }
        Node r1 = left.deepCopy();
        Node r2 = right.deepCopy();
        // The environment is copied into a fresh map before each call so that changes made by the
        // callee do not reach the caller's map; the IntPair values are shared, not copied.
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for (int i : environment.keySet()) {
            tmp_environment.put(i, environment.get(i));
        }
        Set<MatchingResult> ans = new HashSet<>();
        if (dir == forward) {
            Node r2rc = new Sequence(node_id, r2.deepCopy(), rc.deepCopy(), modifiedFlag);
            Set<MatchingResult> tmp_res = r1.execWithHoles(r2rc.flat(), w, p, tmp_environment, dir);
            // Failures of the first part pass through unchanged; each success is extended by every
            // outcome of the second part started from its position and captures.
            for (MatchingResult res : tmp_res) {
                if (res.isFailure()) {
                    ans.add(res.deepCopy());
                    continue;
                }
                int p1 = res.getPosition();
                Map<Integer, IntPair> environment1 = res.getEnvironment();
                Map<Integer, IntPair> tmp_environment1 = new HashMap<>();
                for (int i : environment1.keySet()) {
                    tmp_environment1.put(i, environment1.get(i));
                }
                Set<MatchingResult> tmp_tmp = r2.execWithHoles(rc, w, p1, tmp_environment1, dir);
                for (MatchingResult tmp : tmp_tmp) {
                    ans.add(tmp.deepCopy());
                }
            }
        } else {
            // dir==-1
            Node rcr1 = new Sequence(node_id, rc, r1.deepCopy(), modifiedFlag);
            Set<MatchingResult> tmp_res = r2.execWithHoles(rcr1.flat(), w, p, tmp_environment, dir);
            for (MatchingResult res : tmp_res) {
                if (res.isFailure()) {
                    ans.add(res.deepCopy());
                    continue;
                }
                int p1 = res.getPosition();
                Map<Integer, IntPair> environment1 = res.getEnvironment();
                Map<Integer, IntPair> tmp_environment1 = new HashMap<>();
                for (int i : environment1.keySet()) {
                    tmp_environment1.put(i, environment1.get(i));
                }
                Set<MatchingResult> tmp_tmp = r1.execWithHoles(rc.flat(), w, p1, tmp_environment1, dir);
                for (MatchingResult tmp : tmp_tmp) {
                    ans.add(tmp.deepCopy());
                }
            }
        }
        // The cache receives deep copies while the caller gets the original set, so the caller may
        // change its result without touching the cache.
        Set<MatchingResult> copyAns = new HashSet<>();
        for (MatchingResult tmp : ans) {
            copyAns.add(tmp.deepCopy());
        }
        Node.execWithHolesMemoTable.put(key, copyAns);
        return ans;
    }

    @Override
    public EncodeSummary encode(Node rc, String w, int p,
                                Map<Integer, IntPair> environment,
                                int dir,
                                boolean inLookarounds,
                                Context ctx,
                                Optimization opt) {
        Node.counter += 1;
        State key = new State(this, rc, p, environment, dir, inLookarounds);
        if (Node.useMemoTable && Node.encodingMemoTable.containsKey(key)) {
            return Node.encodingMemoTable.get(key);
        }
        Node r1 = left.deepCopy();
        Node r2 = right.deepCopy();
        if (dir == forward) {
            Node r2rc = new Sequence(node_id, r2.deepCopy(), rc.deepCopy());
            EncodeSummary tmp = r1.encode(r2rc.flat(), w, p, environment, dir, inLookarounds, ctx, opt);
            List<EncodeInformation> S = tmp.getSucceeds();
            List<EncodeInformation> F = tmp.getFailures();
            EncodeSummary res = new EncodeSummary();
            // Failures of the first part are kept as they are, since the second part is never
            // reached on those paths.
            res.addFailures(F);
            // Each success of the first part is combined with every outcome of the second part by
            // conjoining both path formulas. Example: two successes s1, s2 and one failure f from
            // the first part; if s1 leads to one success and one failure and s2 to one success,
            // the result holds 2 successes and 2 failures.
            for (EncodeInformation info : S) {
                EncodeSummary tmp2 = r2.encode(rc, w, info.getP(), info.getEnvironment(), dir, inLookarounds, ctx, opt);
                List<EncodeInformation> Si = tmp2.getSucceeds();
                List<EncodeInformation> Fi = tmp2.getFailures();
                for (EncodeInformation si : Si) {
                    res.addSucceeds(new EncodeInformation(si.getP(),
                            si.getEnvironment(),
                            Utils.myMkAnd(info.getPhi(), si.getPhi(), ctx)));
                }
                for (EncodeInformation fi : Fi) {
                    res.addFailures(new EncodeInformation(fi.getP(),
                            fi.getEnvironment(),
                            Utils.myMkAnd(info.getPhi(), fi.getPhi(), ctx)));
                }
            }
            if (Node.useMemoTable) {
                Node.encodingMemoTable.put(key, res.deepCopy());
            }
            return res;
        }
        // dir==-1
        Node rcr1 = new Sequence(node_id, rc, r1.deepCopy());
        // Backward direction: the right part is encoded first with "rc, then left" as its
        // continuation, and its successes are extended by the left part, mirroring the forward
        // branch.
        EncodeSummary tmp = r2.encode(rcr1.flat(), w, p, environment, dir, inLookarounds, ctx, opt);
        List<EncodeInformation> S = tmp.getSucceeds();
        List<EncodeInformation> F = tmp.getFailures();
        EncodeSummary res = new EncodeSummary();
        res.addFailures(F);
        for (EncodeInformation info : S) {
            EncodeSummary tmp2 = r1.encode(rc, w, info.getP(), info.getEnvironment(), dir, inLookarounds, ctx, opt);
            List<EncodeInformation> Si = tmp2.getSucceeds();
            List<EncodeInformation> Fi = tmp2.getFailures();
            for (EncodeInformation si : Si) {
                res.addSucceeds(new EncodeInformation(si.getP(),
                        si.getEnvironment(),
                        Utils.myMkAnd(info.getPhi(), si.getPhi(), ctx)));
            }
            for (EncodeInformation fi : Fi) {
                res.addFailures(new EncodeInformation(fi.getP(),
                        fi.getEnvironment(),
                        Utils.myMkAnd(info.getPhi(), fi.getPhi(), ctx)));
            }
        }
        if (Node.useMemoTable) {
            Node.encodingMemoTable.put(key, res.deepCopy());
        }
        return res;
    }

    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p,
                                                          Map<Integer, IntPair> environment,
                                                          int dir,
                                                          Memoization memo,
                                                          Context ctx) {
        Node.counter += 1;
        State key = new State(this, rc, p, environment, dir);
        if (Node.useMemoTable && memo.hasCache(key)) {
            return memo.getCache(key);
        }
        Node r1 = left.deepCopy();
        Node r2 = right.deepCopy();
        if (dir == forward) {
            Node r2rc = new Sequence(-1, r2.deepCopy(), rc.deepCopy());
            EncodeSummaryWithAllCaps tmp = r1.encodeWithAllCaptures(r2rc.flat(), w, p, environment, dir, memo, ctx);
            List<EncodeInformationWithAllCaps> S = tmp.getSucceeds();
            List<EncodeInformationWithAllCaps> F = tmp.getFailures();
            EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();
            res.addFailures(F);
            for (EncodeInformationWithAllCaps info : S) {
                EncodeSummaryWithAllCaps tmp2 = r2.encodeWithAllCaptures(rc, w, info.getP(), info.getEnvironment(), dir, memo, ctx);
                List<EncodeInformationWithAllCaps> Si = tmp2.getSucceeds();
                List<EncodeInformationWithAllCaps> Fi = tmp2.getFailures();
                for (EncodeInformationWithAllCaps si : Si) {
                    // Combined successes get a new empty map as their third argument and combined
                    // failures get null, whatever the inner results held.
                    res.addSucceeds(new EncodeInformationWithAllCaps(si.getP(),
                            si.getEnvironment(),
                            new HashMap<>(),
                            Utils.myMkAnd(info.getPhi(), si.getPhi(), ctx)));
                }
                for (EncodeInformationWithAllCaps fi : Fi) {
                    res.addFailures(new EncodeInformationWithAllCaps(fi.getP(),
                            fi.getEnvironment(),
                            null,
                            Utils.myMkAnd(info.getPhi(), fi.getPhi(), ctx)));
                }
            }
            // When enabled, simplification runs before caching, so later cache hits return the
            // simplified summary.
            if (Node.useEncodeSummarySimpleSimplify) {
                res = EncodeSummaryWithAllCaps.simplify(res, ctx);
            }
            if (Node.useMemoTable) {
                memo.putCache(key, res.deepCopy());
            }
            return res;
        }
        // dir==-1
        Node rcr1 = new Sequence(node_id, rc, r1.deepCopy());
        EncodeSummaryWithAllCaps tmp = r2.encodeWithAllCaptures(rcr1.flat(), w, p, environment, dir, memo, ctx);
        List<EncodeInformationWithAllCaps> S = tmp.getSucceeds();
        List<EncodeInformationWithAllCaps> F = tmp.getFailures();
        EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();
        res.addFailures(F);
        for (EncodeInformationWithAllCaps info : S) {
            EncodeSummaryWithAllCaps tmp2 = r1.encodeWithAllCaptures(rc, w, info.getP(), info.getEnvironment(), dir, memo, ctx);
            List<EncodeInformationWithAllCaps> Si = tmp2.getSucceeds();
            List<EncodeInformationWithAllCaps> Fi = tmp2.getFailures();
            for (EncodeInformationWithAllCaps si : Si) {
                res.addSucceeds(new EncodeInformationWithAllCaps(si.getP(),
                        si.getEnvironment(),
                        new HashMap<>(),
                        Utils.myMkAnd(info.getPhi(), si.getPhi(), ctx)));
            }
            for (EncodeInformationWithAllCaps fi : Fi) {
                res.addFailures(new EncodeInformationWithAllCaps(fi.getP(),
                        fi.getEnvironment(),
                        null,
                        Utils.myMkAnd(info.getPhi(), fi.getPhi(), ctx)));
            }
        }
        if (Node.useEncodeSummarySimpleSimplify) {
            res = EncodeSummaryWithAllCaps.simplify(res, ctx);
        }
        if (Node.useMemoTable) {
            memo.putCache(key, res.deepCopy());
        }
        return res;
    }

    /**
     * Rebuilds the node with both children transformed under the same capture count.
     */
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        Node tmpL = left.replaceBadBackreferencesWithFailure(cnt_captures);
        Node tmpR = right.replaceBadBackreferencesWithFailure(cnt_captures);
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    @Override
    public int countCaptures() {
        return left.countCaptures() + right.countCaptures();
    }

    /**
     * Left goes before right so that the shared counter numbers captures in left-to-right textual
     * order.
     */
    @Override
    public void initCaptureIndex(IntPair p) {
        left.initCaptureIndex(p);
        right.initCaptureIndex(p);
    }

    /**
     * Pre-order numbering: this node takes p.fst, then every node of the left subtree is numbered,
     * then the right. For Sequence(a, Sequence(b, c)) starting at 0 with one number per leaf:
     * outer 0, a 1, inner 2, b 3, c 4.
     */
    @Override
    public void initNode_id(IntPair p) {
        node_id = p.fst;
        p.fst += 1;
        left.initNode_id(p);
        right.initNode_id(p);
    }

    @Override
    protected void setHoleIndexPrivateOnly() {
        left.setHoleIndexPrivateOnly();
        right.setHoleIndexPrivateOnly();
    }

    /**
     * Matches on the simple class name, so this node counts itself only when targetClassName is
     * "Sequence".
     */
    @Override
    public int countNodes(String targetClassName) {
        int count = 0;
        if (this.getClass().getSimpleName().equals(targetClassName)) {
            count++;
        }
        return count
                + left.countNodes(targetClassName)
                + right.countNodes(targetClassName);
    }

    @Override
    public int countHoleCharSet() {
        return left.countHoleCharSet()
                + right.countHoleCharSet();
    }

    /**
     * After the left subtree, ptr.fst has reached ptr.snd, so the right subtree is skipped.
     */
    @Override
    public void emplaceCharObtainedFromHole(IntPair ptr, Char c) {
        left.emplaceCharObtainedFromHole(ptr, c);
        if (ptr.snd <= ptr.fst) {
            return;
        }
        right.emplaceCharObtainedFromHole(ptr, c);
    }

    /**
     * index.fst counts the nodes of class targetName met in pre-order, and the one whose count
     * reaches index.snd is replaced by a copy of next. With index (0, 2) and target "Sequence",
     * this root becomes 1 and the next Sequence found becomes 2 and is replaced.
     */
    @Override
    protected Node replace(String targetName, IntPair index, Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) {
            index.fst++;
            if (index.fst == index.snd) {
                return next.deepCopy();
            }
        }
        Node tmpL = left.replace(targetName, index, next);
        Node tmpR = right.replace(targetName, index, next);
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    /**
     * A matching node is replaced whole, so matches nested inside it are not visited.
     */
    @Override
    public Node replaceAll(String targetName, Node next) {
        if (this.getClass().getSimpleName().equals(targetName)) {
            return next.deepCopy();
        }
        Node tmpL = left.replaceAll(targetName, next);
        Node tmpR = right.replaceAll(targetName, next);
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    @Override
    public void setBoundsAndPriorityOfBoundedRepetitions(int targetHoleId, IntPair range, boolean priority) {
        left.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
        right.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
    }

    /**
     * Unlike most rewrites this mutates in place: a direct Hole child with the target index is
     * replaced by a copy, and the method returns at once, so a match on the left stops the search
     * of the right.
     */
    @Override
    public void setCharClassToHole(int targetHoleId, Node charClass) {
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
     * The counter is incremented before comparing, so starting from p.fst = 0 the root is number
     * 1. The matching subtree is returned as a deep copy; a null result from the left makes the
     * search continue to the right.
     */
    @Override
    public Node getSubtree(IntPair p) {
        p.fst += 1;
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
     * Uses the same numbering as getSubtree, with the matching subtree replaced by a copy of next.
     */
    @Override
    public Node replaceSubtree(IntPair p, Node next) {
        p.fst += 1;
        if (p.fst == p.snd) {
            return next.deepCopy();
        }
        Node tmpL = left.replaceSubtree(p, next);
        Node tmpR = right.replaceSubtree(p, next);
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    @Override
    public Set<Integer> collectIndexOfCapturingGroups() {
        // The left child's set is extended with the right's and returned, so the left's set object
        // is changed.
        Set<Integer> indexes = left.collectIndexOfCapturingGroups();
        Set<Integer> tmp = right.collectIndexOfCapturingGroups();
        indexes.addAll(tmp);
        return indexes;
    }

    @Override
    public Set<Integer> collectIndexOfBackreference() {
        Set<Integer> indexesL = left.collectIndexOfBackreference();
        Set<Integer> indexesR = right.collectIndexOfBackreference();
        // The smaller set is added into the larger one to save insertions, and the returned object
        // is one of the two child sets.
        if (indexesL.size() > indexesR.size()) {
            indexesL.addAll(indexesR);
            return indexesL;
        }
        indexesR.addAll(indexesL);
        return indexesR;
    }

    @Override
    public Set<String> collectNamesOfCapturingGroupForReplacement() {
        Set<String> names = left.collectNamesOfCapturingGroupForReplacement();
        names.addAll(right.collectNamesOfCapturingGroupForReplacement());
        return names;
    }

    @Override
    public Map<Integer, Node> collectRegexesWithIndexes() {
        Map<Integer, Node> mapL = left.collectRegexesWithIndexes();
        Map<Integer, Node> mapR = right.collectRegexesWithIndexes();
        // On a key present in both maps, the right child's entry wins.
        mapL.putAll(mapR);
        return mapL;
    }

    @Override
    public Set<Integer> collectHoleIdOfRepeat() {
        Set<Integer> indexes = left.collectHoleIdOfRepeat();
        indexes.addAll(right.collectHoleIdOfRepeat());
        return indexes;
    }

    @Override
    public Set<Integer> collectIndexesOfQuantifierHoles() {
        Set<Integer> indexes = left.collectIndexesOfQuantifierHoles();
        indexes.addAll(right.collectIndexesOfQuantifierHoles());
        return indexes;
    }

    @Override
    public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
        return new Sequence(node_id, left.removeNotUsedCapturingGroups(usedCaptures),
                right.removeNotUsedCapturingGroups(usedCaptures), modifiedFlag);
    }

    @Override
    public int _computeDistance(Node r) {
        // A CapturingGroupForReplacement on the other side is compared through its inner
        // expression. Class names are compared as simple names, and a new instance is created only
        // to read that name.
        if (r.getClass().getSimpleName().equals((new CapturingGroupForReplacement(0)).getClass().getSimpleName())) {
            return this._computeDistance(((CapturingGroupForReplacement) r).getE());
        }
        // When both are Sequences the distance is the sum over matching children; otherwise both
        // trees count in full. Example: treeSize 3 here and 1 for r gives 4.
        if (this.getClass().getSimpleName().equals(r.getClass().getSimpleName())) {
            return left._computeDistance(((Sequence) r).getLeft()) + right._computeDistance(((Sequence) r).getRight());
        }
        return this.treeSize() + r.treeSize();
    }

    @Override
    public int treeSize() {
        // One for this node plus both subtrees; Sequence(a, b) with one per leaf gives 3.
        return left.treeSize() + right.treeSize() + 1;
    }

    @Override
    public void offAllModifiedFlags() {
        modifiedFlag = false;
        left.offAllModifiedFlags();
        right.offAllModifiedFlags();
    }

    /**
     * When both sides are Sequences, children are compared pairwise; otherwise this whole subtree
     * counts as changed.
     */
    @Override
    public int treeChangeSize(Node after) {
        if (after instanceof Sequence) {
            return left.treeChangeSize(((Sequence) after).getLeft()) +
                    right.treeChangeSize(((Sequence) after).getRight());
        }
        return this.treeSize();
    }

    @Override
    public int treeRemainSize() {
        // A modified node contributes 0 for its whole subtree, unmodified descendants included.
        if (modifiedFlag) {
            return 0;
        }
        return left.treeRemainSize() + right.treeRemainSize() + 1;
    }

    /**
     * Removes Empty operands bottom-up. Sequence(Empty, a) gives a, Sequence(Empty, Empty) gives a
     * new Empty, and Sequence(Sequence(Empty, Empty), a) gives a, so the result need not be a
     * Sequence.
     */
    @Override
    public Node flat() {
        Node tmpL = left.flat();//left phase
        Node tmpR = right.flat();//right phase

        boolean epsilonLeft = tmpL instanceof Empty;
        boolean epsilonRight = tmpR instanceof Empty;
        if (epsilonLeft && epsilonRight) {
            return new Empty();
        }
        if (epsilonLeft) {
            return tmpR;
        }
        if (epsilonRight) {
            return tmpL;
        }
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    @Override
    public Node flatArray() {
        return new Sequence(node_id, left.flatArray(), right.flatArray(), modifiedFlag);
    }

    @Override
    public TupleDouble<Node> approximate(ApproximationConfig config) {
        TupleDouble<Node> tmpL = left.approximate(config);
        TupleDouble<Node> tmpR = right.approximate(config);
        // The first component is built from the children's first components and the second from
        // their second components.
        return new TupleDouble<>(new Sequence(node_id, tmpL.fst, tmpR.fst, modifiedFlag), new Sequence(node_id, tmpL.snd, tmpR.snd, modifiedFlag));
    }

    @Override
    public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex) {
        Node tmpLeft = left.overApproximationForReplacement(approximationType, indexToRegex);
        Node tmpRight = right.overApproximationForReplacement(approximationType, indexToRegex);
        // Rebuilt nodes take node_id 0 here rather than this node's id.
        return new Sequence(0, tmpLeft, tmpRight, modifiedFlag);
    }

    @Override
    public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex, Map<Character, String> specialKeywords) {
        Node tmpLeft = left.overApproximationForReplacement(approximationType, indexToRegex, specialKeywords);
        Node tmpRight = right.overApproximationForReplacement(approximationType, indexToRegex, specialKeywords);
        return new Sequence(0, tmpLeft, tmpRight, modifiedFlag);
    }

    @Override
    public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
        Node tmpL = left.eliminateBackreferenceByApproximationPart1(appears);
        Node tmpR = right.eliminateBackreferenceByApproximationPart1(appears);
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    @Override
    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
        TupleDouble<Node> tmpL = left.eliminateBackreferenceByApproximationPart2(map);
        TupleDouble<Node> tmpR = right.eliminateBackreferenceByApproximationPart2(map);
        return new TupleDouble<>(new Sequence(node_id, tmpL.fst, tmpR.fst, modifiedFlag),
                new Sequence(node_id, tmpL.snd, tmpR.snd, modifiedFlag)
        );
    }

    @Override
    public Node removeLookarounds(boolean polarity) {
        Node tmpL = left.removeLookarounds(polarity);
        Node tmpR = right.removeLookarounds(polarity);
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    @Override
    public boolean hasBackreferenceAsOctal(Set<Integer> capturesInTemplate) {
        if (left.hasBackreferenceAsOctal(capturesInTemplate)) {
            return true;
        }
        return right.hasBackreferenceAsOctal(capturesInTemplate);
    }

    @Override
    public boolean hasCapturingGroup() {
        return left.hasCapturingGroup() || right.hasCapturingGroup();
    }

    @Override
    public boolean hasLookarounds() {
        return left.hasLookarounds() || right.hasLookarounds();
    }

    @Override
    public boolean hasRealWorldExtension() {
        return left.hasRealWorldExtension() || right.hasRealWorldExtension();
    }

    @Override
    public boolean hasUnassignedReferenceInReplacement(Set<String> set) {
        return left.hasUnassignedReferenceInReplacement(set) || right.hasUnassignedReferenceInReplacement(set);
    }

    @Override
    public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex) {
        // Left is checked before right because previousIndex is shared state carried from one
        // subtree into the next.
        if (!left.checkContiguousIndexes(indexesInExamples, previousIndex)) {
            return false;
        }
        if (!right.checkContiguousIndexes(indexesInExamples, previousIndex)) {
            return false;
        }
        return true;
    }

    @Override
    public Node removeRedundant() {
        // When left satisfies Utils.isAnyStar and the right starts with, or is, such a node, the
        // left is dropped. For S, S, S, x nested as a chain, two steps remove the first two S and
        // stop at Sequence(S, x), whose right is neither kind.
        if (this.isContinuousAnyStar(this)) {
            assert Utils.isAnyStar(this.getLeft());
            return this.getRight().removeRedundant();
        }
        Node tmpL = left.removeRedundant();
        Node tmpR = right.removeRedundant();
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    @Override
    public boolean hasInvalidStructure() {
        return left.hasInvalidStructure() || right.hasInvalidStructure();
    }

    @Override
    public boolean hasHole() {
        return left.hasHole() || right.hasHole();
    }

    @Override
    public boolean isNoConsume() {
        // True only when both parts are, since concatenation consumes whatever either part
        // consumes.
        return left.isNoConsume() && right.isNoConsume();
    }

    /**
     * ptr is incremented on entry, giving pre-order numbers; isNested records whether any ancestor
     * on the path has class className. On the target node that flag is returned, and a pointer
     * already past subTreeId gives false.
     */
    @Override
    public boolean isNestedBy(int subTreeId, String className, IntPointer ptr, boolean isNested) {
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
     * The deeper of the two children; concatenation itself adds no nesting.
     */
    @Override
    public int maxStarNestSize() {
        int maxL = left.maxStarNestSize();
        int maxR = right.maxStarNestSize();
        return Math.max(maxL, maxR);
    }

    @Override
    public boolean isTooManyNestedStars(int nest) {
        if (left.isTooManyNestedStars(nest)) {
            return true;
        }
        return right.isTooManyNestedStars(nest);
    }

    /**
     * True iff the left of seq is anyStar and the right of seq is anyStar
     * or a Sequence whose left is anyStar.
     */
    private boolean isContinuousAnyStar(Sequence seq) {
        if (Utils.isAnyStar(seq.getLeft())) {
            Node tmp = seq.getRight();
            if (Utils.isAnyStar(tmp)) {
                return true;
            }
            if (tmp instanceof Sequence) {
                if (Utils.isAnyStar(((Sequence) tmp).getLeft())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds one under the key "Sequence" for this node, then counts both subtrees into the same
     * map.
     */
    @Override
    public void countFeatures(Map<String, Integer> counter) {
        String key = this.getClass().getSimpleName();
        if (!counter.containsKey(key)) {
            counter.put(key, 0);
        }
        int v = counter.get(key) + 1;
        counter.put(key, v);
        left.countFeatures(counter);
        right.countFeatures(counter);
    }

    @Override
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
        Map<String, Integer> resL = left.collectNameOfNamedCaptureWithIndex(p);
        Map<String, Integer> resR = right.collectNameOfNamedCaptureWithIndex(p);
        resL.putAll(resR);
        return resL;
    }

    @Override
    public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
        Node tmpL = left.convertNamedBackreferenceToBackreference(map);
        Node tmpR = right.convertNamedBackreferenceToBackreference(map);
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    /**
     * Merges into an ArraySequence child instead of nesting arrays: a left array gets the right
     * appended, otherwise a right array gets the left prepended, and with neither a new
     * two-element array is built. Sequence(a, Sequence(b, c)) becomes [a, b, c]. When both
     * children are arrays, the right one is appended as a single element.
     */
    @Override
    public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
        Node tmpL = left.convertSeqAndChoiceToArraySeqAndArrayChoice();
        Node tmpR = right.convertSeqAndChoiceToArraySeqAndArrayChoice();
        if (tmpL instanceof ArraySequence || tmpR instanceof ArraySequence) {
            if (tmpL instanceof ArraySequence) {
                ((ArraySequence) tmpL).add(tmpR);
                ((ArraySequence) tmpL).setNode_id(node_id);
                return tmpL;
            }
            // tmpR is ArraySequence
            assert (tmpR instanceof ArraySequence);
            ((ArraySequence) tmpR).prepend(tmpL);
            ((ArraySequence) tmpR).setNode_id(node_id);
            return tmpR;
        }
        // tmpL and tmpR has no ArraySequence
        List<Node> arr = new ArrayList<>();
        arr.add(tmpL);
        arr.add(tmpR);
        return new ArraySequence(node_id, arr);
    }

    @Override
    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
        // When this node's id is selected, the rebuilt Sequence is wrapped in a CapturingGroup
        // named "c" plus the id, e.g. "c5" for id 5.
        if (insertedNodeIDs.contains(node_id)) {
            return new CapturingGroup(node_id,
                    new Sequence(node_id, left.insertCapturingGroups(insertedNodeIDs), right.insertCapturingGroups(insertedNodeIDs), modifiedFlag),
                    "c" + node_id);
        }
        return new Sequence(node_id, left.insertCapturingGroups(insertedNodeIDs), right.insertCapturingGroups(insertedNodeIDs), modifiedFlag);
    }

    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        // Only the keys of the map are consulted here; the pair lists are passed down unchanged.
        if (insertedNodeIDs.containsKey(node_id)) {
            return new CapturingGroup(node_id,
                    new Sequence(node_id,
                            left.insertCapturingGroupsForArrayOperator(insertedNodeIDs),
                            right.insertCapturingGroupsForArrayOperator(insertedNodeIDs),
                            modifiedFlag),
                    "c" + node_id);
        }
        return new Sequence(node_id,
                left.insertCapturingGroupsForArrayOperator(insertedNodeIDs),
                right.insertCapturingGroupsForArrayOperator(insertedNodeIDs),
                modifiedFlag);
    }

    @Override
    public boolean isNullableForPureRegexes() {
        // Nullable only when both parts are, so a non-nullable left stops the check early.
        if (!left.isNullableForPureRegexes()) {
            return false;
        }
        return right.isNullableForPureRegexes();
    }

    @Override
    public Node wrapAllSubExpressionsWithCaptures(int base) {
        // Children are deep-copied before wrapping, and this Sequence itself is not wrapped here;
        // base reaches both children unchanged.
        Node tmpL = left.deepCopy().wrapAllSubExpressionsWithCaptures(base);
        Node tmpR = right.deepCopy().wrapAllSubExpressionsWithCaptures(base);
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    @Override
    public Node toNamedCaptureAndNamedBackreference() {
        Node tmpL = left.toNamedCaptureAndNamedBackreference();
        Node tmpR = right.toNamedCaptureAndNamedBackreference();
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    @Override
    public Map<String, Integer> occurrencesOfEachOperator() {
        // Sums the per-key counts into the left child's map. Example: {x:2} and {x:1, y:1} give
        // {x:3, y:1}.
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

    /**
     * Copies both subtrees and keeps node_id and modifiedFlag.
     */
    @Override
    public Node deepCopy() {
        Node tmpL = left.deepCopy();
        Node tmpR = right.deepCopy();
        return new Sequence(node_id, tmpL, tmpR, modifiedFlag);
    }

    @Override
    public int getUnique_id() {
        return node_id;
    }

    /**
     * Plain juxtaposition with no grouping added; toStringForHash wraps the pair in a
     * non-capturing group instead, keeping its boundaries visible.
     */
    public String toString() {
        return left.toString() + right.toString();
    }

    public String toStringForRE2j() {
        return left.toStringForRE2j() + right.toStringForRE2j();
    }

    public String toStringForHash() {
        return "(?:" + left.toStringForHash() + right.toStringForHash() + ")";
    }

    /**
     * When this node is modified, its whole text, children included, sits between Console begin
     * and end markers.
     */
    public String toStringHighlightedModifiedPart() {
        String s = "";
        if (modifiedFlag) {
            s += Console.beginString(31);
        }
        s += left.toStringHighlightedModifiedPart() + right.toStringHighlightedModifiedPart();
        if (modifiedFlag) {
            s += Console.endString();
        }
        return s;
    }

    public String toStringForReplacement() {
        return left.toStringForReplacement() + right.toStringForReplacement();
    }

    @Override
    public String toStringForReplacementValidation() {
        return left.toStringForReplacementValidation() + right.toStringForReplacementValidation();
    }

    @Override
    public String toStringAsNamedCaptures() {
        return left.toStringAsNamedCaptures() + right.toStringAsNamedCaptures();
    }

    /**
     * Debug forms that show each node's id next to its children.
     */
    public String toStringWithNodeId() {
        return "(?:" + " <" + node_id + "> " + left.toStringWithNodeId() + right.toStringWithNodeId() + ")";
    }

    public String toEditDistanceString() {
        return left.toEditDistanceString() + right.toEditDistanceString();
    }

    public String toTreeString() {
        String s = "";
        s += " <" + node_id + "> ";
        s += " ( " + left.toTreeString() + right.toTreeString() + " ) ";
        return s;
    }
}
