package uk.ac.pelmemex.cs.cs1811.assignment1;

import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.TesterOutput;

/**
 *
 * <p>Automated test suite for Assignment 1 (NotebookTracker) of CS1811.</p>
 *
 * <p>Runs the basic tests and, if requested, the hidden tests.</p>
 */
public class Assignment1Tester {

    /**
     * Main method, so that the Assignment1Tester can be run directly.
     *
     * @param args    Optional arguments to pass to the tester (see
     *                {@link Config} for details).
     */
    public static void main(String[] args) {

        try {
            // Parse the command line arguments.
            Config config = new Config(args);

            // Display help if necessary and stop.
            if (config.getHelp()) {
                config.printUsage();
                return;
            }

            // Run the tests in a test object.
            TesterOutput out = new TesterOutput(config);
            // Starts true and is only narrowed with &=, so one failing group makes the overall
            // result a fail.
            boolean passed = true;

            // The heading only separates the two groups, so it is printed only when the hidden
            // group may follow.
            if (config.getRunHiddenTests()) {
                out.printHeading("Tests available to students");
            }

            passed &= new BasicTests(config).runTests();

            // Hidden tests need the hidden-test option. They run only if the basic tests all
            // passed, unless the run-all option is set.
            if ((passed || config.getRunAllTests()) && config.getRunHiddenTests()) {
                out.printHeading("Hidden tests");
                passed &= new ExtraTests(config).runTests();
            }

            out.printResult(passed);

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from anywhere in the try block is reported by its
            // message alone, and no result line is printed.
            System.out.println(e.getMessage());
        }
    }
}
