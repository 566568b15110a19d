package uk.ac.pelmemex.cs.cs1811.assignment1;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;

/**
 * Calls the getCrossingStaff method of the submitted main class in its own process,
 * so its output can be tested separately from the main method.
 *
 * Expects the main class name in args[1] and the start and end times in args[2] and args[3].
 */
public class GetCrossingWrapper {
    public static void main(String[] args) {
        try {
            // args[0] is not read. The values used start at index 1.
            String mainClass = args[1];
            // A non-numeric start or end throws NumberFormatException, which is not caught here.
            int start = Integer.parseInt(args[2]);
            int end = Integer.parseInt(args[3]);
            CodeTester ct = new CodeTester();
            Class<?> main = ct.loadClass(mainClass);
            // The return value is discarded. The test only sees what the method prints and reads.
            ct.callStatic(int.class, main, Assignment1TesterConstants.GET_CROSSING_METHOD, start, end);
        } catch (BaseTester.FailedTestException e) {
            // Failure messages go to standard error, apart from the method's output on standard
            // out.
            System.err.println(e.getMessage());
        }
    }
}
