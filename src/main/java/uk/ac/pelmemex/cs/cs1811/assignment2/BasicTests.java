package uk.ac.pelmemex.cs.cs1811.assignment2;

import java.io.IOException;

import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

public class BasicTests extends Assignment2TesterBase {
	/**
	 * MIX1 repeats 'N', so SpiceMix must keep duplicates and their order; MIX1_STR is MIX1 joined
	 * by single spaces.
	 */
	private Character[] MIX1 = {'N', 'P', 'O', 'S', 'N'},
											SOL1 = {'N', 'P', 'Q', 'R', 'T'},
											MIX2 = {'Q', 'R', 'Q', 'P', 'P'};
	private String MIX1_STR = "N P O S N";
	
	public BasicTests(Config config) {
		super(config);
	}

	public BasicTests(ClassList classes, Config config) {
		super(classes, config);
	}
	
	
	public boolean testQ1_00ClassDefinition() throws FailedTestException {
		getSpiceMixKlass(new CodeTester());
		return true;
	}
	
	public boolean testQ1_01ConstructAndGet() throws FailedTestException {
		return runTestSpiceMixConstructAndGet(MIX1);
	}
	
	public boolean testQ1_02toStringOverride() throws FailedTestException {
		CodeTester ct = new CodeTester();
		Object spiceMix = constructSpiceMix(ct, MIX1);
		
		String smStr = spiceMix.toString();
		
		// An unoverridden toString still returns a string, so it would pass the Q1_03 content
		// check only by luck; this catches it explicitly.
		if (likeDefaultObjString(spiceMix, smStr)) ct.fail("The toString method has not been correctly overridden in SpiceMix.");
		
		return true;
	}
	
	public boolean testQ1_03toString() throws FailedTestException {
		return runTestSpiceMixToString(MIX1, MIX1_STR);
	}
	
	public boolean testQ2_00ClassDefinition() throws FailedTestException {
		CodeTester ct = new CodeTester();
		ct.loadClass(getClasses().getAttemptClass());
		
		return true;
	}
	
	public boolean testQ2_01MethodDefinitions() throws FailedTestException {
		CodeTester ct = new CodeTester();
		Class<?> spiceMix = getSpiceMixKlass(ct), attempt = ct.loadClass(getClasses().getAttemptClass());
		
		ct.checkMethodSignature(attempt, false, spiceMix, "getSpiceMix");
		ct.checkMethodSignature(attempt, false, int.class, "getNumGood");
		ct.checkMethodSignature(attempt, false, int.class, "getNumWrongQuantity");
		
		return true;
	}
	
	public boolean testQ2_01ConstructAndGet() throws FailedTestException {
		return runTestAttemptConstructAndGet(MIX1, SOL1);
	}
	
	public boolean testQ2_02toString() throws FailedTestException {
		return runTestAttemptToString(MIX1, SOL1, MIX1_STR);
	}
	
	public boolean testQ3_00ClassDefinition() throws FailedTestException {
		CodeTester ct = new CodeTester();
		// SpiceMix is loaded first so a missing class gives a meaningful error and its type can be used in the signature check
		Class<?> spiceMix = getSpiceMixKlass(ct), game = ct.loadClass(getClasses().getGameClass());
		
		ct.checkMethodSignature(game, false, boolean.class, "attemptSpiceMix", spiceMix);
		ct.checkMethodSignature(game, false, null, "getPreviousAttempts");
		
		return true;
	}
	
	public boolean testQ3_01GetSolution() throws FailedTestException {
		CodeTester ct = new CodeTester();
		
		Object solution = constructSpiceMix(ct, MIX1),
					game = ct.construct(getClasses().getGameClass(), solution),
					gotSolution = ct.callAcceptNull(false, getSpiceMixKlass(ct), game, "getSolution");
		
		checkSpiceMix(ct, gotSolution, MIX1);
		
		return true;
	}
	
	public boolean testQ3_02GetInitialPrevAttempts() throws FailedTestException {
		CodeTester ct = new CodeTester();
		
		Object solution = constructSpiceMix(ct, MIX1),
					game = ct.construct(getClasses().getGameClass(), solution),
					history = ct.call(null, game, "getPreviousAttempts");
		
		// A game that has just been constructed, with no attempts made, must report null history
		// rather than an empty collection. The two trailing arguments fill :ARG0: (expected) and
		// :ARG1: (actual).
		if (history != null) ct.fail(
			"After calling\n\n:LOG:\n" +
			"expected the result of :LASTCALL: to be :ARG0: but the call returned :ARG1:.",
			null,
			history
		);
		
		return true;
	}
	
	public boolean testQ3_03GameWithHistory() throws FailedTestException {
		return runTestGameWithPreviousAttempts(SOL1, MIX1, MIX2);
	}
	
	public boolean testQ4_01NumGood() throws FailedTestException {
		// Only index 0 holds the same letter in both arrays ('N'), so the expected count is 1.
		return runTestNumGood(new Character[]{'N', 'O', 'P', 'Q', 'R'}, new Character[]{'N', 'P', 'O', 'S', 'T'}, 1);
	}
	
	public boolean testQ4_02NumWrongQuantity() throws FailedTestException {
		// Expected 2: 'P' and 'O' occur in both arrays but at swapped positions, while 'N' matches
		// in place and is not counted.
		return runTestNumWrongQuantity(new Character[]{'N', 'O', 'P', 'Q', 'R'}, new Character[]{'N', 'P', 'O', 'S', 'T'}, 2);
	}
	
	public boolean testQ4_03IsCorrect() throws FailedTestException {
		// Identical arrays, including the repeated 'N', must count as correct.
		return runTestIsCorrect(new Character[]{'N', 'P', 'N', 'S', 'T'}, new Character[]{'N', 'P', 'N', 'S', 'T'}, true);
	}

	public boolean testQ4_04AttemptResult() throws FailedTestException {
		// A first attempt equal to the solution must succeed and leave exactly that one entry in
		// the history.
		return runTestAttemptResult(new Character[]{'N', 'P', 'N', 'S', 'T'}, true, new Character[][]{{'N', 'P', 'N', 'S', 'T'}});
	}
	
	public boolean testQ5_GenerateSolution() throws FailedTestException {
		CodeTester ct = new CodeTester();
		
		// The no-argument constructor must generate its own solution, which is then checked for
		// validity.
		Object game = ct.construct(getClasses().getGameClass());
		Object solution = ct.callAcceptNull(false, getSpiceMixKlass(ct), game, "getSolution");
		
		validateSolution(ct, solution);
		
		return true;
	}
	
	public boolean testQ6_01PlayGameInit(
		
	) throws FailedTestException, IOException {
		return runTestPlayGame(
			new Assignment2TesterConstants.PlayGameTest(
				new Character[]{'R', 'R', 'R', 'R', 'R'},
				false,
				SubmissionWrapper.concat(
					Assignment2TesterConstants.PREV_ATTEMPTS, Assignment2TesterConstants.NO_PREV_ATTEMPTS, Assignment2TesterConstants.ENTER_SPICE_MIX
				)
			)
		);
	}
	
	public boolean testQ6_02PlayGameInput() throws FailedTestException, IOException {
		// "N N N N N" does not match the all-'R' solution, so the game continues and the attempt
		// appears in the printed history.
		return runTestPlayGame(
			new Assignment2TesterConstants.PlayGameTest(
				new Character[]{'R', 'R', 'R', 'R', 'R'},
				false,
				SubmissionWrapper.concat(
					Assignment2TesterConstants.PREV_ATTEMPTS, Assignment2TesterConstants.NO_PREV_ATTEMPTS, Assignment2TesterConstants.ENTER_SPICE_MIX,
					SubmissionWrapper.input("N N N N N"), Assignment2TesterConstants.PREV_ATTEMPTS, expectedHistoryItem("N N N N N")
				)
			)
		);
	}
	
	public boolean testQ6_03PlayGameFinish() throws FailedTestException, IOException {
		// Entering the solution exactly ends the game with the congratulations message.
		return runTestPlayGame(
			new Assignment2TesterConstants.PlayGameTest(
				new Character[]{'R', 'R', 'R', 'R', 'R'},
				true,
				SubmissionWrapper.concat(
					Assignment2TesterConstants.PREV_ATTEMPTS, Assignment2TesterConstants.NO_PREV_ATTEMPTS, Assignment2TesterConstants.ENTER_SPICE_MIX,
					SubmissionWrapper.input("R R R R R"), Assignment2TesterConstants.CONGRATULATIONS
				)
			)
		);
	}
	
	public boolean testQ6_03PlayGameInvalid() throws FailedTestException, IOException {
		// 'A' is not an allowed letter, so the whole line is rejected as invalid input.
		return runTestPlayGame(
			new Assignment2TesterConstants.PlayGameTest(
				new Character[]{'R', 'R', 'R', 'R', 'R'},
				false,
				SubmissionWrapper.concat(
					Assignment2TesterConstants.PREV_ATTEMPTS, Assignment2TesterConstants.NO_PREV_ATTEMPTS, Assignment2TesterConstants.ENTER_SPICE_MIX,
					SubmissionWrapper.input("R R A R R"), Assignment2TesterConstants.INVALID_INPUT
				)
			)
		);
	}
	
	/**
	 * <p>
	 * 	Determines whether or not an arbitrary <code>toStr</code> looks like the default <code>toString</code> output for an <code>obj</code>.
	 * 	This is only designed to be used in this situation: we think we have overridden the default <code>toString</code> method.
	 * 	So our test call to the method gets the string stored in <code>toStr</code> from the object.
	 * 	Now we want to find out whether our override is working.
	 * <p>
	 * 	If our Q1 class has overriden <code>toString</code>, then this should return <code>false</code>.
	 * 	If it hasn't overridden <code>toString</code>, then this should return <code>true</code>.
	 * <p>
	 * 	The main thing this is checking for is stuff like <code>SpiceMix@<strong>&lt;object address here&gt;</strong></code>.
	 * 
	 * @param obj
	 * 	The object to check.
	 * @param toStr
	 * 	The string which we think may be the default <code>toString</code> output of the object.
	 * @return
	 * 	<code>true</code> if <code>toStr</code> is likely the default <code>toString</code> output of <code>obj</code>, <code>false</code> otherwise.
	 */
	private boolean likeDefaultObjString(Object obj, String toStr) {
		// Without this guard, obj.hashCode() or toStr.contains would throw on null. A null string
		// is not the default output; testQ1_03 reports it.
		if (obj == null || toStr == null) return false;
		
		// Object.toString returns the class name, "@" and the hex hashCode, so this substring
		// marks the default. An override that happens to contain it would also be reported as
		// default.
		return toStr.contains("@" + Integer.toHexString(obj.hashCode()));
	}
}
