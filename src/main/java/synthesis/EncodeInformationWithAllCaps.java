/*
 * Holds one encoding result with the same position p and formula phi as EncodeInformation, plus a
 * second map, environmentForAllCaps, that keeps an IntPair range per integer key beside the
 * ordinary environment. The constructor copies both maps pair by pair so the new object owns its
 * ranges, while phi is shared. putEnvironmentForAllCaps builds a range from the current p and a
 * given position. Because of that, p must already hold the range's other end when it is called.
 */
package synthesis;

import com.microsoft.z3.BoolExpr;

import java.util.HashMap;
import java.util.Map;

import util.IntPair;

public class EncodeInformationWithAllCaps {
    public static final int bot = -12425; // bottom
    public int p;
    public Map<Integer, IntPair> environment;
    public Map<Integer, IntPair> environmentForAllCaps;
    public BoolExpr phi;

    /**
     * Each map is handled on its own: a null argument leaves that field null, otherwise every
     * IntPair is copied with deepCopy.
     */
    public EncodeInformationWithAllCaps(int p, Map<Integer, IntPair> _environment, Map<Integer, IntPair> _environmentForAllCaps, BoolExpr phi) {
        this.p = p;
        Map<Integer, IntPair> tmp_environment = null;
        if (_environment != null) {
            tmp_environment = new HashMap<Integer, IntPair>();
            for (int i: _environment.keySet()) tmp_environment.put(i, _environment.get(i).deepCopy());
        }
        this.environment = tmp_environment;
        Map<Integer, IntPair> tmp_environmentForAllCaps = null;
        if (_environmentForAllCaps != null) {
            tmp_environmentForAllCaps = new HashMap<Integer, IntPair>();
            for (int i: _environmentForAllCaps.keySet()) tmp_environmentForAllCaps.put(i, _environmentForAllCaps.get(i).deepCopy());
        }       
        this.environmentForAllCaps = tmp_environmentForAllCaps;
        this.phi = phi;
    }

    public int getP() { return p; }
    public Map<Integer, IntPair> getEnvironment() { return environment; }
    public Map<Integer, IntPair> getEnvironmentForAllCaps() { return environmentForAllCaps; }
    public BoolExpr getPhi() { return phi; }
    public void setP(int p) { this.p = p; }
    public void setEnvironment(Map<Integer, IntPair> environment) { this.environment = environment; }
    public void setEnvironmentForAllCaps(Map<Integer, IntPair> environmentForAllCaps) { this.environmentForAllCaps = environmentForAllCaps; }
    public void setPhi(BoolExpr phi) { this.phi = phi; }

    /**
     * Orders the two ends so the smaller comes first: with p = 5, openPosition 2 stores (2, 5) and
     * openPosition 7 stores (5, 7), and equal values give (p, p). The map must be non-null or put
     * throws, and an existing entry for node_id is replaced.
     */
    public void putEnvironmentForAllCaps(int node_id, int openPosition) {
        if (openPosition < p) this.environmentForAllCaps.put(node_id, new IntPair(openPosition, p));
        else this.environmentForAllCaps.put(node_id, new IntPair(p, openPosition));
    }

    /**
     * Goes through the constructor, so both maps and their pairs are fresh copies but phi is the
     * same object.
     */
    public EncodeInformationWithAllCaps deepCopy() {
        return new EncodeInformationWithAllCaps(p, environment, environmentForAllCaps, phi);
    }

    @Override
    public String toString() {
        String s = "[";
        // p
        s += "p: " + ((this.p == bot) ? "⊥" : ""+p) + ", ";
        // environment
        s += "env: ";
        if (this.environment != null) {
            s += "{";
            boolean fst = true;
            for (int i: this.environment.keySet()) {
                if (!fst) s += " ";
                fst = false;
                IntPair pair = this.environment.get(i);
                s += i + ", [" + pair.fst + "," + pair.snd + ")";
            }
            s += "}";
        }        
        else s += "null";

        // The second map is printed in the same {key, [fst,snd)} form as the first, so only the
        // labels tell the two apart.
        s += ", ";
        // environment for open+close pairs of all captures
        s += "env for all caps: ";
        if (this.environmentForAllCaps != null) {
            s += "{";
            boolean fst = true;
            for (int i: this.environmentForAllCaps.keySet()) {
                if (!fst) s += " ";
                fst = false;
                IntPair pair = this.environmentForAllCaps.get(i);
                s += i + ", [" + pair.fst + "," + pair.snd + ")";
            }
            s += "}";
        }        
        else s += "null";

        s += ", ";
        // phi;
        s += "φ: ";
        s += this.phi;

        s += "]";
        return s;
    }
}
