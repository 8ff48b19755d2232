package synthesis.base;

import java.io.IOException;
import java.net.Socket;

import synthesis.Problem;

public interface Enumerator<T> {
	
	/**
	 * @return true if PQ hasNext
	 */
	public boolean hasNext();
	
	/**
	 * search for a possible template and return it
	 * @param pruner used for pruning and pre-testing
	 * @param problem
	 * @param socket
	 * @return a new template
	 * @throws IOException
	 */
	public SynthesisState<T> getNext(Pruner pruner, Problem problem, Socket socket) throws IOException;
}
