/*
 * Repairs a regex together with its replacement template by searching over candidate template
 * pairs until one can be filled in to satisfy every example of the problem. Each call to repair
 * opens two sockets, fills the character set Sigma and clears the visited-state cache, all held in
 * static fields, and then runs a search driven by a priority queue. Each polled state first has to
 * pass the pruner's cheap checks. It is then encoded through the constraint generator and checked
 * with a Z3 solver. A satisfying model is turned into concrete nodes, validated over the replace
 * socket and optionally generalized. States that are not solved are widened into new candidates,
 * and each candidate is queued only once.
 */
package synthesis;

import com.microsoft.z3.Context;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import regex.ast.Node;

import synthesis.constraintgenerators.ConstraintGenerator;

import util.RegexExecutor;
import util.ReplaceExecutor;
import util.TupleDouble;

public class Synthesizer {

    /**
     * Gates the per-step trace and the approximation timings; the encode and check times and the
     * final report print even when it is false.
     */
    public static boolean debug = false;

    /**
     * Hash strings of every template pair ever queued during the current repair call, so a pair
     * reached along two paths is explored once; initialize replaces it with an empty set.
     */
    public static Set<String> cache;

    /**
     * Opened by initialize at the start of each repair call. The pruner's checks use
     * socketForTest, answer validation and generalization use socketForReplace, and both are
     * closed before repair returns.
     */
    public static Socket socketForTest;
    public static Socket socketForReplace;

    // definitions for naming generalization modes
    public static int generalizationDoNothing = 0;
    /**
     * Modes are compared by value in repair. With REMEDY the answer regex is rewritten by
     * generalizeHoleCharSet, while RFixer keeps the answer as it is; either mode prints and
     * validates the answer a second time, and DoNothing skips that step.
     */
    public static int generalizationOfREMEDY = 1;
    public static int generalizationOfRFixer = 2;


    /**
     * Returns the first solved (regex, replacement) pair in queue order. The search ends only on a
     * solution or on an empty queue, in which case null is returned after the sockets are closed.
     */
    public TupleDouble<Node> repair(Problem problem, Pruner pruner, ConstraintGenerator constraintGenerator, int modeOfGeneralization) throws NoSolutionException, IOException {
        if (!problem.isValidProblem()) {
            throw new NoSolutionException("This instance is invalid...");
        }
        int step = 0;

        int repairTarget = problem.getRepairTarget();

        long repairStart = System.currentTimeMillis();

        List<Node> components = SynthesizerCommonTools.getComponents();

        Context ctx = null;

        // Must run before the seed state is cached, because it creates the cache and the
        // connections that prune and preTest use.
        initialize(problem);

        PriorityQueue<SynthesisState> Q = new PriorityQueue<>();
        SynthesisState state = new SynthesisState(problem.getRegex(), problem.getReplacement(), problem.getRepairTarget());
        Q.add(state);
        // The seed's hash goes into the cache as well, so an expansion that leads back to the
        // unchanged templates is not queued again.
        cache.add(state.toStringForHash());

        System.out.println("[***] problem");
        System.out.println(problem);
        System.out.println("===");
        System.out.println(" solvable by pure regex? -> " + problem.satisfySufficientAndNecessaryConditionForPureRegex());
        long approTimeST = 0;
        long approTimeET = 0;
        while (!Q.isEmpty()) {
            // The poll order comes from SynthesisState's natural ordering, so the first
            // satisfiable state found is the answer that gets returned.
            SynthesisState state2 = Q.poll();
            step += 1;
            if (debug) {
                System.out.println("[*] Step " + step + ":");
                System.out.println(" + regex-dependent s func   = " + (problem.getRegexDependentStringFunctionType() == RegexDependentStringFunction.replaceFunction? "replace" : "replaceAll"));
                System.out.println(" + template for regex       = " + state2.getTemplateForRegex());
                System.out.println(" + template for replacement = " + state2.getTemplateForReplacement().toStringForReplacementValidation());
                System.out.println(" + repair type              = " + problem.repairTargetToString());
                System.out.println(" + distance                 = " + state2.getDistance());
                System.out.println(" + skip OAM                 = " + state2.getOverApproximationForMembershipSkip());
                System.out.println(" + skip UAM                 = " + state2.getUnderApproximationForMembershipSkip());
                System.out.println(" + skip constraint generation = " + state2.getConstraintGenerationSkip());
            }

            /////////////////////////////////////////////////////
            // check whether a state is satisfied(, and also check by refined condition: second testing conditions)
            // debug flag management is here
            if (debug) {
                System.out.println("-approximate->");
                approTimeST = System.currentTimeMillis();
                // A value of -1 marks a check that has started but has no end time yet; the
                // message near the end of the loop reads this mark.
                approTimeET = -1;
            }
            // States that fail prune skip both the solver and hole expansion, and reach only the
            // add-or-reduce step below.
            if (pruner.prune(state2, problem, socketForTest)) {
                if (debug) {
                    approTimeET = System.currentTimeMillis();
                    System.out.println("<-approximate pass- (" + (approTimeET - approTimeST) + ") ms");
                }
                /////////////////////
                // start pre test
                if (debug) {
                    approTimeST = System.currentTimeMillis();
                    approTimeET = -1;
                    System.out.println("-sigma approximate->");
                }
                // The && short-circuits, so a state flagged to skip constraint generation never
                // runs preTest or the solver, but it is still expanded.
                if ((!state2.getConstraintGenerationSkip()) && pruner.preTest(state2, problem, socketForTest)) {
                    if (debug) {
                        approTimeET = System.currentTimeMillis();
                        System.out.println("<-sigma approximate pass- (" + (approTimeET - approTimeST) + ") ms");
                    }

                    // A fresh Z3 context is made for each solver attempt, and it is closed on both
                    // the satisfiable and the failing path.
                    ctx = new Context(new HashMap());

                    if (debug) {
                        System.out.println("-compute constraints->");
                    }
                    System.out.println("KANARIA");
                    System.out.println(" + template for regex       = " + state2.getTemplateForRegex());
                    System.out.println(" + template for replacement = " + state2.getTemplateForReplacement().toStringForReplacementValidation());
                    System.out.println(" + repair type              = " + problem.repairTargetToString());
                    System.out.println(" + distance                 = " + state2.getDistance());
                    System.out.println("");
                    long s = System.currentTimeMillis();
                    Solver solver = constraintGenerator.computeConstraints(problem.getRegexDependentStringFunctionType(), state2, problem.getExamples(), ctx);
                    long e = System.currentTimeMillis();
                    System.out.println("[ENCODE TIME] " + (e - s) + "[ms]");
                    if (debug) {
                        System.out.println("[ENCODE TIME] " + (e - s) + "[ms]");
                        System.out.println("<-compute constraints pass-");
                    }

                    long s2 = System.currentTimeMillis();
                    // Only SATISFIABLE counts as success; UNSATISFIABLE and UNKNOWN both fall
                    // through to expansion.
                    boolean resp = (solver.check() == Status.SATISFIABLE);
                    long e2 = System.currentTimeMillis();
                    System.out.println("[CHECK TIME] " + (e2 - s2) + "[ms]");
                    if (debug) {
                        System.out.println("[CHECK TIME] " + (e2 - s2) + "[ms]");
                    }

                    if (resp) {
                        // The model of this same solver and context fills the holes, so completion
                        // has to happen before ctx.close().
                        Node answerRegex = SynthesizerCommonTools.completionForRegex(ctx, solver, state2.getTemplateForRegex());
                        Node answerReplacement = SynthesizerCommonTools.completionForReplacement(ctx, solver, state2.getTemplateForReplacement());
                        long repairEnd = System.currentTimeMillis();
                        long repairTime = repairEnd - repairStart;
                        System.out.println("Original                : " + SynthesizerCommonTools.initialRegex);
                        System.out.println("Answer (regex(R))       : " + answerRegex);
                        System.out.println("Answer (replacement(P)) : " + answerReplacement);
                        System.out.println("Repair Time             : " + repairTime + "ms");
                        System.out.println("Distance                : " + state2.getDistance());
                        System.out.println("Initial Size            : " + SynthesizerCommonTools.initialRegex.treeSize());
                        System.out.println("Final   Size (R)        : " + answerRegex.treeSize());
                        System.out.println("Final   Size (P)        : " + answerReplacement.treeSize());
                        int changedRegex = SynthesizerCommonTools.initialRegex.treeChangeSize(answerRegex);
                        int changedReplaceent = SynthesizerCommonTools.initialReplacement.treeChangeSize(answerReplacement);
                        double originalRegexSize = SynthesizerCommonTools.initialRegex.treeSize();
                        double originalReplacementSize = SynthesizerCommonTools.initialReplacement.treeSize();
                        System.out.println("Change Size (R)  : " + changedRegex);
                        System.out.println("Change Size (P)  : " + changedReplaceent);
                        // A percentage of changed tree nodes: for example, 2 changed nodes in an
                        // original tree of 10 nodes gives 2 / 10 * 100 = 20%.
                        System.out.println("Change Ratio (R) : " + (((double) changedRegex) / originalRegexSize * 100) + "%");
                        System.out.println("Change Ratio (P) : " + (((double) changedReplaceent) / originalReplacementSize * 100) + "%");


                        // Runs the completed pair against the problem's examples. The assert only
                        // takes effect when the JVM runs with assertions enabled; otherwise a
                        // failed validation is only printed.
                        boolean validation = SynthesizerCommonTools.validateAnswer(problem.getRegexDependentStringFunctionType(), answerRegex, answerReplacement, problem.getExamples(), socketForReplace);
                        System.out.println("Validation  : " + (validation? "\ud83d\ude46" : "\ud83d\ude45\u200d"));
                        assert validation;

                        // generalization
                        if (modeOfGeneralization != generalizationDoNothing) {
                            // RFixer mode leaves answerRegex unchanged. Any other nonzero mode
                            // reaches assert false and, with assertions off, still goes on to
                            // print and validate.
                            if (modeOfGeneralization == generalizationOfRFixer) {
                                // nothing
                            } else if (modeOfGeneralization == generalizationOfREMEDY) {
                                answerRegex = SynthesizerCommonTools.generalizeHoleCharSet(problem.getRegexDependentStringFunctionType(), answerRegex, answerReplacement, problem.getExamples(), socketForReplace);
                            } else {
                                assert false;
                            }

                            // print again
                            System.out.println("Gener. Answer(" + ((modeOfGeneralization == generalizationOfRFixer)? "RFixer" : ((modeOfGeneralization == generalizationOfREMEDY)? "REMEDY" : "DoNothing")) + "): " + answerRegex);
                            // Validated a second time because generalizeHoleCharSet may have
                            // replaced answerRegex; the answer is returned whatever this result
                            // is.
                            validation = SynthesizerCommonTools.validateAnswer(problem.getRegexDependentStringFunctionType(), answerRegex, answerReplacement, problem.getExamples(), socketForReplace);
                            System.out.println("Validation  : " + (validation? "\ud83d\ude46" : "\ud83d\ude45\u200d"));
                        }

                        socketForTest.close();
                        socketForReplace.close();
                        ctx.close();
                        return new TupleDouble<>(answerRegex, answerReplacement);
                    }
                    // An unsatisfiable or unknown result releases the context, and the state then
                    // goes on to expansion like any other state that passed pruning.
                    ctx.close();
                }

                // The children keep the parent's OAM and UAM skip flags, while the
                // skip-constraint-generation flag comes from each candidate.
                List<Candidate> candidates = SynthesizerCommonTools.expandHoles(state2, components, repairTarget);
                if (debug) {
                    System.out.println("  [?expand] size = " + candidates.size());
                }
                for (Candidate candidate : candidates) {
                    String hash = SynthesisState.toStringForHash(candidate.templateForRegex, candidate.templateForReplacement);
                    // Checked against the full template-pair hash, so a candidate is dropped if
                    // any earlier state had the same pair, even when its flags differ.
                    if (cache.contains(hash)) {
                        continue;
                    }
                    cache.add(hash);
                    Q.add(new SynthesisState(
                            candidate.templateForRegex.deepCopy(),
                            candidate.templateForReplacement.deepCopy(),
                            state2.repairTarget,
                            state2.getOverApproximationForMembershipSkip(),
                            state2.getUnderApproximationForMembershipSkip(),
                            candidate.skipConstraintGeneration
                    ));
                }
            }
            if (debug) {
                // This prints whenever the last timed check has no end time. That covers a failed
                // prune, a failed preTest and a state whose preTest was skipped.
                if (approTimeET < 0) {
                    approTimeET = System.currentTimeMillis();
                    System.out.println(" approximation failed : time ... " + (approTimeET - approTimeST) + "ms");
                }
            }

            // This runs for every polled state, pruned or not, so a state that fails the
            // approximation can still lead to new templates.
            List<Candidate> candidates = SynthesizerCommonTools.addOrReduceHoles(state2, repairTarget);
            if (debug) {
                System.out.println("  [?add] size = " + candidates.size());
            }
            for (Candidate candidate : candidates) {
                String hash = SynthesisState.toStringForHash(candidate.templateForRegex, candidate.templateForReplacement);
                if (cache.contains(hash)) {
                    continue;
                }
                cache.add(hash);
                // Built with the three-argument constructor, so these states do not inherit the
                // parent's skip flags.
                Q.add(new SynthesisState(
                        candidate.templateForRegex.deepCopy(),
                        candidate.templateForReplacement.deepCopy(),
                        state2.repairTarget
                ));
            }
        }
        // Reached only when every queued state has been explored without a satisfiable encoding.
        assert false;
        socketForTest.close();
        socketForReplace.close();
        return null;
    }

    /**
     * Also resets shared static data in SynthesizerCommonTools, so a second repair call overwrites
     * what the first one set up.
     */
    private static void initialize(Problem problem) throws IOException {
        socketForTest = new Socket(RegexExecutor.host, RegexExecutor.port);
        socketForReplace = new Socket(ReplaceExecutor.host, ReplaceExecutor.port);
        SynthesizerCommonTools.Sigma = new HashSet<>();
        cache = new HashSet<>();
        // Sigma: the printable ASCII characters
        for (int i = 0x21; i <= 0x7E; i++) {
            // The loop runs from 0x21 to 0x7E, which gives 94 single-character strings; the space
            // character 0x20 is not included.
            char c = (char)i;
            SynthesizerCommonTools.Sigma.add("" + c);
        }
        // The report's Original, Initial Size and change-size figures are measured against these
        // stored values.
        SynthesizerCommonTools.setInitialRegexAndReplacement(problem.getRegex(), problem.getReplacement());
        cache = new HashSet<>();
    }
}
