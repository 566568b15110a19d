/*
 * Runs only the student-visible BasicTests, with settings built from the command-line arguments,
 * and prints the overall result; an IllegalArgumentException is reported by printing its message.
 */
package uk.ac.pelmemex.cs.cs1812.assignment1;

import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.TesterOutput;

public class Assignment1StudentTester {

	public static void main(String args[]) {
		try {
			Config config = new Config(args);
			TesterOutput out = new TesterOutput(config);
			boolean passed = new BasicTests(config).runTests();
			out.printResult(passed);
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
		}
	}
}
