/*
 * Replacement written for this project: a PCRE grammar for ANTLR 4, written from what
 * regex.parser.PCREWalker reads (its rule names, the tokens it asks for and the child
 * counts and positions it looks at). It stands in for the PCRE grammar that the project
 * was built with; ANTLR generates PCRELexer, PCREParser and PCREBaseListener from it
 * into the package regex.parser.
 *
 * Each element leaves exactly one node on the walker's stack, so nothing inside a
 * character class reaches a rule whose exit pushes a node (atom, literal, shared_atom,
 * backreference): the class is turned into one node from its whole text.
 */
grammar PCRE;

parse
 : alternation EOF
 ;

alternation
 : expr ( '|' expr )*
 ;

expr
 : element*
 ;

element
 : atom quantifier?
 ;

// children: '?' '+' '*' then quantifier_type; '{' n '}' (4), '{' n ',' '}' (5), '{' n ',' m '}' (6)
quantifier
 : '?' quantifier_type
 | '+' quantifier_type
 | '*' quantifier_type
 | '{' number '}' quantifier_type
 | '{' number ',' '}' quantifier_type
 | '{' number ',' number '}' quantifier_type
 ;

quantifier_type
 : '+'
 | '?'
 | /* greedy */
 ;

character_class
 : '[' '^'? cc_atom* ']'
 ;

// \N outside a character class: one token, '\' and the digits
backreference
 : BackReference
 ;

// \N inside a character class
backreference_or_octal
 : octal_char
 | BackReference
 ;

// (alternation) 3 children; (?<name>alternation) and (?'name'alternation) 7; (?P<name>alternation) 8
capture
 : '(' alternation ')'
 | '(' '?' '<' name '>' alternation ')'
 | '(' '?' '\'' name '\'' alternation ')'
 | '(' '?' 'P' '<' name '>' alternation ')'
 ;

non_capture
 : '(' '?' ':' alternation ')'
 | '(' '?' '>' alternation ')'
 ;

comment
 : '(' '?' '#' non_close_parens? ')'
 ;

option
 : '(' '?' option_flags ')'
 | '(' '?' option_flags '-' option_flags ')'
 | '(' '?' '-' option_flags ')'
 ;

option_flags
 : option_flag+
 ;

option_flag
 : Letter
 ;

look_around
 : '(' '?' '=' alternation ')'
 | '(' '?' '!' alternation ')'
 | '(' '?' '<' '=' alternation ')'
 | '(' '?' '<' '!' alternation ')'
 ;

subroutine_reference
 : '(' '?' 'R' ')'
 | '(' '?' ( '+' | '-' )? number ')'
 | '(' '?' '&' name ')'
 | '(' '?' 'P' '>' name ')'
 ;

conditional
 : '(' '?' '(' non_close_parens ')' non_close_parens? ')'
 ;

backtrack_control
 : '(' '*' non_close_parens ')'
 ;

newline_convention
 : NewlineConvention
 ;

callout
 : '(' '?' 'C' number? ')'
 ;

atom
 : subroutine_reference
 | shared_atom
 | literal
 | character_class
 | capture
 | non_capture
 | comment
 | option
 | look_around
 | backreference
 | conditional
 | backtrack_control
 | newline_convention
 | callout
 | Dot
 | Caret
 | EndOfSubjectOrLine
 | WordBoundary
 | NonWordBoundary
 | OtherEscape
 | OctalZero
 ;

cc_atom
 : cc_literal '-' cc_literal
 | cc_literal
 | backreference_or_octal
 | DecimalDigit | NotDecimalDigit | WhiteSpace | NotWhiteSpace | WordChar | NotWordChar
 ;

shared_atom
 : DecimalDigit
 | NotDecimalDigit
 | WhiteSpace
 | NotWhiteSpace
 | WordChar
 | NotWordChar
 ;

literal
 : shared_literal
 | ']'
 | '-'
 ;

cc_literal
 : shared_literal
 | '-'
 | '[' | '^' | '.' | '$' | '|' | '(' | ')' | '?' | '+' | '*'
 | WordBoundary
 | NonWordBoundary
 | OtherEscape
 | NewlineConvention
 ;

shared_literal
 : letter
 | digit
 | QuotedChar
 | '{' | '}' | ',' | ':' | '=' | '!' | '<' | '>' | '\'' | '_' | '#' | '&'
 | OtherChar
 ;

number
 : digits
 ;

octal_char
 : OctalZero octal_digit? octal_digit?
 ;

octal_digit
 : OctalDigit
 ;

digits
 : digit+
 ;

digit
 : OctalDigit
 | NonOctalDigit
 ;

name
 : alpha_nums
 ;

alpha_nums
 : ( letter | '_' ) ( letter | '_' | digit )*
 ;

non_close_parens
 : non_close_paren+
 ;

non_close_paren
 : ~')'
 ;

letter
 : Letter
 | 'P'
 | 'C'
 | 'R'
 ;

WordBoundary       : '\\b' ;
NonWordBoundary    : '\\B' ;
DecimalDigit       : '\\d' ;
NotDecimalDigit    : '\\D' ;
WhiteSpace         : '\\s' ;
NotWhiteSpace      : '\\S' ;
WordChar           : '\\w' ;
NotWordChar        : '\\W' ;
BackReference      : '\\' [1-9] [0-9]* ;
OctalZero          : '\\0' ;
OtherEscape        : '\\' [a-zA-Z] ;
QuotedChar         : '\\' ~[a-zA-Z0-9] ;
NewlineConvention  : '(*' ( 'CR' | 'LF' | 'CRLF' | 'ANYCRLF' | 'ANY' | 'NUL' | 'BSR_ANYCRLF' | 'BSR_UNICODE' ) ')' ;

Dot                : '.' ;
Caret              : '^' ;
EndOfSubjectOrLine : '$' ;
Pipe               : '|' ;
OpenParen          : '(' ;
CloseParen         : ')' ;
QuestionMark       : '?' ;
Plus               : '+' ;
Star               : '*' ;
OpenBrace          : '{' ;
CloseBrace         : '}' ;
Comma              : ',' ;
OpenBracket        : '[' ;
CloseBracket       : ']' ;
Hyphen             : '-' ;
Colon              : ':' ;
Equals             : '=' ;
Exclamation        : '!' ;
LessThan           : '<' ;
GreaterThan        : '>' ;
SingleQuote        : '\'' ;
Underscore         : '_' ;
Hash               : '#' ;
Ampersand          : '&' ;
UpperP             : 'P' ;
UpperC             : 'C' ;
UpperR             : 'R' ;
Letter             : [a-zA-Z] ;
OctalDigit         : [0-7] ;
NonOctalDigit      : [89] ;
OtherChar          : . ;
