/*
 * Runs the student-facing tests, then the hidden tests only if enabled and either everything so
 * far passed or all tests were requested, and prints one combined result.
 */
package uk.ac.pelmemex.cs.cs1811.assignment2.spacemission;

import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.TesterOutput;

public class Assignment2Tester {

	public static void main(String[] args) {
		try {
			Config config = new Config(args);
			if (config.getHelp()) {
				config.printUsage();
				return;
			} else {
				TesterOutput out = new TesterOutput(config);
				boolean passed = true;

				if (config.getRunHiddenTests()) {
					out.printHeading("Tests available to students");
				}
				// The &= keeps passed false once any suite fails.
				passed &= new BasicTests(config).runTests();
				if ((passed || config.getRunAllTests()) && config.getRunHiddenTests()) {
					out.printHeading("Hidden tests");
					passed &= new ExtraTests(config).runTests();
				}

				out.printResult(passed);
			}
		} catch (IllegalArgumentException e) {
			// Bad arguments are reported as a plain message.
			System.out.println(e.getMessage());
		}
		// Exits with status 0 whatever the test outcome.
		System.exit(0);
	}

}
