package uk.ac.pelmemex.cs.cs1811.assignment2.spacemission;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

/**
 * Shared helpers that build the submission's objects by class name and compare what they return
 * with expected values. Each helper fails the current test at the first mismatch.
 */
class Assignment2TesterBase extends BaseTester {

	/** Actual timeout value to use for tests. */
	protected static final int TIMEOUT = 5;

	private ClassList klasses;

	/** Record classes to use for testing, since names and packages may differ. */
	public static class ClassList {

		private String pkg = "";

		public ClassList() {
		}

		/**
		 * A dot is appended here, so pass the package without a trailing dot. "pkg" gives
		 * "pkg.SequencePlannerCLI".
		 */
		public ClassList(String pkg) {
			this.pkg = pkg + ".";
		}

		private String mainClass = "SequencePlannerCLI";
		private String spiceMixClass = "LaunchSequence";
		private String attemptClass = "ProposedSequence";
		private String gameClass = "SequencePlanner";

		public String getMainClass() {
			return pkg + mainClass;
		}

		public String getSpiceMixClass() {
			return pkg + spiceMixClass;
		}

		public String getAttemptClass() {
			return pkg + attemptClass;
		}

		public String getGameClass() {
			return pkg + gameClass;
		}

		public void setMainClass(String mainClass) {
			this.mainClass = mainClass;
		}

		public void setSpiceMixClass(String spiceMixClass) {
			this.spiceMixClass = spiceMixClass;
		}

		public void setAttemptClass(String attemptClass) {
			this.attemptClass = attemptClass;
		}

		public void setGameClass(String gameClass) {
			this.gameClass = gameClass;
		}

	}

	public Assignment2TesterBase(Config config) {
		// MAIN_CLASS matches the default main class name in ClassList. Use the other constructor
		// when class names or packages differ.
		super(Assignment2TesterConstants.MAIN_CLASS, config);
		klasses = new ClassList();
	}

	public Assignment2TesterBase(ClassList klasses, Config config) {
		super(klasses.getMainClass(), config);
		this.klasses = klasses;
	}

	protected ClassList getClasses() {
		return klasses;
	}

	/**
	 * Verify {@link Assignment2TesterConstants#SPICE_MIX_CLASS} state. Fails test
	 * immediately on an error.
	 *
	 * @param ct       Code tester.
	 * @param spiceMix Object under test.
	 * @param expected Expected state.
	 * @throws FailedTestException On failure.
	 */
	protected void checkSpiceMix(CodeTester ct, Object spiceMix, Integer[] expected) throws FailedTestException {
		// Only indexes 0 to expected.length - 1 are checked, so extra entries in the object go
		// unnoticed. Entries of expected must not be null.
		for (int i = 0; i < expected.length; i++) {
			Object spice = ct.call(int.class, spiceMix, Assignment2TesterConstants.GET_SPICE, i);
			if (!expected[i].equals(spice)) {
				ct.fail("After calling\n\n:LOG:\n" + "expected the result of :LASTCALL: to be " + expected[i]
						+ ". Instead the call returned " + spice + ".");
			}
		}
	}

	/**
	 * Verify toString state. Fails test immediately on an error.
	 *
	 * @param ct       Code tester.
	 * @param o        Object under test.
	 * @param expected Expected state.
	 * @throws FailedTestException On failure.
	 */
	protected void checkToString(CodeTester ct, Object o, String expected) throws FailedTestException {
		// expected must not be null. A null returned from the call counts as a mismatch.
		Object string = ct.call(String.class, o, Assignment2TesterConstants.TO_STRING);
		if (!expected.equals(string)) {
			ct.fail("After calling\n\n:LOG:\n" + "expected the result of :LASTCALL: to be \"" + expected
					+ "\". Instead the call returned \"" + string + "\".");
		}
	}

	/**
	 * Verify toString state. Fails test immediately if the string does not match
	 * the given regular expression. Used where the state cannot be exactly
	 * predicted.
	 *
	 * @param ct               Code tester.
	 * @param o                Object under test.
	 * @param expected         Expected state, as a regex.
	 * @param friendlyExpected Expected state to show to the user. Simplified, and
	 *                         not necessarily the same as the regex.
	 * @throws FailedTestException On failure.
	 */
	protected void checkToStringRegex(CodeTester ct, Object o, String expected, String friendlyExpected)
			throws FailedTestException {
		Object string = ct.call(String.class, o, Assignment2TesterConstants.TO_STRING);

		// Pattern.matches needs the whole string to match, not just a part of it. A non-String
		// result also fails here.
		if (string == null || !(string instanceof String) || !Pattern.matches(expected, (String) string)) {
			ct.fail("After calling\n\n:LOG:\n" + "expected the result of :LASTCALL: to look like \"" + friendlyExpected
					+ "\" but the call returned \"" + string + "\".");
		}
	}

	/**
	 * Construct a {@link Assignment2TesterConstants#SPICE_MIX_CLASS} instance.
	 *
	 * @param ct Code tester.
	 * @param args Initial state.
	 * @return {@link Assignment2TesterConstants#SPICE_MIX_CLASS} instance.
	 * @throws FailedTestException On failure.
	 */
	protected Object constructSpiceMix(CodeTester ct, Integer[] args) throws FailedTestException {
		// The boxed values are passed to the constructor as a primitive int array. This means no
		// entry may be null.
		Object arr = ct.constructArray(int.class, args);
		return ct.construct(getClasses().getSpiceMixClass(), arr);
	}

	/**
	 * Construct a {@link Assignment2TesterConstants#ATTEMPT_CLASS} instance.
	 *
	 * @param ct           Code tester.
	 * @param played       Previous attempt.
	 * @param solution     Solution.
	 * @return {@link Assignment2TesterConstants#ATTEMPT_CLASS} instance.
	 * @throws FailedTestException On failure.
	 */
	protected Object constructAttempt(CodeTester ct, Integer[] played, Integer[] solution) throws FailedTestException {
		// Two separate instances are built. The played mix goes first and the solution second in
		// the constructor call.
		Object playedSpiceMix = constructSpiceMix(ct, played);
		Object solutionSpiceMix = constructSpiceMix(ct, solution);
		return ct.construct(getClasses().getAttemptClass(), playedSpiceMix, solutionSpiceMix);
	}

	/**
	 * Construct a {@link Assignment2TesterConstants#GAME_CLASS} instance.
	 *
	 * @param ct       Code tester.
	 * @param solution Solution.
	 * @return {@link Assignment2TesterConstants#GAME_CLASS}.
	 * @throws FailedTestException On failure.
	 */
	protected Object constructGame(CodeTester ct, Integer[] solution) throws FailedTestException {
		Object solutionSpiceMix = constructSpiceMix(ct, solution);
		return ct.construct(getClasses().getGameClass(), solutionSpiceMix);
	}

	/**
	 * Test: create a {@link Assignment2TesterConstants#SPICE_MIX_CLASS} and run
	 * {@link Assignment2TesterConstants#GET_SPICE} to check it.
	 *
	 * @param spiceMix Instance state.
	 * @return True on pass.
	 * @throws FailedTestException On failure.
	 */
	protected boolean runTestSpiceMixConstructAndGet(Integer[] spiceMix) throws FailedTestException {
		CodeTester ct = new CodeTester(TIMEOUT);

		Object spiceMixBuilt = constructSpiceMix(ct, spiceMix);
		checkSpiceMix(ct, spiceMixBuilt, spiceMix);

		return true;
	}

	/**
	 * Test: create a {@link Assignment2TesterConstants#SPICE_MIX_CLASS} and call
	 * {@link Assignment2TesterConstants#TO_STRING}.
	 *
	 * @param spiceMix       Instance state.
	 * @param expected State of string. Must exactly match.
	 * @return True on pass.
	 * @throws FailedTestException On failure.
	 */
	protected boolean runTestSpiceMixToString(Integer[] spiceMix, String expected) throws FailedTestException {
		CodeTester ct = new CodeTester(TIMEOUT);

		Object spiceMixBuilt = constructSpiceMix(ct, spiceMix);
		checkToString(ct, spiceMixBuilt, expected);
		return true;
	}

	/**
	 * Test: create a {@link Assignment2TesterConstants#ATTEMPT_CLASS} and run
	 * {@link Assignment2TesterConstants#GET_SPICE_MIX} to check it.
	 *
	 * @param spiceMix Instance state.
	 * @param sol      Solution.
	 * @return True on pass.
	 * @throws FailedTestException On failure.
	 */
	protected boolean runTestAttemptConstructAndGet(Integer[] spiceMix, Integer[] sol) throws FailedTestException {
		CodeTester ct = new CodeTester(TIMEOUT);

		Object attempt = constructAttempt(ct, spiceMix, sol);

		// The expected return type is the sequence class loaded under the configured name. The
		// returned mix must then give back the same entries that went in.
		Object returnedMix = ct.callAcceptNull(false, getSpiceMixKlass(ct), attempt,
				Assignment2TesterConstants.GET_SPICE_MIX);
		checkSpiceMix(ct, returnedMix, spiceMix);

		return true;
	}

	/**
	 * Test: create a {@link Assignment2TesterConstants#ATTEMPT_CLASS} and call
	 * {@link Assignment2TesterConstants#TO_STRING}.
	 *
	 * @param spiceMix         Instance state.
	 * @param sol              Solution.
	 * @param expectedMixString Expected representation of the proposed attempt.
	 *                         The rest of toString will be automatically verified
	 *                         with a regex.
	 * @return True on pass.
	 * @throws FailedTestException On failure.
	 */
	protected boolean runTestAttemptToString(Integer[] spiceMix, Integer[] sol, String expectedMixString)
			throws FailedTestException {
		CodeTester ct = new CodeTester(TIMEOUT);

		Object move = constructAttempt(ct, spiceMix, sol);

		// expectedMixString is inserted into the regex unescaped. Any regex metacharacters in it
		// are treated as pattern syntax, not as literal text.
		checkToStringRegex(ct, move,
				String.format(Assignment2TesterConstants.ATTEMPT_PATTERN_FMT, expectedMixString),
				String.format(Assignment2TesterConstants.ATTEMPT_PATTERN_FRIENDLY_FMT, expectedMixString));
		return true;
	}

	/**
	 * Test: Construct a {@link Assignment2TesterConstants#GAME_CLASS}, play the
	 * previous attempts, then call
	 * {@link Assignment2TesterConstants#GET_PREV_ATTEMPTS} and verify the results.
	 *
	 * @param solution Solution.
	 * @param attempts Attempts to play. These will be played through the test
	 *                 rather than the constructor.
	 * @return True on pass.
	 * @throws FailedTestException On failure.
	 */
	protected boolean runTestGameWithPreviousAttempts(Integer[] solution, Integer[]... attempts)
			throws FailedTestException {
		CodeTester ct = new CodeTester(TIMEOUT);

		Object game = constructGame(ct, solution);

		// Attempts are made through the game method, one at a time and in array order. Their
		// boolean results are not checked here.
		for (int i = 0; i < attempts.length; i++) {
			Object spiceMix = constructSpiceMix(ct, attempts[i]);
			ct.call(boolean.class, game, Assignment2TesterConstants.MAKE_ATTEMPT, spiceMix);
		}

		Object history = ct.callAcceptNull(false, null, game, Assignment2TesterConstants.GET_PREV_ATTEMPTS);

		Object historyStrObj = ct.call(String.class, history, Assignment2TesterConstants.TO_STRING);
		if (historyStrObj == null || !(historyStrObj instanceof String)) {
			ct.fail("After calling\n\n:LOG:\n" + "the result of :LASTCALL: to be a string.");
		}
		String historyStr = (String) historyStrObj;

		// Both \n and \r\n separate lines. String.split drops trailing empty strings, so a final
		// line break does not add a line. An empty history has no lines.
		String[] historyLines = historyStr.isEmpty() ? new String[0] : historyStr.split("\\r?\\n");
		if (historyLines.length != attempts.length) {
			ct.fail("After calling\n\n:LOG:\n" + "the result of :LASTCALL: did not show the right history. In particular, "
					+ attempts.length + " lines were expected in the string, but\n\n" + historyStr
					+ "\n\nwas returned, which has " + historyLines.length + " lines.");
		}

		// Lines are matched newest first. With attempts A, B, C played in that order, the first
		// line must show C and the last must show A.
		int attemptIndex = attempts.length;
		for (String line : historyLines) {
			attemptIndex--;
			int failIdx = looseAttemptMatch(attempts[attemptIndex], line);
			if (failIdx > -1) {
				ct.fail("After calling\n\n:LOG:\n" + "the result of :LASTCALL: did not show the right history." + "In particular, " + "on line '" + line + "' " + "expected the player at position "
						+ failIdx + " to be " + attempts[attemptIndex][failIdx] + ".");
			}

		}

		return true;
	}

	/**
	 * Test: create a {@link Assignment2TesterConstants#ATTEMPT_CLASS} and run
	 * {@link Assignment2TesterConstants#GET_NUM_GOOD} to check it.
	 *
	 * @param spiceMix1 Instance state.
	 * @param spiceMix2 Instance state.
	 * @param numGood   Expected number of correct entries.
	 * @return True on pass.
	 * @throws FailedTestException On failure.
	 */
	protected boolean runTestNumGood(Integer[] spiceMix1, Integer[] spiceMix2, int numGood) throws FailedTestException {
		CodeTester ct = new CodeTester(TIMEOUT);

		Object builtAttempt = constructAttempt(ct, spiceMix1, spiceMix2);

		Object retNumGood = ct.call(int.class, builtAttempt, Assignment2TesterConstants.GET_NUM_GOOD);

		// numGood is boxed to Integer for equals. The call must therefore return an Integer of
		// equal value.
		if (retNumGood == null || !retNumGood.equals(numGood)) {
			ct.fail("After calling\n\n:LOG:\n" + "expected " + "the result of :LASTCALL: to be " + numGood + " but got " + retNumGood
					+ ".");
		}
		return true;
	}

	/**
	 * Test: create a {@link Assignment2TesterConstants#ATTEMPT_CLASS} and run
	 * {@link Assignment2TesterConstants#GET_NUM_WRONG_SPOT} to check it.
	 *
	 * @param spiceMix1        Instance state.
	 * @param spiceMix2        Instance state
	 * @param numWrongQuantity Expected number of correct entries in the wrong
	 *                         position.
	 * @return True on pass.
	 * @throws FailedTestException On failure.
	 */
	protected boolean runTestNumWrongSpot(Integer[] spiceMix1, Integer[] spiceMix2, int numWrongQuantity)
			throws FailedTestException {
		CodeTester ct = new CodeTester(TIMEOUT);

		Object builtAttempt = constructAttempt(ct, spiceMix1, spiceMix2);

		Object retNumWrongQuantity = ct.call(int.class, builtAttempt,
				Assignment2TesterConstants.GET_NUM_WRONG_SPOT);

		if (retNumWrongQuantity == null || !retNumWrongQuantity.equals(numWrongQuantity)) {
			ct.fail("After calling\n\n:LOG:\n" + "expected " + "the result of :LASTCALL: to be "
					+ numWrongQuantity + " but got " + retNumWrongQuantity + ".");
		}
		return true;
	}

	/**
	 * Test: create a {@link Assignment2TesterConstants#ATTEMPT_CLASS} and run
	 * {@link Assignment2TesterConstants#IS_CORRECT} to check it.
	 *
	 * @param spiceMix1 Instance state.
	 * @param spiceMix2 Instance state
	 * @param isCorrect True if the attempt should return true.
	 * @return True on pass.
	 * @throws FailedTestException On failure.
	 */
	protected boolean runTestIsCorrect(Integer[] spiceMix1, Integer[] spiceMix2, boolean isCorrect)
			throws FailedTestException {
		CodeTester ct = new CodeTester(TIMEOUT);

		Object builtAttempt = constructAttempt(ct, spiceMix1, spiceMix2);

		Object correct = ct.call(boolean.class, builtAttempt, Assignment2TesterConstants.IS_CORRECT);

		if (correct == null || !correct.equals(isCorrect)) {
			ct.fail("After calling\n\n:LOG:\n" + "expected " + "the result of :LASTCALL: to be " + isCorrect + " but got " + correct + ".");
		}
		return true;
	}

	/**
	 * Test: Create a {@link Assignment2TesterConstants#GAME_CLASS} and play a
	 * sequence of moves, verifying the result of
	 * {@link Assignment2TesterConstants#MAKE_ATTEMPT} each time.
	 *
	 * @param solution       Solution.
	 * @param lastMoveCorrect True if the last move should solve the game.
	 * @param moves          Moves to play.
	 * @return True on test pass.
	 * @throws FailedTestException On failure.
	 */
	protected boolean runTestAttemptResult(Integer[] solution, boolean lastMoveCorrect, Integer[]... moves)
			throws FailedTestException {
		CodeTester ct = new CodeTester(TIMEOUT);

		Object game = constructGame(ct, solution);

		for (int i = 0; i < moves.length; i++) {
			Object spiceMix = constructSpiceMix(ct, moves[i]);

			Object result = ct.call(boolean.class, game, Assignment2TesterConstants.MAKE_ATTEMPT, spiceMix);

			// Only the last move may return true, and only when lastMoveCorrect is set. With three
			// moves the expected results are false, false, lastMoveCorrect.
			boolean ourResult = (i == moves.length - 1) && lastMoveCorrect;

			if (result == null || !result.equals(ourResult)) {
				ct.fail("After calling\n\n:LOG:\n" + "expected " + "the result of :LASTCALL: to be " + ourResult + " but instead got " + result + ".");
			}
		}

		return true;
	}

	/**
	 * Verify that the computed solution is valid.
	 *
	 * @param ct                Code tester.
	 * @param solution solution.
	 * @throws FailedTestException On failure.
	 */
	protected void validateSolution(CodeTester ct, Object solution) throws FailedTestException {
		// Exactly RECIPE_LENGTH entries are read, whatever the length of the solution object. Each
		// entry's text must be one digit from 1 to 9, so 0 and 10 both fail.
		for (int i = 0; i < Assignment2TesterConstants.RECIPE_LENGTH; i++) {
			Object spice = ct.call(int.class, solution, Assignment2TesterConstants.GET_SPICE, i);
			if (spice == null || !Assignment2TesterConstants.VALID_SPICE_RE.matcher(spice.toString()).matches()) {
				ct.fail("After calling\n\n:LOG:\n" + "expected the result of :LASTCALL: to be a valid player "
						+ Assignment2TesterConstants.VALID_SPICE_HINT + " but the call returned " + spice
						+ ".");
			}
		}
	}

	/**
	 * Run the interactive game. In the test framework this is done using a {@code PlayGameWrapper}.
	 *
	 * @param test Details of the game run.
	 * @return True on pass.
	 * @throws FailedTestException On failure.
	 * @throws IOException On an I/O error while running the wrapper.
	 */
	protected boolean runTestPlayGame(Assignment2TesterConstants.PlayGameTest test) throws FailedTestException, IOException {
		ClassList classes = getClasses();

		// try-with-resources closes the wrapper even when the interaction throws.
		try (SubmissionWrapper wrapper = new SubmissionWrapper(Assignment2TesterConstants.PLAY_GAME_WRAPPER_CLASS, ".",
				test.getWrapperArguments(classes), true)) {
			List<String> msgs = wrapper.scriptedInteraction(test.getIsFullPlay(), test.getInteraction());
			String description = "Running " + test.getCallString(classes);
			return outputResult(msgs, wrapper, false, description);
		}
	}

	/**
	 * Construct a pair of expected pattern and message for a history item
	 * matching the given pattern element, in the correct format for a
	 * {@code SubmissionWrapper}.
	 *
	 * @param mix pattern element
	 * @return pair of pattern and message
	 */
	protected String[] expectedHistoryItem(String mix) {
		// Returns a pair: the line pattern, prefixed with "> " like the other expected-output
		// patterns, and the message shown when that line does not match.
		return new String[] {
				"> " + String.format(Assignment2TesterConstants.ATTEMPT_PATTERN_FMT, mix),
				SubmissionWrapper
						.expectedFailMsg(
								String.format(Assignment2TesterConstants.ATTEMPT_PATTERN_FRIENDLY_FMT, mix)) };
	}

	protected Class<?> getSpiceMixKlass(CodeTester ct) throws FailedTestException {
		return ct.loadClass(getClasses().getSpiceMixClass());
	}

	/**
	 * Check loosely that the given string shows the given sequence of digits.
	 * Characters other than letters and digits between the expected digits are
	 * skipped.
	 *
	 * @param chars Expected digit sequence.
	 * @param text Result string.
	 * @return Position of the first digit that does not match, or -1 if all match.
	 */
	private int looseAttemptMatch(Integer[] chars, String text) {
		// Scans once, left to right, for each expected digit in turn. Punctuation and spaces
		// before a digit are skipped, but a letter or a different digit ends the match at that
		// position. Text after the last expected digit is ignored. For example, [3, 8] against
		// "[3, 8] (Correct 1, ...)" returns -1, while [3, 8] against "3 9" returns 1.
		int stringIndex = 0;
		for (int pos = 0; pos < chars.length; pos++) {
			// Character.forDigit returns '\0' for values outside 0-9, so such an entry can only
			// fail to match.
			while (stringIndex < text.length() && text.charAt(stringIndex) != Character.forDigit(chars[pos], 10)) {
				char curChar = text.charAt(stringIndex);
				boolean unskippable = Character.isAlphabetic(curChar) || Character.isDigit(curChar);
				if (unskippable) {
					return pos;
				}
				stringIndex++;
			}
			// The text ran out before this digit was found.
			if (stringIndex >= text.length()) {
				return pos;
			}
			// Step past the matched digit so the next expected digit cannot reuse it.
			stringIndex++;
		}
		return -1;
	}

}
