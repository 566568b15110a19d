package uk.ac.pelmemex.cs.cs1811.assignment2;

import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.TesterOutput;

/**
 * Class for the tester for Assignment 2. Reads the configuration from command
 * line arguments and runs the tests.
 */
public class Assignment2Tester {

    /**
     * Entry point. run tests.
     * 
     * @param args command line arguments
     */
    public static void main(String[] args) {
        try {
            // Any IllegalArgumentException raised while parsing the arguments or running the tests
            // ends the run with only its message printed.
            Config config = new Config(args);
            if (config.getHelp()) {
                config.printUsage();
                return;
            }

            TesterOutput out = new TesterOutput(config);
            boolean passed = true;

            if (config.getRunHiddenTests()) {
                out.printHeading("Tests available to students");
            }
            passed &= new BasicTests(config).runTests();
            // Hidden tests need hidden mode on, plus either a clean basic run or the run-all
            // option. The &= keeps passed false once any suite fails.
            if ((passed || config.getRunAllTests()) && config.getRunHiddenTests()) {
                out.printHeading("Hidden tests");
                passed &= new ExtraTests(config).runTests();
            }

            out.printResult(passed);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
    }
}
