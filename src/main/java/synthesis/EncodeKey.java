/*
 * Pairs a position p with an environment map from integer keys to IntPair ranges. The map is
 * copied pair by pair on construction so the key owns its ranges. isFailure reports whether p
 * equals the bot sentinel, which toString shows as ⊥.
 */
package synthesis;

import java.util.HashMap;
import java.util.Map;

import util.IntPair;

/*
 * EncodeKey = the key value of p and the related environment binds
 */
public class EncodeKey {
    public static final int bot = -12425;
    public int p;
    public Map<Integer, IntPair> environment;

    /**
     * A null _environment is kept as null; setEnvironment, unlike this constructor, stores the
     * given map without copying it.
     */
    public EncodeKey(int p, Map<Integer, IntPair> _environment) {
        this.p = p;
        Map<Integer, IntPair> tmp_environment = null;
        if (_environment != null) {
            tmp_environment = new HashMap<Integer, IntPair>();
            for (int i: _environment.keySet()) tmp_environment.put(i, _environment.get(i).deepCopy());
        }
        this.environment = tmp_environment;
    }

    public int getP() { return p; }
    public Map<Integer, IntPair> getEnvironment() { return environment; }
    public void setP(int p) { this.p = p; }
    public void setEnvironment(Map<Integer, IntPair> environment) { this.environment = environment; }
    public boolean isFailure() { return this.p == bot; }

    public EncodeKey deepCopy() {
        return new EncodeKey(p, environment);
    }

    @Override
    public String toString() {
        // Prints like the information classes but with no formula, for example [p: ⊥, env: null]
        // for a failed key with no environment.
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
        } else s += "null";

        s += "]";
        return s;
    }
}
