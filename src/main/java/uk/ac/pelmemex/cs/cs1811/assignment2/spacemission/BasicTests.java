/*
 * Checks a submission's space-mission classes in two ways: by reflection, and by running its game
 * as a separate program with a script. Each test builds a CodeTester with TIMEOUT. The tester
 * loads the classes named by getClasses(), constructs objects and calls methods on them. A test
 * returns true only if it finishes, and a failure surfaces as the declared FailedTestException.
 * The Q6 and Q7 tests join interaction arrays with SubmissionWrapper.concat into one "> "/"< "
 * script for runTestPlayGame.
 */
package uk.ac.pelmemex.cs.cs1811.assignment2.spacemission;

import java.io.IOException;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

public class BasicTests extends Assignment2TesterBase {
    /**
     * MIX1 is the main fixture. MIX1_STR is the exact string that runTestSpiceMixToString and
     * runTestAttemptToString expect for it: the values joined by single spaces.
     */
    @SuppressWarnings("boxing")
    private Integer[] MIX1 = new Integer[]{9, 3, 4, 7, 1};
    private String MIX1_STR = "9 3 4 7 1";
    @SuppressWarnings("boxing")
    private Integer[] SOL1 = new Integer[]{5, 8, 6, 1, 2};
    /**
     * MIX2 shares its first three values with MIX1, so the history test gets two distinct earlier
     * attempts against SOL1.
     */
    @SuppressWarnings("boxing")
    private Integer[] MIX2 = new Integer[]{9, 3, 4, 1, 2};

    public BasicTests(Config config) {
        super(config);
    }

    public BasicTests(Assignment2TesterBase.ClassList classes, Config config) {
        super(classes, config);
    }

    /**
     * Passes as long as getSpiceMixKlass returns without throwing; the loaded class itself is not
     * inspected here.
     */
    public boolean testQ1_00ClassDefinition() throws BaseTester.FailedTestException {
        this.getSpiceMixKlass(new CodeTester(TIMEOUT));
        return true;
    }

    public boolean testQ1_01ConstructAndGet() throws BaseTester.FailedTestException {
        return this.runTestSpiceMixConstructAndGet(MIX1);
    }

    public boolean testQ1_02toStringOverride() throws BaseTester.FailedTestException {
        CodeTester ct = new CodeTester(TIMEOUT);
        Object spiceMix = this.constructSpiceMix(ct, MIX1);
        String smStr = spiceMix.toString();
        // A default Object.toString ends in "@" and the hex hash code, so finding that suffix in
        // the result means toString was not overridden.
        if (this.likeDefaultObjString(spiceMix, smStr)) {
            ct.fail("The toString method has not been correctly overridden in LaunchSequence.");
        }
        return true;
    }

    public boolean testQ1_03toString() throws BaseTester.FailedTestException {
        return this.runTestSpiceMixToString(MIX1, MIX1_STR);
    }

    public boolean testQ2_00ClassDefinition() throws BaseTester.FailedTestException {
        CodeTester ct = new CodeTester(TIMEOUT);
        ct.loadClass(this.getClasses().getAttemptClass());
        return true;
    }

    public boolean testQ2_01MethodDefinitions() throws BaseTester.FailedTestException {
        CodeTester ct = new CodeTester(TIMEOUT);
        Class<?> spiceMix = this.getSpiceMixKlass(ct);
        Class<?> attempt = ct.loadClass(this.getClasses().getAttemptClass());
        // Each check gives the owner class, a flag, the return type, the method name and any
        // parameter types. Here getSequence must return the spice-mix class, and both counters
        // must return int.
        ct.checkMethodSignature(attempt, false, spiceMix, "getSequence");
        ct.checkMethodSignature(attempt, false, int.class, "getNumCorrect");
        ct.checkMethodSignature(attempt, false, int.class, "getNumWrongPosition");
        return true;
    }

    public boolean testQ2_01ConstructAndGet() throws BaseTester.FailedTestException {
        return this.runTestAttemptConstructAndGet(MIX1, SOL1);
    }

    public boolean testQ2_02toString() throws BaseTester.FailedTestException {
        return this.runTestAttemptToString(MIX1, SOL1, MIX1_STR);
    }

    public boolean testQ3_00ClassDefinition() throws BaseTester.FailedTestException {
        CodeTester ct = new CodeTester(TIMEOUT);
        Class<?> spiceMix = this.getSpiceMixKlass(ct);
        Class<?> game = ct.loadClass(this.getClasses().getGameClass());
        ct.checkMethodSignature(game, false, boolean.class, "checkProposedSequence", spiceMix);
        // A null return type is passed for getPreviousSuggestions, unlike the other checks, which
        // all name one.
        ct.checkMethodSignature(game, false, null, "getPreviousSuggestions");
        return true;
    }

    public boolean testQ3_01GetSolution() throws BaseTester.FailedTestException {
        CodeTester ct = new CodeTester(TIMEOUT);
        Object solution = this.constructSpiceMix(ct, MIX1);
        Object game = ct.construct(this.getClasses().getGameClass(), solution);
        Object gotSolution = ct.callAcceptNull(false, this.getSpiceMixKlass(ct), game, "getSolution");
        this.checkSpiceMix(ct, gotSolution, MIX1);
        return true;
    }

    public boolean testQ3_02GetInitialPrevAttempts() throws BaseTester.FailedTestException {
        CodeTester ct = new CodeTester(TIMEOUT);
        Object solution = this.constructSpiceMix(ct, MIX1);
        Object game = ct.construct(this.getClasses().getGameClass(), solution);
        // A game that has just been built must report no history at all, so any non-null result
        // fails; an empty collection fails too. The fail call fills its message placeholders with
        // null as the expected value and history as the actual one.
        Object history = ct.call(null, game, "getPreviousSuggestions");
        if (history != null) {
            ct.fail("After calling\n\n:LOG:\nexpected the result of :LASTCALL: to be :ARG0: but the call returned :ARG1:.", null, history);
        }
        return true;
    }

    public boolean testQ3_03GameWithHistory() throws BaseTester.FailedTestException {
        return this.runTestGameWithPreviousAttempts(SOL1, MIX1, MIX2);
    }

    public boolean testQ4_01NumGood() throws BaseTester.FailedTestException {
        @SuppressWarnings("boxing")
        Integer[] sol = new Integer[]{1, 2, 3, 4, 5};
        @SuppressWarnings("boxing")
        Integer[] att = new Integer[]{1, 5, 4, 3, 2};
        int expected = 1;
        return this.runTestNumGood(sol, att, expected);
    }

    public boolean testQ4_02WrongSpot() throws BaseTester.FailedTestException {
        @SuppressWarnings("boxing")
        Integer[] sol = new Integer[]{1, 2, 3, 4, 5};
        @SuppressWarnings("boxing")
        Integer[] att = new Integer[]{1, 2, 4, 9, 5};
        int expected = 1;
        return this.runTestNumWrongSpot(sol, att, expected);
    }

    public boolean testQ4_03IsCorrect() throws BaseTester.FailedTestException {
        @SuppressWarnings("boxing")
        Integer[] sol = new Integer[]{1, 2, 3, 5, 8};
        @SuppressWarnings("boxing")
        Integer[] att = new Integer[]{1, 2, 3, 5, 8};
        return this.runTestIsCorrect(sol, att, true);
    }

    public boolean testQ4_04AttemptResult() throws BaseTester.FailedTestException {
        @SuppressWarnings("boxing")
        Integer[] sol = new Integer[]{1, 2, 3, 5, 8};
        // A single attempt that equals the solution, passed as a one-row two-dimensional array, so
        // the result checked is true.
        @SuppressWarnings("boxing")
        Integer[][] att = new Integer[][] {{1, 2, 3, 5, 8}};
        return this.runTestAttemptResult(sol, true, att);
    }

    public boolean testQ5_GenerateSolution() throws BaseTester.FailedTestException {
        CodeTester ct = new CodeTester(TIMEOUT);
        // The game is built with no arguments here, so the solution it generates is checked by
        // validateSolution instead of against a fixed array.
        Object game = ct.construct(this.getClasses().getGameClass());
        Object solution = ct.callAcceptNull(false, this.getSpiceMixKlass(ct), game, "getSolution");
        this.validateSolution(ct, solution);
        return true;
    }

    public boolean testQ6_01PlayGameInit() throws BaseTester.FailedTestException, IOException {
        Integer[] sol = new Integer[]{1, 2, 3, 8, 5};
        // Each PlayGameTest gets a solution, a flag and a script; every script starts with the
        // same previous-attempts and enter-mix prompts. Only the Q7 test passes true.
        return this.runTestPlayGame(new Assignment2TesterConstants.PlayGameTest(sol, false,
            SubmissionWrapper.concat(Assignment2TesterConstants.PREV_ATTEMPTS,
                Assignment2TesterConstants.NO_PREV_ATTEMPTS, Assignment2TesterConstants.ENTER_SPICE_MIX)
        ));
    }

    public boolean testQ6_02PlayGameInput() throws BaseTester.FailedTestException, IOException {
        Integer[] sol = new Integer[]{1, 2, 3, 5, 8};
        return this.runTestPlayGame(new Assignment2TesterConstants.PlayGameTest(sol, false,
            SubmissionWrapper.concat(Assignment2TesterConstants.PREV_ATTEMPTS,
                Assignment2TesterConstants.NO_PREV_ATTEMPTS, Assignment2TesterConstants.ENTER_SPICE_MIX,
                SubmissionWrapper.input("1 2 3 4 6"), Assignment2TesterConstants.PREV_ATTEMPTS,
                expectedHistoryItem("1 2 3 4 6")
            )
        ));
    }

    public boolean testQ6_04PlayGameInvalid() throws BaseTester.FailedTestException, IOException {
        Integer[] sol = new Integer[]{1, 2, 3, 5, 8};
        // The input repeats the digit 4, and the script then expects the INVALID_INPUT lines
        // instead of a history entry.
        return this.runTestPlayGame(new Assignment2TesterConstants.PlayGameTest(sol, false,
            SubmissionWrapper.concat(Assignment2TesterConstants.PREV_ATTEMPTS,
                Assignment2TesterConstants.NO_PREV_ATTEMPTS, Assignment2TesterConstants.ENTER_SPICE_MIX,
                SubmissionWrapper.input("1 2 3 4 4"), Assignment2TesterConstants.INVALID_INPUT
            )
        ));
    }

    public boolean testQ7_01PlayGameFinish() throws BaseTester.FailedTestException, IOException {
        Integer[] sol = new Integer[]{1, 2, 3, 5, 8};
        // The first guess equals the solution, so after the verified and congratulation lines the
        // script expects the five stage lines and then an attempt count of 1.
        return this.runTestPlayGame(new Assignment2TesterConstants.PlayGameTest(sol, true,
            SubmissionWrapper.concat(Assignment2TesterConstants.PREV_ATTEMPTS,
                Assignment2TesterConstants.NO_PREV_ATTEMPTS, Assignment2TesterConstants.ENTER_SPICE_MIX,
                SubmissionWrapper.input("1 2 3 5 8"), Assignment2TesterConstants.VERIFIED,
                Assignment2TesterConstants.CONGRATULATIONS,
                SubmissionWrapper.expectedOutput("System Check"),
                SubmissionWrapper.expectedOutput("Fuel Loading"),
                SubmissionWrapper.expectedOutput("Navigation Setup"),
                SubmissionWrapper.expectedOutput("Engine Ignition"),
                SubmissionWrapper.expectedOutput("Safety Override"),
                SubmissionWrapper.expectedOutput("You needed 1 attempts to find the sequence.")
            )
        ));
    }

    /**
     * A null object yields false, which avoids the hashCode call on it.
     */
    private boolean likeDefaultObjString(Object obj, String toStr) {
        if (obj == null) {
            return false;
        }
        return toStr.contains("@" + Integer.toHexString(obj.hashCode()));
    }
}
