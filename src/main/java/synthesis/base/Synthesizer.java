/*
 * Repairs a regex and its replacement string together by enumeration until a composed pair
 * satisfies the problem's examples. repair checks the problem and calls initialize, which opens
 * the two socket connections, fills the alphabet and records the initial regex and replacement. It
 * then builds one enumerator per side and a Composer. Each loop step feeds the composer the next
 * candidate for each side being repaired, until the composer's check succeeds. Static fields carry
 * per-run state (sockets, profiler, cache) and the Node hat/dollar flags that
 * insertHatAndDollarIfPossible reads.
 */
package synthesis.base;

import com.microsoft.z3.Context;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import regex.ast.ArraySequence;
import regex.ast.AssertionDollar;
import regex.ast.AssertionHat;
import regex.ast.Node;
import regex.ast.Sequence;

import synthesis.NoSolutionException;
import synthesis.Problem;
import synthesis.SynthesizerCommonTools;
import synthesis.constraintgenerators.ConstraintGenerator;

import util.Profiler;
import util.RegexExecutor;
import util.ReplaceExecutor;
import util.TupleDouble;

/**
 * Most state here is static, so each call to repair replaces the sockets, profiler and cache left
 * by the previous call.
 */
public class Synthesizer {

  /**
   * When true, repair numbers each loop step and prints the chosen candidates, their distances and
   * per-phase timings.
   */
  public static boolean debug = true;

  /**
   * Gates every profiler call; profiler is assigned in initialize, which repair runs before any
   * timing is recorded.
   */
  public static boolean profile_on = false;

  /**
   * Reset to an empty set by initialize at the start of every repair.
   */
  public static Set<String> cache;

  /**
   * Connection to RegexExecutor's host and port, shared by the enumerators, pruner and composer;
   * opened in initialize and closed at the end of repair.
   */
  public static Socket socketForTest;
  /**
   * Connection to ReplaceExecutor's host and port, used only to validate and generalize the final
   * answer.
   */
  public static Socket socketForReplace;

  public static Profiler profiler;

  /**
   * Values for the modeOfGeneralization argument of repair: 0 skips generalization, 1 rewrites the
   * regex with generalizeHoleCharSet, 2 calls composer.getSolver.
   */
  public static int generalizationDoNothing = 0;
  public static int generalizationOfREMEDY = 1;
  public static int generalizationOfRFixer = 2;

  /**
   * Returns the (regex, replacement) pair the composer accepts. It throws NoSolutionException
   * before any connection is opened if the problem is invalid, and IOException if either socket
   * fails to connect.
   */
  public TupleDouble<Node> repair(Problem problem,
                  Pruner pruner,
                  ConstraintGenerator constraintGenerator,
                  int modeOfGeneralization) throws NoSolutionException, IOException {
    // sanity check
    if (!problem.isValidProblem()) {
      throw new NoSolutionException("This instance is invalid...");
    }

    int step = 0;
    // Selects which of the two enumerators the loop queries; it may be narrowed to regex-only just
    // below.
    int repairTarget = problem.getRepairTarget();

    long repairStart = System.currentTimeMillis();

    List<Node> components = SynthesizerCommonTools.getComponents();

    Context ctx = new Context(new HashMap<>());

    // Must run before the composer is built, because the composer keeps socketForTest, which
    // initialize creates; it also records the initial regex and replacement that the final size
    // statistics compare against.
    initialize(problem);

    // The problem's own target is updated as well, so later reads of it agree with the local
    // repairTarget.
    if (problem.doNotNeedToRepairReplacement()) {
      System.out.println(" [info] replacement is correct. do not need to repair the replacement.");
      problem.setRepairTarget(Problem.repairRegexOnly);
      repairTarget = Problem.repairRegexOnly;
    }
  
    // Both enumerators are built for every target; the loop only calls the ones the target
    // selects.
    EnumeratorForRegex enumeratorForRegex = new EnumeratorForRegex(new Regex(problem.getRegex()), components, repairTarget);
    EnumeratorForReplacement enumeratorForReplacement = new EnumeratorForReplacement(new Replacement(problem.getReplacement()), components, repairTarget);    
    
    Composer composer = new Composer(pruner, constraintGenerator, problem, socketForTest, ctx);

    // The side that is not repaired is handed to the composer once, unchanged and at distance 0,
    // so each enumerated candidate of the other side has a partner to be composed with.
    if (repairTarget == Problem.repairRegexOnly) {
      composer.addReplacement(new SynthesisState<>(new Replacement(problem.getReplacement()), 0));
    } else if (repairTarget == Problem.repairReplacementOnly) {
      composer.addRegex(new SynthesisState<>(new Regex(problem.getRegex()), 0));
    }
    System.out.println("[***] problem");
    System.out.println(problem);
    System.out.println("===");

    System.out.println(" solvable by pure regex? -> " + problem.satisfySufficientAndNecessaryConditionForPureRegex());

    // These static flags change Node behaviour for the whole run; insertHatAndDollarIfPossible
    // reads them to decide whether to add ^ and $.
    Node.prependHatAssertion = problem.canInsertHatAssertion();
    Node.appendDollarAssertion = problem.canInsertDollarAssertion();
    System.out.println(" can insert ^ ? -> " + Node.prependHatAssertion);
    System.out.println(" can insert $ ? -> " + Node.appendDollarAssertion);

    long profile_st = 0;
    long profile_et = 0;
    boolean result;

    // Each step adds at most one regex and one replacement, then asks the composer whether some
    // pair collected so far satisfies the problem; the loop ends only when check returns true.
    do {
      if (debug) {
        step++;
        System.out.println("[*] Step " + step + ":");
      }

      // Cleared at the start of every step, before this step's candidates are added.
      composer.resetUpdateFlags();
      // 1. enumerate a regex
      long st = System.currentTimeMillis();
      if (repairTarget == Problem.repairRegexAndReplacement || repairTarget == Problem.repairRegexOnly) {
        if (enumeratorForRegex.hasNext()) {
          if (profile_on) {
            profile_st = System.currentTimeMillis();
          }
          // The pruner and the test socket are passed so the enumerator can test candidates before
          // returning one.
          SynthesisState<Regex> regState = enumeratorForRegex.getNext(pruner, problem, socketForTest);
          if (profile_on) {
            profile_et = System.currentTimeMillis();
            profiler.addTimeOfEnumerationRegex(profile_et - profile_st);
          }
          Regex tReg = regState.getValue();
          if (debug) {
            System.out.println(" ** regex = " + tReg + " : dist = " + regState.getDistance());
          }
          composer.addRegex(regState);
        }
      }
      long et = System.currentTimeMillis();
      if (debug) {
        System.out.println("  .. regex getNext time : " + (et-st) + "ms");
      }

      // 2. enumerate a replacement
      st = System.currentTimeMillis();
      if (repairTarget == Problem.repairRegexAndReplacement || repairTarget == Problem.repairReplacementOnly) {
        if (enumeratorForReplacement.hasNext()) {
          if (profile_on) {
            profile_st = System.currentTimeMillis();
          }
          SynthesisState<Replacement> repState = enumeratorForReplacement.getNext(pruner, problem, socketForTest);
          if (profile_on) {
            profile_et = System.currentTimeMillis();
            profiler.addTimeOfEnumerationReplacement(profile_et - profile_st);
          }
          Replacement tRep = repState.getValue();
          if (debug) {
            System.out.println(" ** replacement = " + tRep + " : distance = " + repState.getDistance()); 
          }
          composer.addReplacement(repState);
        }
      }
      et = System.currentTimeMillis();
      if (debug) {
        System.out.println("  .. replacement getNext time : " + (et-st) + "ms");
      }

      // Compose two templates and find a solution.
      st = System.currentTimeMillis();
      result = composer.check();
      et = System.currentTimeMillis();
      if (debug) {
        System.out.println("  .. compose time : " + (et-st) + "ms");
      }
    } while (!result);

    long repairEnd = System.currentTimeMillis();

    long repairTime = repairEnd - repairStart;

    // The pair's fields are mutable; REMEDY-mode generalization below replaces answer.fst in
    // place.
    TupleDouble<Node> answer = composer.getAnswer();
    if (profile_on) {
      profiler.dump();
    }

    System.out.println("Original                : " + SynthesizerCommonTools.initialRegex);
    System.out.println("Answer (regex(R))       : " +  answer.fst);
    System.out.println("Answer (replacement(P)) : " +  answer.snd);
    System.out.println("Repair Time             : " + repairTime + "ms");
    System.out.println("Initial Size            : " + SynthesizerCommonTools.initialRegex.treeSize());
    System.out.println("Final   Size (R)        : " + answer.fst.treeSize());
    System.out.println("Final   Size (P)        : " + answer.snd.treeSize());

    int changedRegex = SynthesizerCommonTools.initialRegex.treeChangeSize(answer.fst);
    int changedReplacent = SynthesizerCommonTools.initialReplacement.treeChangeSize(answer.snd);
    // Held as double so the ratios below use floating-point division; for example, 2 changed nodes
    // in an 8-node regex print 25.0%.
    double originalRegexSize = SynthesizerCommonTools.initialRegex.treeSize();
    double originalReplacementSize = SynthesizerCommonTools.initialReplacement.treeSize();
    System.out.println("Change Size (R)  : " + changedRegex);
    System.out.println("Change Size (P)  : " + changedReplacent);
    System.out.println("Change Ratio (R) : " + changedRegex/originalRegexSize*100+"%");
    System.out.println("Change Ratio (P) : " + changedReplacent/originalReplacementSize*100+"%");

    // Runs the answer on the examples through the replace connection; the following assert only
    // takes effect when the JVM runs with assertions enabled.
    boolean validation = SynthesizerCommonTools.validateAnswer(problem.getRegexDependentStringFunctionType(),
                                                               answer.fst, answer.snd, problem.getExamples(),
                                                               socketForReplace);
    System.out.println("Validation  : " + (validation ? "\ud83d\ude46" : "\ud83d\ude45\u200d"));
    assert validation;

    if (modeOfGeneralization != Synthesizer.generalizationDoNothing) {
      if (modeOfGeneralization == Synthesizer.generalizationOfRFixer) {
        composer.getSolver();
      } else if (modeOfGeneralization == Synthesizer.generalizationOfREMEDY) {
        // generalize by REMEDY's method.
        answer.fst = SynthesizerCommonTools.generalizeHoleCharSet(problem.getRegexDependentStringFunctionType(),
                                                                  answer.fst, answer.snd, problem.getExamples(),
                                                                  socketForReplace);
      } else {
        assert false;
      }

      // The label names the chosen mode; the generalized answer is validated again with the same
      // examples.
      System.out.println("Gener. Answer(" + (modeOfGeneralization == Synthesizer.generalizationOfRFixer ? "RFixer" : (modeOfGeneralization == Synthesizer.generalizationOfREMEDY ? "REMEDY" : "DoNothing")) + "): " + answer.fst);
      validation = SynthesizerCommonTools.validateAnswer(problem.getRegexDependentStringFunctionType(),
                                                               answer.fst, answer.snd,
                                                               problem.getExamples(),
                                                               socketForReplace);
      System.out.println("Validation  : " + (validation ? "\ud83d\ude46" : "\ud83d\ude45\u200d"));
    }

    // Both connections are closed here, so each repair call opens fresh ones in initialize.
    socketForTest.close();
    socketForReplace.close();

    return answer;
  }

  /**
   * Opens both connections, creates a new profiler and rebuilds the alphabet and cache, then
   * stores the problem's regex and replacement as the initial ones.
   */
  private static void initialize(Problem problem) throws IOException {
    socketForTest = new Socket(RegexExecutor.host, RegexExecutor.port);
    socketForReplace = new Socket(ReplaceExecutor.host, ReplaceExecutor.port);

    profiler = new Profiler();

    SynthesizerCommonTools.Sigma = new HashSet<String>();
    cache = new HashSet<>();
    // printable ASCII characters except space
    for(int i = 0x21; i <= 0x7e; i++) {
      char c = (char)i;
      SynthesizerCommonTools.Sigma.add("" + c);
    }

    SynthesizerCommonTools.setInitialRegexAndReplacement(problem.getRegex(),
                                                         problem.getReplacement());

    cache = new HashSet<>();    
  }

  /**
   * Returns a deep copy of t, wrapped as an ArraySequence with ^ in front and/or $ at the end when
   * the Node flags allow it and t does not already start or end with that assertion. For example,
   * with only the hat flag set, a Sequence (a, b) becomes ArraySequence [^, copy]. When nothing is
   * added, the bare copy is returned, not a one-element sequence.
   */
  public static Node insertHatAndDollarIfPossible(Node t) {
    List<Node> nodes = new ArrayList<>();
    if (Node.prependHatAssertion) {
      boolean alreadyHat = false;
      // Only the leftmost element is checked: the left child of a Sequence, index 0 of an
      // ArraySequence, or t itself.
      if (t instanceof Sequence) {
        if (((Sequence)t).getLeft() instanceof AssertionHat) {
          alreadyHat = true;
        }
      } else if (t instanceof ArraySequence) {
        if (((ArraySequence)t).get(0) instanceof AssertionHat) {
          alreadyHat = true;
        }
      } else if (t instanceof AssertionHat) {
        alreadyHat = true;
      }

      if (!alreadyHat) {
        nodes.add(new AssertionHat(0));
      }
    }

    // add a copy of the node
    nodes.add(t.deepCopy());

    if (Node.appendDollarAssertion) {
      boolean alreadyDollar = false;
      if (t instanceof Sequence || t instanceof ArraySequence) {
        // getLastElementOfSequence may yield null, which counts as having no trailing $.
        Node tmp = t.getLastElementOfSequence();
        if (tmp != null && tmp instanceof AssertionDollar) {
          alreadyDollar = true;
        }
      } else if (t instanceof AssertionDollar) {
        alreadyDollar = true;
      }

      if (!alreadyDollar) {
        nodes.add(new AssertionDollar(0));
      }
    }

    if (nodes.size() == 1) {
      // no $ and no ^
      return nodes.get(0);
    } else {
      return new ArraySequence(0, nodes);
    }
  }
}
