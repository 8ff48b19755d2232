/*
 * Repairs a regex together with its replacement template so that a regex-dependent replace or
 * replaceAll call yields the expected outputs on a problem's examples. The search is best-first:
 * states sit in a priority queue, and each polled state is converted, screened by a pruner, then
 * encoded into Z3 constraints and solved. A satisfiable state is completed into a concrete answer,
 * validated and returned; otherwise its holes are expanded, added or reduced into new states. The
 * static sockets, the seen-state cache and the alphabet in SynthesizerCommonTools are shared
 * state, and initialize must reset them before each search.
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

/**
 * Synthesizer whose states carry several metrics: distance from the input, the number of inserted
 * capturing groups and the number of changed priorities. The queue's ordering comes from the
 * states themselves.
 */
public class MultipleMetricsBasedSynthesizer extends Synthesizer {


    /**
     * Turns on the step-by-step trace. The ENCODE and CHECK timing lines and some template lines
     * print even when it is false.
     */
    public static boolean debug = false;
    /**
     * Hash strings of every state already queued, used to drop duplicates. Built again by
     * initialize for each repair call.
     */
    public static Set<String> cache;
    /**
     * Connection to the RegexExecutor service, passed to the pruner. Opened in initialize and
     * closed when repair ends.
     */
    public static Socket socketForTest;
    /**
     * Connection to the ReplaceExecutor service, used to validate and generalize answers.
     */
    public static Socket socketForReplace;

    /**
     * Values accepted for modeOfGeneralization in repair. Any other value reaches an assert false.
     */
    public static int generalizationDoNothing = 0;
    public static int generalizationOfREMEDY = 1;
    public static int generalizationOfRFixer = 2;

    /**
     * Runs the search until a state's constraints are satisfiable, and returns the completed regex
     * and replacement. It throws NoSolutionException at once for an invalid problem. When the
     * queue empties or the stop template is met, it returns null, or fails an assertion if
     * assertions are enabled.
     */
    @Override
    public TupleDouble<Node> repair(Problem problem , Pruner pruner, ConstraintGenerator constraintGenerator,int modeOfGeneralization) throws NoSolutionException, IOException {
        if (!problem.isValidProblem()) throw new NoSolutionException("This instance is invalid...");
        int step = 0;
        int repairTarget = problem.getRepairTarget();
        long repairStart = System.currentTimeMillis();
        List<Node> components = SynthesizerCommonTools.getComponents();
        Context ctx = null;
        // Must come before any pruner or validator call, because it opens the sockets those calls
        // use.
        initialize(problem);
        PriorityQueue<MultipleMetricsBasedSynthesisState> Q = new PriorityQueue<>();
        MultipleMetricsBasedSynthesisState state =
                new MultipleMetricsBasedSynthesisState(problem.getRegex(), problem.getReplacement(), problem.getRepairTarget(), 0, 0);
        Q.add(state);
        // The seed is cached so that a candidate that rebuilds the input templates with zero added
        // costs is never queued again.
        cache.add(state.toStringForHash());
        System.out.println("@Synthesizer -> multiple metrics");
        System.out.println("[***] problem");
        System.out.println(problem);
        System.out.println("===");
        System.out.println("  -- synthesizer type : multiple metrics based");
        System.out.println(" solvable by pure regex? -> " + problem.satisfySufficientAndNecessaryConditionForPureRegex());

        while (!Q.isEmpty()) {
            MultipleMetricsBasedSynthesisState state1 = Q.poll();
            step++;
            Node regex1 = state1.getTemplateForRegex();
            Node replacement = state1.getTemplateForReplacement();
            TupleDouble<Node> converted =
                    SynthesizerCommonTools.convertCapturingGroupForReplacementToCapturingGroup(regex1, replacement);
            // Capturing groups in the replacement are rewritten into regex capturing groups. This
            // converted pair is the one that is pruned, encoded and completed, while state1 keeps
            // the metrics and the skip flags.
            SynthesisState checkState = new SynthesisState(converted.fst, converted.snd, state1.repairTarget);
            if (debug) {
                System.out.println("[M] Step "+ step + ":");
                System.out.println(" + regex-dependent s func   = " + (problem.getRegexDependentStringFunctionType() == RegexDependentStringFunction.replaceFunction ? "replace" : "replaceAll"));
                System.out.println(" + template for regex       = " + state1.getTemplateForRegex());
                System.out.println(" + template for replacement = " + state1.getTemplateForReplacement().toStringForReplacementValidation());
                System.out.println(" + template (R) regex       = " + checkState.getTemplateForRegex());
                System.out.println(" + template (R) replacement = " + checkState.getTemplateForReplacement().toStringForReplacementValidation());
                System.out.println(" + repair type              = " + problem.repairTargetToString());
                System.out.println(" + (m) distance from input  = " + state1.metricsDistanceFromInput);
                System.out.println(" + (m) # inserted captures  = " + state1.metricsInsertedCaptureNum);
                System.out.println(" + (m) # changed priority   = " + state1.metricsChangedPriorityNum);
                System.out.println(" + skip OAM                 = " + state1.getOverApproximationForMembershipSkip());
                System.out.println(" + skip UAM                 = " + state1.getUnderApproximationForMembershipSkip());
                System.out.println(" + skip constraint generation = " + state1.getConstraintGenerationSkip());
            }
            if (debug) {System.out.println("-approximate->");}
            // A true result means the state passed the approximation checks. Only passing states
            // are encoded and have their holes expanded.
            if (pruner.prune(checkState, problem, socketForTest)) {
                if (debug) {
                    System.out.println("<-approximate pass-");
                    System.out.println("-sigma approximate->");
                }
                // States whose candidate set skipConstraintGeneration bypass the solver but are
                // still expanded below.
                if (!state1.getConstraintGenerationSkip() &&
                        pruner.preTest(checkState, problem, socketForTest)) {
                    if (debug) System.out.println("<-sigma approximate pass-");
                    // Each encoding gets a fresh Z3 context. It is closed on both the satisfiable
                    // path and the unsatisfiable path.
                    ctx = new Context(new HashMap<>());
                    if (debug) System.out.println("-compute constraints->");
                    System.out.println(" + template for regex       = " + state1.getTemplateForRegex());
                    System.out.println(" + template for replacement = " + state1.getTemplateForReplacement().toStringForReplacementValidation());
                    System.out.println(" + repair type              = " + problem.repairTargetToString());
                    System.out.println(" + distance                 = " + state1.getDistance());
                    long s = System.currentTimeMillis();
                    Solver solver = constraintGenerator.computeConstraints(problem.getRegexDependentStringFunctionType(), checkState, problem.getExamples(), ctx);
                    long e = System.currentTimeMillis();
                    System.out.println("+ [ENCODE TIME] " + (e - s) + "[ms]");
                    if (debug) {
                        System.out.println("[ENCODE TIME] " + (e - s) + "[ms]");
                        System.out.println("<-compute constraints pass-");
                    }
                    s = System.currentTimeMillis();
                    // UNKNOWN counts the same as UNSATISFIABLE, so the search moves on.
                    boolean resp = solver.check() == Status.SATISFIABLE;
                    e = System.currentTimeMillis();
                    System.out.println("+ [CHECK TIME] " + (e - s) + "[ms]");
                    if (debug) System.out.println("[CHECK TIME] " + (e - s) + "[ms]");

                    if (resp) {
                        // Holes in the converted templates are filled from the solver's model, so
                        // the answer is built in the same context before that context is closed.
                        Node answerRegex = SynthesizerCommonTools.completionForRegex(ctx, solver, checkState.getTemplateForRegex());
                        Node answerReplacement = SynthesizerCommonTools.completionForReplacement(ctx, solver, checkState.getTemplateForReplacement());
                        long repairEnd = System.currentTimeMillis();
                        long repairTime = (repairEnd - repairStart);
                        {
                            System.out.println("Original                : " + SynthesizerCommonTools.initialRegex);
                            System.out.println("Answer (regex(R))       : " + answerRegex);
                            System.out.println("Answer (replacement(P)) : " + answerReplacement);
                            System.out.println("Repair Time             : " + repairTime + "ms");
                            System.out.println("Distance                : " + state1.getDistance());
                            System.out.println("Initial Size            : " + SynthesizerCommonTools.initialRegex.treeSize());
                            System.out.println("Final   Size (R)        : " + answerRegex.treeSize());
                            System.out.println("Final   Size (P)        : " + answerReplacement.treeSize());
                            int changedRegex = SynthesizerCommonTools.initialRegex.treeChangeSize(answerRegex);
                            int changedReplaceent = SynthesizerCommonTools.initialReplacement.treeChangeSize(answerReplacement);
                            double originalRegexSize = SynthesizerCommonTools.initialRegex.treeSize();
                            double originalReplacementSize = SynthesizerCommonTools.initialReplacement.treeSize();
                            System.out.println("Change Size (R)  : " + changedRegex);
                            System.out.println("Change Size (P)  : " + changedReplaceent);
                            // The divisor is a double, so this is real division. For example, 3
                            // changed nodes out of an original size of 12 gives 25.0%.
                            System.out.println("Change Ratio (R) : " + ((changedRegex/originalRegexSize)*100) + "%");
                            System.out.println("Change Ratio (P) : " + ((changedReplaceent/originalReplacementSize)*100) + "%");
                            boolean validation = SynthesizerCommonTools.validateAnswer(problem.getRegexDependentStringFunctionType(), answerRegex, answerReplacement, problem.getExamples(), socketForReplace);
                            System.out.println("Validation  : " + (validation ? "🙆" : "🙅‍"));
                            // The check applies only when the JVM runs with assertions enabled.
                            // Otherwise a failed validation is just printed.
                            assert validation;
                            // RFixer mode leaves the answer as it is. REMEDY mode widens the hole
                            // character sets through the replace service, and the widened regex is
                            // validated again.
                            if(modeOfGeneralization != generalizationDoNothing ) {
                                if (modeOfGeneralization == generalizationOfRFixer) {
                                    // RFixer mode keeps the answer unchanged
                                }else if(modeOfGeneralization == generalizationOfREMEDY){
                                    answerRegex = SynthesizerCommonTools.generalizeHoleCharSet(problem.getRegexDependentStringFunctionType(), answerRegex, answerReplacement, problem.getExamples(), socketForReplace);
                                }else{
                                    assert false;
                                }
                                System.out.println("Gener. Answer("+(modeOfGeneralization == generalizationOfRFixer ?  "RFixer" :  (modeOfGeneralization == generalizationOfREMEDY ? "REMEDY" : "DoNothing"))+"): " + answerRegex);
                                validation = SynthesizerCommonTools.validateAnswer(problem.getRegexDependentStringFunctionType(), answerRegex, answerReplacement, problem.getExamples(), socketForReplace);
                                System.out.println("Validation  : " + (validation ? "🙆" : "🙅‍"));
                            }

                        }
                        // Both sockets are closed here, which is why each repair call must open
                        // them again through initialize.
                        socketForTest.close();
                        socketForReplace.close();
                        ctx.close();
                        return new TupleDouble<>(answerRegex, answerReplacement);
                    }

                    ctx.close();
                }
                // Hole expansion uses the shared component list and applies only to states that
                // passed pruning.
                List<Candidate> candidates = SynthesizerCommonTools.expandHoles(state1, components, repairTarget);
                if (debug) System.out.println("  [?expand] size = " + candidates.size());
                for (Candidate candidate : candidates) {
                    // Costs add up along the search path. For example, a parent with 1 inserted
                    // group plus a candidate cost of 1 gives 2.
                    int costInsertedCaptureNum = state1.metricsInsertedCaptureNum + candidate.addCostForInsertedCapturingGroup;
                    int costChangedPriorityNum = state1.metricsChangedPriorityNum + candidate.addCostForChangedPriority;
                    // The hash includes both costs, so the same templates reached at different
                    // costs count as separate states.
                    String hash = MultipleMetricsBasedSynthesisState.toStringForHash(candidate.templateForRegex, candidate.templateForReplacement, costInsertedCaptureNum, costChangedPriorityNum);
                    if (cache.contains(hash)) continue;
                    cache.add(hash);
                    // Deep copies keep the queued trees apart from the candidate's trees. The
                    // parent's two approximation skip flags carry over, while the constraint skip
                    // flag comes from the candidate.
                    Q.add(new MultipleMetricsBasedSynthesisState(candidate.templateForRegex.deepCopy(), candidate.templateForReplacement.deepCopy(), state1.repairTarget, costInsertedCaptureNum, costChangedPriorityNum,
                            state1.getOverApproximationForMembershipSkip(), state1.getUnderApproximationForMembershipSkip(), candidate.skipConstraintGeneration));
                }
            }
            // Runs for every polled state, including those the pruner rejected, so the templates'
            // structure can still grow or shrink.
            List<Candidate> candidates = SynthesizerCommonTools.addOrReduceHoles(state1.toSynthesisState(), repairTarget);
            if (debug) System.out.println("  [?add] size = " + candidates.size());
            for (Candidate candidate : candidates) {
                // Drops candidates whose replacement refers to a group the regex template does not
                // define.
                if(SynthesizerCommonTools.hasUnassignedReferenceInReplacement(candidate.templateForRegex , candidate.templateForReplacement)) continue;
                int costInsertedCaptureNum = state1.metricsInsertedCaptureNum + candidate.addCostForInsertedCapturingGroup;
                int costChangedPriorityNum = state1.metricsChangedPriorityNum + candidate.addCostForChangedPriority;
                String hash = MultipleMetricsBasedSynthesisState.toStringForHash(candidate.templateForRegex, candidate.templateForReplacement, costInsertedCaptureNum, costChangedPriorityNum);
                if (cache.contains(hash)) continue;
                cache.add(hash);
                MultipleMetricsBasedSynthesisState newState =
                        new MultipleMetricsBasedSynthesisState(candidate.templateForRegex.deepCopy(), candidate.templateForReplacement.deepCopy(), state1.repairTarget, costInsertedCaptureNum, costChangedPriorityNum);
                Q.add(newState);
            }
            // The search stops once the polled replacement template prints as this fixed text,
            // even if states remain in the queue.
            if(state1.getTemplateForReplacement().toString().equals("@@MyText<(?:(?:□)+)>")){
                break;
            }
        }
        // Reached only when no answer was found. With assertions enabled this throws
        // AssertionError; without them, the sockets are closed and null is returned.
        assert false;
        socketForTest.close();
        socketForReplace.close();
        return null;
    }

    /**
     * Opens both executor sockets, rebuilds the alphabet and the cache, and records the input
     * regex and replacement that later size and change reports compare against.
     */
    private static void initialize(Problem problem) throws IOException {
        socketForTest = new Socket(RegexExecutor.host, RegexExecutor.port);
        socketForReplace = new Socket(ReplaceExecutor.host, ReplaceExecutor.port);
        SynthesizerCommonTools.Sigma = new HashSet<>();
        cache = new HashSet<>();
        // printable ASCII characters without the space
        for (int i = 0x21; i <= 0x7E; i++) {
            // The range 0x21..0x7E gives 94 one-character strings.
            char c = (char) i;
            SynthesizerCommonTools.Sigma.add(c + "");
        }
        // initialRegex and initialReplacement are the baselines for the Original, Size and Change
        // lines printed on success.
        SynthesizerCommonTools.setInitialRegexAndReplacement(problem.getRegex(), problem.getReplacement());
        cache = new HashSet<>();
    }

    public static void main(String[] args) {}
}
