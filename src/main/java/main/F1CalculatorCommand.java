/*
 * Computes an F1 score for a regex and replacement pair read from an instance file.
 * initValidationInstance must run first, because it fills the static regex, replacement, RDSF type
 * and example lists, and it also sets the symbol fields on Problem. Each positive and negative
 * example is then checked on its own through a single socket to the replace server. The pass and
 * fail counts feed the TP, FP and FN totals used in the score.
 */
package main;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import synthesis.Example;
import synthesis.Problem;
import synthesis.SynthesizerCommonTools;

import util.ReplaceExecutor;

public class F1CalculatorCommand {

    private static final String usage = "$ java -jar F1.jar (file) (detail)?";

    private static final String delimiterRDSF = "===";
    private static final String delimiterPos = "+++";
    private static final String delimiterNeg = "---";

    /**
     * Set by any second command-line argument; it only switches on the printing of intermediate
     * values and per-example results.
     */
    private static boolean debug = false;

    /**
     * All of these are static and are overwritten by initValidationInstance, so a second call in
     * the same JVM replaces the previous instance.
     */
    private static String rdsftype;
    private static String regex;
    private static String replacement;
    private static List<Example> positive;
    private static List<Example> negative;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("[ERROR] use the following command:");
            System.out.println("$ java -jar F1.jar (file)");
            System.out.println("file is a file that stores the instance for F1 score calculator");
            return;
        }

        String fileName = args[0];
        // The value of the second argument is never read; its mere presence enables debug output.
        if (args.length >= 2) {
            debug = true;
        }

        System.out.println("[*] File : "+fileName);
        double f1 = computeF1Score(fileName);
        System.out.println("ANS: F1 score = "+f1);

        return;
    }

    private static double computeF1Score(String fileName) throws Exception {
        initValidationInstance(fileName);

        // One connection is opened after the file is parsed, reused for every example, and closed
        // only after all checks finish.
        Socket socketForReplace = new Socket(ReplaceExecutor.host, ReplaceExecutor.port);

        if (debug) {
            System.out.println("[*] RDSF        : "+rdsftype);
            System.out.println("[*] regex       : "+regex);
            System.out.println("[*] replacement : "+replacement);
        }

        double TP = 0; // actual 陽性 predict 陽性
        double FP = 0; // actual 陽性じゃない predict 陽性
        double FN = 0; // actual 陽性 predict 陽性じゃない

        int psolved = 0;
        int nsolved = 0;
        if (debug) {
            System.out.println("[*] positive    :");
        }
        // A positive example that passes validation counts as a true positive and one that fails
        // counts as a false negative.
        for (Example e : positive) {
            if (debug) {
                System.out.println(e);
            }
            if (check(e, socketForReplace)) {
                if (debug) {
                    System.out.println("   check => \uD83D\uDE46"); // emoji
                }
                psolved++;
                TP++;

            } else {
                if (debug) {
                    System.out.println("   check => \uD83D\uDE45"); // emoji
                }
                FN++;
            }
        }
        if (debug) {
            System.out.println("[*] negative    :");
        }
        // For negative examples, a pass is only counted in nsolved, while a failure adds to FP.
        for (Example e : negative) {
            if (debug) {
                System.out.println(e);
            }
            if (check(e, socketForReplace)) {
                if (debug) {
                    System.out.println("   check => \uD83D\uDE46");
                }

                nsolved++;
            } else {
                if (debug) {
                    System.out.println("   check => \uD83D\uDE45");
                }
                FP++;
            }
        }

        // These are double divisions, so empty denominators give NaN rather than an exception; for
        // example, TP=0 and FP=0 makes P NaN.
        double P = TP / (TP + FP);
        double R = TP / (TP + FN);
        double F1_val = 2*P*R / (P + R);
        // This is the value returned; for instance TP=3, FP=1, FN=1 gives 6/8 = 0.75, the same as
        // 2PR/(P+R) with P = R = 0.75. If all three counts are zero, it is NaN.
        double F1 = 2*TP / (2*TP + FP + FN);

        if (debug) {

            System.out.println("[+] solved (positive): "+psolved);
            System.out.println("[+] solved (negative): "+nsolved);

            System.out.println("[+] Precision        : " + P);
            System.out.println("[+] Recall           : " + R);
            System.out.println("[+] F1               : " + F1);

            System.out.println("[+] val              : " + F1_val);

        }
        socketForReplace.close();
        return F1;
    }


    /**
     * Validates one example in isolation by wrapping it in a single-element list. The RDSF type
     * string selects the mode, and any value other than "replaceAll" is treated as replace-first.
     */
    private static boolean check(Example e, Socket socketForReplace) {
        List<Example> examples = new ArrayList<>();
        examples.add(e);
        // 1 = replaceAll, 0 = replace first
        int type = rdsftype.equals("replaceAll") ? 1 : 0;
        boolean validation = SynthesizerCommonTools.validateAnswer(type, regex, replacement, examples, socketForReplace);
        return validation;
    }

    private static void initValidationInstance(String file) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(file));
        String tmp;
        if ((tmp = br.readLine()) != null) {
            regex = tmp;
        } else {
            throw new Exception("regex not found");
        }

        if ((tmp = br.readLine()) != null) {
            replacement = tmp;
            // Quotes are stripped from each end independently, so "x$1" becomes x$1, and a line
            // with only one leading quote loses just that character.
            if (replacement.startsWith("\"")) {
                replacement = replacement.substring(1);
            }
            if (replacement.endsWith("\"")) {
                replacement = replacement.substring(0, replacement.length() - 1);
            }
        } else {
            throw new Exception("replacement not found");
        }

        {
            // This read is not checked for end of file, so a file with only two lines leaves
            // rdsftype null and the later loops read nothing.
            rdsftype = br.readLine();

            String text;
            while ((text = br.readLine()) != null) {
                if (text.equals(delimiterRDSF)) {
                    break;
                }

                // Only lines starting with '@' are treated as settings; blank lines and any other
                // text before "===" are skipped.
                if (text.length() <= 0 || text.charAt(0) != '@') {
                    continue;
                }
                // The value is the text between the first and last double quote, so @delimiter=","
                // yields a comma, and inner quotes are kept.
                int sp = text.indexOf('\"');
                int ep = text.lastIndexOf('\"');
                // Skips lines with no quote or a single quote, where the first and last positions
                // coincide.
                if (sp >= ep || sp == -1) {
                    continue;
                }
                tmp = text.substring(sp+1, ep);
                if (text.startsWith("@inputOpen=")) {
                    Problem.inputOpenSymbol = tmp;
                } else if (text.startsWith("@inputClose=")) {
                    Problem.inputCloseSymbol = tmp;
                } else if (text.startsWith("@outputOpen=")) {
                    Problem.outputOpenSymbol = tmp;
                } else if (text.startsWith("@outputClose=")) {
                    Problem.outputCloseSymbol = tmp;
                } else if (text.startsWith("@delimiter=")) {
                    Problem.delimiterSymbol = tmp;
                } else if (text.startsWith("@target=")) {

                }
            }

            // Example lines are split with Problem.delimiterSymbol, which is why the header
            // section has to be parsed before the examples.
            positive = new ArrayList<>();
            while ((tmp = br.readLine()) != null) {
                if (tmp.equals(delimiterPos)) {
                    break;
                }

                // Lines that parseExample rejects with null are dropped silently rather than
                // stopping the read.
                Example ex = Example.parseExample(tmp, Problem.delimiterSymbol);
                if (ex != null) {
                    positive.add(ex);
                }
            }

            negative = new ArrayList<>();
            while ((tmp = br.readLine()) != null) {
                if (tmp.equals(delimiterNeg)) {
                    break;
                }

                Example ex = Example.parseExample(tmp, Problem.delimiterSymbol);
                if (ex != null) {
                    negative.add(ex);
                }
            }

        }

        br.close();
        return;
    }
}
