/*
 * Collects encoding results in two lists, succeeds and failures. Each entry is an
 * EncodeInformation holding p, an environment map from integer keys to IntPair, and a Z3 formula.
 * Entries enter through the constructor or the add methods, which store fresh copies of the
 * environment map and its pairs but share the formula, so later edits to a caller's map don't
 * reach the summary. genPhi folds one list into a single disjunction, and deepCopy rebuilds a
 * summary through the same copying add path.
 */
package synthesis;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.IntPair;

public class EncodeSummary {
    private List<EncodeInformation> succeeds;
    private List<EncodeInformation> failures;

    public EncodeSummary() {
        this.succeeds = new ArrayList<>();
        this.failures = new ArrayList<>();
    }

    /**
     * The entry is sorted by p alone: a p equal to EncodeInformation.bot lands in failures, any
     * other value in succeeds. A null environment stays null rather than becoming an empty map.
     */
    public EncodeSummary(int p, Map<Integer, IntPair> environment, BoolExpr phi) {
        this.succeeds = new ArrayList<>();
        this.failures = new ArrayList<>();

        Map<Integer, IntPair> tmpEnvironment = new HashMap<Integer, IntPair>();
        if (environment == null) {
            tmpEnvironment = null;
        } else {
            for (int i : environment.keySet()) {
                IntPair pair = environment.get(i);
                tmpEnvironment.put(i, new IntPair(pair.fst, pair.snd));
            }
        }

        if (p == EncodeInformation.bot) { // unfortunately when p==-1 it is a successfully match
            this.failures.add(new EncodeInformation(p, tmpEnvironment, phi));
        } else {
            this.succeeds.add(new EncodeInformation(p, tmpEnvironment, phi));
        }

    }

    /**
     * @return the succeeds
     */
    public List<EncodeInformation> getSucceeds() {
        return succeeds;
    }

    /**
     * @return the failures
     */
    public List<EncodeInformation> getFailures() {
        return failures;
    }

    /**
     * Stores the given list itself, not a copy, so later addSucceeds calls append to the caller's
     * list.
     */
    public void setSucceeds(List<EncodeInformation> succeeds) {
        this.succeeds = succeeds;
    }

    public void addSucceeds(EncodeInformation info) {
        add(this.succeeds, info);
    }

    public void addFailures(EncodeInformation info) {
        add(this.failures, info);
    }

    /**
     * Builds a new EncodeInformation with a copied environment and the same p; the BoolExpr is
     * passed through as is, so both entries refer to one formula object.
     */
    public void add(List<EncodeInformation> base, EncodeInformation info) {
        Map<Integer, IntPair> newEnvironment = new HashMap<Integer, IntPair>();
        if (info.getEnvironment() == null) {
            newEnvironment = null;
        } else {
            for (int j : info.getEnvironment().keySet()) {
                IntPair p = info.getEnvironment().get(j);
                newEnvironment.put(j, new IntPair(p.fst, p.snd));
            }
        }
        base.add(new EncodeInformation(info.getP(), newEnvironment, info.getPhi()));
    }

    public void addSucceeds(List<EncodeInformation> S) {
        add(this.succeeds, S);
    }

    public void addFailures(List<EncodeInformation> F) {
        add(this.failures, F);
    }

    /**
     * Applies the same copying as the single-entry add to each element in list order; an empty
     * list adds nothing.
     */
    public void add(List<EncodeInformation> base, List<EncodeInformation> infos) {
        for (EncodeInformation info : infos) {
            Map<Integer, IntPair> tmp = info.getEnvironment();
            Map<Integer, IntPair> newEnvironment = new HashMap<Integer, IntPair>();
            if (tmp == null) {
                newEnvironment = null;
            } else {
                for (int j : tmp.keySet()) {
                    IntPair p = tmp.get(j);
                    newEnvironment.put(j, new IntPair(p.fst, p.snd));
                }
            }
            base.add(new EncodeInformation(info.getP(), newEnvironment, info.getPhi()));
        }
    }

    public BoolExpr genPhiSucceeds(Context ctx) {
        return genPhi(succeeds, ctx);
    }

    public BoolExpr genPhiFailures(Context ctx) {
        return genPhi(failures, ctx);
    }

    /**
     * Returns true as soon as any entry's formula is literally true, skips literal false ones, and
     * chains the rest left to right. Example: formulas [a, false, b, c] give Or(Or(a, b), c); an
     * empty or all-false list gives false.
     */
    public BoolExpr genPhi(List<EncodeInformation> arr, Context ctx) {
        BoolExpr phi = null;
        for (EncodeInformation info : arr) {
            BoolExpr tmp = info.getPhi();
            if (tmp.isTrue()) return ctx.mkTrue();
            if (tmp.isFalse()) continue;
            if (phi == null) {
                phi = tmp;
                continue;
            }
            phi = ctx.mkOr(phi, tmp);
        }
        if (phi == null) return ctx.mkFalse();
        return phi;
    }

    /**
     * The copy's lists and environments are independent of this summary's, but formulas are
     * shared.
     */
    public EncodeSummary deepCopy() {
        EncodeSummary newSummary = new EncodeSummary();
        for (EncodeInformation info: this.succeeds) newSummary.addSucceeds(info); // add() will deep copy "info"
        for (EncodeInformation info: this.failures)  newSummary.addFailures(info); // add() will deep copy "info"
        return newSummary;
    }

    @Override
    public String toString() {
        return "[Succeeds: " + this.succeeds.toString() + ", Failures: " + this.failures.toString() + "]";
    }
}
