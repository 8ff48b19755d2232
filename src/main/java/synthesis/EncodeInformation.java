/*
 * Holds one encoding result: an integer position p, a map from integer keys to IntPair ranges, and
 * a Z3 Boolean formula phi. When p equals the sentinel bot, toString prints it as ⊥. The
 * constructor copies the map entry by entry, so later edits to the caller's map or pairs do not
 * reach this object. phi, and any map passed to setEnvironment, are stored as references.
 */
package synthesis;

import com.microsoft.z3.BoolExpr;

import java.util.HashMap;
import java.util.Map;

import util.IntPair;

public class EncodeInformation {

    public static final int bot = -12425; // bottom
    public int p;
    public Map<Integer, IntPair> environment;
    public BoolExpr phi;

    /**
     * A null _environment stays null rather than becoming an empty map, and toString then prints
     * it as null.
     */
    public EncodeInformation(int p, Map<Integer, IntPair> _environment, BoolExpr phi) {
        this.p = p;
        Map<Integer, IntPair> tmp_environment = null;
        if (_environment != null) {
            tmp_environment = new HashMap<Integer, IntPair>();
            for (int i : _environment.keySet()) {
                tmp_environment.put(i, _environment.get(i).deepCopy());
            }
        }
        this.environment = tmp_environment;

        this.phi = phi;
    }

    public int getP() {
        return p;
    }

    public Map<Integer, IntPair> getEnvironment() {
        return environment;
    }

    public BoolExpr getPhi() {
        return phi;
    }

    public void setP(int p) {
        this.p = p;
    }

    public void setEnvironment(Map<Integer, IntPair> environment) {
        this.environment = environment;
    }

    public void setPhi(BoolExpr phi) {
        this.phi = phi;
    }

    /**
     * Goes through the constructor, so the map and its pairs are copied again while both instances
     * share the same phi object.
     */
    public EncodeInformation deepCopy() {
        return new EncodeInformation(p, environment, phi);
    }

    @Override
    public String toString() {
        // Example output for p = 3 and one entry 1 -> (0, 2) is [p: 3, env: {1, [0,2)}, φ: <phi>];
        // entries are separated by single spaces in the map's iteration order.
        String s = "[";
        // p
        s += "p: " + ((this.p == bot) ? "⊥" : "" + p) + ", ";

        // environment
        s += "env: ";
        if (this.environment != null) {
            s += "{";
            boolean fst = true;
            for (int i : this.environment.keySet()) {
                if (!fst) s += " ";
                fst = false;
                IntPair pair = this.environment.get(i);
                s += i + ", [" + pair.fst + "," + pair.snd + ")";
            }
            s += "}";
        } else {
            s += "null";
        }

        s += ", ";
        // phi;
        s += "φ: ";
        s += this.phi;

        s += "]";
        return s;
    }

}
