package synthesis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import regex.ast.CapturingGroup;
import regex.ast.Node;
import regex.parser.RegexBuilder;

import util.IntPair;

/**
 *  This class represents the input information of the regex repair problem.
 *  The information includes a regex-dependent string function, 
 *  repair target, and a set of examples.
 */
public class Problem{
	private RegexDependentStringFunction rdsFunction;
	private List<Example> examples;
	private int repairTarget = Problem.repairRegexAndReplacement;
	
	/**
	 * Definition of the possible repair targets
	 * from 0 to 2, it indicates 
	 * 		regex & replacement (0), 
	 * 		regex only (1),
	 * 		replacement only (2)
	 */
	public final static int repairRegexAndReplacement = 0;
	public final static int repairRegexOnly = 1;
	public final static int repairReplacementOnly = 2;
	
	/**
	 * These symbols are static and mutable, so header lines in one parsed file change them for
	 * every later parse and for every Problem; initSymbols restores the defaults.
	 */
	public static String inputOpenSymbol = "[";
	public static String inputCloseSymbol = "]";
	
	public static String outputOpenSymbol = "<";
	public static String outputCloseSymbol = ">";
	
	public static String delimiterSymbol = "->";
	
	public static String endOfProblem = "===";
	
	public final static String inputOpenPrefix = "@inputOpen=";
	public final static String inputClosePrefix = "@inputClose=";
	
	public final static String outputOpenPrefix = "@outputOpen=";
	public final static String outputClosePrefix = "@outputClose=";
	
	public final static String delimiterPrefix = "@delimiter=";
	public final static String targetPrefix =    "@target="; 
	
	public final static String replaceFunctionSymbol    = "replace";
	public final static String replaceAllFunctionSymbol = "replaceAll";
	public final static String searchFunctionSymbol = "search";
	

	private int sufficientAndNecessaryConditionForPurRegex = -1; 
	
	/**
	 *  Export the data for constructing an instance. It requires
	 * @param regexDependentStringFunction type of regex-dependent string function
	 * @param r regex
	 * @param replacement replacement template 
	 * @param examples set of examples  
	 * @param repairTarget repair target
	 */
	public Problem(int regexDependentStringFunction,
					Node r,
					Node replacement, 
					List<Example> examples,
					int repairTarget){
		this.rdsFunction = new RegexDependentStringFunction(regexDependentStringFunction, r, replacement);
		this.examples = examples;
		this.repairTarget = repairTarget;
	}
	
		/**
		 *  Export the data for constructing an instance. It requires
		 * @param rdsFunction regex-dependent string function
		 * @param examples set of examples
		 * @param repairTarget repair target
		 */
	public Problem(RegexDependentStringFunction rdsFunction, List<Example> examples, int repairTarget){
		this.rdsFunction = rdsFunction;
		this.examples = examples;
		this.repairTarget = repairTarget;
	}
	
	public int getRegexDependentStringFunctionType(){
		return rdsFunction.getType();
	}
	
	public Node getRegex(){
		return rdsFunction.getRegex();
	}
	
	public Node getReplacement(){
		return rdsFunction.getReplacement();
	}
	
	public int getRepairTarget(){
		return this.repairTarget;
	}
	
	public List<Example> getExamples(){
		return this.examples;
	}
	
	public void setRepairTarget(int repairTarget) {
		this.repairTarget = repairTarget;
	}
		
	public boolean shouldRepairRegex() {
		return this.repairTarget == Problem.repairRegexOnly || this.repairTarget == Problem.repairRegexAndReplacement;
	}
	
	public boolean shouldRepairReplacement() {
		return this.repairTarget == Problem.repairReplacementOnly || this.repairTarget == Problem.repairRegexAndReplacement;
	}
	
	/**
	 * Call this between parses so that symbols set by an earlier file's header lines don't carry
	 * over into the next file.
	 */
	public static void initSymbols() {
		inputOpenSymbol = "[";
		inputCloseSymbol = "]";
		
		outputOpenSymbol = "<";
		outputCloseSymbol = ">";
		
		delimiterSymbol = "->";
		
		endOfProblem = "===";
	}
	
	/**
	 *  Parse the input file, which specifies the problem information. 
	 *  An input file should obey the following format,
	 * @begin(standard format)
	 *    
	 *    [Header information]
	 *    REGEX-DEPEND-STR-FUNC
	 *    REGEX
	 *    REPLACEMENT
	 *    [Footeer or positive information]
	 *    POSITIVE-INFO1
	 *    POSITIVE-INFO2
	 *      :
	 *    POSITIVE-INFOn
	 *    ===
	 *    
	 * @end(standard format)
	 * @param inputFile input problem file 
	 * @return the problem
	 * @throws IOException
	 */
	public static Problem parseProblem(String inputFile) throws IOException, ProblemParseException{
		return parseProblem(new File(inputFile));
	}
	
	/**
	 *  the same method as above. This method uses File.
	 * @param inputFile input problem file 
	 * @return the problem
	 * @throws IOException
	 */
	public static Problem parseProblem(File inputFile) throws IOException, ProblemParseException{
		boolean isSearch = false;
		BufferedReader br = new BufferedReader(new FileReader(inputFile));
        String text;
        
        // parsing header information
        int newRepairTarget = Problem.repairRegexAndReplacement;
        int newRegexDependentStringFunction = -1;
        List<Example> newExamples = new ArrayList<Example>();
        while ((text = br.readLine()) != null) {
        	// Lines starting with '@' are header settings; the first other line must name the
        	// string function, and reading moves on from there.
        	if (text.length() >= 1 && text.charAt(0) == '@')
        	{
        		// A header value is the text between the first and last double quote, so
        		// @delimiter="=>" yields =>; a line with fewer than two quotes changes nothing.
        		int sp = text.indexOf('\"');
        		int ep = text.lastIndexOf('\"');
        		if (sp < ep && sp != -1) {
        		    String tmp = text.substring(sp+1, ep);
        			if (text.startsWith(Problem.inputOpenPrefix)) {
        				inputOpenSymbol = tmp;
        			}else if (text.startsWith(Problem.inputClosePrefix)) {
        				inputCloseSymbol = tmp;
        			}else if (text.startsWith(Problem.outputOpenPrefix)) {
        				outputOpenSymbol = tmp;
        			}else if (text.startsWith(Problem.outputClosePrefix)) {
        				outputCloseSymbol = tmp;
        			}else if (text.startsWith(Problem.delimiterPrefix)) {
        				delimiterSymbol = tmp;
        			}else if (text.startsWith(Problem.targetPrefix)) {
        				// The target is found by substring search anywhere on the line, so "regex
        				// & replacement" sets both; a line naming neither keeps the earlier
        				// target.
        				boolean tmp1 = (text.indexOf("regex") != -1);
        				boolean tmp2 = (text.indexOf("replacement") != -1);
        				if (tmp1 && tmp2) {
        					newRepairTarget = Problem.repairRegexAndReplacement;	
        				}else if (tmp1) {
        					newRepairTarget = Problem.repairRegexOnly;	
        				}else if (tmp2){
        					newRepairTarget = Problem.repairReplacementOnly;	
        				}
        			}
        		}
        	} else {
        		if (text.equals(Problem.replaceAllFunctionSymbol)) {
        			newRegexDependentStringFunction = RegexDependentStringFunction.replaceAllFunction;
        		} else if(text.equals(Problem.replaceFunctionSymbol)){
        			newRegexDependentStringFunction = RegexDependentStringFunction.replaceFunction;
        		} else if (text.equals(Problem.searchFunctionSymbol)) {
        			// search is parsed as a single replace, with isSearch set so that the
        			// replacement and the examples are built below.
        			newRegexDependentStringFunction = RegexDependentStringFunction.replaceFunction;
        			isSearch = true;
        		} else {
        			// cannot identify regex-dependent string function
        			throw new ProblemParseException("cannot find regex-dependent string function... what is '" + text + "'");
        		}
        		break;
        	}
        }
        // parsing a regex
        Node newRegex;
        
        if ((text = br.readLine()) != null) {
        	newRegex = RegexBuilder.buildPCREWithArraySeqAndChoice(text);
        	Node newReplacement;
        	if (isSearch) {
        		newRegex.initCaptureIndex();
        		// For search the replacement is the fixed literal X, and no replacement line is
        		// read from the file.
        		newReplacement = RegexBuilder.buildReplacement("\"X\"");
        	} else {
        		// parsing a replacement template
        		if ((text = br.readLine()) != null) {
        			newRegex.initCaptureIndex();
        			newRegex.countNodes(new CapturingGroup(0).getClass().getSimpleName());
        			
        			newReplacement = RegexBuilder.buildReplacement(text);
        			if (newReplacement == null)
        				return null;
        		} else {
        			// A null return means the file ended before the replacement line; it is also
        			// returned when the file ends before the regex.
        			return null;
        		}
        	}
    		        	
    		// parsing a set of examples!
    		while ((text = br.readLine()) != null) {
    			// === ends the example list, and any lines after it are ignored.
    			if (text.equals(Problem.endOfProblem))
    				break;
    			
    			if (isSearch) {
    				// Each marked input span (shortest match, symbols quoted literally) becomes
    				// outputOpen X outputClose; with default symbols a[bc]d becomes a[bc]d->a<X>d.
    				String wout = text.replaceAll("\\Q"+inputOpenSymbol+"\\E.*?\\Q"+inputCloseSymbol+"\\E", outputOpenSymbol+"X"+outputCloseSymbol);
    				text = text + Problem.delimiterSymbol + wout;
    			}
    			Example ex = Example.parseExample(text, delimiterSymbol);
    			// Lines for which parseExample returns null are dropped silently.
    			if (ex != null)
    				newExamples.add(ex);
    		}
    		br.close();
    		// return a problem instance
    		return new Problem(newRegexDependentStringFunction, 
    							newRegex, 
    							newReplacement, 
    							newExamples,
    							newRepairTarget);
        } else {
        	return null;
        }
	}
	
	/**
	 *  Does the current problem instance need not to repair a replacement template?
	 * @return true if the current problem instance does not have to repair a replacement template 
	 */
	public boolean doNotNeedToRepairReplacement() {
    	Node replacement = rdsFunction.getReplacement();
    	// A replacement with real-world extensions always counts as needing repair.
    	if (replacement.hasRealWorldExtension())
    		return false;
    	
    	String text = replacement.toStringForReplacement();
		// True only if every output fragment of every example equals the replacement text; with no
		// examples or no fragments this returns true.
		for (Example example : this.examples) {
			int n = example.getOutputPositions().size();
			for (int i = 0; i < n; i++) {
				String fragment = example.getIthPartialOutput(i);
    			if (!text.equals(fragment)) {
    				return false;
    			}
			}
		}
		
		return true;
	}
	
	public boolean hasSolution() 
	{
		if (hasSameInputWithDifferentOutput()) 
			return false;

		
		return false;
	}
	
	public boolean isValidProblem() {
		// The checks run in this order and only the first failure is reported.
		if (hasSameInputWithDifferentOutput()) {
			System.err.println(" ? has same input with different output");
			return false;
		}

		if (hasSameInputWithDifferentMatching()) {
			System.err.println(" ? has same input with different matching");
			return false;
		}

		if (hasSamePositionMatching()) {
			System.err.println(" ? has same position matching");
			return false;
		}

		if (hasOverlapMatching()) {
			System.err.println(" ? has overlap matching");
			return false;
		}

		if (!isReplaceSamePositions()) {
			System.err.println(" ? requires invalid replacement");
			return false;
		}
				
		return true;
	}
	
	public boolean hasSameInputWithDifferentOutput() {
		Map<String, Integer> count = new HashMap<String, Integer>();
		
		Map<String, String> theOutput = new HashMap<String, String>();
		for (Example example : this.examples) {
			String input = example.getInput();
			if (!count.containsKey(input)) {
				count.put(input, 0);
			}
			int num = count.get(input);
			// Each repeated input is compared only against the output recorded by its latest
			// earlier occurrence.
			if (num + 1 >= 2) {
				if (theOutput.containsKey(input) && !theOutput.get(input).equals(example.getOutput())) {
					System.err.println("!!! " + input + " -> " + theOutput.get(input) + " <> " + example.getOutput());
					return true;
				}
			}
			count.put(input, num + 1);
			theOutput.put(input, example.getOutput());
		}
		return false;
	}
	
	/**
	 * detect a problem that requires same matching results (lists of positions) while some strings are same
	 * @return true if requires same input (string) with different matching (positions)
	 */
	public boolean hasSameInputWithDifferentMatching() {
		Map<String, List<IntPair>> count = new HashMap<String, List<IntPair>>();
		for (Example example : this.examples) {
			String input = example.getInput();
			List<IntPair> positions = example.getInputPositions();
			// The first example with a given input fixes the expected span list, and later ones
			// must equal it exactly, including order.
			if (count.containsKey(input)) {
				List<IntPair> thePositions = count.get(input);
				if (!positions.equals(thePositions)) {
					return true;
				}
			} else {
				count.put(input, positions);
			}
		}
		return false;
	}
	
	/**
	 * detect a problem that requires multiple matching at the same position
	 * @return true if a problem requires same position in some positions  
	 */
	public boolean hasSamePositionMatching() {
		Set<Integer> used = new HashSet<Integer>();
		for (Example example : this.examples) {
			List<IntPair> positions = example.getInputPositions();
			// Cleared for each example, so shared starts across different examples are allowed;
			// only starts are compared, so [2,3) and [2,5) collide.
			used.clear();
			for (IntPair pos : positions) {
				if (used.contains(pos.fst)) {
					return true;
				} else {
					used.add(pos.fst);
				}
			}
		}
		return false;
	}
	
	public boolean hasOverlapMatching() {		
		for (Example example : this.examples) {
			if(hasOverlapInPositions(example.getInputPositions())) {
				System.err.println("  ! overlap in input");
				return true;
			}
			if(hasOverlapInPositions(example.getOutputPositions())) {
				System.err.println("  ! overlap in output");
				return true;
			}
		}
	
		return false;
	}
	
	public boolean isReplaceSamePositions() {
		for (Example e : examples) {
			// Each example needs as many output spans as input spans, and its unmarked text must
			// satisfy the remaining-strings condition.
			if (e.getInputPositions().size() != e.getOutputPositions().size())
				return false;
			if (!e.satisfyRemainingStringsAreSameCondition())
				return false;
		}
		return true;
	}
	
	
	/**
	 *  Checks whether the examples can be handled by a pure regex: no keyword of an example
	 *  may occur elsewhere in the example's input string (for replace, only an occurrence
	 *  before the keyword's position counts). The result is cached.
	 * @return true if the condition holds
	 */
	public boolean satisfySufficientAndNecessaryConditionForPureRegex() {
		// Cached tri-state: -1 not computed, 0 false, 1 true; it is not reset if the examples or
		// symbols change later.
		if (sufficientAndNecessaryConditionForPurRegex != -1) {
			return sufficientAndNecessaryConditionForPurRegex != 0;
		}
		
		for (Example example : examples) {
			String text = example.getInput();
			if (text.isEmpty())
				continue;
			// The text before the first delimiter is the example's input with its marks still in
			// it.
			String originalText = example.getOriginalWord().split(Pattern.quote(Problem.delimiterSymbol))[0];
			
			for (IntPair pos : example.getInputPositions()) {
				String keyword = text.substring(pos.fst, pos.snd);
				// The marked occurrence is replaced by a one-char star so only unmarked
				// occurrences remain; for a[b]cb with keyword b this gives a⭐cb, where b is still
				// found at 3.
				String replacedText = originalText.replace(Problem.inputOpenSymbol + keyword + Problem.inputCloseSymbol, "⭐");
				if (getRegexDependentStringFunctionType() == RegexDependentStringFunction.replaceAllFunction) {
					// replaceAll
					if (replacedText.indexOf(keyword) != -1) {
						System.out.println("  [NEED RA LOOKAROUNDS] keyword = " + keyword + ", text = " + replacedText);
						sufficientAndNecessaryConditionForPurRegex = 0;
						return false;
					}
				} else if (getRegexDependentStringFunctionType() == RegexDependentStringFunction.replaceFunction) {
					// replace
					int tmp = replacedText.indexOf(keyword);
					// For replace, an unmarked occurrence counts only if found before the span
					// start; in a⭐cb, index 3 is not below start 1, so it passes.
					if (tmp != -1 && tmp < pos.fst) {
						System.out.println("  [NEED R  LOOKAROUNDS] keyword = " + keyword + ", text = " + replacedText);
						sufficientAndNecessaryConditionForPurRegex = 0;
						return false;
					}
				} else {
					System.out.println("  [ERROR] unknown function type .. ");
					sufficientAndNecessaryConditionForPurRegex = 0;
					return false;
				}
			}
		}
		
		sufficientAndNecessaryConditionForPurRegex = 1;
		return true;
	}
	
	/**
	 * Heuristic method of the sufficient condition for a problem P satisfying a sufficient and necessary condition
	 *  "Can translate P to P' by just appending ^ to primary original information in the input strings of examples
	 *   in P?"
	 */
	public boolean canInsertHatAssertion() {
		for (Example e : examples) {
			int n = e.getNumberOfOriginInformation();
			
			// More than one origin information rules this out.
			if (n > 1)
				return false;
			
			if (n == 1) {
				// A single origin span must start at input offset 0.
				if (e.getInputPositions().get(0).fst != 0) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 *  Heuristic method of the sufficient condition for a problem P satisfying a sufficient and necessary condition
	 *  "Can translate P to P' by just appending $ to primary original information in the input strings of examples
	 *   in P?"
	 */
	public boolean canInsertDollarAssertion() {
		for (Example e : examples) {
			int n = e.getNumberOfOriginInformation();
			
			// More than three origin information rules this out.
			if (n > 3)
				return false;
			
			int wLen = e.getInput().length();
			for (IntPair position : e.getInputPositions()) {
				// Every input span must end exactly at the end of the input.
				if (position.snd != wLen) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 *  check if the given list of matching positions is overlapped not
	 * @param positions list of positions (each position is given by IntPair)
	 * @return true if it includes two positions overlap partially or inclusively
	 */
	private boolean hasOverlapInPositions(List<IntPair> positions) {
		// [special case] 
		if (positions.size() <= 1)
			return false;
		
		// Sorting a separate list leaves the caller's list order unchanged.
		List<IntPair> arr = new ArrayList<IntPair>();
		for (int i = 0; i < positions.size(); i++) {
			arr.add(positions.get(i).deepCopy());
		}
		Collections.sort(arr);
		System.out.println("[*** Problem ] sorted = " + arr);
		
		int L = arr.get(0).fst;
		int R = arr.get(0).snd;
		for (int i = 1; i < arr.size(); i++) {
			IntPair pos = arr.get(i);
			
			// [overlap check]
			if (R > pos.fst) {
				return true;
			}
			
			L = pos.fst;
			R = pos.snd;
		}
		
		return false;
	}
	
	public String repairTargetToString() {
		if (this.repairTarget == Problem.repairRegexOnly) {
			return "regex";
		} else if (this.repairTarget == Problem.repairReplacementOnly) {
			return "replacement";
		} else if (this.repairTarget == Problem.repairRegexAndReplacement) {
			return "regex & replacement";
		} else {
			return "???";
		}
	}
	
	@Override
	public String toString() {
		String text = "";
		
		// Any target other than 0 or 1 prints as replacement.
		text += "@target=" + "\"" +  (this.repairTarget == Problem.repairRegexAndReplacement ? "regex & replacement" : 
		        				   		 this.repairTarget == Problem.repairRegexOnly ? "regex" : "replacement") + "\"\n";
		text += "[*] regex-dependent string function : ";
		text += "\'" + rdsFunction + "\'";
		
		text += "[*] examples   : (size=" + Integer.toString(this.examples.size()) + ")\n";
		for (Example example : this.examples) {
			text += "  - \'" +  example.toString() + "\'\n";
		}
		return text;
	}
}
