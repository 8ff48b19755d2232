/*
 * Parses one hard-coded PCRE pattern into a Node tree and prints it.
 */
package regex.parser;

import regex.ast.Node;

public class Main {

	public static void main(String[] args) {
		String r = "(?:(?!.).)?";
		Node n = RegexBuilder.buildPCRE(r);
		// Printing relies on the Node's toString for its text.
		System.out.println(n);
	}

}
