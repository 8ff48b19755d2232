/*
 * Parses command-line options into static switches on Node, BaselineSynthesizer and the two
 * executors. It then reads and validates a repair problem from the given file and runs
 * BaselineSynthesizer.repair with the chosen pruner, constraint generator and generalization mode.
 * Every setting is stored in global static fields, so all of them have to be assigned before
 * repair is called. Parse, validity, no-solution and connection failures are reported to the
 * console, and the run then returns.
 */
package main;

import java.io.IOException;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

import regex.ast.Node;

import synthesis.NoSolutionException;
import synthesis.Problem;
import synthesis.ProblemParseException;
import synthesis.Synthesizer;
import synthesis.base.ApproximationPruner;
import synthesis.base.BaselineSynthesizer;
import synthesis.base.Pruner;
import synthesis.constraintgenerators.ConstraintGenerator;
import synthesis.constraintgenerators.ConstraintGeneratorForHandlingHoleWithBackreferenceAndCaptureInsertion;

import util.RegexExecutor;
import util.ReplaceExecutor;

public class MainCommand {
    private static final Logger logger = LogManager.getLogger(MainCommand.class);

    private static final String positiveDelimiter = "+++";
    private static final String negativeDelimiter = "---";



    public static void main(String[] args) throws IOException {
        // Fixes the root logging level at INFO, so the logger.info lines below are printed.
        Configurator.setRootLevel(Level.INFO);

        ArgumentParser parser = ArgumentParsers.newFor("Repairer")
                .build().defaultHelp(true)
                .description("Repairing Regex-Dependent String Functions automatically.");

        parser.addArgument("-pr", "--pruning")
                .choices("on", "off")
                .setDefault("on");
        parser.addArgument("-ci", "--captureInsertion")
                .choices("on", "off")
                .setDefault("on");
        parser.addArgument("-ia", "--insertAssertion")
                .choices("on", "off")
                .setDefault("on");
        parser.addArgument("-inc", "--incrementalSAT")
                .choices("on", "off")
                .setDefault("off");

        parser.addArgument("-ge", "--generalization")
                .choices("REMEDY", "RFixer", "off")
                .setDefault("off")
                .help("Which mode of generalizations do you want to use.");

        parser.addArgument("--printStepInfo")
                .choices("on", "off")
                .setDefault("off");
        parser.addArgument("--printExpand")
                .choices("on", "off")
                .setDefault("off");
        parser.addArgument("--stepLimit")
                .required(false)
                .type(Integer.class)
                .help("Stop the repair process at the limit");

        parser.addArgument("file")
                .nargs(1)
                .help("File of an instance of the repair problem.");

        parser.addArgument("--setHost")
                .nargs("?")
                .setDefault(RegexExecutor.host)
                .help("set host of regex server");

        parser.addArgument("--setPort")
                .nargs("?")
                .setDefault(RegexExecutor.port)
                .help("set port of regex server");

        Namespace namespace = null;
        try {
            namespace = parser.parseArgs(args);
        } catch (ArgumentParserException e) {
            // handleError prints the problem, and exit(1) guarantees namespace is non-null after
            // this block.
            parser.handleError(e);
            System.exit(1);
        }

        String fileName = namespace.getString("file");
        // Normalize the file name: with nargs(1) the value is a list, so it is printed as "[...]"
        if (fileName.startsWith("[")) {
            // The prefix and suffix are removed separately, so "[a.txt]" becomes "a.txt".
            fileName = fileName.substring(1);
        }
        if (fileName.endsWith("]")) {
            fileName = fileName.substring(0, fileName.length() - 1);
        }
        logger.info("fileName = "+fileName);

        String prunerType = namespace.getString("pruning");
        Pruner pruner = new Pruner();
        logger.info("pruning = "+prunerType);
        // The default Pruner is replaced only when the option is "on", which is the default.
        if (prunerType.equals("on")) {
            pruner = new ApproximationPruner();
        }

        // The same constraint generator is used whatever options are given.
        ConstraintGenerator constraintGenerator = new ConstraintGeneratorForHandlingHoleWithBackreferenceAndCaptureInsertion();


        String useCaptureInsertion = namespace.getString("captureInsertion"); // default is ON
        Node.useCaptureInsertion = useCaptureInsertion.equals("on");

        String useAssertionInsertion = namespace.getString("insertAssertion"); // default is ON
        Node.useHatDollarInsertion = useAssertionInsertion.equals("on");

        // if "--incrementalSAT on" is contained in option, use incrementalSAT
        String useIncrementalSAT = namespace.getString("incrementalSAT"); // default is OFF
        Node.useIncrementalSAT = useIncrementalSAT.equals("on");

        String generalizationType = namespace.getString("generalization");
        // REMEDY is the starting value, so only "RFixer" and "off" need explicit branches; the
        // option's default "off" maps to doing no generalization.
        int modeOfGeneralization = Synthesizer.generalizationOfREMEDY;
        logger.info("generalization = "+generalizationType);
        if (generalizationType.equals("RFixer")){
            modeOfGeneralization = Synthesizer.generalizationOfRFixer;
        }else if(generalizationType.equals("off")){
            modeOfGeneralization = Synthesizer.generalizationDoNothing;
        }

        // Whether to detail the process of repair or not
        // put option "--printStepInfo on" to detail
        String doPrintStepInfo = namespace.getString("printStepInfo"); // default is OFF
        logger.info("printStepInfo = "+doPrintStepInfo);
        if (doPrintStepInfo.equals("on")) {
            BaselineSynthesizer.debug = true;
        }

        String doPrintExpand = namespace.getString("printExpand"); // default is OFF
        logger.info("printExpand = "+doPrintExpand);
        if (doPrintExpand.equals("on")) {
            BaselineSynthesizer.printExpand = true;
        }

        try {
            // When --stepLimit is absent, this lookup throws, and the empty catch leaves the
            // synthesizer's own limit unchanged; negative values are also ignored.
            int limit = namespace.getInt("stepLimit");
            logger.info("stepLimit = "+limit);
            if (limit >= 0) {
                BaselineSynthesizer.stepLimit = limit;
            }
        } catch (Exception ignored) {}


        // One host and port pair is shared by both the regex and the replace executor, and it
        // defaults to RegexExecutor's current values.
        String tmpHost = namespace.getString("setHost");
        String tmpPortS = namespace.getString("setPort");
        // A non-numeric --setPort value makes parseInt throw NumberFormatException here, which is
        // not caught.
        int tmpPort = Integer.parseInt(tmpPortS);
        RegexExecutor.host = tmpHost;
        RegexExecutor.port = tmpPort;
        ReplaceExecutor.host = tmpHost;
        ReplaceExecutor.port = tmpPort;
        System.out.println("[Server Info] (host:port) = (" + tmpHost + ":" + tmpPort + ")");

        // Parsing problem
        Problem problem;
        try {
            problem = Problem.parseProblem(fileName);
        }catch(ProblemParseException e){
            System.err.println("[Parse Error] Something wrong in the input file");
            e.printStackTrace();
            return;
        }

        System.out.println("[*] problem =\n"+problem);

        // Invalid problems stop the program before any synthesis or server work starts.
        if(!problem.isValidProblem()){
            System.out.println("[***] the instance is invalid...");
            return;
        }


        BaselineSynthesizer synthesizer = new BaselineSynthesizer();

        try{
            // repair reads the static flags set above; a NoSolutionException or IOException is
            // printed and main then ends normally.
            synthesizer.repair(problem, pruner, constraintGenerator,  modeOfGeneralization);
        }catch(NoSolutionException e){
            System.err.println("[ERROR] The instance does not have a solution.");
            e.printStackTrace();
        }catch (IOException e){
            System.err.println("[ERROR] Failed to connect a server for regex matching.");
            e.printStackTrace();
        }
    }
}
