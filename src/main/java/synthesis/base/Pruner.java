package synthesis.base;

import java.io.IOException;
import java.net.Socket;

import regex.ast.Node;

import synthesis.Problem;

public class Pruner {

	/**
	 * pruneForRegex -- Prune the topLevel regex
	 * @param templateForRegex
	 * @param problem
	 * @param socket
	 * @return
	 * @throws IOException
	 */
	boolean pruneForRegex(Node templateForRegex, Problem problem,
			Socket socket) throws IOException
	{
		return true;
	}
	
	/**
	 * preTestForRegex -- is it OK to regard this node as a solution...?
	 * @param templateForRegex
	 * @param problem
	 * @param socket
	 * @return
	 * @throws IOException
	 */
	boolean preTestForRegex(Node templateForRegex, Problem problem,
			Socket socket) throws IOException
	{
		return true;
	}
	
	/**
	 * pruneForReplacement -- Prune the replacement
	 * @param templateForReplacement
	 * @param problem
	 * @param socket
	 * @return
	 * @throws IOException
	 */
	boolean pruneForReplacement(Node templateForReplacement, Problem problem,
			Socket socket) throws IOException
	{
		return true;
	}
	
	/**
	 * preTestForReplacement -- Pre-test the replacement
	 * @param templateForReplacement
	 * @param problem
	 * @param socket
	 * @return
	 * @throws IOException
	 */
	boolean preTestForReplacement(Node templateForReplacement, Problem problem,
			Socket socket) throws IOException
	{
		return true;
	}
	
	/**
	 * pruneForRegexAndReplacement -- Post pruner
	 * @param templateForRegex
	 * @param templateForReplacement
	 * @param problem
	 * @param socket
	 * @return
	 */
	boolean pruneForRegexAndReplacement(Node templateForRegex, Node templateForReplacement, Problem problem,
			Socket socket)
	{
		return true;
	}
	
	public static Node toRegexForLightWeightApproximation(Node templateForRegex, boolean polarity, int approximationType) {
		Node t = templateForRegex.eliminateBackreferenceByApproximationPart1();
		t = t.eliminateBackreferenceByApproximationPart2();
		t = t.removeLookarounds(polarity); // remove look-arounds
		if (polarity) {
			if (approximationType == 0) {
				t = t.overApproximateWithAnyStar();
			} else {
				t = t.overApproximateWithAny();
			}
		} else {
			if (approximationType == 0) {
				t = t.underApproximateWithAnyStar();
			} else {
				t = t.underApproximateWithAny();
			}
		}
		return t;
	}

}
