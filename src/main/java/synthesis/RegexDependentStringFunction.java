package synthesis;

import regex.ast.Node;

/**
 * The main class of this file is bound to a single regex-dependent string function. 
 * This class has a data field for the type, regex, and replacement template of the data.
 */
public class RegexDependentStringFunction {
	private int type;
	private Node regex;
	private Node replacement;
	
	/**
	 * the list of identifiers of regex-dependent string functions
	 */
	public static final int replaceFunction = 0;
	public static final int replaceAllFunction = 1;
	
	/**
	 *  constructor
	 * @param type type of function represented by an integer type. the cases are, replaceFunction or replaceAllFunction
	 * @param regex regex to bind a function
	 * @param replacement a replacement template to bind a function
	 */
	public RegexDependentStringFunction(int type, Node regex, Node replacement) {
		this.type = type;
		this.regex = regex;
		this.replacement = replacement;
	}
	
	public int getType() {
		return this.type;
	}
	
	public Node getRegex() {
		return this.regex;
	}
	
	public Node getReplacement() {
		return this.replacement;
	}
	
	@Override
	public String toString() {
		String text = "";
		
		if (this.type == RegexDependentStringFunction.replaceFunction) {
			text = Problem.replaceFunctionSymbol;
		} else if (this.type == RegexDependentStringFunction.replaceAllFunction) {
			text = Problem.replaceAllFunctionSymbol;
		} else {
			assert(false);
			text = "[ERROR] ???";
		}
		text += "(" + this.regex + ", " + this.replacement.toStringForReplacement() + ")";
		return text;
	}
}
