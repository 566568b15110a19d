package uk.ac.pelmemex.cs.cs1811.assignment1;

import static uk.ac.pelmemex.cs.cs1811.assignment1.Assignment1TesterConstants.*;

import java.io.IOException;

import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;

/**
 * Automated test suite for Assignment 1 of CS1811.
 *
 * Test numbers can be in 2 parters in the form X.Y where X is the main
 * assignment question and Y is the particular test for that question.
 * Y=0 is reserved for tests checking that methods exist and have the correct
 * signature, without testing behaviour.
 *
 */
public class BasicTests extends Assignment1TesterBase {

    /** Enhance (Java) readability of true and false with shorter constants */
    private static final Boolean TRUE = true;
    /**
     * Boxed constants, because the crossing helpers take a Boolean expected value.
     */
    private static final Boolean FALSE = false;

    // Methods are named with testQa_b where a denotes the question and b the case for that question,
    // for example testQ2_02 would be a test of question 2, test case 2.
    // Where the b part is <10, a 0 is used for consistency, e.g. testQ1_01 or testQ1_23, to make sorting/numbering
    // easy. If not, things like testQ1_111 will get incorrectly sorted to appear before testQ1_22.

    /**
     * A constructor to allow the testers to be run directly.
     */
    public BasicTests(String mainClass) {
        super(mainClass);
    }

    /**
     * A constructor, used by the tester main method.
     */
    public BasicTests(Config config) {
        super(config);
    }
    /**
     * Test that a main class exists in the submission with the name specified
     * in {@link Assignment1TesterConstants#MAIN_CLASS MAIN_CLASS}.
     *
     * @return        true if the test passed.
     * @throws FailedTestException if the submission didn't pass this test.
     */
    public boolean testQ0_MainClass() throws FailedTestException {
        CodeTester ct = new CodeTester();
        // Loading the class is the whole check. The test passes once loadClass returns.
        ct.loadClass(getAssignmentMainClass());
        return true;
    }

    /**
     * Tests the existence of a method with a signature for timesCross which returns a boolean and takes
     * four int arguments.
     *
     * @return        true if a method with an appropriate signature was found.
     * @throws FailedTestException if the submission didn't pass this test.
     * @throws NoSuchMethodException if this method was not found.
     */
    public boolean testQ1_00TimesCrossMethod() throws FailedTestException, NoSuchMethodException {
        CodeTester ct = new CodeTester();
        Class<?> main = ct.loadClass(getAssignmentMainClass());
        // The method returns a boolean and has four int arguments.
        ct.checkMethodSignature(main, true, boolean.class, "timesCross", int.class,  int.class,  int.class,  int.class);
        return true;
    }

    public boolean testQ1_01TimesCrossMethod() throws FailedTestException {
        // 8–9 ends before 10–11 begins, so there is no overlap.
        return timesCrossTest(8, 9, 10, 11, FALSE);
    }

    public boolean testQ1_02TimesCrossMethod() throws FailedTestException {
        // 13–15 and 14–16 share the hour 14–15, so they overlap.
        return timesCrossTest(13, 15, 14, 16, TRUE);
    }

    public boolean testQ1_03TimesCrossMethod() throws FailedTestException {
        // 13–14 ends at the hour 14–16 begins. Touching endpoints count as not crossing.
        return timesCrossTest(13, 14, 14, 16, FALSE);
    }

    /**
     * Tests the existence of a method with a signature for getting the number of crossings which returns an int.
     *
     * @return        true if a method with an appropriate signature was found.
     * @throws FailedTestException if the submission didn't pass this test.
     * @throws NoSuchMethodException if this method was not found.
     */
    public boolean testQ2_00GetCrossingStaffMethod() throws FailedTestException, NoSuchMethodException {
        CodeTester ct = new CodeTester();
        Class<?> main = ct.loadClass(getAssignmentMainClass());
        // The method returns an int and has two int arguments.
        ct.checkMethodSignature(main, true, int.class, "getCrossingStaff", int.class,  int.class);
        return true;
    }

    public boolean testQ2_01GetCrossingStaffMethod() throws FailedTestException, IOException {
        // Only the lab usage dialogue is scripted here. Start and end reach getCrossingStaff as
        // arguments.
        return getCrossingStaffTest(GET_CROSSING_1_YES);
    }

    public boolean testQ2_02GetCrossingStaffMethod() throws FailedTestException, IOException {
        return getCrossingStaffTest(GET_CROSSING_1_NO);
    }

    public boolean testQ2_03GetCrossingStaffMethod() throws FailedTestException, IOException {
        // 2 staff members, only one of whom crosses the window.
        return getCrossingStaffTest(GET_CROSSING_2);
    }

    /**
     * Tests the existence of a method that performs the UI and has a signature for the main
     * method (i.e. static void, single argument of type String [])
     *
     * @return        true if a method with an appropriate signature was found.
     * @throws FailedTestException if the submission didn't pass this test.
     * @throws NoSuchMethodException if this method was not found.
     */
    public boolean testQ3_00MainMethod() throws FailedTestException, NoSuchMethodException {
        CodeTester ct = new CodeTester();
        Class<?> main = ct.loadClass(getAssignmentMainClass());
        // The method returns void and has a single String[] argument.
        ct.checkMethodSignature(main, true, void.class, "main", String[].class);
        return true;
    }

    public boolean testQ3_01MainMethod() throws FailedTestException, IOException {
        // Same cases as the Q2 tests, but run through main, so the start and end prompts are
        // checked as well.
        return mainTest(GET_CROSSING_1_YES);
    }

    public boolean testQ3_02MainMethod() throws FailedTestException, IOException {
        return mainTest(GET_CROSSING_1_NO);
    }

    public boolean testQ3_03MainMethod() throws FailedTestException, IOException {
        // 2 staff members, only one of whom crosses the window.
        return mainTest(GET_CROSSING_2);
    }

    public boolean testQ4_01LateCross() throws FailedTestException {
        // Periods may run past midnight: 22–1 and 21–2 overlap around midnight.
        return timesCrossLateTest(22, 1, 21, 2, TRUE);
    }

    public boolean testQ4_02LateCross() throws FailedTestException {
        // 22–1 ends at 1, before 2–5 starts, so there is no overlap despite the wrap.
        return timesCrossLateTest(22, 1, 2, 5, FALSE);
    }

    public boolean testQ5_01ReadingFiles() throws FailedTestException, IOException {
        // One file, window 9–11: two staff might have the notebook.
        return fileTest(FILE_TEST_1);
    }

    public boolean testQ5_02ReadingFiles() throws FailedTestException, IOException {
        // Two files read in one run must give combined output and a single count of 3.
        return fileTest(FILE_TEST_2);
    }
}
