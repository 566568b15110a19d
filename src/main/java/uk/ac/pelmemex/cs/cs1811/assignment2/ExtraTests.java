package uk.ac.pelmemex.cs.cs1811.assignment2;

import java.io.IOException;

import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

/**
 * The hidden tests: the branches of the helpers that BasicTests leaves out. Numbering continues
 * from BasicTests.
 */
public class ExtraTests extends Assignment2TesterBase {
	private Character[] MIX1 = {'N', 'P', 'O', 'S', 'N'},
											SOL1 = {'N', 'P', 'Q', 'R', 'T'},
											MIX2 = {'Q', 'R', 'Q', 'P', 'P'},
											MIX3 = {'T', 'S', 'R', 'Q', 'P'};

	public ExtraTests(Config config) {
		super(config);
	}

	public ExtraTests(ClassList classes, Config config) {
		super(classes, config);
	}

	public boolean testQ3_04GameWithLongerHistory() throws FailedTestException {
		return runTestGameWithPreviousAttempts(SOL1, MIX1, MIX2, MIX3);
	}

	public boolean testQ4_05IsNotCorrect() throws FailedTestException {
		// Only the last spice differs, so the attempt is not correct.
		return runTestIsCorrect(new Character[]{'N', 'P', 'N', 'S', 'T'}, new Character[]{'N', 'P', 'N', 'S', 'R'}, false);
	}

	public boolean testQ4_06AttemptResultNotSolved() throws FailedTestException {
		// No move equals the solution, so every attempt must return false.
		return runTestAttemptResult(SOL1, false, MIX1, MIX2, MIX3);
	}

	public boolean testQ4_07AttemptResultSolvedLater() throws FailedTestException {
		// Two wrong moves return false, then the solution itself returns true.
		return runTestAttemptResult(SOL1, true, MIX1, MIX2, SOL1);
	}

	public boolean testQ6_04PlayGameToTheEnd() throws FailedTestException, IOException {
		// A wrong attempt shows up in the history, then the solution ends the game.
		return runTestPlayGame(
			new Assignment2TesterConstants.PlayGameTest(
				new Character[]{'N', 'O', 'P', 'Q', 'R'},
				true,
				SubmissionWrapper.concat(
					Assignment2TesterConstants.PREV_ATTEMPTS, Assignment2TesterConstants.NO_PREV_ATTEMPTS, Assignment2TesterConstants.ENTER_SPICE_MIX,
					SubmissionWrapper.input("N N N N N"), Assignment2TesterConstants.PREV_ATTEMPTS, expectedHistoryItem("N N N N N"),
					Assignment2TesterConstants.ENTER_SPICE_MIX,
					SubmissionWrapper.input("N O P Q R"), Assignment2TesterConstants.CONGRATULATIONS
				)
			)
		);
	}
}
