/*
 * Parses each pattern with the PCRE grammar into a tree using array sequences and choices and
 * compares the printed tree with the expected text.
 */
package regex.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

public class RegexBuilderTest {

    // regex -> what the program prints for it, through the PCRE grammar and PCREWalker
    @ParameterizedTest
    @CsvSource(delimiter = '~', value = {
            "a{2,3}b{2,}c{2}?         ~ (?:(?:a){2,3})(?:(?:b){2,})(?:(?:c){2}?)",
            "(?=a)(?!b)(?<=c)(?<!d)   ~ (?=a)(?!b)(?<=c)(?<!d)",
            "^a|b$                    ~ (?:^a|b$)",
            ".*?x                     ~ (?:(?:.)*?)x",
            "(?>ab)                   ~ (?>ab)",
            "\\w\\W\\s\\S\\D          ~ [A-Za-z0-9_][^A-Za-z0-9_][ ][^ ][^0-9]",
            "a[^b-d]c                 ~ a[^b-d]c",
            "[\\d_]+x                 ~ (?:(?:[\\\\d_])+)x",
            "a|[\\d]b                 ~ (?:a|[\\\\d]b)",
            "(?<y>\\d{4})-(?:\\d{2})  ~ (?<y>(?:(?:[0-9]){4}))-(?:(?:(?:[0-9]){2}))",
            "(a)|(b)\\2               ~ (?:(a)|(b)\\\\2)",
            "a\\.b                    ~ a[.]b",
            "x(|a)y                   ~ x((?:(?:)|a))y",
    })
    public void buildsTheTreeThatThePatternMeans(String regex, String expected) {
        // CsvSource trims the spaces around each ~ field; the expected texts show each quantifier
        // wrapped in non-capturing groups, shorthand classes expanded to bracket sets and choices
        // enclosed in a non-capturing group.
        assertEquals(expected, RegexBuilder.buildPCREWithArraySeqAndChoice(regex).toString());
    }
}
