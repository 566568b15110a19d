/*
 * Checks the submission's TreeNode class by reflection through CodeTester, then runs the
 * PetSuggester program against scripted dialogues built from Assignment1TesterConstants. Each test
 * method returns true on success, and returns false after printing a reason on failure. Most
 * dialogue tests hand their script to scriptedInteraction. The save and load tests drive
 * SubmissionWrapper themselves, so they can inspect suggestions.txt and chain two runs. The load
 * test relies on the saving run leaving its file in place, because its second run expects the
 * hamster question without teaching it again.
 */
package uk.ac.pelmemex.cs.cs1812.assignment1;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

public class BasicTests extends Assignment1TesterBase {

	public BasicTests(Config config) {
		super(config);
	}

	public BasicTests(String mainClass, String treeNodeClass) {
		super(mainClass, treeNodeClass);
	}

	/**
	 * The method returns true whenever loadClass returns, so any failure has to come from
	 * loadClass throwing.
	 */
	public boolean testQ1_00TreeNodeClass() throws BaseTester.FailedTestException {
		CodeTester ct = new CodeTester();
		ct.loadClass(getTreeNodeClass());
		return true;
	}

	public boolean testQ1_01Leaf() throws BaseTester.FailedTestException {
		CodeTester ct = new CodeTester();
		ct.loadClass(getTreeNodeClass());
		Object leaf = ct.construct(getTreeNodeClass(), "leaf");
		Object leafResult = ct.call(null, leaf, "isLeaf");
		// Only an explicit false fails; true, null or a non-Boolean result all count as a pass.
		if (Boolean.FALSE.equals(leafResult)) {
			getOut().printCodeLine("Calling isLeaf() on a leaf TreeNode returned false instead of true.");
			return false;
		}
		return true;
	}

	public boolean testQ1_02Node() throws BaseTester.FailedTestException {
		CodeTester ct = new CodeTester();
		ct.loadClass(getTreeNodeClass());
		Object left = ct.construct(getTreeNodeClass(), "left");
		Object right = ct.construct(getTreeNodeClass(), "right");
		Object node = ct.construct(getTreeNodeClass(), "root", left, right);
		ct.setIsRecording(false);
		Object leafResult = ct.call(null, node, "isLeaf");
		if (Boolean.TRUE.equals(leafResult)) {
			getOut().printCodeLine("Calling isLeaf() on a non-leaf TreeNode returned true instead of false.");
			return false;
		}
		return true;
	}

	public boolean testQ1_03GetLeft() throws BaseTester.FailedTestException {
		CodeTester ct = new CodeTester();
		ct.loadClass(getTreeNodeClass());
		Object left = ct.construct(getTreeNodeClass(), "left");
		Object right = ct.construct(getTreeNodeClass(), "right");
		Object node = ct.construct(getTreeNodeClass(), "root", left, right);
		// Recording stops once the tree is built, so the code listed with a failure is the set-up
		// that the getLeft call ran after.
		ct.setIsRecording(false);
		Object leftResult = ct.call(null, node, "getLeft");
		// The result is compared using equals on the node that was passed as the left child, so
		// returning another node, such as the right one, fails.
		if (!left.equals(leftResult)) {
			getOut().printCodeLine("After the following code " + ct.getObjectName(node) + ".getLeft() did not return the \"left\" TreeNode.\n\n" +
					ct.getIndentedLinesString());
			return false;
		}
		return true;
	}

	public boolean testQ1_04GetRight() throws BaseTester.FailedTestException {
		CodeTester ct = new CodeTester();
		ct.loadClass(getTreeNodeClass());
		Object left = ct.construct(getTreeNodeClass(), "left");
		Object right = ct.construct(getTreeNodeClass(), "right");
		Object node = ct.construct(getTreeNodeClass(), "root", left, right);
		ct.setIsRecording(false);
		Object rightResult = ct.call(null, node, "getRight");
		if (!right.equals(rightResult)) {
			getOut().printCodeLine("After the following code " + ct.getObjectName(node) + ".getRight() did not return the \"right\" TreeNode.\n\n" +
					ct.getIndentedLinesString());
			return false;
		}
		return true;
	}

	public boolean testQ2_00_MainClass() throws BaseTester.FailedTestException {
		CodeTester ct = new CodeTester();
		ct.loadClass(getAssignmentMainClass());
		return true;
	}

	/**
	 * A single run: reach the iguana, optionally confirm satisfaction, then decline to play again
	 * and decline to save.
	 */
	public boolean testQ2_01_Input_No_DontPlayAgain() throws IOException {
		return scriptedInteraction(SubmissionWrapper.concat(
				Assignment1TesterConstants.START_PROG,
				Assignment1TesterConstants.FIRST_GET_OPTION1,
				Assignment1TesterConstants.OPT_SATISFIED_YES,
				Assignment1TesterConstants.PLAY_AGAIN_NO_DONT_SAVE
			));
	}

	/**
	 * Plays the same branch twice; the second pass uses GET_OPTION1, whose failure message drops
	 * the welcome-line warning.
	 */
	public boolean testQ2_02_Input_No_PlayAgain() throws IOException {
		return scriptedInteraction(SubmissionWrapper.concat(
				Assignment1TesterConstants.START_PROG,
				Assignment1TesterConstants.FIRST_GET_OPTION1,
				Assignment1TesterConstants.OPT_SATISFIED_YES,
				Assignment1TesterConstants.PLAY_AGAIN_YES,
				Assignment1TesterConstants.GET_OPTION1,
				Assignment1TesterConstants.OPT_SATISFIED_YES,
				Assignment1TesterConstants.PLAY_AGAIN_NO_DONT_SAVE
			));
	}

	/**
	 * Teaches the hamster in the first round and must reach it in the second round of the same
	 * run, so the new node has to be in the live tree without relying on any file.
	 */
	public boolean testQ3_NewSuggestion() throws IOException {
		return scriptedInteraction(SubmissionWrapper.concat(
				Assignment1TesterConstants.START_PROG,
				Assignment1TesterConstants.FIRST_GET_OPTION1,
				Assignment1TesterConstants.SUGGEST_OPTION4,
				Assignment1TesterConstants.PLAY_AGAIN_YES,
				Assignment1TesterConstants.GET_OPTION4_SUGGESTED,
				Assignment1TesterConstants.SATISFIED_YES,
				Assignment1TesterConstants.PLAY_AGAIN_NO_DONT_SAVE
			));
	}

	public boolean testQ4_01_TreeSavedToFile() throws IOException {
		List<String> msgs;
		String interaction;
		try (SubmissionWrapper wrapper = getNewSubmissionWrapper()) {
			msgs = wrapper.scriptedInteraction(SubmissionWrapper.concat(
				Assignment1TesterConstants.START_PROG,
				Assignment1TesterConstants.FIRST_GET_OPTION1,
				Assignment1TesterConstants.SUGGEST_OPTION4,
				Assignment1TesterConstants.PLAY_AGAIN_NO_DO_SAVE
			));
			// The transcript is read inside the try block, before the wrapper is closed.
			interaction = wrapper.getInteractionBuffer();
		}
		// A null list is treated as a dialogue with no failures, and only then is the file
		// checked. A failed dialogue therefore reports its own messages rather than the file's.
		// The file check looks for the text "a hamster" within a single line.
		if (msgs == null &&
			!saveFileContainsText(Assignment1TesterConstants.OPTION4)) {

			msgs = new LinkedList<>();
			msgs.add(0, " Expected \"" + Assignment1TesterConstants.SAVE_FILE +
				"\" to exist and contain \"" + Assignment1TesterConstants.OPTION4 + "\".");
		}
		return outputResult(msgs, interaction);
	}

	public boolean testQ4_02_TreeLoadedFromFile() throws IOException {
		List<String> msgs, moreMsgs;
		String interaction;
		try (SubmissionWrapper wrapper = getNewSubmissionWrapper()) {
			msgs = wrapper.scriptedInteraction(SubmissionWrapper.concat(
				Assignment1TesterConstants.START_PROG,
				Assignment1TesterConstants.FIRST_GET_OPTION1,
				Assignment1TesterConstants.SUGGEST_OPTION4,
				Assignment1TesterConstants.PLAY_AGAIN_NO_DO_SAVE
			));
			interaction = wrapper.getInteractionBuffer();
		}

		// A non-null list marks the first run as failed, so the load check is skipped.
		if (msgs != null) {
			//Didn't save, so no point continuing from here
			return outputResult(msgs, interaction);
		}
		try (SubmissionWrapper wrapper = getNewSubmissionWrapper()) {
			// The second run starts at START_PROG and goes straight to the mammals question, so it
			// passes only if the program rebuilt the hamster branch from suggestions.txt.
			moreMsgs = wrapper.scriptedInteraction(SubmissionWrapper.concat(
				Assignment1TesterConstants.START_PROG,
				Assignment1TesterConstants.GET_OPTION4_SUGGESTED,
				Assignment1TesterConstants.SATISFIED_YES,
				Assignment1TesterConstants.PLAY_AGAIN_NO_DONT_SAVE
			));
			// Both transcripts are joined so the report shows the saving run before the loading
			// one.
			interaction += "\n" + wrapper.getInteractionBuffer();
		}
		return outputResult(moreMsgs, interaction);
	}

}
