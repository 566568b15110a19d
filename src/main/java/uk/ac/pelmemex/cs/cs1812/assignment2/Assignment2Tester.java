package uk.ac.pelmemex.cs.cs1812.assignment2;

import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.TesterOutput;

public class Assignment2Tester {
	/**
	 * Runs the basic tests, then the hidden tests if the basic tests pass or
	 * the configuration asks for all tests to be run.
	 */
	public static void main(String[] args) {
		try {
			Config config = new Config(args);
			TesterOutput out = new TesterOutput(config);

			boolean passed = true;

			out.printHeading("Tests available to students");
			// passed collects the overall result across both test groups.
			passed &= new BasicTests(config).runTests();

			// Hidden tests run only after the basic tests pass, unless the configuration asks for
			// all tests.
			if(passed || config.getRunAllTests()) {
				out.printHeading("Hidden tests");
				passed &= new ExtraTests(config).runTests();
			}

			out.printResult(passed);
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
		}
	}
}
