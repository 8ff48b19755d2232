/*
 * Reads regex-replacement problem files named on the command line, or the direct entries of named
 * directories, and prints statistics across them. main sends each path to checkFile. checkFile
 * parses the problem and appends to three static accumulators: regex tree sizes, replacement tree
 * sizes and a map of per-operator file counts. dump runs once after all arguments and reads those
 * accumulators to print max, min and average sizes and the occurrence counts. The accumulators are
 * created only at the start of main, so checkFile and dump depend on that having run first.
 */
package main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synthesis.Problem;
import synthesis.ProblemParseException;

public class MeasureCommand {
    /**
     * Each parsed file appends one entry to each size list, and dump averages over the list
     * length.
     */
    private static List<Integer> sizeRegex;
    private static List<Integer> sizeReplacement;
    /**
     * Keys are regex operator names from occurrencesOfEachOperator plus replacement operator names
     * prefixed with "REP:"; values count files, not occurrences.
     */
    private static Map<String, Integer> count;

    public static void main(String[] args) throws IOException, ProblemParseException {
        if(args.length == 0){
            System.out.println("[ERROR] there is no file.");
            System.out.println("$ java -jar this.jar (file1) (file2) ...");
            System.out.println("  or");
            System.out.println("$ java -jar this.jar (dir) (dir2) ...");
            return;
        }

        sizeRegex = new ArrayList<>();
        sizeReplacement = new ArrayList<>();
        count = new HashMap<>();

        // The index i only feeds the progress message, shown as (i+1)/args.length.
        for(int i = 0;i<args.length;i++){
            String path = args[i];

            File fileOrDirectory = new File(path);
            if(!fileOrDirectory.exists()){
                System.out.println("[SKIP] not found");
                continue;
            }
            if(fileOrDirectory.isFile()){
                File file = new File(path);
                System.out.println("[*] ("+(i+1)+"/"+args.length+"): file = "+file);
                checkFile(file);
            }else if(fileOrDirectory.isDirectory()){
                // Only the direct entries are visited; a subdirectory is handed to checkFile like
                // any file, and nothing below it is scanned.
                File[] files = new File(path).listFiles();
                for(int j = 0;j<files.length;j++){
                    System.out.println("[*] ("+(i+1)+"/"+args.length+"): file = "+files[j]);
                    checkFile(files[j]);
                }
            }else{
                System.out.println("[SKIP] this is neither file nor directory");
            }
        }

        dump();
    }

    private static void checkFile(File file) throws ProblemParseException, IOException {
        // Names ending in ~ or starting with skip-, # or . never reach the parser and add nothing
        // to the statistics.
        if(file.getName().endsWith("~") || file.getName().startsWith("skip-") || file.getName().startsWith("#") || file.getName().startsWith(".")){
            System.out.println("  SKIP");
            return;
        }

        // Invoked before every parse, not once in main, so each file is parsed right after this
        // call.
        Problem.initSymbols();
        Problem problem = Problem.parseProblem(file);

        sizeRegex.add(problem.getRegex().treeSize());
        System.out.println(problem);

        sizeReplacement.add(problem.getReplacement().treeSize());


        Map<String, Integer> countReg = problem.getRegex().occurrencesOfEachOperator();
        Map<String, Integer> countRep = problem.getReplacement().occurrencesOfEachOperator();

        int sum;
        for(String key: countReg.keySet()){

            if(countReg.containsKey(key)){
                Integer v = countReg.get(key);
                if(!count.containsKey(key)){
                    count.put(key, 0);
                }
                // Math.min caps each file's contribution at 1, so the total is the number of files
                // using the operator: a regex with 3 occurrences adds 1, one with 0 adds 0.
                sum = count.get(key) + Math.min(v, 1);
                count.put(key, sum);
            }
        }

        for(String _key: countRep.keySet()){
            if(countRep.containsKey(_key)){
                // The prefix keeps replacement counts apart from regex counts in the shared map,
                // and dump splits the two groups by it.
                String key = "REP:" + _key;
                if(!count.containsKey(key)){
                    count.put(key, 0);
                }
                sum = count.get(key) + Math.min(countRep.get(_key), 1);
                count.put(key, sum);
            }

        }


    }

    private static void dump(){
        System.out.println("[*] Result:");
        System.out.println("  [@] Size:");
        // mini starts at 1000000000 and maxi at 0, so the first size replaces both; with no parsed
        // files those start values are printed and the average is 0.0/0, which is NaN.
        double avg = 0;
        int maxi=0, mini=1000000000;
        for(int v : sizeRegex){
            avg += v;
            maxi = Math.max(maxi, v);
            mini = Math.min(mini, v);
        }
        avg /= sizeRegex.size();
        System.out.println("    [+] regex size max : "+maxi);
        System.out.println("    [+] regex size min : "+mini);
        System.out.println("    [+] regex size avg : "+avg);


        double avg1 = 0;
        int maxi1=0, mini1=1000000000;
        for(int v : sizeReplacement){
            avg1 += v;
            maxi1 = Math.max(maxi1, v);
            mini1 = Math.min(mini1, v);
        }
        avg1 /= sizeReplacement.size();
        System.out.println("    [+] replacement size max : "+maxi1);
        System.out.println("    [+] replacement size min : "+mini1);
        System.out.println("    [+] replacement size avg : "+avg1);

        System.out.println("  [@] Occurrences:");

        // Two passes over the same map print regex entries first and REP:-prefixed entries second,
        // still with their prefix; order within each group follows HashMap iteration.
        for(String key: count.keySet()){
            if(key.startsWith("REP:")){
                continue;
            }
            System.out.println("    [+] regex "+key+" : "+count.get(key));
        }

        for(String key: count.keySet()){
            if(!key.startsWith("REP:")){
                continue;
            }
            System.out.println("    [+] replacement "+key+" : "+count.get(key));
        }
    }
}
