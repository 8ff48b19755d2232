/*
 * Integer pair used both as an ordered tuple and as a closed segment [fst, snd]. The containment
 * and overlap checks read it as a segment and expect fst <= snd, which sort() produces. equals,
 * hashCode and compareTo all rely on both fields, so pairs work as map keys and sort by fst, then
 * by snd.
 */
package util;

public class IntPair implements Comparable<IntPair> {
    public int fst, snd;

    public IntPair(int fst, int snd) {
        this.fst = fst;
        this.snd = snd;
    }

    /**
     * Both pairs must already be sorted; the asserts only run when assertions are enabled.
     */
    public boolean isIn(IntPair p) {
        assert this.fst <= this.snd;
        assert p.fst <= p.snd;
        return this.fst <= p.fst && p.snd <= this.snd;
    }

    /**
     * Inclusive at both ends; if fst > snd no value matches.
     */
    public boolean isIn(int p) {
        return this.fst <= p && p <= this.snd;
    }

    /**
     * True only when exactly one endpoint of the shorter segment lies in the longer one. (1,5)
     * with (3,8): 1 is outside and 5 inside, so true. (2,3) inside (1,5): both ends inside, so
     * false. Disjoint segments also give false.
     */
    public boolean hasIntersection(IntPair seg) {
        int len1 = Math.abs(this.snd - this.fst);
        int len2 = Math.abs(seg.snd - seg.fst);
        if(len1 <= len2) {
            return (!seg.isIn(this.fst) && seg.isIn(this.snd)) || (seg.isIn(this.fst) && !seg.isIn(this.snd));
        } else {
            return (!this.isIn(seg.fst) && this.isIn(seg.snd)) || (this.isIn(seg.fst) && !this.isIn(seg.snd));
        }
    }

    public IntPair swap() {
        return new IntPair(this.snd, this.fst);
    }

    public IntPair sort() {
        if (this.fst <= this.snd) return this;
        else return this.swap();
    }

    public IntPair deepCopy() {
        return new IntPair(this.fst, this.snd);
    }

    @Override
    public int compareTo(IntPair o) {                   // For Default Sorting
        if (this.fst == o.fst) {
            return this.snd - o.snd;
        } else {
            return this.fst - o.fst;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IntPair) {
            IntPair tmp = (IntPair) obj;
            return this.fst == tmp.fst && this.snd == tmp.snd;
        }

        return false;
    }

    @Override
    public int hashCode() {
        String key = fst + "," + snd;
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "(" + fst + ", " + snd + ")";
    }
}
