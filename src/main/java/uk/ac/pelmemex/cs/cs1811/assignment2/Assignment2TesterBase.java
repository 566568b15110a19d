package uk.ac.pelmemex.cs.cs1811.assignment2;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

/**
 * Base class for the test suite of Assignment 2. The class provides common
 * functionality for the hidden and basic test suites.
 */
class Assignment2TesterBase extends BaseTester {

    /**
     * Class to hold the names of key classes in the implementation. This is used
     * so that we can easily modify the names in subclasses.
     */
    public static class ClassList {
        /** Construct a class list for classes in no package. */
        public ClassList() {
        }

        /** @param pkg the package of the solution */
        public ClassList(String pkg) {
            // The trailing dot lets the getters return qualified names such as "pkg.SpiceMix". The
            // no-argument constructor leaves pkg empty, so the names stay bare.
            this.pkg = pkg + ".";
        }

        private String pkg = "";
        private String mainClass = "SpiceMixologistCli";
        private String spiceMixClass = "SpiceMix";
        private String attemptClass = "Attempt";
        private String gameClass = "SpiceMixGame";

        /**
         * Every getter prefixes the package on read, so the setters below take bare class names.
         */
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

    /**
     * Our class list as set up for this test suite. Tests could edit this on a
     * per-test basis if required.
     */
    private ClassList classes;

    /**
     * Construct a base tester object with the default set of classes. Hidden tests
     * may use a custom list.
     * 
     * @param config the configuration for this testing run
     */
    public Assignment2TesterBase(Config config) {
        // MAIN_CLASS matches the ClassList default main class, so both constructors name the same
        // main class unless a custom list changes it.
        super(Assignment2TesterConstants.MAIN_CLASS, config);
        classes = new ClassList();
    }

    /**
     * Construct a base tester object with a custom class list. Used in hidden tests
     * to share code.
     * 
     * @param classes the class list to use for this test suite
     * @param config  the configuration for this testing run
     */
    public Assignment2TesterBase(ClassList classes, Config config) {
        // The tester's main class follows the custom list, so renamed or packaged solutions are
        // tested under their own names.
        super(classes.getMainClass(), config);
        this.classes = classes;
    }

    /**
     * Get the class list being used for this tester.
     * 
     * @return the class list
     */
    protected ClassList getClasses() {
        return classes;
    }

    /**
     * Call getSpice on a spiceMix once for each index of the expected array
     * and check that the returned value equals the expected spice at that
     * position.
     * 
     * @param ct        the CodeTester for the test suite.
     * @param spiceMix  the spiceMix that has been created that will be tested.
     * @param expected  the spices to be matched.
     * @throws FailedTestException if any tests fail.
     */
    protected void checkSpiceMix(CodeTester ct, Object spiceMix, Character[] expected) throws FailedTestException {
        // Only the positions in expected are checked. A spice mix longer than expected passes if
        // its leading spices match.
        for (int i = 0; i < expected.length; i++) {
            // The result is requested as char and compared with the boxed Character. A null or
            // non-Character result never equals it, so the test fails.
            Object spice = ct.call(char.class, spiceMix, Assignment2TesterConstants.GET_SPICE, i);

            if (!expected[i].equals(spice)) {
                ct.fail("After calling\n\n" + ":LOG:" + "\n" + "expected the result of :LASTCALL: to be " + expected[i]
                        + ". Instead the call returned " + spice + ".");
            }
        }
    }

    /**
     * Call toString on a given object and check that the returned value is as
     * expected (using equals).
     * 
     * @param ct          the CodeTester for the test suite
     * @param o           object to be tested
     * @param expected    the expected return of a call to toString on the object
     * 
     * @throws FailedTestException if any of the tests fail.
     */
    protected void checkToString(CodeTester ct, Object o, String expected) throws FailedTestException {
        // equals is called on expected, so a null result from toString fails the check without
        // throwing.
        Object string = ct.call(String.class, o, Assignment2TesterConstants.TO_STRING);
        if (!expected.equals(string)) {
            ct.fail(
                    "After calling\n\n" + ":LOG:" + "\n" + "expected the result of :LASTCALL: to be \"" + expected
                            + "\". Instead the call returned " + "\"" + string + "\"" + ".");
        }
    }

    /**
     * Call toString on a given object and check that the returned value matches
     * expected.
     * 
     * @param ct          the CodeTester for the test suite
     * @param o           object to be tested
     * @param expected    a regexp pattern for the expected output of toString
     * @param friendlyExpected a user-friendly description of the pattern
     * 
     * @throws FailedTestException if any of the tests fail.
     */
    protected void checkToStringRegex(CodeTester ct, Object o, String expected, String friendlyExpected)
            throws FailedTestException {
        Object string = ct.call(String.class, o, Assignment2TesterConstants.TO_STRING);
        // Pattern.matches needs the whole string to match, so extra text before or after the
        // attempt pattern fails.
        if (string == null || !(string instanceof String) || !Pattern.matches(expected, (String) string)) {
            ct.fail(
                    "After calling\n\n" + ":LOG:" + "\n" + "expected the result of :LASTCALL: to look like \"" + friendlyExpected
                            + "\" but the call returned " + "\"" + string + "\"" + ".");
        }
    }

    /**
     * Construct a spice mix and returned the constructed spice mix object
     * 
     * @param ct      the CodeTester used in the test suite
     * @param args    the desired contents of the spice mix
     * @return the new spiceMix object.
     * @throws FailedTestException if the construction throws an exception
     */
    protected Object constructSpiceMix(CodeTester ct, Character[] args) throws FailedTestException {
        // The Character[] is turned into a primitive char[], so the SpiceMix constructor that
        // takes a char array is the one found.
        Object arr = ct.constructArray(char.class, args);
        return ct.construct(getClasses().getSpiceMixClass(), arr);
    }

    /**
     * Construct an attempt object with the given spiceMix played character array and
     * solution character array.
     * @param ct the CodeTester for the test suite
     * @param played the array of spices that have been played
     * @param solution the desired solution
     * @return the constructed attempt object
     * @throws FailedTestException if the construction throws an exception
     */
    protected Object constructAttempt(CodeTester ct, Character[] played, Character[] solution)
            throws FailedTestException {
        // Played and solution mixes are built as separate objects, even when both arrays hold the
        // same spices.
        Object playedSpiceMix = constructSpiceMix(ct, played);
        Object solutionSpiceMix = constructSpiceMix(ct, solution);
        return ct.construct(getClasses().getAttemptClass(), playedSpiceMix, solutionSpiceMix);
    }

    /**
     * Construct a game with the given solution droplist
     * @param ct the CodeTester for the test suite
     * @param solution the desired droplist for the solution
     * @return the constructed game object
     * @throws FailedTestException if the construction throws an exception
     */
    protected Object constructGame(CodeTester ct, Character[] solution) throws FailedTestException {
        Object solutionSpiceMix = constructSpiceMix(ct, solution);
        return ct.construct(getClasses().getGameClass(), solutionSpiceMix);
    }

    /**
     * Check whether constructing a SpiceMix object with a given state and then
     * checking if it has that state correctly
     * 
     * @param spiceMix the desired state for the spiceMix
     * @throws FailedTestException if any of the checks fail
     */
    protected boolean runTestSpiceMixConstructAndGet(Character[] spiceMix) throws FailedTestException {
        CodeTester ct = new CodeTester();

        Object spiceMixBuilt = constructSpiceMix(ct, spiceMix);
        checkSpiceMix(ct, spiceMixBuilt, spiceMix);

        return true;
    }

    /**
     * A check that the SpiceMix class overrides Object.toString correctly
     * @param spiceMix the desired droplist for the spice mix
     * @param expected the desired toString for the spice mix
     * @throws FailedTestException if any of the checks fail
     */
    protected boolean runTestSpiceMixToString(Character[] spiceMix, String expected) throws FailedTestException {
        CodeTester ct = new CodeTester();
        Object spiceMixBuilt = constructSpiceMix(ct, spiceMix);
        checkToString(ct, spiceMixBuilt, expected);

        return true;
    }

    /**
     * A test that we can construct an Attempt object and get the contained player spice mix
     * @param spiceMix the desired droplist for the played spice mix
     * @param sol the desired droplist for the solution spice mix
     * @throws FailedTestException if any of the checks fail
     */
    protected boolean runTestAttemptConstructAndGet(Character[] spiceMix, Character[] sol)
            throws FailedTestException {
        CodeTester ct = new CodeTester();

        Object attempt = constructAttempt(ct, spiceMix, sol);
        // The return type is the SpiceMix class loaded by name, because it is not a fixed library
        // type.
        Object returnedMix = ct.callAcceptNull(false, getSpiceMixKlass(ct), attempt, Assignment2TesterConstants.GET_SPICE_MIX);
        checkSpiceMix(ct, returnedMix, spiceMix);

        return true;
    }

    /**
     * A test that Attempt appropriately overrides Object.toString
     * @param spiceMix the desired droplist for the played spice mix
     * @param sol the desired droplist for the solution spice mix
     * @param expectedMixString the expected mix text at the start of the attempt's toString
     * @return true if the test passed
     * @throws FailedTestException if any of the checks fail
     */
    protected boolean runTestAttemptToString(Character[] spiceMix, Character[] sol, String expectedMixString)
            throws FailedTestException {
        CodeTester ct = new CodeTester();
        Object move = constructAttempt(ct, spiceMix, sol);
        checkToStringRegex(ct, move, String.format(Assignment2TesterConstants.ATTEMPT_PATTERN_FMT,
                expectedMixString), String.format(Assignment2TesterConstants.ATTEMPT_PATTERN_FRIENDLY_FMT, expectedMixString));
        return true;
    }

    /**
     * Add previous attempts to the game class, then check that the getPreviousAttempts method returns the expected output.
     * @param solution the solution droplist
     * @param attempts an arbitrary number of spice mixes to attempt
     * @throws FailedTestException if attemptSpiceMix throws an exception or getPreviousAttempts returns an incorrect value
     */
    protected boolean runTestGameWithPreviousAttempts(Character[] solution, Character[]... attempts)
            throws FailedTestException {
        CodeTester ct = new CodeTester();

        Object game = constructGame(ct, solution);

        for (int i = 0; i < attempts.length; i++) {
            Object spiceMix = constructSpiceMix(ct, attempts[i]);
            // Each attempt's boolean result is ignored here. Only the recorded history is checked.
            ct.call(boolean.class, game, Assignment2TesterConstants.MAKE_ATTEMPT, spiceMix);
        }

        // The type returned by the getter is not known here, so the
        // history is checked through its string representation,
        // one line per attempt.

        // First get the history
        Object history = ct.callAcceptNull(false,  null, game, Assignment2TesterConstants.GET_PREV_ATTEMPTS);

        // Get the string representation
        Object historyStrObj = ct.call(String.class, history, Assignment2TesterConstants.TO_STRING);
        if (historyStrObj == null || !(historyStrObj instanceof String)) {
            ct.fail(
                    "After calling\n\n" + ":LOG:" + "\n" + "the result of :LASTCALL: to be a string.");
        }
        String historyStr = (String) historyStrObj;
        // Both \n and \r\n endings are accepted. String.split drops trailing empty strings, so a
        // final newline does not add a line. An empty history has no lines.
        String[] historyLines = historyStr.isEmpty() ? new String[0] : historyStr.split("\\r?\\n");

        // There should be a number of lines in the output equal
        // to the attempts we made
        if (historyLines.length != attempts.length) {
            ct.fail(
                    "After calling\n\n" + ":LOG:" + "\n"
                            + "the result of :LASTCALL: did not show the right history. In particular, "
                            + attempts.length + " lines were expected in the string, but\n\n" + historyStr
                            + "\n\nwas returned, which has " + historyLines.length + " lines.");
        }

        // Lines are matched against the attempts in reverse order
        int attemptIndex = attempts.length;
        for (String line: historyLines) {
            attemptIndex--;
            int failIdx = this.looseAttemptMatch(attempts[attemptIndex], line);
            if (failIdx > -1) {
                ct.fail("After calling\n\n" + ":LOG:" + "\n" +
                        "the result of :LASTCALL: did not show the right history." +
                        "In particular, on line '" + line +
                        "' expected the spice at position " + failIdx +
                        " to be " + attempts[attemptIndex][failIdx] + ".");
            }
        }

        return true;
    }

    /**
     * Test using getNumGood from two given sets of states
     * 
     * @param spiceMix1 first state
     * @param spiceMix2 second state
     * @param numGood   the correct number of matches between the two states
     * @throws FailedTestException if the call fails or throws an exception.
     */
    protected boolean runTestNumGood(Character[] spiceMix1, Character[] spiceMix2,
                                                               int numGood) throws FailedTestException {
        CodeTester ct = new CodeTester();

        Object builtAttempt = constructAttempt(ct, spiceMix1, spiceMix2);
        Object retNumGood = ct.call(int.class, builtAttempt, Assignment2TesterConstants.GET_NUM_GOOD);
        // equals boxes numGood to Integer, so a result of any other type counts as a mismatch.
        if (retNumGood == null || !(retNumGood.equals(numGood))) {
            ct.fail("After calling\n\n" + ":LOG:" + "\n" + "expected the result of :LASTCALL: to be "
                    + numGood + " but got " + retNumGood + ".");
        }

        return true;
    }

    /**
     * Test using getNumWrongQuantity from two given sets of states
     * 
     * @param spiceMix1         first state
     * @param spiceMix2         second state
     * @param numWrongQuantity  the correct number of matches of the wrong quantity between the two states
     * @throws FailedTestException if the call fails or throws an exception.
     */
    protected boolean runTestNumWrongQuantity(Character[] spiceMix1, Character[] spiceMix2,
                                                               int numWrongQuantity) throws FailedTestException {
        CodeTester ct = new CodeTester();

        Object builtAttempt = constructAttempt(ct, spiceMix1, spiceMix2);
        Object retNumWrongQuantity = ct.call(int.class, builtAttempt, Assignment2TesterConstants.GET_NUM_WRONG_QUANTITY);
        if (retNumWrongQuantity == null || !(retNumWrongQuantity.equals(numWrongQuantity))) {
            ct.fail("After calling\n\n" + ":LOG:" + "\n" + "expected the result of :LASTCALL: to be "
                    + numWrongQuantity + " but got " + retNumWrongQuantity + ".");
        }

        return true;
    }

    /**
     * Test using isCorrect for the two given sets of states
     * 
     * @param spiceMix1       first state
     * @param spiceMix2       second state
     * @param isCorrect the expected result
     * @throws FailedTestException if the call fails or throws an exception.
     */
    protected boolean runTestIsCorrect(Character[] spiceMix1, Character[] spiceMix2, boolean isCorrect)
            throws FailedTestException {
        CodeTester ct = new CodeTester();

        Object builtAttempt = constructAttempt(ct, spiceMix1, spiceMix2);
        Object correct = ct.call(boolean.class, builtAttempt, Assignment2TesterConstants.IS_CORRECT);
        if (correct == null || !correct.equals(isCorrect)) {
            ct.fail("After calling\n\n" + ":LOG:" + "\n" + "expected the result of :LASTCALL: to be "
                    + isCorrect + " but got " + correct + ".");
        }

        return true;
    }

    /**
     * Test the result returned by attemptSpiceMix
     * @param solution the desired droplist for the solution
     * @param lastMoveCorrect the desired output of the last call attemptSpiceMix on the given game
     * @param moves the list of moves to be played
     * @throws FailedTestException if attemptSpiceMix throws an exception or returns an incorrect value
     */
    protected boolean runTestAttemptResult(Character[] solution, boolean lastMoveCorrect, Character[]... moves)
            throws FailedTestException {
        CodeTester ct = new CodeTester();

        Object game = constructGame(ct, solution);

        for (int i = 0; i < moves.length; i++) {
            Object spiceMix = constructSpiceMix(ct, moves[i]);

            Object result = ct.call(boolean.class, game, Assignment2TesterConstants.MAKE_ATTEMPT, spiceMix);
            // Only the final move may return lastMoveCorrect. Every earlier move must return
            // false. With three moves and true, the expected results are false, false, true.
            boolean ourResult = (i == moves.length - 1) && lastMoveCorrect;
            if (result == null || !result.equals(ourResult)) {
                ct.fail ("After calling\n\n" + ":LOG:" + "\n"
                        + "expected the result of :LASTCALL: to be " + ourResult +
                        " but instead got " + result + ".");
            }
        }

        return true;
    }

    /**
     * Examine a SpiceMix object's constituent spices to make sure they have chars
     * from the allowed range. This assumes the function getSpice function is
     * implemented, and will fail if not.
     * 
     * @param ct the CodeTester for the test suite
     * @param solution the SpiceMix object to be validated
     * @throws FailedTestException if any spices are invalid
     */
    protected void validateSolution(CodeTester ct, Object solution) throws FailedTestException {
        // Exactly RECIPE_LENGTH (5) positions are checked. Each must be a single character from N
        // to T.
        for (int i = 0; i < Assignment2TesterConstants.RECIPE_LENGTH; i++) {
            Object spice = ct.call(char.class, solution, Assignment2TesterConstants.GET_SPICE, i);
            if (spice == null || !Assignment2TesterConstants.VALID_SPICE_RE.matcher(spice.toString()).matches()) {
                ct.fail("After calling\n\n" + ":LOG:" + "\n"
                        + "expected the result of :LASTCALL:" +
                        "to be a valid spice " + Assignment2TesterConstants.VALID_SPICE_HINT +
                        " but the call returned " + spice + ".");
            }
        }
    }


    /**
     * Run a game with a mocked User Interface and simulated user actions.
     * 
     * @param test       a PlayGameTest object describing the inputs and
     *                   expected output.
     * @throws FailedTestException if the scripted interaction fails or throws
     *                             an exception.
     */
    protected boolean runTestPlayGame(Assignment2TesterConstants.PlayGameTest test)
            throws FailedTestException, IOException {
        ClassList classes = this.getClasses();

        // try-with-resources closes the wrapper even when the scripted interaction throws. The
        // arguments are the three class names followed by one string per solution spice.
        try (SubmissionWrapper wrapper = new SubmissionWrapper (
                Assignment2TesterConstants.PLAY_GAME_WRAPPER_CLASS,
                ".",
                test.getWrapperArguments(classes), true)) {

            List<String> msgs = wrapper.scriptedInteraction(test.getIsFullPlay(),
                    test.getInteraction());

            String description = "Running " + test.getCallString(classes);
            return this.outputResult(msgs, wrapper, false, description);
        }
    }

    /**
     * Given a "pretty printed" spicemix representation, return the pair
     * of strings (array): the first prepends a '>' to the attempt pattern
     * for the mix, the second is the failure message built with
     * expectedFailMsg from the friendly form of that pattern.
     * @param mix the pretty printed string
     * @return the string array as described above.
     */
    protected String[] expectedHistoryItem(String mix) {
        // For mix "N O P Q R" the first element is "> N O P Q R \(Good \d+, Wrong [Qq]uantity
        // \d+\)". The mix text goes into the regex unquoted.
        return new String[] {
                "> " + String.format(Assignment2TesterConstants.ATTEMPT_PATTERN_FMT, mix),
                SubmissionWrapper.expectedFailMsg(
                        String.format(Assignment2TesterConstants.ATTEMPT_PATTERN_FRIENDLY_FMT, mix))
        };
    }

    /**
     * Retrieve the Class object for the SpiceMix class.
     * @param ct the CodeTester for the test suite
     * @return the loaded class.
     * @throws FailedTestException if the class cannot be loaded
     */
    protected Class<?> getSpiceMixKlass(CodeTester ct)
            throws FailedTestException {
        return ct.loadClass(this.getClasses().getSpiceMixClass());
    }

    /**
     * Return the index of the character in `str` than is mismatched with the char
     * in the character array. If no such character exists, -1 is returned. Anything
     * except the following is ignored in the string:
     * 
     * /[a-zA-Z0-9]/
     * 
     * @param chars the character array of type [N-T]+
     * @param str   a given string with arbitrary content
     * @return the index of the first mismatched character, or -1
     */
    private int looseAttemptMatch(Character[] chars, String str) {
        // Characters are matched left to right in one pass, so str must hold the spices in array
        // order.
        int stringIndex = 0; // Our index in `str`

        // Example: chars N, O against "N, O (Good 1...)" returns -1, since comma and space are
        // skipped. Against "N P" it returns 1, because 'P' is a letter that is not 'O'.
        for (int pos = 0; pos < chars.length; pos++) {
            // Put stringIndex one after the pos of this character match
            while (stringIndex < str.length() && str.charAt(stringIndex) != chars[pos]) {
                char curChar = str.charAt(stringIndex);
                // A matching character ends the while loop before this test, so only non-matching
                // letters and digits stop the scan.
                boolean unskippable = Character.isAlphabetic(curChar) || Character.isDigit(curChar);
                if (unskippable)
                    return pos;
                stringIndex++;
            }
            // Running out of string before a spice is found reports that spice's position.
            if (stringIndex >= str.length())
                return pos;
            stringIndex++;
        }

        // Text after the last matched spice is never examined.
        return -1;
    }
}
