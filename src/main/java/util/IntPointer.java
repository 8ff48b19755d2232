/*
 * Mutable int counter that callers can share and advance in place.
 */
package util;

public class IntPointer {
    private int pointer;

    public IntPointer(int pointer) {
        this.pointer = pointer;
    }

    public int getPointer() {
        return pointer;
    }

    public void increment() {
        pointer++;
    }

    /**
     * Negative n moves it back, and overflow wraps silently.
     */
    public void incrementBy(int n) {
        pointer += n;
    }
}
