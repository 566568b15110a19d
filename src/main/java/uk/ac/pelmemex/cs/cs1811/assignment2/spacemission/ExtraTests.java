package uk.ac.pelmemex.cs.cs1811.assignment2.spacemission;

import java.io.IOException;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

/**
 * The hidden tests: the branches of the helpers that BasicTests leaves out. Numbering continues
 * from BasicTests.
 */
public class ExtraTests extends Assignment2TesterBase {
    @SuppressWarnings("boxing")
    private Integer[] MIX1 = new Integer[]{9, 3, 4, 7, 1};
    @SuppressWarnings("boxing")
    private Integer[] SOL1 = new Integer[]{5, 8, 6, 1, 2};
    @SuppressWarnings("boxing")
    private Integer[] MIX2 = new Integer[]{9, 3, 4, 1, 2};
    @SuppressWarnings("boxing")
    private Integer[] MIX3 = new Integer[]{5, 8, 6, 2, 1};

    public ExtraTests(Config config) {
        super(config);
    }

    public ExtraTests(Assignment2TesterBase.ClassList classes, Config config) {
        super(classes, config);
    }

    public boolean testQ3_04GameWithLongerHistory() throws BaseTester.FailedTestException {
        return this.runTestGameWithPreviousAttempts(SOL1, MIX1, MIX2, MIX3);
    }

    public boolean testQ4_05IsNotCorrect() throws BaseTester.FailedTestException {
        @SuppressWarnings("boxing")
        Integer[] sol = new Integer[]{1, 2, 3, 5, 8};
        @SuppressWarnings("boxing")
        Integer[] att = new Integer[]{1, 2, 3, 8, 5};
        // The last two values are swapped, so the attempt is not correct.
        return this.runTestIsCorrect(sol, att, false);
    }

    public boolean testQ4_06AttemptResultNotSolved() throws BaseTester.FailedTestException {
        // No move equals the solution, so every attempt must return false.
        return this.runTestAttemptResult(SOL1, false, MIX1, MIX2, MIX3);
    }

    public boolean testQ4_07AttemptResultSolvedLater() throws BaseTester.FailedTestException {
        // Two wrong moves return false, then the solution itself returns true.
        return this.runTestAttemptResult(SOL1, true, MIX1, MIX3, SOL1);
    }

    public boolean testQ7_02PlayGameFinishSecondAttempt() throws BaseTester.FailedTestException, IOException {
        Integer[] sol = new Integer[]{1, 2, 3, 5, 8};
        // A wrong attempt shows up in the history, then the solution ends the game after 2
        // attempts.
        return this.runTestPlayGame(new Assignment2TesterConstants.PlayGameTest(sol, true,
            SubmissionWrapper.concat(Assignment2TesterConstants.PREV_ATTEMPTS,
                Assignment2TesterConstants.NO_PREV_ATTEMPTS, Assignment2TesterConstants.ENTER_SPICE_MIX,
                SubmissionWrapper.input("1 2 3 4 6"), Assignment2TesterConstants.PREV_ATTEMPTS,
                expectedHistoryItem("1 2 3 4 6"), Assignment2TesterConstants.ENTER_SPICE_MIX,
                SubmissionWrapper.input("1 2 3 5 8"), Assignment2TesterConstants.VERIFIED,
                Assignment2TesterConstants.CONGRATULATIONS,
                SubmissionWrapper.expectedOutput("System Check"),
                SubmissionWrapper.expectedOutput("Fuel Loading"),
                SubmissionWrapper.expectedOutput("Navigation Setup"),
                SubmissionWrapper.expectedOutput("Engine Ignition"),
                SubmissionWrapper.expectedOutput("Safety Override"),
                SubmissionWrapper.expectedOutput("You needed 2 attempts to find the sequence.")
            )
        ));
    }
}
