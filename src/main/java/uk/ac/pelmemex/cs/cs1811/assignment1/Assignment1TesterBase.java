package uk.ac.pelmemex.cs.cs1811.assignment1;

import static uk.ac.pelmemex.cs.cs1811.assignment1.Assignment1TesterConstants.*;

import java.io.IOException;
import java.util.List;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

/**
 * Base class for the assignment 1 testers. Contains methods shared by the basic and advanced
 * tester classes. Contains methods for testing each of the assignment questions, but not
 * the actual tests, which are in the subclasses.
 */
class Assignment1TesterBase extends BaseTester {

    public Assignment1TesterBase(Config config) {
        // MAIN_CLASS is the class name the submission is loaded and launched by.
        super(MAIN_CLASS, config);
    }

    /**
     * A constructor to allow the testers to be run directly.
     */
    public Assignment1TesterBase(String mainClass) {
        super(mainClass);
    }

    /**
     * Try to call the method for (general) timesCrossing with the given parameters,
     * and check that the return value matches the expected value.
     *
     * @param crossMethodName the name of the method to call (could be timesCross or timesCrossLate).
     * @param start1 see GetCrossingTest
     * @param end1 see GetCrossingTest
     * @param start2 see GetCrossingTest
     * @param end2 see GetCrossingTest
     * @param expected see GetCrossingTest
     * @return        true if the timesCrossing method returned the correct results.
     * @throws FailedTestException if the submission didn't pass this test.
     *
     * @see GetCrossingTest
     */
    protected boolean generalTimesCrossTest(
            String crossMethodName,
            int start1, int end1,
            int start2, int end2,
            Boolean expected) throws FailedTestException {

        CodeTester ct = new CodeTester();
        Class<?> main = ct.loadClass(getAssignmentMainClass());
        Object result = ct.callStatic(boolean.class, main, crossMethodName, start1, end1, start2, end2);
        // expected must not be null, because it is unboxed here. The text makes the message read
        // "the time periods cross" or "the time periods don't cross".
        String doDont = expected ? " " : " don't ";
        // equals is called on the boxed expected value, so a null or non-Boolean result counts as
        // a mismatch.
        if (!expected.equals(result)) {
            ct.fail(
                    "After calling\n\n:LOG:\n" +
                    "expected the result of :LASTCALL: to be " + expected +
                    " because the time periods"+doDont+"cross. Instead the call returned " +
                    result + "."
                    );
        }
        // Reached only when the returned value matched expected.
        return true;
    }

    /**
     * Try to call the (simple) timesCrossing method with the given parameters,
     * and check that the return value matches the expected value.
     *
     * @param start1 see GetCrossingTest
     * @param end1 see GetCrossingTest
     * @param start2 see GetCrossingTest
     * @param end2 see GetCrossingTest
     * @param expected see GetCrossingTest
     * @return        true if the timesCrossing method returned the correct results.
     * @throws FailedTestException if the submission didn't pass this test.
     *
     * @see #generalTimesCrossTest(String, int, int, int, int, Boolean)
     * @see GetCrossingTest
     */
    protected boolean timesCrossTest(int start1, int end1, int start2, int end2,
                                     Boolean expected) throws FailedTestException {
        return generalTimesCrossTest(CROSS_METHOD, start1, end1, start2, end2, expected);
    }

    /**
     * Try to call the late times crossing method with the given parameters,
     * and check that the return value matches the expected value.
     *
     * @param start1 see GetCrossingTest
     * @param end1 see GetCrossingTest
     * @param start2 see GetCrossingTest
     * @param end2 see GetCrossingTest
     * @param expected see GetCrossingTest
     * @return        true if the timesCrossing method returned the correct results.
     * @throws FailedTestException if the submission didn't pass this test.
     *
     * @see #generalTimesCrossTest(String, int, int, int, int, Boolean)
     * @see GetCrossingTest
     */
    protected boolean timesCrossLateTest(int start1, int end1, int start2, int end2,
                                         Boolean expected) throws FailedTestException {
        return generalTimesCrossTest(CROSS_LATE_METHOD, start1, end1, start2, end2, expected);
    }

    /**
     * Tests the getCrossingStaff method, using a wrapper program "GetCrossingWrapper"
     * that calls it in a separate process.
     *
     * @throws IOException if there is a problem running the submission.
     * @throws FailedTestException if the submission fails any part of this test.
     */
    protected boolean getCrossingStaffTest(GetCrossingTest test) throws FailedTestException, IOException {
        // GetCrossingWrapper runs in a separate process and receives start and end as command-line
        // strings. So the scripted interaction holds only the lab usage, with no start or end
        // prompts. try-with-resources closes the wrapper even when the check throws.
        try(SubmissionWrapper wrapper = new SubmissionWrapper(
                    GET_CROSSING_WRAPPER_CLASS,
                    ".",
                    getAssignmentMainClass(),
                    String.valueOf(test.getStart()),
                    String.valueOf(test.getEnd())
                    )) {
            List<String> msgs = wrapper.scriptedInteraction(test.getInteraction());
            String description = String.format("Running %s.%s(%d, %d)",
                    MAIN_CLASS,
                    GET_CROSSING_METHOD,
                    test.getStart(),
                    test.getEnd()
                    );
            return outputResult(msgs, wrapper, false, description);
        }
    }

    /**
     * Starts a new Java process running the main method, simulates user input within
     * the java process and tests the result.
     */
    protected boolean mainTest(GetCrossingTest test) throws FailedTestException, IOException {
        try (SubmissionWrapper wrapper = getNewSubmissionWrapper()) {
            // Unlike getCrossingStaffTest, this scripts the full dialogue, including the start and
            // end prompts.
            List<String> msgs = wrapper.scriptedInteraction(test.getMainInteraction());
            return outputResult(msgs, wrapper);
        }
    }

    /**
     * Will use SubmissionWrapper.scriptedInteraction() to test the reading of files.
     *
     */
    protected boolean fileTest(FileTest test) throws FailedTestException, IOException {
        String[] filenames = test.getFilenames();
        for (String filename : filenames) {
            // Each listed file is reset before the submission process is launched over the same
            // list of names.
            resetDataFile(filename);
        }
        try (SubmissionWrapper wrapper = new SubmissionWrapper(
                getAssignmentMainClass(),
                ".",
                filenames,
                true)) {
            List<String> msgs = wrapper.scriptedInteraction(test.getInteraction());
            return outputResult(msgs, wrapper, true, null);
        }
    }
}
