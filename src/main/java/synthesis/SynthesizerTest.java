/*
 * Provides a manual driver that runs the baseline synthesizer on a benchmark directory and prints
 * each repaired regex, replacement and time. It also holds two private scratch routines that try
 * out Z3 bit-vector building and reusing contexts and solvers taken from maps.
 */
package synthesis;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import regex.ast.Node;

import synthesis.base.BaselineSynthesizer;
import synthesis.constraintgenerators.ConstraintGenerator;
import synthesis.constraintgenerators.ConstraintGeneratorForHandlingHoleWithBackreferenceAndCaptureInsertion;

import util.TupleDouble;
import util.Utils;

public class SynthesizerTest {

    public static void main(String[] args) throws ProblemParseException, IOException, NoSolutionException {
        // Runs test on the motivating-example directory, using a relative path that depends on the
        // working directory.
        test("./experiments/dataset/motivating-example/");
    }

    // path: the path of the directory including all benchmarks
    public static void test(String path) throws ProblemParseException, IOException, NoSolutionException {
        // The path must name an existing directory, because listFiles returns null otherwise. The
        // listing order is not defined by File, so the printed index is just a position in this
        // listing.
        File[] files = new File(path).listFiles();
        for (int i = 0; i < files.length; i++) {
            // The index i counts every entry in the listing, including those skipped, so the
            // numbers printed for matching files can have gaps.
            if (files[i].getName().startsWith("000-")) {
                System.out.println("[*] " + i + "-th: (" + files[i].getName() + ")");
                // Names that start with 000- and also end with ~ are reported as SKIP and are not
                // parsed.
                if (files[i].getName().endsWith("~") || files[i].getName().startsWith("skip-")) {
                    System.out.println("  SKIP");
                } else {
                    // create a problem
                    Problem problem = Problem.parseProblem(files[i]);
                    // The assert only runs with assertions enabled; it requires that parsing hands
                    // back an unmodified regex tree.
                    assert !problem.getRegex().isModified();  // modification notice

                    BaselineSynthesizer synthesizer = new BaselineSynthesizer();
                    synthesis.base.Pruner pruner = new synthesis.base.ApproximationPruner();

                    ConstraintGenerator cg = new ConstraintGeneratorForHandlingHoleWithBackreferenceAndCaptureInsertion();
                    long st = System.currentTimeMillis();
                    // Only the DoNothing constant (0) is borrowed from Synthesizer; the repair
                    // itself is BaselineSynthesizer's. The timing covers the whole repair call.
                    TupleDouble<Node> answers = synthesizer.repair(problem, pruner, cg, Synthesizer.generalizationDoNothing);
                    long et = System.currentTimeMillis();

                    String regex1 = answers.fst.toString();
                    // The replacement node is printed in replacement syntax through
                    // toStringForReplacement, not through toString.
                    String replacement = answers.snd.toStringForReplacement();
                    System.out.println("[*] -- answer");
                    System.out.println("     regex       = " + regex1);
                    System.out.println("     replacement = " + replacement);
                    System.out.println("     time        = " + (et - st) + "[ms]");
                }
            }
        }
    }

    /**
     * Builds a 5-bit constant, asserts a masked non-zero condition under a Boolean guard for a
     * series of growing masks, and prints each result and model.
     */
    private static void bitvectorTest() {
        Context ctx = new Context();

        // test
        long st = System.currentTimeMillis();
        int n = 5;
        BitVecExpr ansBit = ctx.mkBVConst("vari", n);
        for (int i = 0; i < n; i++) {
            BitVecExpr bit = Utils.getBitVectorWithOneBit(n, i, ctx);
            System.out.println("** i = " + i);
            for (int j = i; j < n; j++) {
                // A new solver is made on each round, so assertions from earlier masks do not pile
                // up.
                Solver asol = ctx.mkSolver();
                BoolExpr vari = ctx.mkBoolConst("varivari");
                asol.add(ctx.mkImplies(vari, ctx.mkNot(ctx.mkEq(ctx.mkBVAND(ansBit, bit), ctx.mkBV(0, n)))));
                System.out.println("+++ " + asol);
                boolean res = (asol.check() == Status.SATISFIABLE);
                System.out.println("     " + Utils.toBitString(n, bit, ctx) + " : " + res);
                if (res) {
                    System.out.println("         " + asol.getModel());
                }
                // Each round ORs in the vector for position j+1, so the mask for a given i grows
                // by one position per inner round.
                bit = ctx.mkBVOR(bit, Utils.getBitVectorWithOneBit(n, j + 1, ctx));
            }
        }
        long ed = System.currentTimeMillis();
        System.out.println("time = " + (ed - st) + "ms");

        // A 4-bit numeral keeps only the low four bits, so 22 (binary 10110) becomes 6 (binary
        // 0110).
        BitVecExpr bit = ctx.mkBV(22, 4);
        System.out.println("??? = " + Utils.toBitString(4, Utils.getBitVectorWithOneBit(4, 0, ctx), ctx));
        System.out.println("??? = " + Utils.toBitString(4, Utils.getBitVectorWithOneBit(4, 1, ctx), ctx));
        System.out.println("??? = " + Utils.toBitString(4, Utils.getBitVectorWithOneBit(4, 2, ctx), ctx));
        System.out.println("??? = " + Utils.toBitString(4, Utils.getBitVectorWithOneBit(4, 3, ctx), ctx));
        System.out.println("bit = " + Utils.toBitString(4, bit, ctx));
        // Two left shifts by one multiply by 4 modulo 16, so 6 becomes 24 mod 16 = 8 (binary
        // 1000).
        bit = ctx.mkBVSHL(bit, ctx.mkBV(1, 4));
        bit = ctx.mkBVSHL(bit, ctx.mkBV(1, 4));
        System.out.println("bit = " + Utils.toBitString(4, bit, ctx));
        System.out.println("bit = " + bit);
        ed = System.currentTimeMillis();
        // st is not reset, so this time also covers the earlier loop.
        System.out.println("time = " + (ed - st) + "ms");
    }

    /**
     * Checks that a context and solver stored in maps and fetched again can still be used to add
     * constraints.
     */
    private static void contextTest() {
        Map<Integer, Context> mp = new HashMap<>();
        Map<Integer, Solver> mp2 = new HashMap<>();
        Context ctx = new Context(new HashMap());
        long st = System.currentTimeMillis();

        // Only the construction of this second context falls between st and ed.
        ctx = new Context(new HashMap());

        long ed = System.currentTimeMillis();
        System.out.println("-- TIME  = " + (ed - st) + "[ms]");

        BoolExpr a = ctx.mkBoolConst("a");
        BoolExpr b = ctx.mkBoolConst("b");
        BoolExpr c = ctx.mkAnd(a, b);
        // Z3 gives the same constant for the same name and sort, so d is the a inside c, and the
        // check is over a and b with a asserted twice.
        BoolExpr d = ctx.mkBoolConst("a");
        Solver solver = ctx.mkSolver();
        solver.add(c);
        solver.add(d);
        System.out.println("** ans = " + solver.check());

        mp.put(1, ctx);
        mp2.put(1, solver);

        Context newC = mp.get(1);
        Solver solver2 = mp2.get(1);
        // Asserting a = false contradicts the earlier assertions, but the solver is not checked
        // again; only its assertion list is printed.
        solver2.add(newC.mkEq(newC.mkBoolConst("a"), newC.mkFalse()));

        System.out.println("** ans = " + solver2.getAssertions());
        for (BoolExpr b1 : solver2.getAssertions()) {
            System.out.println("  " + b1);
        }

    }
}
