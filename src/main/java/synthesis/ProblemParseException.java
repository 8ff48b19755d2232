/*
 * Checked exception, with a message, for a problem description that fails to parse.
 */
package synthesis;

public class ProblemParseException  extends Exception {
	ProblemParseException(String msg) {
		super(msg);
	}
}
