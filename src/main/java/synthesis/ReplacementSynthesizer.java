package synthesis;

import java.io.IOException;

import regex.ast.Node;

public class ReplacementSynthesizer{
	
	/**
	 * This method checks the given problem and prints debugging information.
	 * @return null
	 * @throws NoSolutionException if the problem is invalid
	 * @throws IOException
	 */
	public Node repair(Problem problem) throws NoSolutionException, IOException {
		
		// if a problem is invalid, the synthesizer never find a solution. 
		// An invalid problem can arise when ...
		//  - a problem has two nodes that have same input but different matching.
		//  - others...
		if (!problem.isValidProblem()) {
			// Invalid problems are rejected before any diagnostics are printed.
			throw new NoSolutionException("This instance is invalid...");
		}
		
		
		// debugging info --- start
		System.out.println("[***] problem");
		System.out.println(problem);
		System.out.println("===");
		System.out.println(" solvable by pure regex? -> " + problem.satisfySufficientAndNecessaryConditionForPureRegex());
		// debugging info --- end
		
		problem.getExamples();
		
		// Returns null after the validity check and diagnostics.
		return null;
	}
	
	
}
