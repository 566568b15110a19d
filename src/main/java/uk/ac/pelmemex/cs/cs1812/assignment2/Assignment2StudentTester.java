/*
 * Runs only the basic tests, using options parsed from the arguments, and prints the result; an
 * invalid argument prints its error message instead.
 */
package uk.ac.pelmemex.cs.cs1812.assignment2;

import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.TesterOutput;

public class Assignment2StudentTester {
	public static void main(String[] args) {
		try {
			Config config = new Config(args);
			TesterOutput out = new TesterOutput(config);

			BasicTests bt = new BasicTests(config);
			out.printResult(bt.runTests());
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
		}
	}
}
