package uk.ac.pelmemex.cs.cs1811.assignment1;

import static uk.ac.pelmemex.cs.cs1811.assignment1.Assignment1TesterConstants.*;

import java.io.IOException;

import uk.ac.pelmemex.cs.javatester.Config;

/**
 * Hidden tests for Assignment 1 of CS1811, run with the cases that BasicTests does not use.
 * Numbering continues from BasicTests.
 */
public class ExtraTests extends Assignment1TesterBase {

    /**
     * A constructor to allow the testers to be run directly.
     */
    public ExtraTests(String mainClass) {
        super(mainClass);
    }

    /**
     * A constructor, used by the tester main method.
     */
    public ExtraTests(Config config) {
        super(config);
    }

    public boolean testQ2_04GetCrossingStaffMethod() throws FailedTestException, IOException {
        return getCrossingStaffTest(GET_CROSSING_1_YES_EXTRA);
    }

    public boolean testQ2_05GetCrossingStaffMethod() throws FailedTestException, IOException {
        return getCrossingStaffTest(GET_CROSSING_1_NO_EXTRA);
    }

    public boolean testQ2_06GetCrossingStaffMethod() throws FailedTestException, IOException {
        return getCrossingStaffTest(GET_CROSSING_3_EXTRA);
    }

    public boolean testQ2_07GetCrossingStaffMethod() throws FailedTestException, IOException {
        return getCrossingStaffTest(GET_CROSSING_0);
    }

    public boolean testQ2_08GetCrossingStaffMethod() throws FailedTestException, IOException {
        return getCrossingStaffTest(GET_CROSSING_3);
    }

    public boolean testQ3_04MainMethod() throws FailedTestException, IOException {
        return mainTest(GET_CROSSING_1_YES_EXTRA);
    }

    public boolean testQ3_05MainMethod() throws FailedTestException, IOException {
        return mainTest(GET_CROSSING_1_NO_EXTRA);
    }

    public boolean testQ3_06MainMethod() throws FailedTestException, IOException {
        return mainTest(GET_CROSSING_3_EXTRA);
    }

    public boolean testQ3_07MainMethod() throws FailedTestException, IOException {
        return mainTest(GET_CROSSING_0);
    }

    public boolean testQ3_08MainMethod() throws FailedTestException, IOException {
        return mainTest(GET_CROSSING_3);
    }

    public boolean testQ5_03ReadingFiles() throws FailedTestException, IOException {
        // The missing file is warned about, then the first file is read as in FILE_TEST_1.
        return fileTest(FILE_TEST_3);
    }

    public boolean testQ5_04ReadingFiles() throws FailedTestException, IOException {
        return fileTest(FILE_TEST_EXTRA);
    }
}
