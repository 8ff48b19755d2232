/*
 * Collects encoding results as two lists of EncodeInformationWithAllCaps: entries whose p is a
 * real position, and entries whose p is the bot sentinel. Entries come in through the constructor
 * or the add methods, which store fresh copies of the range maps but share the phi formula. genPhi
 * joins the formulas of one list into a disjunction. simplify merges entries that share p and both
 * environments. splitAndUpdateEnvironment moves the ranges of inserted capturing groups out of the
 * environment of successful entries into their all-captures map.
 */
package synthesis;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.CapturingGroup;
import regex.ast.Node;
import regex.matcher.State;

import util.IntPair;
import util.MyPair;

public class EncodeSummaryWithAllCaps {
    /**
     * Entries that ended at a position; splitAndUpdateEnvironment rewrites this list and leaves
     * failures alone.
     */
    private List<EncodeInformationWithAllCaps> succeeds;
    private List<EncodeInformationWithAllCaps> failures;

    public EncodeSummaryWithAllCaps() {
        this.succeeds = new ArrayList<>();
        this.failures = new ArrayList<>();
    }

    /**
     * Builds a summary with exactly one entry, filed as a failure when p equals the bot sentinel
     * and as a success otherwise; null maps stay null in the stored entry.
     */
    public EncodeSummaryWithAllCaps(int p, Map<Integer, IntPair> environment, Map<Integer, IntPair> environmentForAllCaps, BoolExpr phi) {
        this.succeeds = new ArrayList<>();
        this.failures = new ArrayList<>();

        Map<Integer, IntPair> tmpEnvironment = new HashMap<Integer, IntPair>();
        if (environment == null) tmpEnvironment = null;
        else {
            for (int i : environment.keySet()) {
                IntPair pair = environment.get(i);
                tmpEnvironment.put(i, new IntPair(pair.fst, pair.snd));
            }
        }

        Map<Integer, IntPair> tmpEnvironmentForAllCaps = new HashMap<Integer, IntPair>();
        if (environmentForAllCaps == null) tmpEnvironmentForAllCaps = null;
        else {
            for (int i : environmentForAllCaps.keySet()) {
                IntPair pair = environmentForAllCaps.get(i);
                tmpEnvironmentForAllCaps.put(i, new IntPair(pair.fst, pair.snd));
            }
        }

        if (p == EncodeInformationWithAllCaps.bot) { // unfortunately when p==-1 it is a successfully match
            this.failures.add(new EncodeInformationWithAllCaps(p, tmpEnvironment, tmpEnvironmentForAllCaps, phi));
        } else {
            this.succeeds.add(new EncodeInformationWithAllCaps(p, tmpEnvironment, tmpEnvironmentForAllCaps, phi));
        }        
    }

    public List<EncodeInformationWithAllCaps> getSucceeds() { return succeeds; }
    public List<EncodeInformationWithAllCaps> getFailures() { return failures; }
    public void setSucceeds(List<EncodeInformationWithAllCaps> succeeds) { this.succeeds = succeeds; }
    public void setFailures(List<EncodeInformationWithAllCaps> failures) { this.failures = failures; }

    public void addSucceeds(EncodeInformationWithAllCaps info) { add(this.succeeds, info); }
    public void addFailures(EncodeInformationWithAllCaps info) { add(this.failures, info); }

    /**
     * Copies each IntPair into a new map before building the stored entry, so later changes to
     * info's maps or pairs leave base untouched; info's phi is stored as the same object.
     */
    public void add(List<EncodeInformationWithAllCaps> base, EncodeInformationWithAllCaps info) {
        Map<Integer, IntPair> newEnvironment = new HashMap<Integer, IntPair>();
        if (info.getEnvironment() == null) newEnvironment = null;
        else {
            for (int j : info.getEnvironment().keySet()) {
                IntPair p = info.getEnvironment().get(j);
                newEnvironment.put(j, new IntPair(p.fst, p.snd));
            }
        }
        Map<Integer, IntPair> newEnvironmentForAllCaps = new HashMap<Integer, IntPair>();
        if (info.getEnvironmentForAllCaps() == null) newEnvironmentForAllCaps = null;
        else {
            for (int j : info.getEnvironmentForAllCaps().keySet()) {
                IntPair p = info.getEnvironmentForAllCaps().get(j);
                newEnvironmentForAllCaps.put(j, new IntPair(p.fst, p.snd));
            }
        }
        base.add(new EncodeInformationWithAllCaps(info.getP(), newEnvironment, newEnvironmentForAllCaps, info.getPhi()));
    }

    public void addSucceeds(List<EncodeInformationWithAllCaps> S) { add(this.succeeds, S); }
    public void addFailures(List<EncodeInformationWithAllCaps> F) { add(this.failures, F); }

    /**
     * Applies the same copying as the single-entry add to each element of infos in order; an empty
     * list adds nothing.
     */
    public void add(List<EncodeInformationWithAllCaps> base, List<EncodeInformationWithAllCaps> infos) {
        for (EncodeInformationWithAllCaps info: infos) {
            Map<Integer, IntPair> tmp = info.getEnvironment();
            Map<Integer, IntPair> newEnvironment = new HashMap<Integer, IntPair>();
            if (tmp == null) newEnvironment = null;
            else {
                for (int j : tmp.keySet()) {
                    IntPair p = tmp.get(j);
                    newEnvironment.put(j, new IntPair(p.fst, p.snd));
                }
            }
            Map<Integer, IntPair> tmpForAllCaps = info.getEnvironmentForAllCaps();
            Map<Integer, IntPair> newEnvironmentForAllCaps = new HashMap<Integer, IntPair>();
            if (tmpForAllCaps == null) newEnvironmentForAllCaps = null;
            else {
                for (int j : tmpForAllCaps.keySet()) {
                    IntPair p = tmpForAllCaps.get(j);
                    newEnvironmentForAllCaps.put(j, new IntPair(p.fst, p.snd));
                }
            }
            base.add(new EncodeInformationWithAllCaps(info.getP(), newEnvironment, newEnvironmentForAllCaps, info.getPhi()));
        }
    }

    public BoolExpr genPhiSucceeds(Context ctx) { return genPhi(succeeds, ctx); }
    public BoolExpr genPhiFailures(Context ctx) { return genPhi(failures, ctx); }

    /**
     * Returns the disjunction of the list's formulas. A formula that is literally true ends the
     * scan with true, literally false ones are skipped, and if nothing remains the result is
     * false. For example, [a, false, b] gives Or(a, b) and an empty list gives false. Only the
     * literal constants are detected, so a formula equivalent to true but not written as true
     * stays inside the Or. A null phi in the list throws.
     */
    public BoolExpr genPhi(List<EncodeInformationWithAllCaps> arr, Context ctx) {
        BoolExpr phi = null;
        for (EncodeInformationWithAllCaps info: arr) {
            BoolExpr tmp = info.getPhi();
            if (tmp.isTrue()) return ctx.mkTrue();
            if (tmp.isFalse()) continue;
            if (phi == null) phi = tmp;
            else phi = ctx.mkOr(phi, tmp);
        }
        if (phi == null) return ctx.mkFalse();
        else return phi;
    }

    /**
     * Merges entries that agree on p and on both environments, using a key string built from p and
     * State's hash strings of each map, and joins their formulas with Or. For example, two
     * successes with p = 3, equal maps and formulas a and b become one success with Or(a, b). The
     * maps of the first entry seen for a key are kept, and output order follows HashMap iteration,
     * not input order.
     */
    public static EncodeSummaryWithAllCaps simplify(EncodeSummaryWithAllCaps summary, Context ctx) {
        EncodeSummaryWithAllCaps simplified = new EncodeSummaryWithAllCaps();
        Map<String, MyPair<Integer, Map<Integer, IntPair>>> decoder = new HashMap<>();
        Map<String, Map<Integer, IntPair>> decoderFAC = new HashMap<>(); // FAC = for all captures
        Map<String, BoolExpr> phis = new HashMap<>();
        for (EncodeInformationWithAllCaps info: summary.getSucceeds()) {
            int p = info.getP();
            Map<Integer, IntPair> env = info.getEnvironment();
            String hash = p + ":++:" + State.convertEnvironmentToStringForHash(env) + ":--:" + State.convertEnvironmentToStringForHash(info.getEnvironmentForAllCaps());
            BoolExpr phi = info.getPhi();
            if (decoder.containsKey(hash)) {
                BoolExpr tmp = phis.get(hash);
                phis.put(hash, ctx.mkOr(tmp, phi));
            } else {
                decoder.put(hash, new MyPair<Integer, Map<Integer, IntPair>>(p, env));
                decoderFAC.put(hash, info.getEnvironmentForAllCaps());
                phis.put(hash, phi);
            }
        }
        for (String key: decoder.keySet()) {
            MyPair<Integer, Map<Integer, IntPair>> pr = decoder.get(key);
            BoolExpr phi = phis.get(key);
            simplified.addSucceeds(new EncodeInformationWithAllCaps(pr.fst, pr.snd, decoderFAC.get(key), phi));
        }

        // Failures are merged in their own maps, so a success and a failure with the same key
        // never combine.
        Map<String, MyPair<Integer, Map<Integer, IntPair>>> decoder1 = new HashMap<>();
        Map<String, Map<Integer, IntPair>> decoderFAC1 = new HashMap<>(); // FAC = for all captures
        Map<String, BoolExpr> phis1 = new HashMap<>();
        for (EncodeInformationWithAllCaps info: summary.getFailures()) {
            int p = info.getP();
            Map<Integer, IntPair> env = info.getEnvironment();
            String hash = p + ":++:" + State.convertEnvironmentToStringForHash(env) + ":--:" + State.convertEnvironmentToStringForHash(info.getEnvironmentForAllCaps());
            BoolExpr phi = info.getPhi();
            if (decoder1.containsKey(hash)) {
                BoolExpr tmp = phis1.get(hash);
                phis1.put(hash, ctx.mkOr(tmp, phi));
            } else {
                decoder1.put(hash, new MyPair<Integer, Map<Integer, IntPair>>(p, env));
                decoderFAC1.put(hash, info.getEnvironmentForAllCaps());
                phis1.put(hash, phi);
            }
        }
        for (String key: decoder1.keySet()) {
            MyPair<Integer, Map<Integer, IntPair>> pr = decoder1.get(key);
            BoolExpr phi = phis1.get(key);
            simplified.addFailures(new EncodeInformationWithAllCaps(pr.fst, pr.snd, decoderFAC1.get(key), phi));
        }

        return simplified;
    }

    public EncodeSummaryWithAllCaps deepCopy() {
        EncodeSummaryWithAllCaps newSummary = new EncodeSummaryWithAllCaps();
        for (EncodeInformationWithAllCaps info: this.succeeds) newSummary.addSucceeds(info); // add() will deep copy "info"
        for (EncodeInformationWithAllCaps info: this.failures)  newSummary.addFailures(info); // add() will deep copy "info"
        return newSummary;
    }

    /**
     * Only successful entries are changed; failures keep their maps. Every success must have a
     * non-null environment, otherwise the loop below throws.
     */
    public void splitAndUpdateEnvironment(Node reg) {
        List<EncodeInformationWithAllCaps> tmpSucceeds = new ArrayList<>();

        reg.getBaseOfCaptureIndex();
        Set<Integer> insertedCaptureNodeIDs = new HashSet<>();
        Map<Integer, Integer> mpFromIndexToNodeID = new HashMap<>();
        // Visits the subtrees of reg by index from 0 up to treeSize minus one. For each inserted
        // capturing group, it records the group's capture index and the node id of the expression
        // the group wraps.
        for (int i = 0; i < reg.treeSize(); i++) {
            Node node = reg.getSubtree(i);
            // inserted capturing groups carry this marker node id
            if (node instanceof CapturingGroup && ((CapturingGroup)node).node_id == Node.node_id_for_inserted_capturing_group) {
                int index = ((CapturingGroup)node).getIndex();
                insertedCaptureNodeIDs.add(index);
                int theNodeID = ((CapturingGroup)node).getE().node_id;
                mpFromIndexToNodeID.put(index, theNodeID);
            }
        }

        // Splits each success's environment by key. Indices of inserted groups move to the
        // all-captures map under the wrapped expression's node id, and all other indices stay. For
        // example, if group index 2 was inserted around node 7, env {1 -> (0,3), 2 -> (1,2)}
        // becomes env {1 -> (0,3)} and all-caps {7 -> (1,2)}. Any earlier all-captures map is
        // replaced, and the IntPair objects are moved over, not copied.
        for (int i = 0; i < this.succeeds.size(); i++) {
            EncodeInformationWithAllCaps info = this.succeeds.get(i);
            Map<Integer, IntPair> originalEnv = info.getEnvironment();
            Map<Integer, IntPair> env = new HashMap<>();
            Map<Integer, IntPair> envFAC = new HashMap<>();
            for (Integer index: originalEnv.keySet()) {
                if (insertedCaptureNodeIDs.contains(index)) {
                    int theNodeID = mpFromIndexToNodeID.get(index);
                    envFAC.put(theNodeID, originalEnv.get(index));
                } else {
                    env.put(index, originalEnv.get(index));
                }
            }
            // The entry objects are updated in place, so anything else holding these same
            // EncodeInformationWithAllCaps objects sees the new maps.
            info.setEnvironment(env);
            info.setEnvironmentForAllCaps(envFAC);
            tmpSucceeds.add(info);
        }
        this.succeeds = tmpSucceeds;
    }

    @Override
    public String toString() {
        // The lists' toString prints each entry through EncodeInformationWithAllCaps.toString.
        return "[Succeeds: " + this.succeeds.toString() + ", Failures: " + this.failures.toString() + "]";
    }
    
}
