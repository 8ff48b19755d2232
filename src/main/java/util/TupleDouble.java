/*
 * Mutable pair holding two public values of the same type.
 */
package util;

public class TupleDouble<T> {
    public T fst, snd;

    public TupleDouble(T fst, T snd) {
        this.fst = fst;
        this.snd = snd;
    }

}
