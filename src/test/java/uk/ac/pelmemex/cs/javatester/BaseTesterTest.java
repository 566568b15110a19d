/*
 * Checks how BaseTester finds and runs test methods, using Tests, a subclass whose four test
 * methods record their names in ran. The methods are declared out of order to show that they run
 * sorted by name. testC fails with FailedTestException and testD throws some other exception, so
 * each run shows how a failure or an error is reported and whether the run continues. printed
 * captures everything runTests writes.
 */
package uk.ac.pelmemex.cs.javatester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.pelmemex.cs.javatester.TesterOutputTest.printed;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BaseTesterTest {

    public static class Tests extends BaseTester {
        final List<String> ran = new ArrayList<>();

        public Tests(String... args) {
            // The arguments go through Config, so options such as --runAll and --test reach the
            // tester as they would from the command line.
            super("Main", new Config(args));
        }

        public boolean testD() {
            ran.add("D");
            throw new IllegalStateException("d broke");
        }

        public boolean testB() {
            ran.add("B");
            return true;
        }

        public boolean testC() throws FailedTestException {
            ran.add("C");
            throw new FailedTestException("c broke");
        }

        public boolean testA() {
            ran.add("A");
            return true;
        }
    }

    private static String run(Tests tests, boolean expected) {
        return printed(() -> assertEquals(expected, tests.runTests()));
    }

    @Test
    void testsRunInNameOrderAndStopAtTheFirstFailure() {
        Tests tests = new Tests();
        String out = run(tests, false);
        // D never runs, because the run stops after C fails, and C's message is printed under its
        // heading.
        assertEquals("[A, B, C]", tests.ran.toString());
        assertTrue(out.contains("Running testC\n\n  c broke\n\n"), out);
    }

    @Test
    void runAllGoesOnAndReportsOtherThrowsAsErrors() {
        Tests tests = new Tests("--runAll");
        String out = run(tests, false);
        assertEquals("[A, B, C, D]", tests.ran.toString());
        // With --runAll, D's IllegalStateException is reported as an error, giving the cause's
        // class and message.
        assertTrue(out.contains("Error running test testD. Caused by java.lang.IllegalStateException: d broke"), out);
    }

    @Test
    void testPrefixRunsOnlyMatchingTests() {
        Tests tests = new Tests("--test", "testB");
        String out = run(tests, true);
        assertEquals("[B]", tests.ran.toString());
        // A prefix run announces the prefix first. The result is true because only testB ran, and
        // it passed.
        assertTrue(out.startsWith("\nRunning only tests beginning 'testB'\n"), out);
        assertFalse(out.contains("Running testA"), out);
    }
}
