/*
 * Star is a regular-expression AST node for zero-or-more repetition of the child node e, greedy
 * when quantifier_type is ' ' and lazy when it is '?'. Four engines share one scheme: exec returns
 * one match result, execWithHoles returns a set of results, and encode and encodeWithAllCaptures
 * build Z3 formulas. Each one tries rc at p first when lazy, then runs e, a guarded copy of the
 * star and rc in sequence as a lookahead test, then runs one real iteration and recurses on this
 * star from the new position. The guarded copy fails when it is re-entered at the position where
 * it was made, which cuts off iterations that consume nothing. The remaining methods rebuild the
 * tree for rewriting, counting, distance and printing, and keep node_id, quantifier, guard and
 * modifiedFlag on each rebuilt Star.
 */
package regex.ast;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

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
 * Pre-order traversals number a Star before its child e, so a star takes the counter value first
 * and e takes the next one.
 */
public class Star extends Node{
    private static final boolean debug_mode = false;
    /**
     * Body of the repetition; each method except the constructors, accessors and toggles
     * dereferences it, so it must be set before use.
     */
    private Node e;
    /**
     * togglePriority and isLazy test only for ' ' and '?', and the string forms append this char
     * whenever it is not a space.
     */
    private char quantifier_type = ' '; // ' ' -> greedy  '?' -> lazy
    /**
     * -1 means unguarded; any other value is a position at which every engine fails at once.
     * Example: exec at p=3 builds a copy with guard 3, and if e consumes nothing and that copy is
     * reached again at 3, it fails there instead of recursing again.
     */
    private int guard = -1;

    /**
     * Leaves e null, so setE must be called before any method that walks into the child.
     */
    public Star(int node_id){
        this.node_id = node_id;
        this.e = null;
        this.quantifier_type = ' ';
    }

    public Star(int node_id, Node node){
        this.node_id = node_id;
        this.e = node;
        this.quantifier_type = ' ';
    }

    public Star(int node_id, Node node, char quantifier_type){
        this.node_id = node_id;
        this.e = node;
        this.quantifier_type = quantifier_type;
    }
    /**
     * modifiedFlag is inherited from Node and marks this node for treeRemainSize and
     * toStringHighlightedModifiedPart.
     */
    public Star(int node_id, Node node, char quantifier_type, boolean modifiedFlag){
        this.node_id = node_id;
        this.e = node;
        this.quantifier_type = quantifier_type;
        this.modifiedFlag = modifiedFlag;
    }

    public Star(int node_id, Node node, char quantifier_type, int guard){
        this.node_id = node_id;
        this.e = node;
        this.quantifier_type = quantifier_type;
        this.guard = guard;
    }

    public Star(int node_id, Node node, char quantifier_type, int guard, boolean modifiedFlag){
        this.node_id = node_id;
        this.e = node;
        this.quantifier_type = quantifier_type;
        this.guard = guard;
        this.modifiedFlag = modifiedFlag;
    }

    public Node getE() {
        return e;
    }

    public void setE(Node e) {
        this.e = e;
    }

    /**
     * Accepts any char without checking; only '?' is treated as lazy by the engines.
     */
    public void setQuantifier_type(char c){
        this.quantifier_type = c;
    }

    public char getQuantifier_type() {
        return quantifier_type;
    }

    public int getGuard(){
        return this.guard;
    }
    public void setGuard(int guard){
        this.guard = guard;
    }

    public boolean isLazy() {
        return quantifier_type=='?';
    }

    @Override
    public void togglePriority() {
        if(this.quantifier_type==' '){
            this.quantifier_type = '?';
        }else{
            this.quantifier_type = ' ';
        }
    }

    /**
     * ptr.fst is a shared pre-order counter whose value on entry is this node's number. On a match
     * it returns the parent passed in; otherwise it advances the counter and asks e, passing this
     * as e's parent. Example: with ptr.fst=0 and subTreeId=1, the counter becomes 1 and e matches,
     * so this star is returned.
     */
    public Node getParent(int subTreeId, IntPair ptr, Node parent){
        if(subTreeId == ptr.fst){
            return parent;
        }else{
            ptr.fst++;
            return e.getParent(subTreeId, ptr, this);
        }
    }


    /**
     * history holds the ancestors in the order the walk entered them, so targetI counts from the
     * first entry; a targetI past the recorded depth gives null.
     */
    public Node getIthParent(int subTreeId, int targetI, IntPair ptr, List<Node> history){
        if(subTreeId==ptr.fst){
            if(targetI-1<history.size()){
                return history.get(targetI-1);
            }else{
                return null;
            }
        }else{
            ptr.fst++;
            history.add(this);
            Node tmp = e.getIthParent(subTreeId, targetI, ptr, history);
            // The pop undoes the push so the caller's history is the same after the call as before
            // it.
            history.remove(history.size()-1);
            return tmp;
        }
    }

    @Override
    public Node removeNode(int subTreeId, IntPair ptr) {
        // Removing the star itself leaves a copy of its body in its place; the counter still
        // advances so numbering stays aligned with the other traversals.
        if(subTreeId==ptr.fst){
            ptr.fst++;
            return this.getE().deepCopy();
        }else{
            ptr.fst++;
            return new Star(node_id, e.removeNode(subTreeId, ptr), quantifier_type, guard, modifiedFlag);
        }
    }

    @Override
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
        // The target star is deep-copied and set as the child of unaryOperator, which then takes
        // the star's place in the rebuilt tree.
        if(subTreeId==ptr.fst){
            ptr.fst++;
            Utils.setE(unaryOperator, this.deepCopy());
            return unaryOperator;
        }else{
            ptr.fst++;
            return new Star(node_id, e.insertUnaryOperator(subTreeId, ptr, unaryOperator), quantifier_type, guard, modifiedFlag);
        }
    }


    /**
     * Returns one result: zero iterations, giving position p with the incoming environment, or the
     * result of more iterations. When lazy, the zero-iteration result wins whenever rc alone
     * succeeds. Otherwise an iteration is taken only when the lookahead e, guarded star, rc
     * succeeds. Outside lookarounds a success must also end at the full-match position.
     */
    @Override
    public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
        System.out.println("** r = " + this.toString());
        System.out.println("   rc= " + rc);
        System.out.println("   p = " + p);
        for(int i:environment.keySet()){
            System.out.println("   { " + i + " = " + environment.get(i) + " }");
        }
        System.out.println("   dir = " + dir);
        System.out.println("   inL = " + inLookarounds);

        // The guard stops a second visit at the position where the guarded copy was created.
        if(guard!=-1&&guard==p) {
            return MatchingResult.getFailure();
        }

        // The key covers this node with its guard, rc, position, environment, direction and
        // lookaround flag, so guarded and unguarded copies are cached apart.
        State key = new State(this, rc, p, environment, dir, inLookarounds);
        if(useMemoTable&&memoTable.containsKey(key)) {
            return memoTable.get(key);
        }

        // This environment is returned for the zero-iteration outcome; the map is new, but its
        // IntPair values are the caller's objects.
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for(int i:environment.keySet()) {
            tmp_environment.put(i, environment.get(i));
        }
        // Forward matching must reach the end of w and backward matching must reach index 0.
        // Example: w="ab" forward needs position 2.
        int full_matching_final_position = (dir==forward?w.length():0);

        if(quantifier_type=='?'){
            Map<Integer, IntPair> tmp_environment_lazy = new HashMap<>();
            for(int i:environment.keySet()) {
                tmp_environment_lazy.put(i, environment.get(i));
            }


            // The lazy case tries rc with no further iteration before any repetition, using Empty
            // as rc's own continuation.
            MatchingResult res_lazy = rc.exec(new Empty(), w, p, tmp_environment_lazy, dir, inLookarounds);
            boolean cond = !res_lazy.isFailure();
            // Inside lookarounds any success of rc is enough; outside, rc must also reach the
            // full-match position.
            if(!inLookarounds) cond = cond && res_lazy.getPosition()==full_matching_final_position;
            if(cond){
                MatchingResult tmp = new MatchingResult(p, tmp_environment);
                if(useMemoTable) memoTable.put(key,tmp.deepCopy());
                return tmp;
            }
        }

        // The guard is set on a copy, so this node keeps its own guard for the memo key and the
        // later recursion.
        Node starWithGuard = this.deepCopy();
        ((Star) starWithGuard).setGuard(p);

        Map<Integer, IntPair> predicate_environment = new HashMap<>();
        for(int i:environment.keySet()) {
            predicate_environment.put(i, environment.get(i));
        }
        // The order is reversed for backward matching, so that e is still matched first from p,
        // going right to left.
        List<Node> seq = new ArrayList<>();
        if(dir == forward) {
            seq.add(e);
            seq.add(starWithGuard.deepCopy());
            seq.add(rc);
        }else{
            seq.add(rc);
            seq.add(starWithGuard.deepCopy());
            seq.add(e);
        }
        Node lookaheadParser = new Sequence(node_id,seq).flat();
        // resetEnvironment drops the captures that lie inside e, so an iteration does not see
        // values left by an earlier one.
        MatchingResult res3 = lookaheadParser.exec(new Empty(), w, p,resetEnvironment(predicate_environment), dir, inLookarounds);



        boolean cond = !res3.isFailure();
        if(!inLookarounds) cond = cond && res3.getPosition()==full_matching_final_position;

        // When no iteration can be followed by a successful rc, the star matches empty at p.
        if(!cond) {
            MatchingResult tmp = new MatchingResult(p, tmp_environment);
            if(useMemoTable) memoTable.put(key,tmp.deepCopy());
            return tmp;
        }

        Node continuation;
        if(dir == forward) continuation = new Sequence(this.node_id, starWithGuard,rc);
        else continuation = new Sequence(this.node_id, rc,starWithGuard);
        // One real iteration of e, followed by the guarded star and rc; the guard makes any later
        // empty pass through the star fail at p.
        MatchingResult res = e.exec(continuation.flat(), w, p, resetEnvironment(environment), dir, inLookarounds);
        assert(res.getPosition()!=p);
        while(res.getPosition()==p) {
            System.out.println("??? ERROR ERROR ERROR fatal error ここにきたということは私の考えた規則が間違っていたということ Greedy Star の規則が間違っているので修正案を検討すること");
        }
        // If the iteration itself fails, the zero-iteration result at p is used.
        if(res.isFailure()){
            MatchingResult tmp = new MatchingResult(p, tmp_environment);
            if(useMemoTable) memoTable.put(key,tmp.deepCopy());
            return tmp;
        }
        // Matching continues from where the iteration ended, with this star and a flattened rc;
        // the result is cached for the outer position p.
        MatchingResult tmp = exec(rc.flat(), w, res.getPosition(), res.getEnvironment(), dir, inLookarounds);
        if(useMemoTable) memoTable.put(key, tmp.deepCopy());
        return tmp;
    }

    @Override
    public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {

        Set<MatchingResult> ans = new HashSet<>();
        // The guarded copy fails here, as in exec.
        if(guard!=-1&&guard==p) {
            ans.add(MatchingResult.getFailure());
            return ans;
        }

        State key = new State(this, rc, p, environment, dir);
        // The cached set is returned as is, while new entries are stored as deep copies.
        if(execWithHolesMemoTable.containsKey(key)) return execWithHolesMemoTable.get(key);

        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for(int i:environment.keySet()) {
            tmp_environment.put(i, environment.get(i));
        }

        if(quantifier_type=='?'){
            Map<Integer, IntPair> tmp_environment_lazy = new HashMap<>();
            for(int i:environment.keySet()) {
                tmp_environment_lazy.put(i, environment.get(i));
            }

            // Each success of rc alone adds a zero-iteration result at p.
            Set<MatchingResult> tmp_res_lazy = rc.execWithHoles(new Empty(), w, p, tmp_environment_lazy, dir);
            boolean foundFailure = false;
            for(MatchingResult res_lazy:tmp_res_lazy){
                boolean cond = !res_lazy.isFailure();
                if(cond){
                    MatchingResult tmp = new MatchingResult(p, tmp_environment);
                    ans.add(tmp.deepCopy());
                }else{
                    foundFailure = true;
                }
            }
            // When every result of rc succeeded, lazy matching stops at zero iterations; if any
            // result failed, the iteration branch below also runs and adds to ans.
            if(!foundFailure) {
                Set<MatchingResult> copyAns = new HashSet<>();
                for (MatchingResult tmp : ans) {
                    copyAns.add(tmp.deepCopy());
                }
                // The cache gets deep copies, so a caller that changes the returned results does
                // not alter the cached ones.
                execWithHolesMemoTable.put(key, copyAns);
                return ans;
            }
        }


        Node starWithGuard = this.deepCopy();
        ((Star) starWithGuard).setGuard(p);

        Map<Integer, IntPair> predicate_environment = new HashMap<>();
        for(int i:environment.keySet()) {
            predicate_environment.put(i, environment.get(i));
        }
        List<Node> seq = new ArrayList<>();
        if(dir == forward) {
            seq.add(e);
            seq.add(starWithGuard.deepCopy());
            seq.add(rc);
        }else{
            seq.add(rc);
            seq.add(starWithGuard.deepCopy());
            seq.add(e);
        }
        Node lookaheadParser = new Sequence(node_id,seq).flat();
        Set<MatchingResult> tmp_res3 = lookaheadParser.execWithHoles(new Empty(), w, p,resetEnvironment(predicate_environment), dir);

        // Each lookahead outcome is handled on its own: a failure adds the zero-iteration result,
        // a success explores one iteration and the recursion after it.
        for(MatchingResult res3:tmp_res3) {
            boolean cond = !res3.isFailure();
            if (!cond) {
                MatchingResult tmp = new MatchingResult(p, tmp_environment);
                ans.add(tmp.deepCopy());
            }else{

                Node continuation;
                if (dir == forward) continuation = new Sequence(this.node_id, starWithGuard, rc);
                else continuation = new Sequence(this.node_id, rc, starWithGuard);
                Set<MatchingResult> tmp_res = e.execWithHoles(continuation.flat(), w, p, resetEnvironment(environment), dir);
                for (MatchingResult res : tmp_res) {
                    assert (res.getPosition() != p);
                    while (res.getPosition() == p) {
                        System.out.println("??? ERROR ERROR ERROR fatal error ここにきたということは私の考えた規則が間違っていたということ Greedy Star の規則が間違っているので修正案を検討すること");
                    }
                    if (res.isFailure()) {
                        MatchingResult tmp = new MatchingResult(p, tmp_environment);
                        ans.add(tmp.deepCopy());
                    }else{
                        // Every result of the recursion from the iteration's end position is
                        // merged into the answer set.
                        Set<MatchingResult> tmp_tmp = execWithHoles(rc.flat(), w, res.getPosition(), res.getEnvironment(), dir);
                        for(MatchingResult tmp:tmp_tmp) {
                            ans.add(tmp.deepCopy());
                        }
                    }
                } // end of for(res)
            } // end of else
        } // end of for(res3)
        Set<MatchingResult> copyAns = new HashSet<>();
        for(MatchingResult tmp:ans){
            copyAns.add(tmp.deepCopy());
        }
        execWithHolesMemoTable.put(key, copyAns);
        return ans;
    }


    @Override
    public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt) {
        // counter counts calls to encode and is shared across nodes.
        counter++;
        // The guarded copy yields a summary built from EncodeInformation.bot with formula true.
        if(guard!=-1&&guard==p) {
            return new EncodeSummary(EncodeInformation.bot, null, ctx.mkTrue());
        }


        State key = new State(this, rc, p, environment, dir, inLookarounds);
        if(useMemoTable&&encodingMemoTable.containsKey(key)) {
            return encodingMemoTable.get(key);
        }

        // The IntPair values are deep-copied here, unlike in exec, so later changes to the
        // caller's pairs cannot reach the stored environment.
        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for(int i:environment.keySet()) {
            tmp_environment.put(i, environment.get(i).deepCopy());
        }



        BoolExpr phiSlazy = null;
        BoolExpr phiFlazy = null;

        // Lazy case
        if(quantifier_type=='?'){
            Map<Integer, IntPair> tmp_environment_lazy = new HashMap<>();
            for(int i:environment.keySet()) {
                tmp_environment_lazy.put(i, environment.get(i).deepCopy());
            }

            // Succの中に失敗しているものが存在する可能性があるので，そのような場合は削除して足し戻す
            EncodeSummary res_lazy = rc.encode(new Empty(), w, p, tmp_environment_lazy, dir, inLookarounds,ctx,opt);
            // Outside lookarounds, only the successes that extractSucceededFullMatch returns are
            // kept; this is the encoding counterpart of exec's end-position test.
            if(!inLookarounds) {
                List<EncodeInformation> newSucc = SynthesizerCommonTools.extractSucceededFullMatch(res_lazy, w, dir);
                res_lazy.setSucceeds(newSucc);
            }


            // Formulas for rc succeeding or failing when tried at p with no iteration; they are
            // set only in the lazy case.
            phiSlazy = res_lazy.genPhiSucceeds(ctx);
            phiFlazy = res_lazy.genPhiFailures(ctx);
        }

        Node starWithGuard = this.deepCopy();
        ((Star) starWithGuard).setGuard(p);

        Map<Integer, IntPair> predicate_environment = new HashMap<>();
        for(int i:environment.keySet()) {
            predicate_environment.put(i, environment.get(i).deepCopy());
        }
        List<Node> seq = new ArrayList<>();
        if(dir == forward) {
            seq.add(e);
            seq.add(starWithGuard.deepCopy());
            seq.add(rc);
        }else{
            seq.add(rc);
            seq.add(starWithGuard.deepCopy());
            seq.add(e);
        }
        Node lookaheadParser = new Sequence(node_id,seq).flat();
        EncodeSummary resOfLookaheadParser = lookaheadParser.encode(new Empty(), w, p,resetEnvironment(predicate_environment), dir, inLookarounds,ctx,opt);
        // The same full-match filter applies to the lookahead summary, so phiS covers only the
        // ways the lookahead can finish the match.
        if(!inLookarounds) {
            List<EncodeInformation> newSucc = SynthesizerCommonTools.extractSucceededFullMatch(resOfLookaheadParser, w, dir);
            resOfLookaheadParser.setSucceeds(newSucc);
        }
        BoolExpr phiS = resOfLookaheadParser.genPhiSucceeds(ctx);
        BoolExpr phiF = resOfLookaheadParser.genPhiFailures(ctx);


        Node continuation;
        if(dir == forward) continuation = new Sequence(this.node_id, starWithGuard,rc);
        else continuation = new Sequence(this.node_id, rc,starWithGuard);
        // Encodes one real iteration from p, which is followed by the guarded star and rc.
        EncodeSummary tmp = e.encode(continuation.flat(), w, p, resetEnvironment(environment), dir, inLookarounds, ctx,opt);

        assert(quantifier_type!='?'||phiFlazy!=null);

        // Si
        List<EncodeInformation> SdashSAT = new ArrayList<>();
        // Successes that stay at p or whose formula is literally false cannot start a useful
        // further round, so they get no recursive encode.
        for(EncodeInformation info : tmp.getSucceeds()) {
            if(info.getP()==p) continue;
            if(info.getPhi().isFalse()) continue;
            SdashSAT.add(info);
        }

        // Fi
        List<EncodeInformation> Fdash = tmp.getFailures();
        // phiFdash is the formula built from the iteration's failure list and is used in the
        // zero-iteration case.
        BoolExpr phiFdash = tmp.genPhi(Fdash,ctx);

        EncodeSummary res = new EncodeSummary();
        // The zero-iteration environment is copied again so the entry added below does not share
        // IntPair objects with tmp_environment.
        Map<Integer, IntPair> tmp_environment2 = new HashMap<>();
        for(int i:tmp_environment.keySet()) {
            IntPair pair = tmp_environment.get(i);
            tmp_environment2.put(i, new IntPair(pair.fst,pair.snd));
        }

        // lazy: phi = phiSlazy OR (phiFlazy AND phiF) OR (phiFlazy AND phiS AND phiFdash)
        // greedy: phi = phiF OR (phiS AND phiFdash)
        BoolExpr phi;
        // Zero iterations apply when the lookahead fails, or when it succeeds but the real
        // iteration fails; when lazy they also apply when rc alone succeeds, and the other cases
        // then also require phiFlazy.
        if(quantifier_type=='?') phi = Utils.myMkOr(phiSlazy, Utils.myMkOr(Utils.myMkAnd(phiFlazy,phiF,ctx), Utils.myMkAnd(phiFlazy, Utils.myMkAnd(phiS,phiFdash,ctx),ctx),ctx),ctx);
        else phi = Utils.myMkOr(phiF, Utils.myMkAnd(phiS,phiFdash,ctx),ctx);

        res.addSucceeds(new EncodeInformation(p, tmp_environment2, phi));

        // Sも同様
        for(EncodeInformation info : SdashSAT) {
            Map<Integer, IntPair> tmpEnv = info.getEnvironment();
            Map<Integer, IntPair> newEnv = new HashMap<>();
            for(int j:tmpEnv.keySet()){
                newEnv.put(j, tmpEnv.get(j).deepCopy());
            }
            assert(p!=info.getP());
            EncodeSummary tmp2 = encode(rc.flat(), w, info.getP(), newEnv, dir, inLookarounds,ctx,opt);
            List<EncodeInformation> Si = tmp2.getSucceeds();
            for(EncodeInformation infoSi : Si) {
                BoolExpr phi1 = ctx.mkAnd(phiS, info.getPhi());
                phi1 = ctx.mkAnd(phi1, infoSi.getPhi());
                // phiSlazy is non-null only in the lazy case, so this adds the condition that rc
                // alone failed at p.
                if(phiSlazy!=null) phi1 = ctx.mkAnd(phi1, phiFlazy);
                res.addSucceeds(new EncodeInformation(infoSi.getP(), infoSi.getEnvironment(), phi1));
            }
        }

        // A deep copy is cached so later changes to res do not reach the memo table.
        if(useMemoTable) encodingMemoTable.put(key, res.deepCopy());
        return res;
    }


    @Override
    public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, Memoization memo, Context ctx) {
        counter++;
        // The guarded copy stops here with a bot summary and formula true, as in encode.
        if(guard!=-1&&guard==p) {
            return new EncodeSummaryWithAllCaps(EncodeInformationWithAllCaps.bot, null,null, ctx.mkTrue());
        }


        State key = new State(this, rc, p, environment, dir);
        // Caching is still gated by useMemoTable but stored in memo rather than in a node field.
        if(useMemoTable&&memo.hasCache(key)) {
            return memo.getCache(key);
        }

        Map<Integer, IntPair> tmp_environment = new HashMap<>();
        for(int i:environment.keySet()) {
            tmp_environment.put(i, environment.get(i).deepCopy());
        }



        BoolExpr phiSlazy = null;
        BoolExpr phiFlazy = null;

        // Lazy case
        if(quantifier_type=='?'){
            Map<Integer, IntPair> tmp_environment_lazy = new HashMap<>();
            for(int i:environment.keySet()) {
                tmp_environment_lazy.put(i, environment.get(i).deepCopy());
            }

            EncodeSummaryWithAllCaps res_lazy = rc.encodeWithAllCaptures(new Empty(), w, p, tmp_environment_lazy, dir, memo, ctx);

            phiSlazy = res_lazy.genPhiSucceeds(ctx);
            phiFlazy = res_lazy.genPhiFailures(ctx);
        }

        Node starWithGuard = this.deepCopy();
        ((Star) starWithGuard).setGuard(p);

        Map<Integer, IntPair> predicate_environment = new HashMap<>();
        for(int i:environment.keySet()) {
            predicate_environment.put(i, environment.get(i).deepCopy());
        }
        List<Node> seq = new ArrayList<>();
        if(dir == forward) {
            seq.add(e);
            seq.add(starWithGuard.deepCopy());
            seq.add(rc);
        }else{
            seq.add(rc);
            seq.add(starWithGuard.deepCopy());
            seq.add(e);
        }
        Node lookaheadParser = new Sequence(node_id,seq).flat();
        EncodeSummaryWithAllCaps resOfLookaheadParser = lookaheadParser.encodeWithAllCaptures(new Empty(), w, p,resetEnvironment(predicate_environment), dir, memo, ctx);
        BoolExpr phiS = resOfLookaheadParser.genPhiSucceeds(ctx);
        BoolExpr phiF = resOfLookaheadParser.genPhiFailures(ctx);


        Node continuation;
        if(dir == forward) continuation = new Sequence(this.node_id, starWithGuard,rc);
        else continuation = new Sequence(this.node_id, rc,starWithGuard);
        EncodeSummaryWithAllCaps tmp = e.encodeWithAllCaptures(continuation.flat(), w, p, resetEnvironment(environment), dir, memo,ctx);

        assert(quantifier_type!='?'||phiFlazy!=null);

        // Si
        List<EncodeInformationWithAllCaps> SdashSAT = new ArrayList<>();
        for(EncodeInformationWithAllCaps info : tmp.getSucceeds()) {
            if(info.getP()==p) continue;
            if(info.getPhi().isFalse()) continue;
            SdashSAT.add(info);
        }

        // Fi
        List<EncodeInformationWithAllCaps> Fdash = tmp.getFailures();
        BoolExpr phiFdash = tmp.genPhi(Fdash,ctx);

        EncodeSummaryWithAllCaps res = new EncodeSummaryWithAllCaps();
        Map<Integer, IntPair> tmp_environment2 = new HashMap<>();
        for(int i:tmp_environment.keySet()) {
            IntPair pair = tmp_environment.get(i);
            tmp_environment2.put(i, new IntPair(pair.fst,pair.snd));
        }

        // lazy: phi = phiSlazy OR (phiFlazy AND phiF) OR (phiFlazy AND phiS AND phiFdash)
        // greedy: phi = phiF OR (phiS AND phiFdash)
        BoolExpr phi;
        if(quantifier_type=='?') phi = Utils.myMkOr(phiSlazy, Utils.myMkOr(Utils.myMkAnd(phiFlazy,phiF,ctx), Utils.myMkAnd(phiFlazy, Utils.myMkAnd(phiS,phiFdash,ctx),ctx),ctx),ctx);
        else phi = Utils.myMkOr(phiF, Utils.myMkAnd(phiS,phiFdash,ctx),ctx);

        res.addSucceeds(new EncodeInformationWithAllCaps(p, tmp_environment2, new HashMap<>(), phi));

        // Sも同様
        for(EncodeInformationWithAllCaps info : SdashSAT) {
            Map<Integer, IntPair> tmpEnv = info.getEnvironment();
            Map<Integer, IntPair> newEnv = new HashMap<>();
            for(int j:tmpEnv.keySet()){
                newEnv.put(j, tmpEnv.get(j).deepCopy());
            }
            assert(p!=info.getP());
            EncodeSummaryWithAllCaps tmp2 = encodeWithAllCaptures(rc.flat(), w, info.getP(), newEnv, dir, memo,ctx);
            List<EncodeInformationWithAllCaps> Si = tmp2.getSucceeds();
            for(EncodeInformationWithAllCaps infoSi : Si) {
                BoolExpr phi1 = ctx.mkAnd(phiS, info.getPhi());
                phi1 = ctx.mkAnd(phi1, infoSi.getPhi());
                if(phiSlazy!=null) phi1 = ctx.mkAnd(phi1, phiFlazy);
                res.addSucceeds(new EncodeInformationWithAllCaps(infoSi.getP(), infoSi.getEnvironment(),new HashMap<>(), phi1));
            }
        }

        // Simplifying before caching means later hits for this key return the simplified summary.
        if(useEncodeSummarySimpleSimplify) {
            res = EncodeSummaryWithAllCaps.simplify(res, ctx);
        }
        if(useMemoTable) memo.putCache(key, res.deepCopy());
        return res;
    }

    /**
     * Returns a new map without the capture indexes that occur inside e, holding fresh IntPair
     * copies of the other entries. Example: {1:(0,2), 2:(3,4)} with group 2 inside e gives
     * {1:(0,2)}.
     */
    public Map<Integer, IntPair> resetEnvironment(Map<Integer, IntPair> environment) {
        Set<Integer>indexes = e.collectIndexOfCapturingGroups();
        Map<Integer, IntPair> new_environment = new HashMap<>();
        for(int i:environment.keySet()){
            if(indexes.contains(i)) continue;
            IntPair new_pair = new IntPair(environment.get(i).fst, environment.get(i).snd);
            new_environment.put(i, new_pair);
        }
        return new_environment;
    }

    /**
     * Keeps the entries whose formula is satisfiable together with constraint, in their original
     * order. A constraint that simplifies to false returns an empty list without any solver call,
     * and entries whose formula is literally false are skipped.
     */
    public List<EncodeInformation> filterByConstraints(List<EncodeInformation> arr, BoolExpr constraint, Context ctx){
        if(((BoolExpr) constraint.simplify()).isFalse()) return new ArrayList<>();

        List<EncodeInformation> newArr = new ArrayList<>();
        Solver solver = ctx.mkSolver();
        solver.add(constraint);
        for(EncodeInformation info : arr){
            if(info.getPhi().isFalse()) continue;
            // push and pop limit each entry's formula to its own check, so only constraint stays
            // asserted between checks.
            solver.push();
            solver.add(info.getPhi());
            if(solver.check()==Status.SATISFIABLE){
                newArr.add(info);
            }
            solver.pop();
        }
        // The solver is reset after use; it is local to this call.
        solver.reset();

        return newArr;
    }

    @Override
    public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
        return new Star(node_id, e.replaceBadBackreferencesWithFailure(cnt_captures), quantifier_type, guard, modifiedFlag);
    }

    @Override
    public int countCaptures() {
        return e.countCaptures();
    }

    @Override
    public void initCaptureIndex(IntPair p) {
        e.initCaptureIndex(p);
    }

    /**
     * Pre-order numbering: this node takes p.fst, then the counter advances before e is numbered.
     */
    @Override
    public void initNode_id(IntPair p) {
        node_id = p.fst;
        p.fst++;
        e.initNode_id(p);
    }

    @Override
    protected void setHoleIndexPrivateOnly() {
        e.setHoleIndexPrivateOnly();
    }

    /**
     * Adds one when this node's simple class name equals targetClassName, then adds the count from
     * e.
     */
    @Override
    public int countNodes(String targetClassName) {
        int count = 0;
        if(this.getClass().getSimpleName().equals(targetClassName)) count++;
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
    /**
     * index.fst counts the matches of targetName in pre-order, and the match whose count equals
     * index.snd is replaced by a copy of next. Example: index=(0,1) replaces the first Star
     * reached. A match that does not reach the count still lets the walk go on into e.
     */
    @Override
    protected Node replace(String targetName, IntPair index, Node next) {
        if(this.getClass().getSimpleName().equals(targetName)){
            index.fst++;
            if(index.fst==index.snd) return next.deepCopy();
        }
        return new Star(node_id,e.replace(targetName,index,next), quantifier_type, guard, modifiedFlag);
    }

    @Override
    public Node replaceAll(String targetName, Node next) {
        // A matching star is replaced whole, so any matches inside its body are not visited.
        if(this.getClass().getSimpleName().equals(targetName)) return next.deepCopy();
        return new Star(node_id, e.replaceAll(targetName, next), quantifier_type, guard, modifiedFlag);
    }

    @Override
    public void setBoundsAndPriorityOfBoundedRepetitions(int targetHoleId, IntPair range, boolean priority) {
        e.setBoundsAndPriorityOfBoundedRepetitions(targetHoleId, range, priority);
    }

    /**
     * A direct Hole child with the target index is replaced in place by a copy of charClass and
     * the walk stops; otherwise the search goes on below e. This mutates the tree rather than
     * rebuilding it.
     */
    @Override
    public void setCharClassToHole(int targetHoleId, Node charClass) {
        if(e instanceof Hole){
            if(((Hole)e).getIndex()==targetHoleId) {
                e = charClass.deepCopy();
                return;
            }
        }

        e.setCharClassToHole(targetHoleId, charClass);
    }

    /**
     * The counter is advanced before the test, so with p=(0,1) this star itself is returned as a
     * copy.
     */
    @Override
    public Node getSubtree(IntPair p) {
        p.fst++;
        if(p.fst==p.snd) return deepCopy();
        return e.getSubtree(p);
    }

    @Override
    public Node replaceSubtree(IntPair p, Node next) {
        // The same pre-order counting as getSubtree, but a rebuilt tree is returned with the
        // chosen node replaced.
        p.fst++;
        if(p.fst==p.snd) return next.deepCopy();
        return new Star(this.node_id,e.replaceSubtree(p,next), quantifier_type, guard, modifiedFlag);
    }

    @Override
    public Set<Integer> collectIndexOfCapturingGroups(){
        return e.collectIndexOfCapturingGroups();
    }

    @Override
    public Set<Integer> collectIndexOfBackreference(){
        return e.collectIndexOfBackreference();
    }
    @Override
    public Set<String> collectNamesOfCapturingGroupForReplacement() {
        return e.collectNamesOfCapturingGroupForReplacement();
    }

    @Override
    public Map<Integer,Node> collectRegexesWithIndexes(){
        return e.collectRegexesWithIndexes();
    }

    @Override
    public Set<Integer> collectHoleIdOfRepeat(){
        return e.collectHoleIdOfRepeat();
    }

    @Override
    public Set<Integer> collectIndexesOfQuantifierHoles() {
        return e.collectIndexesOfQuantifierHoles();
    }

    @Override
    public Node removeNotUsedCapturingGroups(Set<Integer>usedCaptures){
        return new Star(node_id, e.removeNotUsedCapturingGroups(usedCaptures), quantifier_type, modifiedFlag);
    }

    /**
     * A CapturingGroupForReplacement on the r side is unwrapped first. Stars with the same
     * quantifier compare their bodies; any other pair costs the sum of both tree sizes. Example:
     * a* against a*? costs 2+2=4 when a has size 1.
     */
    @Override
    public int _computeDistance(Node r){
        if(r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())){
            return _computeDistance(((CapturingGroupForReplacement)r).getE());
        }else if(this.getClass().getSimpleName().equals(r.getClass().getSimpleName()) && this.quantifier_type==((Star)r).quantifier_type){
            return e._computeDistance(((Star)r).getE());
        }else{
            return this.treeSize()+r.treeSize();
        }
    }

    @Override
    public int treeSize(){
        // One for this node plus the size of the body.
        return 1+e.treeSize();
    }

    @Override
    public void offAllModifiedFlags(){
        modifiedFlag = false;
        e.offAllModifiedFlags();
    }

    @Override
    public int treeChangeSize(Node after){
        // Only a Star with the same quantifier counts as unchanged here; anything else costs this
        // star's whole tree size.
        if(after instanceof Star && this.quantifier_type==((Star)after).quantifier_type){
           return e.treeChangeSize(((Star)after).getE());
        }else{
            return treeSize();
        }
    }

    @Override
    public int treeRemainSize(){
        // A modified star contributes nothing, including its body; otherwise it counts itself plus
        // what remains of the body.
        if(modifiedFlag){
            return 0;
        }else{
            return e.treeRemainSize()+1;
        }
    }

    @Override
    public Node flat() {
        return new Star(this.node_id, e.flat(), quantifier_type, guard, modifiedFlag);
    }

    @Override
    public Node flatArray() {
        return new Star(this.node_id, e.flatArray(), quantifier_type, guard, modifiedFlag);
    }

    @Override
    public TupleDouble<Node> approximate(ApproximationConfig config){
        Map<Integer, TupleDouble<Node>>memo = config.memo;
        Map<Integer, TupleDouble<Node>>memoTmp = new HashMap<>();
        for(int i:memo.keySet()){
            TupleDouble<Node> tmp = memo.get(i);
            memoTmp.put(i, new TupleDouble<Node>(tmp.fst.deepCopy(),tmp.snd.deepCopy()));
        }
        TupleDouble<Node> res = e.approximate(new ApproximationConfig(memoTmp, config.approximateExpression, config.capturesInTemplate));
        return new TupleDouble<Node>(new Star(node_id, res.fst, quantifier_type, guard, modifiedFlag), new Star(node_id,res.snd, quantifier_type, guard, modifiedFlag));
    }
    @Override
    public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
        // The body works on a copy of appears; afterwards, keys it added that the caller lacked
        // are put into the caller's map as false, and values of existing keys are left as they
        // were.
        Map<Integer, Boolean>appearsM = new HashMap<>();
        for(int i:appears.keySet()){
            appearsM.put(i, appears.get(i));
        }
        Node tmp = e.eliminateBackreferenceByApproximationPart1(appearsM);
        for(int i:appearsM.keySet()){
            if(!appears.containsKey(i)){ // appearsM may have more elements than appears
                appears.put(i,false);
            }
        }
        return new Star(node_id, tmp, quantifier_type, guard, modifiedFlag);
    }

    @Override
    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
        TupleDouble<Node> tmp = e.eliminateBackreferenceByApproximationPart2(map);
        return new TupleDouble<Node>(new Star(node_id, tmp.fst, quantifier_type, guard,modifiedFlag), new Star(node_id, tmp.snd, quantifier_type, guard, modifiedFlag));
    }

    @Override
    public Node removeLookarounds(boolean polarity){
        Node tmp = e.removeLookarounds(polarity);
        return new Star(node_id, tmp, quantifier_type, guard, modifiedFlag);
    }

    @Override
    public boolean hasBackreferenceAsOctal(Set<Integer> capturesInTemplate) {
        return e.hasBackreferenceAsOctal(capturesInTemplate);
    }

    @Override
    public boolean hasCapturingGroup(){
        return e.hasCapturingGroup();
    }

    @Override
    public boolean hasLookarounds(){
        return e.hasLookarounds();
    }

    @Override
    public boolean hasRealWorldExtension() {
        return e.hasRealWorldExtension();
    }

    @Override
    public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex) {
        return e.checkContiguousIndexes(indexesInExamples, previousIndex);
    }

    @Override
    public Node removeRedundant() {

        // Same quantifier twice: (?:(?:a)*)* becomes (?:a)*.
        if(e instanceof Star && this.quantifier_type ==((Star)e).getQuantifier_type()){
            return e.removeRedundant();
        }

        // A greedy star over a lazy star keeps the greedy one over the inner body: (?:(?:a)*?)*
        // becomes (?:a)*.
        if(e instanceof Star && this.quantifier_type ==' ' && ((Star)e).getQuantifier_type()=='?'){
            return new Star(node_id, (((Star) e).getE().removeRedundant()), quantifier_type, guard, modifiedFlag);
        }

        // A greedy star over a capture of a greedy star returns the capture and drops the outer
        // star.
        if(e instanceof CapturingGroup && ((CapturingGroup)e).getE() instanceof Star && ((Star) ((CapturingGroup) e).getE()).getQuantifier_type()==' ' && this.quantifier_type ==' '){
            return e.removeRedundant();
        }

        // Greedy over a captured lazy star, and lazy over a captured lazy star, both drop the
        // capture and the inner star and keep this quantifier over the inner body.
        if(e instanceof CapturingGroup && ((CapturingGroup)e).getE() instanceof Star && ((Star) ((CapturingGroup) e).getE()).getQuantifier_type()=='?' && this.quantifier_type ==' '){
            return new Star(node_id, (((Star) ((CapturingGroup) e).getE()).getE().removeRedundant()), quantifier_type, guard, modifiedFlag);
        }

        if(e instanceof CapturingGroup && ((CapturingGroup)e).getE() instanceof Star && ((Star) ((CapturingGroup) e).getE()).getQuantifier_type()=='?' && this.quantifier_type =='?'){
            return new Star(node_id, (((Star) ((CapturingGroup) e).getE()).getE().removeRedundant()), quantifier_type, guard, modifiedFlag);
        }

        // A lazy star over a greedy star becomes a choice between Empty and the greedy star, Empty
        // listed first.
        if(e instanceof Star && quantifier_type=='?' && ((Star)e).getQuantifier_type() ==' '){
            return new Choice(node_id, new Empty(),e.removeRedundant());
        }

        // The same rewrite when the inner greedy star is wrapped in a capture, which is kept
        // inside the choice.
        if(e instanceof CapturingGroup && ((CapturingGroup)e).getE() instanceof Star && ((Star)((CapturingGroup) e).getE()).getQuantifier_type() ==' ' && this.quantifier_type =='?'){
            return new Choice(node_id, new Empty(),e.removeRedundant());
        }

        // A body that is a Plus with no capturing group loses the Plus: (?:a+)* becomes (?:a)*.
        if(!e.hasCapturingGroup() && e instanceof Plus){
            Node tmp = ((Plus) e).getE();
            return new Star(node_id, tmp.removeRedundant(), quantifier_type, guard, modifiedFlag);
        }

        return new Star(node_id, e.removeRedundant(), quantifier_type, guard, modifiedFlag);
    }
    @Override
    public boolean hasInvalidStructure() {
        // A body that can consume nothing counts as invalid for a star.
        if(e.isNoConsume()) return true;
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
        ptr.increment();
        if(ptr.getPointer()==subTreeId){
            return isNested;
        }else if(ptr.getPointer() > subTreeId){
            return false;
        }else{
            boolean isTarget = (this.getClass().getSimpleName().equals(className));
            return e.isNestedBy(subTreeId, className, ptr , isNested || isTarget);
        }
    }

    @Override
    public boolean isNullableForPureRegexes() {
        // Zero iterations always match, so a star is nullable whatever its body.
        return true;
    }

    /**
     * Each star adds one to the nesting depth of its body.
     */
    @Override
    public int maxStarNestSize() {
        return e.maxStarNestSize()+1;
    }

    @Override
    public boolean isTooManyNestedStars(int nest) {
        // Trips as soon as a star is reached with nest of 1 or more. Example: starting from 0,
        // a*'s body sees 1, and a star inside it gives 1+1=2 and true.
        if(nest+1>=2) return true;
        return e.isTooManyNestedStars(nest+1);
    }

    @Override
    public void countFeatures(Map<String, Integer> counter) {
        String key = getClass().getSimpleName();
        if(quantifier_type=='?') key = "Lazy " + key;
        if(!counter.containsKey(key)) counter.put(key,0);
        int v = counter.get(key);
        counter.put(key, v+1);
        e.countFeatures(counter);
    }

    @Override
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p){
        return e.collectNameOfNamedCaptureWithIndex(p);
    }

    @Override
    public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
        return new Star(node_id, e.convertNamedBackreferenceToBackreference(map), quantifier_type, guard, modifiedFlag);
    }

    @Override
    public Node convertSeqAndChoiceToArraySeqAndArrayChoice(){
        return new Star(node_id, e.convertSeqAndChoiceToArraySeqAndArrayChoice(), quantifier_type, guard,modifiedFlag);
    }

    @Override
    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
        if(insertedNodeIDs.contains(node_id)){
            return new CapturingGroup(node_id,new Star(node_id, e.insertCapturingGroups(insertedNodeIDs), quantifier_type, guard, modifiedFlag), "c" + node_id);
        }else{
            return new Star(node_id, e.insertCapturingGroups(insertedNodeIDs), quantifier_type, guard, modifiedFlag);
        }
    }

    @Override
    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
        if(insertedNodeIDs.containsKey(this.node_id)){
            return new CapturingGroup(node_id,new Star(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), quantifier_type, guard, modifiedFlag), "c" + node_id);
        }else{
            return new Star(node_id, e.insertCapturingGroupsForArrayOperator(insertedNodeIDs), quantifier_type, guard, modifiedFlag);
        }
    }



    @Override
    public Node wrapAllSubExpressionsWithCaptures(int base) {
        return new CapturingGroup(node_id_for_inserted_capturing_group, new Star(node_id,e.deepCopy().wrapAllSubExpressionsWithCaptures(base), quantifier_type, guard, modifiedFlag), base+this.node_id);
    }

    @Override
    public Node toNamedCaptureAndNamedBackreference() {
        return new Star(node_id, e.toNamedCaptureAndNamedBackreference(), quantifier_type, guard, modifiedFlag);
    }


    @Override
    public Map<String, Integer> occurrencesOfEachOperator() {
        Map<String, Integer> count = e.occurrencesOfEachOperator();
        String key =  getClass().getSimpleName() + quantifier_type;
        if(!count.containsKey(key)){
            count.put(key, 0);
        }
        int v = count.get(key);
        count.put(key, v+1);
        return count;
    }

    @Override
    public Node deepCopy() {
        return new Star(this.node_id, e.deepCopy(), this.quantifier_type, this.guard, modifiedFlag);
    }

    public int getUnique_id() {
        return node_id;
    }

    public String toString(){
        // Prints as (?:(?:body)*) with the quantifier char before the last parenthesis, so a lazy
        // star of a prints as (?:(?:a)*?).
        String s = "(?:";
        s += "(?:" + e.toString() + ")*";
        if (quantifier_type!=' ') s += quantifier_type;
        s += ")";
        return s;
    }

    @Override
    public String toStringForRE2j() {
        String s = "(?:";
        s += "(?:" + e.toStringForRE2j() + ")*";
        if (quantifier_type!=' ') s += quantifier_type;
        s += ")";
        return s;
    }

    @Override
    public String toStringForHash() {
        String s = "(?:" + e.toStringForHash() + ")*" + (quantifier_type!=' ' ? quantifier_type:"");
        return s;
    }

    @Override
    public String toStringHighlightedModifiedPart(){
        String s = "";
        if(modifiedFlag){
            s += Console.beginString(31);
        }
        s += "(?:";
        s += "(?:" + e.toStringHighlightedModifiedPart() + ")*";
        if (quantifier_type!=' ') s += quantifier_type;
        s += ")";
        if(modifiedFlag){
            s += Console.endString();
        }
        return s;
    }

    @Override
    public String toStringAsNamedCaptures() {
        return "(?:" + e.toStringAsNamedCaptures() + ")*" + (quantifier_type!=' ' ? quantifier_type:"");
    }

    @Override
    public String toStringWithNodeId(){
        String s = "";
        s += "(?: <" + node_id + "> (?:" + e.toStringWithNodeId() + ")*";
        if (quantifier_type!=' ') s += quantifier_type;
        s += ")";
        return s;
    }

    @Override
    public String toEditDistanceString(){
        String s = e.toEditDistanceString() + "*";
        if (quantifier_type!=' ') s += quantifier_type;
        return s;
    }

    @Override
    public String toTreeString(){
        String s = "(?:";
        s += " ( <" + node_id + "> " + e.toTreeString() + " )* ";
        if (quantifier_type!=' ') s += quantifier_type;
        s += ")";
        return s;
    }
}
