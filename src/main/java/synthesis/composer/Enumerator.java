/*
 * Supplies candidate values one at a time, checked against a pruner.
 */
package synthesis.composer;

import java.io.IOException;
import java.net.Socket;

import synthesis.Problem;

public interface Enumerator<T> {
	boolean hasNext();
	T getNext(Pruner pruner, Problem problem, Socket socket) throws IOException;
}
