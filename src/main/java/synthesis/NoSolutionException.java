/*
 * Checked exception that only carries a caller-supplied message.
 */
package synthesis;

public class NoSolutionException extends Exception {
    public NoSolutionException(String msg) {
        super(msg);
    }
}
