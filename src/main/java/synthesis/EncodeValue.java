/*
 * Holds the environment for one test input string: a map from each capture group number (with 0
 * for the whole match, $0) to its position pair, and a Z3 boolean formula encoding that
 * environment. The constructor and deepCopy rebuild the map entry by entry, while the formula
 * reference is stored as given.
 */
package synthesis;

import com.microsoft.z3.BoolExpr;

import java.util.HashMap;
import java.util.Map;

import util.IntPair;

public class EncodeValue {
    // 引数の値のエンコーディングのうち，Position (Int) をエンコードするときに使うもの．
    //  - この環境における各キャプチャグループ (+ $0) のposition pair のマップ．
    public Map<Integer, IntPair> environmentForAllCaps;
    // 1つのテスト入力文字列における環境のためのエンコーディング．
    public BoolExpr phi;

    //========================= コンストラクタ =========================//
    public EncodeValue(Map<Integer, IntPair> _environmentForAllCaps, BoolExpr phi){
        // A null map stays null rather than becoming empty, and toString then prints "null";
        // otherwise each pair is passed through IntPair.deepCopy into a new HashMap, so later puts
        // on the caller's map do not reach this one.
        Map<Integer, IntPair> tmp_environmentForAllCaps = null;
        if (_environmentForAllCaps != null) {
            tmp_environmentForAllCaps = new HashMap<>();
            for (int i : _environmentForAllCaps.keySet()) {
                tmp_environmentForAllCaps.put(i, _environmentForAllCaps.get(i).deepCopy());
            }
        }
        this.environmentForAllCaps = tmp_environmentForAllCaps;
        this.phi = phi;
    }

    //========================= getter-setter =========================//
    public Map<Integer, IntPair> getEnvironmentForAllCaps() { return this.environmentForAllCaps; }
    public BoolExpr getPhi() { return this.phi; }

    /**
     * Stores the given map itself, without the per-entry copy the constructor makes.
     */
    public void setEnvironmentForAllCaps(Map<Integer, IntPair> environmentForAllCaps) { this.environmentForAllCaps = environmentForAllCaps; }
    public void setPhi(BoolExpr phi) { this.phi = phi; }

    //========================= deepCopy =========================//
    public EncodeValue deepCopy() {
        // Goes through the constructor, so the map is rebuilt but the same phi object is shared by
        // both instances.
        return new EncodeValue(this.environmentForAllCaps, this.phi);
    }

    @Override
    public String toString() {
        String s = "[";

        s += "env for all caps: ";
        if (environmentForAllCaps != null) {
            s += "{";
            boolean fst = true;
            // Entries follow HashMap iteration order, and each pair prints half-open; for example
            // {0 -> (0,5), 1 -> (2,4)} may print as {0, [0,5) 1, [2,4)}.
            for (int i : environmentForAllCaps.keySet()) {
                if (! fst) s += " ";
                fst = false;
                IntPair pair = environmentForAllCaps.get(i);
                s += i + ", [" + pair.fst + "," + pair.snd + ")";
            }
            s += "}";
        } else {
            s += "null";
        }
        s += ", ";
        s += "φ: ";
        s += phi;

        s += "]";
        return s;
    }

}
