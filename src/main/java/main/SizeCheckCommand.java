/*
 * Rewrites a file of labelled records so that expressions become AST sizes. Each record is eight
 * lines: the labels testcase, regex, replacement and runtime, each followed by its value. For
 * every record it prints the testcase value, the tree size of the regex built by
 * RegexBuilder.buildPCRE, then either the replacement's tree size or the replacement text
 * unchanged, and last the runtime value.
 */
package main;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import regex.ast.Node;
import regex.parser.RegexBuilder;

public class SizeCheckCommand {
    public static void main(String[] args) throws IOException {
        if(args.length != 1){
            System.out.println("[Invalid Input] use the foolwing");
            System.out.println("$ java -jar this.jar (file)");
            System.out.println("the format of the files is as follows:");
            System.out.println("");
            System.out.println("'testcase' or 'regex' or 'replacement' or 'runtime')");
            System.out.println("the expression ファイル名か正規表現か置換パターンか実行時間か");
            System.out.println("regexとreplacementの次の行のが表現ならサイズに書き換え、他はそのまま");
            return;
        }

        String filePath = args[0];

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {

            String type;
            String exp;

            // A record starts only when both its label line and value line exist, so a lone
            // trailing label ends the loop silently. Any later missing line or wrong label prints
            // to stderr and returns, so no further records are processed.
            while((type = reader.readLine()) != null  /** testcase */ && (exp = reader.readLine()) != null) {
                if(!type.equals("testcase")){
                    System.err.println("format is invalid! testcase");
                    return;
                }

                String filename = exp;

                if((type = reader.readLine()) == null /** regex */ || (exp = reader.readLine()) == null){
                    System.err.println("format is invalid! regex is required.");
                    return;
                }
                if(!type.equals("regex")){
                    System.err.println("format is invalid! regex");
                    return;
                }

                String regex = exp;

                if((type = reader.readLine()) == null /** replacement */ || (exp = reader.readLine()) == null){
                    System.err.println("format is invalid! replacement is required.");
                    return;
                }
                if(!type.equals("replacement")){
                    System.err.println("format is invalid! replacement");
                    return;
                }

                String replacement = exp;

                if((type = reader.readLine()) == null /** runtime */ || (exp = reader.readLine()) == null){
                    System.err.println("format is invalid! runtime is required.");
                    return;
                }
                if(!type.equals("runtime")){
                    System.err.println("format is invalid! runtime");
                    return;
                }
                String runtime = exp;

                System.out.println(filename);
                // Only a runtime value exactly equal to "1800" gets the replacement parsed and
                // shown as a size; any other value, even " 1800", leaves it printed as text.
                if (runtime.equals("1800")) {
                    Node r;
                    r = RegexBuilder.buildPCRE(regex);

                    System.out.println(r.treeSize());

                    // Reusing r discards the regex node, whose size has already been printed.
                    r = RegexBuilder.buildReplacement(replacement, 1000);

                    System.out.println(r.treeSize());


                } else {
                    Node r;
                    r = RegexBuilder.buildPCRE(regex);

                    System.out.println(r.treeSize());

                    // In this branch the replacement is never parsed, so its text goes out exactly
                    // as read.
                    System.out.println(replacement);

                }
                // Printed last, so each output record has four lines in the same order as the
                // input labels.
                System.out.println(runtime);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
