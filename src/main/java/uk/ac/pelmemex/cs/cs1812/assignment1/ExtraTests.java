package uk.ac.pelmemex.cs.cs1812.assignment1;

import java.io.IOException;

import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

/**
 * The hidden tests, run after BasicTests with the scripts it does not use. Numbering continues
 * from BasicTests.
 */
public class ExtraTests extends Assignment1TesterBase {

	public ExtraTests(Config config) {
		super(config);
	}

	public ExtraTests(String mainClass, String treeNodeClass) {
		super(mainClass, treeNodeClass);
	}

	public boolean testQ2_03_Input_YesYes_DontPlayAgain() throws IOException {
		return scriptedInteraction(SubmissionWrapper.concat(
				Assignment1TesterConstants.START_PROG,
				Assignment1TesterConstants.GET_OPTION2,
				Assignment1TesterConstants.OPT_SATISFIED_YES,
				Assignment1TesterConstants.PLAY_AGAIN_NO_DONT_SAVE
			));
	}

	public boolean testQ2_04_Input_YesNo_DontPlayAgain() throws IOException {
		return scriptedInteraction(SubmissionWrapper.concat(
				Assignment1TesterConstants.START_PROG,
				Assignment1TesterConstants.GET_OPTION3,
				Assignment1TesterConstants.OPT_SATISFIED_YES,
				Assignment1TesterConstants.PLAY_AGAIN_NO_DONT_SAVE
			));
	}

	/**
	 * Adds "a hamster" under a "mammals" question, plays again, and answers no to it, which must
	 * keep the iguana.
	 */
	public boolean testQ3_02_NewSuggestion_KeptBranch() throws IOException {
		return scriptedInteraction(SubmissionWrapper.concat(
				Assignment1TesterConstants.START_PROG,
				Assignment1TesterConstants.FIRST_GET_OPTION1,
				Assignment1TesterConstants.SUGGEST_OPTION4,
				Assignment1TesterConstants.PLAY_AGAIN_YES,
				Assignment1TesterConstants.GET_OPTION1_AFTER_SUGGESTED_OPTION4,
				Assignment1TesterConstants.SATISFIED_YES,
				Assignment1TesterConstants.PLAY_AGAIN_NO_DONT_SAVE
			));
	}

	/**
	 * Adds "a hamster", then "a goldfish" in place of the kept iguana, and expects the goldfish
	 * path to reach it.
	 */
	public boolean testQ3_03_SecondNewSuggestion() throws IOException {
		return scriptedInteraction(SubmissionWrapper.concat(
				Assignment1TesterConstants.START_PROG,
				Assignment1TesterConstants.FIRST_GET_OPTION1,
				Assignment1TesterConstants.SUGGEST_OPTION4,
				Assignment1TesterConstants.PLAY_AGAIN_YES,
				Assignment1TesterConstants.GET_OPTION1_AFTER_SUGGESTED_OPTION4,
				Assignment1TesterConstants.SUGGEST_OPTION5,
				Assignment1TesterConstants.PLAY_AGAIN_YES,
				Assignment1TesterConstants.GET_OPTION5_SUGGESTED,
				Assignment1TesterConstants.SATISFIED_YES,
				Assignment1TesterConstants.PLAY_AGAIN_NO_DONT_SAVE
			));
	}
}
