/*
 * Supplies the pruning hooks handed to the enumerators and the composer, each taking a candidate
 * template, the problem and a test socket. Every hook here prints a message and returns true. A
 * static helper turns a regex template into a regex without backreferences or lookarounds that
 * over- or under-approximates it.
 */
package synthesis.composer;

import java.io.IOException;
import java.net.Socket;

import regex.ast.Node;

import synthesis.Problem;

public class Pruner {
	
	boolean pruneForRegex(Node templateForRegex, Problem problem, Socket socketForTest) throws IOException {
		System.out.println("do not prune");
		return true;
	}
	
	boolean preTestForRegex(Node templateForRegex, Problem problem, Socket socketForTest) throws IOException {
		System.out.println("do not prune");
		return true;
	}
	
	boolean pruneForReplacement(Node templateForRegex, Problem problem, Socket socketForTest) throws IOException {
		System.out.println("do not prune");
		return true;
	}
	
	boolean preTestForReplacement(Node templateForRegex, Problem problem, Socket socketForTest) throws IOException {
		System.out.println("do not prune");
		return true;
	}
	
	boolean pruneForRegexAndReplacement(Node templateForRegex, Node templateForReplacement, Problem problem, Socket socketForTest) {
		
		System.out.println("do not prune");
		return true;
	}
	
	/**
	 * The steps run in order: backreferences are eliminated in two passes, then lookarounds are
	 * removed with the same polarity. True polarity over-approximates and false
	 * under-approximates, and approximationType chooses between the Node.anyStar form and the
	 * other form.
	 */
	public static Node toRegexForLightWeightApproximation(Node templateForRegex, boolean polarity, int approximationType) {
		Node t1 = templateForRegex.eliminateBackreferenceByApproximationPart1();
		t1 = t1.eliminateBackreferenceByApproximationPart2();
		t1 = t1.removeLookarounds(polarity);
		
		if (polarity) {
			if (approximationType == Node.anyStar)
				t1 = t1.overApproximateWithAnyStar();
			else
				t1 = t1.overApproximateWithAny();
		} else {
			if (approximationType == Node.anyStar)
				t1 = t1.underApproximateWithAnyStar();
			else
				t1 = t1.underApproximateWithAny();
		}
		return t1;
	}

}
