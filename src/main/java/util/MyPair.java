/*
 * Mutable generic pair whose public fields can be reassigned or null.
 */
package util;

public class MyPair<A, B> {
    public A fst;
    public B snd;

    public MyPair(A fst, B snd) {
        this.fst = fst;
        this.snd = snd;
    }
}
