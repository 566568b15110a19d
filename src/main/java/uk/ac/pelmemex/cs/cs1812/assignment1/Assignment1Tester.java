/*
 * Runs BasicTests under a "Tests available to students" heading and then, only if they passed or
 * the configuration asks for every test, runs ExtraTests under "Hidden tests"; one combined result
 * is printed at the end.
 */
package uk.ac.pelmemex.cs.cs1812.assignment1;

import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.TesterOutput;

public class Assignment1Tester {

	public static void main(String args[]) {
		try {
			Config config = new Config(args);
			TesterOutput out = new TesterOutput(config);
			boolean passed = true;
			out.printHeading("Tests available to students");
			// The &= keeps passed false once any group has failed, so a later passing group cannot
			// hide an earlier failure.
			passed &= new BasicTests(config).runTests();
			if (passed || config.getRunAllTests()) {
				out.printHeading("Hidden tests");
				passed &=  new ExtraTests(config).runTests();
    		}
			out.printResult(passed);
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
		}
	}

}
