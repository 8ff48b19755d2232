package synthesis;

import java.io.IOException;
import java.net.Socket;

import regex.ast.Node;

public class Pruner {
	/**
	 * prune a given state that is easy to find that the state must not be a solution
	 * @param state given state to prune
	 * @return true if the state can be a possible solution (then don't prune)
	 * @throws IOException
	 */
	boolean prune(SynthesisState state, Problem problem, Socket socket) throws IOException {
		System.out.println("do not prune");
		return true;
	}
	
	boolean prune(MultipleMetricsBasedSynthesisState state, Problem problem, Socket socket) throws IOException {
		System.out.println("do not prune");
		return true;
	}
	
	/**
	 * pre-test of a given state; it is not performed and the state always passes
	 * @return true
	 * @throws IOException
	 */
	boolean preTest(SynthesisState state, Problem problem, Socket socket) throws IOException {
		System.out.println("do not perform the pre test");
		return true;
	}
	
	boolean preTest(MultipleMetricsBasedSynthesisState state, Problem problem, Socket socket) throws IOException {
		System.out.println("do not perform the pre test");
		return true;
	}
	
	/**
	 * Lightweight approximation of a regex template.
	 * Backreferences and lookarounds are eliminated, then the result is
	 * over-approximated (polarity true) or under-approximated (polarity false),
	 * with any-star when approximationType is 0 and with any otherwise.
	 */
	public static Node toRegexForLightWeightApproximation(Node templateForRegex, boolean polarity, int approximationType) {
		
		Node t1 = templateForRegex.eliminateBackreferenceByApproximationPart1();
		t1 = t1.eliminateBackreferenceByApproximationPart2();
		t1 = t1.removeLookarounds(polarity);
		
		if (polarity) {
			// overapproximation
			if (approximationType == 0) {
				t1 = t1.overApproximateWithAnyStar();
			} else {
				t1 = t1.overApproximateWithAny();
			}
		} else {
			if (approximationType == 0) {
				t1 = t1.underApproximateWithAnyStar();
			} else {
				t1 = t1.underApproximateWithAny();
			}
		}
		
		return t1;
	}
}
