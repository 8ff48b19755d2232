/*
 * Replacement written for this project: it stands in for the Builder that came with the
 * PCRE grammar the project was built with. Builder.Parser takes a regex and build() returns
 * the PCREParser (generated from stubs/antlr4/regex/parser/PCRE.g4) over a lexer of it.
 */
package regex.parser;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

public class Builder {

	public static class Parser {
		private final String regex;

		public Parser(String regex) {
			this.regex = regex;
		}

		public PCREParser build() {
			PCRELexer lexer = new PCRELexer(CharStreams.fromString(regex));
			return new PCREParser(new CommonTokenStream(lexer));
		}
	}
}
