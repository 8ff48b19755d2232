/*
 * Mutable single-int holder whose public field callers read and write directly.
 */
package util;

public class Single {
    public int value;

    public Single(int value) {
        this.value = value;
    }
}
