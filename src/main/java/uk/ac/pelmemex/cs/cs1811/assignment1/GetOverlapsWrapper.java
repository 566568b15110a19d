package uk.ac.pelmemex.cs.cs1811.assignment1;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;

/*
 * Calls the static "getOverlaps" method of a dynamically loaded class
 * 
 * Parameters for main:
 *  - args[1] mainClass: name of the class to load
 *  - args[2] start: first argument passed to getOverlaps
 *  - args[3] end: second argument passed to getOverlaps
 */
public class GetOverlapsWrapper {
	public static void main(String[] args) {
		try {
			// Arguments start at index 1, so args[0] is never read.
			String mainClass = args[1];
			// A non-numeric start or end throws NumberFormatException, which the catch below does
			// not handle.
			int start = Integer.parseInt(args[2]);
			int end = Integer.parseInt(args[3]);
			CodeTester ct = new CodeTester();
			Class<?> main = ct.loadClass(mainClass);
			ct.callStatic(null, main, "getOverlaps", start, end);
		} catch (BaseTester.FailedTestException e) {
			System.err.println(e.getMessage());
		}
	}
}
