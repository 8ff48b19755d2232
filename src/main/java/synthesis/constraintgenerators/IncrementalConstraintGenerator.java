/*
 * Builds synthesis constraints for a regex-and-replacement template pair one example at a time and
 * feeds them into a single Z3 solver. The solver is checked after each step, so an unsatisfiable
 * state stops all further work early. For each example, input positions are scanned from the end
 * toward the start. Where an expected match ends, some regex encoding must match exactly that span
 * and the replacement template must produce the expected partial output; elsewhere, no encoding
 * may match. Replacement holes become Boolean variables gathered in a list shared across examples,
 * and after each example every hole gets an exactly-one constraint over its candidates.
 */
package synthesis.constraintgenerators;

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

import regex.ast.Backreference;
import regex.ast.Char;
import regex.ast.Hole;
import regex.ast.Node;

import synthesis.EncodeInformation;
import synthesis.EncodeSummary;
import synthesis.Example;
import synthesis.SynthesisState;

import util.IntPair;
import util.IntPointer;

/**
 * Holds no state between calls apart from the debug flag; all per-call data lives in locals and in
 * the solver passed along.
 */
public class IncrementalConstraintGenerator extends ConstraintGenerator
{
    /**
     * Only gates timing and trace output on standard out; it never changes the constraints
     * produced.
     */
    private static boolean debug=false;

    public IncrementalConstraintGenerator() {}

    /**
     * The returned solver is the whole result: a failure anywhere is signalled by leaving a
     * literal false in it, so its status is what callers see.
     */
    @Override
    public Solver computeConstraints(int positionMode, SynthesisState state, List<Example> examples, Context ctx)
    {
        Node regex=state.getTemplateForRegex();
        Node replacement=state.getTemplateForReplacement();
        // The largest capturing-group index in the regex, or 0 when there are none, is passed to
        // replaceBadBackreferencesWithFailure below.
        int maxCaptureNum=0;
        Set<Integer> indexes=regex.collectIndexOfCapturingGroups();
        for (Integer i : indexes)
        {
            maxCaptureNum=Math.max(i,maxCaptureNum);
        }


        Node simple=regex.removeRedundant();
        simple=simple.replaceBadBackreferencesWithFailure(maxCaptureNum);


        // removeRedundant is applied repeatedly until the toStringForHash text of one pass equals
        // that of the previous pass, giving a fixpoint of the simplification.
        String pre=simple.toStringForHash();
        while (true)
        {
            simple=simple.removeRedundant();
            String nex=simple.toStringForHash();
            if (pre.equals(nex)) break;
            pre=nex;
        }
        regex=simple;
        if (debug) System.out.println(" ---? simplified regex = "+regex);

        Solver solver=ctx.mkSolver();

        // If any example fails satisfyRemainingStringsAreSameCondition, the solver holds only
        // false and is returned before any encoding work.
        for (Example example : examples)
        {
            if (!example.satisfyRemainingStringsAreSameCondition())
            {
                solver.add(ctx.mkFalse());
                return solver;
            }
        }

        // Shared by every computeConstraintsForExample call, so it accumulates hole variables,
        // possibly repeated, from all examples so far; the grouping below rebuilds the exactly-one
        // constraints over all of them after each example.
        List<BoolExpr> variableList=new ArrayList<BoolExpr>();
        for (Example example : examples)
        {
            if (debug) System.out.println("[+] example = "+example.getOriginalWord());
            long start=System.currentTimeMillis();
            BoolExpr tmp=computeConstraintsForExample(positionMode,regex,replacement,example,variableList,solver,ctx);
            long end=System.currentTimeMillis();
            if (debug) System.out.println("  [TIME] encode time of an example = "+(end-start)+"[ms]");
            if (debug)
            {
            }

            // The reset discards the per-position constraints that computeConstraintsForExample
            // already added, so the returned solver holds just false.
            if (tmp.isFalse())
            {
                solver.reset();
                solver.add(ctx.mkFalse());
                return solver;
            }

            // The same hole-and-character variable can appear many times in variableList, so names
            // already seen are skipped to keep each variable once in its group.
            Set<String> usedVariable=new HashSet<String>();
            Map<String,List<BoolExpr>> prefixVariableMap=new HashMap<String,List<BoolExpr>>();
            for (BoolExpr variable : variableList)
            {
                // The first and last characters of the printed form are dropped to get the name;
                // the remaining name must contain '^', or the prefix substring call throws.
                String name=variable.toString();
                name=name.substring(1,name.length()-1);
                if (usedVariable.contains(name)) continue;
                usedVariable.add(name);
                String prefix=name.substring(0,name.indexOf("^"));
                if (!prefixVariableMap.containsKey(prefix))
                    prefixVariableMap.put(prefix,new ArrayList<BoolExpr>());
                prefixVariableMap.get(prefix).add(variable);
            }

            // each hole of the replacement takes exactly one of its candidate characters
            for (String key : prefixVariableMap.keySet())
            {
                List<BoolExpr> variables=prefixVariableMap.get(key);
                int[] coefs=new int[variables.size()];
                for (int j = 0; j < coefs.length; j++)
                    coefs[j]=1;
                BoolExpr[] variablesArray=variables.toArray(new BoolExpr[coefs.length]);
                solver.add(ctx.mkPBEq(coefs,variablesArray,1));
            }

            // tmp restates, as one conjunction, the per-position constraints the example pass
            // already added, now alongside the new exactly-one constraints.
            solver.add(tmp);
            long s=System.currentTimeMillis();
            // An unsatisfiable result returns at once, leaving later examples unencoded.
            if (solver.check() == Status.UNSATISFIABLE)
            {
                if (debug)
                {
                    long e=System.currentTimeMillis();
                    System.out.println("??? [INC STOP TIME : REPLACEMENT ONCE] "+(e-s)+"[ms]");
                }
                return solver;
            }
            else
            {
                if (debug)
                {
                    long e=System.currentTimeMillis();
                    System.out.println("??? [INC TIME] "+(e-s)+"[ms]");
                }
            }
        }
        return solver;
    }

    /**
     * Returns the conjunction of one constraint per visited position, or literal false once any
     * position cannot be satisfied. Each nontrivial per-position constraint is also added to the
     * solver and checked, so a conflict with earlier examples shows up at the first position that
     * causes it.
     */
    private BoolExpr computeConstraintsForExample(int positionMode,Node regex,Node replacement,Example example,List<BoolExpr> variableList,Solver solver,Context ctx)
    {
        BoolExpr constraints=null;
        String w=example.getInput();
        int n=w.length();

        int openPosition=-1000000;
        // Expected outputs are consumed last to first, matching the right-to-left scan, so the
        // index starts at the last input position and drops by one per handled match.
        int ptrOfTarget=example.getInputPositions().size()-1;
        boolean foundFirst=false;
        // Trace: with n = 5 and one match from open 2 to close 4, i = 5 and 4 are encoded as
        // non-matching starts (skipped in mode 0). At i = 3, close 4 is seen at i+1 and encoding
        // starts from 2. i is then set to 2 and the decrement resumes at 1.
        for (int i = n; i >= 0; i--)
        {
            if (debug) System.out.println("  [*] "+i+"-th: "+"("+i+"/"+n+")");
            long start=System.currentTimeMillis();
            BoolExpr constraint=null;
            boolean isClosePosition=false;
            boolean isEpsilonInput=false;
            int closePosition=-100000;
            EncodeSummary summary;
            // An empty expected match at i is both open and close, so encoding starts at i and the
            // index is not moved afterwards.
            if (example.isEpsilonInputPosition(i))
            {
                isEpsilonInput=true;
                isClosePosition=true;
                openPosition=i;
                if (debug) System.out.println("  [ε] "+example.getInput()+" : i = "+openPosition);
                summary=regex.encode(example,openPosition,ctx);
            }
            else if (example.isNotEpsilonInputClosePosition(i+1 ))
            {
                isClosePosition=true;
                openPosition=example.getCorrespondingInputOpenPosition(i+1);
                if (debug) System.out.println("  [+] "+example.getInput()+" : i = "+openPosition);
                summary=regex.encode(example,openPosition,ctx);
            }
            else
            {
                // In position mode 0, nothing is encoded until the rightmost expected match is
                // handled, so positions to its right get no non-matching constraint.
                if (positionMode==0&&!foundFirst) continue;
                if (debug) System.out.println("  [-] "+example.getInput()+" : i = "+i);
                openPosition=-10000000;
                summary=regex.encode(example,i,ctx);
            }

            List<EncodeInformation> succeeds=summary.getSucceeds();
            if (debug)
            {
                long end=System.currentTimeMillis();
                System.out.println("    [..] encode time of one position = "+(end-start)+"[ms]");
            }
            if (isClosePosition)
            {
                // A close position with no successful encoding at all makes the whole example
                // unsatisfiable.
                if (succeeds.isEmpty())
                {
                    return ctx.mkFalse();
                }

                foundFirst=true;
                closePosition=example.getCorrespondingInputClosePosition(openPosition);
                for (EncodeInformation info : succeeds)
                {
                    // Only encodings ending exactly at the expected close position count; matches
                    // of other lengths are ignored.
                    if (info.getP()!=closePosition) continue;
                    Map<Integer,IntPair> environment=info.getEnvironment();
                    Map<Integer,String> stringEnvironment=new HashMap<Integer,String>();
                    // Each capture span becomes its substring for backreference comparison; e.g.
                    // group 1 at (1,3) of "xaby" gives "ab".
                    for (Integer key : environment.keySet())
                    {
                        IntPair body=environment.get(key);
                        stringEnvironment.put(key,example.getInput().substring(body.fst,body.snd));
                    }

                    assert(ptrOfTarget>=0);
                    BoolExpr constraintForReplacement=computeConstraintsForReplacement(replacement,stringEnvironment,example,ptrOfTarget,variableList,ctx);
                    // Candidates whose replacement cannot yield the expected partial output are
                    // dropped; the rest are joined by Or, each paired with its own match
                    // condition.
                    if (constraintForReplacement.isFalse()) continue;

                    BoolExpr constraintForRegAndRep=ctx.mkAnd(info.getPhi(),constraintForReplacement);

                    if (constraint==null)
                        constraint=constraintForRegAndRep;
                    else
                        constraint=ctx.mkOr(constraint,constraintForRegAndRep);
                }
                if (constraint==null)
                {
                    return ctx.mkFalse();
                }
                // Adding and checking here lets an early conflict stop the scan before the
                // remaining positions are encoded.
                solver.add(constraint.simplify());
                long s=System.currentTimeMillis();
                if (solver.check() == Status.UNSATISFIABLE)
                {
                    if (debug)
                    {
                        long e=System.currentTimeMillis();
                        System.out.println("??? [INC STOP TIME : POSITIVE] "+(e-s)+"[ms]");
                    }
                    return ctx.mkFalse();
                }
                else
                {
                    if (debug)
                    {
                        long e=System.currentTimeMillis();
                        System.out.println("??? [INC TIME] "+(e-s)+"[ms]");
                    }
                }

                // For a nonempty match the index jumps to its open position, and the loop's
                // decrement resumes just left of it.
                if (!isEpsilonInput) i=openPosition;
                ptrOfTarget--;
            }
            else
            {
                if (succeeds.isEmpty())
                {
                    // Nothing can match from here, so the requirement holds trivially and the
                    // solver is neither extended nor checked.
                    constraint=ctx.mkTrue();
                }
                else
                {
                    for (EncodeInformation info : succeeds)
                    {
                        assert(info.getPhi()!=null);
                        if (constraint==null)
                            constraint=info.getPhi();
                        else
                            constraint=ctx.mkOr(constraint,info.getPhi());
                    }
                    // Negating the Or of all success conditions forbids every way the regex could
                    // match starting at this position.
                    constraint=ctx.mkNot(constraint);
                    solver.add(constraint);
                    long s=System.currentTimeMillis();
                    if (solver.check() == Status.UNSATISFIABLE)
                    {
                        if (debug)
                        {
                            long e=System.currentTimeMillis();
                            System.out.println("??? [INC STOP TIME : NEGATIVE] "+(e-s)+"[ms]");
                        }
                        return ctx.mkFalse();
                    }
                    else
                    {
                        if (debug)
                        {
                            long e=System.currentTimeMillis();
                            System.out.println("??? [INC TIME] "+(e-s)+"[ms]");
                        }
                    }
                }
            }
            if (debug)
            {
            }
            assert(constraint!=null);
            // The literal false returned here is what the caller tests with isFalse.
            if (constraint.isFalse()) return constraint;

            if (constraints==null)
                constraints=constraint;
            else
                constraints=ctx.mkAnd(constraints,constraint);
        }
        // With no visited positions the result is true.
        return constraints==null?ctx.mkTrue():constraints;
    }

    /**
     * Flattens the replacement template into a node list, after calling initHoleIndex on it. It
     * then matches the list against the targetId-th expected partial output, with both pointers
     * starting at 0.
     */
    private static BoolExpr computeConstraintsForReplacement(Node templateForReplacement,Map<Integer,String> environment,Example example,int targetId,List<BoolExpr> variableList,Context ctx)
    {
        String outputTarget=example.getIthPartialOutput(targetId);
        templateForReplacement.initHoleIndex();
        List<Node> seq=fromTemplateForReplacementToList(templateForReplacement);
        BoolExpr constraint=computeConstraintsForReplacement(seq,new IntPointer(0),environment,outputTarget,new IntPointer(0),variableList,ctx);
        return constraint;
    }

    /**
     * Steps through nodes and output via shared IntPointers, one node per call; no step branches,
     * so the result is false or a conjunction with one variable per Hole. Example: [Char 'x',
     * Hole, Backreference 1], group 1 = "ab", output "xqab" consumes 'x', binds the hole to 'q',
     * consumes "ab", ends at both ends.
     */
    private static BoolExpr computeConstraintsForReplacement(List<Node> seq,IntPointer ptrOfReplacement,Map<Integer,String> environment,String outputTarget,IntPointer ptrOfOutput,List<BoolExpr> variableList,Context ctx)
    {
        // Success needs template and output to run out together; leftover output with no nodes
        // left fails.
        if (ptrOfReplacement.getPointer()>=seq.size()&&ptrOfOutput.getPointer()>=outputTarget.length())
            return ctx.mkTrue();
        else if (ptrOfReplacement.getPointer()>=seq.size())
            return ctx.mkFalse();
        else if (seq.isEmpty())
        {
            if (ptrOfOutput.getPointer()>=outputTarget.length())
                return ctx.mkTrue();
            return ctx.mkFalse();
        }
        Node cur=seq.get(ptrOfReplacement.getPointer());
        ptrOfReplacement.increment();
        if (cur instanceof Char)
        {
            // A literal character must equal the next output character exactly.
            if (ptrOfOutput.getPointer()<outputTarget.length()&&outputTarget.charAt(ptrOfOutput.getPointer())==((Char)cur).getC())
            {
                ptrOfOutput.increment();
                return computeConstraintsForReplacement(seq,ptrOfReplacement,environment,outputTarget,ptrOfOutput,variableList,ctx);
            }

            return ctx.mkFalse();
        }
        else if (cur instanceof Backreference)
        {
            int index=((Backreference)cur).getIndex();
            // Index -1 or a group absent from the environment supplies no text, so this candidate
            // fails.
            if (index==-1)
            {
                return ctx.mkFalse();
            }
            else
            {
                if (!environment.containsKey(index)) return ctx.mkFalse();
                String text=environment.get(index);
                // The captured text must occur at the output pointer; at the end of output only
                // empty text fits. E.g. "ab" against remaining "abz" advances by 2.
                if ((ptrOfOutput.getPointer()>=outputTarget.length()&&text.isEmpty())||(ptrOfOutput.getPointer()<outputTarget.length()&&outputTarget.startsWith(text,ptrOfOutput.getPointer())))
                {
                    ptrOfOutput.incrementBy(text.length());
                    return computeConstraintsForReplacement(seq,ptrOfReplacement,environment,outputTarget,ptrOfOutput,variableList,ctx);
                }
                return ctx.mkFalse();
            }
        }
        else if (cur instanceof Hole)
        {
            // A hole consumes exactly one output character and is tied to a variable for that hole
            // producing that character; a hole cannot stand for empty text.
            if (ptrOfOutput.getPointer()<outputTarget.length())
            {
                int holeId=((Hole)cur).getIndex();
                char c=outputTarget.charAt(ptrOfOutput.getPointer());
                ptrOfOutput.increment();
                BoolExpr variable=mkBoolConstForReplacementC(holeId,c,ctx);
                BoolExpr constraint=computeConstraintsForReplacement(seq,ptrOfReplacement,environment,outputTarget,ptrOfOutput,variableList,ctx);
                // Recorded after the rest is processed, even when that rest is false, so
                // variableList can hold variables of rejected candidates.
                variableList.add(variable);
                return ctx.mkAnd(variable,constraint);
            }
            else
            {
                return ctx.mkFalse();
            }
        }
        else
        {
            assert(false);
        }
        System.err.println("[ERROR] something wrong in constructTheTemplate");
        return null;
    }
}
